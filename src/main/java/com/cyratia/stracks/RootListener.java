package com.cyratia.stracks;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Dialog button of the activity root: kind 15, the OK of the power-save warning, opens the
 * system's battery saver settings. WorkTask 6 and 7 take the root from it.
 */
final class RootListener implements DialogInterface.OnClickListener
{
   final sTracksInit root;

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      root.startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
   }

   RootListener(sTracksInit root, int kind)
   {
      this.root = root;
   }
}
