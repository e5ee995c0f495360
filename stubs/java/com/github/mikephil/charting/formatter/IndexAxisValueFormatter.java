// Stand-in for MPAndroidChart's IndexAxisValueFormatter (com.github.PhilJay:MPAndroidChart, not served by any registry): gives the label at the index an axis value rounds to.
package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IndexAxisValueFormatter {
	private final List<String> mValues;

	public IndexAxisValueFormatter(Collection<String> values) {
		mValues = new ArrayList<>(values);
	}

	public String getFormattedValue(float value) {
		int index = Math.round(value);
		return index < 0 || index >= mValues.size() ? "" : mValues.get(index);
	}
}
