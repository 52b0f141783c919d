package com.torletro.cesar.effects;

/**
 * A point of a KeyframeList at a time, with its in and out handles for BEZIER interpolation.
 */
public class Keyframe {

    public float time;
    public float x;
    public float y;
    public float inX;
    public float inY;
    public float outX;
    public float outY;

    public Keyframe(float time, float x, float y) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.inX = this.outX = x;
        this.inY = this.outY = y;
    }

    public Keyframe(float time, float value) {
        this(time, value, value);
    }

    public Keyframe(Keyframe src) {
        this.time = src.time;
        this.x = src.x;
        this.y = src.y;
        this.inX = src.inX;
        this.inY = src.inY;
        this.outX = src.outX;
        this.outY = src.outY;
    }
}
