/*
 * Temporarily swaps an OpenGL binding: the constructor saves the current value, then binds the new
 * one, and close restores the saved value, so instances nest under try-with-resources.
 */
package com.torletro.media.opengl;

public abstract class GlBinding implements GlResource {

    /**
     * An enum which indicates which OpenGL binding point to access.
     */
    protected final int target;
    protected final int bindingQuery;

    private int previousBinding;


    public GlBinding(int binding, int target, int bindingQuery) {
        // These fields are set first because the subclass overrides called below run before any
        // subclass fields are initialized.
        this.target = target;
        this.bindingQuery = bindingQuery;

        previousBinding = getBindingValue();
        bind(binding);
    }


    @Override
    public final void close() {
        bind(previousBinding);
    }


    protected abstract int getBindingValue();
    protected abstract void bind(int binding);

}
