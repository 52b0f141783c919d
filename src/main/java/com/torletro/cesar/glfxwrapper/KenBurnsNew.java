/*
 * Pans and zooms one quad from a begin rectangle to an end rectangle over a time span. The
 * constructor turns each rectangle, given in 0 to 1 coordinates, into a scale and a centring
 * offset. prepare then interpolates both linearly by how far timeUs lies between startTime and
 * endTime, and writes the resulting model matrix onto the quad before drawing.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.Matrix;

import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.render.GLRenderObject;
import com.torletro.cesar.render.Quad;

import java.util.Map;

public class KenBurnsNew extends GLRenderObject {

    /**
     * Rebuilt on each prepare and handed to the first shape.
     */
    protected float[] mModelMatrix = new float[16];

    float mfBeginScale = 1.0f;
    float mfEndScale;
    float mfBeginOffsetX;
    float mfBeginOffsetY;
    float mfEndOffsetX;
    float mfEndOffsetY;

    public KenBurnsNew(Map<String, Object> renderObjInfo) {
        super(renderObjInfo);

        // Scale is the inverse of the larger side of the begin/end rect;
        // offset moves the rect center to the view center.

        mfBeginScale = ((FloatParameter) mGLFX.getParameter("beginRight")).value[0] - ((FloatParameter) mGLFX.getParameter("beginLeft")).value[0];
        // The larger of width and height decides the zoom, so the whole rectangle fits: a 0.5 by
        // 0.25 rectangle gives scale 1 / 0.5 = 2.
        mfBeginScale = Math.max(mfBeginScale, ((FloatParameter) mGLFX.getParameter("beginBottom")).value[0] - ((FloatParameter) mGLFX.getParameter("beginTop")).value[0]);
        mfBeginScale = 1 / mfBeginScale;
        mfEndScale = ((FloatParameter) mGLFX.getParameter("endRight")).value[0] - ((FloatParameter) mGLFX.getParameter("endLeft")).value[0];
        mfEndScale = Math.max(mfEndScale, ((FloatParameter) mGLFX.getParameter("endBottom")).value[0] - ((FloatParameter) mGLFX.getParameter("endTop")).value[0]);
        mfEndScale = 1 / mfEndScale;
        mfBeginOffsetX = (((FloatParameter) mGLFX.getParameter("beginLeft")).value[0] + ((FloatParameter) mGLFX.getParameter("beginRight")).value[0]) / 2;
        // Distance from the rectangle centre to 0.5, doubled and multiplied by the scale; e.g.
        // left 0 and right 0.5 at scale 2 give centre 0.25 and offset (0.5 - 0.25) * 2 * 2 = 1.0.
        mfBeginOffsetX = (0.5f - mfBeginOffsetX) * mfBeginScale * 2;
        mfBeginOffsetY = (((FloatParameter) mGLFX.getParameter("beginTop")).value[0] + ((FloatParameter) mGLFX.getParameter("beginBottom")).value[0]) / 2;
        // Y uses the same formula negated, so top 0 and bottom 0.5 at scale 2 give offset -1.0.
        mfBeginOffsetY = -(0.5f - mfBeginOffsetY) * mfBeginScale * 2;
        mfEndOffsetX = (((FloatParameter) mGLFX.getParameter("endLeft")).value[0] + ((FloatParameter) mGLFX.getParameter("endRight")).value[0]) / 2;
        mfEndOffsetX = (0.5f - mfEndOffsetX) * mfEndScale * 2;
        mfEndOffsetY = (((FloatParameter) mGLFX.getParameter("endTop")).value[0] + ((FloatParameter) mGLFX.getParameter("endBottom")).value[0]) / 2;
        mfEndOffsetY = -(0.5f - mfEndOffsetY) * mfEndScale * 2;

        mGLShapeList.add(new Quad.Builder()
            .setBounds(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
            .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
            .build());
    }

    @Override
    public void prepare(Map<String, Object> renderObjMap) {
        super.prepare(renderObjMap);

        float fMatrixTransformRatio;

        long startTime = (long)renderObjMap.get("startTime");
        long endTime = (long)renderObjMap.get("endTime");
        long srcTimeUs = (long)renderObjMap.get("timeUs");
        // The float cast makes this a fractional ratio: start 0, end 2000000 and time 500000 give
        // 0.25. Times outside the span give ratios below 0 or above 1 and extrapolate.
        fMatrixTransformRatio = (float)(srcTimeUs - startTime) / (endTime - startTime);

        // Linear interpolation from begin to end; with begin scale 1, end scale 2 and ratio 0.25,
        // the scale is 1.25.
        float fScaleInc = mfBeginScale + (mfEndScale - mfBeginScale) * fMatrixTransformRatio;
        float fOffsetXInc = mfBeginOffsetX + (mfEndOffsetX - mfBeginOffsetX) * fMatrixTransformRatio;
        float fOffsetYInc = mfBeginOffsetY + (mfEndOffsetY - mfBeginOffsetY) * fMatrixTransformRatio;

        // Prepare model matrix.
        Matrix.setIdentityM(mModelMatrix, 0);
        // translateM then scaleM leaves translation times scale, so vertices are scaled about the
        // origin first and then shifted by the offset.
        Matrix.translateM(mModelMatrix, 0, fOffsetXInc, fOffsetYInc, 0.0f);
        Matrix.scaleM(mModelMatrix, 0, fScaleInc, fScaleInc, 1.0f);

        // Only the first shape receives the matrix; the constructor adds exactly one.
        mGLShapeList.get(0).setModelMatrix(mModelMatrix);
    }

}
