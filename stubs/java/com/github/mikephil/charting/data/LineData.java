// Stand-in for MPAndroidChart's LineData (com.github.PhilJay:MPAndroidChart, not served by any registry): the line data sets a LineChart shows, with their common Y range.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
	private final List<ILineDataSet> mDataSets;
	private float mYMin, mYMax;

	public LineData(List<ILineDataSet> dataSets) {
		mDataSets = dataSets;
		notifyDataChanged();
	}

	public List<ILineDataSet> getDataSets() {
		return mDataSets;
	}

	public int getDataSetCount() {
		return mDataSets.size();
	}

	public ILineDataSet getDataSetByIndex(int index) {
		return index < 0 || index >= mDataSets.size() ? null : mDataSets.get(index);
	}

	/** Recalculates the Y range after the data sets changed. */
	public void notifyDataChanged() {
		mYMin = Float.MAX_VALUE;
		mYMax = -Float.MAX_VALUE;
		for (ILineDataSet set : mDataSets) {
			LineDataSet s = (LineDataSet) set;
			mYMin = Math.min(mYMin, s.getYMin());
			mYMax = Math.max(mYMax, s.getYMax());
		}
	}

	public float getYMin() {
		return mYMin;
	}

	public float getYMax() {
		return mYMax;
	}
}
