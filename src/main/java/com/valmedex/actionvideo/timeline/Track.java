package com.valmedex.actionvideo.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Clips are kept in list order, and getEndTimeUs reads the end of the last one in that list.
 */
public class Track {
    @SerializedName("type")
    public final int type;
    @SerializedName("timelineUnit")
    final ArrayList<TimelineClip> clips;
    @SerializedName("volume")
    float volume; // [0.0, 1.0]
    @SerializedName("audioGain")
    private float audioGain; // [0.0, 1.0]
    @SerializedName("valid")
    private boolean valid;

    /**
     * Create a new track with the given type.
     *
     * @param type The type of this track: 1, 2, 4 or 255
     */
    Track(int type) {
        // Only types 1, 2, 4 and 255 are accepted; any other value throws before any field is set.
        if (type == 1
                || type == 2
                || type == 4
                || type == 255) {
            this.type = type;
        } else {
            throw new IllegalArgumentException("type is unsupported");
        }
        // Type 2 tracks start at half gain and all others at full gain. Volume starts equal to the
        // gain.
        this.audioGain = (type == 2) ? 0.5f : 1.0f;
        this.volume = audioGain;

        this.valid = true;

        clips = new ArrayList<TimelineClip>();
    }

    /**
     * Set the volume of this track.
     * The volume value will be clamped to [0, 1].
     *
     * @param value The volume value to set.
     */
    public final void setVolume(float value) {
        // Out-of-range values are clamped, e.g. 1.5 gives 1.0 and -0.2 gives 0. After this call
        // volume and audioGain are always equal.
        value = Math.min(1.0f, Math.max(0f, value));
        this.audioGain = value;
        this.volume = value;
    }

    /**
     * Insert the given new timeline clip to the given position.
     * The position will be clamped to [0, #clips]. If the position
     * is larger than the clip count, the new clip will be added to
     * the end of a track.
     *
     * @param newClip  The new timeline clip to add to the track.
     * @param position The position of this new clip in the track. The
     *                 index is 0-based. That is, the first position in
     *                 a track is 0.
     */
    final synchronized void insertClip(TimelineClip newClip, int position) {
        // e.g. with 3 clips, -1 inserts at the front and 10 appends at index 3.
        position = Math.min(Math.max(0, position), clips.size()); // legal range: [0, clipCount]
        this.clips.add(position, newClip);
    }

    /**
     * Get the timeline clip at the given position
     *
     * @param index position of the timeline clip to get
     * @return The timeline clip at the given position within the track.
     * {@code null} if the position is not within [0, clipCount-1].
     */
    public final synchronized TimelineClip getClip(int index) {
        if (index >= 0 && index < clips.size()) {
            return clips.get(index);
        }
        return null;
    }

    /**
     * Remove the given timeline clip from the track.
     *
     * @param clip The clip to remove
     */
    public final synchronized boolean removeClip(TimelineClip clip) {
        return this.clips.remove(clip);
    }

    /**
     * Get the number of clips in this track
     *
     * @return Number of clips in this track.
     */
    public final synchronized int getClipCount() {
        return this.clips.size();
    }

    /**
     * Get the end time of the last clip in this track.
     *
     * @return End time of the last clip
     */
    final synchronized long getEndTimeUs() {
        // An empty track ends at 0. The result is the last list entry's end, not the largest end,
        // so it depends on clips being held in time order.
        return (clips.size() > 0) ? clips.get(clips.size() - 1).endUs : 0L;
    }

    /**
     * Remove all clips
     */
    final synchronized void clearClips() {
        clips.clear();
    }
}
