/*
 * Float shader setting with a linear ramp. When the interpolation is not NONE, the binding's
 * update sets the value to scale times progress plus offset; otherwise it keeps the starting
 * value. minVisual and maxVisual are optional bounds that checkVisualRange requires together with
 * the flag, and copy carries every field, bounds included.
 */
package com.torletro.cesar.effects;

import android.opengl.GLES20;

public class FloatParameter extends ShaderParameter {

    @SuppressWarnings("unused")
    private static final String TAG = FloatParameter.class.getSimpleName();

    public float scale;

    public float offset;

    /**
     * Starting value, kept in a one-element array whose element can be changed in place.
     */
    public final float[] value = new float[] { 0f };

    /**
     * Null means no visual bound is set; checkVisualRange throws while either bound is null.
     */
    public Integer minVisual = null;

    public Integer maxVisual = null;

    public FloatParameter(float scale, float offset, float value, int instanceID) {
        super(instanceID);

        this.scale = scale;
        this.offset = offset;
        this.value[0] = value;
    }

    private FloatParameter(FloatParameter src) {
        super(src);

        this.scale = src.scale;
        this.offset = src.offset;
        this.value[0] = src.value[0];
        this.minVisual = src.minVisual;
        this.maxVisual = src.maxVisual;
    }

    public FloatParameter(float scale, float offset, float value) {
        // The three-argument form uses the FLOAT type code as the instance ID.
        this(scale, offset, value, ParamType.FLOAT.code);
    }

    @Override
    public final ParamType getType() {
        return ParamType.FLOAT;
    }

    /**
     * Checks that a visual range is set and that the parameter is flagged
     */
    public final void checkVisualRange(){
        // Returns normally only when both bounds are set and isFlagged is true; any missing piece
        // raises IllegalStateException with both bounds and the flag in the message.
        if(minVisual == null || maxVisual == null || isFlagged() == false)
            throw new IllegalStateException("This GLFX Parameter cannot set visual value. [" + isFlagged() + "] " + minVisual + " ~ " + maxVisual);
    }

    @Override
    public final UniformBinding createHandler() {
        return new UniformBinding(getUniformName()) {

            // Value, scale and offset are captured when the binding is built.
            float value = FloatParameter.this.value[0];
            float scale = FloatParameter.this.scale;
            float offset = FloatParameter.this.offset;

            @Override
            public final void initialize(boolean remoteContext) {
            }

            @Override
            public final void release() {
            }

            @Override
            public final void bind(int program) {
                int location = GLES20.glGetUniformLocation(program, this.uniformName);
                GLES20.glUniform1f(location, this.value);
            }

            @Override
            public final void update(float progress) {
                if (!FloatParameter.this.getInterpolation().equals(InterpolationType.NONE.toString())) {
                    // With scale 2, offset 0.5 and progress 0.25 the value becomes 1.0. The value
                    // is replaced, not accumulated, so repeated calls with the same progress give
                    // the same result.
                    this.value = scale * progress + offset;
                }
            }
        };
    }

    @Override
    public final ShaderParameter copy() {
        return new FloatParameter(this);
    }
}
