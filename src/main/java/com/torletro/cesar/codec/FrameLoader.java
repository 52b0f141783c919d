/*
 * Maps a playback time to one image in a fixed list, decodes that image into a Bitmap on a worker
 * thread and hands it to a FrameListener, then starts decoding the following image so the next
 * call can reuse it. Every public method is serialized by this object's own monitor, while waiting
 * callers and the worker meet on a separate lock object; the worker holds that lock for its whole
 * run and ends with notifyAll. The fields decoding, decodingIndex and cancelled carry the
 * handshake between them, and release recycles both held bitmaps once no decode is running.
 */
package com.torletro.cesar.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torletro.cesar.slot.FrameListener;
import com.torletro.util.DebugUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Decodes the frames of a list of image files on a background thread.
 */
public class FrameLoader {

    private static final String TAG = FrameLoader.class.getSimpleName();

    private final List<String> paths;
    private final int maxSize;
    private final long frameIntervalMs;
    /**
     * Set by cancel and cleared by startDecoding; while set, requestFrame neither shows a decoded
     * frame nor reuses one decoded in advance.
     */
    private boolean cancelled;
    /**
     * Index of the frame last handed to the listener; a request that maps to the same index
     * returns false without any decoding.
     */
    private int lastShownIndex = -1;
    /**
     * The bitmap last shown, kept apart from pendingBitmap so the worker's recycle of
     * pendingBitmap never reaches it; only release recycles it.
     */
    private Bitmap currentBitmap = null;
    private FrameListener listener = null;
    /**
     * Output of the worker; null until a decode finishes, and set back to null once requestFrame
     * has shown it.
     */
    private Bitmap pendingBitmap = null;
    /**
     * Index the worker committed to decode into pendingBitmap, or -1; requestFrame compares it
     * with the wanted index to tell a finished frame from a stale one.
     */
    private int decodingIndex = -1;
    private Thread decodingThread = null;
    /**
     * The worker synchronizes only on this lock, never on the FrameLoader itself, so it can run
     * while requestFrame holds the object's monitor and waits here.
     */
    private final Object lock = new Object();
    /**
     * Index the worker is busy with, or -1 when idle; a request for any other index sets the
     * cancel flag on decodeOptions.
     */
    private int requestedIndex = -1;
    /**
     * True from startDecoding until the worker's run ends; together with decodingThread it is what
     * the wait loops test.
     */
    private boolean decoding = false;
    /**
     * Once set by release, any worker that runs afterwards skips decoding and only clears its
     * flags.
     */
    private boolean released = false;
    /**
     * One options object reused for every decode: the bounds pass, the full decode, and the
     * mCancel flag that cancel and requestFrame set to stop a decode.
     */
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Constructor.
     *
     * @param paths           Specifies the list of image path.
     * @param maxSize         Specifies the max allowing size when decode on bitmap. Could be -1 if not to change bitmap.
     * @param frameIntervalMs Specifies timecode interval of each frame, in millisecond.
     */
    public FrameLoader(final List<String> paths, final int maxSize, final long frameIntervalMs) {
        // Copied, so later changes to the caller's list cannot shift frame indices.
        this.paths = Collections.unmodifiableList(new ArrayList<>(paths));
        this.maxSize = maxSize;
        this.frameIntervalMs = frameIntervalMs;
    }

    private void logError(final String format, final Object... args) {
        Log.e(TAG, "[" + this.hashCode() + "] " + String.format(Locale.US, format, args));
    }

    /**
     * Sets the listener which receives each frame when it is shown.
     *
     * @param listener Specifies the listener to set.
     */
    public final synchronized void setListener(final FrameListener listener) {
        this.listener = listener;
    }

