/*
 * Groups two tracks with lists of transitions and effects; toString prints all four for logs.
 */
package com.torletro.cesar.timeline;

import java.util.List;

public final class Layer {
	public Track track1;
	public Track track2;
	public List<Transition> transitions;

	public List<Effect> effects;

	@Override
	public final String toString() {
		return "Layer [mTrack1=" + this.track1 + ", mTrack2=" + this.track2 + ", mTransitionList=" + this.transitions + ", mEffectList=" + this.effects + "]";
	}
}
