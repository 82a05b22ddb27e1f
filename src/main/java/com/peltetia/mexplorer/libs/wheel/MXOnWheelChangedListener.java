package com.peltetia.mexplorer.libs.wheel;

/**
 * Told each time the wheel's current item changes, also while it scrolls.
 */
public interface MXOnWheelChangedListener {
	void onChanged(MXWheelView wheel, int oldValue, int newValue);
}
