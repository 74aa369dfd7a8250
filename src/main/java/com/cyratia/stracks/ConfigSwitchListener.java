package com.cyratia.stracks;

import android.widget.CompoundButton;

/**
 * Live tracking switch of the Accounts dialog: the setting follows the box and is saved. kind is
 * not stored or used.
 */
final class ConfigSwitchListener implements CompoundButton.OnCheckedChangeListener
{
   final sTracksInit init;

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean checked)
   {
      init.liveTracking = checked;
      init.saveConfig(true);
   }

   ConfigSwitchListener(sTracksInit init, int kind)
   {
      this.init = init;
   }
}
