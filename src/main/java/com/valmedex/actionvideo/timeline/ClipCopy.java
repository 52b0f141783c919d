/*
 * Copies any clip through its clone. It returns null for a null clip, and also returns null after
 * printing the stack trace when cloning fails.
 */
package com.valmedex.actionvideo.timeline;

public final class ClipCopy {
    public static Clip copyClip(Clip clip) {
        Clip copy = null;
        try {
            copy = clip == null ? null : (Clip) clip.clone();
            return copy;
        } catch (CloneNotSupportedException localCloneNotSupportedException) {
            localCloneNotSupportedException.printStackTrace();
        }
        return copy;
    }
}
