package com.cyratia.stracks;

import android.content.DialogInterface;

/**
 * Cancel action of the password dialog: the dialog goes away and nothing is sent.
 */
final class DialogButtonListener implements DialogInterface.OnCancelListener
{
   @Override
   public final void onCancel(DialogInterface dialog)
   {
      dialog.dismiss();
   }

   /** kind is not stored or used. */
   DialogButtonListener(int kind)
   {
   }
}
