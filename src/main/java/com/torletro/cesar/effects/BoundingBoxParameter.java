/*
 * Holds a rectangle as four edge values and hands them to a shader as one vec4. Each binding
 * copies the edges when it is created and ignores progress, so the box stays fixed for the life of
 * that binding. copy duplicates the edge values into fresh arrays.
 */
package com.torletro.cesar.effects;

import android.opengl.GLES20;

public class BoundingBoxParameter extends ShaderParameter {

	private static final String TAG = BoundingBoxParameter.class.getSimpleName();
	
	/**
	 * Each edge sits in its own one-element array; the copy constructor copies the element, not
	 * the array, so a copy's edges change independently of the source.
	 */
	float[] left = new float[]{0f};
	float[] top = new float[]{0f};
	float[] right = new float[]{0f};
	float[] bottom = new float[]{0f};

    public BoundingBoxParameter(float left, float top, float right, float bottom, int instanceID) {

        super(instanceID);

        this.left[0] = left;
        this.top[0] = top;
        this.right[0] = right;
        this.bottom[0] = bottom;
    }

    private BoundingBoxParameter(BoundingBoxParameter src) {

        super(src);

        this.left[0] = src.left[0];
        this.top[0] = src.top[0];
        this.right[0] = src.right[0];
        this.bottom[0] = src.bottom[0];
    }

    @Override
    public final ParamType getType() {
        return ParamType.BOUNDINGBOX;
    }


    @Override
    public final UniformBinding createHandler() {

        return new UniformBinding(getUniformName()) {

            // The edges are captured at creation; editing the parameter afterwards needs a new
            // binding.
            float left = BoundingBoxParameter.this.left[0];
            float top = BoundingBoxParameter.this.top[0];
            float right = BoundingBoxParameter.this.right[0];
            float bottom = BoundingBoxParameter.this.bottom[0];

            @Override
            public final void initialize(boolean remoteContext) {
            }

            @Override
            public final void release() {
            }

			@Override
			public final void bind(int program) {
				int location = GLES20.glGetUniformLocation(program, this.uniformName);
				// The component order is left, top, right, bottom, so the shader reads x as left,
				// y as top, z as right and w as bottom. The location is looked up on each bind, so
				// one binding can serve different programs.
				GLES20.glUniform4f(location, this.left, this.top, this.right, this.bottom);
			}

            @Override
            public final void update(float progress) {
            }
        };
    }

    @Override
    public final ShaderParameter copy() {
        return new BoundingBoxParameter(this);
    }
}
