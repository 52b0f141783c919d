package com.torletro.cesar.errors;

/**
 * Generic wrapper for other exceptions
 */
public class WrapperException extends CesarException {
    public WrapperException() {
        super();
    }

    /**
     * Message defaults to cause.toString(), or null when the cause is null.
     */
    public WrapperException(Throwable cause) {
        super(cause);
    }
}
