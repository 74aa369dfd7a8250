/*
 * A WebViewClient for an authorization page. Load errors are shown as a short toast through the
 * web view's handler. Navigation to the redirect address is intercepted: when that address carries
 * a code parameter, the code goes back to the activity as an OK result in the extra
 * "extra_access_code", and the activity finishes.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class StravaAuthClient extends WebViewClient {
	Activity activity;
	final StravaWebView webView;
	
	@Override
	public final void onPageFinished(WebView view, String url) {
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		webView.handler.post(new UiTaskRunnable(
				webView, webView,
        "Error: " + description, 0));
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http://auth.example/android/app/strava_auth.cgi")) {
		  // hand the authorization code back to the calling activity
		  int i = url.indexOf("code=");
		  if (i > 0) {
		    // The code runs from "code=" to the next '&', e.g. "...?code=abc&scope=read" yields "abc".
		    String code = url.substring(i + 5).split("&")[0];
		    Intent data = new Intent();
		    data.putExtra("extra_access_code", code);
		    activity.setResult(Activity.RESULT_OK, data);
		    activity.finish();
		  }
		  // A redirect-address URL is never loaded, even without a code, and then the activity
		  // stays open; any other URL returns false, so the web view loads it itself.
		  return true;
		}
		return false;
	}

	StravaAuthClient(final StravaWebView _webView, Activity _activity) {
		super();
		this.webView = _webView;
		activity = _activity;
	}
}
