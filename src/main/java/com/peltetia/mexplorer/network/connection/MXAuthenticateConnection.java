/*
 * Logs in with a form-encoded POST. On success it stores the returned token, the user's names, the
 * password and the login mode in MXConfigs, then loads that user's settings. The SSO subclass
 * passes nulls for all three constructor values, so a null field here means the value comes from
 * the response or SSO mode applies.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;
import com.peltetia.mexplorer.util.MXEnum.MXLoginMode;

import org.json.JSONException;
import org.json.JSONObject;

public class MXAuthenticateConnection extends MXNetworkConnection {

	String _username;
	String _password;
	String _testerName;

	public MXAuthenticateConnection(String username, String password, String testerName, MXNetworkActionListener listener) {
		_username = username;
		_password = password;
		_testerName = testerName;
		addTaskListener(listener);
	}

	@Override
	protected void createHttpParameters() {
		// A stored token from an earlier login must not be sent.
		authorization = null;
		defaultRerquestHeader();
		httpMethod = MXHttpMethod.POST;
		query = MXNetworkUtils.qTestUrl("/api/auth/login");
	}

	@Override
	protected void createData() {
		_requestEntity = MXNetworkUtils.formEntity("username", _username, "password", _password, "tester_name", _testerName);
	}

	@Override
	protected void parseSucceededResult(MXNetworkResponse result) {
		try {
			JSONObject json = new JSONObject(result.resultBody);
			String token = json.getString("token");
			// With no username given, as on the SSO path, the name is read from the body. A
			// missing "token", or a needed "username" that is missing, ends in the catch.
			String username = _username != null ? _username : json.getString("username");
			MXConfigs configs = MXConfigs.sharedInstance();
			configs.setToken(token);
			configs.setqTestUsername(username);
			// The tester name defaults to the username, e.g. a login as "u1" with no tester name
			// stores "u1" for both.
			configs.setTesterName(_testerName != null ? _testerName : username);
			if (_password != null) {
				configs.setqTestPassword(_password);
			}
			// A null password is what selects SSO mode, and in that case the stored password is
			// left untouched.
			configs.setLoginMode(_password != null ? MXLoginMode.MXLoginModeNormal : MXLoginMode.MXLoginModeSSO);
			configs.loadUserSettings(username);
			setResult(token);
		} catch (JSONException e) {
			// A successful response whose body is not the expected JSON is turned into a failure
			// with a fixed message.
			_requestFailed = true;
			setResult("Unexpected login response.");
		}
	}

	@Override
	protected void parseFailedResult(String errorMessage) {
		setResult(MXNetworkUtils.failMessage(errorMessage, _errorCode));
	}
}
