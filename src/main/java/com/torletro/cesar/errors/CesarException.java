/*
 * Unchecked root of the package's exceptions. Because it extends RuntimeException, callers need
 * not declare it, and each constructor forwards message and cause unchanged.
 */
package com.torletro.cesar.errors;

/**
 * Base exception class for everything cesar related.
 */
public class CesarException extends RuntimeException {
    public CesarException() {
        super();
    }

    public CesarException(String message, Throwable cause) {
        super(message, cause);
    }

    public CesarException(String message) {
        super(message);
    }

    public CesarException(Throwable cause) {
        super(cause);
    }
}
