/*
 * Keeps the project's tracks, counts large video clips and turns the tracks into Movie streams. A
 * new timeline gets four tracks with type values 1, 2, 4 and 2 at indices 0 to 3, and everything
 * below addresses tracks by index. insertClip, removeClip and clearTrack adjust the counters
 * through countClip, and load recounts after replacing the project. buildVideoStream layers tracks
 * 0, 1, 3 and 4. buildAudioStream visits 0, 2, 1, 3 and temporarily fills track 2 with looped
 * copies of its first clip.
 */
package com.valmedex.actionvideo.timeline;

import com.torletro.cesar.timeline.Effect;
import com.torletro.cesar.timeline.Group;
import com.torletro.cesar.timeline.Layer;
import com.torletro.cesar.timeline.Movie;
import com.torletro.cesar.timeline.MediaStream;
import com.torletro.cesar.timing.ClipRange;
import com.torletro.util.IoUtils;
import com.google.gson.GsonBuilder;
import com.valmedex.actionvideo.serialization.EffectSerializer;
import com.valmedex.actionvideo.serialization.TimelineDeserializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class Timeline
{
  private static final String TAG = Timeline.class.getSimpleName();
  public final TimelineBuilder clipConfig;
  private volatile int imageClipCount;
  public Project project;
  private volatile int videoClipCount;
  public int outputWidth;
  public int outputHeight;

  public static final class TrackType
  {
    public static final int AUDIO = 3;
    public static final int BACKGROUND = 1;
    public static final int OVERLAY = 4;
    public static final int VIDEO = 2;

    protected TrackType()
    {
    }
  }

  public Timeline()
  {
    this.videoClipCount = 0;
    this.imageClipCount = 0;
    this.clipConfig = new TimelineBuilder();
    this.project = new Project();
    this.project.addTrack(1);
    this.project.addTrack(2);
    this.project.addTrack(4);
    this.project.addTrack(2);
  }

  /**
   * Takes the longest end time over tracks whose type is not 4, so overlay-type tracks never
   * extend the duration. Example: ends of 5 s and 8 s give 8 s; no counted tracks give 0.
   */
  public final synchronized long getDuration()
  {
    long duration;
    duration = 0L;
    int trackCount = this.project.getTrackCount();
    for (int i = 0; i < trackCount; i++)
    {
      Track track = this.project.getTrack(i);
      if (track.type != 4)
        duration = Math.max(duration, track.getEndTimeUs());
    }
    return duration;
  }

  /**
   * Takes each clip off the counters before clearing, so the counters stay in step with the track.
   * An id past the last track is ignored.
   */
  public final synchronized void clearTrack(int trackId)
  {
    Track track = this.project.getTrack(trackId);
    if (track != null)
    {
      for (int i = 0; i < track.getClipCount(); i++)
      {
        TimelineClip unit = track.getClip(i);
        if (unit != null)
          countClip(unit.clip, -1);
      }
      track.clearClips();
    }
  }

  /**
   * Looks only at index 4, which exists only when the project holds more than four tracks.
   * List.contains matches clips by equals.
   */
  public final synchronized boolean isInOverlayTrack(TimelineClip clip)
  {
    boolean result;
    Track overlayTrack = this.project.getTrack(4);
    if ((overlayTrack != null) && (clip != null))
      result = overlayTrack.clips.contains(clip);
    else
      result = false;
    return result;
  }

  /**
   * A negative index appends. For example, with three clips, index -1 inserts at position 3.
   */
  public final synchronized void insertClip(int trackId, int index, TimelineClip clip)
  {
    Track track = this.project.getTrack(trackId);
    int i;
    if (index < 0)
      i = track.getClipCount();
    else
      i = index;
    track.insertClip(clip, i);
    // removeClip and clearTrack take the count back off through the same test.
    countClip(clip.clip, 1);
  }

  public final synchronized boolean removeClip(int trackId, TimelineClip clip)
  {
    Track clipTrack = this.project.getTrack(trackId);
    boolean result = clipTrack.removeClip(clip);
    if (result)
      countClip(clip.clip, -1);
    return result;
  }

  public final synchronized TimelineClip getClip(int trackId, int clipIndex)
  {
    return this.project.getTrack(trackId).getClip(clipIndex);
  }

  public final synchronized int getClipCount(int trackId)
  {
    return this.project.getTrack(trackId).getClipCount();
  }

  public final synchronized void setAspectRatio(int mode) {
      this.project.aspectRatio = mode;
  }

  public final boolean isNotWideAspectRatio()
  {
    return !isWideAspectRatio();
  }

  /**
   * Only modes 2 and 3 count as wide; the default -1 does not.
   */
  public final boolean isWideAspectRatio()
  {
      return ((this.project.aspectRatio == 2) || (this.project.aspectRatio == 3));
  }

  /**
   * Uses video stream type 1, which keeps both title and overlay text, together with the full
   * audio stream.
   */
  public final synchronized Movie buildSequence()
  {
    return new Movie(buildVideoStream(1), buildAudioStream());
  }

  /**
   * Types 2, 3 and 4 get an empty audio stream, and any other value builds audio from the tracks.
   * In the video, type 3 also drops title text and type 4 drops overlay text.
   */
  public final synchronized Movie buildSequenceAt(int filterType)
  {
    MediaStream video = buildVideoStream(filterType);
    MediaStream audio;
    switch (filterType)
    {
      default:
        audio = buildAudioStream();
        break;
      case 4:
      case 2:
      case 3:
        audio = new MediaStream();
    }
    return new Movie(video, audio);
  }

  /**
   * Removes the track at index 4 from the project first, so serializing changes the project
   * itself. serializeSpecialFloatingPointValues lets Gson write NaN and infinite floats instead of
   * throwing on them.
   */
  public final synchronized String toJson()
  {
    removeOverlayTrack();
    return new GsonBuilder().registerTypeAdapter(com.torletro.cesar.effects.Effect.class, new EffectSerializer()).serializeSpecialFloatingPointValues().create().toJson(this.project);
  }

  /**
   * Replaces the project only when parsing yields one. The reader is closed on every path.
   */
  public final void load(File file)
  {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      Project loaded = new GsonBuilder().registerTypeAdapter(Track.class, new TimelineDeserializer()).create().fromJson(reader, Project.class);
      // An empty file parses to no project; the current one is kept.
      if (loaded == null) return;
      this.project = loaded;
      // Makes sure a track exists at index 3, padding the list with nulls if needed, because the
      // stream builders read that index.
      if (this.project.getTrack(3) == null) {
          this.project.setOverlayTrack(new Track(2));
      }
      // Only tracks 0, 1 and 3 are counted, and only clips marked valid; track 2 is left out.
      this.countTrackClips(this.project.getTrack(0));
      this.countTrackClips(this.project.getTrack(1));
      this.countTrackClips(this.project.getTrack(3));
    } catch (Exception ignored){
    } finally {
      IoUtils.closeQuietly(reader);
    }
  }

  /**
   * Removes the fifth track, which is present only when more than four tracks exist.
   */
  public final void removeOverlayTrack()
  {
    if (this.project.getTrackCount() > 4) {
    Project p = project;
    Track track = p.tracks.get(4);
    if (track != null)
    p.tracks.remove(track);
    }
  }

  private void countTrackClips(Track track) {
	    if ((track != null) && (track.getClipCount() > 0))
	    {
	      for (int i = 0; i < track.getClipCount(); i++)
	      {
	        TimelineClip unit = track.getClip(i);
	        if ((unit != null) && (unit.valid))
	          countClip(unit.clip, 1);
	      }
	    }
	  }

  // Adds step (1 or -1) to the counter of the clip's kind when the clip needs transcoding.
  private void countClip(Clip clip, int step)
  {
      if (Timeline.isTranscodeRequired(clip))
      {
          // MediaClip2 clips count as video; every other qualifying clip, including MediaClip,
          // counts as image.
          if ((clip instanceof MediaClip2))
            this.videoClipCount = (step + this.videoClipCount);
          else
            this.imageClipCount = (step + this.imageClipCount);
      }
  }

  /**
   * A clip qualifies only if it is a MediaSource that reports VIDEO. A MediaClip2 must exceed the
   * pixel limit: 1920x1080 gives 2,073,600 and does not qualify, while 3840x2160 gives 8,294,400
   * and does. A MediaClip qualifies with any positive pixel count.
   */
  private static boolean isTranscodeRequired(Clip clip)
  {
	  boolean isTranscodeRequired;
	  if (!(clip instanceof MediaSource)) {
		  isTranscodeRequired = false;
	  } else {
		  MediaSource source = (MediaSource) clip;
		  if (source.getType() != MediaSource.MediaType.VIDEO) {
			  isTranscodeRequired = false;
		  } else {
			  int width = source.getWidth();
			  int pixels = source.getHeight() * width;
			  // more pixels than 1920x1088
			  isTranscodeRequired = clip instanceof MediaClip2 && pixels > 2088960
					  || clip instanceof MediaClip && pixels > 0;
		  }
	  }
      return isTranscodeRequired;
  }

  /**
   * Adds one group for each track that yields a layer: index 0 with the clip builder, then 1 as
   * title, 3 as overlay and 4 as watermark. Type 3 passes false as the title text flag and type 4
   * as the overlay text flag; the watermark always gets true. Returns null when no track yields a
   * layer.
   */
  private MediaStream buildVideoStream(int trackType)
  {
    boolean keepTitleText;
    boolean keepOverlayText;
    ArrayList<Group> groups;
    Track titleTrack;
    Track overlayTrack;
    Track watermarkTrack;
    if (trackType != 3)
      keepTitleText = true;
    else
      keepTitleText = false;
    if (trackType != 4)
      keepOverlayText = true;
    else
      keepOverlayText = false;
    groups = new ArrayList<>();
    Layer clipLayer = this.clipConfig.buildTimeline(this.project.getTrack(0), TimelineBuilder.newClipBuilder());
    if (clipLayer != null)
    {
      Group clipGroup = new Group();
      clipGroup.layer = clipLayer;
      groups.add(clipGroup);
    }
    titleTrack = this.project.getTrack(1);
    Layer titleLayer = this.clipConfig.buildTimeline(titleTrack, TimelineBuilder.newKeyframeBuilder(this.outputWidth, this.outputHeight, keepTitleText));
    if (titleLayer != null)
    {
      Group titleGroup = new Group();
      titleGroup.layer = titleLayer;
      groups.add(titleGroup);
    }
    overlayTrack = this.project.getTrack(3);
    Layer overlayLayer = this.clipConfig.buildTimeline(overlayTrack, TimelineBuilder.newKeyframeBuilder(this.outputWidth, this.outputHeight, keepOverlayText));
    if (overlayLayer != null)
    {
      Group overlayGroup = new Group();
      overlayGroup.layer = overlayLayer;
      groups.add(overlayGroup);
    }
    watermarkTrack = this.project.getTrack(4);
    Layer watermarkLayer = this.clipConfig.buildTimeline(watermarkTrack, TimelineBuilder.newKeyframeBuilder(this.outputWidth, this.outputHeight, true));
    if (watermarkLayer != null)
    {
      Group watermarkGroup = new Group();
      watermarkGroup.layer = watermarkLayer;
      groups.add(watermarkGroup);
    }
    return groups.size() > 0 ? new MediaStream(groups) : null;
  }

  private MediaStream buildAudioStream()
  {
    int positions[] = { 0, 2, 1, 3 };
    ArrayList<Group> groups = new ArrayList<>(4);
    for (int i = 0; i < 4; i++)
    {
      int position = positions[i];
      Track track = this.project.getTrack(position);
      TimelineClip loopedOriginal = null;
      // Track 2 is filled with looped copies before its layer is built, so its layer spans the
      // length of the other tracks.
      if (2 == position)
    	loopedOriginal = buildLoopedTrack();
      // Only track 0 passes true to the fade builder.
      Layer layer = this.clipConfig.buildTimeline(track, TimelineBuilder.newFadeBuilder(position == 0));
      Group group;
      if (layer != null)
      {
        List<Effect> effects = new ArrayList<>();
        Effect volumeEffect = new Effect();
        volumeEffect.timelineStart = 0L;
        volumeEffect.timelineEnd = track.getEndTimeUs();
        // Volume is clamped to 0..1 across the whole track; for example, 1.5 plays at 1.0 and -0.2
        // at 0.
        volumeEffect.audioEffect = new ClipRange(Math.min(1.0F, Math.max(0.0F, track.volume)), -1L, 0L, -1L, 0L);
        effects.add(volumeEffect);
        layer.effects = effects;
        group = new Group();
        group.layer = layer;
      }
      else
      {
        group = null;
      }
      // put the original clip back after the looped copies were laid out
      if (2 == position && loopedOriginal != null)
      {
        // Clearing takes the copies off the counters, and reinserting the one original counts it
        // again, so the counters end where they started.
        clearTrack(2);
        insertClip(2, -1, loopedOriginal);
      }
      if (group != null)
        groups.add(group);
    }
    return new MediaStream(groups);
  }

  /**
   * Repeats the first clip of track 2 until it covers the longest of tracks 0, 1 and 3.
   */
  private TimelineClip buildLoopedTrack()
  {
    // Returns the original first clip. When track 2 is empty, it returns null and leaves the track
    // untouched.
    TimelineClip original = getClip(2, 0);
    if (original == null)
    {
    }
    else
    {
      clearTrack(2);
      long longestEndUs = Math.max(this.project.getTrack(0).getEndTimeUs(), Math.max(this.project.getTrack(1).getEndTimeUs(), this.project.getTrack(3).getEndTimeUs()));
      long clipDurationUs = original.clip.getDurationUs();
      long endTimeUs;
      // Example: with the longest end at 10,000,000 and a clip from 1,000,000 to 5,000,000, copies
      // cover 0–4,000,000 and 4,000,000–8,000,000. A last copy, trimmed to out 3,000,000, covers
      // 8,000,000–10,000,000. A zero or negative duration adds no copies, which stops the loop
      // from running forever.
      for (long beginTimeUs = 0L; clipDurationUs > 0L && beginTimeUs < longestEndUs; beginTimeUs = endTimeUs)
      {
        TimelineClip copy = original.copy();
        Clip copiedClip = copy.clip;
        endTimeUs = beginTimeUs + clipDurationUs;
        if (endTimeUs > longestEndUs)
        {
          copiedClip.outTimeUs = (longestEndUs - beginTimeUs + copiedClip.inTimeUs);
          endTimeUs = longestEndUs;
        }
        copy.beginUs = beginTimeUs;
        copy.endUs = endTimeUs;
        insertClip(2, -1, copy);
      }
    }
    return original;
  }
}
