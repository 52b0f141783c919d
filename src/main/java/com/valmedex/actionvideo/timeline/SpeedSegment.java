/*
 * Describes playback of one source range: speed, easing at each end, repeat count, reverse options
 * and a path for a reversed video. Durations are computed on each call, with TransitionTiming
 * supplying the eased, speed-scaled length.
 */
package com.valmedex.actionvideo.timeline;

import com.torletro.cesar.imaging.TransitionTiming;
import com.google.gson.annotations.SerializedName;

public class SpeedSegment implements Cloneable
{
  private static final String TAG = SpeedSegment.class.getSimpleName();

  @SerializedName("easeIn")
  public boolean easeIn = false;

  @SerializedName("easeOut")
  public boolean easeOut = false;

  @SerializedName("inTimeUs")
  public long inTimeUs;

  @SerializedName("outTimeUs")
  public long outTimeUs;

  @SerializedName("plays")
  public int plays = 1;

  @SerializedName("replayWithReverse")
  public boolean replayWithReverse = false;

  @SerializedName("reverse")
  public boolean reverse = false;

  @SerializedName("reverseVideoPath")
  public String reverseVideoPath;

  @SerializedName("speed")
  public double speed = 1.0D;

  @SerializedName("speedAtLast")
  public boolean speedAtLast = true;

  public final long getSourceDuration()
  {
    return this.outTimeUs - this.inTimeUs;
  }

  /**
   * Each play after the first adds the source length, or twice that length when replaying with
   * reverse; plays of 0 or less add nothing. Example: with source length 2,000,000, plays 3 and
   * speed-adjusted length S, the result is S + 4,000,000, or S + 8,000,000 with replayWithReverse.
   */
  public final long getTotalDuration()
  {
    long speedAdjustedDuration = getSpeedAdjustedDuration();
    long sourceDuration = getSourceDuration();
    int extraPlays = Math.max(this.plays - 1, 0);
    if (this.replayWithReverse) {
		return speedAdjustedDuration + 2 * extraPlays * sourceDuration;
	} else {
	    return speedAdjustedDuration + extraPlays * sourceDuration;
	}
  }

  /**
   * An eased end gets a fixed 1,000,000 µs ramp when the timing reports it. recalculate must run
   * after these fields are set and before getTotalDuration.
   */
  public final long getSpeedAdjustedDuration()
  {
    TransitionTiming timing = new TransitionTiming(this.inTimeUs, this.outTimeUs, this.easeIn, this.easeOut);
    timing.baseSpeed = this.speed;
    timing.easeInLength = (timing.fadeIn ? 1000000L : 0L);
    timing.easeOutLength = (timing.fadeOut ? 1000000L : 0L);
    timing.recalculate();
    return timing.getTotalDuration();
  }

  public final boolean isSpeedChanged() {
      return (this.speed != 1.0D);
  }

  /**
   * Only speed, easing, plays and reverse are compared. The in and out times, replayWithReverse,
   * speedAtLast and reverseVideoPath are ignored.
   */
  public boolean equals(Object paramObject)
  {
    boolean bool = false;
    if (paramObject instanceof SpeedSegment)
    {
      SpeedSegment seg = (SpeedSegment)paramObject;
      if ((this.speed == seg.speed) && (this.easeIn == seg.easeIn) && (this.easeOut == seg.easeOut) && (this.plays == seg.plays) && (this.reverse == seg.reverse)) {
          bool = true;
      }
    }
    return bool;
  }

  protected Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }

  public final SpeedSegment copy()
  {
    SpeedSegment copy = null;
    try
    {
      copy = (SpeedSegment)clone();
    }
    catch (CloneNotSupportedException e)
    {
    }
    return copy;
  }
}
