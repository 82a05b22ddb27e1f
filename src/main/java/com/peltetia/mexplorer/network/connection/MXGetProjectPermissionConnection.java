/*
 * Requests permissions for several projects in one GET to the login server and passes the response
 * on unparsed.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;

public class MXGetProjectPermissionConnection extends MXNetworkConnection {

	String _projectIds;

	/** projectIds: comma separated, e.g. "12,40,7". The listener gets the response and reads its body. */
	public MXGetProjectPermissionConnection(String projectIds) {
		_projectIds = projectIds;
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		// The whole id list travels in the single ids parameter, passed through getURLEncoder as
		// one string.
		query = MXNetworkUtils.qTestUrl("/api/projects/permissions?ids=" + getURLEncoder(_projectIds));
	}

	@Override
	protected void createData() {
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
