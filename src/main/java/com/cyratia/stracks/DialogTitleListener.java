package com.cyratia.stracks;

import android.view.View;

import dialogs.MessageDialog;

/**
 * Title button of the quick settings (kind 1) and Accounts (kind 0) dialogs: it closes the dialog.
 * kind is not stored or used.
 */
final class DialogTitleListener implements View.OnClickListener
{
   final MessageDialog dialog;

   @Override
   public final void onClick(View view)
   {
      dialog.close();
   }

   DialogTitleListener(MessageDialog dialog, int kind)
   {
      this.dialog = dialog;
   }
}
