/*
 * Shows a clip's frames as a row of square thumbnails, plus a background tiled from a single
 * bitmap. Any change to the file path, the in or out time, the clip or the view size calls
 * scheduleRefresh. That posts refreshRunnable once, which cancels the previous load, computes one
 * timestamp per square that fits, and starts a new ThumbnailLoader request with this view as
 * listener. The loader callbacks move work to the UI thread. There, onFrameLoaded checks each
 * result against the current frameTimes, so results from a cancelled or older request are dropped.
 * Detaching cancels both the pending refresh and the running load.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torletro.util.DebugUtil;
import com.torletro.util.VideoSize;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.thumbnail.ThumbnailLoader;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.util.BitmapScaler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class ClipThumbnailHostView extends LinearLayout implements View.OnLayoutChangeListener, ThumbnailLoader.ThumbnailListener {

    private static final String TAG = ClipThumbnailHostView.class.getSimpleName();

    private String filePath = null;
    private long inTimeUs = -1;
    private long outTimeUs = -1;
    private MediaClip2 videoClip = null;
    private Handler handler;
    /**
     * Set by scheduleRefresh and cleared when refreshRunnable runs, so a posted run with nothing
     * new to do returns without reloading.
     */
    private boolean needsRefresh = false;
    private Future thumbnailTask = null;
    /**
     * Replaced as a whole list on each refresh rather than edited, so onFrameLoaded can compare an
     * index and timestamp against the request now in flight.
     */
    private List<Long> frameTimes = new ArrayList<>();

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (needsRefresh) {
                needsRefresh = false;
                if (thumbnailTask != null) {
                    thumbnailTask.cancel(true);
                }
                // Thumbnails are square with side equal to the height, so the count is width over
                // height. For example, 250x100 gives 2.5, and the loops below cast that to 2
                // frames. A zero height gives 0, and an empty request is still sent.
                double thumbnailCount = getHeight() > 0 ? getWidth() * 1.0f / getHeight() : 0;
                List<Long> times = new ArrayList<>((int) thumbnailCount);
                if (thumbnailCount > 0) {
                    if (videoClip != null && videoClip.hasTimeShifts()) {
                        // With time shifts, the stride is taken over the clip's played duration,
                        // and each point is mapped back through toTimelineTime before adding
                        // inTimeUs. This keeps the frames evenly spaced in playback time, not in
                        // source time.
                        double playedStride = videoClip.getDurationUs() / thumbnailCount;
                        for (int i = 0; i < (int) thumbnailCount; ++i) {
                            times.add(alignToSecond(inTimeUs + videoClip.toTimelineTime((long) playedStride * i)));
                        }
                    } else {
                        // For example, in=0, out=10,000,000 and a count of 4 give a stride of 2.5
                        // s. The times are 0, 2.5, 5 and 7.5 s, which alignToSecond turns into 0,
                        // 3, 5 and 8 s.
                        double stride = (outTimeUs - inTimeUs) / thumbnailCount;
                        for (int i = 0; i < (int) thumbnailCount; ++i) {
                            times.add(alignToSecond((long) (inTimeUs + i * stride)));
                        }
                    }
                }
                // Assigned before the request starts, so any callback from the new task is matched
                // against this list.
                frameTimes = times;
                thumbnailTask = ThumbnailLoader.loadThumbnails(new ThumbnailLoader.ThumbnailRequest(filePath, frameTimes, ClipThumbnailHostView.this));
            }
        }
    };
    public ClipThumbnailHostView(Context context) {
        this(context, null, 0);
    }

    public ClipThumbnailHostView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipThumbnailHostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addOnLayoutChangeListener(this);
        // The Handler is bound to the looper of the thread that builds the view, so
        // refreshRunnable runs there.
        handler = new Handler();
    }

    public void setFilePath(String filePath) {
        if (!DebugUtil.isEqual(this.filePath, filePath)) {
            this.filePath = filePath;
            videoClip = null;
            scheduleRefresh();
        }
    }

    public void setInTimeUs(long us) {
        if (inTimeUs != us) {
            inTimeUs = us;
            scheduleRefresh();
        }
    }

    public void setOutTimeUs(long us) {
        if (outTimeUs != us) {
            outTimeUs = us;
            scheduleRefresh();
        }
    }

    /**
     * Dereferences videoClip at once, so a null argument throws. The other setters' equality
     * checks are bypassed.
     */
    public void setVideoClip(MediaClip2 videoClip) {
        // Fields are assigned without comparison, then a refresh is scheduled.
        this.videoClip = videoClip;
        this.filePath = videoClip.filePath;
        this.inTimeUs = videoClip.inTimeUs;
        this.outTimeUs = videoClip.outTimeUs;
        scheduleRefresh();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        VideoSize prevSize = new VideoSize(oldRight - oldLeft, oldBottom - oldTop);
        VideoSize currentSize = new VideoSize(right - left, bottom - top);
        // Only a change of width or height triggers a refresh; a view that merely moves keeps its
        // thumbnails.
        if (!currentSize.equals(prevSize)) {
            scheduleRefresh();
        }
    }

    /**
     * Rounds to the nearest whole second in microseconds: 2,499,999 gives 2,000,000 and 2,500,000
     * gives 3,000,000.
     */
    private static long alignToSecond(long us) {
        long half = 500000;
        return (int) ((us + half) / 1000000) * 1000000L;
    }

    /**
     * Removing before posting means several setter calls in one message-loop turn lead to a single
     * refresh.
     */
    private void scheduleRefresh() {
        needsRefresh = true;
        // Use Handler post to combine multiple requests.
        handler.removeCallbacks(refreshRunnable);
        handler.post(refreshRunnable);
    }

    @Override
    public final void onBitmapReady(final Bitmap bitmap) {
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int height = getHeight();
                Bitmap background;
                if (bitmap.getWidth() >= bitmap.getHeight()) {
                    background = BitmapScaler.scaleToHeight(bitmap, height);
                    Rect cropRegion = new Rect(0, 0, background.getWidth(), background.getHeight());
                    cropRegion.left += (background.getWidth() - height) / 2;
                    cropRegion.right = cropRegion.left + height;
                    background = BitmapScaler.crop(background, cropRegion);
                } else {
                    int scaledHeight = (int)(height * 1.0f * bitmap.getHeight() / bitmap.getWidth());
                    background = BitmapScaler.scaleToHeight(bitmap, scaledHeight);
                    Rect cropRegion = new Rect(0, 0, background.getWidth(), background.getHeight());
                    cropRegion.top += (background.getHeight() - height) / 2;
                    cropRegion.bottom = cropRegion.top + height;
                    background = BitmapScaler.crop(background, cropRegion);
                }
                BitmapDrawable drawable = new BitmapDrawable(getResources(), background);
                drawable.setTileModeX(Shader.TileMode.REPEAT);
                setBackground(drawable);
            }
        });
    }

    @Override
    public final void onFrameLoaded(final int index, final long timestamp, final Bitmap frame) {
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops frames whose index or timestamp no longer match frameTimes, such as late
                // results from a cancelled request.
                if (index < frameTimes.size() && timestamp == frameTimes.get(index)) {
                    ThumbnailImageView view;
                    final int childCount = getChildCount();
                    int h = getHeight();
                    // Past the existing children, a new square image view is appended.
                    if (index >= childCount) {
                        view = new ThumbnailImageView(getContext());
                        view.timestampUs = frameTimes.get(index);
                        view.setLayoutParams(new ViewGroup.LayoutParams(h, h));
                        view.setImageBitmap(frame);
                        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (childCount >= getChildCount()) {
                            addView(view);
                        } else {
                            addView(view, childCount);
                        }
                    } else {
                        // Reuses the child at this index, and only rebinds the bitmap when its
                        // stored timestamp differs.
                        view = (ThumbnailImageView) getChildAt(index);
                        if (view == null) {
                            Log.w(TAG, "No view at specific position: " + index);
                        } else if (view.timestampUs != frameTimes.get(index)) {
                            view.timestampUs = frameTimes.get(index);
                            view.setImageBitmap(frame);
                        }
                    }
                    // Clear extra views.
                    if (index == frameTimes.size() - 1) {
                        for (int i = getChildCount() - 1; i > index; --i) {
                            removeViewAt(i);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers the listener removed on detach, and forces a fresh load for the current
        // size.
        addOnLayoutChangeListener(this);
        scheduleRefresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeOnLayoutChangeListener(this);
        // Nothing posted or loading survives detach, so no callbacks start new work for a view
        // that is off screen.
        handler.removeCallbacks(refreshRunnable);
        if (thumbnailTask != null) {
            if (!thumbnailTask.isDone()) {
                thumbnailTask.cancel(true);
            }
            thumbnailTask = null;
        }
    }

    /**
     * Remembers which frame time a child shows, so a repeated frame for the same time does not
     * reset its bitmap.
     */
    private static final class ThumbnailImageView extends ImageView {
        private long timestampUs;
        ThumbnailImageView(Context context) {
            super(context);
        }
    }
}
