// Stand-in for MPAndroidChart's LineChart (com.github.PhilJay:MPAndroidChart, not served by any registry): a View that keeps the data, axes, legend, description and marker it is given and draws
// each data set as a plain straight line (no grid, labels, fill, animation or highlighting: a renderer is not rebuilt).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineChart extends View implements LineDataProvider {
	private final Description mDescription = new Description();
	private final Legend mLegend = new Legend();
	private final XAxis mXAxis = new XAxis();
	private final YAxis mAxisLeft = new YAxis(), mAxisRight = new YAxis();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LineData mData;
	private MarkerView mMarker;
	private boolean mDrawGridBackground = true, mDrawMarkers = true, mScaleXEnabled = true, mScaleYEnabled = true;

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Description getDescription() {
		return mDescription;
	}

	public Legend getLegend() {
		return mLegend;
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
	}

	public void setDrawMarkers(boolean enabled) {
		mDrawMarkers = enabled;
	}

	public void setMarker(MarkerView marker) {
		mMarker = marker;
	}

	/**
	 * The value is only stored: this view handles no touches, while the library's chart zooms
	 * along that axis on a pinch when scaling is on.
	 */
	public void setScaleXEnabled(boolean enabled) {
		mScaleXEnabled = enabled;
	}

	public void setScaleYEnabled(boolean enabled) {
		mScaleYEnabled = enabled;
	}

	public LineData getData() {
		return mData;
	}

	public void setData(LineData data) {
		mData = data;
		notifyDataSetChanged();
	}

	/** Recalculates the axis ranges from the data. */
	public void notifyDataSetChanged() {
		if (mData == null) return;
		float min = mData.getYMin() > mData.getYMax() ? 0 : mData.getYMin(), max = Math.max(min, mData.getYMax());
		mAxisLeft.calculate(min, max);
		mAxisRight.calculate(min, max);
		invalidate();
	}

	/** Redraws at once (the stand-in does not animate). */
	public void animateX(int durationMillis) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null) return;
		float density = getResources().getDisplayMetrics().density;
		float w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
		float range = mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum();
		mPaint.setStyle(Paint.Style.STROKE);
		for (ILineDataSet set : mData.getDataSets()) {
			List<Entry> values = ((LineDataSet) set).getValues();
			if (values.size() < 2) continue;
			// Each data set is stretched over the full width by its own first and last x. In the
			// library, all sets share one x scale taken from the whole data, so sets with
			// different x ranges line up differently here.
			float x0 = values.get(0).getX(), xRange = values.get(values.size() - 1).getX() - x0;
			Path path = new Path();
			for (int i = 0; i < values.size(); i++) {
				Entry e = values.get(i);
				float x = getPaddingLeft() + (xRange == 0 ? 0 : (e.getX() - x0) / xRange * w);
				float y = getPaddingTop() + h - (range == 0 ? h / 2 : (e.getY() - mAxisLeft.getAxisMinimum()) / range * h);
				if (i == 0) path.moveTo(x, y);
				else path.lineTo(x, y);
			}
			mPaint.setColor(((LineDataSet) set).getColor());
			mPaint.setStrokeWidth(((LineDataSet) set).getLineWidth() * density);
			canvas.drawPath(path, mPaint);
		}
	}
}
