package com.valmedex.actionvideo.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Segment in/out times share the time base of inTimeUs. The mapping code subtracts inTimeUs to
 * make them relative to the clip start.
 */
public class MediaClip2 extends Clip implements MediaSource {
    @SerializedName("mime-type")
    public String mimeType;
    @SerializedName("width")
    public int width; // video/photo frame width
    @SerializedName("height")
    public int height; // video/photo frame height
    @SerializedName("orientation")
    public int orientation; // orientation of source media
    @SerializedName("timeShift")
    public ArrayList<SpeedSegment> timeShifts; // speed segments of this clip

    @SerializedName("filePath")
    public String filePath; // the path of the media file
    @SerializedName("colorPattern")
    BackgroundColor colorPattern = null; // if non-null, this is a pattern clip
    @SerializedName("audio-tx")
    Transition audioTransition = null; // audio transition
    @SerializedName("fx")
    ArrayList<Effect> effects; // glfx effects
    @SerializedName("ColorAdj")
    public Effect colorAdjustment = null; // color adjustment
    @SerializedName("in-tx")
    public Transition inTransition; // Gl-Fx transition when the clip plays
    @SerializedName("out-tx")
    public Transition outTransition; // GL-FX transition when this clip ends
    @SerializedName("roi")
    public RoiEffect roi; // region of interest
    @SerializedName("inTransitionDuration")
    private Transition inTransitionDuration; // In transition duration
    @SerializedName("OutTransitionDuration")
    private Transition outTransitionDuration; // Out transition duration

    public MediaClip2(String filePath) {
        this.type = 1;
        this.audioTransition = null;
        this.effects = new ArrayList<Effect>();
        this.timeShifts = new ArrayList<>();
        this.colorAdjustment = null;
        this.filePath = filePath;
    }

    @Override
    public final String getPath() {
        return this.filePath;
    }

    @Override
    public final int getType() {
        // Checked in the order video, image, fallback. A clip with no MIME type and no color
        // pattern is also reported as COLOR_PATTERN.
        return (this.isVideo()) ? MediaType.VIDEO :
                (this.isImage()) ? MediaType.IMAGE : MediaType.COLOR_PATTERN;
    }

    public final boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public final boolean isImage() {
        // An image MIME type with a color pattern counts as a pattern, so for image MIME types
        // exactly one of isImage and isColorPattern holds.
        return mimeType != null && mimeType.startsWith("image/") && colorPattern == null;
    }

    public final boolean isColorPattern() {
        return colorPattern != null && (mimeType == null || mimeType.startsWith("image/"));
    }

    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    /**
     * Add a time shift on this clip.
     *
     * @param timeShift A time shift
     */
    public final void addTimeShift(SpeedSegment timeShift) {
        //Look if newTimeShift overlaps on old time shift.
        for (SpeedSegment speedSegment : timeShifts) {
            //If overlap, Does not add the TimeShift
            if (timeShift.inTimeUs >= speedSegment.inTimeUs && timeShift.outTimeUs <= speedSegment.outTimeUs) {
                // Throws only when the new segment lies within an existing one, including an
                // identical one. A segment that only partly overlaps is added.
                throw new IllegalArgumentException("Illegal TimeShift in/out time. Cannot add");
            }
        }
        // Segments are appended in call order and never sorted. The time mapping below walks them
        // in list order.
        timeShifts.add(timeShift);
    }

    /**
     * Get the time shifts of the clip
     *
     * @return The time shifts added on this clip
     */
    public final SpeedSegment[] getTimeShifts() {
        // Returns a new array, but the segment objects in it are shared with this clip.
        SpeedSegment[] tmp = new SpeedSegment[timeShifts.size()];
        return (this.timeShifts.toArray(tmp));
    }

    /**
     * @return {@code true} if there are time shifts; {@code false} otherwise
     */
    public final boolean hasTimeShifts() {
        return (timeShifts != null) && (timeShifts.size() > 0);
    }

