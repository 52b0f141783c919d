/*
 * Provides small mutable 3D value types, Vec3 for directions and offsets and Point3 for positions,
 * with scaling and translation done in place.
 */
package com.torletro.cesar.particle;

public final class Vectors {
	public static final class Vec3 {
		public float x;
		public float y;
		public float z;

		public Vec3(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public Vec3(Vec3 v) {
			this.x = v.x;
			this.y = v.y;
			this.z = v.z;
		}

		public final void scaleY(float aspect) {
			this.y *= aspect;
		}

		public final void scale(float flRadius) {
			this.x *= flRadius;
			this.y *= flRadius;
			this.z *= flRadius;
		}

		public final void add(Vec3 r) {
			this.x += r.x;
			this.y += r.y;
			this.z += r.z;
		}
	}

	public static final class Point3 {
		public float x;
		public float y;
		public float z;

		/**
		 * A default point sits at (0.5, 0.5, 0), which is where EmitterAttrib starts its position.
		 */
		public Point3() {
			x = 0.5f;
			y = 0.5f;
			z = 0.0f;
		}

		public Point3(Point3 p) {
			x = p.x;
			y = p.y;
			z = p.z;
		}

		/**
		 * This two-argument form leaves z unchanged.
		 */
		public final void translate(float x, float y) {
			this.x += x;
			this.y += y;
		}

		public final void translate(Vec3 r) {
			this.x += r.x;
			this.y += r.y;
			this.z += r.z;
		}
	}
}
