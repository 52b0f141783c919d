/*
 * Runs one thread that owns an EGL display, context and output surface and draws frames of a tree
 * of GLRenderObj nodes. Other threads post tasks, set the nodes and frame time, swap the output
 * and call requestRender, all under renderLock. The loop in run runs queued tasks first and draws
 * only once the queue is empty. Each frame walks the tree depth-first: children render into their
 * own FBOs, whose textures feed the parent's effect program, and sub-children then draw into the
 * parent's target. Node GL objects are built lazily at draw time or through drawObjects, and freed
 * through releaseObjects or when the thread ends.
 */
package com.torletro.cesar.render;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.effects.ExternalTextureHandler;
import com.torletro.cesar.effects.TextureHandlerPool;
import com.torletro.cesar.errors.GlErrorException;
import com.torletro.cesar.renderengine.ErrorHandler;
import com.torletro.cesar.renderengine.TimelineRenderer;
import com.torletro.util.IoUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * The GL render thread. It owns the EGL context, runs posted tasks in order, and on each requested
 * frame draws the render tree (GLRenderObj nodes) into the output surface (a preview view or an
 * encoder input). It also creates the effect renderers named by the effects.
 * A DrawFrameTask only sets the nodes and time of the next frame; the frame is drawn when
 * requestRender is called (or continuously in CONTINUOUS mode), after the queued tasks.
 */
public class GlRenderer extends Thread implements TimelineRenderer.RendererFactory {
    private static final String TAG = "GlRenderer";
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public enum RenderMode {
        ON_DEMAND,
        CONTINUOUS
    }

    public interface Listener {
        /** A frame for this timeline time was drawn (before the swap). */
        void onFrameTime(long timestamp);

        /** A frame of this size and presentation time was drawn (before the swap). */
        void onFrameRendered(int width, int height, long timestamp);

        void onFirstFrame();

        /** EGL is set up and the thread takes tasks. */
        default void onInitialized() {}

        /** A frame was swapped to the output. */
        default void onRenderDone() {}
    }

    public boolean flipY = false;
    public Listener listener = null;
    /** Guards the task queue, the render request, the output and the render mode. */
    public final Object renderLock = new Object();
    /**
     * In CONTINUOUS mode the loop never waits, so it draws a frame each time the queue is empty.
     */
    public RenderMode renderMode = RenderMode.ON_DEMAND;

    /**
     * The constructor sets its executor so that the pool's work runs on this thread.
     */
    protected final TextureHandlerPool pool;
    /**
     * Holds FutureTask wrappers only, since post wraps every task; the cleanup in run relies on
     * that when it cancels them.
     */
    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private boolean renderRequested = false;
    private Object window = null;
    private boolean windowChanged = false;
    protected int viewWidth, viewHeight;
    private int renderWidth, renderHeight;
    private List<GLRenderObj> renderObjects = Collections.emptyList();
    private long frameTimeUs = 0;
    /**
     * Volatile because the encoder side sets it from another thread without taking renderLock.
     */
    private volatile long timestampUs = -1;
    private volatile boolean stampPresentationTime = false;
    private boolean firstFrame = true;

    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface pbuffer;
    private EGLSurface windowSurface;
    private final float[] viewMatrix = new float[16];
    /**
     * Reused for every node; renderers get this same array through mapInfo, so the next node's
     * draw overwrites it.
     */
    private final float[] projectionMatrix = new float[16];

