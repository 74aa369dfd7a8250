package com.cyratia.stracks;

import android.content.DialogInterface;

/**
 * Dismiss listener of the ANT+ dialog: it is no longer open, so a new tap may open it again.
 */
final class AntDialogCloseListener implements DialogInterface.OnDismissListener
{
   final sTracksInit init;

   @Override
   public final void onDismiss(DialogInterface dialog)
   {
      init.antDialogView = null;
   }

   AntDialogCloseListener(sTracksInit init)
   {
      this.init = init;
   }
}
