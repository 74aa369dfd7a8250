package com.cyratia.stracks;

import android.content.DialogInterface;
import android.hardware.Sensor;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import dialogs.MessageDialog;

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

   /** One box per sensor type 1 to 19 that the device has, with its fastest rate (minimum delay, us). */
   static void show(sTracksInit activity)
   {
      MessageDialog dialog = new MessageDialog(activity, "Sample Rates");
      LinearLayout box = new LinearLayout(activity);
      box.setOrientation(LinearLayout.VERTICAL);
      CheckBox boxes[] = new CheckBox[19];
      long values[] = new long[19];
      for (Sensor sensor : activity.sensorManager.getSensorList(Sensor.TYPE_ALL))
      {
         int i = sensor.getType() - 1;
         if (i < 0 || i > 18 || boxes[i] != null) continue;
         boxes[i] = activity.checkBox(box, sensor.getName(), false);
         values[i] = sensor.getMinDelay();
      }
      dialog.setPositiveButton(activity.okText, new DialogHolder(activity, boxes, values));
      activity.show(dialog, box);
   }
}
