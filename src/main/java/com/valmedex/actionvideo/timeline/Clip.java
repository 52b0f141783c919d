/*
 * Base for timeline clips: in and out points in microseconds, the source's original duration, and
 * an int type code that subclass constructors set.
 */
package com.valmedex.actionvideo.timeline;

import com.google.gson.annotations.SerializedName;

public abstract class Clip
  implements Cloneable
{

  @SerializedName("inTimeUs")
  public long inTimeUs;

  @SerializedName("originalDurationUs")
  public long originalDurationUs;

  @SerializedName("outTimeUs")
  public long outTimeUs;

  @SerializedName("type")
  int type;

  public final long getInTimeUs()
  {
    return this.inTimeUs;
  }

  public final long getOutTimeUs()
  {
    return this.outTimeUs;
  }

  /**
   * Example: in 1,000,000 and out 3,500,000 give 2,500,000.
   */
  public long getDurationUs()
  {
    return this.outTimeUs - this.inTimeUs;
  }

  protected Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}
