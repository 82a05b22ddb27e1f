/*
 * Drives session completion from the hotspot menu against the stub server. complete() confirms the
 * alert, records every text the progress label takes and waits for the dialog to leave. Each test
 * then checks that list, the session's state on the server and the local state afterwards. The
 * second test makes the session update fail, checks that the session stays in its stopping state
 * with its uploads kept, then retries and expects no screen to be sent again.
 */
package com.peltetia.mexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.hotspot.MXHotspot.MXHotspotStatus;
import com.peltetia.mexplorer.hotspot.MXHotspotButton.MXHotspotButtonType;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.stubserver.MXStubServer;
import com.peltetia.mexplorer.util.MXEnum.MXSessionState;
import com.peltetia.mexplorer.view.MXAlertDialog;
import com.peltetia.mexplorer.view.MXCompleteSessionProgressDialog;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Complete the session; the progress dialog uploads the screens and ends the session. */
public class MXCompleteTest extends MXTestBase {

	/** Hotspot Complete, confirm; returns the texts the progress dialog shows until it goes away. */
	private List<String> complete() throws Exception {
		// Child 1 of the opened pie starts completion, which first asks for confirmation with the
		// complete-session message.
		assertTrue(openPie().getChildAt(1).performClick());
		assertEquals(app.getString(R.string.str_msg_complete_session), alertMessage(host));
		final List<String> texts = new ArrayList<String>();
		// The stub server answers nothing while the test holds it, so no count goes unseen.
		synchronized (server) {
			// Confirming while the server is held starts completion without any upload being
			// answered yet.
			for (Fragment f : host.getFragmentManager().getFragments())
				if (f instanceof MXAlertDialog)
					assertTrue(f.getView().findViewById(R.id.rightButton).performClick());
			waitFor("progress dialog", new Callable<Boolean>() {
				public Boolean call() {
					return progress() != null && progress().getView() != null;
				}
			});
			// The current text is read once, and the watcher then appends each later change, so
			// the list holds the initial text followed by every update in order.
			TextView text = (TextView) progress().getView().findViewById(R.id.tv_progress);
			texts.add(text.getText().toString());
			// Registered before the lock is released, so no update caused by a server answer comes
			// before it.
			text.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					texts.add(s.toString());
				}
			});
		}
		// Leaving the synchronized block lets the server answer; the wait ends once no progress
		// dialog fragment remains.
		waitFor("progress dialog gone", new Callable<Boolean>() {
			public Boolean call() {
				return progress() == null;
			}
		});
		// Gives queued main-thread work, such as an error alert, 400 ms to run before the caller
		// checks.
		idle(400);
		return texts;
	}

	/**
	 * Returns the first progress dialog fragment the host holds, or null when there is none.
	 */
	private MXCompleteSessionProgressDialog progress() {
		for (Fragment f : host.getFragmentManager().getFragments())
			if (f instanceof MXCompleteSessionProgressDialog)
				return (MXCompleteSessionProgressDialog) f;
		return null;
	}

	private void assertCompletedOnServer(MXSession session) throws Exception {
		MXStubServer.Session onServer = server.session(session.serverId);
		// The server must hold the session as completed, with exactly three screens whose client
		// ids follow the local screen order.
		assertEquals("completed", onServer.status);
		List<MXStubServer.Screen> screens = onServer.screensInOrder();
		assertEquals(3, screens.size());
		for (int i = 0; i < 3; i++)
			assertEquals(session.screens.get(i).screenId, screens.get(i).clientId);
		// Locally the session is gone, the hotspot is back to New, and the small pie's first
		// button offers a new session.
		assertNull("no active session", MXDataManager.sharedInstance().getActiveSession());
		assertEquals(MXHotspotStatus.New, MXHotspot.status);
		openPie();
		assertEquals(MXHotspotButtonType.MXHotspotButtonTypeNew, MXHotspot.sharedInstance().getSmallPieButtons().get(0).type);
	}

	@Test
	public void completeUploadsThreeScreensAndEndsSession() throws Exception {
		MXSession session = stoppedSessionWithScreens("Complete me", 3);
		List<String> texts = complete();
		// One text per stage: 0 of 3 at first, one entry per uploaded screen, then 3 of 3 again.
		// That repeat appears only when the session update succeeds, as the failing run below
		// shows.
		assertEquals(Arrays.asList("Uploaded Screens: 0 of 3", "Uploaded Screens: 1 of 3", "Uploaded Screens: 2 of 3",
				"Uploaded Screens: 3 of 3", "Uploaded Screens: 3 of 3"), texts);
		assertCompletedOnServer(session);
	}

	@Test
	public void progressCountsAndFailedUpdateIsRetried() throws Exception {
		final MXSession session = stoppedSessionWithScreens("Complete me", 3);
		// Session PUTs fail with 503 and this message, while screen uploads still count up to 3 of
		// 3.
		server.fail("PUT", "/api/sessions/", 503, "Session service down");
		List<String> texts = complete();
		assertEquals(Arrays.asList("Uploaded Screens: 0 of 3", "Uploaded Screens: 1 of 3", "Uploaded Screens: 2 of 3",
				"Uploaded Screens: 3 of 3"), texts);
		// The server's error text reaches the user as the alert message.
		assertEquals("Session service down", alertMessage(host));
		// OK, the alert's one button, only closes it while the server still refuses.
		for (Fragment f : host.getFragmentManager().getFragments())
			if (f instanceof MXAlertDialog)
				assertTrue(f.getView().findViewById(R.id.rightButton).performClick());
		idle(400);
		// Nothing restarts on its own: the session stays active and stopping, the hotspot shows
		// again, and each screen keeps the server id from its upload.
		assertNull("no new completion", progress());
		assertNull("no new alert", alertMessage(host));
		assertEquals("spot back for the retry", android.view.View.VISIBLE, hotspotView().getVisibility());
		assertSame(session, MXDataManager.sharedInstance().getActiveSession());
		assertEquals(MXSessionState.MXSessionStateStopping, session.getState());
		assertEquals(MXHotspotStatus.Stopping, MXHotspot.status);
		for (MXScreen screen : session.screens)
			assertTrue("screens kept their upload", !screen.serverId.isEmpty());

		server.clearFails();
		texts = complete();
		// Every screen already has a server id, so the count goes from 0 of 3 straight to 3 of 3.
		assertEquals("screens are not sent again", Arrays.asList("Uploaded Screens: 0 of 3", "Uploaded Screens: 3 of 3"), texts);
		assertCompletedOnServer(session);
	}
}
