package com.cyratia.stracks;

import dialogs.MessageDialog;

/**
 * Posted from a worker thread to act on the UI thread. Kinds 1 and 5 show a dialog built on the
 * worker; kind 2 shows the Strava athlete name that WorkTask 4 read into names[0] and names[1].
 */
final class PostShowDialogRunner implements Runnable
{
   final Object owner;
   final Object payload;
   final int kind;

   @Override
   public final void run()
   {
      switch (kind)
      {
         case 2:
         {
            sTracksConfig config = (sTracksConfig) ((WorkTask) owner).target;
            String names[] = (String[]) payload;
            boolean loggedIn = !config.stravaAccessToken.equals("");
            config.stravaAthleteView.setText((names[0] + " " + names[1]).trim());
            config.stravaStatusView.setText(loggedIn ? config.loggedInText : config.notLoggedInText);
            config.stravaLoginButton.setText(loggedIn ? config.logoutText : config.loginText);
            break;
         }
         default:
            ((MessageDialog) payload).display();
            break;
      }
   }

   PostShowDialogRunner(WorkTask task, String names[], int kind)
   {
      this.owner = task;
      this.payload = names;
      this.kind = kind;
   }

   PostShowDialogRunner(sTracksAccount account, MessageDialog dialog, int kind)
   {
      this.owner = account;
      this.payload = dialog;
      this.kind = kind;
   }
}
