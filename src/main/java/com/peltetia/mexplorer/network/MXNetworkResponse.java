/*
 * Carries one HTTP exchange's outcome in public fields and derives an error text from a response's
 * status line.
 */
package com.peltetia.mexplorer.network;

import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class MXNetworkResponse {

	public int statusCode;
	public String statusMessage;
	public boolean success;
	public String errorMessage;
	public String resultBody;
	public ArrayList<Header> headers;

	public static String errorMessageFromResponse(HttpResponse response) {
		String reason = response.getStatusLine().getReasonPhrase();
		// An empty or null reason phrase falls back to the numeric code, e.g. a 503 with no phrase
		// gives "HTTP 503".
		return TextUtils.isEmpty(reason) ? "HTTP " + response.getStatusLine().getStatusCode() : reason;
	}
}
