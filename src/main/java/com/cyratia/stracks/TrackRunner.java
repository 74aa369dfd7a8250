package com.cyratia.stracks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the service's broadcasts for the activity: track points, device messages, the
 * service's own stop, and the watch's track command, whose "value" START starts a track
 * (ActionRunnable 9).
 */
final class TrackRunner extends BroadcastReceiver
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
      else if ("STRACKS_SERVICE_STOP_SELF".equals(action))
      {
         // the service may still be listed as running while it stops
         activity.isRecording = false;
         activity.updateServiceState();
      }
      else if ("sTracks_Provider_Track_Cmd".equals(action)
               && "START".equalsIgnoreCase(intent.getStringExtra("value")))
         activity.handler.post(new ActionRunnable(new ParamHolder(this), 9));
   }

   TrackRunner(sTracksInit activity)
   {
      this.activity = activity;
   }
}
