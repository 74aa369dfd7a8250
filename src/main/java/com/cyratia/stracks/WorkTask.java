/*
 * Runs one of several background jobs on its own thread, chosen by mode, each casting the shared
 * target to the type that mode expects; a target of another type makes the cast throw. Jobs that
 * touch the UI do so by posting runnables to a handler or through runOnUiThread. Several modes
 * sleep first so the follow-up runs after a delay, and an interrupt just ends the sleep early. The
 * caller must start the thread, because the constructor only stores mode and target.
 */
package com.cyratia.stracks;

import android.content.Context;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.EditText;

import client.ServerRequest;
import dialogs.MessageDialog;
import files.FileScanner;

final class WorkTask extends Thread
{
   final Object target;
   public final int mode;

   @Override
   public final void run()
   {
      switch (mode)
      {
         // Mode 0 is started by CellPickListener after a pick: a one-second pause, then
         // ActionRunnable 0 posted to the grid picker's handler.
         case 0:
            try { Thread.sleep(1000); }
            catch (InterruptedException e) { }
            ((CellPickListener) target).owner.handler.post(new ActionRunnable(this, 0));
            break;
         // Mode 1 is started by DialogCancelListener kind 0, whose target must be a GridPicker;
         // after one second ActionRunnable 1 is posted to its handler.
         case 1:
            try { Thread.sleep(1000); }
            catch (InterruptedException e) { }
            ((GridPicker) ((DialogCancelListener) target).target).handler.post(new ActionRunnable(this, 1));
            break;
         case 2:
            {
            // Only a result of 0 closes the request and shows the account's done text; any other
            // result is passed over without a message.
            int result = ((ServerRequest) ((DialogActionListener) target).payload).send();
            if (result == 0)
            {
               ((ServerRequest) ((DialogActionListener) target).payload).close();
               sTracksAccount account = (sTracksAccount) ((DialogActionListener) target).dialog;
               account.showText(account.doneText);
            }
            }
            break;
         case 3:
            {
            // The entry is trimmed and lowercased before use, and a blank one only raises an
            // alert.
            String email = ((EditText) ((DialogActionListener) target).payload).getText().toString().trim().toLowerCase();
            String text;
            sTracksAccount account = (sTracksAccount) ((DialogActionListener) target).dialog;
            if (email.equals("")) account.showAlert(account.noEmailText);
            else
            {
               // The password request goes to the account's server on port 9667 with the no_check
               // option. A failed send and an empty reply are treated alike and show nothing.
               PasswordRequest request = new PasswordRequest(account, account, account.versionNumber, 0);
               request.setServer(account.serverName);
               request.setPort(9667);
               request.setDeviceId(account.deviceId);
               request.setEmail(email);
               request.setOption("no_check");
               int result = request.send();
               if (result == 0) text = request.getReply();
               else text = "";
               if (!text.equals(""))
               {
                  // The reply is placed in a confirmation dialog, in German when the account
                  // language is Deutsch and in English otherwise; OK hands the request to a
                  // DialogActionListener of kind 0.
                  MessageDialog pwDialog = new MessageDialog(account, "sTracks");
                  if (account.language.equals("Deutsch"))
                  {
                     text = "Ein neues Passwort wird an folgende Adresse gesendet:\n\n" + text + "\n" + "\n" +
                            "Bitte sobald wie moeglich durch " +
                            "ein eigenes Passwort ersetzen.\n";
                  }
                  else
                  {
                     text = "A new password will be sent by email to\n\n" + text + "\n" + "\n" +
                            "Please replace it as soon as " +
                            "possible by a new password.\n";
                  }
                  pwDialog.setMessage(text);
                  pwDialog.setPositiveButton(account.okText,
                  new DialogActionListener(account, request,  0));
                  pwDialog.setNegativeButton(account.cancelText, null);
                  pwDialog.setCancelAction(new DialogButtonListener(0));
                  // The dialog is shown through the account's handler because this code runs on
                  // the worker thread.
                  account.handler.post(new PostShowDialogRunner(account,  pwDialog,  1));
               }
            }
            }
            break;
         case 4:
            {
            // names starts as three empty strings, so the posted result is defined even without a
            // token or after a failed read.
            String names[] = { "", "", "" };

            if (((sTracksConfig) target).stravaAccessToken != null && !((sTracksConfig) target).stravaAccessToken.equals(""))
            {
               ((sTracksConfig) target).strava.readAthleteName(names);

               // A null athlete after the read means the lookup failed, and the Strava error is
               // shown. Otherwise first and last name are joined with a space and saved.
               if (((sTracksConfig) target).strava.getAthlete() == null)
               {
                  ((sTracksConfig) target).showMessageBox("Strava Error",
                  ((sTracksConfig) target).strava.getError());
               }
               else
               {
                  ((sTracksConfig) target).stravaAthleteName = names[0] + " " + names[1];
                  ((sTracksConfig) target).saveConfig(true);
               }
            }

            ((sTracksConfig) target).handler.post(new PostShowDialogRunner(this, names, 2));
            }
            break;
         // DisableSensorsRunner kind 0 is queued before any rate changes, and kind 1 only after
         // the one-second pause and the save, bracketing the whole update.
         case 5:
            ((DialogHolder) target).activity.runOnUiThread(new DisableSensorsRunner(this, 0));

            // Indices 0 through 18 are checked, 19 in all, and null boxes are skipped. Each
            // checked box applies its value as a sample rate, both through SampleRateRunner on the
            // UI thread and directly on the main view.
            for (int index = 0; index <= 18; index++)
            {
               if (((CheckBox[]) ((DialogHolder) target).checkBoxes)[index] != null &&
                  ((CheckBox[]) ((DialogHolder) target).checkBoxes)[index].isChecked())
               {
                  int sampleRate = (int) ((long[]) ((DialogHolder) target).values)[index];
                  ((DialogHolder) target).activity.runOnUiThread(new SampleRateRunner(this, sampleRate, index,  1));
                  ((DialogHolder) target).activity.mainView.setValue(index, sampleRate);
               }
            }

            try { Thread.sleep(1000); }
            catch (InterruptedException e) { }

            ((DialogHolder) target).activity.saveSettings();
            ((DialogHolder) target).activity.runOnUiThread(new DisableSensorsRunner(this, 1));
            break;
         // Mode 6 points the updater at the program folder on the stracks_devel channel, prepares
         // it, then starts the update.
         case 6:
            ((RootListener) target).root.updater.setup(((RootListener) target).root.programFolder);
            ((RootListener) target).root.updater.setChannel("stracks_devel");
            ((RootListener) target).root.updater.prepare();
            ((RootListener) target).root.updater.startUpdate(false, -1.0F);
            break;
         case 7:
            ((RootListener) target).root.openPage("Home", false);
            break;
         case 8:
            {
            boolean isConfirmed = false;

            ((sTracksInit) target).log("");
            ((sTracksInit) target).log("check_for_updates");

            ((sTracksInit) target).updater.clearParams();
            // ANT info is added only when antState is 1 and the info exists; the status message is
            // always added.
            if (((sTracksInit) target).antState == 1 && ((sTracksInit) target).antInfo != null)
            {
               ((sTracksInit) target).updater.addParam("&ant=" + ((sTracksInit) target).antInfo);
            }
            ((sTracksInit) target).updater.addParam("&msg=" + ((sTracksInit) target).statusMessage);

            float remote_version = ((sTracksInit) target).updater.getRemoteVersion();
            String remote_build_time = ((sTracksInit) target).updater.getRemoteBuildTime();

            ((sTracksInit) target).log("client_version = " + ((sTracksInit) target).versionNumber);
            ((sTracksInit) target).log("remote_version = " + remote_version);
            ((sTracksInit) target).log("");
            ((sTracksInit) target).log("local_build_time  = " + ((sTracksInit) target).buildTime);
            ((sTracksInit) target).log("remote_build_time = " + remote_build_time);
            ((sTracksInit) target).log("");

            // With updates disabled only log lines are written, and the flow goes on to the
            // start-up path below.
            if (!sTracksRoot.updatesEnabled)
            {
               ((sTracksInit) target).log("No Software Update (play version)");
               ((sTracksInit) target).log("");
            }
            else
            {
               if (sTracksRoot.developerMode)
               {
                  // In developer mode a newer build is detected by String.compareTo, which
                  // compares the build times character by character rather than as dates.
                  if (remote_build_time.compareTo(((sTracksInit) target).buildTime) > 0)
                  {
                     isConfirmed = true;
                     ((sTracksInit) target).log("developer update");

                     ((sTracksInit) target).updatePending = true;
                     ((sTracksInit) target).updater.startUpdate(true, -1.0F);
                  }
               }
               else if (remote_version > ((sTracksInit) target).versionNumber)
               {
                  // Outside developer mode the release version number decides, and the update is
                  // started with that version.
                  isConfirmed = true;
                  ((sTracksInit) target).log("update");
                  ((sTracksInit) target).updater.startUpdate(true, remote_version);
               }
            }

            // When no update was started, auto-start opens the start view. Otherwise a warning is
            // shown if the system reports power save mode, with OK handled by RootListener 15.
            if (!isConfirmed)
            {
               if (((sTracksInit) target).autoStart)
                  ((sTracksInit) target).showView(((sTracksInit) target).startView, false);
               else
               {
                  PowerManager powerManager = (PowerManager) ((sTracksInit) target).getSystemService(Context.POWER_SERVICE);
                  if (powerManager.isPowerSaveMode())
                  {
                     MessageDialog warning = new MessageDialog((sTracksInit) target, "Energiesparmodus");
                     warning.setMessage("Ein aktivierter Energiespar-\nmodus kann zu Problemen\n" +
                        "bei der Datenaufzeichnung\n" +
                        "f\u00fchren. Bitte deaktivieren\n" +
                        "Sie den Energiesparmodus\n" +
                        "in den Systemeinstellungen.\n");
                     warning.setPositiveButton(((sTracksInit) target).okText,
                     new RootListener((sTracksInit) target,  15));
                     warning.setNegativeButton(((sTracksInit) target).cancelText, null);
                     ((sTracksInit) target).handler.post(new PostShowDialogRunner((sTracksInit) target,
                     warning, 5));
                  }
               }
            }
            }
            break;
         case 9:
         {
            String prevWorkout = "";

            // Mode 9 takes the first name the scanner returns as the previous workout. A null or
            // empty result shows the scanner's error and stores an empty name.
            FileScanner scanner  = new FileScanner(((sTracksLayout) target).workoutDir);
            String prevWorkouts[] = scanner.scan();
            if (prevWorkouts != null && prevWorkouts.length != 0) prevWorkout = prevWorkouts[0];
            else ((sTracksLayout) target).showText(scanner.getError());
            ((sTracksLayout) target).prevWorkout = prevWorkout;
         }
         break;
         default:
            // Any other mode expects an sTracksTrack target and posts ActionRunnable 14 to its
            // handler after 2.5 seconds.
            try { Thread.sleep(2500); }
            catch (InterruptedException e) { }
            ((sTracksTrack) target).handler.post(new ActionRunnable(this, 14));
            break;
      }
   }

   public WorkTask(Object target, int mode)
   {
      super();
      this.mode = mode;
      this.target = target;
   }
}
