/*
 * Emits every particle from the emitter's current track position, so positionAt ignores the index.
 * directionAt either steps evenly through segments angles by index when sequential, or picks a
 * random angle within emitAngle plus or minus emitRange. It then scales y by the aspect ratio from
 * setSize. parsePoint uses only the shared attributes, registers the emitter and parses its
 * particles.
 */
package com.torletro.cesar.particle;

import com.torletro.cesar.particle.Vectors.Point3;
import com.torletro.cesar.particle.Vectors.Vec3;

import java.util.Random;

import org.w3c.dom.Element;

public class PointEmitter extends Emitter {
	private static final String TAG = PointEmitter.class.getSimpleName();

	protected static final class PointAttrib extends EmitterAttrib {
	}

	protected PointAttrib attrib;

	private PointEmitter(String emitterName, PointAttrib attrib, Random random) {
		super(emitterName, EmitterType.POINT, attrib, random);

		this.attrib = attrib;
	}

	@Override
	public final Point3 positionAt(int iIndex) {
		// compute position
		return computePosition();
	}

	@Override
	public final Vec3 directionAt(int iIndex) {
		Vec3 ret = null;
		if (sequential) {
			final float fAngle = 2.0f;
			// Example: with segments 4, index 6 gives 6 % 4 = 2 and fAngleRel 1, so the angle is
			// emitAngle + emitRange.
			float fAngleRel = fAngle * ((float) (iIndex % segments) / (float) segments);
			ret = createDirection(emitAngle + (emitRange * fAngleRel));
		} else {
			ret = createDirection(emitAngle + (emitRange * (random.nextFloat() - 0.5f) * 2.0f));
		}

		ret.scaleY(this.aspect);

		return ret;
	}

	@Override
	protected final EmitterAttrib attrib() {
		return attrib;
	}

	public static void parsePoint(Element xmlElemEmitter, String id, ParticleSystem2 config) {
		PointAttrib a = new PointAttrib();

		parseAttributes(xmlElemEmitter, a);

		PointEmitter emitter = new PointEmitter(id, a, config.random);
		config.addEmitter(emitter);

		ParticleSystem.parseParticles(xmlElemEmitter, emitter);
	}
}
