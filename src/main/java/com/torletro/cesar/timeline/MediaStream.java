/*
 * Holds the list of segment groups for a stream and rejects a null list; the no-argument form uses
 * an empty immutable list.
 */
package com.torletro.cesar.timeline;

import java.util.Collections;
import java.util.List;

public final class MediaStream
{
	final List<Group> segments;

	public MediaStream()
	{
		this(Collections.<Group> emptyList());
	}

	public MediaStream(List<Group> segments)
	{
		if (segments == null)
			throw new NullPointerException("Argument could not be null.");
		this.segments = segments;
	}

	@Override
	public final String toString() {
		return "MediaStream [" + segments + "]";
	}
}
