package com.torletro.cesar.render;

import android.opengl.GLES20;
import android.util.Log;

import com.torletro.cesar.effects.TextureHandlerPool;
import com.torletro.cesar.errors.GlErrorException;

/**
 * The default renderer: GlRenderer that checks the GL error state after every node it draws.
 * Also holds the GL checks and the program builder used by the effect renderers.
 */
public class GLDebug extends GlRenderer {
    private static final String TAG = "GLDebug";

    public GLDebug(TextureHandlerPool pool) {
        super(pool);
    }

    @Override
    protected void drawNode(GLRenderObj node, long timeUs, int primary, int width, int height) {
        super.drawNode(node, timeUs, primary, width, height);
        checkGlError("draw " + node.effect.resourceName);
    }

    /** Throws GlErrorException when GL has an error pending (possibly from an earlier call than op). */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            throw new GlErrorException(op, error);
        }
    }

    /** Throws GlErrorException when the bound framebuffer (tagged for the message) is incomplete. */
    public static void checkGlStatus(int framebuffer) {
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new GlErrorException("framebuffer " + framebuffer + " incomplete", status);
        }
    }

    /** Compiles and links the two shaders; -1 when either fails. */
    static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertex == 0 || fragment == 0) {
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return -1;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return -1;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
