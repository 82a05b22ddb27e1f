/*
 * Asks the login server which host serves sessions and stores the answer in MXConfigs, where
 * eXplorerUrl reads it. The session and screen requests build their URLs from that stored host.
 */
package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXGetMeXplorerHostConnection extends MXNetworkConnection {

	public MXGetMeXplorerHostConnection(MXNetworkActionListener listener) {
		addTaskListener(listener);
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		query = MXNetworkUtils.qTestUrl("/api/explorer/host");
	}

	@Override
	protected void createData() {
	}

	@Override
	protected void parseSucceededResult(MXNetworkResponse result) {
		String host = null;
		try {
			// optString gives "" for a missing "host", and a body that is not JSON leaves host
			// null; both fall back to the login host.
			host = new JSONObject(result.resultBody).optString("host");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Without a separate host the session server is the login server.
		if (TextUtils.isEmpty(host)) {
			host = MXConfigs.sharedInstance().getqTestHost();
		}
		MXConfigs.sharedInstance().seteXplorerHost(host);
		setResult(host);
	}

	@Override
	protected void parseFailedResult(String errorMessage) {
		setResult(MXNetworkUtils.failMessage(errorMessage, _errorCode));
	}
}
