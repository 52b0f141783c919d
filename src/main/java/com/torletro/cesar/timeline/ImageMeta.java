package com.torletro.cesar.timeline;

/**
 * Metadata with a canvas field, which starts null.
 */
public final class ImageMeta extends MetaData {

    /**
     * An object describing the canvas information.
     */
    public CanvasSpec canvas;
}
