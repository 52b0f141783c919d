package com.torletro.cesar.effects;

/**
 * Uploads one parameter to the shader uniform of the given name.
 */
public abstract class UniformBinding {

    protected final String uniformName;

    public UniformBinding(String uniformName) {
        this.uniformName = uniformName;
    }

    public abstract void initialize(boolean remoteContext);

    public abstract void release();

    public abstract void bind(int program);

    public abstract void update(float progress);
}
