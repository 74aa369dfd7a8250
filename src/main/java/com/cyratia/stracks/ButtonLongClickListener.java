package com.cyratia.stracks;

import android.view.View;

/**
 * Kind 0, the title, shows the app version. Kind 1, the device button, shows the external
 * device's address.
 */
final class ButtonLongClickListener implements View.OnLongClickListener
{
   final sTracksInit init;
   final int kind;

   @Override
   public final boolean onLongClick(View view)
   {
      if (kind == 0)
         init.showMessage("sTracks " + init.versionName);
      else
         init.showMessage(init.deviceAddress.equals("") ? "No device" : init.deviceAddress);
      return true;
   }

   ButtonLongClickListener(sTracksInit init, int kind)
   {
      this.init = init;
      this.kind = kind;
   }
}
