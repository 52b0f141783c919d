/*
 * Sets up an OpenGL ES 2.0 program that draws a 2D texture onto a quad covering the whole
 * viewport. The quad's texture coordinates are laid out crosswise to its positions. The
 * constructor fills a direct float buffer with interleaved vertex data, compiles both shaders
 * through loadShader, links them and looks up the two attribute locations. Any failure throws a
 * RuntimeException. It must run on a thread with a current GL context, and it leaves the program
 * id, attribute locations, buffer and size in package-visible fields.
 */
package com.torletro.cesar.render;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class FrameRotate {
    private static final String TAG = "FrameRotate";

    FloatBuffer vertexBuffer;
    /**
     * Each row is one vertex of five floats, a 20-byte stride. u follows y and v follows negated
     * x, so u = (y+1)/2 and v = (1-x)/2; for example, position (1,-1) samples (0,0).
     */
    private final float[] vertices = {
            // x, y, z, u, v
            -1,-1,0, 0,1,
            1,-1,0, 0,0,
            -1,1,0, 1,1,
            1, 1,0, 1,0
    };

    int width, height;

    int aPositionLocation, aTextureCoordLocation, program;

    public FrameRotate(int width, int height) {
        Log.d(TAG, "FrameRotate " + width + "x" + height);
        // GLES20 attribute pointers need direct, native-order storage. 20 floats at 4 bytes each
        // give 80 bytes, and the position is reset to 0 so reads start at the first vertex.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer.put(vertices)).position(0);

        this.width = width;
        this.height = height;

        String mVertexShader
                = "precision mediump float;\n"
                + "attribute vec4 aPosition;\n"
                + "attribute vec4 aTextureCoord;\n"
                + "varying vec2 vTextureCoord;\n"
                + "void main() {\n"
                + "  gl_Position = aPosition;\n"
                + "  vTextureCoord = aTextureCoord.xy;\n"
                + "}\n";

        String mFragmentShader
                = "precision mediump float;\n"
                + "varying vec2 vTextureCoord;\n"
                + "uniform sampler2D sTexture;\n"
                + "void main() {\n"
                + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                + "}\n";

        // Each nested step runs only if the step before it returned a non-zero id. A zero from
        // loadShader leaves program at its default 0, which the check further down turns into an
        // exception.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, mVertexShader);
        checkGlError("loadVertexShader");
        if (vertexShader != 0) {
            int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, mFragmentShader);
            checkGlError("loadFragmentShader");

            if (pixelShader != 0) {
                program = GLES20.glCreateProgram();
                checkGlError("glCreateProgram");
                if (program == 0) {
                    Log.d(TAG, "Could not create program");
                }
                GLES20.glAttachShader(program, vertexShader);
                checkGlError("glAttachShader (Vertex)");
                GLES20.glAttachShader(program, pixelShader);
                checkGlError("glAttachShader (Fragment)");

                GLES20.glLinkProgram(program);

                int linkStatus[] = new int[1];
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

                // On a link failure the info log is written before the program is deleted, and
                // program is set back to 0 so construction aborts.
                if (linkStatus[0] != GLES20.GL_TRUE) {
                    Log.d(TAG, "Could not link program: ");
                    Log.d(TAG, GLES20.glGetProgramInfoLog(program));
                    GLES20.glDeleteProgram(program);
                    program = 0;
                }
                // The shaders can be deleted once linking is done, because GL keeps them alive
                // while they are attached to the program.
                GLES20.glDeleteShader(pixelShader);
            }
            GLES20.glDeleteShader(vertexShader);
        }
        if (program == 0) {
            throw new RuntimeException("failed creating program");
        }

        // A location of -1 aborts construction rather than leaving an index that cannot be bound.
        aPositionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (aPositionLocation == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        aTextureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (aTextureCoordLocation == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
    }

    /**
     * Returns the compiled shader id. If compilation fails, it logs the info log, deletes the
     * shader and returns 0. Only glCreateShader is error-checked, so the caller learns of a
     * compile failure from the return value, not from an exception.
     */
    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int compiled[] = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.d(TAG, "Could not compile shader " + shaderType + ":");
            Log.d(TAG, " " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Reads one pending GL error flag and, if one is set, logs it with the operation label and
     * throws, so construction stops at the first check that sees an error.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.d(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
