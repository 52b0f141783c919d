/*
 * Models one looping particle bound to an Emitter2, whose shared attrib sets its look. The
 * constructor randomizes size, rotation speed, spin, bright time and fade time once. applyTime
 * then runs on each tick: it cycles alpha through fade-in, hold and fade-out and advances spin by
 * the elapsed time. applyProgress samples the emitter's per-particle curves by progress and
 * replaces color, spin, size, bright time and rotation speed.
 */
package com.torletro.cesar.particle;

import java.util.Random;

public class Particle2 extends Particle {
    private static final String TAG = Particle2.class.getSimpleName();

    private Emitter2 starEmitter;
    private int startColor;
    private float baseSize;
    private float rotationSpeed;
    private float baseRotationSpeed;
    private long brightTime;
    private long fadeTime;
    private long brightRemaining;
    private long fadeRemaining;
    private boolean attachedToEmitter;
    private boolean looped;

    private int phase;

    private static final class Phase {
        public static final int FADE_IN = 1;
        public static final int HOLD = 2;
        public static final int FADE_OUT = 3;

        private static final int[] VALUES = new int[] {
                FADE_IN,
                HOLD,
                FADE_OUT,
        };

        protected Phase() {
        }
    }

    public Particle2(Emitter2 caller, int position, long currentTime, int frameIndex, int frameCount, Random rand) {
        super(caller, currentTime, frameIndex, frameCount, rand);
        this.starEmitter = caller;
        mode = Particle.Kind.LOOP;

        Emitter2.EmitterAttrib ea = (Emitter2.EmitterAttrib)starEmitter.attrib;
        startPosition = starEmitter.positionAt(position);
        this.position = new Vectors.Point3(startPosition);

        // sizeVariation is a percentage of extra size. For example, size 3, sizeVariation 200 and
        // a random value of 0.5 give 3 * (1 + 0.5 * 2) = 6.
        baseSize = ea.size * (1 + rand.nextFloat() * caller.sizeVariation / 100.0f);
        size = baseSize;
        heightPercent = 0;
        // startColor keeps the color set by the superclass, which serves as the default for
        // colorCurve.
        startColor = color;

        rotationSpeed = ea.radianSpeed * (1 + rand.nextFloat() * ea.radianSpeedVariation / 100.0f);
        baseRotationSpeed = rotationSpeed;
        brightTime = ea.brightTime;
        // Variation applies only to a positive time, and the float product is truncated back to
        // long: 1000 * (1 + 0.5 * 0.3) gives 1150.
        if(brightTime > 0)
            brightTime *= (1 + rand.nextFloat() * ea.brightTimeVariation / 100.0f);
        fadeTime = ea.fadeTime;
        if(fadeTime > 0)
            fadeTime *= (1 + rand.nextFloat() * ea.fadeTimeVariation / 100.0f);

        // Check fade time and bright time.
        if(0 >= brightTime && 0 < fadeTime) {
            brightTime = lifespan - fadeTime * 2;
        }

        brightRemaining = 0;
        fadeRemaining = fadeTime;
        phase = Phase.FADE_IN;

        spin = ea.angle * (1 + rand.nextFloat() * ea.angleVariation / 100.0f);

        attachedToEmitter = ea.attachedEmitter;

        // Samples the curves at progress 0, so the particle starts from the first keys; the call
        // returns at once if the emitter is not ready.
        applyProgress(0.0f);
    }

    @Override
    protected final void applyTime(long time) {
        long delta = time - lastTime;
        float alphaFactor = 1.0f;

        // Animate with alpha.
        if(0 != brightTime || 0 != fadeTime) {
            if(Phase.FADE_IN == phase) {
                if(0 <= fadeRemaining) {
                    if(0 < fadeTime)
                        alphaFactor = (float)(fadeTime - fadeRemaining) / (float)fadeTime;
                    fadeRemaining -= delta;
                }
                if(0 >= fadeRemaining) {
                    phase = Phase.HOLD;
                    // Overshoot carries into the next phase: if remaining time reaches -30, hold
                    // starts at brightTime - 30, so no elapsed time is lost; the other phase
                    // changes do the same.
                    brightRemaining = brightTime + fadeRemaining;
                }
            } else if(Phase.HOLD == phase) {
                if(0 < brightTime) {
                    brightRemaining -= delta;
                    if(0 >= brightRemaining) {
                        phase = Phase.FADE_OUT;
                        fadeRemaining = fadeTime + brightRemaining;
                    }
                }
            } else if(Phase.FADE_OUT == phase) {
                if(0 <= fadeRemaining) {
                    if(0 < fadeTime)
                        alphaFactor = (float)fadeRemaining / (float)fadeTime;
                    fadeRemaining -= delta;
                }
                if(0 >= fadeRemaining) {
                    phase = Phase.FADE_IN;
                    // Returning to fade-in makes the fade-in, hold, fade-out cycle repeat.
                    fadeRemaining = fadeTime + fadeRemaining;
                }
            }
        }

        // Update alpha
        this.alpha = this.alpha * alphaFactor;

        // Update position
        if(attachedToEmitter) {
            // An attached particle follows the emitter's current position on each tick instead of
            // staying at startPosition.
            position = starEmitter.currentPosition();
        }

        // Update rotation
        spin += rotationSpeed * delta / 1000;

        // Update size
        size = baseSize * scale;
        // Update heightPercent
        heightPercent = 0;

        // Stored last, so the next call's delta covers only the time since this one.
        this.lastTime = time;
    }

    @Override
    protected final void applyProgress(float p) {
        if(0 >= duration || !starEmitter.isReady()) {
            return;
        }

        // Update color.
        int v;
        v = starEmitter.attrib.colorCurve.valueAt(p, startColor).intValue();
        color = v;

        // Update spin.
        float f;
        // angleCurve values replace spin outright; the default is the current spin.
        f = starEmitter.attrib.angleCurve.valueAt(p, spin);
        spin = f;

        // Update size.
        f = starEmitter.attrib.sizeScaleCurve.valueAt(p, 1.0f);
        size = f * baseSize * scale;
        heightPercent = 0;

        // Update bright time.
        long t;
        // Bright time takes the curve's absolute value; the default keeps the current one.
        t = starEmitter.attrib.brightTimeCurve.valueAt(p, brightTime);
        brightTime = t;

        // Update rotation speed
        f = starEmitter.attrib.radianScaleCurve.valueAt(p, 1.0f);
        // Scales the randomized base rather than the current speed, so repeated calls do not
        // compound.
        rotationSpeed = baseRotationSpeed * f;
    }
}
