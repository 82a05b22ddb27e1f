/*
 * Registers a locally created session on the server with a JSON POST and stores the
 * server-assigned id on the local session, which is keyed by its client id throughout. sessionUrl
 * needs that stored serverId for every later request about the session.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;

import org.json.JSONObject;

public class MXCreateSessionConnection extends MXNetworkConnection {

	String _sessionId;

	public MXCreateSessionConnection(String sessionId) {
		_sessionId = sessionId;
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		contentType = MXNetworkUtils.JSON;
		httpMethod = MXHttpMethod.POST;
		query = MXNetworkUtils.eXplorerUrl("/api/sessions");
	}

	@Override
	protected void createData() {
		MXSession session = MXDataManager.sharedInstance().getSessionById(_sessionId);
		// An unknown session id leaves no request entity.
		if (session != null) {
			_requestEntity = MXNetworkUtils.jsonEntity("client_id", _sessionId, "project_id", session.projectId,
					"title", session.title, "description", session.description,
					"planned_duration", session.plannedDuration, "tester", MXConfigs.sharedInstance().getTesterName());
		}
	}

	@Override
	protected void parseSucceededResult(MXNetworkResponse result) {
		try {
			// The session is fetched again by its client id. A missing "id", or a session no
			// longer stored, fails the request through the catch.
			String serverId = new JSONObject(result.resultBody).getString("id");
			MXSession session = MXDataManager.sharedInstance().getSessionById(_sessionId);
			session.serverId = serverId;
			MXDataManager.sharedInstance().updateSession(session);
			setResult(serverId);
		} catch (Exception e) {
			_requestFailed = true;
			setResult("Could not store the new session.");
		}
	}

	@Override
	protected void parseFailedResult(String errorMessage) {
		setResult(MXNetworkUtils.failMessage(errorMessage, _errorCode));
	}
}
