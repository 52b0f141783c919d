/*
 * Holds a choice among fixed text values as an index, cursor, into values; getSelected returns the
 * chosen text and the shader uniform receives the index as an int. Copies get their own array.
 */
package com.torletro.cesar.effects;

import android.opengl.GLES20;

/**
 * One of a list of text values; the shader gets the index of the selected one.
 */
public class SelectionParameter extends ShaderParameter {

    public final String[] values;

    private int cursor;

    public SelectionParameter(int cursor, String[] values, int instanceID) {
        super(instanceID);

        this.cursor = cursor;
        this.values = values;
    }

    private SelectionParameter(SelectionParameter src) {
        super(src);

        this.cursor = src.cursor;
        // clone gives the copy a separate array, though both arrays point to the same strings.
        this.values = src.values.clone();
    }

    /**
     * Not checked against values; getSelected with an out-of-range cursor throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public final String getSelected() {
        return values[cursor];
    }

    @Override
    public final ParamType getType() {
        return ParamType.SELECTION;
    }

    @Override
    public final UniformBinding createHandler() {
        return new UniformBinding(getUniformName()) {

            // Captured when the binding is created, so a later setCursor reaches the shader only
            // through a new handler; update never changes it.
            int value = cursor;

            @Override
            public final void initialize(boolean remoteContext) {
            }

            @Override
            public final void release() {
            }

            @Override
            public final void bind(int program) {
                int location = GLES20.glGetUniformLocation(program, this.uniformName);
                GLES20.glUniform1i(location, this.value);
            }

            @Override
            public final void update(float progress) {
            }
        };
    }

    @Override
    public final ShaderParameter copy() {
        return new SelectionParameter(this);
    }
}
