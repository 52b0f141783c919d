/*
 * Turns horizontal drags on a view into timeline seeks. Past a 40-pixel slop, each throttled move
 * shifts the position by pixels times a screen-width scale and clamps it to the host's limits. It
 * then updates the player and timeline and shows a signed seconds offset in an optional label. A
 * touch that never becomes a drag clicks the view on release, and a finished drag commits the
 * final position.
 */
package com.valmedex.actionvideo.page.editor.controls;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.page.editor.EditorState;

import slow.actionvideo.slowmotion.R;

public final class ScrubTouchListener implements View.OnTouchListener {
    /**
     * Horizontal distance in pixels that a move must exceed before a drag starts.
     */
    private final float dragSlop = 40.0F;

    private float downX;

    private float downY;

    private float lastX;

    private float lastY;

    /**
     * Minimum milliseconds between applied moves; skipped movement is not lost, because lastX only
     * advances when a move is applied.
     */
    private final float throttleMs = 50.0F;
    private final float minBound = 0.0F;
    /**
     * Moves within 60 pixels of either side edge are ignored.
     */
    private final float edgeMargin = 60.0F;

    /**
     * Time units per pixel, so a full screen-width drag shifts 2.4E6, which is 2.4 seconds at the
     * label's 1E6 per second; on a 1080-pixel screen a 90-pixel move gives about 200,000.
     */
    private final float pixelScale = 2.4E6F / (float)App.getScreenWidth();
    private boolean dragging;
    private float viewWidth;
    private float viewHeight;
    /**
     * Set to -1 while no gesture is under way; during a drag it holds the last applied position.
     */
    private long startPosition = -1L;
    private long startOffset = -1L;
    /**
     * Total shift since the touch went down, kept within the limits taken relative to startOffset.
     */
    private long dragOffset = 0L;
    private long lastUpdate = 0L;
    private ScrubHost host;
    private boolean tapCandidate = false;

    public interface ScrubHost {
        TimelineCallback getTimeline();

        TextLabel getLabel();

        EditorState getPlayer();

        long getStartLimit();

        long getEndLimit();

        long getCurrentTime();
    }

    public ScrubTouchListener(ScrubHost scrubHost) {
        this.host = scrubHost;
    }

    private static long clamp(long value, long low, long high)
    {
        return Math.min(Math.max(value, low), high);
    }

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = false;
        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tapCandidate = true;
                viewWidth = view.getWidth();
                viewHeight = view.getHeight();
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                lastX = downX;
                lastY = downY;
                startPosition = host.getCurrentTime();
                // Zeroing lastUpdate lets the first qualifying move pass the throttle at once.
                lastUpdate = 0L;
                startOffset = (host).getCurrentTime();
                if(host.getLabel().visible) {
                    (host).getLabel().label.setText("");
                }
                break;
            // ACTION_UP / ACTION_CANCEL: a tap with no drag clicks the view on up, and a drag
            // commits the last dragged position. State resets either way.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel with no drag only resets. Starting a drag sets tapCandidate false, so
                // the two branches never both apply.
                if(tapCandidate && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    handled = true;
                    view.performClick();
                } else if(dragging) {
                    handled = true;
                    // startPosition holds the last position applied during the drag.
                    host.getTimeline().commitSeek(startPosition);
                }
                startPosition = -1L;
                dragOffset = 0L;
                dragging = false;
                tapCandidate = false;
                TextLabel label = host.getLabel();
                // Fades the label out only if a move had made it visible.
                if(label.visible && label.label.getVisibility() == View.VISIBLE) {
                    label.label.setVisibility(View.GONE);
                    Animation fadeOut = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.fadeout);
                    label.label.startAnimation(fadeOut);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                // Because minBound is 0, y only has to lie inside the view; moves outside these
                // bounds change nothing and cannot start a drag.
                boolean inBounds = (x > edgeMargin && x < viewWidth - edgeMargin
                        && y > minBound && y < viewHeight - minBound);
                if(inBounds && (Math.abs(x - downX) > dragSlop || dragging)) {
                    if(!dragging) {
                        dragging = true;
                        // Re-anchoring at the current point keeps the 40-pixel slop out of the
                        // first delta.
                        downX = x;
                        downY = y;
                        lastX = downX;
                        lastY = downY;
                        host.getTimeline().beginDrag();
                    }

                    tapCandidate = false;
                    if(System.currentTimeMillis() - lastUpdate > throttleMs) {
                        long delta = (long)((x - lastX) * pixelScale);
                        // Keeps startPosition plus delta between startLimit and endLimit.
                        long position = clamp(host.getStartLimit(), startPosition + delta, (host).getEndLimit());
                        // The bounds are shifted by startOffset so the shown offset stops where
                        // the position stops.
                        dragOffset = clamp(host.getStartLimit() - startOffset, dragOffset + delta, host.getEndLimit() - startOffset);
                        TextLabel offsetLabel = (host).getLabel();
                        if(offsetLabel.visible) {
                            if(offsetLabel.label.getVisibility() == View.INVISIBLE || offsetLabel.label.getVisibility() == View.GONE) {
                                offsetLabel.label.clearAnimation();
                                offsetLabel.label.setVisibility(View.VISIBLE);
                                Animation fadeIn = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.fadein);
                                offsetLabel.label.startAnimation(fadeIn);
                            }

                            // 偏移秒数，保留一位小数
                            double offset = Math.floor(dragOffset / 1E6F * 10.0F) / 10.0;
                            // Example: dragOffset -1,250,000 gives floor(-12.5) = -13, so offset
                            // is -1.3 and the label reads "- 1.3".
                            String seek;
                            if(offset >= 0.0D) {
                                seek = "+ ";
                            } else {
                                seek = "- ";
                            }

                            offsetLabel.label.setText(seek + Math.abs(offset));
                        }

                        if(host.getPlayer() != null) {
                            host.getPlayer().updatePosition(position, host.getEndLimit());
                        }

                        host.getTimeline().dragTo(position);
                        startPosition = position;
                        lastX = x;
                        lastY = y;
                        lastUpdate = System.currentTimeMillis();
                    }
                }
        }

        // True only when an up clicked the view or a drag was committed; otherwise the view's own
        // touch handling also runs.
        return handled;
    }
}
