// Small stand-in written for this project for the charting library API that MXPieChartActivity calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData {

	private List<String> _xVals;
	private PieDataSet _dataSet;
	private boolean _drawValues = true;

	public PieData(List<String> xVals, PieDataSet dataSet) {
		_xVals = xVals;
		_dataSet = dataSet;
	}

	public List<String> getXVals() {
		return _xVals;
	}

	public PieDataSet getDataSet() {
		return _dataSet;
	}

	public void setDrawValues(boolean enabled) {
		_drawValues = enabled;
	}

	public boolean isDrawValuesEnabled() {
		return _drawValues;
	}
}
