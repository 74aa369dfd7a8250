/*
 * Mode 0 shares the viewer's current text as plain text, with the activity title as subject. Any
 * other mode reloads the text, from logcat when filePath is "log" and from the file otherwise,
 * then posts a ScrollRunnable with mode 3.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

// mode 0 exports the shown text, mode 1 reloads it
final class ViewerButtonListener implements View.OnClickListener
{
    public final int mode;
    final FileViewerActivity activity;

    public void onClick(View view)
    {
        if (mode == 0)
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getTitle().toString());
            // the scroll view holds the text view
            intent.putExtra(Intent.EXTRA_TEXT, ((TextView)activity.scrollView.getChildAt(0)).getText().toString());
            activity.startActivity(Intent.createChooser(intent, "Export"));
            return;
        }
        // The path "log" selects logcat output instead of a file on disk.
        if (activity.filePath.equals("log"))
            activity.loadLogcat();
        else
            activity.loadFile();
        // Posting runs the scroll after onClick returns, once the reloaded text has been set.
        activity.scrollView.post(new ScrollRunnable(this, 3));
    }

    ViewerButtonListener(FileViewerActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }
}
