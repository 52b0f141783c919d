package com.valmedex.actionvideo.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaClip extends Clip
  implements MediaSource
{

  @SerializedName("animationDurationMS")
  long animationDurationMs = 0L;

  @SerializedName("animationImgList")
  List<String> animationImages = new ArrayList<>();

  @SerializedName("colorPattern")
  BackgroundColor colorPattern;

  @SerializedName("filePath")
  String filePath;

  @SerializedName("height")
  int height;

  @SerializedName("mime-type")
  String mimeType;

  @SerializedName("opacity")
  float opacity = 1.0F;

  @SerializedName("orientation")
  int orientation;

  @SerializedName("pip")
  ArrayList<PipLayout> pipLayers;

  /**
   * These are the seed values for the first pip layer and are read only in ensurePipLayer. After
   * that, the layer keeps its own values.
   */
  private float pipWidth;
  private float pipHeight;  
  private float pipX;
  private float pipY;

  @SerializedName("width")
  int width;

  /**
   * Default placement is centered at 0.5, 0.5 with half width and half height, and there is no
   * path or MIME type.
   */
  private MediaClip(byte paramByte)
  {
    this.type = 8;
    this.filePath = null;
    this.mimeType = null;
    this.width = 0;
    this.height = 0;
    this.orientation = 0;
    this.pipWidth = 0.5F;
    this.pipHeight = 0.5F;
    this.pipX = 0.5F;
    this.pipY = 0.5F;
    ensurePipLayer();
  }

  public MediaClip(String path, int width, int height, float fractionXCenter, float fractionYCenter, float fractionWidth, float fractionHeight) {
    this.type = 8;
    this.filePath = path;
    this.mimeType = null;
    this.width = width;
    this.height = height;
    this.orientation = 0;
    this.pipWidth = fractionWidth;
    this.pipHeight = fractionHeight;
    this.pipX = fractionXCenter;
    this.pipY = fractionYCenter;
    ensurePipLayer();
}

  public MediaClip()
  {
    this((byte)0);
  }

  /**
   * Creates the list if it is null, then adds one layer with pan 0 only when the list is empty. A
   * list that already holds layers is left as it is.
   */
  final void ensurePipLayer()
  {
    if (this.pipLayers == null)
      this.pipLayers = new ArrayList<>();
    if (this.pipLayers.isEmpty())
    {
      PipLayout pipLayer = new PipLayout(0.0F);
      pipLayer.positionX = this.pipX;
      pipLayer.positionY = this.pipY;
      pipLayer.width = this.pipWidth;
      pipLayer.height = this.pipHeight;
      this.pipLayers.add(pipLayer);
    }
  }

  public final String getPath()
  {
    return this.filePath;
  }

  /**
   * Sticker is tested before image because "image/sticker" also starts with "image/". Example:
   * "image/sticker" gives STICKER, "image/png" gives IMAGE and "video/mp4" gives VIDEO. When a
   * color pattern is set, all three MIME tests fail.
   */
  public final int getType()
  {
	int localMediaType;
	  if (isSticker())
      {
		  localMediaType = MediaSource.MediaType.STICKER;
      }
	  else {
	  if (isVideo())
      { 
		  localMediaType = MediaSource.MediaType.VIDEO;
      }
	  else {
	  if (isImage())
      { 
		  localMediaType = MediaSource.MediaType.IMAGE;
      }
	  else {
	  if (isDrawable())
      { 
		  localMediaType = MediaSource.MediaType.DRAWABLE;
      }
    else
      { 
    	  localMediaType = MediaSource.MediaType.UNKNOWN;
      }}}}
		return localMediaType;
	  }

  public final boolean isVideo()
  {
    return (this.mimeType != null) && (this.mimeType.startsWith("video/")) && (this.colorPattern == null);
  }

  public final boolean isImage()
  {
    return (this.mimeType != null) && (this.mimeType.startsWith("image/")) && (this.colorPattern == null);
  }

  public final boolean isSticker()
  {
    return (this.mimeType != null) && (this.mimeType.startsWith("image/sticker")) && (this.colorPattern == null);
  }

  public final boolean isDrawable()
  {
    return (this.mimeType == null) && (this.filePath != null) && (this.filePath.startsWith("drawable://"));
  }

  /**
   * True when a color pattern is set on a clip whose MIME type is null or an image type. Such
   * clips always fail isImage.
   */
  public final boolean hasColorPattern()
  {
    return (this.colorPattern != null) && ((this.mimeType == null) || (this.mimeType.startsWith("image/")));
  }

  public final int getWidth()
  {
    return this.width;
  }

  public final int getHeight()
  {
    return this.height;
  }

  /**
   * super.clone alone would leave the color and the layer list shared with this clip, so both are
   * replaced here by copies.
   */
  protected Object clone()
    throws CloneNotSupportedException
  {
    MediaClip clip = (MediaClip)super.clone();
    if (this.colorPattern != null)
      clip.colorPattern = ((BackgroundColor)this.colorPattern.clone());
    if (this.pipLayers != null)
    {
      clip.pipLayers = new ArrayList<>(this.pipLayers.size());
      Iterator<PipLayout> localIterator = this.pipLayers.iterator();
      while (localIterator.hasNext())
      {
        PipLayout pipLayout = localIterator.next();
        clip.pipLayers.add(pipLayout.copy());
      }
    }
    return clip;
  }
}
