package com.valmedex.actionvideo.timeline;

public final class ClipCopy {
    /**
     * Null input returns null. A clone failure prints the stack trace and also returns null.
     */
    public static Clip copyClip(Clip clip) {
        Clip localClip = null;
        Clip sourceClip = clip;
        try {
            localClip = sourceClip == null ? null : (Clip) sourceClip.clone();
            return localClip;
        } catch (CloneNotSupportedException localCloneNotSupportedException) {
            localCloneNotSupportedException.printStackTrace();
        }
        return localClip;
    }
}
