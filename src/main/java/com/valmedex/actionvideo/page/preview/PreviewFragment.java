package com.valmedex.actionvideo.page.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.page.overlay.AutoHideOverlay;

import slow.actionvideo.slowmotion.R;

/**
 * Plays a video in a small window in the corner of its container, which expands to fill the
 * container. The host activity moves it between the two and dismisses it; the fragment tells the
 * host when it enters or leaves full screen, when its back button is pressed and when it is gone.
 * Args: "Preview_MediaItem", the MediaItem to play.
 */
public class PreviewFragment extends Fragment {
    public enum PreviewState {
        /** No preview. */
        VANISH,
        CORNER,
        /** Animating from full screen to the corner. */
        CORNERING,
        /** Animating from the corner to full screen. */
        BACKING_TO_FULL_SCREEN,
        FULL_SCREEN,
        /** Animating out of sight. */
        VANISHING
    }

    public enum ScreenMode { WINDOWED, FULL_SCREEN }

    public interface PreviewListener {
        void onPreviewBackPressed();

        void onPreviewClosed();
    }

    public interface PreviewItemListener {
        void onPreviewFullScreenEnter();

        void onPreviewFullScreenExit();
    }

    public PreviewState state = PreviewState.VANISH;
    /** False when the system's animator duration scale is 0: the host then skips animations. */
    public boolean animationsEnabled = true;
    /** The moving window, laid out at cornerRect or fullScreenRect. */
    public View previewView;
    public VideoView playerView;
    /** In the fragment view's coordinates; updated in place when it is laid out again. */
    public final Rect fullScreenRect = new Rect();
    public final Rect cornerRect = new Rect();
    public Animation runningAnimation;

    private MediaItem item;
    private PreviewListener previewListener;
    private PreviewItemListener itemListener;
    private AutoHideOverlay controlsOverlay;
    private TextView playPauseButton;
    private boolean playing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = getArguments().getParcelable("Preview_MediaItem");

        Activity activity = getActivity();
        if (activity instanceof PreviewListener) {
            previewListener = (PreviewListener) activity;
        }
        if (activity instanceof PreviewItemListener) {
            itemListener = (PreviewItemListener) activity;
        }
        animationsEnabled = Settings.Global.getFloat(activity.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_preview, container, false);
        previewView = root.findViewById(R.id.previewPanel);
        playerView = (VideoView) root.findViewById(R.id.previewPlayer);
        playPauseButton = (TextView) root.findViewById(R.id.previewPlayPause);
        View controlsView = root.findViewById(R.id.previewControls);
        controlsOverlay = new AutoHideOverlay(playPauseButton, controlsView, true);

