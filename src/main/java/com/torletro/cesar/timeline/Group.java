/*
 * Pairs a layer with its blending effects and prints both for debugging.
 */
package com.torletro.cesar.timeline;

import java.util.List;

public final class Group {
	public Layer layer;
	List<Effect> blendingEffects;

	@Override
	public final String toString() {
		return "Group [mLayer=" + this.layer + ", mBlendingEffectList=" + this.blendingEffects + "]";
	}
}
