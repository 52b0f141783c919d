package com.torletro.cesar.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A triangle strip of textured vertices (x, y, z, w and u, v) drawn with a model matrix. The
 * shaders read the attributes a_position and a_texCoord and the uniform u_MMatrix.
 */
public class GLShape {
    /** The full-view quad, shared by nodes that need no geometry of their own. */
    public static final GLShape shared = new GLShape(new float[] { 0F, 0F, 1F, 0F, 0F, 1F, 1F, 1F },
            new float[] { -1F, 1F, 0F, 1F, 1F, 1F, 0F, 1F, -1F, -1F, 0F, 1F, 1F, -1F, 0F, 1F });

    /** The vertices as built; resetVertices copies them back into vertices. */
    protected float[] originalVertices;
    protected float[] vertices;
    protected float[] texCoords;
    protected int vertexCount;

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private final float[] modelMatrix = new float[16];
    private final float[] drawMatrix = new float[16];
    /** Turns the image upside down, so a node drawn into an FBO is sampled upright by the next. */
    private static final float[] FBO_FLIP = { 1F, 0F, 0F, 0F, 0F, -1F, 0F, 0F, 0F, 0F, 1F, 0F, 0F, 0F, 0F, 1F };

    protected GLShape() {
        Matrix.setIdentityM(modelMatrix, 0);
    }

    private GLShape(float[] textureCoordinates, float[] vertices) {
        this();
        this.originalVertices = vertices;
        this.vertices = vertices.clone();
        this.texCoords = textureCoordinates;
        this.vertexCount = 4;
        initBuffers();
    }

    protected void initBuffers() {
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);
        texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(texCoords).position(0);
    }

    public void setModelMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, modelMatrix, 0, 16);
    }

    public void resetVertices() {
        System.arraycopy(originalVertices, 0, vertices, 0, originalVertices.length);
        vertexBuffer.put(vertices).position(0);
    }

    /** Multiplies every vertex by the matrix. */
    public void transformVertices(float[] matrix) {
        float[] out = new float[4];
        for (int i = 0; i < vertexCount; i++) {
            Matrix.multiplyMV(out, 0, matrix, 0, vertices, i * 4);
            System.arraycopy(out, 0, vertices, i * 4, 4);
        }
        vertexBuffer.put(vertices).position(0);
    }

    public void draw(int program, boolean toFbo) {
        int position = GLES20.glGetAttribLocation(program, "a_position");
        int texCoord = GLES20.glGetAttribLocation(program, "a_texCoord");
        if (toFbo) {
            Matrix.multiplyMM(drawMatrix, 0, FBO_FLIP, 0, modelMatrix, 0);
        } else {
            System.arraycopy(modelMatrix, 0, drawMatrix, 0, 16);
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_MMatrix"), 1, false, drawMatrix, 0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 4, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        if (texCoord >= 0) {
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(position);
        if (texCoord >= 0) {
            GLES20.glDisableVertexAttribArray(texCoord);
        }
    }
}
