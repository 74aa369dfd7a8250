/*
 * Turns sensor events into a compass heading on the init object, updating the compass view and, in
 * rotation mode 2, rotating the main view. Kind 0 takes the heading straight from the first event
 * value. Any other kind fuses filtered accelerometer and magnetometer readings.
 */
package com.cyratia.stracks;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class SensorListener implements SensorEventListener
{
   final sTracksInit init;
   public final int kind;

   @Override
   public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

   @Override
   public final void onSensorChanged(SensorEvent event)
   {
      switch (kind)
      {
         case 0:
            init.heading = event.values[0];
            if (init.compassView != null) init.updateCompass();
            if (init.rotationMode == 2) init.mainView.setRotation(init.heading);
            break;
         default:
         if (event.sensor.getType() == Sensor.TYPE_LIGHT)
         {
            // light readings are currently not used
            float light = event.values[0];
         }

         if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
         {
            // Each axis moves halfway to the new reading, which smooths noise: a stored 9.0 and a
            // reading of 9.8 give 9.4.
            for (int i=0; i<3; i++)
               init.gravity[i] = 0.5f*init.gravity[i] + 0.5f*event.values[i];
         }

         if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
         {
            for (int i=0; i<3; i++)
               init.geomagnetic[i] = 0.5f*init.geomagnetic[i] + 0.5f*event.values[i];

            float rot[] = new float[9];
            // The rotation matrix and azimuth are rebuilt from the filtered gravity and field only
            // on magnetometer events, so accelerometer events just feed the filter.
            SensorManager.getRotationMatrix(rot, null, init.gravity, init.geomagnetic);
            float orientation[] = new float[3];
            SensorManager.getOrientation(rot, orientation);
            double azimuth = orientation[0];

            // Averaging sine and cosine instead of angles avoids the jump at north. Averaging 359
            // and 1 degree directly gives 180, while through sine and cosine it gives 0.
            init.headingSin = ((0.5*init.headingSin) + (0.5*Math.sin(azimuth)));
            init.headingCos = ((0.5*init.headingCos) + (0.5*Math.cos(azimuth)));
            float degree = (float) Math.toDegrees(Math.atan2(init.headingSin , init.headingCos));
            // atan2 returns -180 to 180 degrees, so negatives are shifted up: -90 becomes 270.
            init.heading = (((degree < 0) ? degree + 360 : degree));

            if (init.compassView != null) init.updateCompass();
            if (init.rotationMode == 2) init.mainView.setRotation(init.heading);
         }
         break;
      }
   }

   SensorListener(sTracksInit init, int kind)
   {
      this.kind = kind;
      this.init = init;
   }
}
