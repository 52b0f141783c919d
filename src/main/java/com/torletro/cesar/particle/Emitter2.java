/*
 * Builds an emitter modifier from XML and updates it as the effect progresses. parseEmitter
 * creates all ten keyframe curves and fills one EmitterAttrib from ParticleAttrib, the optional
 * ParticleAttribExt, the Image elements and the LK keyframe elements. It then constructs Emitter2
 * and registers it on the given Emitter. That EmitterAttrib is both the superclass config and
 * attrib, which every Particle2 reads. applyProgress rescales emitter-wide values from five
 * curves, and the particles sample the other five.
 */
package com.torletro.cesar.particle;

import android.text.TextUtils;

import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Emitter2 extends ParticleSystem {
    private static final String TAG = Emitter2.class.getSimpleName();

    /**
     * Shared with every Particle2 spawned here, which reads sizes, speeds, times and per-particle
     * curves from it.
     */
    EmitterAttrib attrib;

    private float baseSizeVariation;
    /**
     * Particle2 reads this percentage only in its constructor, so a new value affects only
     * particles spawned afterwards.
     */
    float sizeVariation;

    /**
     * Each *Variation value is an upward percentage: the base is multiplied by 1 + r * variation /
     * 100 with r in [0, 1), so 50 gives up to 1.5 times the base. The first five curves are
     * sampled per particle, the last five by applyProgress here.
     */
    protected static final class EmitterAttrib extends ParticleSystem.Config {
        public float radianSpeed = 0;
        public float radianSpeedVariation = 0;

        public boolean alignedCenter = true;
        public float size = 3;
        public float sizeVariation = 200;
        public boolean fullFrame = false;
        public int fullFrameStretchMode = 0;
        public boolean randomImage = false;
        public boolean attachedEmitter = false;

        public float brightTimeVariation = 0;
        public long brightTime = 0;

        public float fadeTimeVariation = 0;
        public long fadeTime = 0;

        public float angleVariation = 0;
        public float angle = 0;

        public Keyframes<Integer> colorCurve = null;
        public Keyframes<Float> angleCurve = null;
        public Keyframes<Float> sizeScaleCurve = null;
        public Keyframes<Long> brightTimeCurve = null;
        public Keyframes<Float> radianScaleCurve = null;

        public Keyframes<Float> sizeVariationCurve = null;
        public Keyframes<Long> emitIntervalCurve = null;
        public Keyframes<Float> maxCountCurve = null;
        public Keyframes<Float> lifeCurve = null;
        public Keyframes<Float> lifeVariationCurve = null;
    }

    /**
     * Only parseEmitter calls this, after creating and filling every curve, because the checks
     * below dereference the curves.
     */
    private Emitter2(EmitterAttrib ea, String name, Random rand) {
        super(name, ea, Particle.Kind.LOOP, rand);

        attrib = ea;

        // ea.sizeVariation is the base of sizeVariation, which Particle2 reads as a percentage.
        baseSizeVariation = ea.sizeVariation;
        sizeVariation = baseSizeVariation;

        // ready becomes true as soon as any of the five per-particle curves has a key; with none,
        // it keeps the value ParticleSystem gave it.
        if(ea.colorCurve.keyframes.size() > 0) { ready = true; }
        if(ea.angleCurve.keyframes.size() > 0) { ready = true; }
        if(ea.sizeScaleCurve.keyframes.size() > 0) { ready = true; }
        if(ea.brightTimeCurve.keyframes.size() > 0) { ready = true; }
        if(ea.radianScaleCurve.keyframes.size() > 0) { ready = true; }
    }

    @Override
    public final void detachHost() {
        // The base detach runs first, then every key of all ten curves is dropped; particles that
        // still hold this emitter see the emptied curves through attrib.
        super.detachHost();
        attrib.colorCurve.keyframes.clear();
        attrib.angleCurve.keyframes.clear();
        attrib.sizeScaleCurve.keyframes.clear();
        attrib.brightTimeCurve.keyframes.clear();
        attrib.radianScaleCurve.keyframes.clear();

        attrib.sizeVariationCurve.keyframes.clear();
        attrib.emitIntervalCurve.keyframes.clear();
        attrib.maxCountCurve.keyframes.clear();
        attrib.lifeCurve.keyframes.clear();
        attrib.lifeVariationCurve.keyframes.clear();
    }

    @Override
    protected final void spawnParticle(long currentTime, int position, long baseTime) {
        Particle2 p = null;
        // Frame-sequence mode gives each particle the whole texture list (frame 0, count
        // textureResources.size()); otherwise one image is picked per particle.
        if(usesFileSequence) {
            p = new Particle2(this, position, currentTime,
                    0, textureResources.size(), random);
        } else {
            int rand = 0;
            // With a single path the index stays 0 and no random number is drawn. Otherwise
            // nextFloat is below 1, so with 3 paths a draw of 0.7 gives (int)2.1 = 2, a valid
            // index for any non-empty list.
            if(1 != resourcePaths.size()) {
                rand = (int)(random.nextFloat() * resourcePaths.size());
            }
            p = new Particle2(this, position, currentTime,
                    rand, 1, random);
        }
        p.update(baseTime);
        liveParticles.add(p);
    }

    @Override
    protected final void applyProgress(float p) {
        boolean dirty = false;
        float f;

        // Update size.
        f = attrib.sizeVariationCurve.valueAt(p, 1.0f);

        // For example, a curve value of 0.5 with baseSizeVariation 200 gives sizeVariation 100.
        sizeVariation = f * baseSizeVariation;

        // Update interval.
        long i = attrib.emitIntervalCurve.valueAt(p, emitInterval);
        emitInterval = i;

        // Update max live count.
        f = attrib.maxCountCurve.valueAt(p, 1.0f);
        // Truncates toward zero: a factor of 0.75 with maxParticleCount 10 gives 7.5, so maxLive
        // is 7.
        int l = (int)(f * maxParticleCount);
        if(l != maxLive) {
            maxLive = l;
            dirty = true;
        }

        // Update life.
        f = attrib.lifeCurve.valueAt(p, 1.0f);
        long lifespan = (long)(f * life);
        if(lifespan != currentLife) {
            currentLife = lifespan;
            dirty = true;
        }

        // Update life variation.
        f = attrib.lifeVariationCurve.valueAt(p, 1.0f);
        f = f * lifeVariation;
        if(f != currentLifeVariation) {
            currentLifeVariation = f;
            dirty = true;
        }

        // Only changes to maxLive, currentLife or currentLifeVariation trigger the recount; a new
        // sizeVariation or emitInterval alone does not.
        if(dirty) {
            computeMaxCount();
        }
    }

    @Override
    protected final ParticleSystem.Config getConfig() {
        return attrib;
    }

    /**
     * A missing optional attribute keeps the EmitterAttrib default. A present but non-numeric
     * value makes parseInt, parseLong or parseFloat throw NumberFormatException, which is not
     * caught here.
     */
    public static void parseEmitter(Element elem, String emitterName, Emitter emitter) {
        Element pev = null;

        NodeList list = null;

        EmitterAttrib ea = new EmitterAttrib();

        // Create keyframe container
        ea.colorCurve = Keyframes.create(Keyframes.ValueType.TYPE_COLOR);
        ea.angleCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        ea.sizeScaleCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        ea.brightTimeCurve = Keyframes.create(Keyframes.ValueType.TYPE_LONG);
        ea.radianScaleCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);

        ea.sizeVariationCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        ea.emitIntervalCurve = Keyframes.create(Keyframes.ValueType.TYPE_LONG);
        ea.maxCountCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        ea.lifeCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);
        ea.lifeVariationCurve = Keyframes.create(Keyframes.ValueType.TYPE_FLOAT);

        // Read emitter configuration.
        pev = (Element)elem.getElementsByTagName("ParticleAttrib").item(0);
        ParticleSystem.parseConfig(pev, ea);

        // Read extension attributes.
        pev = (Element)elem.getElementsByTagName("ParticleAttribExt").item(0);
        // The extension block is optional. getAttribute returns an empty string for a missing
        // attribute, and isEmpty then keeps the default.
        if(null != pev) {
            String valueString;

            valueString = pev.getAttribute("Size");
            if(!TextUtils.isEmpty(valueString)) { ea.size = Float.parseFloat(valueString); }

            valueString = pev.getAttribute("SizeVariation");
            if(!TextUtils.isEmpty(valueString)) { ea.sizeVariation = Float.parseFloat(valueString); }

            valueString = pev.getAttribute("AlignedCenter");
            // Flags are integers: 0 is false and any other number is true.
            if(!TextUtils.isEmpty(valueString)) { ea.alignedCenter = (0 == Integer.parseInt(valueString)) ? false : true; }

            valueString = pev.getAttribute("RadianSpeed");
            if(!TextUtils.isEmpty(valueString)) { ea.radianSpeed = Float.parseFloat(valueString); }

            valueString = pev.getAttribute("RadianSpeedVar");
            if(!TextUtils.isEmpty(valueString)) { ea.radianSpeedVariation = Float.parseFloat(valueString); }

            valueString = pev.getAttribute("FullFrame");
            if(!TextUtils.isEmpty(valueString)) { ea.fullFrame = (0 == Integer.parseInt(valueString)) ? false : true; }

            valueString = pev.getAttribute("FullFrameStrechMode");
            if(!TextUtils.isEmpty(valueString)) { ea.fullFrameStretchMode = Integer.parseInt(valueString); }

            valueString = pev.getAttribute("RandomImage");
            if(!TextUtils.isEmpty(valueString)) { ea.randomImage = (0 == Integer.parseInt(valueString)) ? false : true; }

            valueString = pev.getAttribute("AttachedEmitter");
            if(!TextUtils.isEmpty(valueString)) { ea.attachedEmitter = (0 == Integer.parseInt(valueString)) ? false : true; }

            valueString = pev.getAttribute("BrightTime");
            if(!TextUtils.isEmpty(valueString)) { ea.brightTime = Long.parseLong(valueString); }

            valueString = pev.getAttribute("BrightTimeVariation");
            if(!TextUtils.isEmpty(valueString)) { ea.brightTimeVariation = Float.parseFloat(valueString); }

            valueString = pev.getAttribute("FadeTime");
            if(!TextUtils.isEmpty(valueString)) { ea.fadeTime = Long.parseLong(valueString); }

            valueString = pev.getAttribute("FadeTimeVariation");
            if(!TextUtils.isEmpty(valueString)) { ea.fadeTimeVariation = Float.parseFloat(valueString); }

            valueString = pev.getAttribute("Angle");
            if(!TextUtils.isEmpty(valueString)) { ea.angle = Float.parseFloat(valueString); }

            valueString = pev.getAttribute("AngleVariation");
            if(!TextUtils.isEmpty(valueString)) { ea.angleVariation = Float.parseFloat(valueString); }
        }

        // Not a sequence texture resource.
        ea.fileSequence = false;

        // Add image resource names directly.
        list = elem.getElementsByTagName("Image");
        // Each Image descendant is taken in document order; one without RGBFile is skipped.
        for(int i = 0; i < list.getLength(); ++i) {
            Element img = (Element)list.item(i);
            String rgb = img.getAttribute("RGBFile");
            if(!TextUtils.isEmpty(rgb)) {
                ea.resourceNames.add(rgb);
            }
        }

        // Read LK data.
        parseColorKeys(elem, ea.colorCurve);
        parseAngleKeys(elem, ea.angleCurve);
        parseSizeScaleKeys(elem, ea.sizeScaleCurve);
        {
            // Read bright time keyframe data.
            Keyframes<Long> kf = ea.brightTimeCurve;
            // Bright-time keys are parsed inline: a missing C1 gives the value 0 and a missing Pos
            // gives position 0.0. The keys are sorted once all are added, so document order does
            // not matter.
            list = elem.getElementsByTagName("LK-BrightTimeScale");
            for(int i = 0; i < list.getLength(); ++i) {
                Element e = (Element)list.item(i);
                String c1String = e.getAttribute("C1");
                long c1 = 0;
                if(!TextUtils.isEmpty(c1String)) {
                    c1 = Long.parseLong(c1String);
                }
                String posString = e.getAttribute("Pos");
                float pos = 0.0f;
                if(!TextUtils.isEmpty(posString)) {
                    pos = Float.parseFloat(posString);
                }
                kf.addKey(pos, Long.valueOf(c1));
            }
            kf.sortKeys();
        }
        parseRadianScaleKeys(elem, ea.radianScaleCurve);

        parseSizeVariationKeys(elem, ea.sizeVariationCurve);
        parseEmitIntervalKeys(elem, ea.emitIntervalCurve);
        parseMaxCountKeys(elem, ea.maxCountCurve);
        parseLifeKeys(elem, ea.lifeCurve);
        parseLifeVariationKeys(elem, ea.lifeVariationCurve);

        // Built last so the ready check sees the parsed keys. The emitter's Random is passed on,
        // so particles draw from the same source.
        Emitter2 modifier = new Emitter2(ea, emitterName, emitter.getRandom());
        emitter.addModifier(modifier);
    }
}
