package com.torletro.media.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A video view: a content view showing the video, kept at the display aspect ratio and centred
 * in this frame.
 */
public class CLVideoView extends FrameLayout {

    /**
     * How the video reaches the screen. RAW_TEXTURE_VIEW: the content view is a plain TextureView
     * whose SurfaceTexture the player draws into.
     */
    public enum RenderMode {
        RAW_TEXTURE_VIEW
    }

    /**
     * The texture a {@link GLVideoRenderer} draws from. EGL_IMAGE_EXTERNAL: a SurfaceTexture on an
     * external OES texture, fed by a decoder through a Surface.
     */
    public enum TextureType {
        EGL_IMAGE_EXTERNAL
    }

    private View contentView;
    /**
     * Width / height of the shown video; 0 fills the whole frame.
     */
    private double displayAspectRatio;

    public CLVideoView(Context context) {
        super(context);
    }

    public CLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CLVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRenderMode(RenderMode mode) {
        if (contentView != null)
            removeView(contentView);
        contentView = new TextureView(getContext());
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public View getContentView() {
        return contentView;
    }

    public void setDisplayAspectRatio(double ratio) {
        displayAspectRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (contentView == null || displayAspectRatio <= 0)
            return;
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (width > height * displayAspectRatio)
            width = (int) Math.round(height * displayAspectRatio);
        else
            height = (int) Math.round(width / displayAspectRatio);
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
