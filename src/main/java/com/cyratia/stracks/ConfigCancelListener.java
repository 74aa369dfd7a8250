/*
 * Reacts to a config dialog being cancelled: only kind 1 does anything, clearing the pending
 * dialog, and other kinds ignore the cancel.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

final class ConfigCancelListener implements DialogInterface.OnCancelListener
{
   final sTracksConfig config;
   final int    kind;

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      switch (kind)
      {
         case 1:
            config.pendingDialog = null;
            break;
      }
   }

   public ConfigCancelListener(sTracksConfig config, int kind)
   {
      this.kind = kind;
      this.config = config;
   }
}
