// Small stand-in written for this project for the charting library API that MXPieChartActivity calls.
package com.github.mikephil.charting.components;

public class Legend {

	private boolean _enabled = true;

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public boolean isEnabled() {
		return _enabled;
	}
}
