/*
 * Clears the config's active dialog reference whenever a dialog is dismissed, which includes
 * dismissal after a cancel.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

final class ConfigDismissListener implements DialogInterface.OnDismissListener
{
   final sTracksConfig config;

   @Override
   public final void onDismiss(DialogInterface dialog)
   {
      config.activeDialog = null;
   }

   ConfigDismissListener(sTracksConfig config)
   {
      this.config = config;
   }
}
