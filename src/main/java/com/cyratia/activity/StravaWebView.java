/*
 * Opens Strava's OAuth authorize page in a WebView with JavaScript on; StravaAuthClient handles
 * its navigation. The host comes from the saved strava_api setting without "/api/v3", or else the
 * public API base.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

/**
 * The Strava sign-in page (StravaButtonListener, request 9007). StravaAuthClient watches it and
 * hands the code from the redirect back as "extra_access_code".
 */
public class StravaWebView extends Activity {

	/**
	 * Bound to the main looper so that work posted to it runs on the UI thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView view = new WebView(this);
		view.getSettings().setJavaScriptEnabled(true);
		view.setWebViewClient(new StravaAuthClient(this, this));
		setContentView(view);
		String api = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE).getString("strava_api", "https://www.strava.com/api/v3");
		// The scope asks to read data and to write activities; the redirect URI is encoded to fit
		// in the query.
		view.loadUrl(api.replace("/api/v3", "") + "/oauth/mobile/authorize?response_type=code&approval_prompt=auto"
				+ "&scope=read,activity:write&redirect_uri=" + Uri.encode("http://auth.example/android/app/strava_auth.cgi"));
	}
}
