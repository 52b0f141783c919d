/*
 * Draws one quad through the program-based render path; it is placed at the crop rectangle and
 * rotated by the three rotate angles. The program is built from the "vertex" and "fragment" shader
 * sources, and zero is passed for both extra arguments of the base rendering.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.render.GLProgramRenderObject;
import com.torletro.cesar.render.Quad;

import java.util.Map;

public class Rotation extends GLProgramRenderObject {

    public Rotation(Map<String, Object> mapInfo) {
        super(mapInfo);
        mGLShapeList.add(new Quad.Builder()
            .setBounds(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
            .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
            .build());
    }

    @Override
    protected void buildPrograms() {
        buildPrograms(new ShaderSources("vertex", "fragment"));
    }

    @Override
    protected void rendering(Map<String, Object> mapInfo) {
        rendering(mapInfo, 0, 0);
    }

}
