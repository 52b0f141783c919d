package com.torletro.cesar.timeline;

import java.util.HashMap;
import java.util.Map;

/**
 * Used for defining the type of resource.
 */
public abstract class MetaData {
	/**
	 * All metadata is kept as strings under clmeta- keys, including orientation in degrees.
	 */
	protected final Map<String, String> values;

	public MetaData() {
		this.values = new HashMap<String, String>();
	}

	public enum Orientation {
		ORIENTATION_0(0),
		ORIENTATION_90(90),
		ORIENTATION_180(180),
		ORIENTATION_270(270);

		Orientation(int degrees) {
			this.degrees = degrees;
		}

		final int degrees;
	}

	/**
	 * Get the media path
	 * @return the uri if specified. Default value is an empty string.
	 */
	public final String getPath() {
		return getValue("clmeta-path");
	}

	/**
	 * Set the media path
	 */
	public void setPath(String path) {
		this.values.put("clmeta-path", path);
	}

	/**
	 * Access a value by key.
	 * @return the value if key specified. Default value is an empty string.
	 */
	protected final String getValue(String key) {
		// A null stored value also reads as an empty string.
		return !this.values.containsKey(key) ? "" :
			this.values.get(key) == null ? "" : this.values.get(key);
	}

	public void setOrientation(Orientation orientation) {
		this.values.put("clmeta-orientation",
				Integer.toString(orientation.degrees));
	}

	public Orientation getOrientation() {
		Orientation orientation = Orientation.ORIENTATION_0;
		// A missing key or an unknown angle gives ORIENTATION_0; a non-numeric value throws
		// NumberFormatException.
		if (!values.containsKey("clmeta-orientation")) {
			return orientation;
		}
		switch (Integer.parseInt(values.get("clmeta-orientation"))) {
			case 0: orientation = Orientation.ORIENTATION_0; break;
			case 90: orientation = Orientation.ORIENTATION_90; break;
			case 180: orientation = Orientation.ORIENTATION_180; break;
			case 270: orientation = Orientation.ORIENTATION_270; break;
			default: break;
		}
		return orientation;
	}

	/**
	 * Does nothing by default; Cut.releaseMedia calls it.
	 */
	public void reset() {

	}

	@Override
	public String toString() {
		return values.toString();
	}
}
