/*
 * Puts itself in place of a WebView's chrome client in the constructor and keeps the previous
 * client, or a plain WebChromeClient when none was set, as the delegate. Each overridden callback
 * forwards to that delegate and returns its result. onReceivedTitle also passes the title to
 * MXRecorderManager. onJsAlert and onJsConfirm record the message through the view's automator
 * before the delegate handles the dialog. Callbacks not overridden here run WebChromeClient's own
 * defaults rather than the host client's.
 */
package com.peltetia.mexplorer.automation.web;

import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.automation.automator.MXWebViewAutomator;
import com.peltetia.mexplorer.model.MXRecordingData;

/**
 * Takes the place of the WebView's chrome client: keeps the page title for screen names, records
 * JavaScript alert and confirm dialogs (as notes), and forwards every call to the host's client.
 */
public class MXWebChromeClientWrapper extends WebChromeClient {

	private final WebChromeClient _client;

	public MXWebChromeClientWrapper(WebView webView) {
		WebChromeClient client = webView.getWebChromeClient();
		// With a plain WebChromeClient as the fallback, the forwarding calls need no null checks
		// and give the platform defaults.
		_client = client != null ? client : new WebChromeClient();
		// Done after the old client was read: setting this first would make getWebChromeClient
		// return the wrapper, and every callback would delegate to itself.
		webView.setWebChromeClient(this);
	}

	private void recordModalDialog(WebView view, String message) {
		// Null for a view that has no automator. The cast holds because MXWebViewAutomator is
		// first in MXAutomationManager's list, so a WebView gets that type or nothing.
		MXWebViewAutomator automator = (MXWebViewAutomator) MXAutomationManager.findAutomator(view);
		if (automator != null) {
			MXRecordingData data = MXRecordingData.parseFromView(view, automator.getComponentType());
			data.viewType = "WebViewModalDialog";
			// The dialog text becomes the recorded value.
			data.viewValue = message;
			// recorded as a tap, which MXRecorderManager turns into a Note for this view type
			automator.record("tap", data, null);
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		MXRecorderManager.sharedInstance().setBrowserTitle(title);
		_client.onReceivedTitle(view, title);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		_client.onProgressChanged(view, newProgress);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// Recorded before forwarding, so the note exists whatever the delegate returns.
		recordModalDialog(view, message);
		return _client.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		recordModalDialog(view, message);
		return _client.onJsConfirm(view, url, message, result);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		// Prompts are only forwarded, not recorded.
		return _client.onJsPrompt(view, url, message, defaultValue, result);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return _client.onConsoleMessage(consoleMessage);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		return _client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		_client.onPermissionRequest(request);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		_client.onGeolocationPermissionsShowPrompt(origin, callback);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		_client.onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		_client.onHideCustomView();
	}
}
