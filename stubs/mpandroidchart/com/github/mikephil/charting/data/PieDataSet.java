// Small stand-in written for this project for the charting library API that MXPieChartActivity calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.Collections;
import java.util.List;

public class PieDataSet {

	private List<Entry> _yVals;
	private List<Integer> _colors = Collections.singletonList(Color.GRAY);
	private float _sliceSpace;
	private float _selectionShift = 10;

	public PieDataSet(List<Entry> yVals, String label) {
		_yVals = yVals;
	}

	public List<Entry> getYVals() {
		return _yVals;
	}

	/** Gap between slices, in degrees. */
	public void setSliceSpace(float degrees) {
		_sliceSpace = degrees;
	}

	public float getSliceSpace() {
		return _sliceSpace;
	}

	/** How far a highlighted slice moves out, in dp. */
	public void setSelectionShift(float dp) {
		_selectionShift = dp;
	}

	public float getSelectionShift() {
		return _selectionShift;
	}

	public void setColors(List<Integer> colors) {
		_colors = colors;
	}

	public int getColor(int index) {
		return _colors.get(index % _colors.size());
	}
}
