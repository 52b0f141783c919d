/*
 * A final CesarException that carries only an optional message, never a cause.
 */
package com.torletro.cesar.errors;

public final class GenericException extends CesarException {
    public GenericException() {
        super();
    }

    public GenericException(String message) {
        super(message);
    }
}
