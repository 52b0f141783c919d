/*
 * Stores several media paths in the shared value map, with index 0 under the plain path key and
 * other indexes appended to that key.
 */
package com.torletro.cesar.timeline;

/**
 * The media information for multi-path
 */
public final class MultiPathMeta extends MetaData {

	public int pathCount = 0;
	public long frameDuration = 100000L;

	public final String getPathAt(int index) {
		return this.getValue(index == 0 ? "clmeta-path" : "clmeta-path" + index);
	}

	public final void setPathAt(int index, String path) {
		this.values.put(index == 0 ? "clmeta-path" : "clmeta-path" + index, path);
		// The count grows to one past the highest index set and never shrinks, so setting only
		// index 3 gives 4.
		pathCount = index + 1 > pathCount ? index + 1 : pathCount;
	}
}
