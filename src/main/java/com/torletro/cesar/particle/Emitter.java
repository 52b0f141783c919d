/*
 * Serves as the base for all particle emitters. It holds timing, a position track, emit-angle
 * settings and a list of modifier particle systems, and leaves the position and direction for each
 * particle index to subclasses. Static parsers read an Emitter element's EmitterAttrib and
 * EmitterAttribExt attributes and its position track into an EmitterAttrib. parseEmitters
 * dispatches each Emitter element by its Type to the point, line or circle parser. On each frame,
 * update turns the current time into a normalized time, an active flag and a fade factor, then
 * updates every modifier. addModifier, and update and release in some paths, dereference
 * particleSystem, so setParticleSystem comes first.
 */
package com.torletro.cesar.particle;

import android.text.TextUtils;
import android.util.Log;

import com.torletro.cesar.particle.Vectors.Point3;
import com.torletro.cesar.particle.Vectors.Vec3;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class Emitter {
	/**
	 * DURATION_BASED uses the parsed begin time and duration, with fade held at 1. FADE_BASED can
	 * take its span from progress fractions of the host duration and ramps fade in and out.
	 */
	public static final class TimeMode {
		public static final int DURATION_BASED = 1;
		public static final int FADE_BASED = 2;

		private static final int[] VALUES = { DURATION_BASED, FADE_BASED };

		protected TimeMode() { }
	}

	public static final class EmitterType {
		public static final int POINT = 1;
		public static final int LINE = 2;
		public static final int CIRCLE = 3;

		private static final int[] VALUES = { POINT, LINE, CIRCLE };

		protected EmitterType() { }
	}

	// /////////////////////////////////////////////////////////////////////////
	// Linkage Related
	// /////////////////////////////////////////////////////////////////////////

	protected ParticleSystem2 particleSystem;
	/**
	 * Holds the particle systems driven by this emitter. addModifier also puts each one in the
	 * host's particleGroups, and release takes it out again.
	 */
	protected ArrayList<ParticleSystem> modifiers;

	/**
	 * Links both ways: the modifier gets this emitter and the host, and is appended to this list
	 * and to the host's particleGroups. Adding the same modifier twice adds it twice to each list.
	 */
	public final void addModifier(ParticleSystem modifier) {
		modifier.setEmitter(this);

		modifiers.add(modifier);

		ParticleSystem2 host = particleSystem;
		modifier.setHost(host);
		host.particleGroups.add(modifier);
	}

	// /////////////////////////////////////////////////////////////////////////
	// For Attributes Related
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Contains emitter attributes.
	 */
	protected static class EmitterAttrib {
		public float emitAngle;
		public float emitRange;
		public float emitAngleZ;
		public float emitRangeZ;
		public long beginTime;
		public long duration;
		public float beginProgress;
		public float endProgress;
		public float fadeInEnd;
		public float fadeOutStart;
		public boolean visible;
		public Point3 position;
		public boolean sequential;
		public int segments;

		/**
		 * Holds the position track filled by parseAttributes. It stays null when that parser is
		 * given a null element.
		 */
		ArrayList<PositionTrack.Position> curvePoints;

		public EmitterAttrib() {
			emitAngle = 0f;
			emitRange = 0f;
			emitAngleZ = 0f;
			emitRangeZ = 0f;
			beginTime = 0;
			duration = 0;
			beginProgress = 0f;
			// These are progress fractions of the host duration. The defaults 0 and 1 cover the
			// whole run and keep the parsed Duration in effect.
			endProgress = 1f;
			// By default, fade ramps in over the first 20% of normalized time and out over the
			// last 20%.
			fadeInEnd = 0.2f;
			fadeOutStart = 0.8f;
			visible = true;
			position = new Point3();
			sequential = false;
			segments = 10;
		}
	}

	/**
	 * Gives the base class the subclass's attribute object, which update reads for progress
	 * fractions and release clears.
	 */
	protected abstract EmitterAttrib attrib();

	// /////////////////////////////////////////////////////////////////////////
	// Curve Related (x, y location).
	// /////////////////////////////////////////////////////////////////////////

	protected PositionTrack curve;

	protected int segments;

	protected float emitAngle;
	protected float emitRange;
	protected boolean sequential;

	/**
	 * Builds a unit vector from an angle in degrees, with x = sin and both y and z = -cos, then
	 * divides by the length sqrt(sin^2 + 2 cos^2). At 0 degrees, (0, -1, -1) becomes about (0,
	 * -0.707, -0.707). At 90 degrees the result is (1, 0, 0) within float rounding.
	 */
	protected static Vec3 createDirection(float fAngle) {
		float ax = (float) Math.sin(Math.toRadians(fAngle));
		float az = -(float) Math.cos(Math.toRadians(fAngle));
		float ay = -(float) Math.cos(Math.toRadians(fAngle));

		final Vec3 ret = new Vec3(ax, ay, az);

		final float fMag = (float) Math.sqrt((ret.x * ret.x) + (ret.y * ret.y) + (ret.z * ret.z));

		ret.x /= fMag;
		ret.y /= fMag;
		ret.z /= fMag;

		return ret;
	}

	public abstract Vec3 directionAt(int iIndex);

	/**
	 * This is the config's generator, passed in by the subclass parsers.
	 */
	protected Random random;

	// /////////////////////////////////////////////////////////////////////////
	// Time Related
	// /////////////////////////////////////////////////////////////////////////

	protected long beginTime;
	protected long duration;
	protected int timeMode = TimeMode.FADE_BASED;

	/**
	 * time is the normalized progress from 0 to 1 through this emitter's span, and fade is the
	 * factor derived from it. update sets both.
	 */
	protected float time;
	protected float fade;
	protected float fadeInEnd;
	protected float fadeOutStart;

	protected boolean active;

	// /////////////////////////////////////////////////////////////////////////
	// Loaded Data
	// /////////////////////////////////////////////////////////////////////////

	protected String name;
	protected int id;

	public Emitter(String emitterName, int emitterType, EmitterAttrib attrib, Random random) {
		name = emitterName;
		id = emitterType;

		// Time Related.
		beginTime = attrib.beginTime;
		duration = attrib.duration;
		// A progress range narrower than 0..1 overrides the parsed duration, which is zeroed so
		// that update recomputes it from the host. Otherwise a duration of 0 or more selects
		// duration mode, and a negative one keeps the default FADE_BASED.
		if (attrib.beginProgress > 0 || attrib.endProgress < 1) {
			// Timing is derived from the host's time offset in update().
			duration = 0;
			timeMode = TimeMode.FADE_BASED;
		} else if (duration >= 0)
			timeMode = TimeMode.DURATION_BASED;

		time = 0;
		fadeInEnd = attrib.fadeInEnd;
		fadeOutStart = attrib.fadeOutStart;

		// Location Related.
		segments = attrib.segments;

		curve = new PositionTrack(attrib.position, attrib.curvePoints);

		emitAngle = attrib.emitAngle;
		emitRange = attrib.emitRange;
		sequential = attrib.sequential;
		this.random = random;

		// Modifiers.
		modifiers = new ArrayList<ParticleSystem>();
		modifiers.clear();
	}

	public final float getFade() {
		return fade;
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * Returns a new Point3 at the track owner plus the track offset at the current time. With no
	 * positions it is the owner. With one position, that position's offsetX/offsetY are added
	 * whatever the time. With more, the pair around time is interpolated.
	 */
	public final Point3 computePosition() {
		Point3 ret = null;
		PositionTrack pc = curve;
		float t = time;

		if (0 == pc.positions.size()) {
			ret = new Point3(pc.owner);
		} else if (1 == pc.positions.size()) {
			PositionTrack.Position pcur = pc.positions.get(0);

			float x = pcur.offsetX;
			float y = pcur.offsetY;

			ret = new Point3(pc.owner);
			ret.translate(x, y);
		} else {
			// Finds the correct positions
			PositionTrack.Position pcur = null;
			PositionTrack.Position pnxt = null;
			// Finds the first position whose time is at or after t. pcur ends as the position
			// before it, or null when t is at or before the first time. If no time reaches t, pnxt
			// is the last position.
			for (int i = 0; i < pc.positions.size(); i++) {
				pnxt = pc.positions.get(i);
				if (t <= pnxt.time)
					break;
				pcur = pnxt;
			}

			// Before the first position or past the last one: use that position.
			if (null == pcur || t >= pnxt.time) {
				float x = pnxt.offsetX;
				float y = pnxt.offsetY;

				ret = new Point3(pc.owner);
				ret.translate(x, y);

				return ret;
			}

			// Rescales t to 0..1 within the pair, so times 0.2 and 0.6 with t 0.5 give 0.75. Here
			// pcur.time < t < pnxt.time, so the divisor is positive.
			t = (t - pcur.time) / (pnxt.time - pcur.time);
			float s_x = pcur.offsetX;
			float s_y = pcur.offsetY;
			float e_x = pnxt.offsetX;
			float e_y = pnxt.offsetY;

			// The control points are the current position's out handle and the next position's in
			// handle. They are weighted in the same coordinate space as the end offsets.
			float cp1_x = pcur.outX;
			float cp1_y = pcur.outY;
			float cp2_x = pnxt.inX;
			float cp2_y = pnxt.inY;

			// Linear Interpolation
			if (0 == cp1_x && 0 == cp1_y && 0 == cp2_x && 0 == cp2_y) {
				// When all four handle values are zero the path is a straight line. For example, s
				// 0, e 10 and t 0.75 give 7.5.
				float x = s_x + t * (e_x - s_x);
				float y = s_y + t * (e_y - s_y);

				ret = new Point3(pc.owner);
				ret.translate(x, y);

				return ret;
			}

			// Cubic Bezier interpolation
			float s_cx = (1 - t) * (1 - t) * (1 - t);
			// The four Bernstein weights (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3 sum to 1. At t 0.5
			// they are 0.125, 0.375, 0.375 and 0.125.
			float s_cy = 3 * t * (1 - t) * (1 - t);
			float e_cx = 3 * t * t * (1 - t);
			float e_cy = t * t * t;

			float x = s_cx * s_x + s_cy * cp1_x + e_cx * cp2_x + e_cy * e_x;
			float y = s_cx * s_y + s_cy * cp1_y + e_cx * cp2_y + e_cy * e_y;

			ret = new Point3(pc.owner);
			ret.translate(x, y);
		}

		return ret;
	}

	public abstract Point3 positionAt(int iIndex);

	// ---------------------------------------------------------------------------------------------------------
	// Update.
	// ---------------------------------------------------------------------------------------------------------

	public final void update(long currentTime) {
		final ParticleSystem2 ps = particleSystem;
		// In fade mode with no positive duration, the span comes from the host. Progress 0.25 to
		// 0.75 of 4000 ms gives beginTime 1000 and duration 2000. Once duration is positive, later
		// calls skip this step. A host duration of 0 leaves duration at 0, so it is recomputed on
		// every call.
		if (duration <= 0 && TimeMode.FADE_BASED == timeMode) {
			final long durationMs = ps.durationMs;
			final EmitterAttrib attrib = attrib();

			beginTime = (long) (attrib.beginProgress * durationMs);
			duration = ((long) (attrib.endProgress * durationMs)) - beginTime;
		}

		long dur = (currentTime - beginTime);
		// With a positive duration, time is the elapsed fraction and the emitter is active only
		// inside the span, ends included. With the example above, currentTime 2500 gives time
		// 0.75. A zero or negative duration keeps time at 0 and the emitter always active.
		if (duration > 0l) {
			if (dur < 0l) {
				time = 0f;
				active = false;
			} else if (dur > duration) {
				time = 1f;
				active = false;
			} else {
				time = (float) dur / (float) (duration);
				active = true;
			}
		} else {
			time = 0f;
			active = true;
		}

		if (TimeMode.FADE_BASED == timeMode) {
			// Fade rises linearly to 1 at fadeInEnd and falls from fadeOutStart to 0 at time 1.
			// With the defaults, time 0.1 and time 0.9 both give 0.5. Outside the span, time is
			// clamped to 0 or 1, so fade is 0. A fadeInEnd of 0 at time 0 gives NaN.
			if (time <= fadeInEnd) {
				fade = time / fadeInEnd;
			} else if (time >= fadeOutStart) {
				fade = (1 - time) / (1 - fadeOutStart);
			} else {
				fade = 1;
			}
		} else {
			fade = 1;
		}

		// Modifiers are updated only after this emitter's time, fade and active flag are set
		// for currentTime.
		int len = modifiers.size();
		for (int iIndex = 0; iIndex < len; iIndex++) {
			final ParticleSystem modifier = modifiers.get(iIndex);
			modifier.update(currentTime);
		}
	}

	public final void prepare() {
		int len = modifiers.size();
		for (int iIndex = 0; iIndex < len; iIndex++) {
			final ParticleSystem modifier = modifiers.get(iIndex);
		}
	}

	/**
	 * Resets each modifier's state and leaves this emitter's timing unchanged.
	 */
	public final void startModifiers() {
		int len = modifiers.size();
		for (int iIndex = 0; iIndex < len; iIndex++) {
			final ParticleSystem modifier = modifiers.get(iIndex);
			modifier.resetState();
		}
	}

	public void release() {
		// Removes each modifier from the host's particleGroups and detaches it, then clears
		// curvePoints and drops the host link. The overriding subclasses call this first and then
		// clear their own data. addModifier needs setParticleSystem again after this.
		ParticleSystem2 ps = particleSystem;

		int len = modifiers.size();
		for (int iIndex = 0; iIndex < len; iIndex++) {
			final ParticleSystem modifier = modifiers.get(iIndex);

			// Remove modifier from host.
			ps.particleGroups.remove(modifier);
			modifier.detachHost();
		}
		modifiers.clear();

		EmitterAttrib attrib = attrib();
		attrib.curvePoints.clear();

		particleSystem = null;
	}

	public final void setParticleSystem(ParticleSystem2 particleSystem) {
		this.particleSystem = particleSystem;
	}

	public final Random getRandom() {
		return random;
	}

	/**
	 * Holds the width-to-height ratio from setSize, which multiplies the y of emitted directions.
	 * It is 0 until setSize runs.
	 */
	protected float aspect;

	public void setSize(int fWidth, int fHeight) {
		// This is float division, so a height of 0 gives an infinite or NaN aspect.
		aspect = (float) fWidth / (float) fHeight;
	}

	/**
	 * Overwrites only the fields whose attribute is present and non-empty, so the EmitterAttrib
	 * defaults survive, and a malformed number throws NumberFormatException. Only the first
	 * EmitterAttrib and the first EmitterAttribExt below the emitter are read, and either may be
	 * absent. For a non-null element, curvePoints is always replaced by the parsed track.
	 */
	protected static void parseAttributes(Element xmlElemEmitter, EmitterAttrib attrib) {
		if (null != xmlElemEmitter) {
			/* EmitterAttrib */
			Element xmlElemAttr = (Element) xmlElemEmitter.getElementsByTagName("EmitterAttrib").item(0);
			if (null != xmlElemAttr) {
				String value;
				value = xmlElemAttr.getAttribute("Duration");
				if (!TextUtils.isEmpty(value))
					attrib.duration = Long.parseLong(value);

				value = xmlElemAttr.getAttribute("BeginTime");
				if (!TextUtils.isEmpty(value))
					attrib.beginTime = Long.parseLong(value);

				value = xmlElemAttr.getAttribute("PosX");
				if (!TextUtils.isEmpty(value))
					attrib.position.x = Float.parseFloat(value);

				value = xmlElemAttr.getAttribute("PosY");
				if (!TextUtils.isEmpty(value))
					attrib.position.y = Float.parseFloat(value);

				value = xmlElemAttr.getAttribute("PosZ");
				if (!TextUtils.isEmpty(value))
					attrib.position.z = Float.parseFloat(value);

				value = xmlElemAttr.getAttribute("EmitAngle");
				if (!TextUtils.isEmpty(value))
					attrib.emitAngle = Float.parseFloat(value);

				value = xmlElemAttr.getAttribute("EmitRange");
				if (!TextUtils.isEmpty(value))
					attrib.emitRange = Float.parseFloat(value);

				value = xmlElemAttr.getAttribute("EmitAngleZ");
				if (!TextUtils.isEmpty(value))
					attrib.emitAngleZ = Float.parseFloat(value);

				value = xmlElemAttr.getAttribute("EmitRangeZ");
				if (!TextUtils.isEmpty(value))
					attrib.emitRangeZ = Float.parseFloat(value);

				value = xmlElemAttr.getAttribute("BeginProgress");
				if (!TextUtils.isEmpty(value))
					attrib.beginProgress = Float.parseFloat(value);

				value = xmlElemAttr.getAttribute("EndProgress");
				if (!TextUtils.isEmpty(value))
					attrib.endProgress = Float.parseFloat(value);

				value = xmlElemAttr.getAttribute("FadeInEnd");
				if (!TextUtils.isEmpty(value))
					attrib.fadeInEnd = Float.parseFloat(value);

				value = xmlElemAttr.getAttribute("FadeOutStart");
				if (!TextUtils.isEmpty(value))
					attrib.fadeOutStart = Float.parseFloat(value);

				value = xmlElemAttr.getAttribute("Visible");
				if (!TextUtils.isEmpty(value))
					attrib.visible = (0 != Integer.parseInt(value));
			}

			/* EmitterAttribExt */
			xmlElemAttr = (Element) xmlElemEmitter.getElementsByTagName("EmitterAttribExt").item(0);
			if (null != xmlElemAttr) {
				String value;
				value = xmlElemAttr.getAttribute("Segment");
				if (!TextUtils.isEmpty(value))
					attrib.segments = Integer.parseInt(value);

				value = xmlElemAttr.getAttribute("IsSequential");
				if (!TextUtils.isEmpty(value))
					attrib.sequential = (0 != Integer.parseInt(value));
			}

			attrib.curvePoints = PositionTrack.parsePositions(xmlElemEmitter);
		}
	}

	/**
	 * Handles every Emitter element below the root, matching Type case-insensitively. An unknown
	 * type is logged and skipped. Each known parser registers its emitter with config in document
	 * order.
	 */
	public static void parseEmitters(Element xmlElemRoot, ParticleSystem2 config) {
		/* Emitters */
		NodeList nodelist = xmlElemRoot.getElementsByTagName("Emitter");
		for (int i = 0; i < nodelist.getLength(); i++) {
			Element xmlElemEmitter = (Element) nodelist.item(i);
			final String id = xmlElemEmitter.getAttribute("ID");
			final String type = xmlElemEmitter.getAttribute("Type");
			if (type.equalsIgnoreCase("Point")) {
				PointEmitter.parsePoint(xmlElemEmitter, id, config);
			} else if (type.equalsIgnoreCase("Line")) {
				LineEmitter.parseLine(xmlElemEmitter, id, config);
			} else if (type.equalsIgnoreCase("Circle")) {
				CircleEmitter.parseCircle(xmlElemEmitter, id, config);
			} else {
				Log.e("Emitter", "parseEmitters, Unknown emitter type");
			}
		}
	}
}
