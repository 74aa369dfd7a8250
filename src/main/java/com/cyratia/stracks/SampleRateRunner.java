package com.cyratia.stracks;

import android.widget.CheckBox;

/**
 * Runs on the UI thread for WorkTask 5 once the rate of sensor index is applied: kind 1 shows the
 * rate on that sensor's box and greys it out as done.
 */
final class SampleRateRunner implements Runnable
{
   final WorkTask task;
   final int sampleRate;
   final int index;
   final int kind;

   @Override
   public final void run()
   {
      if (kind == 1)
      {
         CheckBox box = ((CheckBox[]) ((DialogHolder) task.target).checkBoxes)[index];
         box.append("  (" + sampleRate + ")");
         box.setEnabled(false);
      }
   }

   SampleRateRunner(WorkTask task, int sampleRate, int index, int kind)
   {
      this.task = task;
      this.sampleRate = sampleRate;
      this.index = index;
      this.kind = kind;
   }
}
