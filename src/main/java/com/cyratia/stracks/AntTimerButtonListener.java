package com.cyratia.stracks;

import android.view.View;

import java.util.Timer;

/**
 * Power sensor buttons of the ANT+ dialog: kind 0 calibrates, kind 1 sets the offset. Like the
 * search buttons, a click cancels the dialog's timer and disables the button until the service
 * answers.
 */
final class AntTimerButtonListener implements View.OnClickListener
{
   final sTracksInit init;
   final Timer timer;
   final int kind;

   @Override
   public final void onClick(View view)
   {
      timer.cancel();
      if (init.antState == 0)
      {
         init.reportNoAnt();
         return;
      }
      view.setEnabled(false);
      init.sendAntCommand(kind == 0 ? "ant_calibrate" : "ant_offset", "power", init.powerDevice);
   }

   AntTimerButtonListener(sTracksInit init, Timer timer, int kind)
   {
      this.init = init;
      this.timer = timer;
      this.kind = kind;
   }
}
