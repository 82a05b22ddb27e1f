/*
 * Sends a DELETE for a screen's server record and, once the server confirms, removes the local
 * screen through MXDataManager. The raw response is passed on as the result.
 */
package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;

public class MXDeleteScreenConnection extends MXNetworkConnection {

	String _screenId;

	public MXDeleteScreenConnection(String screenId) {
		_screenId = screenId;
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		httpMethod = MXHttpMethod.DELETE;
		MXScreen screen = MXDataManager.sharedInstance().getScreenById(_screenId);
		// A screen that is unknown locally or was never uploaded gets no query.
		if (screen != null && !TextUtils.isEmpty(screen.serverId)) {
			query = MXNetworkUtils.eXplorerUrl("/api/screens/" + screen.serverId);
		}
	}

	@Override
	protected void createData() {
	}

	/** The row marked Delete is removed once the server has dropped the screen. */
	@Override
	protected void parseSucceededResult(MXNetworkResponse result) {
		// The local delete happens only on success, so a failed request keeps the local screen.
		MXDataManager.sharedInstance().deleteScreen(_screenId);
		setResult(result);
	}

	@Override
	protected void parseFailedResult(String errorMessage) {
		setResult(MXNetworkUtils.failMessage(errorMessage, _errorCode));
	}
}