    /**
     * Waits until specified frame is decoded.
     *
     * @param timeCodeMs Time code in millisecond.
     * @return true if decoding of the next frame has been started, otherwise false.
     */
    public final synchronized boolean requestFrame(final long timeCodeMs) {
        boolean result
                = false;
        int count = paths.size();
        // Wraps the time onto the list: with a 40 ms interval and 10 paths, 1000 ms gives 25 % 10
        // = 5. An empty list makes this modulo throw ArithmeticException.
        int index = (int) (timeCodeMs / frameIntervalMs) % count;
        // Java's remainder keeps the sign, so -40 ms gives -1, shifted here to 9.
        if (index < 0) {
            index += count;
        }
        if (index != lastShownIndex) {
            // A decode of another frame is in flight; mCancel asks BitmapFactory to abandon it so
            // the wait below is shorter.
            if (-1 != requestedIndex && requestedIndex != index) {
                decodeOptions.mCancel = true;
            }
            synchronized (lock) {
                // Waits for any running worker to end before deciding; each wait lasts at most
                // 2000 * 1000 = 2,000,000 ms, and a worker still running after it is logged and
                // left.
                while ((decodingThread != null) && decoding) {
                    try {
                        lock.wait(2000 * 1000);
                        if (decoding) {
                            logError("requestFrame, waiting for DecodingThread time out");
                            break;
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // A frame decoded in advance by the previous call is reused without starting a new
            // thread, unless it was cancelled.
            if ((index != decodingIndex) || cancelled) {
                startDecoding(index);
            }
            synchronized (lock) {
                // Only one wait is made: the worker notifies only when its run ends, so afterwards
                // the frame either carries this index or the request gives up.
                while (index != this.decodingIndex) {
                    try {
                        lock.wait(2000 * 1000);
                        if (cancelled) {
                            logError("requestFrame, break decoding");
                            break;
                        }
                        if (index == decodingIndex) {
                            break;
                        }
                        logError("requestFrame, time out");
                        break;
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // When the worker set decodingIndex but the decode returned no bitmap, the index still
            // counts as shown although the listener is not called.
            if ((index == decodingIndex) && !cancelled) {
                if ((listener != null) && (pendingBitmap != null)) {
                    listener.onFrame(pendingBitmap, pendingBitmap.getWidth(), pendingBitmap.getHeight());
                }
                lastShownIndex = decodingIndex;
                currentBitmap = pendingBitmap;
                // Cleared so the next worker, which recycles any leftover pendingBitmap, cannot
                // recycle the bitmap just shown.
                pendingBitmap = null;
                decodingIndex = -1;
                // Start decoding the next frame in advance.
                if (++index < paths.size()) {
                    startDecoding(index);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Cancels decoding immediately.
     */
    public final synchronized void cancel() {
        // Both flags matter: mCancel stops a running BitmapFactory decode, while cancelled makes
        // requestFrame discard its result. Being synchronized, this call waits until a running
        // requestFrame returns.
        this.cancelled = true;
        this.decodeOptions.mCancel = true;
    }

    /**
     * Waits for the ongoing decoding and releases all bitmaps if any.
     */
    public final synchronized void release() {
        // Set first so a worker that has not yet taken the lock finds it and decodes nothing.
        this.released = true;
        synchronized (this.lock) {
            while ((this.decodingThread != null) && this.decoding) {
                try {
                    this.lock.wait(2000 * 1000);
                    if (this.decoding) {
                        this.logError("release, waiting for DecodingThread time out");
                        break;
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Recycling happens after the wait, so a bitmap from a worker that just finished is
        // included.
        if (this.currentBitmap != null) {
            if (!this.currentBitmap.isRecycled()) {
                this.currentBitmap.recycle();
            }
            this.currentBitmap = null;
        }
        if (this.pendingBitmap != null) {
            if (!this.pendingBitmap.isRecycled()) {
                this.pendingBitmap.recycle();
            }
            this.pendingBitmap = null;
        }
    }

    // -------------------------------------- INTERNAL -------------------------------------- \\

    private void startDecoding(final int index) {
        // Each new decode clears a previous cancel before its thread starts.
        synchronized (lock) {
            cancelled = false;
            decodeOptions.mCancel = false;
            // Reset so an older value cannot match the new index before this worker sets it.
            decodingIndex = -1;
            // Raised here, before the thread starts, so a caller that takes the lock ahead of the
            // worker still waits for it.
            decoding = true;
            requestedIndex = index;
        }
        // Each call makes a new thread; the field keeps only the latest one, which the wait loops
        // test for null.
        this.decodingThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                // The whole run holds lock, so requestFrame and release read the results only
                // after notifyAll.
                synchronized (lock) {
                    decoding = true;
                    requestedIndex = index;
                    File file;
                    // A released loader, an index past the end, an empty path or a missing file
                    // all leave file null, and then only the flags are cleared.
                    if (released) {
                        file = null;
                    } else if (index >= paths.size()) {
                        file = null;
                    } else {
                        String path = paths.get(index);
                        if (DebugUtil.isEmpty(path)) {
                            file = null;
                        } else {
                            file = new File(path);
                            if (!file.exists()) {
                                file = null;
                            }
                        }
                    }
                    if (file != null) {
                        int width;
                        int height;
                        // First pass reads only the image size into outWidth and outHeight,
                        // allocating no pixels.
                        decodeOptions.inJustDecodeBounds = true;
                        decodeOptions.inSampleSize = 1;
                        String filePath = file.getAbsolutePath();
                        BitmapFactory.decodeFile(filePath, decodeOptions);
                        if (!decodeOptions.mCancel) {
                            width = decodeOptions.outWidth;
                            height = decodeOptions.outHeight;
                            // The sample size follows the ratio of the longer side to maxSize:
                            // 4000x3000 with maxSize 1000 gives 4.0, not above 4 but above 2, so 4
                            // and a 1000x750 bitmap. A maxSize of -1 makes the ratio negative and
                            // keeps size 1.
                            double d = Math.max((double) width, (double) height) / (double) maxSize;
                            if (d > 4.0) {
                                decodeOptions.inSampleSize = 8;
                            } else if (d > 2.0) {
                                decodeOptions.inSampleSize = 4;
                            } else if (d > 1.0) {
                                decodeOptions.inSampleSize = 2;
                            }
                            decodeOptions.inJustDecodeBounds = false;
                            decodeOptions.inDither = true;
                            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            // The previous undelivered bitmap is recycled before a new one
                            // replaces it.
                            if ((pendingBitmap != null) && !pendingBitmap.isRecycled()) {
                                pendingBitmap.recycle();
                            }
                            if (!decodeOptions.mCancel) {
                                // Set before the decode, so a decode that yields null still
                                // records the index with a null pendingBitmap.
                                decodingIndex = index;
                                try {
                                    pendingBitmap = BitmapFactory.decodeFile(filePath, decodeOptions);
                                } catch (OutOfMemoryError e) {
                                    // Rethrown with memory state, image size, sample size and path
                                    // so the failure can be traced to one file.
                                    throw new OutOfMemoryError(DebugUtil.getMemoryInfo() + " Size:" + width + "x" + height + " Max:" + maxSize + " SampleSize:" + decodeOptions.inSampleSize + " Path:" + filePath);
                                }
                            }
                        }
                    }
                    // Cleared and notified on every path, so both wait loops in requestFrame and
                    // the one in release wake.
                    requestedIndex = -1;
                    decoding = false;
                    lock.notifyAll();
                }

            }
        });
        this.decodingThread.start();
    }

}
