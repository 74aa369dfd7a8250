/*
 * Counts down on a dialog, showing the seconds left along with the pending info text or, on first
 * start, the welcome text. When it finishes it sends exit to the service, if this is a first start
 * with no pending info and the service is running, then finishes the dialog with RESULT_OK.
 */
package com.cyratia.stracks;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.TextView;

final class InteractionTimeoutTimer extends CountDownTimer {

   final sTracksDialog dialog;
   final TextView      label;

   @Override
   public final void onFinish ( ) {
      dialog.log("FINISH (Interaction Timeout)");

      if (  dialog.firstStart && ! dialog.infoPending
                  && dialog.serviceRunning( ) ) {
         dialog.sendCommand("exit", "", null);
      }

      dialog.setResult(Activity.RESULT_OK);
      dialog.finish();
   }

   @Override
   public final void onTick (long millisUntilFinished) {
      String s = "Die App schließt in " + millisUntilFinished/1000 + " sec.\n";
      if (  dialog.infoPending)
         s = s + "\n" + dialog.infoText;
      else if (dialog.firstStart)
         s = s + "\n" + dialog.welcomeText;
      label.setText(s);
   }

   InteractionTimeoutTimer (sTracksDialog dialog, TextView label) {
      // Runs for 15000 ms and ticks every 1000 ms, so the label starts at 14 or 15 seconds and
      // counts down.
      super(15000L, 1000L);
      this.dialog = dialog;
      this.label  = label;
   }
}
