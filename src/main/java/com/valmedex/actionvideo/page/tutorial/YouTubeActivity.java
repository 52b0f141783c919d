/*
 * Plays one YouTube video whose id arrives in the "YouTube_Video_ID" intent extra. onCreate stores
 * the id and initializes the player view with this activity as listener. On success the video is
 * loaded. On a service error, a dialog is shown whose result comes back through onActivityResult
 * to retry initialization.
 */
package com.valmedex.actionvideo.page.tutorial;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import slow.actionvideo.slowmotion.R;

public class YouTubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private String videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);
        Intent intent = getIntent();
        // Null when the activity is started without the extra; the value is used unchanged when
        // the player loads.
        videoId = intent.getStringExtra("YouTube_Video_ID");
        initPlayer();
    }

    private void initPlayer() {
        YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        youTubeView.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the one the error dialog uses, retries setup; the result code is
        // not checked.
        if (requestCode == 1) {
            initPlayer();
        }
    }

    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        player.play();
        // A restored player keeps the video it already had, so loadVideo runs only for a fresh
        // player.
        if (!wasRestored) {
            player.loadVideo(videoId);
        }
    }

    /**
     * Only the three error reasons below show a dialog; all other reasons return silently.
     */
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Only these error reasons get a dialog
        boolean shouldDisplayError = false;
        switch (errorReason) {
            case SERVICE_MISSING:
            case SERVICE_VERSION_UPDATE_REQUIRED:
            case SERVICE_DISABLED:
                shouldDisplayError = true;
                break;
        }

        if (shouldDisplayError) {
            // Request code 1 brings the user back through onActivityResult, which re-runs setup.
            errorReason.getErrorDialog(this, 1).show();
        }
    }

}
