/*
 * A clip that points at a media path and a script file path, reported as media type SCRIPT with
 * zero width and height. It has no constructor of its own, so it never sets the type code.
 */
package com.valmedex.actionvideo.timeline;

import com.google.gson.annotations.SerializedName;

public class ScriptClip extends Clip
  implements MediaSource
{

  @SerializedName("filePath")
  private String filePath;

  @SerializedName("scriptFilePath")
  String scriptFilePath;

  public final String getPath()
  {
    return this.filePath;
  }

  public final int getType()
  {
    return MediaSource.MediaType.SCRIPT;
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
}
