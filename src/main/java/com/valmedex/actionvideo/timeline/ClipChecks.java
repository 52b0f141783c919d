package com.valmedex.actionvideo.timeline;

public final class ClipChecks
{
  public static boolean isVideoClip(Clip clip)
  {
    if (clip instanceof MediaClip2)
    {
      // True only for a MediaClip2 whose isVideo() is true. Null and all other clips give false.
      MediaClip2 mediaClip2 = (MediaClip2) clip;
      if (mediaClip2.isVideo())
        return true;
    }
    return false;
  }
}
