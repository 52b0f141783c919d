package com.torletro.cesar.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.effects.ShaderParameter;
import com.torletro.cesar.effects.UniformBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An effect renderer: draws its shapes with the effect's program ("vertex" and "fragment" in the
 * effect's asset directory) and parameters. Built by GlRenderer.create with the map
 * {"effect": Effect}; everything GL happens on the render thread.
 */
public class GLRenderObject extends RenderObject implements ShapeContainer {
    private static final String TAG = "GLRenderObject";

    protected final Effect mGLFX;
    protected final List<GLShape> mGLShapeList = new ArrayList<GLShape>();
    /** Uniform handlers of the effect parameters, each with its parameter. */
    protected final Map<UniformBinding, ShaderParameter> mHandlerMap = new HashMap<UniformBinding, ShaderParameter>();
    protected int mProgramObject = -1;
    protected int mOutFBObj = 0;
    protected int mOutFBTexID = 0;

    /** The framebuffer that stands for the screen (0, or the portrait renderer's own). */
    int primaryFramebuffer = 0;
    /** The input is an external (OES) texture, so the fragment shader samples samplerExternalOES. */
    boolean oesInput = false;
    private boolean initialized = false;

    public GLRenderObject(Map<String, Object> mapInfo) {
        mGLFX = (Effect) mapInfo.get("effect");
    }

    public ShapeContainer asShapeModifier() {
        return this;
    }

    @Override
    public void addShape(GLShape shape) {
        mGLShapeList.add(shape);
    }

    @Override
    public int shapeCount() {
        return mGLShapeList.size();
    }

    @Override
    public GLShape shapeAt(int index) {
        return mGLShapeList.get(index);
    }

    /** Builds the program and the parameter handlers; again when the kind of input changed. */
    final void init(boolean oes) {
        if (initialized && oes == oesInput) {
            return;
        }
        release();
        oesInput = oes;
        buildProgram();
        initHandler(false);
        initialized = true;
    }

    final void release() {
        if (!initialized) {
            return;
        }
        releaseParameterHandler();
        releaseProgram();
        initialized = false;
    }

    protected void buildProgram() {
        mProgramObject = loadProgram("vertex", "fragment");
    }

    protected void releaseProgram() {
        if (mProgramObject != -1) {
            GLES20.glDeleteProgram(mProgramObject);
            mProgramObject = -1;
        }
    }

    /** Links the two shader sources of the effect; -1 when a source is missing or fails. */
    protected final int loadProgram(String vertexName, String fragmentName) {
        String vertex = mGLFX.resolvePath(vertexName);
        String fragment = mGLFX.resolvePath(fragmentName);
        // The asset reader gives an empty text for a missing file.
        if (TextUtils.isEmpty(vertex) || TextUtils.isEmpty(fragment)) {
            Log.e(TAG, "Missing shader " + vertexName + "/" + fragmentName + " of " + mGLFX.resourceName);
            return -1;
        }
        if (oesInput) {
            fragment = "#extension GL_OES_EGL_image_external : require\n" + fragment.replace("sampler2D", "samplerExternalOES");
        }
        return GLDebug.createProgram(vertex, fragment);
    }

    protected void initHandler(boolean isSrgb) {
        for (String key : mGLFX.getParameterNames()) {
            ShaderParameter parameter = mGLFX.getParameter(key);
            UniformBinding handler = parameter.createHandler();
            if (handler != null) {
                handler.initialize(isSrgb);
                mHandlerMap.put(handler, parameter);
            }
        }
    }

    protected void releaseParameterHandler() {
        for (UniformBinding handler : mHandlerMap.keySet()) {
            handler.release();
        }
        mHandlerMap.clear();
    }

    /** Moves the parameter handlers to the node's progress ("progress", 0..1). */
    public void prepare(Map<String, Object> renderObjMap) {
        float progress = (Float) renderObjMap.get("progress");
        for (UniformBinding handler : mHandlerMap.keySet()) {
            handler.update(progress);
        }
    }

    public void drawRenderObj(Map<String, Object> mapInfo) {
        if (mProgramObject == -1)
            return;
        drawShapes(mapInfo, mProgramObject, 0);
    }

    /** Binds the target, program, handlers, input textures and matrices, then draws the shapes from firstShape on. */
    protected final void drawShapes(Map<String, Object> mapInfo, int program, int firstShape) {
        boolean isRenderToFrameBuffer = (Boolean) mapInfo.get("renderToFBO");
        String[] oesNames = (String[]) mapInfo.get("oesNameList");
        int[] oesTexIds = (int[]) mapInfo.get("oesTexIDList");
        String[] texNames = (String[]) mapInfo.get("fboNameList");
        int[] texIds = (int[]) mapInfo.get("fboTexIDList");
        String mode = (String) mapInfo.get("renderMode");

        if (mode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0f, 0f, 0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (mode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
        }
        GLDebug.checkGlStatus(0);
        GLES20.glUseProgram(program);
        GLDebug.checkGlError("glUseProgram " + program);
        for (UniformBinding handler : mHandlerMap.keySet()) {
            handler.bind(program);
        }
        for (int i = 0; i < oesNames.length && i < oesTexIds.length; i++) {
            attachOESTex(program, oesNames[i], oesTexIds[i]);
        }
        for (int i = 0; i < texNames.length && i < texIds.length; i++) {
            attach2DTex(program, texNames[i], texIds[i]);
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_PMatrix"), 1, false, (float[]) mapInfo.get("projectionMatrix"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_VMatrix"), 1, false, (float[]) mapInfo.get("viewMatrix"), 0);
        for (int i = firstShape; i < mGLShapeList.size(); i++) {
            mGLShapeList.get(i).draw(program, isRenderToFrameBuffer);
            GLDebug.checkGlError("draw shape");
        }
    }

    /** Texture units are handed out in attach order from 1 (parameter textures keep unit 0); reset for each draw. */
    int unit = 0;

    protected void attachOESTex(int program, String name, int texture) {
        attachTex(program, name, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
    }

    protected void attach2DTex(int program, String name, int texture) {
        attachTex(program, name, GLES20.GL_TEXTURE_2D, texture);
    }

    private void attachTex(int program, String name, int target, int texture) {
        // Units start at 1 so a parameter texture bound to unit 0 stays in place.
        int textureUnit = ++unit;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), textureUnit);
        GLDebug.checkGlError("attach texture " + name);
    }

    protected void bindFrameBuffer(int frameBuffer, int texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        GLDebug.checkGlError("bindFrameBuffer " + frameBuffer);
    }

    protected void bindPrimaryFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, primaryFramebuffer);
    }

    protected void debugLog(String message) {
        Log.d(getClass().getSimpleName(), message);
    }
}
