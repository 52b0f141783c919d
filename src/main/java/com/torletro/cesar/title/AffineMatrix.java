package com.torletro.cesar.title;

public final class AffineMatrix {
    public float left;
    public float lineHeight;
    public float width;
    public float baselineY;
    public float translateX;
    public float translateY;

    /**
     * Argument order is left, baselineY, width, lineHeight, translateX, translateY, which differs
     * from the field order. The ints are widened to float.
     */
    public AffineMatrix(int left, int baselineY, int width, int lineHeight, int translateX, int translateY) {
        this.left = left;
        this.baselineY = baselineY;
        this.width = width;
        this.lineHeight = lineHeight;
        this.translateX = translateX;
        this.translateY = translateY;
    }
}
