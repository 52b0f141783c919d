/*
 * A final WrapperException subtype whose constructors only forward to the parent, the same as
 * CauseWrapperException.
 */
package com.torletro.cesar.errors;

public final class DetailedWrapperException extends WrapperException {
    public DetailedWrapperException() {
        super();
    }

    public DetailedWrapperException(Throwable cause) {
        super(cause);
    }
}
