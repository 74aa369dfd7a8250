/*
 * Started by WebViewClientImpl when a page finishes loading. From the worker it hands a type 4
 * ScrollRunnable to the activity's UI thread.
 */
package com.cyratia.share.activity;

import task.WorkerTask;

final class PageFinishedTask extends WorkerTask
{
    final WebViewClientImpl client;

    @Override
    public void doWork()
    {
        client.activity.runOnUiThread(new ScrollRunnable(this, 4));
    }

    PageFinishedTask(WebViewClientImpl client)
    {
        super();
        this.client = client;
    }
}
