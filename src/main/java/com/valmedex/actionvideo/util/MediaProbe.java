/*
 * Probes each file once per absolute path and keeps the result in a small shared cache.
 * getMediaInfo first looks the path up in the cache. On a miss it fills a fresh MediaInfo with
 * probeImage for images or probeTrack for video and audio, then caches it even when probing
 * failed, so a bad file is not read again. probeTrack reads the first matching track's format,
 * plus rotation from the metadata retriever for video, then asks the codec list for a decoder.
 * probeImage reads only the bounds and the EXIF orientation, never the pixels. Probing runs
 * outside the cache lock, so two threads may probe one path at once, and the later put wins.
 */
package com.valmedex.actionvideo.util;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.torletro.util.VideoSize;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Probes a media file for what the editor needs to know before it takes it: whether a decoder
 * exists for it, its duration, its rotation and its display size. Results are cached by path.
 */
public final class MediaProbe {
    private static final String TAG = MediaProbe.class.getSimpleName();

    /** Clips shorter than this (1 s) cannot be edited, so they count as unsupported. */
    private static final long MIN_DURATION_US = 1000000L;

    /** Photos are scaled down to fit this box when used, so that is their display size. */
    private static final int MAX_IMAGE_LONG_SIDE = 1920;
    private static final int MAX_IMAGE_SHORT_SIDE = 1080;

    private static final int CACHE_SIZE = 256;
    /**
     * With access order on, every get moves its entry to the end. removeEldestEntry then drops the
     * least recently used path as soon as a 257th entry goes in. The map itself is not
     * thread-safe, which is why every access below locks on it.
     */
    private static final Map<String, MediaInfo> cache = new LinkedHashMap<String, MediaInfo>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, MediaInfo> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    public enum MediaType { VIDEO, AUDIO, IMAGE }

    /**
     * A new instance is unsupported with all zeros, which is what callers get back whenever a
     * probe returns early or throws.
     */
    public static final class MediaInfo {
        public boolean supported;
        /** Microseconds; 0 for images. */
        public long duration;
        /** Clockwise rotation in degrees to show the picture upright. */
        public int orientation;
        /** Size before rotation, with non-square pixels stretched out. */
        public int displayWidth;
        public int displayHeight;

        public VideoSize getDisplaySize() {
            return new VideoSize(displayWidth, displayHeight);
        }
    }

    private MediaProbe() {
    }

    public static boolean isCached(String path) {
        synchronized (cache) {
            return cache.containsKey(path);
        }
    }

    /** Never null: a file that cannot be read gives an unsupported info. */
    public static MediaInfo getMediaInfo(File file, MediaType type) {
        // Keying on the absolute path makes a relative and an absolute File for the same file
        // share one cache entry.
        String path = file.getAbsolutePath();
        synchronized (cache) {
            MediaInfo cached = cache.get(path);
            if (cached != null) {
                return cached;
            }
        }

        MediaInfo info = new MediaInfo();
        try {
            if (type == MediaType.IMAGE) {
                probeImage(path, info);
            } else {
                // Any type other than IMAGE and VIDEO, that is AUDIO, looks for a track whose MIME
                // starts with "audio/".
                probeTrack(path, type == MediaType.VIDEO ? "video/" : "audio/", info);
            }
        } catch (Exception e) {
            // A probe may have filled some fields before it threw. Those stay as they are, but the
            // info is marked unsupported and still cached.
            Log.w(TAG, "Cannot probe " + path, e);
            info.supported = false;
        }

        synchronized (cache) {
            cache.put(path, info);
        }
        return info;
    }

    private static void probeTrack(String path, String mimePrefix, MediaInfo info) throws Exception {
        MediaFormat format = null;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // The loop ends at the first track whose MIME matches, because format is then no
            // longer null.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith(mimePrefix)) {
                    format = trackFormat;
                }
            }
        } finally {
            // The extractor is released before the format is used; the rest of this method reads
            // only the MediaFormat.
            extractor.release();
        }
        // No track of the wanted kind leaves the info unsupported, with zero duration and size.
        if (format == null) {
            return;
        }

        if (format.containsKey(MediaFormat.KEY_DURATION)) {
            info.duration = format.getLong(MediaFormat.KEY_DURATION);
        }
        if (mimePrefix.equals("video/")) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (format.containsKey("sar-width") && format.containsKey("sar-height")
                    && format.getInteger("sar-height") > 0) {
                // Stretches the width by the sample aspect ratio, multiplying before dividing. For
                // example, 720 wide with sar 16:15 gives 720*16/15 = 768, while the height stays
                // 576.
                width = width * format.getInteger("sar-width") / format.getInteger("sar-height");
            }
            info.displayWidth = width;
            info.displayHeight = height;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                // A rotation string that is not a number makes parseInt throw, which getMediaInfo
                // turns into an unsupported result.
                info.orientation = rotation == null ? 0 : Integer.parseInt(rotation);
                if (info.duration <= 0) {
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The retriever reports duration in milliseconds, so it is scaled to the
                    // microseconds the format uses. For example, "2500" becomes 2,500,000.
                    info.duration = duration == null ? 0 : Long.parseLong(duration) * 1000L;
                }
            } finally {
                retriever.release();
            }
        }

        // The frame rate key makes findDecoderForFormat fail on some versions, so it is left out.
        format.setString(MediaFormat.KEY_FRAME_RATE, null);
        // The track is unsupported when no regular decoder takes its format, or when it is too
        // short to edit. A decodable 0.8 s clip has 800,000 us, which is below 1,000,000, so it is
        // still rejected.
        boolean decodable = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format) != null;
        info.supported = decodable && info.duration >= MIN_DURATION_US;
    }

    private static void probeImage(String path, MediaInfo info) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled. Non-positive values
        // mean the file could not be read as an image.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return;
        }

        // EXIF values other than the three plain rotations, such as mirrored ones, fall through to
        // 0.
        switch (new ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                info.orientation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                info.orientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                info.orientation = 270;
                break;
            default:
                info.orientation = 0;
                break;
        }

        boolean landscape = options.outWidth >= options.outHeight;
        // The box follows the picture's own shape: 1920x1080 for landscape or square, 1080x1920
        // for portrait. The raw bounds are used, not the EXIF-rotated ones, and the scale is
        // capped at 1, so small images keep their size. A 4000x3000 photo gets min(0.48, 0.36) =
        // 0.36.
        double scale = Math.min(1.0, Math.min(
                (landscape ? MAX_IMAGE_LONG_SIDE : MAX_IMAGE_SHORT_SIDE) / (double) options.outWidth,
                (landscape ? MAX_IMAGE_SHORT_SIDE : MAX_IMAGE_LONG_SIDE) / (double) options.outHeight));
        // Continuing that example, the photo becomes 1440x1080.
        info.displayWidth = (int) Math.round(options.outWidth * scale);
        info.displayHeight = (int) Math.round(options.outHeight * scale);
        // Images skip the decoder and duration checks, so any readable bounds are enough.
        info.supported = true;
    }
}
