/*
 * Keeps a list of Keyframe entries sorted by time and samples it at any time, using linear or
 * cubic Bezier blending between the two neighbouring keyframes. addKeyframe maintains the order
 * that valueAt relies on. The list is not bound to a shader, so createHandler returns null, and
 * copy makes its own copy of each keyframe.
 */
package com.torletro.cesar.effects;

import java.util.ArrayList;
import java.util.List;

public final class KeyframeList extends ShaderParameter {

    List<Keyframe> keyframes = new ArrayList<Keyframe>();
    /**
     * LINEAR is the default; any value other than LINEAR or BEZIER leaves valueAt returning null
     * between keyframes.
     */
    int interpolation = InterpolationMode.LINEAR;

    @Override
    public final ShaderParameter copy() {
        return new KeyframeList(this);
    }

    public KeyframeList() {
        super(ParamType.KEYFRAMELIST.code);
    }

    private KeyframeList(KeyframeList src) {
        super(src);

        this.interpolation = src.interpolation;
        // copy entity
        for (int i=0; i<src.keyframes.size(); i++) {
            // Each keyframe goes through its copy constructor, so editing the copy leaves the
            // source untouched.
            this.keyframes.add(new Keyframe(src.keyframes.get(i)));
        }
    }


    @Override
    public final ParamType getType() {
        return ParamType.KEYFRAMELIST;
    }

    @Override
    public final UniformBinding createHandler() {
        // There is no uniform for this type; callers must handle a null binding.
        return null;
    }

    /**
     * Inserts the keyframe so that the list stays sorted by time.
     */
    public final void addKeyframe(Keyframe newKeyframe) {
        // Scans from the end and inserts right after the last keyframe with a strictly smaller
        // time. With times 1 and 3, adding 2 lands between them, while adding another 3 lands
        // before the existing 3. Appending in time order stops at the first check.
        for (int i = this.keyframes.size() - 1; i >= 0; i--) {
            Keyframe cur = this.keyframes.get(i);
            if (newKeyframe.time > cur.time) {
                this.keyframes.add(i + 1, newKeyframe);
                return;
            }
        }
        // Reached when the list is empty or the new time is not above any existing time.
        this.keyframes.add(0, newKeyframe);
    }

    /**
     * @param time
     * @return the keyframe interpolated at the given time, or null when the list is empty
     */
    public final Keyframe valueAt(float time) {
        int numKeyframes = this.keyframes.size();
        Keyframe result = null;

        // An empty list returns null.
        if (numKeyframes > 0) {
            Keyframe prev = this.keyframes.get(0), next = null;
            for (int i = 0; i < numKeyframes; i++) {
                next = this.keyframes.get(i);

                // The first keyframe at or after the requested time is the upper neighbour.
                if (next.time >= time) {
                    if (0 == i) {
                        // A time at or before the first keyframe is clamped to a copy of that
                        // keyframe.
                        result = new Keyframe(next);
                    }
                    else {
                        // The loop did not stop at prev, so prev.time is below time, which is at
                        // most next.time, and the divisor is positive. With prev at 2, next at 6
                        // and time 3, the fraction is 0.25.
                        float linear = (time - prev.time)/(next.time - prev.time);
                        if (this.interpolation == InterpolationMode.LINEAR) {

                            // With prev.x 10, next.x 30 and fraction 0.25, x1 is 15.
                            float x1 = prev.x + linear * (next.x - prev.x);
                            float y1 = prev.y + linear * (next.y - prev.y);
                            result = new Keyframe(time, x1, y1);
                        }
                        else if (this.interpolation == InterpolationMode.BEZIER) {

                            // cubic Bezier through prev, prev's out handle, next's in handle and next
                            float t2 = linear * linear;
                            float t3 = t2 * linear;
                            float u = 1.0f - linear;
                            float u2 = u * u;
                            float u3 = u2 * u;

                            // Weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3 apply to prev,
                            // prev's out handle, next's in handle and next; t = 0 yields prev.x
                            // and t = 1 yields next.x.
                            float x = t3 * next.x + (prev.x * u3 + prev.outX * (3.0f * u2 * linear) + 3.0f * u * t2 * next.inX);
                            float y = t3 * next.y + (u3 * prev.y + prev.outY * (3.0f * u2 * linear) + 3.0f * u * t2 * next.inY);

                            // The fraction goes into the constructor's first argument, then the
                            // time is overwritten with the requested time.
                            result = new Keyframe(linear, x, y);
                            result.time = time;
                        }
                    }
                    break;
                }

                prev = next;
            }
            // This holds only when the loop ran past every keyframe without breaking. next is then
            // the last keyframe, so a time past the end is clamped to a copy of it.
            if (next.time < time) {
                result = new Keyframe(next);
            }
        }
        return result;
    }

    public static final class InterpolationMode {

        public static final int LINEAR = 1;
        public static final int BEZIER = 2;
        protected InterpolationMode() {}

        private static final int[] values = { LINEAR, BEZIER };
    };
}
