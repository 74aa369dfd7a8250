package com.cyratia.stracks;

/**
 * Connects the recording to the external device whose address the settings hold: the service
 * is started with "connect" and that address.
 */
final class RecordingController
{
   final sTracksInit init;

   final void connectDevice()
   {
      init.log("connect device: " + init.deviceAddress);
      init.sendServiceCommand("connect", init.deviceAddress, "");
   }

   RecordingController(sTracksInit init)
   {
      this.init = init;
   }
}
