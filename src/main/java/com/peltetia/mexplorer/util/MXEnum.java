/*
 * Groups the app's enums. Each one except MXAnchorPointPosition pairs intValue, which is the
 * ordinal, with fromInt, which maps an int back to a constant. fromInt falls back to a fixed
 * default for unknown values instead of throwing. Because of this, stored ints depend on
 * declaration order.
 */
package com.peltetia.mexplorer.util;

public class MXEnum {

	/**
	 * The ordinals are the int values, so reordering or inserting constants changes what an
	 * already stored int decodes to.
	 */
	public enum MXAnnotationType {
		Invalid, Select, Arrow, Pencil, Rectangle, Ellipse, Blackout, TextBox, Note, Audio,
		Tap, DoubleTap, LongPress, PanLeft, PanRight, PanUp, PanDown, PinchIn, PinchOut, InputText;

		public int intValue() {
			return ordinal();
		}

		public static MXAnnotationType fromInt(int value) {
			// There are 20 constants, so any value from 0 to 19 selects one; for example 20 or -1
			// gives Invalid.
			return value >= 0 && value < values().length ? values()[value] : Invalid;
		}
	}

	public enum MXAnchorPointPosition {
		Invalid, TopLeft, Top, TopRight, Right, BottomRight, Bottom, BottomLeft, Left, Start, End
	}

	public enum MXGridType {
		NoGrid, Square;

		public int intValue() {
			return ordinal();
		}

		public static MXGridType fromInt(int value) {
			// Only 1 maps to Square, and every other value, including negatives, gives NoGrid.
			return value == Square.ordinal() ? Square : NoGrid;
		}
	}

	public enum MXLoginMode {
		MXLoginModeNormal, MXLoginModeSSO;

		public int intValue() {
			return ordinal();
		}

		public static MXLoginMode fromInt(int value) {
			return value == MXLoginModeSSO.ordinal() ? MXLoginModeSSO : MXLoginModeNormal;
		}
	}

	public enum MXTheme {
		MXThemeDark, MXThemeLight;

		public int intValue() {
			return ordinal();
		}

		public static MXTheme fromInt(int value) {
			// Only 1 gives MXThemeLight, so any unknown value falls back to the dark theme.
			return value == MXThemeLight.ordinal() ? MXThemeLight : MXThemeDark;
		}
	}

	public enum MXScreenStatus {
		MXScreenStatusCompleted, MXScreenStatusUpdate, MXScreenStatusDelete;

		public int intValue() {
			return ordinal();
		}

		public static MXScreenStatus fromInt(int value) {
			// Out-of-range values give MXScreenStatusUpdate, ordinal 1, not the first constant.
			return value >= 0 && value < values().length ? values()[value] : MXScreenStatusUpdate;
		}
	}

	public enum MXSessionStatus {
		MXSessionStatusRunning, MXSessionStatusCompleted, MXSessionStatusDelete;

		public int intValue() {
			return ordinal();
		}

		public static MXSessionStatus fromInt(int value) {
			// Out-of-range values fall back to ordinal 0, MXSessionStatusRunning.
			return value >= 0 && value < values().length ? values()[value] : MXSessionStatusRunning;
		}
	}

	public enum MXSessionState {
		MXSessionStateRecording, MXSessionStateStopping, MXSessionStateRecordingAudio;

		public int intValue() {
			return ordinal();
		}

		public static MXSessionState fromInt(int value) {
			return value >= 0 && value < values().length ? values()[value] : MXSessionStateRecording;
		}
	}
}
