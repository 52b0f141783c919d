package com.torletro.cesar.errors;

/**
 * Thrown on an OpenGL error.
 */
public final class GlErrorException extends CesarException {

    /**
     * The OpenGL error code.
     */
    private int glError;

    /**
     * The operation during which the error occurred.
     */
    private String operation;

    /**
     * Private, so every instance from outside carries an operation and a code.
     */
    private GlErrorException(String message) {
        super(message);
    }

    /**
     * Message is the operation then the code, e.g. ("draw", 5) gives "draw: glError 5".
     */
    public GlErrorException(String operation, int glError) {
        this(operation + ": glError " + glError);
        this.operation = operation;
        this.glError = glError;
    }
}
