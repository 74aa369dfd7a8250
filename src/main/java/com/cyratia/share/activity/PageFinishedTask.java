package com.cyratia.share.activity;

import tasks.BackgroundTask2;

/**
 * Runs after each page load and hands work back through runOnUiThread.
 */
final class PageFinishedTask extends BackgroundTask2
{
    final WebViewClientImpl client;

    @Override
    public void doInBackground()
    {
        client.activity.runOnUiThread(new ScrollRunnable(this, 4));
    }

    PageFinishedTask(WebViewClientImpl client)
    {
        super();
        this.client = client;
    }
}
