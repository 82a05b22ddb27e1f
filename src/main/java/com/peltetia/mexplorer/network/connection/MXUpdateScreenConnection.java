package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.network.MXNetworkUtils;

/** Sends the whole screen again; a screen the server does not know yet is created instead. */
public class MXUpdateScreenConnection extends MXCreateScreenConnection {

	public MXUpdateScreenConnection(String screenId) {
		super(screenId);
	}

	@Override
	protected void createHttpParameters() {
		super.createHttpParameters();
		if (_screen != null && !TextUtils.isEmpty(_screen.serverId)) {
			httpMethod = MXHttpMethod.PUT;
			query = MXNetworkUtils.eXplorerUrl("/api/screens/" + _screen.serverId);
		}
	}
}
