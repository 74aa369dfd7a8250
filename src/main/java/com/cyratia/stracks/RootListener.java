package com.cyratia.stracks;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Dialog button of the activity root. Kinds 6 (developer update) and 7 (Home page) run the
 * WorkTask of the same mode; kind 15, the OK of the power-save warning, opens the system's
 * battery saver settings.
 */
final class RootListener implements DialogInterface.OnClickListener
{
   final sTracksInit root;
   final int kind;

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      switch (kind)
      {
         case 6:
         case 7:
            new WorkTask(this, kind).start();
            break;
         default:
            root.startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
            break;
      }
   }

   RootListener(sTracksInit root, int kind)
   {
      this.root = root;
      this.kind = kind;
   }
}
