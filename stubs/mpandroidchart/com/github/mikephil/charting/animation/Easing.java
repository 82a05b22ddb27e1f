// Small stand-in written for this project for the charting library API that MXPieChartActivity calls.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

	public enum EasingOption implements TimeInterpolator {
		EaseInOutQuad {
			@Override
			public float getInterpolation(float t) {
				return t < 0.5f ? 2 * t * t : 1 - (2 - 2 * t) * (2 - 2 * t) / 2;
			}
		},
		EaseInCubic {
			@Override
			public float getInterpolation(float t) {
				return t * t * t;
			}
		}
	}
}
