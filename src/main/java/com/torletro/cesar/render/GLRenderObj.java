package com.torletro.cesar.render;

import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.effects.ExternalTextureHandler;
import com.torletro.cesar.renderengine.RenderListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the render tree: an effect renderer over a time range, fed by decoder textures
 * (inputs) or by the FBO outputs of its children, with sub-children drawn over it into the same
 * target.
 */
public class GLRenderObj {

    /** Where the node draws: the screen, its own FBO (sampled by its parent), or its parent's target. */
    public enum RenderTarget {
        RENDER_TO_SCREEN,
        RENDER_TO_FBO,
        RENDER_TO_PARENT
    }

    public final GLRenderObject fx;
    public final Effect effect;
    public long startTime;
    public long endTime;
    /** The sampler under which the parent reads this node's output. */
    public String samplerName = "u_texture0";
    public RenderTarget renderTarget = RenderTarget.RENDER_TO_SCREEN;
    public final List<ExternalTextureHandler> inputs = new ArrayList<ExternalTextureHandler>();

    final List<GLRenderObj> children = new ArrayList<GLRenderObj>();
    final List<GLRenderObj> subChildren = new ArrayList<GLRenderObj>();
    boolean oesInput = false;
    float progressStart = 0F;
    float progressEnd = 1F;
    RenderListener progressListener;

    /** The node's FBO and its colour texture, made on first use at the render size. */
    int frameBuffer = 0;
    int frameTexture = 0;
    int frameWidth;
    int frameHeight;

    public GLRenderObj(GLRenderObject fx, Effect effect) {
        this.fx = fx;
        this.effect = effect;
    }

    public void addChild(GLRenderObj child) {
        children.add(child);
    }

    public void addSubChild(GLRenderObj child) {
        subChildren.add(child);
    }

    public void setOesInput(boolean oesInput) {
        this.oesInput = oesInput;
    }

    /** Maps the node's time range onto this progress range; (1, 1) pins it at the end. */
    public void setProgressRange(float start, float end) {
        progressStart = start;
        progressEnd = end;
    }

    public void setProgressListener(RenderListener listener) {
        progressListener = listener;
    }

    /** The progress at a time: 0..1 over startTime..endTime, mapped onto the progress range. */
    public float progressAt(long timeUs) {
        float ratio = endTime > startTime ? (float) (timeUs - startTime) / (endTime - startTime) : 0F;
        ratio = Math.max(0F, Math.min(1F, ratio));
        return progressStart + (progressEnd - progressStart) * ratio;
    }
}
