/*
 * Holds a 2D point and binds it as a vec2 uniform. The binding captures x and y when it is created
 * and ignores progress.
 */
package com.torletro.cesar.effects;

import android.opengl.GLES20;

public class PositionParameter extends ShaderParameter {

	private static final String TAG = PositionParameter.class.getSimpleName();

	/**
	 * Initialised with 0x00, which is 0.0f as a float.
	 */
	public final float[] x = new float[]{0x00};
	public final float[] y = new float[]{0x00};

    public PositionParameter(float x, float y, int instanceID) {

        super(instanceID);

        this.x[0] = x;
        this.y[0] = y;
    }

    /**
     * The coordinates are copied by value into fresh arrays, so the copy and the source edit
     * independently.
     */
    private PositionParameter(PositionParameter src) {

        super(src);

        this.x[0] = src.x[0];
        this.y[0] = src.y[0];
    }

    @Override
    public final ParamType getType() {
        return ParamType.POSITION;
    }

    @Override
    public final UniformBinding createHandler() {
        return new UniformBinding(getUniformName()) {

            float x = PositionParameter.this.x[0];
            float y = PositionParameter.this.y[0];

            @Override
            public final void initialize(boolean remoteContext) {
            }

            @Override
            public final void release() {
            }

            @Override
            public final void bind(int program) {
                int location = GLES20.glGetUniformLocation(program, this.uniformName);
                // The location is looked up on each bind, so the same binding works across
                // programs.
                GLES20.glUniform2f(location, this.x, this.y);
            }

            @Override
            public final void update(float progress) {
            }
        };
    }

    @Override
    public final ShaderParameter copy() {
        return new PositionParameter(this);
    }
}
