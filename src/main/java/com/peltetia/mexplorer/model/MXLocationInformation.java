package com.peltetia.mexplorer.model;

import android.location.Location;

public class MXLocationInformation {

	public String latitude;
	public String longitude;

	private String _address;

	/**
	 * address is the geocoded text, or null while it is not known.
	 */
	public MXLocationInformation(Location location, String address) {
		latitude = String.valueOf(location.getLatitude());
		longitude = String.valueOf(location.getLongitude());
		_address = address;
	}

	public String address() {
		return _address == null ? "" : _address;
	}
}
