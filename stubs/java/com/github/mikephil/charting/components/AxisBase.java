// Stand-in for MPAndroidChart's AxisBase (com.github.PhilJay:MPAndroidChart, not served by any registry): the settings an axis keeps (grid lines, label count, label formatter, limit lines) and its
// range, calculated from the data by the chart.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
	protected boolean mDrawGridLines = true;
	protected int mLabelCount = 6;
	protected IndexAxisValueFormatter mAxisValueFormatter;
	protected final List<LimitLine> mLimitLines = new ArrayList<>();
	protected float mAxisMinimum, mAxisMaximum;

	public void setDrawGridLines(boolean enabled) {
		mDrawGridLines = enabled;
	}

	public void setLabelCount(int count) {
		mLabelCount = Math.max(2, Math.min(25, count));
	}

	public void setValueFormatter(IndexAxisValueFormatter formatter) {
		mAxisValueFormatter = formatter;
	}

	public void addLimitLine(LimitLine l) {
		mLimitLines.add(l);
	}

	public List<LimitLine> getLimitLines() {
		return mLimitLines;
	}

	public void calculate(float dataMin, float dataMax) {
		mAxisMinimum = dataMin;
		mAxisMaximum = dataMax;
	}

	public float getAxisMinimum() {
		return mAxisMinimum;
	}

	public float getAxisMaximum() {
		return mAxisMaximum;
	}
}
