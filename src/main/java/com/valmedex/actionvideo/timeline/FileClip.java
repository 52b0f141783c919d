/*
 * A clip for a plain file path and MIME type. It reports media type FILE with zero width and
 * height, and its constructor sets type code 4.
 */
package com.valmedex.actionvideo.timeline;

import com.google.gson.annotations.SerializedName;

public class FileClip extends Clip
  implements MediaSource
{

  @SerializedName("filePath")
  public String filePath;

  @SerializedName("mime-type")
  public String mimeType;

  public FileClip()
  {
    this.type = 4;
    this.filePath = null;
  }

  public final String getPath()
  {
    return this.filePath;
  }

  public final int getType()
  {
    return MediaSource.MediaType.FILE;
  }

  public final int getWidth()
  {
    return 0;
  }

  public final int getHeight()
  {
    return 0;
  }

  protected Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }

  /**
   * Returns null if clone throws. The copy shares the path and MIME strings, which is harmless
   * because Java strings are immutable.
   */
  public final FileClip copy()
  {
    FileClip copy = null;

    try
    {
      copy = (FileClip)clone();
    }
    catch (CloneNotSupportedException e)
    {
    }return copy;
  }
}
