// Stand-in for MPAndroidChart's YAxis (com.github.PhilJay:MPAndroidChart, not served by any registry): a Y axis (left or right), its range calculated from the data by the chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
