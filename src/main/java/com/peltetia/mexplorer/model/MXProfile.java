/*
 * Capture profile settings: type, image quality, whether user actions are captured, when the
 * screen is refreshed, and a capture duration. Both enums turn into ints by declaration order and
 * back through fromInt, which falls back to its first constant on an out-of-range value.
 * defaultProfileByName turns two exact name strings into the game and manual types; any other name
 * keeps the regular type.
 */
package com.peltetia.mexplorer.model;

public class MXProfile {

	public enum MXProfileType {
		MXProfileTypeRegular, MXProfileTypeGame, MXProfileTypeManual;

		/**
		 * Stored values depend on declaration order, so reordering or inserting constants changes
		 * what saved ints mean.
		 */
		public int intValue() {
			return ordinal();
		}

		public static MXProfileType fromInt(int value) {
			// Example: fromInt(2) gives Manual, while fromInt(3) or fromInt(-1) gives Regular.
			return value >= 0 && value < values().length ? values()[value] : MXProfileTypeRegular;
		}
	}

	public enum MXImageQuality {
		MXImageQualityHigh, MXImageQualityMedium, MXImageQualityLow;

		public int intValue() {
			return ordinal();
		}

		public static MXImageQuality fromInt(int value) {
			// Example: fromInt(1) gives Medium; any value outside 0 to 2 gives High.
			return value >= 0 && value < values().length ? values()[value] : MXImageQualityHigh;
		}
	}

	private String _name;
	private MXProfileType _type = MXProfileType.MXProfileTypeRegular;
	private MXImageQuality _imageQuality = MXImageQuality.MXImageQualityHigh;
	/**
	 * All three switches start enabled.
	 */
	private boolean _captureUserAction = true;
	private boolean _updateScreenOnStop = true;
	private boolean _updateScreenOnTouch = true;
	/**
	 * Zero until setCaptureScreenDuration is called.
	 */
	private long _captureScreenDuration;

	public static MXProfile defaultProfileByName(String name) {
		MXProfile profile = new MXProfile();
		profile.setName(name);
		// Matches the literal key strings exactly, with case counted.
		if ("MX_PROFILE_GAME_NAME".equals(name)) {
			profile.setType(MXProfileType.MXProfileTypeGame);
		} else if ("MX_PROFILE_MANUAL_NAME".equals(name)) {
			profile.setType(MXProfileType.MXProfileTypeManual);
		}
		return profile;
	}

	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}

	public MXProfileType getType() {
		return _type;
	}
	public void setType(MXProfileType type) {
		_type = type;
	}

	public MXImageQuality getImageQuality() {
		return _imageQuality;
	}
	public void setImageQuality(MXImageQuality imageQuality) {
		_imageQuality = imageQuality;
	}

	public boolean isCaptureUserAction() {
		return _captureUserAction;
	}
	public void setCaptureUserAction(boolean capture) {
		_captureUserAction = capture;
	}

	public boolean isUpdateScreenOnStop() {
		return _updateScreenOnStop;
	}
	public void setUpdateScreenOnStop(boolean update) {
		_updateScreenOnStop = update;
	}

	public boolean isUpdateScreenOnTouch() {
		return _updateScreenOnTouch;
	}
	public void setUpdateScreenOnTouch(boolean update) {
		_updateScreenOnTouch = update;
	}

	public long getCaptureScreenDuration() {
		return _captureScreenDuration;
	}
	public void setCaptureScreenDuration(long ms) {
		_captureScreenDuration = ms;
	}
}
