package com.torletro.cesar.timeline;

import android.graphics.Color;

/**
 * The class describes a canvas for rendering.
 */
public final class CanvasSpec {
	/**
	 * background color
	 */
	public int backgroundColor = Color.BLACK;

	/**
	 * set canvas width
	 */
	public int width = 16;

	/**
	 * set canvas height
	 */
	public int height = 9;
}
