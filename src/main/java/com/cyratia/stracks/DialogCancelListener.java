/*
 * Handles a dialog's cancel in one of two ways chosen by kind, with source and target typed by
 * that kind.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.os.CountDownTimer;

import dialogs.MessageDialog;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
   final Object source, target;
   public final int    kind;

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      switch (kind)
      {
         // Any kind but 0 expects a CountDownTimer source and an sTracksDialog target: it stops
         // the countdown and records the cancel time.
         default:
            ((CountDownTimer) source).cancel();
            ((sTracksDialog) target).cancelTime = System.currentTimeMillis();
            break;
         // Kind 0 expects a MessageDialog source and a GridPicker target, which the WorkTask
         // reaches after a one-second delay.
         case 0:
            new WorkTask(this, 1).start();
            ((MessageDialog) source).close();
            break;
      }
   }

   public DialogCancelListener(Object target, Object source, int kind)
   {
      this.kind = kind;
      this.target = target;
      this.source = source;
   }
}
