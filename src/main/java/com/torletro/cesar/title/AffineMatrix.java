package com.torletro.cesar.title;

public final class AffineMatrix {
    public float scaleX;
    public float scaleY;
    public float skewX;
    public float skewY;
    public float translateX;
    public float translateY;

    /**
     * Argument order is scaleX, skewY, skewX, scaleY, translateX, translateY, which differs from
     * the field order. The ints are widened to float.
     */
    public AffineMatrix(int scaleX, int skewY, int skewX, int scaleY, int translateX, int translateY) {
        this.scaleX = scaleX;
        this.skewY = skewY;
        this.skewX = skewX;
        this.scaleY = scaleY;
        this.translateX = translateX;
        this.translateY = translateY;
    }
}
