package com.peltetia.mexplorer.automation.web;

import android.webkit.WebView;

import com.peltetia.mexplorer.automation.MXRecorderManager;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Cordova's own client (SystemWebView only accepts a SystemWebViewClient) that also injects the
 * capture scripts when a page finishes.
 */
public class MXCordovaWebViewClientWrapper extends SystemWebViewClient {

	public MXCordovaWebViewClientWrapper(SystemWebViewEngine engine) {
		super(engine);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		MXRecorderManager.sharedInstance().setBrowserURL(url);
		MXWebViewRecorder.attachJs(view);
		MXRecorderManager.sharedInstance().automateTakeNewScreen();
	}
}
