// Stand-in for MPAndroidChart's Description (com.github.PhilJay:MPAndroidChart, not served by any registry): the chart's description text, here only switched on or off (never drawn).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
