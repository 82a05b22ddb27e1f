/*
 * Checks that the host activity's WebView gets the qNative bridge, wrapped WebView and WebChrome
 * clients, and injected scripts, and that JSON sent through the bridge becomes recorded actions of
 * a session. MXLoggingShadowWebView logs every loadUrl into one static list. finishPage drives a
 * page load, reads that list back and decodes the script URLs, while data builds payloads shaped
 * like the scripts' own. Each recording test logs in, creates a session, feeds the bridge and then
 * reads the last screen's actions. A final pie click ends the session so that the next test starts
 * clean.
 */
package com.peltetia.mexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.webkit.WebView;

import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.automation.web.MXCordovaWebViewClientWrapper;
import com.peltetia.mexplorer.automation.web.MXWebChromeClientWrapper;
import com.peltetia.mexplorer.automation.web.MXWebViewClientWrapper;
import com.peltetia.mexplorer.automation.web.MXWebViewRecorder;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.model.MXAction;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Web pages report taps and typing through qNative. */
@Config(shadows = MXWebRecordingTest.MXLoggingShadowWebView.class)
public class MXWebRecordingTest extends MXTestBase {

	/** Keeps every loadUrl (ShadowWebView keeps only the last). */
	@Implements(WebView.class)
	public static class MXLoggingShadowWebView extends ShadowWebView {
		/**
		 * The list is static and shared by every WebView and test, so finishPage clears it before
		 * each page it checks.
		 */
		static final List<String> urls = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			urls.add(url);
			// Calling super keeps ShadowWebView's own handling of the load, including the client
			// callbacks that finishPage arms.
			super.loadUrl(url);
		}
	}

	/** Lets the page finish loading; returns every loadUrl: the page, the three scripts (decoded), registerEvents. */
	private static List<String> finishPage(WebView webView, String url) {
		MXLoggingShadowWebView.urls.clear();
		// This is set before loadUrl so that the page load on the next line reaches the installed
		// WebViewClient, whose script injections follow it.
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		webView.loadUrl(url);
		// the javascript: URLs that follow load no page
		shadowOf(webView).performNoPageLoadClientCallbacks();
		// The scripts are loaded after the page finishes, so this wait is what puts all five URLs
		// into the list.
		idle(100);
		List<String> injected = new ArrayList<String>();
		for (String u : MXLoggingShadowWebView.urls) {
			int start = u.indexOf("atob('");
			// An URL holding atob('…') is replaced by the Base64 text between that marker and the
			// next "')", decoded. The 6 skips the six characters of "atob('". The page URL and the
			// registerEvents call have no marker and are kept as they are.
			injected.add(start < 0 ? u : new String(Base64.decode(u.substring(start + 6, u.indexOf("')", start)), Base64.DEFAULT)));
		}
		return injected;
	}

	private static void assertScriptsInjected(List<String> injected) {
		// The order is fixed: index 0 is the page itself, then the three scripts, then the call
		// that starts capture.
		assertEquals(5, injected.size());
		assertTrue(injected.get(1).contains("window.mxNative"));
		assertTrue(injected.get(2).contains("document.mxPlatform"));
		assertTrue(injected.get(3).contains("document.mxCapture"));
		assertTrue(injected.get(4).contains("document.mxCapture.registerEvents()"));
	}

	/**
	 * Fields are joined without escaping, so arguments must not contain quotes. The width and
	 * height of 400 x 150 give the viewport, in CSS pixels, that x and y refer to.
	 */
	private static String data(String action, String type, String name, String value, double x, double y) {
		return "{\"action\":\"" + action + "\",\"type\":\"" + type + "\",\"name\":\"" + name + "\",\"value\":\"" + value
				+ "\",\"x\":" + x + ",\"y\":" + y + ",\"width\":400,\"height\":150}";
	}

	private static List<MXAnnotation> actionsOf(MXSession session) {
		MXScreen screen = session.getLastScreen();
		assertNotNull("a screen", screen);
		return screen.actions;
	}

	/** Stop on the pie, which also ends the session clock before the next test. */
	private static void stop() throws Exception {
		// The first child of the opened pie is the control that stops recording.
		assertTrue(openPie().getChildAt(0).performClick());
		idle(100);
	}

	@Test
	public void pageTapAndTypingAreRecordedThroughQNative() throws Exception {
		WebView webView = host.webView;
		// The bridge must already be registered by the time the host resumes, before any page
		// loads.
		Object qNative = shadowOf(webView).getJavascriptInterface("qNative");
		assertTrue("recorder attached on resume", qNative instanceof MXWebViewRecorder);
		assertTrue(shadowOf(webView).getWebViewClient() instanceof MXWebViewClientWrapper);
		assertTrue(shadowOf(webView).getWebChromeClient() instanceof MXWebChromeClientWrapper);
		assertScriptsInjected(finishPage(webView, "https://shop.example/login"));

		login();
		MXSession session = createSession("Web login");
		MXWebViewRecorder bridge = (MXWebViewRecorder) qNative;
		// a control of type 1 takes the picture before the touch 700 ms later, not holding the UI thread
		long start = System.nanoTime();
		bridge.startTouchAction(1);
		// A delay of 700 ms equals 700000000 ns. Returning sooner shows that the picture is
		// scheduled rather than taken inline.
		assertTrue("UI thread held", System.nanoTime() - start < 700000000L);
		assertNull(MXRecorderManager.sharedInstance().getCacheBitmap());
		idle(700);
		assertNotNull(MXRecorderManager.sharedInstance().getCacheBitmap());
		// as CaptureMobile.js does: tap the field, type, then tap the button (which flushes the typing)
		bridge.startTouchAction(0);
		bridge.sendData(data("tap", "edit box", "User", "", 100, 30));
		bridge.log("typing");
		bridge.startTouchAction(0);
		bridge.sendData(data("enter_text", "edit box", "User", "bob", 100, 30));
		bridge.sendData(data("tap", "button", "", "Sign in", 200, 90));
		idle(100);

		List<MXAnnotation> actions = actionsOf(session);
		// There are two actions, not three, because the typing replaced the earlier tap on the
		// same field.
		assertEquals(2, actions.size());
		MXAction input = (MXAction) actions.get(0);
		assertEquals(MXAnnotationType.InputText, input.type);
		assertEquals("bob", input.content);
		// Actions from the page are tied to the WebView itself, not to an element inside it.
		assertEquals(webView, input.recordingData.getView());
		MXAction tap = (MXAction) actions.get(1);
		assertEquals(MXAnnotationType.Tap, tap.type);
		assertEquals("button", tap.recordingData.viewType);
		assertEquals("Sign in", tap.recordingData.viewValue);
		assertEquals("numbers continue after the typing took the field tap's place", input.orderNumber + 1, tap.orderNumber);

		stop();
	}

	@Test
	public void pageTitleOutlivesSdkScreensAndStopWaitsForThePageTyping() throws Exception {
		login();
		MXSession session = createSession("Web title");
		WebView webView = host.webView;
		// The title comes through the wrapped chrome client, and the two captures that follow must
		// not overwrite it.
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Checkout");
		capture();
		capture();
		assertEquals("Checkout", session.getLastScreen().name);

		// A field of the page is tapped and typed in; Stop: the page sends its typing, then the session stops.
		MXWebViewRecorder bridge = (MXWebViewRecorder) shadowOf(webView).getJavascriptInterface("qNative");
		// The focus leaves the host's field for the page (Robolectric's WebView takes none itself).
		assertTrue(host.button.requestFocus());
		shadowOf(host).setCurrentFocus(webView);
		bridge.sendData(data("tap", "edit box", "Card", "", 100, 30));
		// With the page's field focused, Stop does not end the session at once. Recording
		// continues until the page's enter_text arrives and the wait lets the stop complete.
		assertTrue(openPie().getChildAt(0).performClick());
		assertTrue(session.isRecording());
		bridge.sendData(data("enter_text", "edit box", "Card", "4471", 100, 30));
		idle(500);
		assertFalse(session.isRecording());
		assertEquals(MXHotspot.MXHotspotStatus.Stopping, MXHotspot.status);
		assertEquals("4471", actionsOf(session).get(0).content);
	}

	@Test
	public void dataFromTheScriptsIsParsed() throws Exception {
		login();
		MXSession session = createSession("Web parse");
		WebView webView = host.webView;
		MXWebViewRecorder bridge = (MXWebViewRecorder) shadowOf(webView).getJavascriptInterface("qNative");
		// Robolectric's WebView gets no size from layout: give it the frame a device would
		webView.setTop(80);
		webView.setBottom(380);
		webView.setRight(800);
		int[] origin = new int[2];
		// Expected points are measured from this screen origin of the WebView.
		webView.getLocationOnScreen(origin);

		// CSS pixels of a 400 x 150 viewport become screen pixels of the WebView
		bridge.sendData(data("tap", "link", "Help", "Help", 100, 75));
		// a zoom seen by the client comes first, as a pinch
		shadowOf(webView).getWebViewClient().onScaleChanged(webView, 1f, 2f);
		// The point (0, 0) maps onto the WebView's origin itself.
		bridge.sendData(data("tap", "check box", "remember", "on", 0, 0));
		// broken data records nothing
		bridge.sendData("{\"action\":\"tap\"}");
		bridge.sendData("not json");
		idle(100);

		List<MXAnnotation> actions = actionsOf(session);
		// Only two taps and one pinch remain. The payload with fields missing and the non-JSON
		// text add nothing.
		assertEquals(3, actions.size());
		MXAction link = (MXAction) actions.get(0);
		assertEquals("link", link.recordingData.viewType);
		assertEquals("Help", link.recordingData.viewName);
		assertEquals(origin[0] + 200, link.startPoint.x, 0);
		assertEquals(origin[1] + 150, link.startPoint.y, 0);
		assertEquals(MXAnnotationType.PinchOut, ((MXAction) actions.get(1)).type);
		MXAction box = (MXAction) actions.get(2);
		assertEquals(MXAnnotationType.Tap, box.type);
		assertEquals("check box", box.recordingData.viewType);
		assertEquals(origin[0], box.startPoint.x, 0);
		stop();
	}

	@Test
	public void cordovaSystemWebViewTakesTheCordovaPath() throws Exception {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		Activity activity = controller.get();
		SystemWebView cordovaView = new SystemWebView(activity);
		// as CordovaWebViewImpl.init does, with a stand-in for the page-load listener (its
		// CordovaInterface needs AppCompat, which is not on the class path)
		SystemWebViewEngine engine = new SystemWebViewEngine(cordovaView, new CordovaPreferences());
		// The proxy answers false to any boolean method and null to all others, so init can run
		// without a real client.
		CordovaWebViewEngine.Client client = (CordovaWebViewEngine.Client) Proxy.newProxyInstance(CordovaWebViewEngine.Client.class.getClassLoader(),
				new Class<?>[] { CordovaWebViewEngine.Client.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
		engine.init(new CordovaWebViewImpl(engine), null, client, null, null, new NativeToJsMessageQueue());
		activity.setContentView(cordovaView);
		// The host is paused so that resuming this second activity is the resume that attaches the
		// recorder to the Cordova view.
		hostController.pause();
		controller.start().resume();
		idle(400);

		assertTrue(shadowOf(cordovaView).getJavascriptInterface("qNative") instanceof MXWebViewRecorder);
		// A SystemWebView gets the Cordova-specific client wrapper instead of the plain one.
		assertTrue(shadowOf(cordovaView).getWebViewClient() instanceof MXCordovaWebViewClientWrapper);
		assertScriptsInjected(finishPage(cordovaView, "file:///android_asset/www/index.html"));
	}
}
