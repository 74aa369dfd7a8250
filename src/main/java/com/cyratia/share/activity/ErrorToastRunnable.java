/*
 * Defers a toast: the context, text and duration are stored, and the toast is built and shown only
 * when run is called.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.widget.Toast;

// duration: Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
final class ErrorToastRunnable implements Runnable
{
    final Context context;
    final String text;
    final int duration;

    public void run()
    {
        Toast.makeText(context, text, duration).show();
    }

    ErrorToastRunnable(Context context, String text, int duration)
    {
        this.context = context;
        this.text = text;
        this.duration = duration;
    }
}
