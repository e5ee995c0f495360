// Stand-in for MPAndroidChart's LineDataSet (com.github.PhilJay:MPAndroidChart, not served by any registry): the entries of one line with their look settings, kept as given; the stand-in chart
// draws only the straight line through the entries in its colour and width.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
	public enum Mode {LINEAR, CUBIC_BEZIER}

	private final String mLabel;
	private List<Entry> mValues;
	private float mYMin, mYMax;
	private int mColor = 0xFF8CEAFF;
	private float mLineWidth = 2.5f;
	private boolean mDrawIcons = true, mDrawValues = true, mDrawCircles = true, mDrawHorizontalHighlightIndicator = true, mDrawFilled;
	private float mValueTextSize = 17f, mCubicIntensity = 0.2f, mCircleRadius = 4f;
	private Mode mMode = Mode.LINEAR;
	private IFillFormatter mFillFormatter;
	private int mFillAlpha = 85;
	private Drawable mFillDrawable;

	public LineDataSet(List<Entry> values, String label) {
		mLabel = label;
		setValues(values);
	}

	public void setValues(List<Entry> values) {
		mValues = values == null ? new ArrayList<>() : values;
		notifyDataSetChanged();
	}

	public List<Entry> getValues() {
		return mValues;
	}

	/** Recalculates the Y range after the entries changed. */
	public void notifyDataSetChanged() {
		// Only the Y range is recalculated here, whereas MPAndroidChart's data set also tracks the
		// X range of its entries.
		mYMin = Float.MAX_VALUE;
		mYMax = -Float.MAX_VALUE;
		for (Entry e : mValues) {
			mYMin = Math.min(mYMin, e.getY());
			mYMax = Math.max(mYMax, e.getY());
		}
	}

	public float getYMin() {
		return mYMin;
	}

	public float getYMax() {
		return mYMax;
	}

	public void setColor(int color, int alpha) {
		mColor = (alpha << 24) | (color & 0xFFFFFF);
	}

	public int getColor() {
		return mColor;
	}

	public void setLineWidth(float width) {
		// The width is kept in the units given after clamping to 0..10, unlike MPAndroidChart,
		// which also converts it from dp to pixels.
		mLineWidth = Math.max(0f, Math.min(10f, width));
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setDrawIcons(boolean enabled) {
		mDrawIcons = enabled;
	}

	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}

	public void setValueTextSize(float size) {
		mValueTextSize = size;
	}

	public void setCircleRadius(float radius) {
		mCircleRadius = radius;
	}

	public void setDrawCircles(boolean enabled) {
		mDrawCircles = enabled;
	}

	public void setCubicIntensity(float intensity) {
		mCubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setDrawHorizontalHighlightIndicator(boolean enabled) {
		mDrawHorizontalHighlightIndicator = enabled;
	}

	public void setDrawFilled(boolean filled) {
		mDrawFilled = filled;
	}

	public void setFillFormatter(IFillFormatter formatter) {
		mFillFormatter = formatter;
	}

	public void setFillAlpha(int alpha) {
		mFillAlpha = alpha;
	}

	public void setFillDrawable(Drawable drawable) {
		mFillDrawable = drawable;
	}
}
