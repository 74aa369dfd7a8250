package com.cyratia.stracks;

import android.content.DialogInterface;
import android.widget.CheckBox;

/**
 * OK listener of the sensor sample-rate dialog: checkBoxes[i] chooses whether values[i] is applied
 * to sensor i, which WorkTask 5 does off the UI thread. account is the same activity, as
 * ActionRunnable 3 reads it; after a login it holds the account alone.
 */
final class DialogHolder implements DialogInterface.OnClickListener
{
   final Object account;
   final sTracksInit activity;
   final Object checkBoxes;
   final Object values;

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      new WorkTask(this, 5).start();
   }

   DialogHolder(sTracksAccount account)
   {
      this.account = account;
      this.activity = null;
      this.checkBoxes = null;
      this.values = null;
   }

   DialogHolder(sTracksInit activity, CheckBox checkBoxes[], long values[])
   {
      this.account = activity;
      this.activity = activity;
      this.checkBoxes = checkBoxes;
      this.values = values;
   }
}
