/*
 * Moves a single spark along its emitter-given direction at a randomized speed, adds accumulated
 * gravity and a side-to-side wave, and fades it in and out over its life. The constructor draws
 * all random per-particle values and then runs applyProgress once, so curve values apply before
 * the first update. On each update, applyTime integrates motion from the time since the last
 * update. applyProgress then rescales speed, gravity, spin, size, color and wave length from the
 * emitter's curves.
 */
package com.torletro.cesar.particle;

import java.util.Random;

public class SparkParticle extends Particle {
    private static final String TAG = SparkParticle.class.getSimpleName();
    private static Vectors.Vec3 baseDirection = new Vectors.Vec3(0.0f, 1.0f, 0.0f);
    private Vectors.Vec3 acceleration;
    private float asymmetry;
    private long cycleLength;
    private long baseCycleLength;
    private Vectors.Vec3 velocity;
    private ParticleEmitter sparkEmitter;
    private float fadeInEnd;
    private float fadeOutStart;
    private long waveTime;
    private Vectors.Vec3 waveOffset = null;
    private Vectors.Vec3 velocityDelta = null;
    private Vectors.Vec3 waveDirection = null;
    private long animDuration = 0;
    private int startColor = 0;
    private float startSize = 0.0f;
    private float spinSpeed = 0.0f;
    private float baseSpinSpeed = 0.0f;
    private float baseMoveSpeed = 0.0f;
    private float moveSpeed = 0.0f;
    private float gravityValue = 0.0f;

    public SparkParticle(ParticleEmitter emitter, int startOffset, long startTime, int frameIndex, int frameCount, Random random) {
        super(emitter, startTime, frameIndex, frameCount, random);
        this.sparkEmitter = emitter;
        this.mode = 1;
        ParticleEmitter.ParticleAttributes cfg = (ParticleEmitter.ParticleAttributes) emitter.attributes;
        this.startPosition = this.sparkEmitter.positionAt(startOffset);
        this.position = new Vectors.Point3(this.startPosition);
        this.velocity = this.sparkEmitter.directionAt(startOffset);
        // Size variation is a percentage. With size 3, variation 200 and a draw of 0.5, this gives
        // 3 * (1 + 1) = 6.
        this.size = cfg.size * (1.0f + ((random.nextFloat() * emitter.size) / 100.0f));
        this.startSize = this.size;
        this.heightPercent = 0.0f;
        // color is still -1 from the Particle constructor, so white becomes the fallback passed to
        // the color curve.
        this.startColor = this.color;
        this.spinSpeed = (1.0f + ((random.nextFloat() * cfg.radianSpeedVariation) / 100.0f)) * cfg.radianSpeed;
        this.baseSpinSpeed = this.spinSpeed;
        this.baseMoveSpeed = (1.0f + ((random.nextFloat() * emitter.speed) / 100.0f)) * cfg.moveSpeed;
        // moveSpeed 5, variation 100 and draw 0.5 give 7.5, stored as 0.075.
        this.baseMoveSpeed *= 0.01f;
        this.moveSpeed = this.baseMoveSpeed;
        if (cfg.wavePeriod > 0) {
            // The wave period gets its own percentage jitter. One full swing spans two periods, so
            // a period of 1000 gives a cycle length of 2000.
            long wavePeriod = (long) (cfg.wavePeriod * (1.0f + ((random.nextFloat() * emitter.wavePeriod) / 100.0f)));
            this.cycleLength = 2 * wavePeriod;
            this.baseCycleLength = this.cycleLength;
            this.animDuration = this.cycleLength;
            // (x, y) becomes (y, -x), which is perpendicular to the travel direction in the x-y
            // plane. A coin flip then picks which side the wave starts toward.
            this.waveDirection = new Vectors.Vec3(this.velocity.y, -this.velocity.x, this.velocity.z);
            float flip = random.nextFloat();
            if (flip > 0.5f) {
                this.waveDirection.scale(-1.0f);
            }
            this.waveDirection.scale(cfg.acceleration * (1.0f + ((random.nextFloat() * cfg.accelerationVariation) / 100.0f)) * 0.01f);
            this.waveTime = 0L;
            this.waveOffset = new Vectors.Vec3(this.waveDirection);
            // The offset starts at minus one period's worth of wave velocity and grows by the wave
            // direction each update. After one period it reaches zero, and after two it reaches
            // the opposite value, where the direction flips. The sway is therefore centered on the
            // travel path.
            this.waveOffset.scale(((float) (-wavePeriod)) / 1000.0f);
            this.asymmetry = cfg.asymmetric;
        }
        // Gravity points along +y and is scaled by 0.01, like the move speed.
        this.acceleration = new Vectors.Vec3(baseDirection);
        this.gravityValue = cfg.gravity;
        this.gravityValue *= 0.01f;
        this.acceleration.scale(this.gravityValue);
        // velocityDelta collects gravity over time, so its share of each step's displacement keeps
        // growing.
        this.velocityDelta = new Vectors.Vec3(0.0f, 0.0f, 0.0f);
        this.fadeInEnd = cfg.fadeInEnd;
        this.fadeOutStart = cfg.fadeOutStart;
        // With animationDuration 1000 and 4 frames, each frame lasts 250.
        this.frameDuration = cfg.animationDuration / frameCount;
        applyProgress(0.0f);
    }

