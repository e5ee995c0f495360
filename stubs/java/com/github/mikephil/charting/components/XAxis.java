// Stand-in for MPAndroidChart's XAxis (com.github.PhilJay:MPAndroidChart, not served by any registry): the X axis settings, with the side its labels sit on.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
	public enum XAxisPosition {TOP, BOTTOM}

	private XAxisPosition mPosition = XAxisPosition.TOP;

	public void setPosition(XAxisPosition pos) {
		mPosition = pos;
	}
}
