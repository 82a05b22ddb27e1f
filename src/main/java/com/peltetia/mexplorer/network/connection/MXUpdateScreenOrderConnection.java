/*
 * Pushes new order numbers for the screens a reorder touched, taken from the local session's
 * screen list, and passes the raw response on.
 */
package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;

import java.util.ArrayList;

public class MXUpdateScreenOrderConnection extends MXNetworkConnection {

	String _sessionId;
	int _from;
	int _to;

	/** Sends the order of the screens between from and to (either way round) that the server knows. */
	public MXUpdateScreenOrderConnection(String sessionId, int from, int to) {
		_sessionId = sessionId;
		_from = from;
		_to = to;
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		contentType = MXNetworkUtils.JSON;
		httpMethod = MXHttpMethod.PUT;
		query = MXNetworkUtils.sessionUrl(_sessionId, "/screens/order");
	}

	@Override
	protected void createData() {
		ArrayList<Object> screens = new ArrayList<Object>();
		MXSession session = MXDataManager.sharedInstance().getSessionById(_sessionId);
		if (session != null) {
			// The range is clamped to the list. For example, from 5 and to 2 with 4 screens gives
			// indexes 2 to 3; an empty list gives last -1 and no entries.
			int last = Math.min(Math.max(_from, _to), session.screens.size() - 1);
			for (int i = Math.max(0, Math.min(_from, _to)); i <= last; i++) {
				MXScreen screen = session.screens.get(i);
				// Screens without a server id are skipped; their order goes up with the screen
				// itself, since the create request sends "order".
				if (!TextUtils.isEmpty(screen.serverId)) {
					screens.add(MXNetworkUtils.map("id", screen.serverId, "order", screen.orderNumber));
				}
			}
		}
		// An unknown session, or a range with no uploaded screens, still sends the request with an
		// empty screens list.
		_requestEntity = MXNetworkUtils.jsonEntity("screens", screens);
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
