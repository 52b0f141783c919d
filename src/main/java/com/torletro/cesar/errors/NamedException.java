/*
 * A StateException that also records a name; the public constructor sets name, message and cause
 * together.
 */
package com.torletro.cesar.errors;

public final class NamedException extends StateException {

    public final String name;

    private NamedException() {
        super();

        this.name = null;
    }

    public NamedException(String name, String message, Throwable cause) {
        super(message, cause);

        this.name = name;
    }
}
