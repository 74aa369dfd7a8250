package com.cyratia.stracks;

/**
 * Carries the TrackRunner to ActionRunnable kind 9, which starts a track.
 */
final class ParamHolder
{
   final Object runner;

   ParamHolder(TrackRunner runner)
   {
      this.runner = runner;
   }
}
