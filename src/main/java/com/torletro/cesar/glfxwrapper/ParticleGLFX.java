package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.particle.ParticleFx;
import com.torletro.cesar.particle.ParticleSystem;
import com.torletro.cesar.particle.ParticleSystem2;
import com.torletro.cesar.render.GLRenderObj;
import com.torletro.cesar.render.GLRenderObject;

import java.util.Map;

/**
 * Draws the particle groups of a ParticleFx (a template cut) into its target. The groups build
 * their GL objects on the first draw after their resources were loaded (ParticleSystem2.start).
 */
public class ParticleGLFX extends GLRenderObject {

    protected final ParticleSystem2 system;

    public ParticleGLFX(Map<String, Object> mapInfo) {
        super(mapInfo);
        system = ((ParticleFx) mGLFX).group;
    }

    @Override
    protected void buildProgram() {
        // Each group links its own program in initGl.
    }

    @Override
    protected void releaseProgram() {
        for (ParticleSystem group : system.particleGroups) {
            group.releaseGl();
        }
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
        system.reset();
    }
}
