/*
 * Keeps all link navigation inside the activity's WebView, reports load errors as a long toast,
 * answers HTTP authentication requests, and starts PageFinishedTask each time a page finishes
 * loading.
 */
package com.cyratia.share.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

final class WebViewClientImpl extends WebViewClient
{
    final WebViewActivity1 activity;

    public void onPageStarted(WebView webview, String url, Bitmap bitmap)
    {
    }

    public void onPageFinished(WebView webview, String url)
    {
        (new PageFinishedTask(this)).execute();
    }

    // answer HTTP auth request of the website:
    @Override
    public void onReceivedHttpAuthRequest(WebView webview, HttpAuthHandler handler, String host, String realm)
    {
        // Only the host of the page this screen was opened with gets the fixed credentials.
        if (host.equals(Uri.parse(activity.getIntent().getStringExtra("url")).getHost()))
            handler.proceed("root", "YOUR_PASSWORD");
        else
            handler.cancel();
    }

    public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl)
    {
        activity.runOnUiThread(new ErrorToastRunnable(activity, "Error: " + description, Toast.LENGTH_LONG));
    }

    public boolean shouldOverrideUrlLoading(WebView webview, String url)
    {
        // Loading the url into the same view and returning true keeps links from opening in
        // another app.
        webview.loadUrl(url);
        return true;
    }

    WebViewClientImpl(WebViewActivity1 activity)
    {
        super();
        this.activity = activity;
    }
}
