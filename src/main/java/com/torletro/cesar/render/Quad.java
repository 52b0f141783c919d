/*
 * Builds four-vertex rectangles as GLShape instances, each vertex an (x, y, z, w) position paired
 * with a (u, v) texture coordinate. Builder collects bounds and rotation angles as ShaderParameter
 * values, reads each as FloatParameter.value[0], and in build() picks one of three private
 * constructors. Every constructor goes through setup, which stores the arrays and calls
 * initBuffers. A rotation becomes a model matrix on whichever shape was chosen.
 */
package com.torletro.cesar.render;

import android.opengl.Matrix;

import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.ShaderParameter;

import java.util.Arrays;

public final class Quad extends GLShape {
    private static final float[] AXIS_X = { 1F, 0F, 0F };
    private static final float[] AXIS_Y = { 0F, 1F, 0F };
    private static final float[] AXIS_Z = { 0F, 0F, 1F };
    /**
     * Corners in vertex order: (0,0) pairs with position (-1,1), (1,0) with (1,1), (0,1) with
     * (-1,-1) and (1,1) with (1,-1).
     */
    private static final float[] TEXCOORD_DATA = { 0F, 0F, 1F, 0F, 0F, 1F, 1F, 1F };
    private static final float[] VERTEX_DATA = {
        -1F,  1F, 0F, 1F,
         1F,  1F, 0F, 1F,
        -1F, -1F, 0F, 1F,
         1F, -1F, 0F, 1F,
    };

    /**
     * Copying the constants keeps per-shape edits from altering them; the quad spans -1 to 1 on
     * both axes.
     */
    private Quad() {
        this.setup(Arrays.copyOf(Quad.TEXCOORD_DATA, Quad.TEXCOORD_DATA.length), Arrays.copyOf(Quad.VERTEX_DATA, Quad.VERTEX_DATA.length));
    }

    /**
     * Centres the quad on the origin; width 1 and height 0.5 give x = ±0.5 and y = ±0.25.
     */
    private Quad(final float width, final float height) {
        final float xSize = width / 2F;
        final float ySize = height / 2F;

        final float[] vertexData = {
            -xSize,  ySize, 0F, 1F,
             xSize,  ySize, 0F, 1F,
            -xSize, -ySize, 0F, 1F,
             xSize, -ySize, 0F, 1F,
        };

        this.setup(Arrays.copyOf(Quad.TEXCOORD_DATA, Quad.TEXCOORD_DATA.length), vertexData);
    }

    // The given array is used as texture coordinates over the default vertex positions
    private Quad(final float[] textureCoordinates) {
        // setup keeps this array as given, so the caller's array becomes the shape's texCoords.
        this.setup(textureCoordinates, Arrays.copyOf(Quad.VERTEX_DATA, Quad.VERTEX_DATA.length));
    }

    private void setup(final float[] textureCoordinates, final float[] vertices) {
        this.originalVertices = vertices;
        // vertices is a fresh 16-float array of four vertices with four floats each. An input
        // longer than 16 floats makes arraycopy throw, while originalVertices keeps the input
        // untouched.
        this.vertices = new float[16];
        System.arraycopy(this.originalVertices, 0, this.vertices, 0, this.originalVertices.length);
        this.texCoords = textureCoordinates;
        this.vertexCount = 4;
        this.initBuffers();
    }

    public static boolean needsTransform(
            final ShaderParameter posX,
            final ShaderParameter posY,
            final ShaderParameter sizeX,
            final ShaderParameter sizeY) {
        // True only when all four parameters exist and at least one differs from position 0 or
        // size 1; posX 0.5 gives true, and any null gives false. A parameter that is not a
        // FloatParameter makes the cast throw.
        return posX != null && posY != null && sizeX != null && sizeY != null &&
               (((FloatParameter)posX).value[0] != 0F ||
                ((FloatParameter)posY).value[0] != 0F ||
                ((FloatParameter)sizeX).value[0] != 1F ||
                ((FloatParameter)sizeY).value[0] != 1F);
    }

    public static final class Builder {
        private ShaderParameter posX;
        private ShaderParameter posY;
        private ShaderParameter rotationX;
        private ShaderParameter rotationY;
        private ShaderParameter rotationZ;
        private ShaderParameter sizeX;
        private ShaderParameter sizeY;

        private float[] texCoords;
        private float height;
        private float width;
        /**
         * When nothing else produced a shape, true returns the shared GLShape instead of a new
         * default Quad.
         */
        public boolean useDefault;

        public final Builder setBounds(
                final ShaderParameter posX,
                final ShaderParameter posY,
                final ShaderParameter sizeX,
                final ShaderParameter sizeY) {
            this.posX = posX;
            this.posY = posY;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            return this;
        }

        public final Builder setRotation(final ShaderParameter rotationX, final ShaderParameter rotationY, final ShaderParameter rotationZ) {
            this.rotationX = rotationX;
            this.rotationY = rotationY;
            this.rotationZ = rotationZ;
            return this;
        }

        public final GLShape build() {
            GLShape shape;
            // Explicit texture coordinates take precedence over bounds and size.
            if (this.texCoords != null) {
                shape = new Quad(this.texCoords);
            } else if (this.posX != null && this.posY != null && this.sizeX != null && this.sizeY != null) {
                final float x = ((FloatParameter)this.posX).value[0];
                final float y = ((FloatParameter)this.posY).value[0];
                final float w = ((FloatParameter)this.sizeX).value[0];
                final float h = ((FloatParameter)this.sizeY).value[0];
                // For x = y = 0.25 and w = h = 0.5 this gives (0.25,0.25), (0.75,0.25),
                // (0.25,0.75), (0.75,0.75). The array is also stored in texCoords, so a later
                // build() on this builder takes the first branch.
                shape = new Quad(this.texCoords = new float[] { x, y, x + w, y, x, h + y, x + w, h + y });
            } else {
                shape = null;
                // A size is used only when both dimensions are non-zero.
                if (this.width != 0F && this.height != 0F) {
                    shape = new Quad(this.width, this.height);
                }
            }
            // rotateM post-multiplies in X, Y, Z order, giving Rx·Ry·Rz, so the Z rotation acts on
            // vertices first. Angles are in degrees.
            if (this.rotationX != null && this.rotationY != null && this.rotationZ != null) {
                if (shape == null) {
                    shape = new Quad();
                }
                final float[] modelMatrix = new float[16];
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.rotateM(modelMatrix, 0, ((FloatParameter)this.rotationX).value[0], AXIS_X[0], AXIS_X[1], AXIS_X[2]);
                Matrix.rotateM(modelMatrix, 0, ((FloatParameter)this.rotationY).value[0], AXIS_Y[0], AXIS_Y[1], AXIS_Y[2]);
                Matrix.rotateM(modelMatrix, 0, ((FloatParameter)this.rotationZ).value[0], AXIS_Z[0], AXIS_Z[1], AXIS_Z[2]);
                shape.setModelMatrix(modelMatrix);
            }
            // Still null only when no texture coordinates, full bounds, size or full rotation were
            // supplied.
            if (shape == null) {
                if (this.useDefault) {
                    shape = GLShape.shared;
                } else {
                    shape = new Quad();
                }
            }
            return shape;
        }
    }
}
