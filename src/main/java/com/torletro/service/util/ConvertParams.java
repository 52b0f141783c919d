package com.torletro.service.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the video converter service is asked to do with one clip: the source, the size of its short
 * side in the output, the output folder (outputDir/outputTag under external storage) and, for a
 * reverse, the time range in microseconds.
 */
public class ConvertParams implements Parcelable {
    public String sourcePath;
    public int shortSide;
    public String outputDir;
    public String outputTag;
    public long startTime;
    public long endTime;

    public ConvertParams() {
    }

    private ConvertParams(Parcel in) {
        sourcePath = in.readString();
        shortSide = in.readInt();
        outputDir = in.readString();
        outputTag = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sourcePath);
        dest.writeInt(shortSide);
        dest.writeString(outputDir);
        dest.writeString(outputTag);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConvertParams> CREATOR = new Creator<ConvertParams>() {
        @Override
        public ConvertParams createFromParcel(Parcel in) {
            return new ConvertParams(in);
        }

        @Override
        public ConvertParams[] newArray(int size) {
            return new ConvertParams[size];
        }
    };
}
