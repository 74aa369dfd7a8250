package com.cyratia.share.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows the web page named by the extra "url"; links open in the same view.
 */
public class WebViewActivity1 extends FragmentActivity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClientImpl(this));
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
