/*
 * Reads a session's status from the session server, addressed by the session's server id, and
 * passes the status string on.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXGetSessionStatusConnection extends MXNetworkConnection {

	String _sessionId;

	public MXGetSessionStatusConnection(String sessionId) {
		_sessionId = sessionId;
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		// Stays null until the session has been created on the server.
		query = MXNetworkUtils.sessionUrl(_sessionId, "/status");
	}

	@Override
	protected void createData() {
	}

	/** The result is the server's status, e.g. "running", or "" when the body has none. */
	@Override
	protected void parseSucceededResult(MXNetworkResponse result) {
		String status = "";
		try {
			// A body that is not JSON is logged and still counts as success, with an empty status.
			status = new JSONObject(result.resultBody).optString("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setResult(status);
	}

	@Override
	protected void parseFailedResult(String errorMessage) {
		setResult(MXNetworkUtils.failMessage(errorMessage, _errorCode));
	}
}
