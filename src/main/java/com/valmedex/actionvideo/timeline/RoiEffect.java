/*
 * Describes an effect that moves from a begin region of interest to an end one, tagged with an int
 * type. Each region is a rectangle of left, top, right and bottom floats. Equality covers the type
 * and both regions, and a null region equals only a null region. clone copies both regions, so the
 * result shares no Roi with the source.
 */
package com.valmedex.actionvideo.timeline;

import android.graphics.RectF;

import com.google.gson.annotations.SerializedName;

public final class RoiEffect implements Cloneable
{

  @SerializedName("beginROI")
  public Roi beginRoi;

  @SerializedName("endROI")
  public Roi endRoi;

  @SerializedName("type")
  public int type = 0;

  public RoiEffect(int type, Roi beginRoi, Roi endRoi) {
      this.type = type;
      this.beginRoi = beginRoi;
      this.endRoi = endRoi;
  }

  public final boolean equals(Object paramObject)
  {
    boolean bool = false;
    if ((paramObject != null) && (paramObject instanceof RoiEffect))
    {
      RoiEffect localRoiEffect = (RoiEffect)paramObject;
      if (((this.beginRoi != null) ? this.beginRoi.equals(localRoiEffect.beginRoi) : localRoiEffect.beginRoi == null) && ((this.endRoi != null) ? this.endRoi.equals(localRoiEffect.endRoi) : localRoiEffect.endRoi == null) && (this.type == localRoiEffect.type))
        bool = true;
    }
    return bool;
  }

  /**
   * super.clone would share the Roi objects, so each non-null region is replaced by its own copy.
   */
  protected final Object clone()
    throws CloneNotSupportedException
  {
    RoiEffect copy = (RoiEffect)super.clone();
    if (this.beginRoi != null)
      copy.beginRoi = this.beginRoi.copy();
    if (this.endRoi != null)
      copy.endRoi = this.endRoi.copy();
    return copy;
  }

  public final RoiEffect copy()
  {
    RoiEffect copy = null;

    try
    {
      copy = (RoiEffect)clone();
    }
    catch (CloneNotSupportedException e)
    {
    }return copy;
  }

  public static final class Roi
    implements Cloneable
  {

    @SerializedName("left")
    private float left = 0.0F;

    @SerializedName("top")
    private float top = 0.0F;

    @SerializedName("right")
    private float right = 1.0F;

    @SerializedName("bottom")
    private float bottom = 1.0F;

    /**
     * Takes all four edges from the rectangle, so the field defaults of 0, 0, 1, 1 are overwritten
     * by this constructor.
     */
    public Roi(RectF paramRectF) {
    	this.left = paramRectF.left;
    	this.top = paramRectF.top;
    	this.right = paramRectF.right;
    	this.bottom = paramRectF.bottom;
    }

    protected final Object clone()
      throws CloneNotSupportedException
    {
      return super.clone();
    }

    final Roi copy()
    {
      Roi copy = null;

      try
      {
        copy = (Roi)clone();
      }
      catch (CloneNotSupportedException e)
      {
      }return copy;
    }

    /**
     * Returns a new RectF on each call, so changing the result does not affect this region.
     */
    public final RectF toRectF()
    {
      return new RectF(this.left, this.top, this.right, this.bottom);
    }

    /**
     * Edges are compared with ==, so a NaN edge never matches, while 0.0 and -0.0 do match.
     */
    public final boolean equals(Object paramObject)
    {
      boolean bool = false;
      if ((paramObject != null) && (paramObject instanceof Roi))
      {
        Roi localRoi = (Roi)paramObject;
        if ((this.left == localRoi.left) && (this.top == localRoi.top) && (this.right == localRoi.right) && (this.bottom == localRoi.bottom))
          bool = true;
      }
      return bool;
    }
  }
}
