package com.cyratia.stracks;

/**
 * Carries the TrackReceiver to ActionRunnable kind 9, which starts a track.
 */
final class ParamHolder
{
   final Object receiver;

   ParamHolder(TrackReceiver receiver)
   {
      this.receiver = receiver;
   }
}
