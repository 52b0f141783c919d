// Stand-in for the YouTube Android Player API (not on Maven Central): no player service is
// rebuilt here; the view shows the id of the video it was asked to play.
package com.google.android.youtube.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView label;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (TextUtils.isEmpty(developerKey)) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            private String videoId;

            @Override
            public void loadVideo(String id) {
                videoId = id;
                play();
            }

            @Override
            public void play() {
                if (videoId != null) {
                    label.setText("YouTube video " + videoId);
                }
            }
        }, false);
    }
}
