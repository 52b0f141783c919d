package com.valmedex.actionvideo.timeline;

import com.google.gson.annotations.SerializedName;

public class TimelineClip implements Cloneable {
    private static final String TAG = TimelineClip.class.getSimpleName();

    @SerializedName("valid")
    public boolean valid;
    @SerializedName("beginUs")
    public long beginUs; // begin time
    @SerializedName("endUs")
    public long endUs; // end time
    @SerializedName("volume")
    public float volume = 1f; // clip volume
    @SerializedName("isMute")
    public boolean mute = false; // should or not play this clip's audio
    @SerializedName("fadeInDurationUs")
    public long fadeInDurationUs = 0; // Fade in duration
    @SerializedName("fadeOutDurationUs")
    public long fadeOutDurationUs = 0; // Fade out duration
    @SerializedName("timelineClip")
    public Clip clip; // the clip within this wrapper
    @SerializedName("UserRotate")
    public int userRotate = 0; // User applied video clip rotation


    public TimelineClip() {
        this.valid = true;

        this.volume = 1f;
        this.mute = false;
        this.fadeInDurationUs = 0;
        this.fadeOutDurationUs = 0;
        this.userRotate = 0;
    }

    /**
     * Set the volume of this clip, clamped to [0, 2].
     *
     * @param volumeMax The volume to set.
     */
    public final void setVolume(float volumeMax) {
        // e.g. 2.5 gives 2 and -1 gives 0.
        this.volume = Math.max(Math.min(volumeMax, 2), 0);
    }

    /**
     * Get the time duration of the clip at current time on the timeline
     *
     * @return The duration of this clip on the timeline
     */
    public final long getDurationUs() {
        return (endUs - beginUs);
    }

    /**
     * Set video clip rotation
     *
     * @param screenNumber rotation in degrees
     */
    public final void setUserRotate(int screenNumber) {
        // Java's % keeps the sign: 450 gives 90, 720 gives 0, and -90 stays -90.
        screenNumber = screenNumber % 360;
        this.userRotate = screenNumber;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The wrapped clip is deep-copied so edits to the copy do not reach the original. All
        // other fields are primitives that super.clone already copies.
        TimelineClip clone = (TimelineClip) super.clone();

        // deep copy
        if (this.clip != null) {
            clone.clip = (Clip) this.clip.clone();
        }

        return clone;
    }

    public final TimelineClip copy() {
        try {
            return (TimelineClip) this.clone();
        } catch (CloneNotSupportedException e) {
            // Returns null instead of throwing when cloning fails, so callers must check the
            // result.
            return null;
        }
    }
}
