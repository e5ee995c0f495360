// Stand-in for MPAndroidChart's Highlight (com.github.PhilJay:MPAndroidChart, not served by any registry): the highlighted value a MarkerView is refreshed for (the stand-in chart makes none).
package com.github.mikephil.charting.highlight;

public class Highlight {
}
