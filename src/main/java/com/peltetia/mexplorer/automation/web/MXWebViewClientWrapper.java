/*
 * Puts itself in place of a WebView's client and keeps the previous client, or a plain
 * WebViewClient, as the delegate for each overridden callback. onScaleChanged sets a zoom flag and
 * direction, which callers read through isZoom and isZoomIn and clear with setZoom; nothing in
 * this class clears the flag. onPageFinished runs the delegate first, then stores the URL, injects
 * the capture scripts and asks MXRecorderManager for a new screen. Callbacks not overridden here
 * get WebViewClient's defaults.
 */
package com.peltetia.mexplorer.automation.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltetia.mexplorer.automation.MXRecorderManager;

/**
 * Takes the place of the WebView's client: injects the capture scripts when a page finishes,
 * notes zooming, and forwards every call to the host's own client.
 */
public class MXWebViewClientWrapper extends WebViewClient {

	private final WebViewClient _client;
	private boolean _isZoom;
	private boolean _isZoomIn;

	public MXWebViewClientWrapper(WebView webView) {
		WebViewClient client = webView.getWebViewClient();
		_client = client != null ? client : new WebViewClient();
		// Set after reading the old client; in the other order the wrapper would become its own
		// delegate.
		webView.setWebViewClient(this);
	}

	public boolean isZoom() {
		return _isZoom;
	}

	public boolean isZoomIn() {
		return _isZoomIn;
	}

	public void setZoom(boolean isZoom) {
		_isZoom = isZoom;
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		_isZoom = true;
		// The direction comes from comparing the scales. For example, 1.0 to 1.5 gives true, 1.5
		// to 1.0 gives false, and equal scales also give false.
		_isZoomIn = newScale > oldScale;
		_client.onScaleChanged(view, oldScale, newScale);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		_client.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// The scripts are attached again on every finished load because script injected into a
		// page does not survive navigation to another page.
		_client.onPageFinished(view, url);
		MXRecorderManager.sharedInstance().setBrowserURL(url);
		MXWebViewRecorder.attachJs(view);
		MXRecorderManager.sharedInstance().automateTakeNewScreen();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return _client.shouldOverrideUrlLoading(view, request);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		return _client.shouldInterceptRequest(view, request);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		_client.onLoadResource(view, url);
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		_client.doUpdateVisitedHistory(view, url, isReload);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		_client.onReceivedError(view, request, error);
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		_client.onReceivedHttpError(view, request, errorResponse);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		_client.onReceivedSslError(view, handler, error);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		_client.onReceivedHttpAuthRequest(view, handler, host, realm);
	}
}