    /**
     * Get length of media clip on timeline after applying time shift
     *
     * @return Duration including time shift result
     */
    @Override
    public final long getDurationUs() {
        if (!hasTimeShifts()) { // no time shift
            return super.getDurationUs();
        } else {
            // Each segment replaces its source span with its played length. E.g. a 10 s clip with
            // one segment of 2 s source duration and 6 s total duration lasts 10 - 2 + 6 = 14 s.
            long minusDur = 0;
            long addDur = 0;
            for (SpeedSegment ts : this.timeShifts) {
                minusDur += ts.getSourceDuration();
                addDur += ts.getTotalDuration();
            }
            return super.getDurationUs() - minusDur + addDur;
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Transitions, effects, time shifts, pattern and roi are copied element by element, so
        // editing the clone leaves these parts of the original unchanged.
        final MediaClip2 clonedClip = (MediaClip2) super.clone();

        // deep copy
        if (this.inTransition != null) {
            clonedClip.inTransition = this.inTransition.copy();
        }
        if (this.outTransition != null) {
            clonedClip.outTransition = this.outTransition.copy();
        }
        if (this.inTransitionDuration != null) {
            clonedClip.inTransitionDuration = this.inTransitionDuration.copy();
        }
        if (this.outTransitionDuration != null) {
            clonedClip.outTransitionDuration = this.outTransitionDuration.copy();
        }
        if (this.audioTransition != null) {
            clonedClip.audioTransition = this.audioTransition.copy();
        }
        if (this.effects != null) {
            clonedClip.effects = new ArrayList<Effect>(this.effects.size());
            for (Effect e : this.effects) {
                clonedClip.effects.add(e.copy());
            }
        }
        if (this.timeShifts != null) {
            clonedClip.timeShifts = new ArrayList<SpeedSegment>(this.timeShifts.size());
            for (SpeedSegment ts : this.timeShifts) {
                clonedClip.timeShifts.add(ts.copy());
            }
        }
        if (this.colorPattern != null) {
            clonedClip.colorPattern = this.colorPattern.copy();
        }
        if (this.roi != null) {
            clonedClip.roi = this.roi.copy();
        }
        return clonedClip;
    }

    public final MediaClip2 copy() {
        try {
            return (MediaClip2) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public final void setRoi(RoiEffect r) {
        // Stores a copy, so later changes to the caller's object do not affect this clip. A null
        // argument clears the roi.
        this.roi = (r == null) ? null : r.copy();
    }

    /**
     * Get the clip time of this media clip (as it plays in the movie) according to the given
     * timeline time (the clip's source time from inTimeUs, as its strip shows it)
     *
     * @param time The timeline time: source time from inTimeUs
     * @return The clip time of this media clip according to the given timeline time: the played
     * time from the clip's start. This is useful when this media clip has time shift(s).
     */
    public final long toClipTime(long time) {
        // Without time shifts the mapping is the identity.
        if (hasTimeShifts()) {
            // Counts the segments whose end, relative to the clip start, lies before time. That
            // count is the index of the segment time falls in or after.
            int passedSegments = 0;
            for (SpeedSegment ts : timeShifts) {
                if (time <= (ts.outTimeUs - inTimeUs)) {
                    break;
                }
                passedSegments++;
            }

            long clipTimeUs = 0;
            if (passedSegments == 0) {
                // beginOnUs ~ time < first ts
                if (time < timeShifts.get(0).inTimeUs - inTimeUs) {
                    clipTimeUs = time;
                } else { // time > first ts
                    clipTimeUs = clipTimeUs + (timeShifts.get(passedSegments).inTimeUs - inTimeUs);//first transitionTime
                    clipTimeUs = transitionTime(passedSegments, time, clipTimeUs);
                }
            } else if (passedSegments > 0) {
                // time > last ts
                long sourceTimeUsBase = 0;
                // For each passed segment, adds the gap before it plus its length. clipTimeUs
                // uses the played length (getTotalDuration) and sourceTimeUsBase the source
                // length. Their difference is the shift built up so far.
                for (int i = 0 ; i < passedSegments; i++) {
                    if (i == 0) {
                        clipTimeUs += (timeShifts.get(i).inTimeUs - inTimeUs);//first transitionTime
                        clipTimeUs += timeShifts.get(i).getTotalDuration();//first video
                        sourceTimeUsBase += (timeShifts.get(i).inTimeUs - inTimeUs);
                        sourceTimeUsBase += timeShifts.get(i).getSourceDuration();
                    } else {
                        clipTimeUs += (timeShifts.get(i).inTimeUs - timeShifts.get(i-1).outTimeUs);//transitionTime
                        clipTimeUs += timeShifts.get(i).getTotalDuration();//video
                        sourceTimeUsBase += (timeShifts.get(i).inTimeUs - timeShifts.get(i-1).outTimeUs);
                        sourceTimeUsBase += timeShifts.get(i).getSourceDuration();
                    }
                }
                // Time inside the next segment is mapped by transitionTime. Otherwise it lies in
                // an unshifted stretch and is moved by the built-up shift.
                if (timeShifts.size() > passedSegments && time > timeShifts.get(passedSegments).inTimeUs - timeShifts.get(passedSegments - 1).outTimeUs + clipTimeUs) {
                    clipTimeUs = clipTimeUs + (timeShifts.get(passedSegments).inTimeUs - timeShifts.get(passedSegments - 1).outTimeUs);//next transitionTime
                    clipTimeUs = transitionTime(passedSegments, time, clipTimeUs);
                }else {
                    clipTimeUs = time - sourceTimeUsBase + clipTimeUs;//next video
                }
            }else {
                clipTimeUs = 0;
            }
            return clipTimeUs;
        } else {
            return time;
        }
    }

    /**
     * Maps a time proportionally across segment index's out-in length. Single-play segments scale
     * by the speed-adjusted duration. Multi-play segments use it only when the speed change is on
     * the first play, and the source duration otherwise.
     */
    private long transitionTime(int index, long time, long clipTimeUs) {
        if (timeShifts.get(index).plays == 1) {
            if (timeShifts.get(index).reverse) {
                // percent runs from 1 down to 0 across the segment, so the position moves
                // backwards.
                float percent = 1.0f - (((float) (time - clipTimeUs)) / ((float) (timeShifts.get(index).outTimeUs - timeShifts.get(index).inTimeUs)));
                clipTimeUs = (long) (timeShifts.get(index).getSpeedAdjustedDuration() * percent) + clipTimeUs;
            } else {
                float percent = ((float) (time - clipTimeUs)) / ((float) (timeShifts.get(index).outTimeUs - timeShifts.get(index).inTimeUs));
                clipTimeUs = (long) (timeShifts.get(index).getSpeedAdjustedDuration() * percent) + clipTimeUs;
            }
        } else {
            if (time == timeShifts.get(index).outTimeUs - inTimeUs) {
                clipTimeUs = time - 40000;//40000 is for 25fps
            } else {
                if (timeShifts.get(index).isSpeedChanged() && !timeShifts.get(index).speedAtLast) {
                    float percent = ((float) (time - clipTimeUs)) / ((float) (timeShifts.get(index).outTimeUs - timeShifts.get(index).inTimeUs));
                    clipTimeUs = (long) (timeShifts.get(index).getSpeedAdjustedDuration() * percent) + clipTimeUs;
                } else {
                    float percent = ((float) (time - clipTimeUs)) / ((float) (timeShifts.get(index).outTimeUs - timeShifts.get(index).inTimeUs));
                    clipTimeUs = (long) (timeShifts.get(index).getSourceDuration() * percent) + clipTimeUs;
                }
            }
        }
        return clipTimeUs;
    }

    /**
     * Reverse of toClipTime: played time in, source time from inTimeUs out.
     * It walks the segments with two cursors: playStart/End advances by
     * played length and sourceStart/End by source length. A time found in a played span is mapped
     * back onto the source span.
     */
    public final long toTimelineTime(long time) {
        if (hasTimeShifts()) {
            long playStart = 0;
            long sourceStart = 0;
            long playEnd = 0;
            long sourceEnd = 0;
            int index = 0;
            for (SpeedSegment ts : this.timeShifts) {
                if (index == 0) {
                    playStart += (ts.inTimeUs - this.inTimeUs);
                    sourceStart += ts.inTimeUs - this.inTimeUs;
                }else {
                    playStart += (ts.inTimeUs - (timeShifts.get(index - 1).outTimeUs));
                    sourceStart += (ts.inTimeUs - (timeShifts.get(index - 1).outTimeUs));
                }
                playEnd = ts.getTotalDuration() + playStart;
                sourceEnd = ts.getSourceDuration() + sourceStart;
                if (time >= playStart && time <= playEnd) { // time is between this time shift in/out time
                    long playDuration = playEnd - playStart;
                    long sourceDuration = sourceEnd - sourceStart;
                    if (ts.plays == 1) { // no loops
                        if (ts.reverse) {
                            float percent = ((float) (time - playStart)) / ((float) playDuration);
                            time = sourceEnd - (long) (percent * sourceDuration);
                        } else {
                            float percent = ((float) (time - playStart)) / ((float) playDuration);
                            time = (long) (percent * sourceDuration) + sourceStart;
                        }
                        return time;
                    }
                    // number of loops >1
                    for (int play = 0; play < ts.plays; play++) {
                        long timePlay = ts.getSourceDuration();
                        if (ts.isSpeedChanged() && !ts.speedAtLast && play == 0 || ts.isSpeedChanged() && ts.speedAtLast && play + 1 == ts.plays) {
                            timePlay = ts.getSpeedAdjustedDuration();
                        }
                        if (time >= playStart && time <= playStart + timePlay) { // this play
                            if (ts.isSpeedChanged() && !ts.speedAtLast && play == 0 || ts.isSpeedChanged() && ts.speedAtLast && play + 1 == ts.plays) {
                                float percent = ((float) (time - playStart)) / ((float) ts.getSpeedAdjustedDuration());
                                time = (long) (ts.getSourceDuration() * percent) + sourceStart;
                            } else {
                                time = (long) (1f * (time - playStart)) + sourceStart;
                            }
                            return time;
                        } else { // not this play
                            // With replayWithReverse, a backward pass of source length follows the
                            // play, and a time inside it maps down from sourceEnd.
                            if (ts.replayWithReverse) {// same with above when it is not this play
                                timePlay = timePlay + ts.getSourceDuration();
                            }
                            if (time >= playStart && time <= playStart + timePlay) {
                                time = sourceEnd - (long) (((time - (playStart + timePlay - ts.getSourceDuration())) * 1f));
                                return time;
                            }
                        }
                        playStart += timePlay;
                    }
                    // A time inside the segment span that falls in none of its plays maps to 0.
                    return 0;
                }
                // Before the first segment time is unchanged. Past the last segment it keeps its
                // distance from that segment's end.
                if (time < playStart && index != 0) {
                    return sourceStart - (playStart - time);
                }else if (time < playStart && index == 0) {
                    return time;
                }else if (time > playEnd && index == timeShifts.size()-1) {
                    return sourceEnd + (time - playEnd);
                }
                index++;
                playStart = playEnd;
                sourceStart = sourceEnd;
            }
        }
        return time;
    }
}
