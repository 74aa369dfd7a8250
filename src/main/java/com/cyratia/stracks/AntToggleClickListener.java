/*
 * Handles a click on one of the ANT+ sensor toggles, chosen by kind, by stepping that sensor
 * through its connection states in the shared config. Each branch first cancels the timer. It then
 * either reports that ANT is unavailable, or disables the clicked view and sends a start, stop or
 * disconnect command or opens a device chooser. The four branches are identical apart from which
 * state, device list and stored device they read.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.TextView;

import java.util.Timer;

final class AntToggleClickListener implements View.OnClickListener
{
   final sTracksConfig config;
   final Timer  timer;
   final int    kind;
   final TextView textView;

   @Override
   public final void onClick(View view)
   {
      // kind selects the sensor: 0 is heart rate, 1 power, 2 cadence, and any other value
      // temperature.
      switch (kind)
      {
         case 2:
            // The timer is cancelled before anything else, so it stops even when ANT is
            // unavailable.
            timer.cancel();
            // An antState of 0 ends the click with a report, and the view is left enabled.
            if (config.antState == 0) config.reportNoAnt();
            else
            {
               // The view is disabled and made unclickable so a second tap cannot send another
               // command; nothing in this listener turns it back on.
               view.setEnabled(false);
               view.setClickable(false);

               // cadenceState 0 starts a search. State 1 stops the search when no devices were
               // found, or else offers the found ones for choosing. State 2 drops the connected
               // device. Any other value sends nothing.
               switch (config.cadenceState)
               {
                  case 0:
                     config.sendAntCommand("ant_start", "cadence", null);
                     break;
                  case 1:
                     if (config.cadenceDevices.size() == 0) config.sendAntCommand("ant_stop", "cadence", null);
                     else config.chooseAntDevice("cadence", textView, config.cadenceDevices);
                     break;
                  case 2:
                     // The address is copied before the field is cleared, since the disconnect
                     // command still needs it, and the emptied device is saved before the command
                     // goes out.
                     String antAddress = config.cadenceDevice;
                     config.cadenceDevice = "";
                     config.saveConfig(true);
                     config.sendAntCommand("ant_disconnect", "cadence", antAddress);
                     break;
               }
            }
            break;
         case 1:
            timer.cancel();
            if (config.antState == 0) config.reportNoAnt();
            else
            {
               view.setEnabled(false);
               view.setClickable(false);

               switch (config.powerState)
               {
                  case 0:
                     config.sendAntCommand("ant_start", "power", null);
                     break;
                  case 1:
                     if (config.powerDevices.size() == 0) config.sendAntCommand("ant_stop", "power", null);
                     else config.chooseAntDevice("power", textView, config.powerDevices);
                     break;
                  case 2:
                     String antAddress = config.powerDevice;
                     config.powerDevice = "";
                     config.saveConfig(true);
                     config.sendAntCommand("ant_disconnect", "power", antAddress);
                     break;
               }
            }
            break;
         case 0:
            timer.cancel();
            if (config.antState == 0) config.reportNoAnt();
            else
            {
               view.setEnabled(false);
               view.setClickable(false);

               switch (config.hrateState)
               {
                  case 0:
                     config.sendAntCommand("ant_start", "hrate", null);
                     break;
                  case 1:
                     if (config.hrateDevices.size() == 0) config.sendAntCommand("ant_stop", "hrate", null);
                     else config.chooseAntDevice("hrate", textView, config.hrateDevices);
                     break;
                  case 2:
                     String antAddress = config.hrateDevice;
                     config.hrateDevice = "";
                     config.saveConfig(true);
                     config.sendAntCommand("ant_disconnect", "hrate", antAddress);
                     break;
               }
            }
            break;
         default:
            timer.cancel();
            if (config.antState == 0) config.reportNoAnt();
            else
            {
               view.setEnabled(false);
               view.setClickable(false);

               switch (config.tempState)
               {
                  case 0:
                     config.sendAntCommand("ant_start", "temp", null);
                     break;
                  case 1:
                     if (config.tempDevices.size() == 0) config.sendAntCommand("ant_stop", "temp", null);
                     else config.chooseAntDevice("temp", textView, config.tempDevices);
                     break;
                  case 2:
                     String antAddress = config.tempDevice;
                     config.tempDevice = "";
                     config.saveConfig(true);
                     config.sendAntCommand("ant_disconnect", "temp", antAddress);
                     break;
               }
            }
            break;
      }
   }

   AntToggleClickListener(sTracksConfig config, Timer timer, TextView textView, int kind)
   {
      this.kind = kind;
      this.config = config;
      this.timer = timer;
      this.textView = textView;
   }
}
