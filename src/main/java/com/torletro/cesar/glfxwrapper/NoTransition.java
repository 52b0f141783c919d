/*
 * Draws a single quad at the crop rectangle, without rotation; with no overrides, drawing is left
 * entirely to the base render object.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.render.GLRenderObject;
import com.torletro.cesar.render.Quad;

import java.util.Map;

public class NoTransition extends GLRenderObject {

    public NoTransition(Map<String, Object> mapInfo) {
        super(mapInfo);
        mGLShapeList.add(new Quad.Builder()
            .setBounds(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
            .build());
    }

}
