/*
 * Keeps decoding and image-loading slots alive for the cuts that timeline segments use, and shares
 * one slot among every segment that needs the same media. Callers queue LOAD, UNLOAD or REQUEST
 * tasks, and one worker thread, started in the constructor, runs them in order. For each cut the
 * worker resolves its same-media parent to a slot id in the SlotManager and records which segments
 * hold that slot; when the last holder unloads, it frees the slot and its texture handler. Video
 * renders into pooled external textures and still images into pixel handlers, while decoded
 * samples, format changes and prepared images go to the registered CacheListeners.
 */
package com.torletro.cesar.renderengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import com.torletro.cesar.codec.Sample;
import com.torletro.cesar.codec.SampleSink;
import com.torletro.cesar.codec.SampleTypes;
import com.torletro.cesar.effects.ExternalTextureHandler;
import com.torletro.cesar.effects.PixelTextureHandler;
import com.torletro.cesar.effects.TextureHandlerPool;
import com.torletro.cesar.errors.NotFoundException;
import com.torletro.cesar.imaging.TimeSegment;
import com.torletro.cesar.imaging.VideoSizeHelper;
import com.torletro.cesar.slot.ColorSlot;
import com.torletro.cesar.slot.FrameListener;
import com.torletro.cesar.slot.ListSlot;
import com.torletro.cesar.slot.MediaSlot;
import com.torletro.cesar.slot.ResourceSlot;
import com.torletro.cesar.slot.Slot;
import com.torletro.cesar.slot.SlotManager;
import com.torletro.cesar.slot.StreamSlot;
import com.torletro.cesar.timeline.CanvasSpec;
import com.torletro.cesar.timeline.Cut;
import com.torletro.cesar.timeline.FlaggedMeta;
import com.torletro.cesar.timeline.ImageMeta;
import com.torletro.cesar.timeline.MetaData;
import com.torletro.cesar.timeline.MultiPathMeta;
import com.torletro.cesar.timeline.PlainMeta;
import com.torletro.cesar.timeline.PlainTitle;
import com.torletro.cesar.timeline.Segment;
import com.torletro.cesar.timeline.SegmentCut;
import com.torletro.cesar.timeline.SegmentItem;
import com.torletro.cesar.timeline.TemplateLoader;
import com.torletro.cesar.timeline.TitleText;
import com.torletro.util.DebugUtil;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResourceCacheManager {

    private static final String TAG = ResourceCacheManager.class.getSimpleName();
    private final Context context;
    private final boolean hardwareDecode;
    /**
     * Owns every slot this manager creates, keyed by slot id; requestFrame and loadCut read and
     * append to its slots array directly.
     */
    public final SlotManager frameProvider;
    /**
     * Sentinel slot id that getSlotId returns for a cut with no slot and that loadCut returns when
     * it creates none.
     */
    private final int noSlotId = -1;
    /**
     * Keys are compared by identity, so only cuts that resolve to the very same parent object
     * share a slot id. Compound reads and writes also take slotIdsLock on top of the synchronized
     * wrapper.
     */
    private final Map<Cut, Integer> cutSlotIds = Collections.synchronizedMap(new IdentityHashMap<Cut, Integer>());
    /**
     * For each slot id, the segments that currently hold it; the slot is released when its set
     * becomes empty. Only the worker thread reads or writes it.
     */
    private final SparseArray<Set<Segment>> slotSegments = new SparseArray<Set<Segment>>();
    /**
     * Texture handler bound to each loaded cut's parent, guarded by cutNodesLock; UNLOAD removes
     * the entry when it drops the slot.
     */
    private final Map<Cut, ExternalTextureHandler> cutNodes = new IdentityHashMap<Cut, ExternalTextureHandler>();
    /**
     * Title cuts that got no slot, mapped to the segments that reference them, so UNLOAD can
     * release the title media only after its last owner is gone.
     */
    private final Map<Cut, Set<Segment>> cutOwners = Collections.synchronizedMap(new IdentityHashMap<Cut, Set<Segment>>());
    /**
     * Image-loading futures submitted while a LOAD task runs; the same task waits on and clears
     * them before it reports completion.
     */
    private final HashSet<Future<Boolean>> pendingFutures = new HashSet<Future<Boolean>>();

    private final Object cutNodesLock = new Object();
    private final Object slotIdsLock = new Object();
    /**
     * Upper bound handed to image slots; it stays 0 until setMaxFrameSize runs, and only slots
     * created after that call get the new value.
     */
    private int maxFrameSize = 0;
    /**
     * Read by the worker when it handles each LOAD, not when the task is queued.
     */
    public boolean allowCache = false;
    private long videoCacheSize = 0;
    private long audioCacheSize = 0;
    private long durationMs = 0;

    public ResourceCacheManager(Context context, boolean hardwareDecode) {
        this.context = context;
        frameProvider = new SlotManager(context);
        this.hardwareDecode = hardwareDecode;
        // The field initialiser sets workerThread to null before this body runs, so each manager
        // starts its own worker here.
        if (workerThread == null) {
            stopped = false;
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop exits only when a cancelled task arrives, which stop queues.
                    while (!stopped) {
                        try {
                            // take blocks until a task is queued. Tasks run strictly in queue
                            // order, so an UNLOAD queued after a LOAD for the same segment sees
                            // the slots that LOAD created.
                            CacheTask task = requestQueue.take();
                            if (!task.cancelled) {
                                try {
                                    if (CacheTask.TaskType.LOAD == task.type) {
                                        for(SegmentItem item : task.segment.items) {
                                            if (item instanceof SegmentCut) {
                                                // Resolving to the parent of the same media is what
                                                // lets several cuts of one clip share a single slot.
                                                Cut cut = ((SegmentCut) item).cut.getParentOfSameMedia();
                                                Integer slotId = getSlotId(cut);
                                                // The cut is already loaded, so this segment just
                                                // joins its holders and no new decoding starts.
                                                if (slotId != noSlotId) {
                                                    Set<Segment> slotSegs = slotSegments.get(slotId);
                                                    slotSegs.add(task.segment);
                                                } else {
                                                    try {
                                                        slotId = loadCut(cut, task.pool, allowCache);
                                                    } catch (OutOfMemoryError err) {
                                                        // The rethrown error carries memory and cache
                                                        // status; the Throwable handler below catches it,
                                                        // marks the task failed and calls onError.
                                                        System.gc();
                                                        throw new OutOfMemoryError(DebugUtil.getMemoryInfo() + ", " + buildStatus());
                                                    }

                                                    if (slotId != noSlotId) {
                                                        synchronized (slotIdsLock) {
                                                            if (cut != null && slotId != null) {
                                                                cutSlotIds.put(cut.getParentOfSameMedia(), slotId);
                                                            } else {
                                                                Log.e(TAG, "addCutSlotId null cut");
                                                            }
                                                        }
                                                        // The set is identity based, so adding the same
                                                        // segment twice counts once. It starts with this
                                                        // segment; others join it through later LOAD or
                                                        // REQUEST tasks for the same cut.
                                                        slotSegments.put(slotId, Collections.newSetFromMap(new IdentityHashMap<Segment, Boolean>()));
                                                        slotSegments.get(slotId).add(task.segment);
                                                    } else if (!registerCutOwner(task.segment, cut)) {
                                                        Log.e(TAG, "doPrepareSegment: Cannot load cut");
                                                    }
                                                }
                                            }
                                        }

                                        // Runs after every cut in the segment has been handled, so
                                        // a LOAD callback fires only once its image slots have
                                        // loaded; failed image futures are logged and do not fail
                                        // the task.
                                        awaitPendingTasks();
                                    } else if (CacheTask.TaskType.UNLOAD == task.type) {
                                        for(SegmentItem item : task.segment.items) {
                                            if (item instanceof SegmentCut) {
                                                Cut cut = ((SegmentCut) item).cut.getParentOfSameMedia();
                                                Integer slotId = getSlotId(cut);
                                                // Drop this segment from the slot's holders; the
                                                // other holders keep the slot alive.
                                                if (slotId != noSlotId) {
                                                    Set<Segment> slotSegs = slotSegments.get(slotId);
                                                    slotSegs.remove(task.segment);
                                                    // Last holder gone: remove the slot, its id mapping,
                                                    // its holder set and its texture handler, so a later
                                                    // LOAD of this cut starts over.
                                                    if (slotSegs.isEmpty()) {
                                                        frameProvider.removeSlot(slotId);
                                                        synchronized (slotIdsLock) {
                                                            cutSlotIds.remove(cut.getParentOfSameMedia());
                                                        }
                                                        slotSegments.remove(slotId);
                                                        ExternalTextureHandler node = getCutNode(cut);
                                                        if (null != node) {
                                                            // The handler is passed to the callback through
                                                            // task.frames, and the list is cleared right after
                                                            // the callback returns. A callback that needs the
                                                            // handler must take it inside onComplete.
                                                            task.frames.add(node);
                                                        }
                                                        synchronized (cutNodesLock) {
                                                            cutNodes.remove(cut.getParentOfSameMedia());
                                                        }
                                                    }
                                                } else {
                                                    // A cut without a slot needs work here only if it is
                                                    // a title.
                                                    boolean isTitle = cut.getMedia() instanceof TitleText;

                                                    if (isTitle) {
                                                        Set<Segment> owners = cutOwners.get(cut);
                                                        if (owners != null) {
                                                            owners.remove(task.segment);
                                                        }
                                                        // Other segments still reference this title, so its
                                                        // media stays loaded.
                                                        if (owners != null && !owners.isEmpty()) {
                                                            continue;
                                                        }
                                                    }

                                                    // Release the media resource of TitleText.
                                                    if (isTitle) {
                                                        // Reached when this was the last owner, or when the
                                                        // title was never registered.
                                                        cut.releaseMedia();
                                                    }
                                                }
                                            }
                                        }
                                    } else if (CacheTask.TaskType.REQUEST == task.type) {
                                        // REQUEST never loads anything: it adds the segment as a
                                        // holder of an existing slot, or as an owner of a title
                                        // that has no slot.
                                        for(SegmentItem item : task.segment.items) {
                                            if (item instanceof SegmentCut) {
                                                Cut cut         = ((SegmentCut) item).cut.getParentOfSameMedia();
                                                Integer slotId  = getSlotId(cut);
                                                if (slotId != noSlotId) {
                                                    Set<Segment> slotSegs = slotSegments.get(slotId);
                                                    slotSegs.add(task.segment);
                                                } else{
                                                    registerCutOwner(task.segment, cut);
                                                }
                                            }
                                        }
                                    }

                                    // done is set before the callback runs, which is what releases
                                    // the wait loop in loadSegment.
                                    if (task.callback != null) {
                                        task.failed = false;
                                        task.done = true;
                                        task.callback.onComplete(task);
                                    }
                                    // The list is cleared whether or not there was a callback, so
                                    // with no callback the released handlers are just dropped
                                    // here.
                                    if (null != task.frames) {
                                        task.frames.clear();
                                        task.frames = null;
                                    }
                                } catch (IOException e) {
                                    Log.e(TAG, "", e);
                                    if (task.callback != null) {
                                        task.failed = false;
                                        task.done = true;
                                        task.callback.onError();
                                    }
                                } catch (IllegalStateException e) {
                                    Log.e(TAG, "", e);
                                    if (task.callback != null) {
                                        task.failed = false;
                                        task.done = true;
                                        task.callback.onError();
                                    }
                                } catch (Throwable e) {
                                    // An InvalidParameterException or any other unexpected
                                    // throwable sets failed, so loadSegment returns false only for
                                    // them. The IOException and IllegalStateException handlers
                                    // above finish with failed false.
                                    Log.e(TAG, "", e);
                                    if (task.callback != null) {
                                        task.failed = true;
                                        task.done = true;
                                        task.callback.onError();
                                    }
                                }
                            } else {
                                // The cancelled sentinel from stop ends the thread; tasks still
                                // queued behind it never run.
                                stopped = true;
                                break;
                            }
                        } catch (InterruptedException e) {}
                    }
                }
            }, "ResourceCacheManager");
            workerThread.start();
        }
    }

    /**
     * The three sizes are used only in the status string; renaming the worker puts that status in
     * thread dumps.
     */
    public final void updateCacheInfo(long videoCacheSize, long audioCacheSize, long durationMs) {
        this.videoCacheSize = videoCacheSize;
        this.audioCacheSize = audioCacheSize;
        this.durationMs = durationMs;
        if (workerThread != null) {
            workerThread.setName("ResourceCacheManager: " + buildStatus());
        }
    }

    private String buildStatus() {
        // durationMs is divided by 1000 before formatting, so 65000 ms is passed to formatDuration
        // as 65 seconds.
        return "A[" + audioCacheSize + "]" +
               ", V[" + videoCacheSize + "]" +
               ", L[" + DebugUtil.formatDuration(durationMs / 1000) + "]" +
               ", S[" + maxFrameSize + "]";
    }

    /**
     * Shuts the slot manager down first, then queues a cancelled task with a null segment. The
     * worker still runs tasks queued ahead of it and then exits. Clearing workerThread stops
     * updateCacheInfo from renaming the thread and makes a second stop queue nothing.
     */
    public final void stop() {
        frameProvider.shutdown();
        if (workerThread != null) {
            CacheTask task = new CacheTask(null, null, CacheTask.TaskType.UNLOAD, null, true);
            requestQueue.offer(task);
            workerThread = null;
        }
    }

    /**
     * Returns at once; the callback runs later on the worker thread.
     */
    public final void unloadSegment(Segment segment, TextureHandlerPool pool, TaskCallback callback) {
        loadSegmentAsync(segment, pool, CacheTask.TaskType.UNLOAD, callback);
    }

    /**
     * Blocks the calling thread until the LOAD task finishes. Calling it from the worker thread
     * would wait forever, because that thread is the one that must run the task.
     */
    public final boolean loadSegment(Segment segment, TextureHandlerPool pool) {
        final Object lock = new Object();

        // The caller holds the lock from before the task is queued until wait releases it, so the
        // callback's notify cannot come before the wait. The done loop also covers spurious
        // wakeups.
        synchronized(lock) {
            CacheTask task = loadSegmentAsync(segment, pool, CacheTask.TaskType.LOAD, new TaskCallback() {
                @Override
                public void onComplete(CacheTask task) {
                    synchronized(lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onError() {
                    synchronized(lock) {
                        lock.notify();
                    }
                }
            });

            while (!task.done) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {}
            }

            // false only when the worker's Throwable handler set failed; IOException and
            // IllegalStateException finish with failed false, so this returns true for them.
            return !task.failed;
        }
    }

    /*
     * Push the frame buffer for the object to be ready.
     *
     * @param cut the main object.
     */
    public final boolean requestFrame(Cut cut, TimeSegment segment) {
        // The result starts true, so a cut with no slot reports true. It becomes false only when
        // the slot is missing or of an unknown type, or when the stream or list declines the
        // request.
        Integer slotId = getSlotId(cut);
        boolean hasSlot = true;
        if (slotId != noSlotId) {
            try {
                Slot slot = frameProvider.slots.get(slotId);
                if (slot instanceof StreamSlot) {
                    // Stream slots take the whole time segment, list slots only its start, and
                    // media slots move their decoder to the start and always report true.
                    hasSlot = ((StreamSlot) slot).stream.requestFrame(segment);
                } else if (slot instanceof ListSlot) {
                    ListSlot listSlot = (ListSlot) slot;
                    hasSlot = listSlot.sequence.requestFrame(segment.startUs);
                } else if (slot instanceof MediaSlot) {
                    ((MediaSlot) slot).decoder.update(segment.startUs);
                    hasSlot = true;
                } else {
                    hasSlot = false;
                }
            } catch (IOException e) {
                MetaData media = cut.getMedia();
                Log.e(TAG, "requestFrame IOException! ", e);
                ErrorHandler.report(ErrorHandler.newErrorFromSource(ErrorHandler.ErrorType.MEDIA_ERROR_IO, "requestFrame IOException!", media, e));
                // After an I/O error is reported, the method still returns true.
                hasSlot = true;
            }
        }
        return hasSlot;
    }

    /**
     * The returned task lets a caller check done and failed, which the worker sets before it calls
     * the callback.
     */
    final CacheTask loadSegmentAsync(Segment segment, TextureHandlerPool pool, int type, TaskCallback callback) {
        CacheTask task = new CacheTask(segment, pool, type, callback, false);
        requestQueue.offer(task);
        return task;
    }

    /**
     * One queued unit of work. The worker fills in done, failed and frames; loadSegment reads done
     * and failed after it is woken.
     */
    static final class CacheTask {
        static final class TaskType {
            public static final int LOAD = 1;
            public static final int UNLOAD = 2;
            public static final int REQUEST = 3;
        }
        /**
         * Used only by LOAD, to acquire external texture handlers for video cuts.
         */
        TextureHandlerPool pool;
        Segment segment;
        int type;
        TaskCallback callback;
        /**
         * true only for the sentinel queued by stop, which ends the worker.
         */
        boolean cancelled;
        boolean done;
        boolean failed;
        /**
         * Texture handlers released by an UNLOAD, visible to the callback during onComplete and
         * cleared once it returns.
         */
        List<ExternalTextureHandler> frames = new ArrayList<ExternalTextureHandler>();
        CacheTask(Segment segment, TextureHandlerPool pool, int type, TaskCallback callback, boolean cancelled) {
            this.pool = pool;
            this.segment = segment;
            this.type = type;
            this.callback = callback;
            this.cancelled = cancelled;
        }
    }

    public interface TaskCallback {
        /**
         * Callback for CacheTask's completion
         * Be aware that this callback will be called in working thread
         * @param task The task
         */
        void onComplete(CacheTask task);
        /**
         * Takes no task argument, so a caller that needs failed must keep the CacheTask returned
         * by loadSegmentAsync.
         */
        void onError();
    }

    /**
     * Unbounded, so offer always succeeds and callers never block when they queue a task.
     */
    private final BlockingQueue<CacheTask> requestQueue = new LinkedBlockingQueue<CacheTask>();
    private Thread workerThread = null;
    private boolean stopped = false;

    /**
     * Only title media is tracked, and the result tells the LOAD path whether to log a load
     * failure. Unlike slotSegments, each owner set compares segments with equals.
     */
    private boolean registerCutOwner(Segment segment, Cut cut) {
        if (cut.getMedia() instanceof TitleText ) {
            Set<Segment> owners = cutOwners.get(cut);
            if (owners == null) {
                owners = new HashSet<Segment>();
                cutOwners.put(cut, owners);
            }
            owners.add(segment);
            return true;
        }
        return false;
    }

    private void awaitPendingTasks() {
        // Each future is awaited in turn, and the set is cleared even when some failed, so the
        // next LOAD starts with none pending.
        if (!pendingFutures.isEmpty()) {
            for (Future<Boolean> imageTask : pendingFutures) {
                try {
                    imageTask.get();
                } catch (ExecutionException e) {
                    Log.e(TAG, "Task failed", e);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Task interrupted", e);
                }
            }
            pendingFutures.clear();
        }
    }

    /**
     * Guards itself. Every callback below is dispatched while this lock is held, so adding or
     * removing a listener waits for any dispatch in progress.
     */
    private final List<CacheListener> listeners = new ArrayList<CacheListener>();

    private void setCutNode(Cut cut, ExternalTextureHandler node) {
        synchronized (cutNodesLock) {
            cutNodes.put(cut.getParentOfSameMedia(), node);
        }
    }

    /**
     * Returns null for cuts that never got a handler, such as audio cuts and template cuts.
     */
    public final ExternalTextureHandler getCutNode(Cut cut) {
        synchronized (cutNodesLock) {
            return cutNodes.get(cut.getParentOfSameMedia());
        }
    }

    /**
     * Looks up the cut's same-media parent, so any cut of a loaded clip finds the shared slot.
     */
    public final int getSlotId(Cut cut) {
        synchronized(slotIdsLock) {
            Integer slotId = cutSlotIds.get(cut.getParentOfSameMedia());
            return slotId == null ? noSlotId : slotId;
        }
    }

    public final boolean hasSlot(Cut cut) {
        synchronized(slotIdsLock) {
            return cutSlotIds.containsKey(cut.getParentOfSameMedia());
        }
    }

    private int loadCut(Cut cut, TextureHandlerPool pool, boolean allowCache) throws IOException {
        MetaData media = cut.getMedia();

        boolean mediaExists = true;
        if (media instanceof FlaggedMeta || media instanceof PlainTitle || media instanceof MultiPathMeta) {
            mediaExists = new File(media.getPath()).exists();
        } else if (media instanceof PlainMeta) {
            mediaExists = false;
            String path = media.getPath();
            if (!TextUtils.isEmpty(path) && path.startsWith("drawable://")) {
                int resId = context.getResources().getIdentifier(path.substring(11), "drawable", context.getPackageName());
                mediaExists = resId != 0;
            }
        }
        // Missing media is reported to ErrorHandler.sink, if set, with its path and timeline
        // start, and yields no slot instead of an exception.
        if (!mediaExists) {
            NotFoundException error = new NotFoundException(media.getPath(), cut.getTimelineStart());
            if (ErrorHandler.sink != null) {
                ErrorHandler.sink.onError(error);
            }
            return noSlotId;
        }

        try {
            if (media instanceof FlaggedMeta) {
                return loadAudioCut(cut);
            } else if (media instanceof PlainTitle) {
                // Taken from the pool and recorded as the cut's node before decoding starts, so an
                // UNLOAD can hand it back through task.frames.
                final ExternalTextureHandler textureHandler = pool.acquire();
                setCutNode(cut, textureHandler);
                // The slot gets this same flag object, and the ready runnable reads it when it
                // runs, not the value passed in here.
                final AtomicBoolean allowCacheFlag = new AtomicBoolean(allowCache);

                StreamSlot streamSlot = new StreamSlot(cut.getMedia().getPath(), cut.getMediaStart(), cut.getMediaEnd(), SampleTypes.SampleType.VIDEO, allowCacheFlag, hardwareDecode, cut.computeTiming().baseSpeed);
                // Ids come from a static counter on SlotManager, so they are unique across all
                // managers.
                final int slotId = SlotManager.nextSlotId.getAndIncrement();
                frameProvider.slots.append(slotId, streamSlot);
                frameProvider.runStream(slotId, new RenderCallbackAdapter(cut, textureHandler.getSurface(), textureHandler), new Runnable() {
                    @Override
                    public void run() {
                        // Runs once the stream is ready and sets the texture's geometry from the
                        // decoder's output format.
                        textureHandler.setUseFrameBuffer(allowCacheFlag.get());
                        Slot slot = frameProvider.slots.get(slotId);
                        MediaFormat mediaFormat;
                        if (slot instanceof StreamSlot) {
                            mediaFormat = ((StreamSlot) slot).stream.getFormat();
                        } else {
                            mediaFormat = null;
                        }
                        // Geometry is set only when the format has both dimensions. Display size
                        // falls back to the coded size, so a 1920x1088 stream with display
                        // 1920x1080 gives setGeometry(1920, 1088, 1920, 1080, crop).
                        if (mediaFormat != null && mediaFormat.containsKey(MediaFormat.KEY_WIDTH) && mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                            int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                            int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                            int displayWidth = mediaFormat.containsKey("display-width") ? mediaFormat.getInteger("display-width") : width;
                            int displayHeight = mediaFormat.containsKey("display-height") ? mediaFormat.getInteger("display-height") : height;
                            RectF crop = VideoSizeHelper.getCropRect(width, height, allowCacheFlag.get());
                            textureHandler.setGeometry(width, height, displayWidth, displayHeight, crop);
                        }
                    }
                });

                return slotId;
            } else if (media instanceof MultiPathMeta) {
                return loadImageSequence(cut);
            } else if (media instanceof ImageMeta) {
                MetaData imgMeta = cut.getMedia();
                if (imgMeta == null || !(imgMeta instanceof ImageMeta)) {
                    return noSlotId;
                }
                CanvasSpec img = ((ImageMeta) imgMeta).canvas;
                // A missing canvas leaves the cut with no slot, like missing media.
                if (img == null) {
                    return noSlotId;
                }

                ColorSlot colorSlot = new ColorSlot(img, maxFrameSize);
                int slotId = SlotManager.nextSlotId.getAndIncrement();
                frameProvider.slots.append(slotId, colorSlot);
                // The worker waits for this future at the end of the LOAD task, so the image is
                // ready before the task completes.
                Future<Boolean> task = submitImageSlot(cut, slotId);
                if (task != null) {
                    pendingFutures.add(task);
                }
                return slotId;
            } else if (media instanceof PlainMeta) {
                ResourceSlot drawableSlot = new ResourceSlot(frameProvider.context, cut.getMedia().getPath(), maxFrameSize);
                int slotId = SlotManager.nextSlotId.getAndIncrement();
                frameProvider.slots.append(slotId, drawableSlot);
                Future<Boolean> task = submitImageSlot(cut, slotId);
                if (task != null) {
                    pendingFutures.add(task);
                }
                return slotId;
            } else if (media instanceof TemplateLoader) {
                // Length of the cut on the timeline.
                long totalUs = (cut.getTimelineEnd() - cut.getTimelineStart());

                MediaSlot mediaSlot = new MediaSlot((TemplateLoader) cut.getMedia(), totalUs);
                int slotId = SlotManager.nextSlotId.getAndIncrement();
                frameProvider.slots.append(slotId, mediaSlot);
                // Template slots start decoding at once and get no texture handler.
                frameProvider.startDecoding(slotId);

                return slotId;
            } else {
                return noSlotId;
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException caught!", e);
            ErrorHandler.report(ErrorHandler.newErrorFromSource(ErrorHandler.ErrorType.MEDIA_ERROR_IO, TAG + " doLoadCut", media, e));
            throw e;
        } catch (InvalidParameterException e) {
            Log.e(TAG, "InvalidParameterException caught!", e);
            ErrorHandler.report(ErrorHandler.newErrorFromSource(ErrorHandler.ErrorType.MEDIA_ERROR_UNSUPPORTED, TAG + " doLoadCut InvalidParameterException!", media, e));
            throw e;
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException caught!", e);
            ErrorHandler.report(ErrorHandler.newErrorFromSource(ErrorHandler.ErrorType.MEDIA_ERROR_DECODER, TAG + " doLoadCut IllegalStateException!", media, e));
            throw e;
        }
    }

    /**
     * With more than one path, every path goes into one list slot that shows each for
     * frameDuration. With a count of 0 or 1, the slot is built from getPath alone.
     */
    private int loadImageSequence(Cut cut) {
        MultiPathMeta multiImgMeta = (MultiPathMeta) cut.getMedia();

        int count = multiImgMeta.pathCount;
        int slotId;

        if (count > 1) {
            List<String> pathList = new ArrayList<String>();
            for(int index = 0; index < count; index++) {
                pathList.add(multiImgMeta.getPathAt(index));
            }
            ListSlot pathListSlot = new ListSlot(pathList, maxFrameSize, multiImgMeta.frameDuration);
            slotId = SlotManager.nextSlotId.getAndIncrement();
            frameProvider.slots.append(slotId, pathListSlot);
        } else {
            ListSlot pathListSlot = new ListSlot(multiImgMeta.getPath(), maxFrameSize);
            slotId = SlotManager.nextSlotId.getAndIncrement();
            frameProvider.slots.append(slotId, pathListSlot);
        }

        Future<Boolean> task = submitImageSlot(cut, slotId);
        if (task != null) {
            pendingFutures.add(task);
        }
        return slotId;
    }

    // Attaches a frame listener to an image slot and submits the slot's loading task.
    private Future<Boolean> submitImageSlot(final Cut cut, int slotId) {
        final PixelTextureHandler pixelHandler = TextureHandlerPool.createPixelHandler();
        setCutNode(cut, pixelHandler);
        FrameListener listener = new FrameListener() {
            @Override
            public void onFrame(Bitmap frame, int width, int height) {
                synchronized(listeners) {
                    // Null frames are ignored. A frame fills the whole texture, with a display
                    // size equal to its coded size and a full 0 to 1 crop.
                    if (frame != null) {
                        pixelHandler.setGeometry(width, height, width, height, new RectF(0, 0, 1, 1));
                        try {
                            pixelHandler.setPixelData(frame);
                        } catch (Throwable e) {
                            // An upload failure is only logged, and listeners are still told that
                            // the cut is prepared.
                            Log.e(TAG, "Exception for updateContent " + e.getMessage(), e);
                        }
                        for (CacheListener callback : listeners) {
                            callback.onCutPrepared(cut);
                        }
                    }
                }
            }
        };

        Slot slot = frameProvider.slots.get(slotId);
        if (slot instanceof ListSlot) {
            ListSlot listSlot = (ListSlot) slot;
            listSlot.listener = listener;
            // The sequence inside the list slot gets the same listener.
            listSlot.sequence.setListener(listSlot.listener);
        } else if (slot instanceof ColorSlot) {
            ((ColorSlot) slot).listener = listener;
        } else if (slot instanceof ResourceSlot) {
            ((ResourceSlot) slot).listener = listener;
        } else {
            throw new InvalidParameterException("The specified slotID is not a image slot.");
        }

        Slot loadedSlot = frameProvider.slots.get(slotId);
        // Returns null when the slot is no longer present, so no load is started and nothing is
        // added to the pending futures.
        return loadedSlot != null ? frameProvider.executor.submit(loadedSlot.asCallable()) : null;
    }

    private int loadAudioCut(Cut cut) throws IOException {
        // Audio streams always pass a true cache flag and have no surface, handler or ready
        // runnable.
        StreamSlot audioStream = new StreamSlot(cut.getMedia().getPath(), cut.getMediaStart(), cut.getMediaEnd(), SampleTypes.SampleType.AUDIO, new AtomicBoolean(true), hardwareDecode);
        int slotId = SlotManager.nextSlotId.getAndIncrement();
        frameProvider.slots.append(slotId, audioStream);
        frameProvider.runStream(slotId, new RenderCallbackAdapter(cut, null, null), null);
        return slotId;
    }

    /**
     * Bridges a slot's sample output to this manager's listeners. For audio both surface and
     * handler are null, so drain and stop do nothing.
     */
    private final class RenderCallbackAdapter implements SampleSink {
        private final Cut                       cut;
        private final ExternalTextureHandler    textureHandler;
        private final Surface                   surface;

        RenderCallbackAdapter(Cut cut, Surface surface, ExternalTextureHandler externalTextureHandler) {
            this.cut = cut;
            this.surface = surface;
            this.textureHandler = externalTextureHandler;
        }

        @Override
        public final void writeSample(Sample sample) {
            synchronized(listeners) {
                for (CacheListener callback : listeners) {
                    callback.onFrameDecoded(cut, textureHandler, sample);
                }
            }
        }

        @Override
        public final void setOutputFormat(MediaFormat format) {
            synchronized(listeners) {
                for (CacheListener callback : listeners) {
                    callback.onFormatReady(cut, textureHandler, format);
                }
            }
        }

        @Override
        public final Surface getInputSurface() {
            return surface;
        }

        @Override
        public final void drain(boolean render) {
            // Tells the handler whether the drained output will be rendered, so it knows whether
            // to wait for that frame.
            if (null != textureHandler) textureHandler.setWaitForFrame(render);
        }

        @Override
        public final void stop() {
            // Waits for the handler's pending texture update when the stream stops.
            if (null != textureHandler) textureHandler.awaitTextureUpdated();
        }
    }

    /**
     * Callback interface for ResourceCacheManager
     */
    public interface CacheListener {
        /**
         * The boolean each callback returns is ignored by this class.
         */
        boolean onCutPrepared(Cut cut);
        boolean onFrameDecoded(Cut cut, ExternalTextureHandler textureView, Sample sample);
        boolean onFormatReady(Cut cut, ExternalTextureHandler textureView, MediaFormat format);
    }

    public final void addListener(CacheListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(CacheListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    public final void setMaxFrameSize(int frameSize) {
        // Clamped to 2048, so 4096 becomes 2048 while 1080 stays 1080. Only slots created after
        // this call use the new bound.
        maxFrameSize = Math.min(frameSize, 2048);
    }
}
