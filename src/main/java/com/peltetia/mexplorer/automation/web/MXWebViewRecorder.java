/*
 * Bridges a WebView and the recorder. The constructor exposes this object to page scripts as
 * qNative and installs client wrappers, and attachJs loads the capture scripts from the app's
 * assets. The page then calls back through the JavascriptInterface methods, which hand their work
 * to the UI thread. There sendData forwards recorded events with the current zoom state to the
 * view's automator, and sendTarget injects another asset script.
 */
package com.peltetia.mexplorer.automation.web;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.automation.automator.MXWebViewAutomator;
import com.peltetia.mexplorer.util.MXLog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MXWebViewRecorder {

	private WebView webView;
	
	private MXWebViewClientWrapper _webViewClientWrapper;
	private MXWebChromeClientWrapper _webChromeClientWrapper;
	
 	public MXWebViewRecorder(WebView webView) {
		this.webView = webView;
		this.webView.addJavascriptInterface(this, "qNative");
		// Plain WebViews get client and chrome wrappers. A Cordova SystemWebView instead gets a
		// Cordova client built on its engine, which leaves both wrapper fields null, so sendData
		// then reports no zoom.
		if(webView.getClass().getName().compareTo("org.apache.cordova.engine.SystemWebView")!=0){
			_webViewClientWrapper = new MXWebViewClientWrapper( webView );
			_webChromeClientWrapper = new MXWebChromeClientWrapper( webView );
		}
		else{
			SystemWebView sysWebView = (SystemWebView)webView;
			CordovaWebViewEngine engine = sysWebView.getCordovaWebView().getEngine();
			MXCordovaWebViewClientWrapper corodovaWebViewWrapper = new MXCordovaWebViewClientWrapper((SystemWebViewEngine)engine);
			sysWebView.setWebViewClient(corodovaWebViewWrapper);
		}
	}
 
	public static void attachJs(WebView webView) {
		try {
			// sleep for loading js file
			Thread.sleep(500);
			// Scripts are injected in this order, and registerEvents runs last; the try inside the
			// snippet logs to the page console if document.mxCapture is missing.
			injectScriptFile(webView, "pluginMobile.js");
			injectScriptFile(webView, "PlatformUtility.js");
			injectScriptFile(webView, "CaptureMobile.js");
			String callJS = "javascript: try {document.mxCapture.registerEvents();} catch (ex) {console.log('ERROR ' + ex);}";
			webView.loadUrl(callJS);
		}catch(InterruptedException e)
		{
			// An interrupt during the sleep skips every injection and the registerEvents call.
			e.printStackTrace();
		}
	}
		
	public static void injectScriptFile(WebView view, String scriptFile) {

		try {

			InputStream input = view.getContext().getAssets().open(scriptFile);
			byte[] buffer = new byte[input.available()];
			input.read(buffer);
			input.close();

			// String-ify the script byte-array using BASE64 encoding !!!
			String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

			String parent = "javascript:(function() { ";
			parent += " var script=document.createElement('script'); ";
			// atob decodes the Base64 inside the page, so quotes or newlines in the script can't
			// end the string literal.
			parent += " script.textContent= window.atob('" + encoded + "'); ";
			parent += " script.type = 'text/javascript'; ";
			// Falls back to the root element when the page has no head.
			parent += " (document.head || document.documentElement).appendChild(script);";
			parent += " })()";

			view.loadUrl(parent);

		} catch (IOException e2) {
			// Any failure, such as a missing asset, is printed and swallowed, so nothing is
			// injected and the caller is not told.
			e2.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	
	 
	}
	
	@JavascriptInterface
	public void startTouchAction( final int ctrlType )
	{
		// The WebView's context must be an Activity for the non-1 path, or the cast throws.
		Runnable cacheBitmap = new Runnable() { 
			   public void run() {
				MXRecorderManager.sharedInstance().cacheBeginTouchBitmap();         
			}
		};
		// ctrlType 1 caches the bitmap 700 ms later; the UI thread is not held meanwhile.
		if(1 == ctrlType)
			new Handler(Looper.getMainLooper()).postDelayed(cacheBitmap, 700);
		else
			((Activity)webView.getContext()).runOnUiThread(cacheBitmap);
	}

	@JavascriptInterface
	public void log(String message) {
		MXLog.Log(MXLog.LogType.WebView, message);
	}

	@JavascriptInterface
	public void sendData(final String json) {
		MXLog.Log(MXLog.LogType.WebView, json);
		
		((Activity)webView.getContext()).runOnUiThread(new Runnable() { 
			   public void run() {
				   
				   // Runs on the UI thread because JavascriptInterface methods are called on a
				   // background thread; if no automator is found, the data is dropped.
				   MXWebViewAutomator automator = (MXWebViewAutomator)MXAutomationManager.findAutomator( webView );
				   if(automator != null)
				   {
					   boolean isZoom = false;
					   boolean isZoomIn = false;
					   if(_webViewClientWrapper != null){
						   isZoom = _webViewClientWrapper.isZoom();
						   isZoomIn = _webViewClientWrapper.isZoomIn();
						   // Clears the zoom flag after reading it, so a zoom is reported with
						   // only the next data message.
						   _webViewClientWrapper.setZoom(false);
					   }
					   
					   automator.recordWebString(isZoom, isZoomIn, json);
				   }
	       }
		});
		
	}
	
	@JavascriptInterface
	public void sendTarget(final String target)
	{
		if (target == null || target.isEmpty())
			return;

		// Names that fail isAssetName are ignored; a valid one gets ".js" appended, so "menu"
		// injects the asset menu.js.
		if (!isAssetName(target))
			return;

		((Activity) webView.getContext()).runOnUiThread(new Runnable() {
			public void run() {
				String jsFileName = target + ".js";

				injectScriptFile(webView, jsFileName);
				
				Log.i("console", target);
			}
		});
	}

	private static boolean isAssetName(String name) {
		// Rejects a leading slash, backslashes and NUL characters, then any segment that is
		// exactly "..": "a/../b" fails while "a..b" passes.
		if (name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0)
			return false;
		for (String part : name.split("/")) {
			if (part.equals(".."))
				return false;
		}
		return true;
	}
}
