/*
 * Builds a spark emitter from an XML effect description and drives its emitter-wide values over
 * the effect's progress. load reads base attributes, an optional extended attribute block, image
 * names and keyframe curves into one ParticleAttributes, then registers a new emitter with the
 * host. Every spawned SparkParticle reads that same attributes object for size, speed, wave,
 * gravity, fade and per-particle curves. applyProgress rescales the emitter's size, wave, speed,
 * interval, live cap and life from the emitter-level curves, and recomputes the particle cap only
 * when one of the cap-related values changed. detachHost empties all the curves of the shared
 * attributes.
 */
package com.torletro.cesar.particle;

import android.text.TextUtils;

import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParticleEmitter extends ParticleSystem {
    private static final String TAG = ParticleEmitter.class.getSimpleName();
    /**
     * Shared with every SparkParticle this emitter spawns, which read its curves and base values
     * directly.
     */
    ParticleAttributes attributes;
    /**
     * size, speed and wavePeriod hold the current variation percentages that new particles draw
     * from. baseSize, baseWavePeriod and baseSpeed keep the parsed values that the variation
     * curves scale.
     */
    float size;
    float speed;
    float wavePeriod;
    private float baseSize = 0.0f;
    private float baseWavePeriod = 0.0f;
    private float baseSpeed = 0.0f;

    private ParticleEmitter(ParticleAttributes cfg, String filter, Random rng) {
        super(filter, cfg, 1, rng);
        this.attributes = cfg;
        this.additiveBlend = cfg.additiveAlpha;
        this.baseSize = cfg.sizeVariation;
        this.size = this.baseSize;
        this.baseWavePeriod = cfg.wavePeriodVariation;
        this.wavePeriod = this.baseWavePeriod;
        this.baseSpeed = cfg.speedVariation;
        this.speed = this.baseSpeed;
        // ready is set when any of the seven per-particle curves has a key.
        // SparkParticle.applyProgress applies those curves only when isReady() holds. No branch
        // here sets ready back to false.
        if (cfg.colorCurve.keyframes.size() > 0) {
            this.ready = true;
        }
        if (cfg.angleCurve.keyframes.size() > 0) {
            this.ready = true;
        }
        if (cfg.sizeCurve.keyframes.size() > 0) {
            this.ready = true;
        }
        if (cfg.waveScaleCurve.keyframes.size() > 0) {
            this.ready = true;
        }
        if (cfg.speedScaleCurve.keyframes.size() > 0) {
            this.ready = true;
        }
        if (cfg.gravityScaleCurve.keyframes.size() > 0) {
            this.ready = true;
        }
        if (cfg.rotationCurve.keyframes.size() > 0) {
            this.ready = true;
        }
    }

    @Override // com.torletro.cesar.particle.ParticleSystem
    public final void detachHost() {
        super.detachHost();
        // These clear the keyframe lists of the attributes object that live particles still read.
        // After this, every curve is empty.
        this.attributes.colorCurve.keyframes.clear();
        this.attributes.angleCurve.keyframes.clear();
        this.attributes.sizeCurve.keyframes.clear();
        this.attributes.waveScaleCurve.keyframes.clear();
        this.attributes.speedScaleCurve.keyframes.clear();
        this.attributes.gravityScaleCurve.keyframes.clear();
        this.attributes.rotationCurve.keyframes.clear();
        this.attributes.sizeVariationCurve.keyframes.clear();
        this.attributes.waveVariationCurve.keyframes.clear();
        this.attributes.speedVariationCurve.keyframes.clear();
        this.attributes.emitIntervalCurve.keyframes.clear();
        this.attributes.maxCountCurve.keyframes.clear();
        this.attributes.lifeCurve.keyframes.clear();
        this.attributes.lifeVariationCurve.keyframes.clear();
    }

    @Override // com.torletro.cesar.particle.ParticleSystem
    protected final void spawnParticle(long startTime, int index, long time) {
        Particle newParticle;
        // For a file sequence, one particle cycles through all texture resources, starting at
        // frame 0. Otherwise each particle gets one still image chosen at random.
        if (this.usesFileSequence) {
            newParticle = new SparkParticle(this, index, startTime, 0, this.textureResources.size(), this.random);
        } else {
            // With 3 paths, a draw of 0.7 gives (int) 2.1 = 2. A single path always gives 0
            // without using a random draw.
            int frameIndex = 1 != this.resourcePaths.size() ? (int) (this.random.nextFloat() * this.resourcePaths.size()) : 0;
            newParticle = new SparkParticle(this, index, startTime, frameIndex, 1, this.random);
        }
        // The particle is updated to the current time before it is added, so it already has a
        // progress, alpha and position when first listed. Its start time can be earlier than time.
        newParticle.update(time);
        this.liveParticles.add(newParticle);
    }

    @Override // com.torletro.cesar.particle.ParticleSystem
    protected final void applyProgress(float progress) {
        boolean needRecomputeMax = false;
        // Each variation scale multiplies the base value from the constructor rather than the
        // current one. Repeated calls at the same progress therefore give the same result.
        float sizeVariationScale = this.attributes.sizeVariationCurve.valueAt(progress, 1.0f).floatValue();
        this.size = this.baseSize * sizeVariationScale;
        float waveVariationScale = this.attributes.waveVariationCurve.valueAt(progress, 1.0f).floatValue();
        this.wavePeriod = this.baseWavePeriod * waveVariationScale;
        float speedVariationScale = this.attributes.speedVariationCurve.valueAt(progress, 1.0f).floatValue();
        this.speed = this.baseSpeed * speedVariationScale;
        long interval = this.emitInterval;
        // Unlike the other curves, the emit interval passes its own current value as the second
        // argument, not 1.0. The value is assigned directly rather than used as a scale on a base.
        long newEmitInterval = this.attributes.emitIntervalCurve.valueAt(progress, interval).longValue();
        this.emitInterval = newEmitInterval;
        float maxCountScale = this.attributes.maxCountCurve.valueAt(progress, 1.0f).floatValue();
        // The cast truncates. A scale of 0.5 with maxParticleCount 25 gives 12.
        int newMaxLive = (int) (maxCountScale * this.maxParticleCount);
        // maxLive, currentLife and currentLifeVariation are compared with their new values so that
        // computeMaxCount runs at most once per call, and only when something it depends on
        // changed.
        if (newMaxLive != this.maxLive) {
            this.maxLive = newMaxLive;
            needRecomputeMax = true;
        }
        float lifeScale = this.attributes.lifeCurve.valueAt(progress, 1.0f).floatValue();
        // The scaled life becomes currentLife, which each new Particle reads as its duration.
        // Particles already alive keep the lifespan they were given.
        long newLife = (long) (lifeScale * this.life);
        if (newLife != this.currentLife) {
            this.currentLife = newLife;
            needRecomputeMax = true;
        }
        float lifeVariationScale = this.attributes.lifeVariationCurve.valueAt(progress, 1.0f).floatValue();
        float newLifeVariation = lifeVariationScale * this.lifeVariation;
        if (newLifeVariation != this.currentLifeVariation) {
            this.currentLifeVariation = newLifeVariation;
            needRecomputeMax = true;
        }
        if (needRecomputeMax) {
            computeMaxCount();
        }
    }

    @Override // com.torletro.cesar.particle.ParticleSystem
    protected final ParticleSystem.Config getConfig() {
        // The Particle constructor reads the base config's speed through this to set start and end
        // scale.
        return this.attributes;
    }

    /**
     * Parses one emitter description under root and always registers an emitter with host, even
     * when the extended block is missing. The particles share the host's random source. A
     * malformed number in any attribute throws NumberFormatException out of this method, and
     * nothing is registered in that case.
     */
    public static void load(Element root, String name, Emitter host) {
        ParticleAttributes cfg = new ParticleAttributes();
        // The color curve holds packed ARGB ints and the emit interval curve holds longs. All the
        // other curves hold float scales.
        cfg.colorCurve = Keyframes.create(Keyframes.ValueType.TYPE_COLOR);
        cfg.angleCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        cfg.sizeCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        cfg.waveScaleCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        cfg.speedScaleCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        cfg.gravityScaleCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        cfg.rotationCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        cfg.sizeVariationCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        cfg.waveVariationCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        cfg.speedVariationCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        cfg.emitIntervalCurve = Keyframes.create(Keyframes.ValueType.TYPE_LONG);
        cfg.maxCountCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        cfg.lifeCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        cfg.lifeVariationCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        // Only the first ParticleAttrib element anywhere under root is used, and parseConfig fills
        // the inherited base fields.
        ParticleSystem.parseConfig((Element) root.getElementsByTagName("ParticleAttrib").item(0), cfg);
        // Without a ParticleAttribExt element, every extended field keeps its constructor default,
        // no curves are parsed, and all curves stay empty.
        Element attribNewerVersion = (Element) root.getElementsByTagName("ParticleAttribExt").item(0);
        if (attribNewerVersion != null) {
            // getAttribute returns an empty string for an absent attribute, so each field is
            // overwritten only when its attribute has text.
            String animationDurationText = attribNewerVersion.getAttribute("AnimationDuration");
            if (!TextUtils.isEmpty(animationDurationText)) {
                cfg.animationDuration = Long.parseLong(animationDurationText);
            }
            String asymmetricText = attribNewerVersion.getAttribute("Asymmetric");
            if (!TextUtils.isEmpty(asymmetricText)) {
                cfg.asymmetric = Float.parseFloat(asymmetricText);
            }
            String sizeText = attribNewerVersion.getAttribute("Size");
            if (!TextUtils.isEmpty(sizeText)) {
                cfg.size = Float.parseFloat(sizeText);
            }
            String sizeVariationText = attribNewerVersion.getAttribute("SizeVariation");
            if (!TextUtils.isEmpty(sizeVariationText)) {
                cfg.sizeVariation = Float.parseFloat(sizeVariationText);
            }
            String wavePeriodText = attribNewerVersion.getAttribute("WavePeriod");
            if (!TextUtils.isEmpty(wavePeriodText)) {
                cfg.wavePeriod = Long.parseLong(wavePeriodText);
            }
            String wavePeriodVariationText = attribNewerVersion.getAttribute("WavePeriodVariation");
            if (!TextUtils.isEmpty(wavePeriodVariationText)) {
                cfg.wavePeriodVariation = Float.parseFloat(wavePeriodVariationText);
            }
            String speedText = attribNewerVersion.getAttribute("Speed");
            if (!TextUtils.isEmpty(speedText)) {
                // The XML Speed value goes into moveSpeed. The inherited config speed, which
                // Particle uses for scale, is a separate value parsed by parseConfig.
                cfg.moveSpeed = Float.parseFloat(speedText);
            }
            String speedVariationText = attribNewerVersion.getAttribute("SpeedVariation");
            if (!TextUtils.isEmpty(speedVariationText)) {
                cfg.speedVariation = Float.parseFloat(speedVariationText);
            }
            String accelerationText = attribNewerVersion.getAttribute("Acceleration");
            if (!TextUtils.isEmpty(accelerationText)) {
                cfg.acceleration = Float.parseFloat(accelerationText);
            }
            String accelerationVariationText = attribNewerVersion.getAttribute("AccelerationVariation");
            if (!TextUtils.isEmpty(accelerationVariationText)) {
                cfg.accelerationVariation = Float.parseFloat(accelerationVariationText);
            }
            String gravityText = attribNewerVersion.getAttribute("Gravity");
            if (!TextUtils.isEmpty(gravityText)) {
                cfg.gravity = Float.parseFloat(gravityText);
            }
            String additiveAlphaText = attribNewerVersion.getAttribute("AdditiveAlpha");
            if (!TextUtils.isEmpty(additiveAlphaText)) {
                // Integer flags count as true for any non-zero value, so "2" gives true. Text such
                // as "true" throws NumberFormatException.
                cfg.additiveAlpha = Integer.parseInt(additiveAlphaText) != 0;
            }
            String alignedCenterText = attribNewerVersion.getAttribute("AlignedCenter");
            if (!TextUtils.isEmpty(alignedCenterText)) {
                cfg.alignedCenter = Integer.parseInt(alignedCenterText) != 0;
            }
            String bounceText = attribNewerVersion.getAttribute("Bounce");
            if (!TextUtils.isEmpty(bounceText)) {
                cfg.bounce = Float.parseFloat(bounceText);
            }
            String bounceRText = attribNewerVersion.getAttribute("BounceR");
            if (!TextUtils.isEmpty(bounceRText)) {
                cfg.bounceR = Float.parseFloat(bounceRText);
            }
            String bounceLText = attribNewerVersion.getAttribute("BounceL");
            if (!TextUtils.isEmpty(bounceLText)) {
                cfg.bounceL = Float.parseFloat(bounceLText);
            }
            String radianSpeedText = attribNewerVersion.getAttribute("RadianSpeed");
            if (!TextUtils.isEmpty(radianSpeedText)) {
                cfg.radianSpeed = Float.parseFloat(radianSpeedText);
            }
            String radianSpeedVarText = attribNewerVersion.getAttribute("RadianSpeedVar");
            if (!TextUtils.isEmpty(radianSpeedVarText)) {
                cfg.radianSpeedVariation = Float.parseFloat(radianSpeedVarText);
            }
            String radianSpeedRandomInverseText = attribNewerVersion.getAttribute("RadianSpeedRandomInverse");
            if (!TextUtils.isEmpty(radianSpeedRandomInverseText)) {
                cfg.radianSpeedRandomInverse = Integer.parseInt(radianSpeedRandomInverseText) != 0;
            }
            String interactiveWithBgText = attribNewerVersion.getAttribute("InteractiveWithBG");
            if (!TextUtils.isEmpty(interactiveWithBgText)) {
                cfg.interactiveWithBg = Integer.parseInt(interactiveWithBgText) != 0;
            }
            String edgeTypeText = attribNewerVersion.getAttribute("EdgeType");
            if (!TextUtils.isEmpty(edgeTypeText)) {
                cfg.edgeType = Integer.parseInt(edgeTypeText);
            }
            String animationLoopText = attribNewerVersion.getAttribute("AnimationLoop");
            if (!TextUtils.isEmpty(animationLoopText)) {
                cfg.animationLoop = Integer.parseInt(animationLoopText) != 0;
            }
            String fadeInEndText = attribNewerVersion.getAttribute("FadeInEnd");
            if (!TextUtils.isEmpty(fadeInEndText)) {
                cfg.fadeInEnd = Float.parseFloat(fadeInEndText);
            }
            String fadeOutStartText = attribNewerVersion.getAttribute("FadeOutStart");
            if (!TextUtils.isEmpty(fadeOutStartText)) {
                cfg.fadeOutStart = Float.parseFloat(fadeOutStartText);
            }
            String getImageFromEmitterText = attribNewerVersion.getAttribute("GetImageFromEmitter");
            if (!TextUtils.isEmpty(getImageFromEmitterText)) {
                cfg.getImageFromEmitter = Integer.parseInt(getImageFromEmitterText) != 0;
            }
            String animationImageText = attribNewerVersion.getAttribute("AnimationImage");
            // An empty or "(None)" AnimationImage, in any letter case, selects still images. The
            // RGBFile of every Image element under root is collected, and entries without that
            // attribute are skipped. Otherwise the single named animation is used as a file
            // sequence.
            if (TextUtils.isEmpty(animationImageText) || animationImageText.equalsIgnoreCase("(None)")) {
                cfg.fileSequence = false;
                NodeList imageNodes = root.getElementsByTagName("Image");
                for (int ii = 0; ii < imageNodes.getLength(); ii++) {
                    String rgbFileText = ((Element) imageNodes.item(ii)).getAttribute("RGBFile");
                    if (!TextUtils.isEmpty(rgbFileText)) {
                        cfg.resourceNames.add(rgbFileText);
                    }
                }
            } else {
                cfg.resourceNames.add(animationImageText);
                cfg.fileSequence = true;
            }
            parseColorKeys(root, cfg.colorCurve);
            parseAngleKeys(root, cfg.angleCurve);
            parseSizeScaleKeys(root, cfg.sizeCurve);
            Keyframes<Float> waveScaleCurve = cfg.waveScaleCurve;
            NodeList waveScaleNodes = root.getElementsByTagName("LK-WaveScale");
            // Each key reads its value from C1 and its position from Pos, and either one defaults
            // to 0 when absent. Pos "0.5" with C1 "2" adds a key of 2.0 at 0.5.
            for (int ii = 0; ii < waveScaleNodes.getLength(); ii++) {
                Element key = (Element) waveScaleNodes.item(ii);
                String valueText = key.getAttribute("C1");
                float keyValue = !TextUtils.isEmpty(valueText) ? Float.parseFloat(valueText) : 0.0f;
                String posText = key.getAttribute("Pos");
                waveScaleCurve.addKey(!TextUtils.isEmpty(posText) ? Float.parseFloat(posText) : 0.0f, Float.valueOf(keyValue));
            }
            // Sorting after all adds lets keys appear in any document order.
            waveScaleCurve.sortKeys();
            Keyframes<Float> speedScaleCurve = cfg.speedScaleCurve;
            NodeList speedScaleNodes = root.getElementsByTagName("LK-SpeedScale");
            for (int ii = 0; ii < speedScaleNodes.getLength(); ii++) {
                Element key = (Element) speedScaleNodes.item(ii);
                String valueText = key.getAttribute("C1");
                float keyValue = !TextUtils.isEmpty(valueText) ? Float.parseFloat(valueText) : 0.0f;
                String posText = key.getAttribute("Pos");
                speedScaleCurve.addKey(!TextUtils.isEmpty(posText) ? Float.parseFloat(posText) : 0.0f, Float.valueOf(keyValue));
            }
            speedScaleCurve.sortKeys();
            Keyframes<Float> gravityScaleCurve = cfg.gravityScaleCurve;
            NodeList gravityScaleNodes = root.getElementsByTagName("LK-GravityScale");
            for (int ii = 0; ii < gravityScaleNodes.getLength(); ii++) {
                Element key = (Element) gravityScaleNodes.item(ii);
                String valueText = key.getAttribute("C1");
                float keyValue = !TextUtils.isEmpty(valueText) ? Float.parseFloat(valueText) : 0.0f;
                String posText = key.getAttribute("Pos");
                gravityScaleCurve.addKey(!TextUtils.isEmpty(posText) ? Float.parseFloat(posText) : 0.0f, Float.valueOf(keyValue));
            }
            gravityScaleCurve.sortKeys();
            parseRadianScaleKeys(root, cfg.rotationCurve);
            parseSizeVariationKeys(root, cfg.sizeVariationCurve);
            Keyframes<Float> waveVariationCurve = cfg.waveVariationCurve;
            NodeList waveVariationNodes = root.getElementsByTagName("TK-WaveVariationScale");
            for (int ii = 0; ii < waveVariationNodes.getLength(); ii++) {
                Element key = (Element) waveVariationNodes.item(ii);
                String valueText = key.getAttribute("C1");
                float keyValue = !TextUtils.isEmpty(valueText) ? Float.parseFloat(valueText) : 0.0f;
                String posText = key.getAttribute("Pos");
                waveVariationCurve.addKey(!TextUtils.isEmpty(posText) ? Float.parseFloat(posText) : 0.0f, Float.valueOf(keyValue));
            }
            waveVariationCurve.sortKeys();
            Keyframes<Float> speedVariationCurve = cfg.speedVariationCurve;
            NodeList speedVariationNodes = root.getElementsByTagName("TK-SpeedVariationScale");
            for (int ii = 0; ii < speedVariationNodes.getLength(); ii++) {
                Element key = (Element) speedVariationNodes.item(ii);
                String valueText = key.getAttribute("C1");
                float keyValue = !TextUtils.isEmpty(valueText) ? Float.parseFloat(valueText) : 0.0f;
                String posText = key.getAttribute("Pos");
                speedVariationCurve.addKey(!TextUtils.isEmpty(posText) ? Float.parseFloat(posText) : 0.0f, Float.valueOf(keyValue));
            }
            speedVariationCurve.sortKeys();
            // These four curves are read by role in applyProgress. emitIntervalCurve sets the emit
            // interval, maxCountCurve the live cap, lifeCurve the life and lifeVariationCurve
            // the life variation.
            parseEmitIntervalKeys(root, cfg.emitIntervalCurve);
            parseMaxCountKeys(root, cfg.maxCountCurve);
            parseLifeKeys(root, cfg.lifeCurve);
            parseLifeVariationKeys(root, cfg.lifeVariationCurve);
        }
        host.addModifier(new ParticleEmitter(cfg, name, host.getRandom()));
    }

    /**
     * Holds both the parsed description and the curves shared by the emitter and its particles.
     * Variation fields are percentages that a random draw applies on top of their base value.
     */
    protected static final class ParticleAttributes extends ParticleSystem.Config {
        public float acceleration;
        public float accelerationVariation;
        public boolean additiveAlpha;
        public boolean alignedCenter;
        public float bounce;
        public float bounceL;
        public float bounceR;
        public float gravity;
        public boolean interactiveWithBg;
        public float radianSpeed;
        public boolean radianSpeedRandomInverse;
        public float radianSpeedVariation;
        public float size;
        public float sizeVariation;
        public float moveSpeed;
        public float speedVariation;
        public long wavePeriod;
        public float wavePeriodVariation;
        /**
         * The default 1000 is divided by the frame count to give each particle's per-frame
         * duration.
         */
        public long animationDuration = 1000;
        public float asymmetric = 0.0f;
        public int edgeType = 0;
        public boolean animationLoop = true;
        /**
         * fadeInEnd and fadeOutStart are fractions of a particle's progress. The defaults fade in
         * over the first fifth of its life and fade out over the last fifth.
         */
        public float fadeInEnd = 0.2f;
        public float fadeOutStart = 0.8f;
        public boolean getImageFromEmitter = false;
        public Keyframes<Integer> colorCurve = null;
        public Keyframes<Float> angleCurve = null;
        public Keyframes<Float> sizeCurve = null;
        public Keyframes<Float> waveScaleCurve = null;
        public Keyframes<Float> speedScaleCurve = null;
        public Keyframes<Float> gravityScaleCurve = null;
        public Keyframes<Float> rotationCurve = null;
        public Keyframes<Float> sizeVariationCurve = null;
        public Keyframes<Float> waveVariationCurve = null;
        public Keyframes<Float> speedVariationCurve = null;
        public Keyframes<Long> emitIntervalCurve = null;
        public Keyframes<Float> maxCountCurve = null;
        public Keyframes<Float> lifeCurve = null;
        public Keyframes<Float> lifeVariationCurve = null;

        protected ParticleAttributes() {
            this.size = 3.0f;
            this.sizeVariation = 200.0f;
            this.wavePeriod = 1000L;
            this.wavePeriodVariation = 100.0f;
            this.moveSpeed = 5.0f;
            this.speedVariation = 100.0f;
            this.acceleration = 0.15f;
            this.accelerationVariation = 70.0f;
            this.gravity = 0.0f;
            this.additiveAlpha = false;
            this.alignedCenter = true;
            this.bounce = 0.0f;
            this.bounceR = 0.0f;
            this.bounceL = 0.0f;
            this.radianSpeed = 0.0f;
            this.radianSpeedVariation = 0.0f;
            this.radianSpeedRandomInverse = false;
            this.interactiveWithBg = false;
        }
    }
}
