// Stand-in for MPAndroidChart's LineDataProvider (com.github.PhilJay:MPAndroidChart, not served by any registry): the line chart as a fill formatter sees it.
package com.github.mikephil.charting.interfaces.dataprovider;

public interface LineDataProvider {
}
