/*
 * Emits particles along a polyline built from the emitter's Point children. parseLine fills a
 * LineAttrib with the shared attributes and the points, builds the emitter, registers it with the
 * config and then parses its particles. positionAt offsets the current track position by a point
 * on the polyline, chosen at random or stepped through by index when sequential. directionAt
 * spreads the angles around emitAngle in the same two ways.
 */
package com.torletro.cesar.particle;

import android.text.TextUtils;

import com.torletro.cesar.particle.Vectors.Point3;
import com.torletro.cesar.particle.Vectors.Vec3;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LineEmitter extends Emitter {
	private static final String TAG = LineEmitter.class.getSimpleName();

	protected static final class LineAttrib extends EmitterAttrib {
		/**
		 * Holds the polyline vertices in document order. parseLine sets an empty list before
		 * parsing, and the constructor reads its size.
		 */
		public ArrayList<Vec3> points;

		public LineAttrib() {
			points = null;
		}
	}

	protected LineAttrib attrib;

	protected int pointCount;
	protected int segmentCount;

	private LineEmitter(String emitterName, LineAttrib attrib, Random random) {
		super(emitterName, EmitterType.LINE, attrib, random);

		pointCount = segmentCount = 0;

		this.attrib = attrib;
		pointCount = this.attrib.points.size();
		// Gives the number of sequential sample positions: each of the pointCount - 1 spans gets
		// segments steps, plus one more. Three points with 10 segments give 21.
		segmentCount = (((pointCount - 1) * segments) + 1);
	}

	@Override
	public final Point3 positionAt(int iIndex) {
		// compute position
		Point3 ret = computePosition();

		// One point acts as a fixed offset. With no points, the track position is returned as is.
		if (1 == pointCount) {
			ret.translate(attrib.points.get(0));
		} else if (pointCount > 1) {
			// select random position
			float fPointParam = sequential ? ((iIndex % segmentCount) / (float) (segmentCount)) : (random.nextFloat());
			float fPerPos = 1.0f / (pointCount - 1);
			// With 3 points, fPerPos is 0.5, so 0.238 gives span iPos 0 and fRel about 0.476, a
			// point just before the middle vertex.
			int iPos = (int) ((pointCount - 1) * fPointParam);
			float fRel = (fPointParam - ((float) iPos * fPerPos)) / fPerPos;

			Vec3 p1 = attrib.points.get(iPos);
			Vec3 p2 = attrib.points.get(iPos + 1);
			float x = p1.x + ((p2.x - p1.x) * fRel);
			float y = p1.y + ((p2.y - p1.y) * fRel);
			float z = p1.z + ((p2.z - p1.z) * fRel);

			Vec3 r = new Vec3(x, y, z);
			ret.translate(r);
		}

		return ret;
	}

	@Override
	public final Vec3 directionAt(int iIndex) {
		Vec3 ret = null;
		if (sequential) {
			final float fAngle = 2.0f;
			// Sequential angles step through segments values, spanning [0, 2) times emitRange
			// above emitAngle. With segments at 0, the modulo throws ArithmeticException.
			float fAngleRel = fAngle * ((float) (iIndex % segments) / (float) segments);
			ret = createDirection(emitAngle + (emitRange * fAngleRel));
		} else {
			// The random spread covers emitAngle plus or minus emitRange.
			ret = createDirection(emitAngle + (emitRange * (random.nextFloat() - 0.5f) * 2.0f));
		}
		ret.scaleY(this.aspect);
		return ret;
	}

	@Override
	public final void release() {
		super.release();

		attrib.points.clear();
	}

	public static void parseLine(Element xmlElemEmitter, String id, ParticleSystem2 config) {
		LineAttrib a = new LineAttrib();
		a.points = new ArrayList<Vec3>();

		parseAttributes(xmlElemEmitter, a);

		parsePoints(xmlElemEmitter, a);

		LineEmitter line = new LineEmitter(id, a, config.random);
		config.addEmitter(line);

		ParticleSystem.parseParticles(xmlElemEmitter, line);
	}

	/**
	 * Reads every Point element under the emitter, nested ones included, because
	 * getElementsByTagName searches all descendants. A missing X, Y or Z defaults to 0.
	 */
	private static void parsePoints(Element xmlElemEntry, LineAttrib a) {
		NodeList nodelist = xmlElemEntry.getElementsByTagName("Point");
		for (int i = 0; i < nodelist.getLength(); i++) {
			Element e = (Element) nodelist.item(i);
			{
				float x = 0, y = 0, z = 0;
				String val = "";
				val = e.getAttribute("X");
				if (!TextUtils.isEmpty(val)) {
					x = Float.parseFloat(val);
				}
				val = e.getAttribute("Y");
				if (!TextUtils.isEmpty(val)) {
					y = Float.parseFloat(val);
				}
				val = e.getAttribute("Z");
				if (!TextUtils.isEmpty(val)) {
					z = Float.parseFloat(val);
				}

				Vec3 p = new Vec3(x, y, z);

				a.points.add(p);
			}
		}
	}

	@Override
	protected final EmitterAttrib attrib() {
		return attrib;
	}
}