    public GlRenderer(TextureHandlerPool pool) {
        super("GlRenderer");
        this.pool = pool;
        pool.executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                // Not waiting keeps a pool call from blocking; the work just joins the queue
                // behind earlier tasks.
                post(command, false);
            }
        };
    }

    /** The size of the intermediate (FBO) targets; the view size when not set. */
    public void setRenderSize(int width, int height) {
        // A size of 0 or less falls back to the view size in prepareFrameBuffer; a change takes
        // effect when each node's FBO is next prepared, which recreates it.
        renderWidth = width;
        renderHeight = height;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void onSurfaceTexture(SurfaceTexture surfaceTexture) {
        setWindow(surfaceTexture);
    }

    public void onSurface(Surface surface) {
        setWindow(surface);
    }

    private void setWindow(Object output) {
        synchronized (renderLock) {
            window = output;
            // Tells updateWindow to rebuild the EGL surface at the next frame; a null output sends
            // frames to the 1x1 pbuffer.
            windowChanged = true;
            renderLock.notifyAll();
        }
    }

    /** Each output frame gets the time of setTimestamp as its presentation time (encoder output). */
    public void prepare() {
        // Once set, every swap carries the latest setTimestamp value, converted to nanoseconds.
        stampPresentationTime = true;
    }

    public void setTimestamp(long timeUs) {
        timestampUs = timeUs;
    }

    public void setRenderObjects(List<GLRenderObj> objects) {
        synchronized (renderLock) {
            // Null stands for an empty tree, so renderFrame can always iterate.
            renderObjects = objects == null ? Collections.<GLRenderObj>emptyList() : objects;
        }
    }

    /** Builds the GL resources of the nodes on the render thread; waits for it unless release. */
    public void drawObjects(final List<GLRenderObj> objects, boolean release) {
        // The copy keeps the task's list fixed even if the caller changes its own list before the
        // render thread reaches it.
        final List<GLRenderObj> nodes = new ArrayList<GLRenderObj>(objects);
        // With release false the caller blocks until every node is built; with true the build only
        // joins the queue.
        post(new Runnable() {
            @Override
            public void run() {
                for (GLRenderObj node : nodes) {
                    initNode(node);
                }
            }
        }, !release);
    }

    /** Queues a task for the render thread; with wait, returns once it ran. */
    public void post(Runnable task, boolean wait) {
        // Waiting for a task queued on this very thread would never finish, so a waiting call from
        // the render thread runs the task inline, ahead of anything already queued.
        if (wait && Thread.currentThread() == this) {
            task.run();
            return;
        }
        // The FutureTask lets the caller block on completion and catches anything the task throws;
        // get rethrows it wrapped, and it is logged here rather than passed on.
        FutureTask<Void> future = new FutureTask<Void>(task, null);
        synchronized (renderLock) {
            tasks.add(future);
            renderLock.notifyAll();
        }
        // When the thread is not running, the call returns at once and the task stays queued for
        // the loop.
        if (wait && isAlive()) {
            try {
                // Also ends with a logged CancellationException when the cleanup in run cancels
                // the task.
                future.get();
            } catch (Exception e) {
                Log.e(TAG, "post", e);
            }
        }
    }

    public void requestRender() {
        synchronized (renderLock) {
            // Cleared only when run takes a frame, so several requests before the next frame yield
            // one draw.
            renderRequested = true;
            renderLock.notifyAll();
        }
    }

    /** Sets the nodes and time of the next frame (render thread). */
    void setFrame(List<GLRenderObj> objects, long timeUs) {
        synchronized (renderLock) {
            renderObjects = objects;
            frameTimeUs = timeUs;
        }
    }

    /** Gives a texture handler of an unloaded cut back (render thread). */
    void recycleTexture(ExternalTextureHandler texture) {
        texture.recycle();
    }

    /** Frees the GL resources of unloaded nodes (render thread). */
    void releaseObjects(List<GLRenderObj> objects) {
        for (GLRenderObj node : objects) {
            releaseNode(node);
        }
    }

    @Override
    public GLRenderObj create(Effect effect) {
        // Returns null rather than throwing for a missing effect, a missing renderer class, or a
        // class that cannot be built reflectively.
        if (effect == null || effect.rendererClass == null) {
            Log.e(TAG, "No renderer class for " + (effect == null ? null : effect.resourceName));
            return null;
        }
        Map<String, Object> mapInfo = new HashMap<String, Object>();
        mapInfo.put("effect", effect);
        try {
            // The renderer class needs a public constructor taking a Map; it receives {"effect":
            // effect}, which GLRenderObject's constructor reads.
            RenderObject fx = effect.rendererClass.getConstructor(Map.class).newInstance(mapInfo);
            return new GLRenderObj((GLRenderObject) fx, effect);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Cannot create " + effect.rendererClass.getName() + " for " + effect.resourceName, e);
            return null;
        }
    }

    /** Writes the last drawn frame (render thread, before the swap). */
    public void saveFrame(Bitmap.CompressFormat format, String path) throws IOException {
        // Needs the context current and the frame still in the back buffer; it reads the whole
        // view as RGBA bytes, for example 1280x720x4 = 3,686,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        // ARGB_8888 keeps its pixels in memory as R, G, B, A bytes, the order glReadPixels wrote,
        // so the buffer copies over unchanged.
        bitmap.copyPixelsFromBuffer(pixels);
        // GL rows run bottom-up.
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.preScale(1F, -1F);
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, viewWidth, viewHeight, flip, false);
        FileOutputStream out = new FileOutputStream(path);
        try {
            upright.compress(format, 100, out);
        } finally {
            // Both bitmaps are recycled even when writing fails.
            IoUtils.closeQuietly(out);
            bitmap.recycle();
            upright.recycle();
        }
    }

    @Override
    public void run() {
        try {
            // initEgl throws GlErrorException on failure; the Throwable handler hands it to
            // ErrorHandler and the finally block still runs.
            initEgl();
            if (listener != null) {
                listener.onInitialized();
            }
            while (!isInterrupted()) {
                Runnable task;
                boolean draw;
                synchronized (renderLock) {
                    // Waits only when there is nothing to do: no task, no requested frame, and
                    // on-demand mode.
                    while (tasks.isEmpty() && !renderRequested && renderMode == RenderMode.ON_DEMAND) {
                        renderLock.wait();
                    }
                    // A queued task always goes first, so a pending frame waits until the queue is
                    // empty; renderRequested stays set meanwhile and is cleared before drawing, so
                    // a request made during the draw causes one more frame.
                    task = tasks.poll();
                    draw = task == null;
                    if (draw) {
                        renderRequested = false;
                    }
                }
                if (task != null) {
                    // Tasks and frames run outside the lock so other threads can keep posting
                    // during GL work.
                    task.run();
                } else if (draw) {
                    renderFrame();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during the wait ends the loop; the flag is also checked between
            // iterations.
            Log.i(TAG, "render thread interrupted");
        } catch (Throwable e) {
            Log.e(TAG, "render thread failed", e);
            ErrorHandler.handleError(e);
        } finally {
            // GL resources are freed on this thread while the context still exists.
            releaseEgl();
            // Tasks left in the queue never run; cancelling them frees the callers waiting in post.
            synchronized (renderLock) {
                for (Runnable task : tasks) {
                    ((FutureTask<?>) task).cancel(false);
                }
                tasks.clear();
            }
        }
    }

    /**
     * EGL_RECORDABLE_ANDROID asks for a config whose surfaces can feed a video encoder; overriding
     * this list drops it.
     */
    protected int[] configAttributes() {
        return new int[] {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE };
    }

    private void initEgl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Major and minor versions land at offsets 0 and 1 of the same array.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new GlErrorException("eglInitialize", EGL14.eglGetError());
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config; zero matches fails just like a false return.
        if (!EGL14.eglChooseConfig(display, configAttributes(), 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new GlErrorException("eglChooseConfig", EGL14.eglGetError());
        }
        config = configs[0];
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        // A 1x1 pbuffer lets the context be current before any output exists, so posted tasks such
        // as initNode can make GL objects early and updateWindow has a surface to fall back to.
        pbuffer = EGL14.eglCreatePbufferSurface(display, config,
                new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
        if (context == null || pbuffer == null || !EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context)) {
            throw new GlErrorException("eglCreateContext", EGL14.eglGetError());
        }
        // The view matrix stays identity for the thread's life; only the projection changes per
        // node.
        Matrix.setIdentityM(viewMatrix, 0);
    }

    private void releaseEgl() {
        // display is null when initEgl never ran or this already ran, which makes the call a
        // no-op.
        if (display == null) {
            return;
        }
        // Node and pool resources go first, while the context is still current; the list is the
        // last one set.
        releaseObjects(renderObjects);
        pool.release();
        // Unbinding first lets the surfaces and context be destroyed at once rather than lingering
        // while current.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (windowSurface != null) {
            EGL14.eglDestroySurface(display, windowSurface);
        }
        EGL14.eglDestroySurface(display, pbuffer);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
        display = null;
    }

    /** Makes the output current, creating its EGL surface when it changed; the pbuffer without one. */
    private EGLSurface updateWindow() {
        synchronized (renderLock) {
            // The lock keeps window and windowChanged consistent with setWindow on another thread.
            if (windowChanged) {
                windowChanged = false;
                // The old window surface is made non-current before it is destroyed.
                EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context);
                if (windowSurface != null) {
                    EGL14.eglDestroySurface(display, windowSurface);
                    windowSurface = null;
                }
                if (window != null) {
                    // The output is a Surface or SurfaceTexture, as handed in through onSurface
                    // and onSurfaceTexture.
                    windowSurface = EGL14.eglCreateWindowSurface(display, config, window, new int[] { EGL14.EGL_NONE }, 0);
                }
            }
        }
        // Without a window the frame still draws into the 1x1 pbuffer, so listeners keep getting
        // frames.
        EGLSurface surface = windowSurface != null ? windowSurface : pbuffer;
        EGL14.eglMakeCurrent(display, surface, surface, context);
        return surface;
    }

    private void renderFrame() {
        EGLSurface surface = updateWindow();
        List<GLRenderObj> objects;
        long timeUs;
        synchronized (renderLock) {
            // Snapshot under the lock so a concurrent setRenderObjects or setFrame cannot change
            // the tree or time midway through a frame.
            objects = renderObjects;
            timeUs = frameTimeUs;
        }
        int primary = beginFrame();
        for (GLRenderObj node : objects) {
            drawNode(node, timeUs, primary, viewWidth, viewHeight);
        }
        finishFrame();
        // Read once so the listener and the presentation time see the same value.
        long timestamp = timestampUs;
        if (listener != null) {
            // Called before the swap so listeners can still read the back buffer, as saveFrame
            // needs.
            listener.onFrameRendered(viewWidth, viewHeight, timestamp);
            listener.onFrameTime(timeUs);
        }
        if (stampPresentationTime) {
            // EGL takes nanoseconds: a timestamp of 33,333 µs becomes 33,333,000 ns.
            EGLExt.eglPresentationTimeANDROID(display, surface, timestamp * 1000L);
        }
        EGL14.eglSwapBuffers(display, surface);
        if (listener != null) {
            if (firstFrame) {
                listener.onFirstFrame();
            }
            listener.onRenderDone();
        }
        // Cleared only after the first swap, so onFirstFrame fires at most once, and not at all if
        // no listener is set then.
        firstFrame = false;
    }

    /** Binds and clears the target of the top nodes and returns it (the screen here). */
    protected int beginFrame() {
        // The top nodes draw into framebuffer 0 at the view size; an override may return another
        // framebuffer, which every renderer then treats as its screen target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(0F, 0F, 0F, 1F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        return 0;
    }

    /** Called after the top nodes are drawn, before the swap. */
    protected void finishFrame() {
    }

    /**
     * Draws the node's children into their FBOs, then the node into its target (of the given size
     * for the screen or the parent's), then its sub-children over it.
     */
    protected void drawNode(GLRenderObj node, long timeUs, int primary, int width, int height) {
        // Textures are split by kind: OES inputs go to the external lists, 2D textures, including
        // child FBO outputs, to the fbo lists.
        List<String> oesNames = new ArrayList<String>();
        List<Integer> oesIds = new ArrayList<Integer>();
        List<String> texNames = new ArrayList<String>();
        List<Integer> texIds = new ArrayList<Integer>();
        // Each child first gets an FBO of the render size and is drawn into it, recursively, so
        // its texture is complete before this node samples it under the child's samplerName.
        for (GLRenderObj child : node.children) {
            prepareFrameBuffer(child);
            drawNode(child, timeUs, primary, child.frameWidth, child.frameHeight);
            texNames.add(child.samplerName);
            texIds.add(child.frameTexture);
        }
        boolean oes = false;
        // Decoder inputs feed leaf nodes only. Input i binds as u_texture<i> and counts as
        // external only when the node takes OES input and the handler does not use its own
        // framebuffer. Example: OES input with two inputs, the second using a framebuffer, gives
        // oesNames [u_texture0], texNames [u_texture1] and oes true.
        if (node.children.isEmpty()) {
            for (int i = 0; i < node.inputs.size(); i++) {
                ExternalTextureHandler input = node.inputs.get(i);
                input.updateTexture();
                boolean external = node.oesInput && !input.isUseFrameBuffer();
                oes |= external;
                (external ? oesNames : texNames).add("u_texture" + i);
                (external ? oesIds : texIds).add(input.getTextureId());
            }
        }
        // init rebuilds the program only when oes differs from the last build, switching the
        // fragment shader between sampler2D and samplerExternalOES.
        node.fx.init(oes);
        GLRenderObject fx = node.fx;
        // For a child the parent has already prepared the FBO, so these fields hold its current
        // ids.
        fx.mOutFBObj = node.frameBuffer;
        fx.mOutFBTexID = node.frameTexture;
        fx.primaryFramebuffer = primary;
        // Texture units restart for every draw, so the first attached texture takes unit 1.
        fx.unit = 0;
        if (node.renderTarget == GLRenderObj.RenderTarget.RENDER_TO_FBO) {
            prepareFrameBuffer(node);
            width = node.frameWidth;
            height = node.frameHeight;
        }
        // A RENDER_TO_PARENT node keeps the viewport already set for its parent's target.
        if (node.renderTarget != GLRenderObj.RenderTarget.RENDER_TO_PARENT) {
            GLES20.glViewport(0, 0, width, height);
        }
        // Example: startTime 1,000,000, endTime 3,000,000, timeUs 2,000,000 and progress range (0,
        // 1) give 0.5; times outside the range clamp to its ends.
        float progress = node.progressAt(timeUs);
        if (node.progressListener != null) {
            node.progressListener.onRender(width, height, node, progress);
        }
        Matrix.setIdentityM(projectionMatrix, 0);
        // flipY mirrors only output drawn straight to the screen target; FBO output gets its own
        // flip from GLShape.
        if (flipY && node.renderTarget == GLRenderObj.RenderTarget.RENDER_TO_SCREEN) {
            Matrix.scaleM(projectionMatrix, 0, 1F, -1F, 1F);
        }
        // prepare reads progress from this map, and drawShapes reads the target, the texture lists
        // and the matrices.
        Map<String, Object> mapInfo = new HashMap<String, Object>();
        mapInfo.put("renderToFBO", node.renderTarget == GLRenderObj.RenderTarget.RENDER_TO_FBO);
        mapInfo.put("oesNameList", oesNames.toArray(new String[0]));
        mapInfo.put("oesTexIDList", toArray(oesIds));
        mapInfo.put("fboNameList", texNames.toArray(new String[0]));
        mapInfo.put("fboTexIDList", toArray(texIds));
        mapInfo.put("projectionMatrix", projectionMatrix);
        mapInfo.put("viewMatrix", viewMatrix);
        mapInfo.put("renderMode", node.renderTarget.toString());
        mapInfo.put("startTime", node.startTime);
        mapInfo.put("endTime", node.endTime);
        mapInfo.put("timeUs", timeUs);
        mapInfo.put("progress", progress);
        fx.prepare(mapInfo);
        fx.drawRenderObj(mapInfo);
        // Sub-children get this node's target size and draw after it, over the same target.
        for (GLRenderObj sub : node.subChildren) {
            drawNode(sub, timeUs, primary, width, height);
        }
    }

    private static int[] toArray(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /**
     * Builds depth-first, children and sub-children before the node itself.
     */
    private void initNode(GLRenderObj node) {
        for (GLRenderObj child : node.children) {
            initNode(child);
        }
        for (GLRenderObj sub : node.subChildren) {
            initNode(sub);
        }
        // Builds for OES input only on a leaf that takes OES input; drawNode repeats init each
        // frame with the inputs' actual kinds and rebuilds if they differ.
        node.fx.init(node.oesInput && node.children.isEmpty());
    }

    /**
     * Frees bottom-up: descendants' programs, handlers and FBOs before the node's own.
     */
    private void releaseNode(GLRenderObj node) {
        for (GLRenderObj child : node.children) {
            releaseNode(child);
        }
        for (GLRenderObj sub : node.subChildren) {
            releaseNode(sub);
        }
        node.fx.release();
        deleteFrameBuffer(node);
    }

    /** Frees the node's FBO and its texture, if it has one. */
    private static void deleteFrameBuffer(GLRenderObj node) {
        // A frameBuffer of 0 means none was made, since GL never generates the name 0; the texture
        // goes with it because both are made and replaced as a pair.
        if (node.frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] { node.frameBuffer }, 0);
            GLES20.glDeleteTextures(1, new int[] { node.frameTexture }, 0);
            node.frameBuffer = 0;
            node.frameTexture = 0;
        }
    }

    /** Gives the node an FBO of the render size. */
    private void prepareFrameBuffer(GLRenderObj node) {
        // Example: with no render size and a 1080x1920 view the FBO is 1080x1920; after
        // setRenderSize(540, 960) the next call deletes it and makes a 540x960 one.
        int width = renderWidth > 0 ? renderWidth : viewWidth;
        int height = renderHeight > 0 ? renderHeight : viewHeight;
        if (node.frameBuffer == 0 || node.frameWidth != width || node.frameHeight != height) {
            deleteFrameBuffer(node);
            int[] ids = createFrameBuffer(width, height);
            node.frameBuffer = ids[0];
            node.frameTexture = ids[1];
            node.frameWidth = width;
            node.frameHeight = height;
        }
    }

    /** A framebuffer with an RGBA texture attached: {framebuffer, texture}. */
    static int[] createFrameBuffer(int width, int height) {
        int[] ids = new int[2];
        // The texture goes into ids[1] and the framebuffer into ids[0], matching the returned
        // order.
        GLES20.glGenTextures(1, ids, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1]);
        // Null data allocates storage without contents; the first draw into the FBO fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping and non-mipmap filtering keep non-power-of-two sizes usable as GLES 2.0
        // textures.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[1], 0);
        // The new framebuffer stays bound on return; drawShapes binds the target it needs before
        // drawing.
        GLDebug.checkGlStatus(ids[0]);
        return ids;
    }
}
