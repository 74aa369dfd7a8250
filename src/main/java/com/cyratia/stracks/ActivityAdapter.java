/*
 * Adapts an Activity to the ActivityBase type; the constructor ignores its argument and stores
 * nothing.
 */
package com.cyratia.stracks;

import android.app.Activity;

import ui.ActivityBase;

final class ActivityAdapter extends ActivityBase
{
   ActivityAdapter(Activity activity)
   {
   }
}
