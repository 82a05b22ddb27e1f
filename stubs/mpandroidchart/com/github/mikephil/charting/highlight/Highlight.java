// Small stand-in written for this project for the charting library API that MXPieChartActivity calls.
package com.github.mikephil.charting.highlight;

public class Highlight {

	private int _xIndex;

	public Highlight(int xIndex) {
		_xIndex = xIndex;
	}

	public int getXIndex() {
		return _xIndex;
	}
}
