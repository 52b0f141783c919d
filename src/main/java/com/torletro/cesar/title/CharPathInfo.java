package com.torletro.cesar.title;

public final class CharPathInfo {
    public float height;
    public short opacity;
    public float rotation;
    public float width;
    public float x;
    public float y;

    /**
     * Needs at least six entries. Opacity is truncated, so 255.9 becomes 255.
     */
    public CharPathInfo(float[] infoArray) {
        this.x = infoArray[0];
        this.y = infoArray[1];
        this.width = infoArray[2];
        this.height = infoArray[3];
        this.rotation = infoArray[4];
        this.opacity = (short) infoArray[5];
    }
}
