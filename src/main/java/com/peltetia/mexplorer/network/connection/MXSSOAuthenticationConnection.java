/*
 * Logs in with a single-sign-on token instead of a password. It reuses the parent's login handling
 * with null credentials and swaps only the URL and the form body.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkUtils;

public class MXSSOAuthenticationConnection extends MXAuthenticateConnection {

	String _ssoToken;

	public MXSSOAuthenticationConnection(String ssoToken, MXNetworkActionListener listener) {
		super(null, null, null, listener);
		_ssoToken = ssoToken;
	}

	@Override
	protected void createHttpParameters() {
		super.createHttpParameters();
		query = MXNetworkUtils.qTestUrl("/api/auth/sso");
	}

	@Override
	protected void createData() {
		_requestEntity = MXNetworkUtils.formEntity("sso_token", _ssoToken);
	}
}
