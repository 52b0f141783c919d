/*
 * Holds one image, video or audio record. Each of the three factories funnels into a single full
 * constructor, which fills the fields that type lacks with zeros and nulls. Items pass between
 * components as a Parcelable, and writeToParcel and the parcel constructor must keep the same
 * field order. getUri and getAlbumArtUri build content URIs from the id and the album id.
 * isPortrait decides orientation from the stored size and rotation.
 */
package com.valmedex.actionvideo.libraries;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

public class MediaItem implements Parcelable {
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public final MediaItem createFromParcel(Parcel parcel) {
            return new MediaItem(parcel);
        }

        @Override
        public final MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
    private static final Uri IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    public final long id;
    public final String path;
    public final String name;
    public final String mimeType;
    public final String artist;
    public int width;
    public int height;
    public int orientation;
    public long duration;
    private final long size;
    private final long dateTaken;
    private final String bucketName;
    private final long albumId;
    public final int type;

    /**
     * Type codes start at 1 and VALUES lists them in code order, so index code minus 1 gives back
     * the code; the parcel format depends on this.
     */
    public static final class MediaType {
        public static final int AUDIO = 3;
        public static final int IMAGE = 1;
        public static final int VIDEO = 2;
        private static final int[] VALUES = new int[]{IMAGE, VIDEO, AUDIO};

        public static int[] values() {
            // Returns a copy, so callers cannot change the lookup table the parcel constructor
            // uses.
            return VALUES.clone();
        }

        protected MediaType() {
        }
    }

    public static MediaItem createImageItem(long id, String path, String name, String mimeType, int width, int height, long size, int orientation, long dateTaken, String bucketName) {
        return new MediaItem(MediaType.IMAGE, id, path, name, mimeType, width, height, size, orientation, dateTaken, bucketName);
    }

    public static MediaItem createVideoItem(long id, String path, String name, String mimeType, int width, int height, long size, long duration, int orientation, long dateTaken, String bucketName) {
        return new MediaItem(MediaType.VIDEO, id, path, name, mimeType, width, height, size, duration, orientation, dateTaken, bucketName);
    }

    public static MediaItem createAudioItem(long id, String path, String name, String mimeType, long size, long duration, long albumId, String artist) {
        return new MediaItem(MediaType.AUDIO, id, path, name, mimeType, size, duration, albumId, artist);
    }

    /**
     * Every other constructor delegates here; argument order differs between the overloads, so
     * match parameters by name when changing any of them.
     */
    private MediaItem(int type, long id, String path, String name, String mimeType, long size, long dateTaken, int width, int height, int orientation, long duration, String bucketName, long albumId, String artist) {
        this.type = type;
        this.id = id;
        this.path = path;
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
        this.dateTaken = dateTaken;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.duration = duration;
        this.bucketName = bucketName;
        this.albumId = albumId;
        this.artist = artist;
    }

    private MediaItem(int type, long id, String path, String name, String mimeType, int width, int height, long size, long duration, int orientation, long dateTaken, String bucketName) {
        this(type, id, path, name, mimeType, size, dateTaken, width, height, orientation, duration, bucketName, 0, null);
    }

    /**
     * Images carry no duration, so it is fixed at 0 along with the album id and artist.
     */
    private MediaItem(int type, long id, String path, String name, String mimeType, int width, int height, long size, int orientation, long dateTaken, String bucketName) {
        this(type, id, path, name, mimeType, size, dateTaken, width, height, orientation, 0, bucketName, 0, null);
    }

    /**
     * Audio carries no date taken, size in pixels, orientation or bucket, so those become 0 or
     * null.
     */
    private MediaItem(int type, long id, String path, String name, String mimeType, long size, long duration, long albumId, String artist) {
        this(type, id, path, name, mimeType, size, 0, 0, 0, 0, duration, null, albumId, artist);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, including height before width;
     * any reordering on one side corrupts every field after it.
     */
    protected MediaItem(Parcel parcel) {
        this.id = parcel.readLong();
        this.path = parcel.readString();
        this.name = parcel.readString();
        this.mimeType = parcel.readString();
        this.height = parcel.readInt();
        this.width = parcel.readInt();
        this.size = parcel.readLong();
        this.duration = parcel.readLong();
        this.orientation = parcel.readInt();
        this.bucketName = parcel.readString();
        this.albumId = parcel.readLong();
        this.artist = parcel.readString();
        this.dateTaken = parcel.readLong();
        // The stored int is the type minus 1, so an image written as 0 reads back as values()[0],
        // which is IMAGE, 1.
        this.type = MediaType.values()[parcel.readInt()];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.id);
        parcel.writeString(this.path);
        parcel.writeString(this.name);
        parcel.writeString(this.mimeType);
        parcel.writeInt(this.height);
        parcel.writeInt(this.width);
        parcel.writeLong(this.size);
        parcel.writeLong(this.duration);
        parcel.writeInt(this.orientation);
        parcel.writeString(this.bucketName);
        parcel.writeLong(this.albumId);
        parcel.writeString(this.artist);
        parcel.writeLong(this.dateTaken);
        // Writes the type as a zero-based index to match the lookup in the parcel constructor.
        parcel.writeInt(this.type - 1);
    }

    public final Uri getUri() {
        Uri uri = null;
        // A negative id or an unknown type gives null; a video with id 42 gives the video content
        // URI with "/42" appended.
        if (this.id >= 0) {
            if (this.type == MediaType.IMAGE) {
                uri = Uri.withAppendedPath(IMAGES_URI, String.valueOf(this.id));
            } else if (this.type == MediaType.VIDEO) {
                uri = Uri.withAppendedPath(VIDEOS_URI, String.valueOf(this.id));
            } else if (this.type == MediaType.AUDIO) {
                uri = Uri.withAppendedPath(AUDIO_URI, String.valueOf(this.id));
            }
        }
        return uri;
    }

    public final Uri getAlbumArtUri() {
        // Only audio items get an album-art URI; album id 7 gives the albumart path with "/7"
        // appended.
        if (this.type == MediaType.AUDIO) {
            return Uri.withAppendedPath(ALBUM_ART_URI, String.valueOf(this.albumId));
        }
        return null;
    }

    public final boolean isPortrait() {
        // At 90 or 270 degrees the stored width and height appear swapped on screen, so a
        // 1920x1080 frame rotated 90 counts as portrait; any other orientation compares the sizes
        // as stored.
        if (this.orientation == 270 || this.orientation == 90) {
            return this.width > this.height;
        } else {
            return this.height > this.width;
        }
    }

    @Override
    public String toString() {
        // Audio items list name, size, path, duration and album id; images and videos show the
        // name only.
        if (this.type == MediaType.AUDIO) {
            return this.name + ", " + this.size + ", " + this.path + ", " + this.duration + ", " + this.albumId;
        }
        return this.name;
    }
}
