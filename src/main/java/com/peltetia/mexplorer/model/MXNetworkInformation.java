/*
 * Captures the current Wi-Fi and mobile carrier details when constructed. The Wi-Fi fields are
 * filled only if the active network is Wi-Fi and stay null otherwise. The carrier name is always
 * read, and the operator code is split into its country and network parts only if it is long
 * enough.
 */
package com.peltetia.mexplorer.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

/**
 * ssid is set only on Wi-Fi; the carrier codes are the mobile country and network codes.
 */
public class MXNetworkInformation {

	public String ssid;
	public String bssid;
	public String ipAddress;
	public String macAddress;
	public String carrierName;
	public String carrierCountryCode;
	public String carrierNetworkCode;

	public MXNetworkInformation(Context context) {
		NetworkInfo active = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (active != null && active.getType() == ConnectivityManager.TYPE_WIFI) {
			// The Wi-Fi manager is taken from the application context, not the passed one.
			WifiInfo wifi = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			String name = wifi.getSSID();
			// Placeholder SSIDs are dropped, and quotes are stripped, e.g. "\"Home\"" becomes
			// Home.
			if (name != null && !"<unknown ssid>".equals(name))
				ssid = name.replace("\"", "");
			bssid = wifi.getBSSID();
			// Converts the int address into dotted text.
			ipAddress = Formatter.formatIpAddress(wifi.getIpAddress());
			macAddress = wifi.getMacAddress();
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		carrierName = tm.getNetworkOperatorName();
		String operator = tm.getNetworkOperator();
		// The first three digits are the country code and the rest the network code, e.g. "12345"
		// gives "123" and "45"; four characters or fewer leave both null.
		if (operator != null && operator.length() > 3) {
			carrierCountryCode = operator.substring(0, 3);
			carrierNetworkCode = operator.substring(3);
		}
	}
}
