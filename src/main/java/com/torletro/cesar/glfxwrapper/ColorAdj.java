/*
 * Applies brightness, contrast and saturation to a quad drawn with the inherited shader program.
 * prepare reads the three effect parameters into fields, turning saturation from a float factor
 * into an integer percentage. drawRenderObj later uploads those fields as int uniforms, together
 * with the input textures, camera matrices and uniform bindings. prepare must therefore run before
 * drawRenderObj for current values to reach the shader; until then the constructor defaults are
 * sent.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.IntParameter;
import com.torletro.cesar.effects.UniformBinding;
import com.torletro.cesar.render.GLDebug;
import com.torletro.cesar.render.GLRenderObject;
import com.torletro.cesar.render.GLRenderObj;
import com.torletro.cesar.render.GLShape;
import com.torletro.cesar.render.Quad;

import java.util.Map;

public class ColorAdj extends GLRenderObject {

    private static final String DEBUG_TAG = ColorAdj.class.getName();
    private static final boolean ENABLE_DEBUG_LOG = false;

    protected static void debugLog(String tag, Object ... args) {
    }

    /**
     * Values last read in prepare and uploaded as integer uniforms on each draw; saturation is a
     * percentage, so 100 stands for a factor of 1.0.
     */
    int mnBrightness;
    int mnContrast;
    int mnSaturation;

    public ColorAdj(Map<String, Object> mapInfo) {
        super(mapInfo);
        
        // One quad is the only shape this object draws; it is placed at the crop rectangle and
        // rotated by the three rotate angles.
        mGLShapeList.add(new Quad.Builder()
            .setBounds(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
            .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
            .build());
        
        // These defaults hold until prepare first runs: no brightness or contrast change, and
        // saturation at 100 percent.
        mnBrightness = 0;
        mnContrast = 0;
        mnSaturation = 100;
    }
    
    @Override
    public void drawRenderObj(Map<String, Object> mapInfo) {
        // Every key read here must be present; a missing renderToFBO unboxes null and throws, and
        // a missing renderMode fails at the equals call below.
        boolean isRenderToFrameBuffer = (Boolean) mapInfo.get("renderToFBO");
        String[] oesNames = (String[]) mapInfo.get("oesNameList");
        int[] oesTexIds = (int[]) mapInfo.get("oesTexIDList");
        String[] texNames = (String[]) mapInfo.get("fboNameList");
        int[] texIds = (int[]) mapInfo.get("fboTexIDList");
        float[] projectionMatrix = (float[]) mapInfo.get("projectionMatrix");
        float[] viewMatrix = (float[]) mapInfo.get("viewMatrix");
        String mode = (String) mapInfo.get("renderMode");
        
        // With no linked program, nothing is bound, cleared or drawn.
        if (mProgramObject == -1)
            return;
        
        // Only the offscreen target is cleared to opaque black; a mode matching neither name binds
        // no framebuffer and draws into whichever one is current.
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
        
        // Bindings are applied after glUseProgram because glUniform calls act on the program
        // currently in use.
        for (UniformBinding handler : mHandlerMap.keySet()) {
            handler.bind(mProgramObject);
            
            GLDebug.checkGlError("Handler doWork");
        }
        
        // Names and ids are paired by index and the loop stops at the shorter array, so any extra
        // name or id is ignored.
        for (int i = 0; i < oesNames.length && i < oesTexIds.length; i++) {
            attachOESTex(mProgramObject,
                oesNames[i], oesTexIds[i]);
        }
        
        for (int i = 0; i < texNames.length && i < texIds.length; i++) {
            attach2DTex(mProgramObject,
                texNames[i], texIds[i]);
        }
        
            // Both matrix locations are looked up on every draw; if the shader lacks one, the
            // location is -1 and GL ignores that upload.
            int pMatrixHandle = GLES20.glGetUniformLocation(mProgramObject,
                    "u_PMatrix");
            GLDebug.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(pMatrixHandle, 1, false, projectionMatrix, 0);
            GLDebug.checkGlError("glUniformMatrix4fv");
            
            int vMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLDebug.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(vMatrixHandle, 1, false, viewMatrix, 0);
            GLDebug.checkGlError("glUniformMatrix4fv");
        
        // These int uploads also rely on the program made current by glUseProgram above.
        uploadInt("u_brightness",
            mnBrightness);
        uploadInt("u_contrast",
            mnContrast);
        uploadInt("u_saturation",
            mnSaturation);
        
        // Shapes are drawn only after all uniform and texture setup, so each one sees this frame's
        // values.
        for (GLShape shape : mGLShapeList) {
            shape.draw(mProgramObject,
                isRenderToFrameBuffer);
            GLDebug.checkGlError("draw shape:");
        }
        
    } // end drawRenderObj
    
    /**
     * Looks up the location by name on each call and sets a single int; a name absent from the
     * shader gives location -1, which glUniform1i ignores.
     */
    private void uploadInt(String strLoc, int value) {
        int loc = GLES20.glGetUniformLocation(mProgramObject,
            strLoc);
        GLDebug.checkGlError("glGetUniformLocation");
        GLES20.glUniform1i(loc, value);
        GLDebug.checkGlError("glUniform1i");
    }

    @Override
    public void prepare(Map<String, Object> renderObjMap) {
        // Base preparation runs first, then the current parameter values are copied. Each
        // parameter must be of the cast type or a ClassCastException is thrown, and only element 0
        // of its value array is used.
        super.prepare(renderObjMap);

        IntParameter intParam = (IntParameter) mGLFX.getParameter("IDS_Co_Param_Brightness_Name");
        mnBrightness = intParam.value[0];
        intParam = (IntParameter) mGLFX.getParameter("IDS_Co_Param_Contrast_Name");
        mnContrast = intParam.value[0];
        FloatParameter floatParam = (FloatParameter) mGLFX.getParameter("IDS_Co_Param_Saturation_Name");
        // The float is scaled to a percentage and truncated toward zero, e.g. 1.0 gives 100 and
        // 0.755 gives 75.
        mnSaturation = (int)(floatParam.value[0] * 100);
        debugLog("ColorAdj(" + hashCode() + ").Prepare(), brightness " + mnBrightness + ", contrast " + mnContrast + ", saturation " + mnSaturation);
    }
    
} // end ColorAdj
