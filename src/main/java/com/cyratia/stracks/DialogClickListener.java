/*
 * Handles the confirm button of several sTracksDialog dialogs, choosing the action by kind. Kind 0
 * stores ANT settings, kind 1 stores location source and filter settings, kind 2 starts GPS
 * playback by sending a play intent to GpsService, and any other kind creates a waypoint from
 * typed coordinates. The four widget fields and payload are typed loosely and cast per kind, so
 * each dialog must pass widgets in the order its branch reads them. Config kinds save the settings
 * and refresh the view; the waypoint kind writes a file, may upload it, and redraws the map.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyratia.service.GpsService;

import dialogs.InfoDialog;
import geo.Waypoint;
import client.ServerRequest;
import util.StringUtil;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

final class DialogClickListener implements DialogInterface.OnClickListener {

   /**
    * 0 is ANT settings, 1 location settings and 2 playback; any other value creates a waypoint.
    */
   public final int kind;

   final sTracksDialog dialog;

   final TextView primary;
   final TextView secondary;
   final TextView tertiary;
   final View quaternary;

   /**
    * Cast per kind: a SeekBar for kind 0, a RadioGroup for kind 1, the file name String for kind 2
    * and an InfoDialog for waypoints.
    */
   final Object payload;

   public DialogClickListener (sTracksDialog dialog,
                        TextView primary, TextView secondary,
                        TextView tertiary, View quaternary, Object payload,
                        int kind) {
      this.kind = kind;

      this.dialog     = dialog;
      this.primary    = primary;
      this.secondary  = secondary;
      this.tertiary   = tertiary;
      this.quaternary = quaternary;
      this.payload    = payload;
   }

   /**
    * Always builds kind 2: the check box is the skip flag, the three edit texts give speed,
    * accuracy and start, and payload is the file name.
    */
   public DialogClickListener (final sTracksDialog dialog,
                        EditText secondary, EditText tertiary,
                        EditText quaternary, final CheckBox primary,
                        final String payload) {
      this.kind = 2;

      this.dialog     = dialog;
      this.primary    = primary;
      this.secondary  = secondary;
      this.tertiary   = tertiary;
      this.quaternary = quaternary;
      this.payload    = payload;
   }

   @Override
   public final void onClick (DialogInterface dialogInterface, int which) {
      switch (kind) {
         case 0:
            sTracksConfig config = (sTracksConfig) dialog;
            // The reset command is sent with the stored antResetHrv value before any widget values
            // are read.
            config.sendCommand("ant_reset_hrv", config.format("%d", config.antResetHrv), null);
            config.antOptionEnabled = ((CheckBox) primary).isChecked();
            // Record mode is 0 by default, 1 if the second box is checked and 2 if the third is;
            // when both are checked the later test wins and the mode is 2.
            config.antRecordMode = 0;
            if (((CheckBox) secondary).isChecked())
               config.antRecordMode = 1;
            if (((CheckBox) tertiary).isChecked())
               config.antRecordMode = 2;
            // The two slider positions are stored unchanged as the low and high limits.
            config.antSliderLow  = ((SeekBar) quaternary).getProgress();
            config.antSliderHigh = ((SeekBar) payload)  .getProgress();

            config.saveSettings();
            config.updateView(true);
            return;

         case 1:
            config = (sTracksConfig) dialog;
            config.useExternalGps     = ((CheckBox) primary)  .isChecked();
            config.useNetworkLocation = ((CheckBox) secondary).isChecked();
            // location source: 2 = external device, 1 = network, 0 = internal gps
            if (config.externalGps != null && config.useExternalGps)
               config.locationSource = 2;
            else if (config.useNetworkLocation)
               config.locationSource = 1;
            else
               config.locationSource = 0;
            // The source is set on the control before it is selected there.
            config.sourceControl.setSource(config.locationSource, true);
            config.sourceControl.selectSource(config.locationSource);
            // The current value is passed as the fallback, so the fields keep their old values
            // when the text does not parse.
            config.minDistance = config.parseFloat(((EditText) tertiary).getText(),   config.minDistance);
            config.minAccuracy = config.parseFloat(((EditText) quaternary).getText(), config.minAccuracy);
            // radio button ids start at 3000
            int pos = ((RadioGroup) payload).getCheckedRadioButtonId() - 3000;
            // Assigns the SRTM server and logs the same value in one expression.
            config.writeLog(config.srtmServer = sTracksRoot.SRTM_SERVERS[pos]);
            // The dialog is dismissed before the settings are saved and the view refreshed.
            dialogInterface.dismiss();
            config.saveSettings();
            config.updateView(true);
            return;

         case 2:
            // The second arguments, 1.0, 5.0 and 0, are the defaults given to the parse calls for
            // speed, accuracy and start.
            float   speed   = dialog.parseFloat(  ((EditText) secondary).getText ( ),   1.0f);
            float   accuracy= dialog.parseFloat(  ((EditText) tertiary).getText  ( ),   5.0f);
            int     start   = dialog.parseInt  (  ((EditText) quaternary).getText( ),   0);
            boolean skip    =             ((CheckBox) primary).isChecked ( );
            String  filename=             (String)    payload;
            dialog.log("play: file = " + filename + "  speed = " + speed);
            // GpsService reads each value from the intent under the string keys set here, with cmd
            // set to play.
            Intent intent = new Intent(dialog.appContext, GpsService.class);
            intent.putExtra("cmd", "play");
            intent.putExtra("skip", skip);
            intent.putExtra("file", filename);
            intent.putExtra("speed", speed);
            intent.putExtra("start", start);
            intent.putExtra("accuracy", accuracy);
            dialog.startService(intent);
            return;

         default:
            String name = ((EditText) primary)  .getText().toString();
            // Longitude comes from the second field and latitude from the third, the reverse of
            // the order in the Location setters below.
            double lon  = dialog.parseFloat(   ((EditText) secondary). getText( ), 0.0f);
            double lat  = dialog.parseFloat(   ((EditText) tertiary).  getText( ), 0.0f);
            double alt  = dialog.parseFloat(   ((EditText) quaternary).getText( ), 0.0f);
            // An altitude of zero or less, including the 0.0 default for unparsable input, shows a
            // toast and stops before anything is written.
            if (alt <= 0.0) {
               dialog.showToast("Bitte eine Höhe angeben.");
               return;
            }

            // The Location only carries the typed values; its provider name is set to gps.
            Location loc = new Location("gps");
            loc.setLatitude (lat);
            loc.setLongitude(lon);
            loc.setAltitude (alt);

            // Date and time are taken from the same instant, so both strings describe one moment.
            Date time = new GregorianCalendar().getTime();
            String date  = StringUtil.formatDate("yyyy-MM-dd", time);
            String clock = StringUtil.formatDate("HH:mm:ss", time);
            Waypoint wpt = new Waypoint(name, date, clock, loc.getLongitude(),
                                        loc.getLatitude(), loc.getAltitude());

            // The waypoint file is named after the waypoint, so the name Home becomes Home.wpt.
            File wpfile = new File(dialog.waypointDir, name + ".wpt");
            wpt.write(wpfile);
            // The file is uploaded only when a user name is set, as an UploadTask of kind 1 using
            // the stored server settings.
            if (! dialog.userName.equals("")) {
               ServerRequest req = new ServerRequest
                  (dialog, dialog.uploadUrl);
               req.setHost     (dialog.serverHost);
               req.setPort         (9667);
               req.setPath (dialog.serverPath);
               req.setUser (dialog.userName);
               req.setPassword (dialog.password);
               UploadTask task = new UploadTask(dialog, req, wpfile, 1);
               task.execute( );
            }

            // A waypoint named exactly Home replaces the home location instead of being added as a
            // waypoint marker.
            if (name.equals("Home")) {
               dialog.homeLocation = loc;
               dialog.trackOverlay.setHome(loc);
            } else
               dialog.trackOverlay.addWaypoint(wpt.getLongitude(), wpt.getLatitude(), true);
            // The map is redrawn before the info dialog passed as payload is closed.
            dialog.mapView.postInvalidate();
            ((InfoDialog) payload).close();
            return;
      }
   }
}
// class DialogClickListener
