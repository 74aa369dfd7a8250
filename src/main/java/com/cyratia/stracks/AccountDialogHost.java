package com.cyratia.stracks;

/**
 * Pairs an owner with the dialog it shows, for ActionRunnable: kind 3 takes a DialogHolder and a
 * DialogInterface, kind 13 an sTracksTrack and an InfoDialog.
 */
final class AccountDialogHost
{
   final Object host;
   final Object dialog;

   AccountDialogHost(Object host, Object dialog)
   {
      this.host = host;
      this.dialog = dialog;
   }
}
