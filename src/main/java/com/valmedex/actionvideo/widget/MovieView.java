/*
 * A CLVideoView that every constructor sets to raw TextureView rendering with a 16:9 display
 * aspect ratio. getTextureView casts the content view to TextureView, which matches that render
 * mode.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.torletro.media.video.CLVideoView;

public class MovieView extends CLVideoView {

    public MovieView(Context context) {
        super(context);
        setupView();
    }

    public MovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    public MovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView();
    }

    private void setupView() {
        setRenderMode(RenderMode.RAW_TEXTURE_VIEW);
        setDisplayAspectRatio(16.0 / 9.0);
    }

    public TextureView getTextureView() {
        return (TextureView) getContentView();
    }
}
