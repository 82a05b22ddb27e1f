// Small stand-in written for this project for the charting library API that MXPieChartActivity calls.
package com.github.mikephil.charting.data;

public class Entry {

	private float _val;
	private int _xIndex;

	public Entry(float val, int xIndex) {
		_val = val;
		_xIndex = xIndex;
	}

	public float getVal() {
		return _val;
	}

	public void setVal(float val) {
		_val = val;
	}

	public int getXIndex() {
		return _xIndex;
	}
}
