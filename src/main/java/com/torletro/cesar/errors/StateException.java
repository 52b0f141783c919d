/*
 * CesarException for state errors; it has no message-only constructor, so a message must come with
 * a cause.
 */
package com.torletro.cesar.errors;

public class StateException extends CesarException {
    public StateException() {
        super();
    }

    public StateException(String message, Throwable cause) {
        super(message, cause);
    }

    public StateException(Throwable cause) {
        super(cause);
    }
}
