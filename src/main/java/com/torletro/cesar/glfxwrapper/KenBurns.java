/*
 * Draws one crop-rectangle quad, without rotation, through the program-based render path, using
 * the "vertex" and "fragment" shader sources. The constructor also registers a float parameter
 * bound to the shader uniform fProgress with linear interpolation. The shader can then be driven
 * by a progress value through the same parameter set as the other effect parameters.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.ShaderParameter;
import com.torletro.cesar.render.GLProgramRenderObject;
import com.torletro.cesar.render.Quad;

import java.util.Map;

public class KenBurns extends GLProgramRenderObject {

    public KenBurns(Map<String, Object> renderObjInfo) {
        super(renderObjInfo);
        mGLShapeList.add(new Quad.Builder()
            .setBounds(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
            .build());
        // for uniform fProgress
        FloatParameter progressParameter = new FloatParameter(1.0f, 0.0f, 0.0f);
        progressParameter.setMode(ShaderParameter.ParamMode.MODE_UNIFORM);
        progressParameter.setUniformName("fProgress");
        progressParameter.setLabel("Progress");
        progressParameter.setInterpolation(ShaderParameter.InterpolationType.LINEAR.toString());
        mGLFX.addParameter(progressParameter);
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
