/*
 * Wraps one on/off shader setting. createHandler reads it into a binding that uploads it as a
 * float uniform, 1 for true and 0 for false, and copy goes through the private constructor so the
 * clone gets its own values array.
 */
package com.torletro.cesar.effects;

import android.opengl.GLES20;

public class BooleanParameter extends ShaderParameter {

    private static final String TAG = BooleanParameter.class.getSimpleName();

    /**
     * The flag lives in a one-element array; the final field fixes the array, but its element can
     * still be changed in place.
     */
    public final boolean[] values = new boolean[] { false };

    public BooleanParameter(boolean value, int instanceID) {

        super(instanceID);

        this.values[0] = value;
    }

    public BooleanParameter() {
        // The no-argument form defaults to true and passes the BOOLEAN type code as the instance
        // ID.
        this(true, ParamType.BOOLEAN.code);
    }

    private BooleanParameter(BooleanParameter src) {
        super(src);

        this.values[0] = src.values[0];
    }

    @Override
    public final ParamType getType() {
        return ParamType.BOOLEAN;
    }

    @Override
    public final UniformBinding createHandler() {

        return new UniformBinding(getUniformName()) {

            // Read once when the binding is built, so a later change to values[0] only reaches
            // bindings created afterwards.
            float value = values[0] ? 1f : 0f;

            @Override
            public final void initialize(boolean remoteContext) {
            }

            @Override
            public final void release() {
            }

            @Override
            public final void bind(int program) {
                int location = GLES20.glGetUniformLocation(program, this.uniformName);
                // The shader receives a float, not a bool: true arrives as 1.0 and false as 0.0.
                GLES20.glUniform1f(location, this.value);
            }

            @Override
            public final void update(float progress) {
            }
        };
    }

    @Override
    public final ShaderParameter copy() {
        return new BooleanParameter(this);
    }
}
