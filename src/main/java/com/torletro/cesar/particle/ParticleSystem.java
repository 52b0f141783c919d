/*
 * Base class for particle layers that emit, age and draw textured quads over time. Subclasses
 * supply spawning, progress handling and the parsed Config, and static helpers read that Config
 * and its keyframe tracks from XML elements. update needs setHost and setEmitter to have been
 * called. initGl needs loadResources, which picks the image names and the atlas grid, and a
 * current GL context; it builds the shader program and queues images on the host's waiting list.
 * update and draw share the live particle list and both lock it, while releaseGl and release undo
 * the GL and image setup.
 */
package com.torletro.cesar.particle;

import android.graphics.Color;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ParticleSystem {
    protected String name;
    protected int layerIndex;
    /**
     * Running index passed to spawnParticle; on the emitCount > 0 path it also advances for
     * attempts skipped because maxLive was reached.
     */
    protected int emitCounter;
    /**
     * Particles per emission tick; 0 or less makes update refill up to maxLive on every tick
     * instead.
     */
    protected int emitCount;
    /**
     * Cap copied from the config; -1 means computeMaxCount applies no cap.
     */
    protected int maxParticleCount;
    protected List<String> resourcePaths;
    protected ArrayList<ParticleImage> textureResources = new ArrayList<ParticleImage>();
    protected long emitInterval;
    /**
     * The configured interval is kept apart from emitInterval, which update and computeMaxCount
     * read.
     */
    protected long configEmitInterval;
    /**
     * Limit on live particles; -1 until the first update fills it in through computeMaxCount.
     */
    protected int maxLive;
    protected Emitter emitter;
    protected int zOrder;
    protected int viewWidth;
    protected int viewHeight;
    public long life;
    /**
     * computeMaxCount reads currentLife and currentLifeVariation, not life and lifeVariation; the
     * constructor starts each as a copy.
     */
    public long currentLife;
    public float lifeVariation;
    public float currentLifeVariation;
    protected List<Particle> liveParticles;
    /**
     * Time of the next emission tick not yet run; update advances it one interval per tick and
     * clearParticles rewinds it to 0.
     */
    protected long lastEmitTime;
    protected ParticleSystem2 host;
    /**
     * Atlas grid set by loadResources; initGl uses the rows-to-columns ratio to size texHeight.
     */
    protected int tileCols; 
    protected int tileRows; 

    /**
     * Created by initGl and set back to null by releaseGl; draw dereferences it, so initGl must
     * come first.
     */
    protected ParticleRenderer renderer;
    protected boolean usesFileSequence;
    protected boolean ready;
    protected boolean additiveBlend;

    protected Random random;

    protected abstract void spawnParticle(long now, int emitCounter, long renderTime);
    protected abstract void applyProgress(float progress);
    protected abstract Config getConfig();

    public ParticleSystem(String name, Config config, int layerIndex, Random random) {
        this.tileCols = 1;
        this.tileRows = 1;
        this.additiveBlend = false;
        this.name = name;
        this.layerIndex = layerIndex;
        this.random = random;

        this.configEmitInterval = config.emitInterval;
        this.emitInterval = this.configEmitInterval;
        this.emitCount = config.emitCount;
        this.maxParticleCount = config.maxParticles;
        this.maxLive = -1;
        this.zOrder = config.zOrder;
        this.life = config.life;
        this.currentLife = this.life;
        this.lifeVariation = config.lifeVariation;
        this.currentLifeVariation = this.lifeVariation;
        // The synchronized wrapper guards single calls only, so update and draw still lock the
        // list for their multi-step passes.
        this.liveParticles = Collections.synchronizedList(new ArrayList<Particle>());
        this.liveParticles.clear();
        this.lastEmitTime = 0L;
        this.emitCounter = 0;
        this.renderer = null;
        this.usesFileSequence = config.fileSequence;
        this.ready = false;
    }

    public final void setEmitter(Emitter emitter) {
        this.emitter = emitter;
    }

    /**
     * Both reset methods only clear the live particles and rewind lastEmitTime to 0, so emission
     * restarts from time 0 on the next update.
     */
    public final void resetEmitter() {
        this.clearParticles();
    }

    public final void resetState() {
        this.clearParticles();
    }

    public void detachHost() {
        this.host = null;
    }

    /**
     * Builds the vertex batch under the list lock, then draws every batched particle in one
     * indexed call with this layer's blend mode and puts the blend state back.
     */
    public final void draw() {
        synchronized (this.liveParticles) {
            this.renderer.buildBatch(this.liveParticles, this.textureResources, this.viewWidth, this.viewHeight);
        }
        final ParticleRenderer r = this.renderer;
        // Runs tasks queued on the renderer before its handles and buffers are used below.
        r.runPendingTasks();
        // The blend state is saved so it can be restored: if blending was on, its alpha source and
        // destination factors are read back; otherwise blending is switched off again at the end.
        final boolean glIsEnabled = GLES20.glIsEnabled(GLES20.GL_BLEND);
        int oldSrcBlend = 0;
        int oldDstBlend = 0;
        if (glIsEnabled) {
            final int[] array = new int[1];
            final int[] array2 = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_BLEND_SRC_ALPHA, array, 0);
            GLES20.glGetIntegerv(GLES20.GL_BLEND_DST_ALPHA, array2, 0);
            oldSrcBlend = array[0];
            oldDstBlend = array2[0];
        } else {
        	oldSrcBlend = GLES20.GL_SRC_ALPHA;
            oldDstBlend = GLES20.GL_ONE_MINUS_SRC_ALPHA;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // initGl copies additiveBlend into the renderer. Source alpha with a destination factor
        // of one adds particle colors.
        if(r.additiveBlend)
        	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        else
        	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // program holds the linked program handle stored by initGl, or 0 if building the
        // program failed.
        GLES20.glUseProgram(r.program);
        // A textureId of -1, as left by releaseGl, skips texture binding.
        if (r.textureId != -1) {
        	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, r.textureId);
            GLES20.glUniform1i(r.textureUniform, 0);
        }
        // Each vertex is 9 floats in 36 bytes: position at float 0 (3 values), texture coordinate
        // at float 3 (2 values), color at float 5 (4 values); moving the buffer position selects
        // each attribute's start.
        r.verBuffer.position(0);
        GLES20.glVertexAttribPointer(r.positionAttrib, 3, GLES20.GL_FLOAT, false, 36, r.verBuffer);
        GLES20.glEnableVertexAttribArray(r.positionAttrib);
        r.verBuffer.position(3);
        GLES20.glVertexAttribPointer(r.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 36, r.verBuffer);
        GLES20.glEnableVertexAttribArray(r.texCoordAttrib);
        r.verBuffer.position(5);
        GLES20.glVertexAttribPointer(r.colorAttrib, 4, GLES20.GL_FLOAT, false, 36, r.verBuffer);
        GLES20.glEnableVertexAttribArray(r.colorAttrib);
        // Index data is uploaded every frame; each particle is two triangles of 6 unsigned shorts
        // at 2 bytes each, so 10 particles upload 120 bytes and draw 60 indices.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, r.indexBufferId);
        r.idxBuffer.position(0);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, r.particleCount * 6 * 2, r.idxBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, r.particleCount * 6, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glDisableVertexAttribArray(r.positionAttrib);
        GLES20.glDisableVertexAttribArray(r.texCoordAttrib);
        GLES20.glDisableVertexAttribArray(r.colorAttrib);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        // Blending goes back to how it was found: switched off again, or given the factors read
        // before drawing.
        if (!glIsEnabled) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        else {
            GLES20.glBlendFunc(oldSrcBlend, oldDstBlend);
        }
    }

    /**
     * Advances all particles to time offset, drops finished ones, then emits for every interval
     * tick between lastEmitTime and offset. setHost must have been called first, since host
     * supplies frameRate and durationMs.
     */
    public final void update(long offset) {
        // maxLive is computed on the first update rather than in the constructor, because it needs
        // host.frameRate.
        if (-1 == this.maxLive) {
            this.computeMaxCount();
        }
        final long durationMs = this.host.durationMs;
        // Progress is only applied for a positive durationMs, which also avoids dividing by zero.
        if (durationMs > 0L) {
            this.applyProgress((float)offset / durationMs);
        }
        synchronized (this.liveParticles) {
            int i = 0;
            int count = this.liveParticles.size();
            // Removing at i shifts later items left, so i and count step back to check the element
            // that moved into slot i.
            while (i < count) {
                final Particle particle = this.liveParticles.get(i);
                particle.update(offset);
                if (particle.finished) {
                    this.liveParticles.remove(i);
                    --count;
                    --i;
                }
                ++i;
            }
            // Each pass of the inner loop is one tick at lastEmitTime, and only ticks strictly
            // before offset run. E.g. lastEmitTime 0, emitInterval 100, offset 250: ticks at 0,
            // 100 and 200 leave lastEmitTime at 300.
            if (this.emitter.isActive()) {
                while (offset > this.lastEmitTime) {
                    // Up to emitCount spawns per tick; any spawn that would pass maxLive is
                    // skipped, but emitCounter still advances.
                    if (this.emitCount > 0) {
                        for (int j = 0; j < this.emitCount; ++j) {
                            if (this.liveParticles.size() < this.maxLive) {
                                this.spawnParticle(this.lastEmitTime, this.emitCounter, offset);
                            }
                            ++this.emitCounter;
                        }
                    }
                    else {
                        // With emitCount 0 or less (parseConfig sets 0 when EmitInterval is 0),
                        // each tick tops the list up to maxLive.
                        while (this.liveParticles.size() < this.maxLive) {
                            this.spawnParticle(this.lastEmitTime, this.emitCounter, offset);
                            ++this.emitCounter;
                        }
                    }
                    // A non-positive interval falls back to one frame: at a frameRate of 25 that
                    // is 1000 / 25 = 40.
                    this.lastEmitTime += ((this.emitInterval > 0L) ? this.emitInterval : (long)(1000.0f / this.host.frameRate));
                }
            }
            else {
                // While the emitter is inactive the tick clock follows offset, so no backlog of
                // missed ticks is emitted once it becomes active.
                this.lastEmitTime = offset;
            }
        }
    }

    protected final boolean isReady() {
        return this.ready;
    }

    /**
     * Rewinding to 0 makes the next update with an active emitter run every tick from 0 up to its
     * offset, still capped by maxLive.
     */
    protected final void clearParticles() {
        this.liveParticles.clear();
        this.lastEmitTime = 0L;
    }

    public final void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public final void setHost(ParticleSystem2 host) {
        this.host = host;
    }

    /**
     * Fills resourcePaths with image names and sizes the atlas grid from their count; for a file
     * sequence the host must be set, since its loader directory is scanned.
     */
    public final void loadResources() {
        final Config config = this.getConfig();
        if (config.fileSequence) {
            final String s = config.resourceNames.get(0);
            final ParticleSystem2 host = this.host;
            final List<String> files = new ArrayList<String>();
            final String directory = host.scriptLoader.directory;
            // files of the sequence share the name part before '_' and the extension
            final String prefix = s.substring(0, s.indexOf('_')).toLowerCase();
            // The first name must contain '_' and '.', because substring throws when indexOf
            // returns -1; the extension runs from the first '.', so a name with two dots keeps
            // both.
            final String extension = s.substring(s.indexOf('.')).toLowerCase();
            for (File file : new File(directory).listFiles()) {
                if (file.isFile()) {
                    final String fileName = file.getName().toLowerCase();
                    if (fileName.startsWith(prefix) && fileName.endsWith(extension)) {
                        files.add(file.getName());
                    }
                }
            }
            // Matching ignores case, and the kept names are the file names as found; the sort is
            // lexical, so fire_10 comes before fire_2 unless the numbers are zero-padded.
            Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
            final int fileCount = files.size();
            List<String> sequence;
            if (fileCount > ParticleSystem2.defaultCapacity) {
                // keep every n-th file so the sequence fits the limit
                sequence = new ArrayList<String>();
                // step is the file count divided by the limit, rounded up, so the kept list never
                // exceeds the limit: 2.5 times the limit gives step 3 and keeps files 0, 3, 6 and
                // so on.
                int step = fileCount / ParticleSystem2.defaultCapacity;
                if (fileCount % ParticleSystem2.defaultCapacity != 0) {
                    ++step;
                }
                for (int i = 0; i < fileCount; i += step) {
                    sequence.add(files.get(i));
                }
                files.clear();
            }
            else {
                // Otherwise the sorted list is used as is; if nothing matched it is empty.
                sequence = files;
            }
            this.resourcePaths = sequence;
        }
        else {
            // The configured names are copied in order, so clearing resourcePaths in release
            // leaves the Config list intact.
            this.resourcePaths = new ArrayList<String>();
            for (final String e : config.resourceNames) {
            	this.resourcePaths.add(e);
            }
        }
        final int size = this.resourcePaths.size();
        // Columns are the smallest power of two whose square holds every image: 3 images give 2
        // columns, 10 give 4. Above 64 images no branch matches and tileCols stays 1.
        this.tileCols = 1;
        if (size <= 1) {
            this.tileCols = 1;
        }
        else if (size <= 4) {
            this.tileCols = 2;
        }
        else if (size <= 16) {
            this.tileCols = 4;
        }
        else if (size <= 64) {
            this.tileCols = 8;
        }
        // Rows are the count divided by columns, rounded up, then raised to 1, 2, 4 or 8: 10
        // images in 4 columns need 3 rows, stored as 4. More than 8 rows leaves tileRows at its
        // earlier value.
        int rows = size / this.tileCols;
        if (size % this.tileCols > 0) {
            ++rows;
        }
        if (rows <= 1) {
            this.tileRows = 1;
        }
        else if (rows <= 2) {
            this.tileRows = 2;
        }
        else if (rows <= 4) {
            this.tileRows = 4;
        }
        else if (rows <= 8) {
            this.tileRows = 8;
        }
    }

    /**
     * Cancels pending image loads and frees bitmaps, then clears resourcePaths, which
     * loadResources must have set.
     */
    public final void release() {
        this.recycleResources();
        this.resourcePaths.clear();
    }

    /**
     * Does nothing while a renderer exists; releaseGl must null it before a rebuild. Reads
     * resourcePaths, the tile grid and the host's waiting list, so loadResources and setHost come
     * first.
     */
    public final void initGl() {
        if (this.renderer == null) {
            this.renderer = new ParticleRenderer();
            final ParticleRenderer r = this.renderer;
            // draw reads the blend mode from the renderer, so later changes to additiveBlend have
            // no effect until the renderer is rebuilt.
            r.additiveBlend = this.additiveBlend;
            final int[] linkStatus = new int[1];
            // The vertex shader passes position through with w forced to 1; the fragment shader
            // divides the texture's color channels by its alpha when alpha is above 0, then
            // multiplies by the vertex color.
            final int vertexShader = r.loadShader("precision mediump float;attribute vec4 a_Position;attribute vec4 a_Color;attribute vec2 a_TextureCoordinate;varying vec4 v_Color;varying vec2 v_TextureCoordinate;void main(){gl_Position = a_Position;gl_Position.w = 1.0;v_TextureCoordinate = a_TextureCoordinate;v_Color = a_Color;}",
                    GLES20.GL_VERTEX_SHADER);
            int program;
            // Any failed step leaves program at 0, and the location lookups below still run
            // against that value.
            if (vertexShader == 0) {
                r.logError("Load Program, Vertex Shader Failed");
                program = 0;
            }
            else {
                final int fragmentShader = r.loadShader("precision mediump float;uniform sampler2D inputImageTexture;varying highp vec2 v_TextureCoordinate;varying vec4 v_Color;void main(){vec4 tex = texture2D(inputImageTexture, v_TextureCoordinate);if(tex.a>0.0){tex.r/=tex.a;tex.g/=tex.a;tex.b/=tex.a;}gl_FragColor = v_Color * tex;}",
                        GLES20.GL_FRAGMENT_SHADER);
                if (fragmentShader == 0) {
                    r.logError("Load Program, Fragment Shader Failed");
                    program = 0;
                }
                else {
                    program = GLES20.glCreateProgram();
                    GLES20.glAttachShader(program, vertexShader);
                    GLES20.glAttachShader(program, fragmentShader);
                    GLES20.glLinkProgram(program);
                    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                    if (linkStatus[0] <= 0) {
                        r.logError("Load Program, Linking Failed");
                        program = 0;
                    }
                    else {
                        // Shaders are deleted only after a successful link; GL defers the deletion
                        // while they stay attached to the program.
                        GLES20.glDeleteShader(vertexShader);
                        GLES20.glDeleteShader(fragmentShader);
                    }
                }
            }
            r.program = program;
            r.positionAttrib = GLES20.glGetAttribLocation(r.program, "a_Position");
            r.texCoordAttrib = GLES20.glGetAttribLocation(r.program, "a_TextureCoordinate");
            r.colorAttrib = GLES20.glGetAttribLocation(r.program, "a_Color");
            r.textureUniform = GLES20.glGetUniformLocation(r.program, "inputImageTexture");
            final int[] buffers = new int[1];
            // One buffer name for the index data that draw uploads each frame.
            GLES20.glGenBuffers(1, buffers, 0);
            r.indexBufferId = buffers[0];
            // queue the renderer's setup task for the GL thread
            this.renderer.postInitTask();
            // Images from any earlier list are cancelled and dropped before the new list is built.
            this.recycleResources();
            final int tileCols = this.tileCols;
            final int tileRows = this.tileRows;
            // Atlas height follows the grid shape in integer math: 4 columns and 2 rows give
            // texWidth * 2 / 4, half the width.
            r.texHeight = r.texWidth * tileRows / tileCols;
            final int size = this.resourcePaths.size();
            for (int i = 0; i < size; ++i) {
                final String s = this.resourcePaths.get(i);
                final ParticleImage particleImage = new ParticleImage(s, this.renderer.texWidth, i, size);
                this.textureResources.add(particleImage);
                final ParticleSystem2 host = this.host;
                // pendingImages is changed only while holding pendingLock, the same lock other
                // threads wait on.
                synchronized (host.pendingLock) {
                    if (host.pendingImages != null) {
                        particleImage.directory = host.scriptLoader.directory;
                        // keep the waiting queue ordered by index
                        final ListIterator<ParticleImage> iterator = host.pendingImages.listIterator();
                        boolean inserted = false;
                        while (iterator.hasNext()) {
                            final ParticleImage queued = iterator.next();
                            // Strict less-than places a new image after any queued one with an
                            // equal index; if no larger index is found it goes to the end.
                            if (particleImage.index < queued.index) {
                                iterator.previous();
                                iterator.add(particleImage);
                                inserted = true;
                                break;
                            }
                        }
                        if (!inserted) {
                            host.pendingImages.addLast(particleImage);
                        }
                        // Wakes every thread waiting on pendingLock so they can see the new entry.
                        host.pendingLock.notifyAll();
                    }
                    else {
                        host.logError("addWaitingResource, null mWaitingResourceQueue");
                    }
                }
            }
        }
    }

    /**
     * Frees the texture, index buffer and program and drops the renderer so initGl can build a new
     * one; the GL context that created them must be current.
     */
    public final void releaseGl() {
        if (this.renderer != null) {
            final ParticleRenderer r = this.renderer;
            GLES20.glDeleteTextures(1, new int[] { r.textureId }, 0);
            GLES20.glDeleteBuffers(1, new int[] { r.indexBufferId }, 0);
            // -1 makes draw skip texture binding.
            r.textureId = -1;
            if (r.program != 0) {
                GLES20.glDeleteProgram(r.program);
                r.program = 0;
            }
            this.renderer = null;
        }
    }

    /**
     * These accessors pass straight to the emitter, so setEmitter must have been called.
     */
    public final Vectors.Point3 positionAt(final int n) {
    	return this.emitter.positionAt(n);
    }

    public final Vectors.Vec3 directionAt(final int n) {
    	return this.emitter.directionAt(n);
    }

    public final Vectors.Point3 currentPosition() {
    	return this.emitter.computePosition();
    }

    public final float getEmitterFade() {
    	return this.emitter.getFade();
    }

    /**
     * Read from the host, so setHost must come first.
     */
    public final long getSystemDuration() {
        return this.host.durationMs;
    }

    public final int getZOrder() {
        return this.zOrder;
    }

    // parsing particles' impls
    public static void parseParticles(Element element, Emitter emitter) {
        // getElementsByTagName finds Particle elements at any depth; each one goes, by its Type
        // attribute compared without case, to one of three loaders along with its ID and the
        // emitter.
        NodeList particleNodeList = element.getElementsByTagName("Particle");

        for (int i = 0; i < particleNodeList.getLength(); ++i) {
            Element particleElement = (Element)particleNodeList.item(i);
            String name = particleElement.getAttribute("ID");
            String type = particleElement.getAttribute("Type");
            if (type.equalsIgnoreCase("Bubble")) {
                ParticleEmitter.load(particleElement, name, emitter);
            }
            else if (type.equalsIgnoreCase("Star")) {
                Emitter2.parseEmitter(particleElement, name, emitter);
            }
            else if (type.equalsIgnoreCase("Rectangle")) {
                SpriteEmitter.parse(particleElement, name, emitter);
            }
            else {
                // Other types are logged and skipped, and parsing continues with the next element.
                Log.e("ParticleFactory", "parseParticleFactories, Unknown particle type");
            }
        }
    }
    protected final void computeMaxCount() {
        // n is the whole number of frames per emit interval: 100 at 25 frames per second gives
        // 2.5, truncated to 2.
        final int n = (int)(this.emitInterval * this.host.frameRate / 1000.0f);
        int n2;
        if (this.emitCount == 1) {
            // With the defaults (life 5000, variation 50) the factor is 1 + 50 * 0.8 / 100 = 1.4,
            // so 7000 / 40 / 2 + 1 = 88.5, truncated to 88.
            n2 = (int)((float)this.currentLife * (1.0 + this.currentLifeVariation * 0.8 / 100.0) / 40.0 / n + 1.0);
        }
        else {
            // Here the count scales with emitCount instead of n: emitCount 3 gives 3 * 7000 / 40 +
            // 1 = 526, and emitCount 0 gives 1.
            n2 = (int)(this.emitCount * ((float)this.currentLife * (1.0 + this.currentLifeVariation * 0.8 / 100.0)) / 40.0 + 1.0);
        }
        // -1 means no cap; otherwise a computed value at or above maxParticleCount is replaced by
        // the cap.
        if (-1 != this.maxParticleCount && n2 >= this.maxParticleCount) {
            this.maxLive = this.maxParticleCount;
        }
        else {
            this.maxLive = n2;
        }
    }

    /**
     * A null element leaves every default; each attribute overrides its field only when present
     * and non-empty, and a malformed number throws NumberFormatException.
     */
    protected static void parseConfig(Element element, Config config) {
        if (element != null) {
            String attr = element.getAttribute("ParticleMaxCount");
            if (!TextUtils.isEmpty(attr)) {
                config.maxParticles = Integer.parseInt(attr);
            }
            attr = element.getAttribute("EmitInterval");
            if (!TextUtils.isEmpty(attr)) {
                config.emitInterval = Long.parseLong(attr);
                // An EmitInterval of 0 also zeroes emitCount, so update then refills to maxLive on
                // each frame-length tick.
                if (0L == config.emitInterval) {
                    config.emitCount = 0;
                }
            }
            attr = element.getAttribute("Z-Order");
            if (!TextUtils.isEmpty(attr)) {
                config.zOrder = Integer.parseInt(attr);
            }
            attr = element.getAttribute("Life");
            if (!TextUtils.isEmpty(attr)) {
                config.life = Long.parseLong(attr);
            }
            attr = element.getAttribute("LifeVariation");
            if (!TextUtils.isEmpty(attr)) {
                config.lifeVariation = Float.parseFloat(attr);
            }
        }
    }

    /**
     * Each LK-Color key reads C1, C2 and C3 as red, green and blue and C4 as alpha, following the
     * argument order of Color.argb; values are parsed as floats and truncated, so "127.9" gives
     * 127, and missing ones are 0.
     */
    protected static void parseColorKeys(Element particleElement, Keyframes<Integer> color) {
        NodeList colorNodeList = particleElement.getElementsByTagName("LK-Color");
        for (int i = 0; i < colorNodeList.getLength(); ++i) {
            Element colorElement = (Element)colorNodeList.item(i);
            String attr = colorElement.getAttribute("C1");
            int c1 = 0;
            if (!TextUtils.isEmpty(attr)) {
                c1 = (int)Float.parseFloat(attr);
            }
            attr = colorElement.getAttribute("C2");
            int c2 = 0;
            if (!TextUtils.isEmpty(attr)) {
                c2 = (int)Float.parseFloat(attr);
            }
            attr = colorElement.getAttribute("C3");
            int c3 = 0;
            if (!TextUtils.isEmpty(attr)) {
                c3 = (int)Float.parseFloat(attr);
            }
            attr = colorElement.getAttribute("C4");
            int color4 = 0;
            if (!TextUtils.isEmpty(attr)) {
                color4 = (int)Float.parseFloat(attr);
            }
            int colorValue = Color.argb(color4, c1, c2, c3);
            attr = colorElement.getAttribute("Pos");
            float position = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                position = Float.parseFloat(attr);
            }
            // A missing Pos puts the key at position 0.
            color.addKey(position, colorValue);
        }

        color.sortKeys();
    }

    /**
     * Same pattern with one C1 value per LK-Angle key; a missing C1 or Pos reads as 0.
     */
    protected static void parseAngleKeys(Element particleElement, Keyframes<Float> angle) {
        NodeList angleNodeList = particleElement.getElementsByTagName("LK-Angle");
        for (int i = 0; i < angleNodeList.getLength(); ++i) {
            Element angleElement = (Element)angleNodeList.item(i);
            String attr = angleElement.getAttribute("C1");
            float angleVal = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                angleVal = Float.parseFloat(attr);
            }
            attr = angleElement.getAttribute("Pos");
            float position = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                position = Float.parseFloat(attr);
            }
            angle.addKey(position, angleVal);
        }

        angle.sortKeys();
    }
    /**
     * LK-SizeScale keys: C1 is the scale and Pos the position, each 0 when absent.
     */
    protected static void parseSizeScaleKeys(Element particleElement, Keyframes<Float> sizeScale) {
        NodeList sizeScaleNodeList = particleElement.getElementsByTagName("LK-SizeScale");
        for (int i = 0; i < sizeScaleNodeList.getLength(); ++i) {
            Element sizeScaleElement = (Element)sizeScaleNodeList.item(i);
            String attr = sizeScaleElement.getAttribute("C1");
            float scale = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                scale = Float.parseFloat(attr);
            }
            attr = sizeScaleElement.getAttribute("Pos");
            float position = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                position = Float.parseFloat(attr);
            }
            sizeScale.addKey(position, scale);
        }

        sizeScale.sortKeys();
    }

    /**
     * LK-RadianScale keys use the same C1 and Pos layout, with 0 for missing values.
     */
    protected static void parseRadianScaleKeys(Element particleElement, Keyframes<Float> radianScale) {
        NodeList radianScaleNodeList = particleElement.getElementsByTagName("LK-RadianScale");
        for (int i = 0; i < radianScaleNodeList.getLength(); ++i) {
            Element radianScaleElement = (Element)radianScaleNodeList.item(i);
            String attr = radianScaleElement.getAttribute("C1");
            float scale = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                scale = Float.parseFloat(attr);
            }
            attr = radianScaleElement.getAttribute("Pos");
            float position = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                position = Float.parseFloat(attr);
            }
            radianScale.addKey(position, scale);
        }

        radianScale.sortKeys();
    }
    /**
     * TK-SizeVariationScale keys, read as C1 at Pos with 0 defaults.
     */
    protected static void parseSizeVariationKeys(Element particleElement, Keyframes<Float> sizeVariation) {
        NodeList sizeVariationNodeList = particleElement.getElementsByTagName("TK-SizeVariationScale");
        for (int i = 0; i < sizeVariationNodeList.getLength(); ++i) {
            Element sizeVariationElement = (Element)sizeVariationNodeList.item(i);
            String attr = sizeVariationElement.getAttribute("C1");
            float variation = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                variation = Float.parseFloat(attr);
            }
            attr = sizeVariationElement.getAttribute("Pos");
            float position = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                position = Float.parseFloat(attr);
            }
            sizeVariation.addKey(position, variation);
        }

        sizeVariation.sortKeys();
    }

    protected static void parseEmitIntervalKeys(Element particleElement, Keyframes<Long> emitIntervalTrack) {
        NodeList interNodeList = particleElement.getElementsByTagName("TK-EmitInterval");
        for (int i = 0; i < interNodeList.getLength(); ++i) {
            Element interElement = (Element)interNodeList.item(i);
            String attr = interElement.getAttribute("C1");
            long interValue = 0;
            if (!TextUtils.isEmpty(attr)) {
                // C1 is parsed as a float and then truncated to long, so "33.7" gives an interval
                // of 33.
                interValue = (long)Float.parseFloat(attr);
            }
            attr = interElement.getAttribute("Pos");
            float position = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                position = Float.parseFloat(attr);
            }
            emitIntervalTrack.addKey(position, interValue);
        }

        emitIntervalTrack.sortKeys();
    }
    /**
     * TK-MaxCountScale keys keep C1 as a float; missing values are 0.
     */
    protected static void parseMaxCountKeys(Element particleElement, Keyframes<Float> maxCountTrack) {
        NodeList maxCountNodeList = particleElement.getElementsByTagName("TK-MaxCountScale");
        for (int i = 0; i < maxCountNodeList.getLength(); ++i) {
            Element maxCountElement = (Element)maxCountNodeList.item(i);
            String attr = maxCountElement.getAttribute("C1");
            float maxCount = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                maxCount = Float.parseFloat(attr);
            }
            attr = maxCountElement.getAttribute("Pos");
            float position = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                position = Float.parseFloat(attr);
            }
            maxCountTrack.addKey(position, maxCount);
        }

        maxCountTrack.sortKeys();
    }

    /**
     * TK-LifeScale keys, read as C1 at Pos with 0 defaults.
     */
    protected static void parseLifeKeys(Element particleElement, Keyframes<Float> lifeScale) {
        NodeList lifeNodeList = particleElement.getElementsByTagName("TK-LifeScale");
        for (int i = 0; i < lifeNodeList.getLength(); ++i) {
            Element lifeElement = (Element)lifeNodeList.item(i);
            String attr = lifeElement.getAttribute("C1");
            float lifeScaleValue = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                lifeScaleValue = Float.parseFloat(attr);
            }
            attr = lifeElement.getAttribute("Pos");
            float position = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                position = Float.parseFloat(attr);
            }
            lifeScale.addKey(position, lifeScaleValue);
        }

        lifeScale.sortKeys();
    }

    /**
     * TK-LifeVariationScale keys, same C1 and Pos layout.
     */
    protected static void parseLifeVariationKeys(Element particleElement, Keyframes<Float> lifeVariation) {
        NodeList lifeVariationNodeList = particleElement.getElementsByTagName("TK-LifeVariationScale");
        for (int i = 0; i < lifeVariationNodeList.getLength(); ++i) {
            Element lifeVariationElement = (Element)lifeVariationNodeList.item(i);
            String attr = lifeVariationElement.getAttribute("C1");
            float lifeVariationValue = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                lifeVariationValue = Float.parseFloat(attr);
            }
            attr = lifeVariationElement.getAttribute("Pos");
            float position = 0.0f;
            if (!TextUtils.isEmpty(attr)) {
                position = Float.parseFloat(attr);
            }
            lifeVariation.addKey(position, lifeVariationValue);
        }

        lifeVariation.sortKeys();
    }

 // cancel pending loads and recycle all texture memory resources
    private void recycleResources() {
        for (int count = this.textureResources.size(), i = 0; i < count; ++i) {
            ParticleImage resource = this.textureResources.get(i);
            // cancelled is set while holding the image's lock, and notify wakes one thread waiting
            // on that lock so it can see the cancellation.
            synchronized (resource.lock) {
                resource.cancelled = true;
                resource.lock.notify();
            }
            // The reference is nulled after recycling so the bitmap is neither drawn nor recycled
            // a second time.
            if (resource.bitmap != null) {
                resource.bitmap.recycle();
                resource.bitmap = null;
            }
        }
        this.textureResources.clear();
    }
    /**
     * Settings with defaults that parseConfig overwrites only for the attributes present; the
     * constructor copies them into the system's fields.
     */
    protected static class Config
    {
        public long life;
        public float lifeVariation;
        public long emitInterval;
        public int emitCount;
        public int maxParticles;
        public int zOrder;
        public float speed;
        public List<String> resourceNames;
        public Boolean fileSequence;
        
        public Config() {
            // -1 leaves live particles uncapped; a lifeVariation of 50 becomes a factor of 1.4 in
            // computeMaxCount.
            this.maxParticles = -1;
            this.emitInterval = 100L;
            this.emitCount = 1;
            this.zOrder = 0;
            this.life = 5000L;
            this.lifeVariation = 50.0f;
            this.speed = 1.0f;
            this.resourceNames = new ArrayList<String>();
            // fileSequence chooses the directory scan in loadResources over copying resourceNames,
            // which starts empty.
            this.fileSequence = false;
        }
    }

}
