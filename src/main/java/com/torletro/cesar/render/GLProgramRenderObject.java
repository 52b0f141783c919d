package com.torletro.cesar.render;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An effect renderer that names its own shader sources (buildPrograms) and draws in rendering.
 */
public abstract class GLProgramRenderObject extends GLRenderObject {

    /** The names of a vertex and a fragment shader file in the effect's asset directory. */
    public static class ShaderSources {
        final String vertexName;
        final String fragmentName;

        public ShaderSources(String vertexName, String fragmentName) {
            this.vertexName = vertexName;
            this.fragmentName = fragmentName;
        }
    }

    /** The linked programs in build order; the first is mProgramObject. */
    protected final List<Integer> mPrograms = new ArrayList<Integer>();

    public GLProgramRenderObject(Map<String, Object> mapInfo) {
        super(mapInfo);
    }

    @Override
    protected final void buildProgram() {
        buildPrograms();
    }

    protected abstract void buildPrograms();

    protected void buildPrograms(ShaderSources sources) {
        int program = loadProgram(sources.vertexName, sources.fragmentName);
        mPrograms.add(program);
        mProgramObject = mPrograms.get(0);
    }

    @Override
    protected void releaseProgram() {
        for (int program : mPrograms) {
            if (program != -1) {
                GLES20.glDeleteProgram(program);
            }
        }
        mPrograms.clear();
        mProgramObject = -1;
    }

    @Override
    public void drawRenderObj(Map<String, Object> mapInfo) {
        if (mProgramObject == -1)
            return;
        rendering(mapInfo);
    }

    protected abstract void rendering(Map<String, Object> mapInfo);

    /** Draws the shapes from firstShape on with the program built at programIndex. */
    protected void rendering(Map<String, Object> mapInfo, int programIndex, int firstShape) {
        int program = mPrograms.get(programIndex);
        if (program != -1) {
            drawShapes(mapInfo, program, firstShape);
        }
    }
}
