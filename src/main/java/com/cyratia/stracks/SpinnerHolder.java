package com.cyratia.stracks;

import android.widget.Spinner;

/**
 * Carries a spinner to ActionRunnable kind 6, which selects its current row again.
 */
final class SpinnerHolder
{
   final Object spinner;

   SpinnerHolder(Spinner spinner)
   {
      this.spinner = spinner;
   }
}