        root.findViewById(R.id.previewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previewListener != null) {
                    previewListener.onPreviewBackPressed();
                }
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing) {
                    playerView.pause();
                } else {
                    playerView.start();
                }
                updatePlayPause(!playing);
                controlsOverlay.show().scheduleHide();
            }
        });
        playerView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                updatePlayPause(false);
            }
        });

        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                    return;
                }
                computeRects(right - left, bottom - top);
                // Laid out again after this pass; a running animation reads the rects itself.
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        if (runningAnimation == null && previewView != null) {
                            setBounds(previewView, state == PreviewState.FULL_SCREEN ? fullScreenRect : cornerRect);
                        }
                    }
                });
            }
        });

        state = PreviewState.CORNER;
        controlsOverlay.hide();
        setItem(item);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        playerView.pause();
        updatePlayPause(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        playerView.stopPlayback();
        if (state == PreviewState.FULL_SCREEN || state == PreviewState.BACKING_TO_FULL_SCREEN) {
            setScreenMode(ScreenMode.WINDOWED);
        }
    }

    /** Plays item from its start. */
    public void setItem(MediaItem item) {
        this.item = item;
        playerView.setVideoPath(item.path);
        playerView.start();
        updatePlayPause(true);
    }

    /** From the corner to full screen, over 400 ms. */
    public void expand() {
        if (state != PreviewState.CORNER) {
            return;
        }
        setScreenMode(ScreenMode.FULL_SCREEN);
        applyTouchListener(false, null);
        playerView.setKeepScreenOn(true);
        ResizeAnimation animation = new ResizeAnimation(previewView, cornerRect, fullScreenRect);
        animation.setDuration(400L);
        animation.setAnimationListener(new FullScreenListener());
        runningAnimation = animation;
        previewView.startAnimation(animation);
    }

    /** Full screen hides the status bar; the host is told either way. */
    public void setScreenMode(ScreenMode mode) {
        if (mode == ScreenMode.FULL_SCREEN) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (itemListener != null) {
                itemListener.onPreviewFullScreenEnter();
            }
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (itemListener != null) {
                itemListener.onPreviewFullScreenExit();
            }
        }
    }

    /**
     * In the window, touches on the preview go to windowedListener and the controls hide; in full
     * screen a tap shows or hides the controls.
     */
    public void applyTouchListener(boolean windowed, View.OnTouchListener windowedListener) {
        if (windowed) {
            previewView.setOnTouchListener(windowedListener);
            controlsOverlay.hide();
        } else {
            previewView.setOnTouchListener(controlsOverlay.tapListener);
            controlsOverlay.show().scheduleHide();
        }
    }

    /** The view's bounds on the screen. */
    public static Rect getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** The button offers the other action: Pause while playing, Play otherwise. */
    private void updatePlayPause(boolean playing) {
        this.playing = playing;
        playPauseButton.setText(playing ? R.string.preview_pause : R.string.preview_play);
    }

    /** Full screen is the whole view; the corner window is a fifth of its area at the bottom right. */
    private void computeRects(int width, int height) {
        fullScreenRect.set(0, 0, width, height);

        int videoWidth = item.width;
        int videoHeight = item.height;
        if (item.orientation == 90 || item.orientation == 270) {
            videoWidth = item.height;
            videoHeight = item.width;
        }
        if (videoWidth <= 0 || videoHeight <= 0) {
            videoWidth = 16;
            videoHeight = 9;
        }
        double area = width * (double) height / 5;
        int cornerWidth = (int) Math.min(width / 2, Math.sqrt(area * videoWidth / videoHeight));
        int cornerHeight = (int) Math.min(height / 2, (long) cornerWidth * videoHeight / videoWidth);
        int margin = getResources().getDimensionPixelSize(R.dimen.preview_corner_margin);
        cornerRect.set(width - margin - cornerWidth, height - margin - cornerHeight,
                width - margin, height - margin);
    }

    private static void setBounds(View view, Rect bounds) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        params.width = bounds.width();
        params.height = bounds.height();
        view.setLayoutParams(params);
    }

    /** Moves and sizes a view from one rect to another. */
    public final class ResizeAnimation extends Animation {
        private final View view;
        private final Rect from;
        private final Rect to;
        private final Rect current = new Rect();

        public ResizeAnimation(View view, Rect from, Rect to) {
            this.view = view;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            current.set(
                    from.left + Math.round((to.left - from.left) * interpolatedTime),
                    from.top + Math.round((to.top - from.top) * interpolatedTime),
                    from.right + Math.round((to.right - from.right) * interpolatedTime),
                    from.bottom + Math.round((to.bottom - from.bottom) * interpolatedTime));
            setBounds(view, current);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /** Ends the move to full screen. */
    private final class FullScreenListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            state = PreviewState.BACKING_TO_FULL_SCREEN;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            runningAnimation = null;
            state = PreviewState.FULL_SCREEN;
            setBounds(previewView, fullScreenRect);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /** Ends the return from full screen to the corner. */
    public final class CorneringListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            state = PreviewState.CORNERING;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            runningAnimation = null;
            state = PreviewState.CORNER;
            setBounds(previewView, cornerRect);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /** Ends the swipe out of sight: the preview stops and the host is told it is closed. */
    public final class VanishingListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationStart(Animator animation) {
            state = PreviewState.VANISHING;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            state = PreviewState.VANISH;
            playerView.stopPlayback();
            if (previewListener != null) {
                previewListener.onPreviewClosed();
            }
        }
    }
}
