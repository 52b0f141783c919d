package com.torletro.cesar.errors;

/**
 * To be thrown when we can't find something that is expected to be there.
 */
public final class NotFoundException extends CesarException {
    public final String key;
    public final long timeUs;

    private NotFoundException() {
        super();
        this.key = null;
        this.timeUs = 0L;
    }

    /**
     * Message is the key plus " not found", so a null key gives "null not found". The time is kept
     * as given.
     */
    public NotFoundException(String key, long timeUs) {
        super(key + " not found");

        this.key = key;
        this.timeUs = timeUs;
    }
}
