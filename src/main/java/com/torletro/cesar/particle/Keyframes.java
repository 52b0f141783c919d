/*
 * Stores timed values of one type and samples them with a type-specific interpolator chosen by
 * create. addKey only appends, and sortKeys orders the keys by time. valueAt scans in list order
 * for the first key at or after t and blends it with the key before. loop is always on, so times
 * past the last key wrap back by that key's time.
 */
package com.torletro.cesar.particle;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class Keyframes<T> {
	public static final class Keyframe<T> {
		public float time;
		public T value;

		public Keyframe() {
			time = 0f;
		}
	}

	/**
	 * Set to true in the constructor and not changed anywhere else in this class.
	 */
	private boolean loop;
	ArrayList<Keyframe<T>> keyframes;

	private Interpolator2<T> interpolator;

	private Keyframes(Interpolator2<T> interpolator) {
		loop = true;
		this.interpolator = interpolator;
		this.keyframes = new ArrayList<Keyframes.Keyframe<T>>();
	}

	public final void addKey(float time, T value) {
		Keyframe<T> k = new Keyframe<T>();
		k.time = time;
		k.value = value;

		keyframes.add(k);
	}

	/**
	 * When there are no keys, the value argument comes back unchanged and acts as the default.
	 */
	public final T valueAt(float t, T value) {
		int nk = keyframes.size();

		if (nk > 0) {
			if (loop) {
				// Example: with the last key at 2, t 5.5 wraps to 1.5, while t exactly 2 stays 2.
				float tmax = keyframes.get(nk - 1).time;
				// Wrap only over a positive span; otherwise the loop never ends.
				while (tmax > 0 && t > tmax) {
					t -= tmax;
				}
			}

			int k = 0;
			// k becomes the first key with time >= t, or nk when t is past all keys. A t at or
			// below the first key gives k 0 and that key's value.
			while (k < nk) {
				if (keyframes.get(k).time >= t)
					break;
				++k;
			}

			if (k == 0) {
				value = keyframes.get(0).value;
			} else if (k == nk) {
				value = keyframes.get(nk - 1).value;
			} else {
				float tp = keyframes.get(k - 1).time;
				// Keys at 1 and 3 with t 2.5 give the fraction 0.75. With sorted keys, key k - 1
				// lies below t and key k at or above it, so the divisor is positive.
				float t2 = (t - tp) / (keyframes.get(k).time - tp);
				T a = keyframes.get(k - 1).value;
				T b = keyframes.get(k).value;
				value = interpolator.interpolate(t2, a, b);
			}
		}
		return value;
	}

	public final void sortKeys() {
		// Sorts by ascending time. Collections.sort is stable, so keys with equal times keep the
		// order they were added in.
		Collections.sort(keyframes, new Comparator() {
			@Override
			public final int compare(Object lhs, Object rhs) {
				Keyframe l = (Keyframe) lhs;
				Keyframe r = (Keyframe) rhs;

				if (l.time < r.time)
					return -1;
				else if (l.time > r.time)
					return 1;
				else
					return 0;
			}
		});
	}

	// ==============================================================================================
	// Nested definition.
	// ==============================================================================================

	public interface Interpolator2<T> {
		public T interpolate(float fraction, T a, T b);
	}

	public static final class ValueType {
		public static final int TYPE_INT = 1;
		public static final int TYPE_FLOAT = 2;
		public static final int TYPE_LONG = 3;
		public static final int TYPE_COLOR = 4;

		private static final int[] TYPES = { TYPE_INT, TYPE_FLOAT, TYPE_LONG, TYPE_COLOR };

		protected ValueType() {
		}
	}

	/**
	 * Returns a raw Keyframes for a ValueType constant, or null for any other value.
	 */
	public static Keyframes create(int iValueType) {
		if (ValueType.TYPE_INT == iValueType) {
			return new Keyframes<Integer>(new Interpolator2<Integer>() {
				@Override
				public final Integer interpolate(float fraction, Integer a, Integer b) {
					int as = a, bs = b;
					// The result is truncated toward zero, so 0 and 3 at fraction 0.5 give 1. The
					// long interpolator below does the same.
					return (int) ((as + ((bs - as) * fraction)));
				}
			});
		} else if (ValueType.TYPE_FLOAT == iValueType) {
			return new Keyframes<Float>(new Interpolator2<Float>() {
				@Override
				public final Float interpolate(float fraction, Float a, Float b) {
					float as = a, bs = b;
					return as + ((bs - as) * fraction);
				}
			});
		} else if (ValueType.TYPE_LONG == iValueType) {
			return new Keyframes<Long>(new Interpolator2<Long>() {
				@Override
				public final Long interpolate(float fraction, Long a, Long b) {
					long as = a, bs = b;
					return (long) (as + ((bs - as) * fraction));
				}
			});
		} else if (ValueType.TYPE_COLOR == iValueType) {
			return new Keyframes<Integer>(new Interpolator2<Integer>() {
				@Override
				@SuppressWarnings("boxing")
				public final Integer interpolate(float fraction, Integer a, Integer b) {
					// Each ARGB channel is interpolated on its own and truncated, so halfway
					// between alpha 0 and 255 gives 127.
					final int rc = a, rd = b;

					final int ca = Color.alpha(rc);
					final float oa = ca + (Color.alpha(rd) - ca) * fraction;

					final int cr = Color.red(rc);
					final float or = cr + (Color.red(rd) - cr) * fraction;

					final int cg = Color.green(rc);
					final float og = cg + (Color.green(rd) - cg) * fraction;

					final int cb = Color.blue(rc);
					final float ob = cb + (Color.blue(rd) - cb) * fraction;

					return Color.argb((int) oa, (int) or, (int) og, (int) ob);
				}
			});
		} else
			return null;
	}
}
