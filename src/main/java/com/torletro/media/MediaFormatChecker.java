/*
 * Probes a media path when constructed. An http or https path is only marked as a URL. A local
 * path must exist or an IOException is thrown, and its size, duration, container MIME type and
 * track presence are read through MediaMetadataRetriever. Metadata failures are logged and leave
 * the defaults in place, so callers see sentinel values rather than an exception. findCodecInfo
 * does not depend on the constructor and returns the first codec that ClipDecoder.CodecLookup
 * reports for a MIME type.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Parsing audio / video files.
 */
public final class MediaFormatChecker {
    /**
     * Integer source kinds. The constructor starts at SOURCE_NONE and moves to SOURCE_URL or
     * SOURCE_FILE.
     */
    @SuppressWarnings("WeakerAccess")
    static final class SourceType {
        public static final int SOURCE_NONE = 1;
        public static final int SOURCE_FILE = 2;
        public static final int SOURCE_CONTENT = 3;
        public static final int SOURCE_URL = 4;

        @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
        private static final int[] SOURCE_VALUES = {
                SOURCE_NONE,
                SOURCE_FILE,
                SOURCE_CONTENT,
                SOURCE_URL,
        };

        protected SourceType() {
        }
    }

    private int sourceType;
    /**
     * Stays -1 until the retriever gives a duration, and is then held in microseconds.
     */
    private long durationUs;
    private long fileSize;
    // The MPEG 4 ISO stands for MIME:video/mp4
    public String mimeContainer;
    private final String mimeVideoCodec;
    private final String mimeAudioCodec;
    public boolean hasVideo;
    private boolean hasAudio;

    public MediaFormatChecker(String filePath) throws IOException {
        sourceType = SourceType.SOURCE_NONE;
        durationUs = -1L;
        fileSize = -1L;
        mimeContainer = "";
        mimeVideoCodec = "";
        mimeAudioCodec = "";
        hasVideo = false;
        hasAudio = false;

        // A null path is not a URL, so it falls through to new File(null), which throws
        // NullPointerException before the existence check.
        final boolean isUrl = (filePath != null &&
                (filePath.startsWith("http://") || filePath.startsWith("https://")));
        if (isUrl) {
            sourceType = SourceType.SOURCE_URL;
        } else {
            final File sourceFile = new File(filePath);
            if (sourceFile.exists()) {
                sourceType = SourceType.SOURCE_FILE;
                fileSize = sourceFile.length();

                // Below API 10 the retriever is skipped, so an existing file keeps duration -1, an
                // empty container MIME type and both track flags false.
                if (Build.VERSION.SDK_INT >= 10) {
                    final MediaMetadataRetriever mediaMetadataRetriever =
                            new MediaMetadataRetriever();
                    try {
                        if (filePath != null) {
                            mediaMetadataRetriever.setDataSource(filePath);
                        } else {
                            mediaMetadataRetriever.setDataSource((Context) null, (Uri) null);
                        }

                        if (durationUs <= 0) {
                            String duration = mediaMetadataRetriever.extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_DURATION); // (ms)
                            // Converts milliseconds to microseconds, so "2500" becomes 2,500,000.
                            // A missing duration makes Long.valueOf throw NumberFormatException,
                            // which the catch logs, and the container type and track flags then
                            // keep their defaults.
                            durationUs = Long.valueOf(duration) * 1000L; // (us)
                        }

                        mimeContainer = mediaMetadataRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_MIMETYPE); // MPEG4 => "video/mp4"

                        // Only whether the retriever returns a value for the key is tested, not
                        // the text it returns.
                        hasVideo = (mediaMetadataRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != null);

                        hasAudio = (mediaMetadataRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != null);
                    } catch (final Throwable err) {
                        Log.w("MediaFormatChecker", "init exception ", err);
                    } finally {
                        // Runs in finally, so the retriever is released even when extraction
                        // throws.
                        mediaMetadataRetriever.release();
                    }
                }

                Log.d("MediaFormatChecker", "mFileSize: " + Long.toString(fileSize));
                Log.d("MediaFormatChecker", "mDurationUS: " + Long.toString(durationUs));
                Log.d("MediaFormatChecker", "mMIMEContainer: " + mimeContainer);
                Log.d("MediaFormatChecker", "mMIMEVideoCodec: " + mimeVideoCodec);
                Log.d("MediaFormatChecker", "mMIMEAudioCodec: " + mimeAudioCodec);
            } else {
                throw new IOException(filePath);
            }
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    @TargetApi(16)
    public static MediaCodecInfo findCodecInfo(final String mime) {
        // Gives null when nothing matches. Otherwise the lookup's ordering decides which codec is
        // returned.
        List<MediaCodecInfo> list = ClipDecoder.CodecLookup.findCodecs(mime);
        return (list.isEmpty()) ? null : list.get(0);
    }
}
