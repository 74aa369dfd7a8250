package com.cyratia.stracks;

import android.view.View;

/**
 * Kind 0, the title, opens the main menu. Kind 1, the device button, connects the external
 * device the settings name.
 */
final class ButtonClickListener implements View.OnClickListener
{
   final sTracksInit init;
   final int kind;

   @Override
   public final void onClick(View view)
   {
      if (kind == 0)
         init.showMainMenu();
      else if (init.deviceAddress.equals(""))
         init.showMessage("No device");
      else
         init.recordingController.connectDevice();
   }

   ButtonClickListener(sTracksInit init, int kind)
   {
      this.init = init;
      this.kind = kind;
   }
}
