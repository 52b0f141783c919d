package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.util.Log;

import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.particle.Emitter;
import com.torletro.cesar.particle.ParticleFx;
import com.torletro.cesar.particle.ParticleSystem;
import com.torletro.cesar.particle.ParticleSystem2;
import com.torletro.cesar.render.GLRenderObj;
import com.torletro.cesar.render.GLRenderObject;
import com.torletro.cesar.timeline.TemplateLoader;
import com.torletro.util.IoUtils;
import com.valmedex.actionvideo.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Draws the particle groups of a particle system into its target: those of a ParticleFx (a
 * template cut, whose clock the cache drives), or, for an effect such as ParticleSnow, those of the
 * template "template.xml" in the effect's asset directory, on the node's own clock. The groups
 * build their GL objects on the first draw after their resources were loaded
 * (ParticleSystem2.start).
 */
public class ParticleGLFX extends GLRenderObject {

    protected final ParticleSystem2 system;
    /** The template is the effect's own: this object starts its decoding and drives its clock. */
    private final boolean ownClock;

    public ParticleGLFX(Map<String, Object> mapInfo) {
        super(mapInfo);
        ownClock = !(mGLFX instanceof ParticleFx);
        if (ownClock) {
            TemplateLoader template = new TemplateLoader();
            template.setPath(copyAssets(mGLFX) + "/template.xml");
            system = template.context;
        } else {
            system = ((ParticleFx) mGLFX).system;
        }
    }

    /** The template reads files, so the effect's asset directory is copied to the cache first. */
    private static String copyAssets(Effect effect) {
        File dir = new File(App.getAppContext().getCacheDir(), effect.directory);
        dir.mkdirs();
        byte[] buffer = new byte[8192];
        try {
            for (String name : effect.resources.getAssets().list(effect.directory)) {
                InputStream in = effect.resources.getAssets().open(effect.directory + "/" + name);
                OutputStream out = new FileOutputStream(new File(dir, name));
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                IoUtils.closeQuietly(in);
                IoUtils.closeQuietly(out);
            }
        } catch (IOException e) {
            Log.e("ParticleGLFX", "copyAssets " + effect.directory, e);
        }
        return dir.getPath();
    }

    /** Each group links its own program in initGl; an own template starts decoding here. */
    @Override
    protected void buildProgram() {
        if (ownClock && system.decodeThread == null) {
            system.decodeThread = new Thread(new ParticleSystem2.DecodingRunnable(system));
            system.decodeThread.start();
            system.start();
        }
    }

    @Override
    protected void releaseProgram() {
        for (ParticleSystem group : system.particleGroups) {
            group.releaseGl();
        }
        if (ownClock) {
            synchronized (system.pendingLock) {
                system.stopRequested = true;
                system.pendingLock.notifyAll();
            }
        }
    }

    @Override
    public void prepare(Map<String, Object> renderObjMap) {
        super.prepare(renderObjMap);
        if (!ownClock)
            return;
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        for (Emitter emitter : system.emitters) {
            emitter.setSize(viewport[2], viewport[3]);
        }
        for (ParticleSystem group : system.particleGroups) {
            group.setViewSize(viewport[2], viewport[3]);
        }
        system.durationMs = ((Long) renderObjMap.get("endTime") - (Long) renderObjMap.get("startTime")) / 1000L;
        system.update((Long) renderObjMap.get("timeUs"));
    }

    @Override
    public void drawRenderObj(Map<String, Object> mapInfo) {
        if (system.pendingImages == null)
            return;
        String mode = (String) mapInfo.get("renderMode");
        if (mode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
        } else if (mode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
        }
        for (ParticleSystem group : system.particleGroups) {
            group.initGl();
        }
        system.draw();
    }
}