    @Override // com.torletro.cesar.particle.Particle
    protected final void applyTime(long time) {
        // Fade-in takes precedence over fade-out. With fadeInEnd 0.2, a progress of 0.1 halves
        // alpha. With fadeOutStart 0.8, a progress of 0.9 gives 0.1 / 0.2 = 0.5.
        if (this.fadeInEnd != 0.0f && this.progress < this.fadeInEnd) {
            this.alpha *= this.progress / this.fadeInEnd;
        } else if (this.fadeOutStart != 1.0f && this.progress > this.fadeOutStart) {
            this.alpha *= (1.0f - this.progress) / (1.0f - this.fadeOutStart);
        }
        // On the update that runs at spawn, time equals lastTime, so deltaTime is 0 and the
        // particle does not move.
        long deltaTime = time - this.lastTime;
        Vectors.Vec3 gdv = new Vectors.Vec3(this.velocity);
        gdv.scale((this.moveSpeed * ((float) deltaTime)) / 1000.0f);
        Vectors.Vec3 dv = new Vectors.Vec3(this.acceleration);
        dv.scale(((float) deltaTime) / 1000.0f);
        this.velocityDelta.add(dv);
        gdv.add(this.velocityDelta);
        // animDuration stays 0 when the wave period is 0 or less, and waveDirection is null then,
        // so this guard is needed.
        if (this.animDuration > 0) {
            Vectors.Vec3 dk = new Vectors.Vec3(this.waveDirection);
            dk.scale(((float) deltaTime) / 1000.0f);
            this.waveOffset.add(dk);
            this.waveTime += deltaTime;
            if (this.waveTime > this.animDuration) {
                this.waveTime = 0L;
                this.waveDirection.scale(-1.0f);
                float r = this.asymmetry / 100.0f;
                float th = (float) this.cycleLength;
                // Asymmetry widens each half-cycle at random around cycleLength. With asymmetric
                // 20 and cycleLength 2000, the next swing lasts between 1600 and 2400.
                this.animDuration = (long) (((1.0f - r) + (2.0f * r * this.random.nextFloat())) * th);
            }
            gdv.add(this.waveOffset);
        }
        this.position.translate(gdv);
        this.spin += (this.spinSpeed * ((float) deltaTime)) / 1000.0f;
        this.size = this.startSize * this.scale;
        this.heightPercent = 0.0f;
        this.lastTime = time;
    }

    @Override // com.torletro.cesar.particle.Particle
    protected final void applyProgress(float progress) {
        // Without a life duration or a ready emitter, the color stays at startColor and the values
        // set by applyTime stand.
        if (this.duration > 0 && this.sparkEmitter.isReady()) {
            int color = this.sparkEmitter.attributes.colorCurve.valueAt(this.progress, this.startColor).intValue();
            this.color = color;
            // The angle curve's value replaces spin, overwriting what applyTime added this update.
            float spin = this.sparkEmitter.attributes.angleCurve.valueAt(progress, this.spin).floatValue();
            this.spin = spin;
            float sizeScale = this.sparkEmitter.attributes.sizeCurve.valueAt(progress, 1.0f).floatValue();
            this.size = sizeScale * this.startSize * this.scale;
            this.heightPercent = 0.0f;
            float waveScale = this.sparkEmitter.attributes.waveScaleCurve.valueAt(progress, 1.0f).floatValue();
            // cycleLength, spinSpeed, moveSpeed and acceleration are rebuilt from their base values
            // each time, so a curve value scales them without compounding.
            this.cycleLength = (long) (waveScale * ((float) this.baseCycleLength));
            float moveSpeedScale = this.sparkEmitter.attributes.speedScaleCurve.valueAt(progress, 1.0f).floatValue();
            this.moveSpeed = this.baseMoveSpeed * moveSpeedScale;
            float gravityScale = this.sparkEmitter.attributes.gravityScaleCurve.valueAt(progress, 1.0f).floatValue();
            float gravity = this.gravityValue * gravityScale;
            this.acceleration = new Vectors.Vec3(baseDirection);
            this.acceleration.scale(gravity);
            float spinSpeedScale = this.sparkEmitter.attributes.rotationCurve.valueAt(progress, 1.0f).floatValue();
            this.spinSpeed = spinSpeedScale * this.baseSpinSpeed;
        }
    }
}
