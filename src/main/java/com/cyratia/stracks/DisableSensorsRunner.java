package com.cyratia.stracks;

/**
 * Runs on the UI thread for WorkTask 5: kind 0 takes the activity's compass listener off its
 * sensors while new sample rates are applied, any other kind registers it again at its rate.
 */
final class DisableSensorsRunner implements Runnable
{
   final WorkTask task;
   final int kind;

   @Override
   public final void run()
   {
      sTracksInit init = ((DialogHolder) task.target).activity;
      if (kind == 0)
         init.sensorManager.unregisterListener(init.sensorListener);
      else if (init.orientationSensor != null)
         init.sensorManager.registerListener(init.sensorListener, init.orientationSensor,
                                             init.mainView.rate(init.orientationSensor));
   }

   DisableSensorsRunner(WorkTask task, int kind)
   {
      this.task = task;
      this.kind = kind;
   }
}
