// Stand-in for MPAndroidChart's Legend (com.github.PhilJay:MPAndroidChart, not served by any registry): the chart's legend, here only switched on or off (never drawn).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
