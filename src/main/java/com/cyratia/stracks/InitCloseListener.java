package com.cyratia.stracks;

import android.content.DialogInterface;

/**
 * Close listener of the quick settings dialog: the dialog is no longer open, and the buttons show
 * the settings as they now stand. kind is not stored or used.
 */
final class InitCloseListener implements DialogInterface.OnDismissListener
{
   final sTracksInit init;

   @Override
   public final void onDismiss(DialogInterface dialog)
   {
      init.settingsDialog = null;
      init.updateButtons();
   }

   InitCloseListener(sTracksInit init, int kind)
   {
      this.init = init;
   }
}
