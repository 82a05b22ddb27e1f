/*
 * Fetches the planned sessions of one project from the session server and hands the listener a
 * list of MXPlannedSession built from the "sessions" array.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.model.MXPlannedSession;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXGetPlannedSessionsConnection extends MXNetworkConnection {

	String _projectId;

	public MXGetPlannedSessionsConnection(String projectId, MXNetworkActionListener listener) {
		_projectId = projectId;
		addTaskListener(listener);
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		query = MXNetworkUtils.eXplorerUrl("/api/projects/" + getURLEncoder(_projectId) + "/planned-sessions");
	}

	@Override
	protected void createData() {
	}

	@Override
	protected void parseSucceededResult(MXNetworkResponse result) {
		ArrayList<MXPlannedSession> sessions = new ArrayList<MXPlannedSession>();
		try {
			JSONArray array = new JSONObject(result.resultBody).getJSONArray("sessions");
			// An empty array yields an empty list, which still counts as success.
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				MXPlannedSession session = new MXPlannedSession();
				session.id = json.getString("id");
				session.title = json.getString("title");
				// Only description may be missing, and it becomes "" when absent. A missing id,
				// title or planned_duration fails the whole list in the catch, so no partial list
				// is returned.
				session.description = json.optString("description");
				session.plannedDuration = json.getString("planned_duration");
				sessions.add(session);
			}
			setResult(sessions);
		} catch (JSONException e) {
			_requestFailed = true;
			setResult("Unexpected planned session list.");
		}
	}

	@Override
	protected void parseFailedResult(String errorMessage) {
		setResult(MXNetworkUtils.failMessage(errorMessage, _errorCode));
	}
}
