// Stand-in for MPAndroidChart's LimitLine (com.github.PhilJay:MPAndroidChart, not served by any registry): a horizontal line at a value on a Y axis, with its width (dp) and colour.
package com.github.mikephil.charting.components;

public class LimitLine extends ComponentBase {
	private final float mLimit;
	private float mLineWidth = 2f;
	private int mLineColor = 0xFFED5B5B;

	public LimitLine(float limit) {
		mLimit = limit;
	}

	public float getLimit() {
		return mLimit;
	}

	public void setLineWidth(float width) {
		mLineWidth = Math.max(0.2f, Math.min(12f, width));
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setLineColor(int color) {
		mLineColor = color;
	}

	public int getLineColor() {
		return mLineColor;
	}
}
