package com.peltetia.mexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.stubserver.MXStubServer;

import org.junit.Test;

/** Job 4: create a new session; recording starts with the clock on the spot. */
public class MXSessionTest extends MXTestBase {

	@Test
	public void createNewSessionStartsRecording() throws Exception {
		login();
		MXSession session = createSession("Checkout");
		assertNotNull(session);
		assertTrue(session.isRecording());
		assertEquals(MXHotspot.MXHotspotStatus.Recording, MXHotspot.status);
		MXStubServer.Session onServer = server.session(session.serverId);
		assertEquals("Checkout", onServer.title);
		assertEquals("1800", onServer.plannedDuration);
		int before = session.duration;
		Thread.sleep(2100);
		idle(100);
		assertTrue("clock runs", session.duration > before);
	}
}
