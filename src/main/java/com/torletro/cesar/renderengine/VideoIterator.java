/*
 * Drives segment-by-segment video rendering through a GlRenderer thread and a
 * ResourceCacheManager. setSegment loads and compiles a segment synchronously into currData.
 * Preloading, via SegmentLoadCallback and prepareNextSegment, fills nextData under dataLock, and
 * nextSegment blocks until that data appears, then swaps it in. For each frame, prepareNext
 * requests source frames from the cache for the title, multi-path and template cuts, then posts a
 * DrawFrameTask. awaitReady and EngineCallback.onFrameTime hand off through the playState monitor,
 * and CacheListener removes cuts from the current active set as frames arrive. release sets
 * terminated, wakes every waiter, unloads both segments and drops the renderer and cache manager.
 */
package com.torletro.cesar.renderengine;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.codec.Sample;
import com.torletro.cesar.effects.ExternalTextureHandler;
import com.torletro.cesar.effects.TextureHandlerPool;
import com.torletro.cesar.imaging.CutFrameTimer;
import com.torletro.cesar.imaging.TimeSegment;
import com.torletro.cesar.render.DrawFrameTask;
import com.torletro.cesar.render.GLDebug;
import com.torletro.cesar.render.GLRenderObj;
import com.torletro.cesar.render.GLRenderThreadExt;
import com.torletro.cesar.render.GlRenderer;
import com.torletro.cesar.render.PortraitRenderer;
import com.torletro.cesar.render.SetRenderObjectsTask;
import com.torletro.cesar.render.TextureUploadTask;
import com.torletro.cesar.timeline.Cut;
import com.torletro.cesar.timeline.MetaData;
import com.torletro.cesar.timeline.MultiPathMeta;
import com.torletro.cesar.timeline.PlainTitle;
import com.torletro.cesar.timeline.Segment;
import com.torletro.cesar.timeline.SegmentCut;
import com.torletro.cesar.timeline.SegmentItem;
import com.torletro.cesar.timeline.TemplateLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public final class VideoIterator {
	public interface EngineListener {
		void onFrameReady();

		void onFrameRendered(int width, int height, long timestamp);

		void onFirstFrame();
		
		void onSaveDone();

		void onInitialized();

		void onRenderDone();
		
		abstract class EngineListenerAdapter implements EngineListener {
			@Override
			public void onFrameReady() {}

			@Override
			public void onFrameRendered(int width, int height, long timestamp) {}

			@Override
			public void onFirstFrame() {}
			
			@Override
			public void onSaveDone() {}

			@Override
			public void onInitialized() {}

			@Override
			public void onRenderDone() {}
		}
	}

	/**
	 * Devices below API 18 always take the GLRenderThreadExt path.
	 */
	private static final boolean OLD_SDK = (Build.VERSION.SDK_INT < 18);

	public EngineListener listener = null;

	public GlRenderer renderer = null;
	
	TextureHandlerPool texturePool = null;

	/**
	 * Read without locks by waitForNextData, awaitReady and SegmentLoadCallback to stop waiting or
	 * skip work after release().
	 */
	public boolean terminated = false;

	private final boolean useThreadExt;

	TimelineRenderer timelineRenderer = null;

	private boolean portrait;
	private boolean rotated;

	ResourceCacheManager cacheManager = null;

	/**
	 * Pairs a segment with its compiled render objects and the identity set of cuts still awaiting
	 * a frame. Every accessor synchronizes on the instance, so cache threads and the caller can
	 * share it.
	 */
	final static class SegmentData {
		private final Segment segment;
		private final List<GLRenderObj> renderObjects;
		private final Set<Cut> activeCuts = Collections.newSetFromMap(new IdentityHashMap<Cut, Boolean>());

		SegmentData(Segment segment, List<GLRenderObj> renderObjects) {
			this.segment = segment;
			// A null compile result becomes an empty list, so getRenderObjects never returns null.
			this.renderObjects = (renderObjects == null) ? new ArrayList<GLRenderObj>() : renderObjects;
		}

		final synchronized void release() {
			this.activeCuts.clear();
			this.renderObjects.clear();
		}

		final synchronized Segment getSegment() {
			return this.segment;
		}

		final synchronized List<GLRenderObj> getRenderObjects() {
			return this.renderObjects;
		}

		final synchronized boolean isIdle() {
			return this.activeCuts.isEmpty();
		}

		public final synchronized void clearCuts() {
			this.activeCuts.clear();
		}

		final synchronized void addActiveCut(Cut cut) {
			this.activeCuts.add(cut);
		}

		final synchronized void removeActiveCut(Cut cut) {
			this.activeCuts.remove(cut);
		}
	}

	/**
	 * currData is being shown; nextData is the preloaded successor and is guarded by dataLock when
	 * written.
	 */
	SegmentData currData = null;
	SegmentData nextData = null;
	boolean nextSegmentLoadFailed = false;

	Segment loadedSegment = null;

	/**
	 * Holds each requested time span only while cacheManager.requestFrame is running.
	 */
	final HashSet<TimeSegment> activeSegments = new HashSet<TimeSegment>();

	public VideoIterator(boolean useThreadExt, boolean isPortrait,
			             boolean isRotated, ResourceCacheManager resourceCacheManager) {
		this.useThreadExt = (OLD_SDK || useThreadExt);
		this.texturePool = new TextureHandlerPool();

		this.portrait = isPortrait;
		this.rotated = isRotated;

		if (this.useThreadExt) {
			this.renderer = new GLRenderThreadExt(this.texturePool);
			if (portrait) {
				this.renderer.flipY = true;
			}
		} else {
			// Without the thread extension, only portrait-and-rotated output gets
			// PortraitRenderer.
			if (portrait && this.rotated) {
				this.renderer = new PortraitRenderer(this.texturePool);
			} else {
				this.renderer = new GLDebug(this.texturePool);
			}
		}

		// A fixed render size is set only for non-portrait output: 1280x720, or 720x1280 when
		// rotated.
		if (!portrait) {
			if (!this.rotated) {
				this.renderer.setRenderSize(1280, 720);
			} else {
				this.renderer.setRenderSize(720, 1280);
			}
		}
		this.renderer.listener = new EngineCallback();
		GlRenderer engine = this.renderer;
		GlRenderer.RenderMode mode = GlRenderer.RenderMode.ON_DEMAND;
		// The mode is changed under renderLock and notifyAll wakes a render thread waiting on that
		// lock.
		synchronized (engine.renderLock) {
			engine.renderMode = mode;
			engine.renderLock.notifyAll();
		}
		this.cacheManager = resourceCacheManager;
		// cacheListener is already non-null here, because field initializers run before the
		// constructor body.
		this.cacheManager.addListener(cacheListener);
		this.timelineRenderer = new TimelineRenderer();
	}

	public final void setViewSize(int width, int height) {
		if (this.renderer == null) {
			Log.w("VideoIterator", "setViewSize: GLRenderEngine is null");
		} else if (this.portrait && this.rotated) {
			this.renderer.setViewSize(height, width);
			this.timelineRenderer.setSize(height, width);
		} else {
			this.renderer.setViewSize(width, height);
			this.timelineRenderer.setSize(width, height);
		}
	}

	public final void setOutput(SurfaceTexture surfaceTexture, Surface surface) {
		if (this.useThreadExt) {
			this.renderer.onSurfaceTexture(surfaceTexture);
		} else {
			this.renderer.onSurface(surface);
		}
	}

	public final void start() {
		if (!this.renderer.isAlive()) {
			this.renderer.start();
		}
	}

	public final void setSegment(Segment segment) {
		// Reloading the segment already shown is refused; a new one triggers a full reset. The
		// steps are: an async request, clearing the render list, a synchronous unload of current
		// and next data, a synchronous load, compiling, and one draw before the objects are
		// installed.
		if (this.currData == null || segment != this.currData.getSegment()) {
			this.cacheManager.loadSegmentAsync(segment, null, ResourceCacheManager.CacheTask.TaskType.REQUEST, null);
			this.loadedSegment = null;
			// The renderer is detached from the old objects before releaseSegments clears them.
			this.renderer.setRenderObjects((List<GLRenderObj>) null);
			releaseSegments();
			this.cacheManager.loadSegment(segment, this.texturePool);
			this.currData = new SegmentData(segment, this.timelineRenderer.compile(segment,
					this.cacheManager, this.renderer));

			this.renderer.drawObjects(this.currData.getRenderObjects(), false);
			this.renderer.setRenderObjects(this.currData.getRenderObjects());
		} else {
			Log.w("VideoIterator", "resetSegment: segment == mCurrData.getSegment()");
		}
	}

	/**
	 * When release is false, the caller blocks on callbackLock until the unload callback or
	 * onError sets done. When release is true, the call returns at once. The callback hands the
	 * data's objects and any returned frames to the render thread, then clears the data.
	 */
	final void unloadSegment(final SegmentData data, final boolean release) {
		if (data != null && data.getSegment() != null) {
			synchronized (this.callbackLock) {
				// A one-element array lets the anonymous callback set a flag that the enclosing
				// method can read.
				final boolean[] done = new boolean[1];
				this.cacheManager.unloadSegment(data.getSegment(), this.texturePool, new ResourceCacheManager.TaskCallback() {
					@Override
					public final void onComplete(ResourceCacheManager.CacheTask task) {
						if (!release) {
							SystemClock.sleep(5);
						}
						if (VideoIterator.this.renderer != null) {
							GlRenderer engine = VideoIterator.this.renderer;
							List<GLRenderObj> renderObjects = data.getRenderObjects();
							engine.post(new SetRenderObjectsTask(engine, renderObjects), false);

							if ((task != null) && (task.frames != null)) {
								for (ExternalTextureHandler texture : task.frames) {
									GlRenderer textureEngine = VideoIterator.this.renderer;
									textureEngine.post(new TextureUploadTask(textureEngine, texture), false);
								}
							}
						}
						data.release();

						synchronized (VideoIterator.this.callbackLock) {
							done[0] = true;
							VideoIterator.this.callbackLock.notifyAll();
						}
					}

					@Override
					public final void onError() {
						synchronized (VideoIterator.this.callbackLock) {
							done[0] = true;
							VideoIterator.this.callbackLock.notifyAll();
						}
					}
				});

				// only the synchronous release waits for the task to finish
				if (!release) {
					try {
						while (!done[0]) {
							// wait() gives up callbackLock, so the callback can take it to set
							// done.
							this.callbackLock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	final Object dataLock = new Object();
	private final Object callbackLock = new Object();

	/**
	 * Loops until nextData exists or terminated is set. After release it may return null.
	 * Interrupts are swallowed and waiting continues.
	 */
	private SegmentData waitForNextData(){
		while (true) {
			synchronized (this.dataLock) {
				if ((this.nextData != null) || this.terminated) {
					return this.nextData;
				} else {
					try {
						Log.w("VideoIterator", "getNextData: waiting... not ready yet...");
						this.dataLock.wait();
						Log.w("VideoIterator", "getNextData: waiting... done...");
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	public final void nextSegment() {
		// After a failed preload, currData stays in place and nothing is swapped.
		if (this.nextSegmentLoadFailed) {
			Log.w("VideoIterator", "nextSegment: mNextSegmentLoadFailed == true");
		} else {
			SegmentData obsoleteData = this.currData;
			this.currData = waitForNextData();
			synchronized (this.dataLock) {
				// nextData is cleared only if it is still the object just taken, so a newer
				// preload made in between is kept.
				if (this.nextData == this.currData) {
					this.nextData = null;
				}
			}
			// The old data is unloaded asynchronously (release true), so advancing does not wait
			// for it.
			unloadSegment(obsoleteData, true);

			if (this.currData == null) {
				Log.w("VideoIterator", "nextSegment: mCurrData == null");
			} else {
				this.renderer.setRenderObjects(this.currData.getRenderObjects());
			}
		}
	}

	/**
	 * Receives frame events from the render thread.
	 */
	private final class EngineCallback implements GlRenderer.Listener {
		@Override
		public void onFrameTime(long timestamp) {
			synchronized (VideoIterator.this.playState) {
				// notify caller that frame is ready
				if (VideoIterator.this.playState.state == PlayState.PlayStateValue.PENDING) {
					VideoIterator.this.playState.state = PlayState.PlayStateValue.READY;
					VideoIterator.this.playState.notify();
				} else {
					return;
				}
			}
			// notify external listener
			if (VideoIterator.this.listener != null) {
				VideoIterator.this.listener.onFrameReady();
			}
			// check for pending snapshot request
			synchronized (VideoIterator.this.saveLock) {
				if (VideoIterator.this.saveRequested) {
					try {
						VideoIterator.this.renderer.saveFrame(VideoIterator.this.saveFormat, VideoIterator.this.savePath);
						// external listener callback
						if (VideoIterator.this.listener != null) {
							VideoIterator.this.listener.onSaveDone();
						}
					} catch (Exception e) {
					}
					// Cleared even when saveFrame throws, so a failed snapshot is not retried.
					VideoIterator.this.saveRequested = false;
				}
			}
		}

		@Override
		public void onFrameRendered(int width, int height, long timestamp) {
			if (VideoIterator.this.listener != null) {
				VideoIterator.this.listener.onFrameRendered(width, height, timestamp);
			}
		}

		@Override
		public void onFirstFrame() {
			if (VideoIterator.this.listener != null) {
				VideoIterator.this.listener.onFirstFrame();
			}
		}

		@Override
		public void onInitialized() {
			if (VideoIterator.this.listener != null) {
				VideoIterator.this.listener.onInitialized();
			}
		}

		@Override
		public void onRenderDone() {
			if (VideoIterator.this.listener != null) {
				VideoIterator.this.listener.onRenderDone();
			}
		}
	};

	public final boolean prepareNext(long frameTimeUs, long frameDurationUs, boolean wait) {
		// Defaults: preview false, playing true.
		return this.prepareNext(frameTimeUs, frameDurationUs, wait, false, true);
	}

	public final boolean prepareNext(long frameTimeUs, long frameDurationUs, boolean wait, boolean preview, boolean isPlaying) {
		if (this.currData == null) {
			Log.w("VideoIterator", "prepareNext: mCurrData == null");
			return false;
		} else {
			this.currData.clearCuts();

			List<Cut> cuts = getCutsFromSegment(this.currData.getSegment());
			for (Cut cut : cuts) {
				// Called with setNeeded false, so these requests add nothing to the active-cut
				// set.
				requestCutFrame(cut, frameTimeUs, frameDurationUs, false, true, preview, isPlaying);
			}
			cuts.clear();

			// When wait is false, polls every 10 ms until no cuts remain active before posting the
			// draw.
			if (!wait) {
				while (!this.currData.isIdle()) {
					SystemClock.sleep(10);
				}
			}

			GlRenderer engine = this.renderer;
			List<GLRenderObj> renderObjects = this.currData.getRenderObjects();
			// Only posts the draw; returning true does not mean the frame has been drawn.
			engine.post(new DrawFrameTask(engine, renderObjects, frameTimeUs), false);

			return true;
		}
	}

	private final static class PlayState {
		int state = PlayStateValue.READY;

		static final class PlayStateValue {
			static final int READY = 1;
			static final int PENDING = 2;
		}
	}

	private final PlayState playState = new PlayState();

	public final boolean awaitReady() {
		// State becomes PENDING before the render request, so the frame callback can move it to
		// READY.
		this.playState.state = PlayState.PlayStateValue.PENDING;
		this.renderer.requestRender();

		synchronized (this.playState) {
			// Also ends on terminated, and true is returned in every case.
			while ((this.playState.state != PlayState.PlayStateValue.READY) && !terminated) {
				try {
					this.playState.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return true;
	}

	public final void release() {
		// Waiters on playState and dataLock are woken first, so they see terminated and return
		// before the resources are dropped.
		this.terminated = true;
		synchronized (this.playState) {
			this.playState.notifyAll();
		}
		synchronized (this.dataLock) {
			this.dataLock.notifyAll();
		}
		releaseSegments();
		this.cacheManager.removeListener(this.cacheListener);
		this.cacheManager = null;
		if (this.renderer != null) {
			this.renderer.interrupt();
		}
		this.renderer = null;
		this.texturePool = null;
	}

	private void releaseSegments() {
		// Both unloads block until their callbacks finish, because release is false.
		unloadSegment(this.currData, false);
		unloadSegment(this.nextData, false);

		this.currData = null;
		this.nextData = null;
	}

	final void requestCutFrame(Cut cut, long timelineUs, long frameDurationUs, boolean setNeeded,
			                   boolean forced, boolean preview, boolean isPlaying) {
		if (this.currData == null) {
			Log.w("VideoIterator", "nextSegment: mCurrData == null");
		} else if (cut == null) {
			Log.w("VideoIterator", "nextSegment: cut == null");
		} else {
			if (setNeeded) {
				// Active cuts are recorded on currData, even when called while preparing the next
				// segment.
				this.currData.addActiveCut(cut);
			}

			if (cut.getMediaStart() < 0) {
				Log.e("VideoIterator", "requestCutFrame: getMarkInTime < 0");
			}
			long sourceTime = CutFrameTimer.getSourceTime(cut, timelineUs, setNeeded, forced, true);

			// Frame duration is scaled using the timing of the parent cut of the same media, not
			// this cut.
			Cut parent = cut.getParentOfSameMedia();
			long parentTimelineDuration = parent.getTimelineEnd() - parent.getTimelineStart();
			// Converts the timeline span into media time at the parent's speed. With media span
			// 2,000,000 and timeline span 1,000,000, frameDurationUs 33333 gives 66666. A zero
			// timeline span divides by zero: the cast gives Long.MAX_VALUE, or 0 when the media
			// span is also 0.
			long frameMediaDuration = (long) ((double) (parent.getMediaEnd() - parent.getMediaStart())
					/ parentTimelineDuration * frameDurationUs);

			TimeSegment sourceSegment = TimeSegment.create(sourceTime, sourceTime + frameMediaDuration,
					                                       preview, isPlaying);
			// The segment is listed as active only while requestFrame runs.
			synchronized (this.activeSegments) {
				this.activeSegments.add(sourceSegment);
			}
			this.cacheManager.requestFrame(cut, sourceSegment);
			synchronized (this.activeSegments) {
				this.activeSegments.remove(sourceSegment);
			}
		}
	}

	/**
	 * Keeps only cuts whose media is a PlainTitle, MultiPathMeta or TemplateLoader, in segment
	 * item order. A null segment gives an empty list.
	 */
	static List<Cut> getCutsFromSegment(Segment segment) {
		List<Cut> cuts;
		if (segment == null) {
			Log.w("VideoIterator", "getCutsFromSegment: segment == null");
			cuts = Collections.emptyList();
		} else {
			cuts = new ArrayList<Cut>();

			for (SegmentItem item : segment.items) {
				if (item instanceof SegmentCut) {
					Cut cut = ((SegmentCut) item).cut;
					MetaData meta = cut.getMedia();

					if (meta instanceof PlainTitle) {
						cuts.add(cut);
					}
					else if (meta instanceof MultiPathMeta) {
						cuts.add(cut);
					}
					else if (meta instanceof TemplateLoader) {
						cuts.add(cut);
					}
				}
			}
		}
		return cuts;
	}

	/**
	 * Runs entirely under dataLock. It compiles the next segment, then requests a first frame
	 * (time -1, duration 33333 µs) for each cut not in the current segment whose parent has no
	 * cache slot (slot -1). It draws the new objects, then wakes one waiter in waitForNextData.
	 */
	static void prepareNextSegment(VideoIterator player, Segment segment, boolean release)
			throws IOException {
		synchronized (player.dataLock) {
			player.nextData = new SegmentData(segment, player.timelineRenderer.compile(segment,
					player.cacheManager, player.renderer));
			if (player.currData == null) {
				Log.w("VideoIterator", "prepareNewVideoImageCut: mCurrData == null");
			} else if (player.nextData == null) {
				Log.w("VideoIterator", "prepareNewVideoImageCut: mNextData == null");
			} else {
				List<Cut> nextCuts = getCutsFromSegment(player.nextData.getSegment());
				List<Cut> currCuts = getCutsFromSegment(player.currData.getSegment());
				// request the first frame of cuts that only appear in the next segment
				for (Cut cut : nextCuts) {
					// contains() compares cuts with equals, unlike the identity set in
					// SegmentData.
					if (!currCuts.contains(cut)
							&& player.cacheManager.getSlotId(cut.getParentOfSameMedia()) == -1) {
						player.requestCutFrame(cut, -1L, 33333L, true, false, true, true);
					}
				}
				nextCuts.clear();
				currCuts.clear();
			}
			if (player.nextData != null) {
				player.renderer.drawObjects(player.nextData.getRenderObjects(), release);
			} else {
				Log.e("VideoIterator", "setNextData mNextData == null");
			}
			player.dataLock.notify();
		}
	}

	private final class CacheListener implements ResourceCacheManager.CacheListener {

        @Override
        public boolean onCutPrepared(Cut cut) {
            removeCut(cut);
            return true;
        }

        @Override
        public boolean onFormatReady(final Cut cut, final ExternalTextureHandler handler, MediaFormat format) {
            MetaData meta = cut.getMedia();
            boolean outputChanged;
            if (meta instanceof PlainTitle) {
                // These read the standard MediaFormat keys for width, height and color format. The
                // buffer change runs on the render thread.
                final int width = format.getInteger("width");
                final int height = format.getInteger("height");
                final int srcFormat = format.getInteger("color-format");
                VideoIterator.this.renderer.post(new Runnable() {
                    @Override
                    public final void run() {
                        handler.setBufferChanged(width, height, srcFormat);
                    }
                }, false);
                outputChanged = true;
            } else {
                outputChanged = false;
            }
            // True only for PlainTitle media; all other media report no output change.
            return outputChanged;
        }

		@Override
		public boolean onFrameDecoded(final Cut cut, final ExternalTextureHandler handler, final Sample sample) {
			MetaData meta = cut.getMedia();
			boolean frameUpdated;
			if ((meta instanceof PlainTitle) && (sample instanceof Sample.VideoSample)) {
				frameUpdated = handler.isUseFrameBuffer();
			} else {
				frameUpdated = false;
			}

			if (frameUpdated) {
				// A sample with bufferIndex -10 is skipped; every other frame-buffer sample has
				// its buffer handed over on the render thread.
				if (sample.bufferIndex != -10) {
					VideoIterator.this.renderer.post(new Runnable() {
						@Override
						public final void run() {
							handler.setMediaBuffer(((Sample.VideoSample) sample).buffer);
						}
					}, false);
				}
			}
			// The cut is released whether or not a buffer was set.
			removeCut(cut);
			return true;
		}

		private void removeCut(Cut cut){
            // Read once into a local, so a concurrent nextSegment swap cannot change it between
            // the null check and the call.
            SegmentData currData = VideoIterator.this.currData;
			if (currData != null) {
				currData.removeActiveCut(cut);
			}
		}
	}
	
	private Bitmap.CompressFormat saveFormat;
	private String savePath;
	/**
	 * Guarded by saveLock and consumed by onFrameTime on the next requested frame.
	 */
	private boolean saveRequested = false;
	private final Object saveLock = new Object();

	private final CacheListener cacheListener = new CacheListener();

}
