/*
 * Shows a chart marker popup for the highlighted entry. The x value appears as plain text and the
 * y value goes through the shared number formatter. The popup is positioned above and to the left
 * of the touched point.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.widget.TextView;

import app.posservice.app.R;

import com.mellelor.utils.UtilsConverter;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class CustomMarkerView extends MarkerView {

    private TextView tvDate;
    private TextView tvValue;

    public CustomMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvDate  = findViewById(R.id.tv_date);
        tvValue = findViewById(R.id.tv_value);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        tvDate.setText(String.valueOf(e.getX()));
        tvValue.setText(UtilsConverter.formatNumber(e.getY()));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Negative width and height offsets put the marker's bottom-right corner on the
        // highlighted point, so the popup opens up and to the left of it.
        return new MPPointF(-(getWidth()), -getHeight());
    }
}
