/*
 * Holds one picture-in-picture placement: a pan value plus optional position, size, rotation and
 * opacity, each null while unset, under short Gson keys.
 */
package com.valmedex.actionvideo.timeline;

import com.google.gson.annotations.SerializedName;

public class PipLayout implements Cloneable
{
  private static final String TAG = PipLayout.class.getSimpleName();

  @SerializedName("h")
  Float height = null;

  @SerializedName("o")
  Float opacity = null;

  @SerializedName("p")
  float pan;

  @SerializedName("r")
  Integer rotation = null;

  @SerializedName("w")
  Float width = null;

  @SerializedName("x")
  Float positionX = null;

  @SerializedName("y")
  Float positionY = null;

  public PipLayout(float paramFloat)
  {
    this.pan = paramFloat;
  }

  /**
   * Pan is compared with ==, so a NaN pan never matches. The boxed fields are compared through
   * sameValue.
   */
  public boolean equals(Object paramObject)
  {
    boolean bool = false;
    if (paramObject instanceof PipLayout)
    {
      PipLayout other = (PipLayout)paramObject;
      if ((this.pan == other.pan) && (sameValue(this.positionX, other.positionX)) && (sameValue(this.positionY, other.positionY)) && (sameValue(this.width, other.width)) && (sameValue(this.height, other.height)) && (sameValue(this.rotation, other.rotation)) && (sameValue(this.opacity, other.opacity)))
        bool = true;
    }
    return bool;
  }

  /**
   * Two nulls count as equal and a single null as unequal. Float.equals treats NaN as equal to NaN
   * but 0.0 and -0.0 as different, unlike ==.
   */
  private static boolean sameValue(Number paramNumber1, Number paramNumber2)
  {
    return ((paramNumber1 == null) && (paramNumber2 == null))
        || ((paramNumber1 != null) && (paramNumber1.equals(paramNumber2)))
        || ((paramNumber2 != null) && (paramNumber2.equals(paramNumber1)));
  }

  protected Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }

  /**
   * The boxed fields hold immutable values, so a shallow clone is a full copy. The result is null
   * only if clone throws.
   */
  public final PipLayout copy()
  {
    PipLayout copy = null;
    try
    {
      copy = (PipLayout)this.clone();
    }
    catch (CloneNotSupportedException e)
    {
    }
    return copy;
  }
}
