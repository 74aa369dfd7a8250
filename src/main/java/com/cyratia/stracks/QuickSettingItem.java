package com.cyratia.stracks;

import android.view.WindowManager;

/**
 * One row of the quick settings: id 0 screen on, 1 show over the lock screen, 2 full screen,
 * 3 keep alive, 4 auto pause, 5 speech, 6 notification, 7 vibration, 8 Bluetooth, 9 network,
 * 10 auto start.
 */
final class QuickSettingItem extends NamedItem
{
   final sTracksInit init;
   final int id;

   QuickSettingItem(sTracksInit init, String label, int id)
   {
      super(label);
      this.init = init;
      this.id = id;
   }

   final boolean isOn()
   {
      switch (id)
      {
         case 0:  return init.keepScreenOn;
         case 1:  return init.lockScreen;
         case 2:  return init.fullScreen;
         case 3:  return init.keepAlive;
         case 4:  return init.autoPause;
         case 5:  return init.speechOutput;
         case 6:  return init.showNotification;
         case 7:  return init.vibration;
         case 8:  return init.useBluetooth;
         case 9:  return init.useNetwork;
         default: return init.autoStart;
      }
   }

   /** Flips the setting, applies the window flag of ids 0 to 2 and saves the config. */
   final void toggle()
   {
      boolean on = !isOn();
      switch (id)
      {
         case 0:  init.keepScreenOn = on; break;
         case 1:  init.lockScreen = on; break;
         case 2:  init.fullScreen = on; break;
         case 3:  init.keepAlive = on; break;
         case 4:  init.autoPause = on; break;
         case 5:  init.speechOutput = on; break;
         case 6:  init.showNotification = on; break;
         case 7:  init.vibration = on; break;
         case 8:  init.useBluetooth = on; break;
         case 9:  init.useNetwork = on; break;
         default: init.autoStart = on; break;
      }
      if (id <= 2)
      {
         int flag = (id == 0) ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                  : (id == 1) ? WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  : WindowManager.LayoutParams.FLAG_FULLSCREEN;
         if (on) init.getWindow().addFlags(flag);
         else init.getWindow().clearFlags(flag);
      }
      init.saveConfig(true);
   }
}
