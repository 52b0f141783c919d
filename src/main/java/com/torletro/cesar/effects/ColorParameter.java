/*
 * Stores a colour as four integer channels on a 0–255 scale and binds it as a vec4 of floats in
 * the 0–1 range. The binding converts the channels once when created. Its update scales them by
 * progress unless the interpolation is NONE; otherwise the colour stays as set.
 */
package com.torletro.cesar.effects;

import android.opengl.GLES20;
import android.util.Log;

public class ColorParameter extends ShaderParameter {
    @SuppressWarnings("unused")
    private static final String TAG = ColorParameter.class.getSimpleName();

    /**
     * Channels are not clamped; a value above 255 gives a component above 1.0 in the shader.
     */
    public final int[] alpha = new int[]{0x00};
    public final int[] red = new int[]{0x00};
    public final int[] green = new int[]{0x00};
    public final int[] blue = new int[]{0x00};

    public ColorParameter(int alpha, int red, int green, int blue,
            int instanceID) {

        super(instanceID);

        this.alpha[0] = alpha;
        this.red[0] = red;
        this.green[0] = green;
        this.blue[0] = blue;
    }

    private ColorParameter(ColorParameter src) {
        super(src);

        this.alpha[0] = src.alpha[0];
        this.red[0] = src.red[0];
        this.green[0] = src.green[0];
        this.blue[0] = src.blue[0];
    }

    public ColorParameter() {
        // The default is opaque white, with every channel at 0xff and the COLOR type code as the
        // instance ID.
        this(0xff, 0xff, 0xff, 0xff, ParamType.COLOR.code);
    }

    @Override
    public final ParamType getType() {
        return ParamType.COLOR;
    }

    @Override
    public final UniformBinding createHandler() {
        return new UniformBinding(getUniformName()) {
            // Dividing by 255.0f maps 255 to 1.0 and 128 to about 0.502.
            float alpha = ColorParameter.this.alpha[0] / 255.0f;
            float red = ColorParameter.this.red[0] / 255.0f;
            float green = ColorParameter.this.green[0] / 255.0f;
            float blue = ColorParameter.this.blue[0] / 255.0f;

            @Override
            public final void initialize(boolean remoteContext) {}

            @Override
            public final void release() {}

            @Override
            public final void bind(int program) {
                int location = GLES20.glGetUniformLocation(program, this.uniformName);
                // The upload order is red, green, blue, alpha, even though the fields are declared
                // alpha first.
                GLES20.glUniform4f(location, this.red, this.green, this.blue, this.alpha);
            }

            @Override
            public final void update(float progress) {
            	// Interpolation is compared as a string against the NONE constant's name; only
            	// non-NONE settings scale the colour.
            	if (!ColorParameter.this.getInterpolation().equals(InterpolationType.NONE.toString())) {
            		Log.d(TAG, "setProgress: progress=" + progress);
            		// Alpha is scaled along with the colour channels, so a progress of 0.5 halves
            		// all four, for example 1.0 becomes 0.5.
            		alpha = alpha * progress;
                    red = red * progress;
                    green = green * progress;
                    blue = blue * progress;
            	}
            }
        };
    }

    @Override
    public final ShaderParameter copy() {
        return new ColorParameter(this);
    }
}
