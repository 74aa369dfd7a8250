package com.cyratia.stracks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the service's broadcasts for the activity: track points, device messages, the ride's
 * times, the service's own stop, and the watch's track command, whose "value" START starts a track
 * under the watch's "name" (ActionRunnable 9).
 */
final class TrackReceiver extends BroadcastReceiver
{
   final sTracksInit activity;

   @Override
   public final void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("STRACKS_UPDATE_TRACKPOINT".equals(action))
         activity.onTrackPoint(intent);
      else if ("STRACKS_UPDATE_DEVICE_MESSAGE".equals(action))
         activity.onDeviceMessage(intent);
      else if ("STRACKS_UPDATE_PROVIDER".equals(action))
      {
         // the running ride's time and break time, kept by the service
         activity.rideTime = intent.getLongExtra("time", 0L);
         activity.breakTime = intent.getLongExtra("break", 0L);
      }
      else if ("STRACKS_SERVICE_STOP_SELF".equals(action))
      {
         // the service may still be listed as running while it stops
         activity.isRecording = false;
         activity.updateServiceState();
      }
      else if ("sTracks_Provider_Track_Cmd".equals(action)
               && "START".equalsIgnoreCase(intent.getStringExtra("value")))
      {
         // the ride keeps the watch's name
         activity.watchTrackName = intent.getStringExtra("name");
         activity.handler.post(new ActionRunnable(new ParamHolder(this), 9));
      }
   }

   TrackReceiver(sTracksInit activity)
   {
      this.activity = activity;
   }
}
