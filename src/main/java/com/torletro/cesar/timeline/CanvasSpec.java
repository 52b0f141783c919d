package com.torletro.cesar.timeline;

/**
 * The class describes a canvas for rendering.
 */
public final class CanvasSpec {
	/**
	 * background color
	 */
	public int backgroundColor = -16777216;

	/**
	 * set canvas width
	 */
	public int width = 16;

	/**
	 * set canvas height
	 */
	public int height = 9;
}
