/*
 * Stateless helpers shared by the connection classes. They build absolute URLs from the two hosts
 * stored in MXConfigs, turn an empty error into a readable message, and pack alternating key/value
 * arguments into JSON or form-encoded request bodies. The URL helpers return null when no host is
 * set or the session has no server id, and callers store that null in their query as it is.
 */
package com.peltetia.mexplorer.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXSession;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class MXNetworkUtils {

	public static final String JSON = "application/json";

	private MXNetworkUtils() {
	}

	public static boolean hasInternetConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService can return null, so a missing manager counts as offline, the same as no
		// active network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Trimmed host without trailing "/", "https://" added when it has no scheme; null when empty. */
	public static String url(String host, String path) {
		host = host == null ? "" : host.trim();
		while (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}
		if (host.isEmpty()) {
			return null;
		}
		return (host.contains("://") ? host : "https://" + host) + path;
	}

	public static String qTestUrl(String path) {
		return url(MXConfigs.sharedInstance().getqTestHost(), path);
	}

	public static String eXplorerUrl(String path) {
		return url(MXConfigs.sharedInstance().geteXplorerHost(), path);
	}

	public static String failMessage(String message, int code) {
		if (!TextUtils.isEmpty(message)) {
			return message;
		}
		// A non-empty message always wins. Otherwise code 0 is reported as an unreachable server
		// and any other code as, e.g., "Request failed (HTTP 404)".
		return code == 0 ? "Could not reach the server." : "Request failed (HTTP " + code + ")";
	}

	/** URL under the session's server record, or null while the session has no server id. */
	public static String sessionUrl(String sessionId, String suffix) {
		MXSession session = MXDataManager.sharedInstance().getSessionById(sessionId);
		// The session is looked up locally by its client id, but the URL carries the server's id,
		// e.g. "/api/sessions/" + serverId + "/status".
		return session == null || TextUtils.isEmpty(session.serverId) ? null : eXplorerUrl("/api/sessions/" + session.serverId + suffix);
	}

	public static HashMap<String, Object> map(Object... keyValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Expects an even count of alternating String keys and values. A repeated key keeps the
		// later value.
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	public static StringEntity jsonEntity(Object... keyValues) {
		// The map is serialised by org.json's JSONObject and sent with the application/json
		// content type.
		return new StringEntity(new JSONObject(map(keyValues)).toString(), ContentType.APPLICATION_JSON);
	}

	public static UrlEncodedFormEntity formEntity(String... keyValues) {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Same alternating layout as map but all strings; the pairs are form-encoded as UTF-8,
		// e.g. "username", "a b" becomes username=a+b.
		for (int i = 0; i < keyValues.length; i += 2) {
			pairs.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
		}
		return new UrlEncodedFormEntity(pairs, Consts.UTF_8);
	}
}
