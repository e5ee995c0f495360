// Stand-in for MPAndroidChart's Entry (com.github.PhilJay:MPAndroidChart, not served by any registry): one value of a data set: x, y and an optional object carried along (e.g. a label).
package com.github.mikephil.charting.data;

public class Entry {
	private final float x, y;
	private final Object data;

	public Entry(float x, float y, Object data) {
		this.x = x;
		this.y = y;
		this.data = data;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public Object getData() {
		return data;
	}
}
