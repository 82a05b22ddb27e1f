/*
 * Drives the login form of the session screen against the stub server and checks what a login
 * leaves in the shared configuration: the token, the user name, the chosen project, the usable
 * project list and the first small pie button. Both password and SSO-token logins are covered.
 * Failing attempts are checked for the alert text, for the Log in button being enabled again and
 * for the screen staying open, and each failure case returns to the host before the next one.
 */
package com.peltetia.mexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.hotspot.MXHotspotButton.MXHotspotButtonType;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.util.MXEnum.MXLoginMode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Log in through the login screen against the stub server. */
public class MXLoginTest extends MXTestBase {

	@Test
	public void loginStoresTokenAndFirstUsableProject() throws Exception {
		login();
		MXConfigs config = MXConfigs.sharedInstance();
		assertFalse(config.getToken().isEmpty());
		assertEquals("alice", config.getqTestUsername());
		// The current project is expected to be the first usable one in the list.
		assertEquals("12", config.getProject().projectId);
		// Project 7 has no edit permission: view and edit are both needed.
		ArrayList<MXProject> projects = config.getUserSettings().getUserProjectList();
		// Index 1 is checked as well, which pins down the order of the filtered list and not only
		// its size.
		assertEquals(2, projects.size());
		assertEquals("40", projects.get(1).projectId);
		// After login, the first small pie button is expected to be the new-session button.
		assertEquals(MXHotspotButtonType.MXHotspotButtonTypeNew, MXHotspot.sharedInstance().getSmallPieButtons().get(0).type);
	}

	@Test
	public void ssoTokenLogsInAndAWrongOneShowsTheSsoMessage() throws Exception {
		// The host field is pointed at the stub server before either attempt, so both requests go
		// to it.
		final MXCreateSessionActivity activity = openFromPie(0, MXCreateSessionActivity.class);
		((EditText) activity.findViewById(R.id.qTestHostEditText)).setText(server.baseUrl());
		((RadioButton) activity.findViewById(R.id.SSOUser)).setChecked(true);
		((EditText) activity.findViewById(R.id.ssoToken)).setText("not-a-token");
		final Button login = (Button) activity.findViewById(R.id.loginBtn);
		// The first attempt uses a token the stub rejects, and the condition waited on is the
		// button becoming enabled again, which marks the end of the request.
		login.performClick();
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				return login.isEnabled();
			}
		});
		// A bad token must show the SSO-specific failure text, not the password one.
		assertEquals(activity.getString(R.string.str_LoginSSOFailed), alertMessage(activity));
		((EditText) activity.findViewById(R.id.ssoToken)).setText("sso-alice-token");
		// The same activity is reused, which shows the form still works after a failure; a
		// successful login is seen as the activity finishing.
		login.performClick();
		waitFinishing(activity);
		assertEquals(MXLoginMode.MXLoginModeSSO, MXConfigs.sharedInstance().getLoginMode());
		assertEquals("alice", MXConfigs.sharedInstance().getqTestUsername());
		assertEquals("12", MXConfigs.sharedInstance().getProject().projectId);
	}

	/**
	 * No click is made here, and a message of 0 means no alert is expected, so the comparison is
	 * then against null. Ending with backToHost lets the next call start from the host again.
	 */
	private void assertLoginFails(String user, String password, int message) throws Exception {
		final MXCreateSessionActivity activity = typeLogin(user, password);
		final Button login = (Button) activity.findViewById(R.id.loginBtn);
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				return login.isEnabled();
			}
		});
		assertEquals(message == 0 ? null : activity.getString(message), alertMessage(activity));
		assertFalse(activity.isFinishing());
		backToHost();
	}

	@Test
	public void failuresShowTheirMessageAndUnlockTheForm() throws Exception {
		assertLoginFails("alice", "wrong", R.string.str_LoginQtestFailed);
		assertLoginFails("bob", "bob123", R.string.str_err_402_authenticate);
		// The stub answers the auth path with 503 to produce the service-unavailable text, and
		// clearFails removes that failure before the next case, which would otherwise fail as
		// well.
		server.fail(null, "/api/auth", 503, "down");
		assertLoginFails("alice", "alice123", R.string.str_err_503_authenticate);
		server.clearFails();
		// An empty password keeps the button disabled and one typed character enables it, so
		// enabling follows text changes, not clicks.
		MXCreateSessionActivity activity = typeLogin("alice", "");
		assertFalse("empty password keeps Log in disabled", activity.findViewById(R.id.loginBtn).isEnabled());
		((EditText) activity.findViewById(R.id.qTestPassEditText)).setText("x");
		assertTrue(activity.findViewById(R.id.loginBtn).isEnabled());
		backToHost();
		// carol may only view her one project: the form unlocks, with no message, and stays open.
		assertLoginFails("carol", "carol123", 0);
	}
}
