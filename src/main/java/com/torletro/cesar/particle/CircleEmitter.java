/*
 * Emits particles from a circle set up from XML attributes. parseCircle fills a CircleAttrib
 * through the shared parser plus the EmitterAttribExt radius and edge flag, builds the emitter,
 * registers it with the config and then parses its particles. In edge-only mode, setSize
 * precomputes one direction per segment with y scaled by the aspect ratio. positionAt offsets the
 * current track position by that direction times the radius, and directionAt returns the same
 * stored vector for the same index. Both of these calls index into circlePoints, so setSize has to
 * run first.
 */
package com.torletro.cesar.particle;

import android.text.TextUtils;

import com.torletro.cesar.particle.Vectors.Point3;
import com.torletro.cesar.particle.Vectors.Vec3;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;

public class CircleEmitter extends Emitter {
	private static final String TAG = CircleEmitter.class.getSimpleName();

	/**
	 * Circle-specific attributes. edgeOnly defaults to true and radius to 0 until parseCircle
	 * reads them.
	 */
	protected static final class CircleAttrib extends EmitterAttrib {
		public float radius;
		public boolean edgeOnly;

		public CircleAttrib() {
			edgeOnly = true;
		}
	}

	/**
	 * These are copies of the attribute values taken at construction, so later changes to attrib
	 * do not reach them.
	 */
	private boolean edgeOnly;
	private float radius;

	private CircleEmitter(String emitterName, CircleAttrib attrib, Random random) {
		super(emitterName, EmitterType.CIRCLE, attrib, random);

		this.attrib = attrib;

		edgeOnly = this.attrib.edgeOnly;
		radius = this.attrib.radius;
	}

	protected CircleAttrib attrib;
	/**
	 * Holds one direction per segment. setSize fills it only when edgeOnly is set and segments >
	 * 0, and release clears it.
	 */
	public ArrayList<Vec3> circlePoints = new ArrayList<Vec3>();

	@Override
	public final void setSize(int fWidth, int fHeight) {
		super.setSize(fWidth, fHeight);

		// With segments at 0, the list keeps its old contents, and an empty list would make the
		// modulo in positionAt and directionAt throw ArithmeticException.
		if (segments > 0 && edgeOnly) {
			// generate edge position
			final float fAngle = 2.0f;
			circlePoints.clear();
			for (int i = 0; i < segments; i++) {
				// fAngleRel runs over [0, 2). With segments 4 it takes 0, 0.5, 1 and 1.5, so the
				// angles step evenly from emitAngle to emitAngle + 1.5 * emitRange. i % segments
				// equals i here.
				float fAngleRel = fAngle * ((float) (i % segments) / (float) segments);
				Vec3 dir = createDirection(emitAngle + (emitRange * fAngleRel));
				dir.scaleY(this.aspect);
				circlePoints.add(dir);
			}
		}
	}

	@Override
	public final Point3 positionAt(int iIndex) {
		Point3 ret = null;

		if (edgeOnly) {
			// The index wraps around the segment count, so particle 5 with 4 segments reuses
			// direction 1.
			int ii = iIndex % (circlePoints.size());
			// Copied before scaling so the radius does not change the direction stored in
			// circlePoints.
			Vec3 r = new Vec3(circlePoints.get(ii));
			r.scale(radius);

			// get location
			ret = computePosition();
			ret.translate(r);
		} else {
			// generate position.
			ret = new Point3(curve.owner);
			ret.translate(radius, radius);
		}

		return ret;
	}

	@Override
	public final Vec3 directionAt(int iIndex) {
		Vec3 ret = null;
		if (edgeOnly) {
			int ii = iIndex % (circlePoints.size());
			// Returns the stored vector itself rather than a copy, so a caller that modifies it
			// also changes circlePoints.
			ret = circlePoints.get(ii);
		} else {
			// valRand is uniform in [-1, 1), so the angle falls within emitAngle plus or minus
			// emitRange.
			float valRand = -1.0f + (2.0f * random.nextFloat());
			ret = createDirection(emitAngle + (valRand * emitRange));
			ret.scaleY(this.aspect);
		}
		return ret;
	}

	@Override
	public final void release() {
		super.release();

		circlePoints.clear();
	}

	public static void parseCircle(Element xmlElemEmitter, String id, ParticleSystem2 config) {
		CircleAttrib a = new CircleAttrib();

		parseAttributes(xmlElemEmitter, a);

		// item(0) returns null when EmitterAttribExt is absent, and the getAttribute call that
		// follows then throws NullPointerException.
		Element xmlElemAttr = (Element) xmlElemEmitter.getElementsByTagName("EmitterAttribExt").item(0);
		String value;
		value = xmlElemAttr.getAttribute("IsEdgeOnly");
		// IsEdgeOnly is an integer flag where any nonzero value means edge-only. Non-numeric text
		// throws NumberFormatException.
		if (!TextUtils.isEmpty(value))
			a.edgeOnly = (0 != Integer.parseInt(value));
		value = xmlElemAttr.getAttribute("Radius");
		if (!TextUtils.isEmpty(value))
			a.radius = Float.parseFloat(value);

		CircleEmitter emitter = new CircleEmitter(id, a, config.random);
		config.addEmitter(emitter);

		ParticleSystem.parseParticles(xmlElemEmitter, emitter);
	}

	@Override
	protected final EmitterAttrib attrib() {
		return attrib;
	}
}
