// Stand-in for MPAndroidChart's ILineDataSet (com.github.PhilJay:MPAndroidChart, not served by any registry): a line data set as LineData holds it (LineDataSet is the one kind).
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
