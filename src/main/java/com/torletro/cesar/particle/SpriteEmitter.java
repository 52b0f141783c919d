/*
 * Parses a sprite emitter description from XML into an EmitterAttrib and attaches the resulting
 * looping particle system to an Emitter as a modifier. parse reads the shared ParticleAttrib
 * element through ParticleSystem.parseConfig, then overrides defaults from an optional
 * ParticleAttribExt element. At run time spawnParticle creates a SpriteParticle that either plays
 * the whole file sequence or shows one randomly picked image, and brings it to the current master
 * time before listing it.
 */
package com.torletro.cesar.particle;

import android.text.TextUtils;

import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SpriteEmitter extends ParticleSystem {
	private static final String TAG = SpriteEmitter.class.getSimpleName();

	EmitterAttrib attrib; // alias of config, for emitter.attrib easy access

	private SpriteEmitter(EmitterAttrib emitterAttrib, String name, Random rand) {
		super(name, emitterAttrib, Particle.Kind.LOOP, rand);
		this.attrib = emitterAttrib;
		// Copied once here, so a later change to attrib.additiveAlpha does not change the blend
		// flag.
		this.additiveBlend = emitterAttrib.additiveAlpha;
	}

	@Override
	protected final void spawnParticle(long emitTime, final int particleIndex, final long masterTime) {
		SpriteParticle p;
		if (usesFileSequence) {
			// A file sequence gives each particle every texture, starting at frame 0.
			p = new SpriteParticle(this, particleIndex, emitTime, 0, textureResources.size(), random);
		}
		else {
			// One image is picked at random: with 3 paths and nextFloat 0.7 the index is 2.
			// nextFloat stays below 1, so the index stays below the size; a single path always
			// gives 0.
			int frameIndex = (1 != resourcePaths.size()) ? (int) (random.nextFloat() * resourcePaths.size()) : 0;
			p = new SpriteParticle(this, particleIndex, emitTime, frameIndex, 1, random);
		}
		// Updated before it is listed, so the particle already reflects masterTime when it first
		// appears in liveParticles.
		p.update(masterTime);
		liveParticles.add(p);
	}

	@Override
	protected final void applyProgress(final float rate) {
		// nothing to do
	}

	@Override
	protected final Config getConfig() {
		return attrib;
	}

	protected static final class EmitterAttrib extends Config {
		public boolean alignedCenter = true;
		public boolean additiveAlpha = false;
		public float rectWidth              = 1.0f;
        public float rectHeight             = 1.0f;
        public float angle                  = 0.0f;   
        public float quadX                  = 0.0f;
        public float quadY                  = 0.0f;
        public float quadX2                 = 1.0f;
        public float quadY2                 = 1.0f; 
        public boolean xInverse             = false;
        public boolean yInverse             = false;
        public boolean xySwitch             = false;
	}

	public static void parse(Element root, String realPath, Emitter emitter) {

		EmitterAttrib config = new EmitterAttrib();

		// Only the first matching element is read; its attributes fill the base Config fields.
		Node node = root.getElementsByTagName("ParticleAttrib").item(0);
		ParticleSystem.parseConfig((Element) node, config);

		Element element = (Element) root.getElementsByTagName("ParticleAttribExt").item(0);
		// Every extended attribute is optional: an empty value, which getAttribute returns for a
		// missing one, keeps the default. Flags are integers where any nonzero value means true. A
		// non-numeric value makes parseInt or parseFloat throw NumberFormatException.
		if (null != element) {

			String value = element.getAttribute("AlignedCenter");
			if (!TextUtils.isEmpty(value)) {
				config.alignedCenter = Integer.parseInt(value) != 0;
			}

			value = element.getAttribute("AdditiveAlpha");
			if (!TextUtils.isEmpty(value)) {
				config.additiveAlpha = Integer.parseInt(value) != 0;
			}
			
			
			value = element.getAttribute("RectangleWidth");
            if( !TextUtils.isEmpty(value) ){
            	config.rectWidth = Float.parseFloat(value);
            }
            
            value = element.getAttribute("RectangleHeight");
            if( !TextUtils.isEmpty(value) ){     
            	config.rectHeight = Float.parseFloat(value);
            }
            
            value = element.getAttribute("Angle");
            if( !TextUtils.isEmpty(value) ){
            	config.angle = Float.parseFloat(value);
            }
            
            value = element.getAttribute("QuadX");
            if( !TextUtils.isEmpty(value) ){
            	config.quadX = Float.parseFloat(value);
            }
            
            value = element.getAttribute("QuadY");
            if( !TextUtils.isEmpty(value) ){
            	config.quadY = Float.parseFloat(value);
            }
            
            value = element.getAttribute("QuadX2");
            if( !TextUtils.isEmpty(value) ){
            	config.quadX2 = Float.parseFloat(value);
            }
            
            value = element.getAttribute("QuadY2");
            if( !TextUtils.isEmpty(value) ){
            	config.quadY2 = Float.parseFloat(value);
            }
            
            value = element.getAttribute("XInverse");
            if( !TextUtils.isEmpty(value) ){
            	config.xInverse = Integer.parseInt(value) != 0;
            }
            
            value = element.getAttribute("YInverse");
            if( !TextUtils.isEmpty(value) ){
            	config.yInverse = Integer.parseInt(value) != 0;
            }
            
            value = element.getAttribute("XYSwitch");
            if( !TextUtils.isEmpty(value) ){
            	config.xySwitch = Integer.parseInt(value) != 0;
            }
            
			value = element.getAttribute("ColorImage");
			// A named color image switches off sequence mode and adds it as a resource; the
			// literal (None), in any case, counts as no value.
			if (!TextUtils.isEmpty(value) && !value.equalsIgnoreCase("(None)")) {
				config.resourceNames.add(value);
				config.fileSequence = false;
			}
		}

		// The particle system is named by realPath and shares the emitter's Random.
		SpriteEmitter sprite = new SpriteEmitter(config, realPath, emitter.getRandom());
		emitter.addModifier(sprite);
	}
}
