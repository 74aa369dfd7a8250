/*
 * One receiver class handles three broadcasts, chosen by type. Type 0 turns battery extras into
 * DataService.batteryLevel. Type 1 turns connectivity changes into the wifi, mobile and network
 * flags, sending a network update only on change. Any other type copies a track update intent into
 * ProviderService fields and sends vibrate messages as ascent or distance pass their next step.
 * The service must be a DataService for 0 and 1 and a ProviderService otherwise.
 */
package com.cyratia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Objects;

final class UpdateReceiver extends BroadcastReceiver {
   public final int type;
   final Service service;

   UpdateReceiver(Service service, int type) {
      this.type = type;
      this.service = service;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      switch(this.type) {
      case 0:
         int level = intent.getIntExtra("level", -1);
         int scale = intent.getIntExtra("scale", -1);
         // Example: level 45 and scale 100 give 0.45. Missing extras default to -1, so a negative
         // level or a scale of zero or less stores -1.
         if ((float)level >= 0.0F && (float)scale > 0.0F) {
            DataService dataService = (DataService)this.service;
            dataService.batteryLevel = (float)level / (float)scale;
         } else {
            ((DataService)this.service).batteryLevel = -1.0F;
         }
         break;
      case 1:
         ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
         boolean wifi;
         boolean mobile;
         // From API 29 the active network's transports are read, and both can be true at once.
         // Older releases check the NetworkInfo type, so at most one flag is true.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
               wifi = false;
               mobile = false;
            } else {
               NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
               if (capabilities == null) {
                  mobile = false;
                  wifi = false;
               } else {
                  wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                  mobile = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
               }
            }
         } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
               mobile = false;
               wifi = false;
            } else {
               boolean isWifi;
               if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                  isWifi = true;
               } else {
                  isWifi = false;
               }

               if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                  mobile = true;
               } else {
                  mobile = false;
               }

               wifi = isWifi;
            }
         }

         // Each flag is updated and broadcast only when it changes, so repeated broadcasts with
         // the same state send nothing.
         if (wifi != ((DataService)this.service).wifiAvailable) {
            String wifiStatus;
            if (wifi) {
               wifiStatus = "available";
            } else {
               wifiStatus = "unavailable";
            }

            ((DataService)this.service).wifiAvailable = wifi;
            ((DataService)this.service).sendSensorUpdate("network", "", wifiStatus, "wifi");
         }

         if (mobile != ((DataService)this.service).mobileAvailable) {
            String mobileStatus;
            if (mobile) {
               mobileStatus = "available";
            } else {
               mobileStatus = "unavailable";
            }

            ((DataService)this.service).mobileAvailable = mobile;
            ((DataService)this.service).sendSensorUpdate("network", "", mobileStatus, "mobile");
         }

         // networkAvailable is true when either wifi or mobile is available.
         DataService dataService = (DataService)this.service;
         boolean available;
         if (!dataService.wifiAvailable && !dataService.mobileAvailable) {
            available = false;
         } else {
            available = true;
         }

         dataService.networkAvailable = available;
         break;
      default:
         if (intent.getAction().equals("STRACKS_UPDATE_PROVIDER")) {
            ((ProviderService)this.service).trackState = intent.getStringExtra("state");
            ((ProviderService)this.service).trackName = intent.getStringExtra("name");
            ((ProviderService)this.service).totalTimeMs = intent.getLongExtra("time", 0L);
            ((ProviderService)this.service).movingTimeMs = ((ProviderService)this.service).totalTimeMs - intent.getLongExtra("break", 0L);
            ((ProviderService)this.service).distance = (float)intent.getDoubleExtra("dist", 0.0);
            ProviderService provider = (ProviderService)this.service;
            intent.getDoubleExtra("alt", 0.0);
            Objects.requireNonNull(provider);
            ((ProviderService)this.service).ascent = (int)intent.getDoubleExtra("asc", 0.0);
            ((ProviderService)this.service).heartRate = intent.getIntExtra("hrt", -1);
            ((ProviderService)this.service).maxHeartRate = intent.getIntExtra("hrtmax", -1);
            provider = (ProviderService)this.service;
            intent.getIntExtra("pwr", 0);
            Objects.requireNonNull(provider);
            provider = (ProviderService)this.service;
            intent.getFloatExtra("spd", 0.0F);
            Objects.requireNonNull(provider);
            provider = (ProviderService)this.service;
            // Speed is distance*3600 divided by total time in ms, using total rather than moving
            // time. For example, 10 over 3600000 gives 0.01, and zero time gives 0 instead of
            // dividing.
            long totalTime = provider.totalTimeMs;
            float speed;
            if (totalTime > 0L) {
               speed = (float)totalTime;
               speed = provider.distance * 3600.0F / speed;
            } else {
               speed = 0.0F;
            }

            provider.speed = speed;
            // courseLength is -1 when the extra is absent.
            provider.courseLength = intent.getDoubleExtra("crs_dst", -1.0);
            provider = (ProviderService)this.service;
            intent.getDoubleExtra("crs_asc", 0.0);
            Objects.requireNonNull(provider);
            ((ProviderService)this.service).distanceToCourse = intent.getDoubleExtra("crs_closest_dst", 0.0);
            ((ProviderService)this.service).onCourse = intent.getBooleanExtra("crs_on_track", true);
            provider = (ProviderService)this.service;
            // vibrate once each time the ascent passes the next step
            if (provider.ascent > provider.ascentMark + provider.ascentStep) {
               // The mark advances in whole steps until ascent is no more than one step above it,
               // so crossing several steps still vibrates once. For example, mark 0, step 100 and
               // ascent 250 leave the mark at 200.
               for(provider = (ProviderService)this.service; provider.ascent > provider.ascentMark + provider.ascentStep; provider.ascentMark += provider.ascentStep) {
               }

               provider.sendMessage("vibrate 150 100 150");
            }

            provider = (ProviderService)this.service;
            // vibrate once each time the distance passes the next step
            if (provider.distance > (float)(provider.distanceMark + provider.distanceStep)) {
               // Same stepping for distance, compared as float. For example, mark 0, step 1000 and
               // distance 2500 leave the mark at 2000 and send one vibrate message.
               for(provider = (ProviderService)this.service; provider.distance > (float)(provider.distanceMark + provider.distanceStep); provider.distanceMark += provider.distanceStep) {
               }

               provider.sendMessage("vibrate 150 100 150 100 150");
            }
         }
      }

   }
}
