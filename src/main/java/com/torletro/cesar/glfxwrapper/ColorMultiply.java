/*
 * Draws each of its shapes with its own texture binding and a colour uniform taken from the colour
 * parameter with the same index. initHandler builds the list of texture bindings from default-mode
 * parameters whose names contain "texture". drawRenderObj walks that list in step with the shape
 * list, and releaseParameterHandler releases and empties it. The i-th binding goes with the i-th
 * shape, so the order of parameter names sets the pairing.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.effects.ColorParameter;
import com.torletro.cesar.effects.ShaderParameter;
import com.torletro.cesar.effects.UniformBinding;
import com.torletro.cesar.render.GLDebug;
import com.torletro.cesar.render.GLRenderObject;
import com.torletro.cesar.render.GLRenderObj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ColorMultiply extends GLRenderObject {
	
	/**
	 * Texture bindings in the order they were created; entry i is bound just before shape i is
	 * drawn.
	 */
	private final List<UniformBinding> mGLSLHandlers = new ArrayList<UniformBinding>();

    public ColorMultiply(Map<String, Object> mapInfo) {
        super(mapInfo);
    }
    
    @Override
    protected void initHandler(boolean isSrgb) {
        if (!mHandlerMap.isEmpty()) {
            debugLog("initHandler: already init");
            return;
        }
        
        debugLog("initHandler:");
        // Each parameter in default mode gets a binding initialised for the given sRGB setting;
        // only bindings whose key contains "texture" are kept in mGLSLHandlers.
        for (String key : mGLFX.getParameterNames()) {
            debugLog("initHandler: key=" + key);
            
            ShaderParameter parameter = mGLFX.getParameter(key);
			if (parameter.getMode() == ShaderParameter.ParamMode.MODE_DEFAULT) {
				UniformBinding handler = parameter.createHandler();
				if (null != handler) {
					handler.initialize(isSrgb);
					if (key.contains("texture"))
						mGLSLHandlers.add(handler);
					}
				}
        }
    }
    
    @Override
    protected void releaseParameterHandler(){
        // Both collections are released and then cleared, so a later initHandler starts from empty
        // lists.
        for (UniformBinding handler : mHandlerMap.keySet()) {
            handler.release();
        }
        mHandlerMap.clear();
		for (UniformBinding handler : mGLSLHandlers) {
			handler.release();
		}
		mGLSLHandlers.clear();
    }

	/**
	 * Does nothing and does not call the base prepare, so no preparation runs before drawing.
	 */
	@Override
	public void prepare(Map<String, Object> renderObjMap) {}
    
    @Override
    public void drawRenderObj(Map<String, Object> mapInfo) {
        // No texture arrays are read from mapInfo; textures come only from the stored bindings.
        boolean isRenderToFrameBuffer = (Boolean) mapInfo.get("renderToFBO");
        float[] projectionMatrix = (float[]) mapInfo.get("projectionMatrix");
        float[] viewMatrix = (float[]) mapInfo.get("viewMatrix");
        String mode = (String) mapInfo.get("renderMode");
        
        if (mProgramObject == -1)
            return;
        
        if (mode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            // glClearColor must set before glClear
            GLES20.glClearColor(0f, 0f, 0f, 1.0f);
            // Clear the rendering surface.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (mode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            GLDebug.checkGlError("glBindFramebuffer:0");
        }
        GLDebug.checkGlStatus(0);
        
        // Add program to OpenGL environment
        GLES20.glUseProgram(mProgramObject);
        GLDebug.checkGlError("glUseProgram: obj.getProgramObject="
            + mProgramObject);

            int pMatrixHandle = GLES20.glGetUniformLocation(mProgramObject,
                    "u_PMatrix");
            GLDebug.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(pMatrixHandle, 1, false, projectionMatrix, 0);
            GLDebug.checkGlError("glUniformMatrix4fv");
            
            int vMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLDebug.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(vMatrixHandle, 1, false, viewMatrix, 0);
            GLDebug.checkGlError("glUniformMatrix4fv");
		// The location is fetched once and reused for every shape, each shape overwriting the
		// previous colour before its own draw.
		int textColorHandle = GLES20.glGetUniformLocation(mProgramObject, "u_textColor");
		Iterator<UniformBinding> iter = mGLSLHandlers.iterator();

		// setup colors.
        for (int i = 0; i < mGLShapeList.size(); i++) {
			// Needs at least as many texture bindings as shapes; otherwise next throws
			// NoSuchElementException.
			iter.next().bind(mProgramObject);
			ColorParameter color = (ColorParameter) mGLFX.getParameter("textColor" + i);
			// Colour channels stored as 0 to 255 are scaled into 0 to 1, e.g. a red of 255 becomes
			// 1.0 and 128 becomes about 0.502.
			GLES20.glUniform4f(textColorHandle, (float) color.red[0] / 255.0f, (float) color.green[0] / 255.0f, (float) color.blue[0] / 255.0f, (float) color.alpha[0] / 255.0f);
			mGLShapeList.get(i).draw(mProgramObject, isRenderToFrameBuffer);
			GLDebug.checkGlStatus(0);
            GLDebug.checkGlError("draw shape:");
        }

		// Flushes the queued draw commands to GL after the last shape.
		GLES20.glFlush();
    }


}
