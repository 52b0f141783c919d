/*
 * Computes, in prepare, one model matrix and an opacity from the effect's keyframe lists at the
 * current progress, keeps them in fields and applies them in drawRenderObj, so prepare has to run
 * before each draw. The single quad is built once in the constructor from the crop and rotation
 * parameters, and prepare replaces its model matrix every frame.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.Keyframe;
import com.torletro.cesar.effects.KeyframeList;
import com.torletro.cesar.render.GLRenderObject;
import com.torletro.cesar.render.Quad;

import java.util.Map;

/**
 * Picture in picture: draws the cut's quad at the position (centre, 0..1 of the view), size
 * (0..1 of the view), rotation (degrees) and opacity (uniform u_opacity) its keyframe lists give
 * for the node's progress, mirrored when flipHorizontal is set, then turned by the cut's rotation.
 */
public class PInPEffect extends GLRenderObject {

    private final float[] mModelMatrix = new float[16];
    private float mOpacity = 1.0f;

    public PInPEffect(Map<String, Object> mapInfo) {
        super(mapInfo);
        mGLShapeList.add(new Quad.Builder()
            .setBounds(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
            .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
            .build());
    }

    @Override
    public void prepare(Map<String, Object> renderObjMap) {
        super.prepare(renderObjMap);
        float progress = (Float) renderObjMap.get("progress");
        Keyframe position = valueAt("positionList", progress);
        Keyframe scale = valueAt("scaleList", progress);
        Keyframe rotation = valueAt("rotateList", progress);
        Keyframe opacity = valueAt("opacityList", progress);
        FloatParameter flip = (FloatParameter) mGLFX.getParameter("flipHorizontal");

        // Android Matrix calls post-multiply, so on the vertices the cut's rotations act first,
        // then the mirror, the scale, the keyframe rotation and last the translation.
        Matrix.setIdentityM(mModelMatrix, 0);
        if (position != null) {
            // Maps the 0..1 centre, y pointing down, to the -1..1 range with y pointing up:
            // position (0.25, 0.25) becomes a translation of (-0.5, 0.5).
            Matrix.translateM(mModelMatrix, 0, position.x * 2 - 1, 1 - position.y * 2, 0);
        }
        if (rotation != null) {
            // Only the x of the rotation keyframe is used, as degrees around the z axis.
            Matrix.rotateM(mModelMatrix, 0, rotation.x, 0, 0, 1);
        }
        if (scale != null) {
            Matrix.scaleM(mModelMatrix, 0, scale.x, scale.y, 1);
        }
        // Any non-zero first value of flipHorizontal mirrors the quad across the vertical axis.
        if (flip != null && flip.value[0] != 0) {
            Matrix.scaleM(mModelMatrix, 0, -1, 1, 1);
        }
        // The cut's own rotation (orientation and user rotation), as Quad.Builder applies it.
        rotate("rotateAngleX", 1, 0, 0);
        rotate("rotateAngleY", 0, 1, 0);
        rotate("rotateAngleZ", 0, 0, 1);
        // Without an opacity list the quad is drawn fully opaque.
        mOpacity = opacity != null ? opacity.x : 1.0f;
        mGLShapeList.get(0).setModelMatrix(mModelMatrix);
    }

    private void rotate(String label, float x, float y, float z) {
        FloatParameter angle = (FloatParameter) mGLFX.getParameter(label);
        if (angle != null) {
            Matrix.rotateM(mModelMatrix, 0, angle.value[0], x, y, z);
        }
    }

    /**
     * Returns null when the list parameter is absent, and prepare then leaves that transform out.
     */
    private Keyframe valueAt(String label, float progress) {
        KeyframeList list = (KeyframeList) mGLFX.getParameter(label);
        return list != null ? list.valueAt(progress) : null;
    }

    @Override
    public void drawRenderObj(Map<String, Object> mapInfo) {
        if (mProgramObject == -1)
            return;
        // The program has to be in use before u_opacity is set, since glUniform writes to the
        // current program.
        GLES20.glUseProgram(mProgramObject);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgramObject, "u_opacity"), mOpacity);
        super.drawRenderObj(mapInfo);
    }
}
