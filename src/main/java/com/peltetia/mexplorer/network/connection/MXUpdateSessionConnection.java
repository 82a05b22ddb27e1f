/*
 * Puts a local session's current values onto its server record with a JSON PUT and passes the raw
 * response on. The "planned" flag comes from setIsPlannedSession and is false unless that is
 * called before the body is built.
 */
package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXPieChartTimeLine;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;

import java.util.ArrayList;

public class MXUpdateSessionConnection extends MXNetworkConnection {

	String _sessionId;
	boolean _isPlannedSession;

	public MXUpdateSessionConnection(String sessionId) {
		_sessionId = sessionId;
	}

	public void setIsPlannedSession(boolean isPlannedSession) {
		_isPlannedSession = isPlannedSession;
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		contentType = MXNetworkUtils.JSON;
		httpMethod = MXHttpMethod.PUT;
		// The empty suffix targets the session record itself, i.e. "/api/sessions/" + serverId.
		query = MXNetworkUtils.sessionUrl(_sessionId, "");
	}

	/** Sends the session's texts, durations (seconds) and time spent per time type. */
	@Override
	protected void createData() {
		MXSession session = MXDataManager.sharedInstance().getSessionById(_sessionId);
		// An unknown session id leaves no request entity.
		if (session != null) {
			ArrayList<Object> timeLine = new ArrayList<Object>();
			for (MXPieChartTimeLine line : session.get_pieChartTimeLine()) {
				// The last slice is the unspent remainder, which has no time type.
				if (!TextUtils.isEmpty(line.getTimeTypeId())) {
					// Each remaining slice becomes one entry, e.g. two time types plus the
					// remainder give two entries.
					timeLine.add(MXNetworkUtils.map("time_type_id", line.getTimeTypeId(), "duration", line.getTimeLineDuration()));
				}
			}
			_requestEntity = MXNetworkUtils.jsonEntity("title", session.title, "description", session.description,
					"planned_duration", session.plannedDuration, "duration", session.duration,
					"planned", _isPlannedSession, "time_line", timeLine);
		}
	}

	@Override
	protected void parseSucceededResult(MXNetworkResponse result) {
		setResult(result);
	}

	@Override
	protected void parseFailedResult(String errorMessage) {
		setResult(MXNetworkUtils.failMessage(errorMessage, _errorCode));
	}
}
