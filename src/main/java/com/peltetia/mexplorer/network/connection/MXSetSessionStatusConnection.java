/*
 * Sets a session's status on the session server with a JSON PUT. On success the result is the
 * requested status, not anything parsed from the reply.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;

public class MXSetSessionStatusConnection extends MXNetworkConnection {

	String _sessionId;
	String _status;

	/** status: "running", "completed" or "deleted". */
	public MXSetSessionStatusConnection(String sessionId, String status) {
		_sessionId = sessionId;
		_status = status;
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		contentType = MXNetworkUtils.JSON;
		httpMethod = MXHttpMethod.PUT;
		// Built from the session's server id, so it is null for a session not yet created on the
		// server.
		query = MXNetworkUtils.sessionUrl(_sessionId, "/status");
	}

	@Override
	protected void createData() {
		_requestEntity = MXNetworkUtils.jsonEntity("status", _status);
	}

	@Override
	protected void parseSucceededResult(MXNetworkResponse result) {
		setResult(_status);
	}

	@Override
	protected void parseFailedResult(String errorMessage) {
		setResult(MXNetworkUtils.failMessage(errorMessage, _errorCode));
	}
}
