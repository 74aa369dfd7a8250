/*
 * Handles a click on the crash report screen: mode 0 only closes the activity, and any other mode
 * first starts the activity's stored intent and then closes it.
 */
package com.cyratia.share.activity;

import android.view.View;

final class CrashReportClickListener implements View.OnClickListener
{
    public final int mode;
    final CrashReportActivity activity;

    public void onClick(View view)
    {
        switch(mode)
        {
        default:
            break;

        case 0:
            activity.finish();
            return;
        }
        activity.startActivity(activity.intent);
        activity.finish();
    }

    public CrashReportClickListener(CrashReportActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }
}
