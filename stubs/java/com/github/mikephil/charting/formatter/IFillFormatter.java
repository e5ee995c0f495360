// Stand-in for MPAndroidChart's IFillFormatter (com.github.PhilJay:MPAndroidChart, not served by any registry): tells where the filled area under a line ends (a Y value).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public interface IFillFormatter {
	float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider);
}
