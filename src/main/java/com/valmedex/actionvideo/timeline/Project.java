/*
 * Holds the Gson-serialized project state: aspect ratio mode, name, a flag and an index-addressed
 * list of tracks, where entries may be null.
 */
package com.valmedex.actionvideo.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Project
{

  @SerializedName("aspectRatio")
  int aspectRatio = -1;

  @SerializedName("isFirstTimeAddParticle")
  private boolean firstTimeAddParticle = false;

  @SerializedName("projectName")
  private String projectName = null;

  @SerializedName("tracks")
  ArrayList<Track> tracks = new ArrayList<>(4);

  @SerializedName("version")
  private long version = 20160715L;

  Project()
  {
  }

  public final synchronized void addTrack(int type)
  {
    this.tracks.add(new Track(type));
  }

  /**
   * Pads the list with nulls until index 3 exists, then replaces that entry. For example, two
   * tracks become four, with the new track at index 3.
   */
  final void setOverlayTrack(Track overlayTrack)
  {
    int i = this.tracks.size();
    while (i <= 3)
    {
      this.tracks.add(null);
      i++;
    }
    this.tracks.set(3, overlayTrack);
  }

  /**
   * An index past the end gives null.
   */
  public final Track getTrack(int paramInt)
  {
    return paramInt < this.tracks.size() ? this.tracks.get(paramInt) : null;
  }

  final synchronized int getTrackCount()
  {
    return this.tracks.size();
  }
}
