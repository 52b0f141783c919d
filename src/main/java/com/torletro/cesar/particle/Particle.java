/*
 * Defines the time-driven base state for one particle: its lifespan, progress, scale, sprite
 * frame, alpha and color. The constructor takes the emitter's current life and life variation, the
 * emitter's config and a shared random source. Each call to update derives progress from elapsed
 * time, advances the frame, resets alpha from the emitter fade, and then calls applyTime and
 * applyProgress in that order. Subclasses use those two hooks for motion and for curve-driven
 * values.
 */
package com.torletro.cesar.particle;

import android.graphics.Color;

import java.util.Random;

public abstract class Particle {
    public float alpha;
    protected int color;
    protected float endScale;
    protected ParticleSystem emitter;
    protected long lifespan;
    public int mode;
    public Vectors.Point3 position;
    public Vectors.Point3 startPosition;
    protected float startScale;
    protected long startTime;
    protected long lastTime;
    protected float scale;
    public int frameIndex = 0;
    public int frameCount = 1;
    public long frameDuration = 0;
    public long lastFrameTime = 0;
    public boolean finished = false;
    public float spin = 0.0f;
    public float heightPercent = 0.0f;
    public float size = 0.0f;
    protected long duration = 0;
    protected float progress = 0.0f;
    public Random random = null;

    protected abstract void applyProgress(float f);

    protected abstract void applyTime(long j);

    public Particle(ParticleSystem emitter, long startTime, int frameIndex, int frameCount, Random rng) {
        this.emitter = emitter;
        ParticleSystem.Config cfg = emitter.getConfig();
        this.duration = emitter.currentLife;
        if (this.duration > 0) {
            // Life variation is a percentage added on top of the base life. With duration 1000 and
            // variation 50, a draw of 0.4 gives 1000 * (1 + 0.2) = 1200. A duration of zero or
            // less falls back to the system duration instead.
            this.lifespan = (long) (((float) this.duration) * (1.0f + ((rng.nextFloat() * emitter.currentLifeVariation) / 100.0f)));
        } else {
            this.lifespan = emitter.getSystemDuration();
        }
        this.progress = 0.0f;
        this.startTime = startTime;
        this.lastTime = this.startTime;
        finished = false;
        this.random = rng;
        // The scale mode is always FIXED here, so the other branches are not taken.
        int initMode = InitMode.FIXED;
        if (initMode == InitMode.RANDOM) {
            if (nextRandom() > 0.5f) {
                initMode = InitMode.START_RANDOM;
            } else {
                initMode = InitMode.END_RANDOM;
            }
        }
        if (initMode == InitMode.FIXED) {
            this.startScale = 1.0f;
            this.endScale = 1.0f;
        } else if (initMode == InitMode.START_RANDOM) {
            this.startScale = nextRandom();
            this.endScale = (cfg.speed * nextRandom()) + this.startScale;
        } else if (initMode == InitMode.END_RANDOM) {
            this.endScale = nextRandom();
            this.startScale = (cfg.speed * nextRandom()) + this.endScale;
        }
        this.frameIndex = frameIndex;
        this.frameCount = frameCount;
        this.frameDuration = 0;
        this.lastFrameTime = 0;
        this.spin = 0.0f;
        // -1 packs to fully opaque white (ARGB 0xFFFFFFFF), so getColor shows white until a
        // subclass sets a color.
        this.color = -1;
    }

    public final void update(long time) {
        // Past the lifespan the particle is only flagged finished, with nothing else updated.
        // Every update that does proceed therefore sees progress between 0 and 1.
        if (time - this.startTime > this.lifespan) {
            this.finished = true;
            return;
        }
        this.progress = ((float) (time - this.startTime)) / ((float) this.lifespan);
        this.scale = this.startScale + (this.progress * (this.endScale - this.startScale));
        // The frame wraps back to 0 after the last one. lastFrameTime starts at 0, so the first
        // check compares against the absolute time and normally advances the frame at once.
        if (this.frameDuration > 0 && this.frameCount > 1 && time - this.lastFrameTime >= this.frameDuration) {
            this.frameIndex++;
            if (this.frameIndex >= this.frameCount) {
                this.frameIndex = 0;
            }
            this.lastFrameTime = time;
        }
        // Alpha is reset from the emitter fade on every update before applyTime runs, so a
        // subclass that multiplies alpha there does not compound across updates. applyProgress
        // runs last and can overwrite what applyTime set.
        this.alpha = this.emitter.getEmitterFade();
        applyTime(time);
        applyProgress(this.progress);
    }

    public final int getColor() {
        int baseColor = this.color;
        // Only the alpha channel is scaled. With alpha 0.5 and color -1, this gives (int) 127.5 =
        // 127, and RGB stays 255.
        int a = (int) (this.alpha * Color.alpha(baseColor));
        int r = Color.red(baseColor);
        int g = Color.green(baseColor);
        int b = Color.blue(baseColor);
        return Color.argb(a, r, g, b);
    }

    private float nextRandom() {
        return this.random.nextFloat();
    }

    public static final class Kind {
        public static final int BOUNCE = 3;
        public static final int LOOP = 2;
        public static final int RANDOM = 4;
        public static final int SINGLE = 1;
        private static final int[] VALUES = {SINGLE, LOOP, BOUNCE, RANDOM};

        protected Kind() {
        }
    }

    public static final class InitMode {
        public static final int END_RANDOM = 3;
        public static final int FIXED = 1;
        public static final int RANDOM = 4;
        public static final int START_RANDOM = 2;
        private static final int[] VALUES = {FIXED, START_RANDOM, END_RANDOM, RANDOM};

        protected InitMode() {
        }
    }
}
