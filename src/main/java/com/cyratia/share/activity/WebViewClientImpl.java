package com.cyratia.share.activity;

import android.graphics.Bitmap;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebViewClientImpl extends WebViewClient
{
    final WebViewActivity1 activity;

    public void onPageStarted(WebView webview, String s, Bitmap bitmap)
    {
    }

    public void onPageFinished(WebView webview, String s)
    {
        (new PageFinishedTask(this)).execute();
    }

    // answer HTTP auth request of the website:
    @Override
    public void onReceivedHttpAuthRequest(WebView webview, HttpAuthHandler handler, String host, String realm)
    {
        // Every challenge is answered with the same fixed credentials, whatever the host or realm.
        handler.proceed("root", "YOUR_PASSWORD");
    }

    public void onReceivedError(WebView webview, int i, String s, String s1)
    {
        activity.runOnUiThread(new ErrorToastRunnable(activity, "Error: " + s, 1));
    }

    public boolean shouldOverrideUrlLoading(WebView webview, String s)
    {
        // Returning true after loading keeps all navigation inside this WebView.
        webview.loadUrl(s);
        return true;
    }

    WebViewClientImpl(WebViewActivity1 activity)
    {
        super();
        this.activity = activity;
    }
}
