package com.valmedex.actionvideo.page.tutorial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.a.ab;
import com.google.android.youtube.player.a.c_2;
import com.google.android.youtube.player.a.p;
import com.google.android.youtube.player.c$1;
import com.google.android.youtube.player.d;

import slow.actionvideo.slowmotion.R;

public class YouTubeActivity extends com.google.android.youtube.player.b_2 implements d.a_2 {

    private String videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);
        Intent intent = getIntent();
        // If the "YouTube_Video_ID" extra is missing, videoId stays null.
        videoId = intent.getStringExtra("YouTube_Video_ID");
        initPlayer();
    }

    private void initPlayer() {
        YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        c_2.a("YOUR_YOUTUBE_API_KEY", "Developer key cannot be null or empty");
        youTubeView.a.a(youTubeView, "YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 re-runs player setup; the result code and data are ignored.
        if (requestCode == 1) {
            initPlayer();
        }
    }

    public void a(d player, boolean wasRestored) {
        player.a();
        // The video id is passed only on a fresh start. When wasRestored is true, nothing is
        // loaded here.
        if (!wasRestored) {
            player.a(videoId);
        }
    }

    /**
     * Only the three error reasons that map to cases 1 to 3 show a dialog; all other reasons
     * return silently.
     */
    public void a(com.google.android.youtube.player.c_2 errorReason) {
        // Only these error reasons get a dialog
        boolean shouldDisplayError = false;
        switch (c$1.a[errorReason.ordinal()]) {
            case 1:
            case 2:
            case 3:
                shouldDisplayError = true;
                break;
        }

        if (shouldDisplayError) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Intent url = null;
            // Cases 1 and 3 share the intent from ab.b, and case 2 uses ab.a.
            switch (c$1.a[errorReason.ordinal()]) {
                case 1:
                case 3:
                    url = ab.b(ab.a(this));
                    break;
                case 2:
                    url = ab.a(ab.a(this));
                    break;
            }

            com.google.android.youtube.player.c_2.a_2 dialogListener = new com.google.android.youtube.player.c_2.a_2(this, url);
            Dialog errorDialog;
            p erroStrings = new p(this);
            switch (c$1.a[errorReason.ordinal()]) {
                case 1:
                    errorDialog = builder.setTitle(erroStrings.b).setMessage(erroStrings.c).setPositiveButton(erroStrings.d, dialogListener).create();
                    break;
                case 2:
                    errorDialog = builder.setTitle(erroStrings.e).setMessage(erroStrings.f).setPositiveButton(erroStrings.g, dialogListener).create();
                    break;
                case 3:
                    errorDialog = builder.setTitle(erroStrings.h).setMessage(erroStrings.i).setPositiveButton(erroStrings.j, dialogListener).create();
                    break;
                // This cannot be reached, because shouldDisplayError already limits the switch to
                // cases 1 to 3.
                default:
                    throw new IllegalArgumentException("Unexpected errorReason: " + errorReason.name());
            }
            errorDialog.show();
        }
    }

}
