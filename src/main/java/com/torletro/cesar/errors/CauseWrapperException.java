/*
 * A final wrapper exception whose two constructors only forward to WrapperException.
 */
package com.torletro.cesar.errors;

public final class CauseWrapperException extends WrapperException {
    public CauseWrapperException() {
        super();
    }

    public CauseWrapperException(Throwable cause) {
        super(cause);
    }
}
