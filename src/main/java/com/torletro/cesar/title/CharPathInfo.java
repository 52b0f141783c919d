/*
 * Holds one character's placement along a title path, unpacked from a six-float array in the order
 * x, y, scale x, scale y, rotation, opacity.
 */
package com.torletro.cesar.title;

public final class CharPathInfo {
    public float scaleY;
    public short opacity;
    public float rotation;
    public float scaleX;
    public float x;
    public float y;

    public CharPathInfo(float[] infoArray) {
        this.x = infoArray[0];
        this.y = infoArray[1];
        this.scaleX = infoArray[2];
        this.scaleY = infoArray[3];
        this.rotation = infoArray[4];
        // The cast truncates toward zero, so an opacity of 254.9 becomes 254.
        this.opacity = (short) infoArray[5];
    }
}
