/*
 * Integer shader setting uploaded with glUniform1i. Like the float version, the binding's update
 * sets the value to offset plus scale times progress when interpolation is not NONE. Scale and
 * offset are final, so only the starting value can change after construction.
 */
package com.torletro.cesar.effects;

import android.opengl.GLES20;

public class IntParameter extends ShaderParameter {

    @SuppressWarnings("unused")
    private static final String TAG = IntParameter.class.getSimpleName();

    public final int scale;
    public final int offset;

    public final int[] value = new int[] { 0 };

    /**
     * The visual bounds are carried through copy but are not read by this class.
     */
    public Integer minVisual = null;

    public Integer maxVisual = null;

    public IntParameter(int scale, int offset, int value, int instanceID) {
        super(instanceID);

        this.scale = scale;
        this.offset = offset;
        this.value[0] = value;
    }

    private IntParameter(IntParameter src) {
        super(src);

        this.scale = src.scale;
        this.offset = src.offset;
        this.value[0] = src.value[0];
        this.minVisual = src.minVisual;
        this.maxVisual = src.maxVisual;
    }


    @Override
    public final ParamType getType() {
        return ParamType.INT;
    }

    @Override
    public final UniformBinding createHandler() {
        return new UniformBinding(getUniformName()) {

            int value = IntParameter.this.value[0];
            int scale = IntParameter.this.scale;
            int offset = IntParameter.this.offset;

            @Override
            public final void initialize(boolean remoteContext) {
            }

            @Override
            public final void release() {
            }

            @Override
            public final void bind(int program) {
                int location = GLES20.glGetUniformLocation(program, this.uniformName);
                // glUniform1i only affects an int or sampler uniform in the shader.
                GLES20.glUniform1i(location, this.value);
            }

            @Override
            public final void update(float progress) {
                if (!IntParameter.this.getInterpolation().equals(InterpolationType.NONE.toString())) {
                    // The product is computed in float and the cast truncates toward zero: offset
                    // 1, scale 3, progress 0.5 gives 2.5, stored as 2, and -2.5 would become -2.
                    this.value = (int) (offset + scale * progress);
                }
            }
        };
    }

    @Override
    public final ShaderParameter copy() {
        return new IntParameter(this);
    }
}
