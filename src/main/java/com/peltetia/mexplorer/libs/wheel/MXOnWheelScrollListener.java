package com.peltetia.mexplorer.libs.wheel;

/**
 * Told when the user starts scrolling the wheel and when it has settled on an item.
 */
public interface MXOnWheelScrollListener {
	void onScrollingStarted(MXWheelView wheel);

	void onScrollingFinished(MXWheelView wheel);
}
