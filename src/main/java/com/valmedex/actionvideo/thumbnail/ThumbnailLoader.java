/*
 * Produces thumbnails for a list of timestamps in a video. It looks first in an in-memory LRU
 * cache and in files under ClipCache in the cache directory. loadThumbnails reports cached frames
 * at once on the caller's thread, then queues one background task that decodes the rest in order
 * and scales each to the display aspect. That task hands each frame to the same listener. Newly
 * decoded frames enter the memory cache at once and are written to disk by a separate
 * single-thread executor. onBitmapReady receives the first frame and also a frame one step past
 * the last timestamp.
 */
package com.valmedex.actionvideo.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.LruCache;

import com.torletro.media.video.VideoFrameFetcher;
import com.torletro.util.DebugUtil;
import com.torletro.util.FileUtils;
import com.torletro.util.VideoSize;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.util.BitmapScaler;
import com.valmedex.actionvideo.util.DebugLog;
import com.valmedex.actionvideo.util.MediaProbe;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThumbnailLoader {
    private static final String TAG = ThumbnailLoader.class.getSimpleName();
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;
    /**
     * A single thread, so fetch tasks run one at a time in submission order.
     */
    private static final ExecutorService FETCH_EXECUTOR = Executors.newFixedThreadPool(1);
    /**
     * Disk writes get their own thread, so JPEG encoding does not hold up frame fetching.
     */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newFixedThreadPool(1);
    // Sized to an eighth of the maximum heap, counted in kilobytes.
    private static final LruCache<String, Bitmap> BITMAP_CACHE = new LruCache<String, Bitmap>((int) ((Runtime.getRuntime().maxMemory() / 1024) / 8)) {
        @Override
        protected final int sizeOf(String key, Bitmap bitmap) {
            // Weighs each bitmap in kilobytes to match the capacity unit; from KitKat on, the
            // allocation count covers a reused bitmap's whole buffer.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? bitmap.getAllocationByteCount() / 1024 : bitmap.getByteCount() / 1024;
        }
    };

    /**
     * Cached frames reach the listener on the caller's thread, decoded ones on the fetch thread.
     */
    public static final class ThumbnailRequest {
        final String videoPath;
        final List<Long> timestamps;
        final ThumbnailListener listener;

        public ThumbnailRequest(String videoPath, List<Long> timestamps, ThumbnailListener listener) {
            this.videoPath = videoPath;
            this.timestamps = timestamps;
            this.listener = listener;
        }
    }

    public interface ThumbnailListener {
        void onBitmapReady(Bitmap bitmap);

        void onFrameLoaded(int index, long timestamp, Bitmap bitmap);
    }

    private ThumbnailLoader() {
    }

    // One step past the last timestamp, using the spacing of the last two.
    private static long endTimestamp(ThumbnailRequest request) {
        // Timestamps 0, 1000, 2000 give 3000; a single timestamp 500 gives 500. loadThumbnails
        // returns early for an empty list, so this never sees one.
        long lastTimestamp = request.timestamps.get(request.timestamps.size() - 1).longValue();
        return lastTimestamp + (request.timestamps.size() > 1 ? lastTimestamp - request.timestamps.get(request.timestamps.size() - 2).longValue() : 0);
    }

    private static File cacheFile(String videoPath, long timestamp) {
        // Hashing path and timestamp together maps the same frame of the same video to the same
        // file; the memory cache uses that file name as its key.
        String key = DebugUtil.hash(videoPath, String.valueOf(timestamp));
        File cacheDirectory = FileUtils.getCacheDirectory(App.getAppContext());
        return new File(cacheDirectory, "ClipCache" + File.separator + key);
    }

    private static Bitmap loadCachedBitmap(String videoPath, long timestamp) {
        return readCachedBitmap(cacheFile(videoPath, timestamp));
    }

    private static Bitmap readCachedBitmap(File file) {
        // The memory cache is consulted only after the disk file is found to exist.
        if (file.exists() && file.isFile()) {
            Bitmap bitmap = BITMAP_CACHE.get(file.getName());
            if (bitmap != null) {
                return bitmap;
            }
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = BITMAP_CONFIG;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (bitmap != null) {
                    BITMAP_CACHE.put(file.getName(), bitmap);
                }
                return bitmap;
            } catch (OutOfMemoryError e) {
                bitmap = Bitmap.createBitmap(1, 1, BITMAP_CONFIG);
                bitmap.eraseColor(Color.BLACK);
                return bitmap;
            }
        } else {
            return null;
        }
    }

    private static void cacheBitmap(File file, Bitmap bitmap) {
        // The memory entry is added before the disk write is queued, so later reads in this
        // process can hit memory.
        BITMAP_CACHE.put(file.getName(), bitmap);
        SAVE_EXECUTOR.submit(new ThumbnailSaveTask(file, bitmap));
    }

    /**
     * Returns null for an empty list and otherwise the Future of the fetch task; cancelling it
     * with interruption stops the fetch loop between frames.
     */
    public static Future loadThumbnails(final ThumbnailRequest request) {
        if (request.timestamps.size() == 0) {
            return null;
        }
        // Deliver cached frames first; stop at the first one that is not cached.
        int i = 0;
        while (i < request.timestamps.size()) {
            long timestamp = request.timestamps.get(i).longValue();
            Bitmap bitmap = loadCachedBitmap(request.videoPath, timestamp);
            if (bitmap == null) {
                break;
            }
            if (i == 0) {
                request.listener.onBitmapReady(bitmap);
            }
            request.listener.onFrameLoaded(i, timestamp, bitmap);
            i++;
        }
        // With three timestamps all cached, the end frame is checked too: if it is also cached,
        // firstUncached becomes 4 and the task fetches nothing, otherwise 3 and only the end frame
        // is fetched. If the second timestamp is not cached, firstUncached is 1 and frames 1 and 2
        // plus the end frame are fetched.
        if (i >= request.timestamps.size()) {
            long endTime = endTimestamp(request);
            Bitmap bitmap = loadCachedBitmap(request.videoPath, endTime);
            if (bitmap == null) {
                i = request.timestamps.size();
            } else {
                request.listener.onBitmapReady(bitmap);
                i = request.timestamps.size() + 1;
            }
        }
        final int firstUncached = i;
        return FETCH_EXECUTOR.submit(new Runnable() {
            private VideoFrameFetcher fetcher;

            @Override
            public final void run() {
                try {
                    VideoFrameFetcher.Builder builder = new VideoFrameFetcher.Builder(request.videoPath);
                    // Frames are requested at 192 by 192 pixels from a software codec.
                    builder.preferSoftwareCodec = true;
                    builder.targetWidth = 192;
                    builder.targetHeight = 192;
                    // Only ARGB_8888 and RGB_565 are passed to the fetcher; any other config
                    // throws before a fetcher is built.
                    switch (BITMAP_CONFIG) {
                        case ARGB_8888:
                        case RGB_565:
                            builder.outputConfig = BITMAP_CONFIG;
                            this.fetcher = builder.build();
                            this.fetcher.start();
                            fetchFrames();
                            break;
                        default:
                            throw new IllegalArgumentException(BITMAP_CONFIG + " is unsupported.");
                    }
                } catch (Exception e) {
                    // A fetcher that cannot be built or started yields no frames.
                    DebugLog.logException(e);
                } finally {
                    // Releases the fetcher on every exit path, including failure and interruption.
                    if (this.fetcher != null) {
                        try {
                            this.fetcher.release();
                        } catch (IllegalStateException e) {
                            DebugLog.logException(e);
                        }
                        this.fetcher = null;
                    }
                }
            }

            private void fetchFrames() {
                long durationUs = this.fetcher.getDurationUs();
                // Checks for interruption before each frame, so a cancelled Future ends the loop
                // early.
                for (int index = firstUncached; index < request.timestamps.size() && !Thread.currentThread().isInterrupted(); index++) {
                    long timestamp = request.timestamps.get(index).longValue();
                    Bitmap bitmap;
                    try {
                        // Timestamps beyond the video's duration are clamped to it.
                        bitmap = loadFrame(Math.min(timestamp, durationUs));
                    } catch (RuntimeException e) {
                        // Frames that cannot be fetched are skipped.
                        DebugLog.logException(e);
                        continue;
                    }
                    if (index == 0) {
                        request.listener.onBitmapReady(bitmap);
                    }
                    request.listener.onFrameLoaded(index, timestamp, bitmap);
                }
                // Runs only when the end frame was not already reported from cache, that is when
                // firstUncached is at most the count. It sits outside the per-frame catch, so a
                // failure here ends the task through run's catch.
                if (!Thread.currentThread().isInterrupted() && firstUncached <= request.timestamps.size()) {
                    Bitmap bitmap = loadFrame(Math.min(endTimestamp(request), this.fetcher.getDurationUs()));
                    request.listener.onBitmapReady(bitmap);
                }
            }

            private Bitmap loadFrame(long timestamp) {
                File file = cacheFile(request.videoPath, timestamp);
                Bitmap bitmap = readCachedBitmap(file);
                if (bitmap == null) {
                    // Decodes the frame nearest the timestamp, then scales it using the display
                    // size and rotation from MediaProbe, which probes the file again for each
                    // frame.
                    Bitmap frame = this.fetcher.getFrame(timestamp, VideoFrameFetcher.SeekMode.CLOSEST);
                    MediaProbe.MediaInfo mediaInfo = MediaProbe.getMediaInfo(new File(request.videoPath), MediaProbe.MediaType.VIDEO);
                    bitmap = BitmapScaler.scaleToAspect(frame, new VideoSize(mediaInfo.displayWidth, mediaInfo.displayHeight), mediaInfo.orientation);
                    cacheBitmap(file, bitmap);
                }
                return bitmap;
            }
        });
    }
}
