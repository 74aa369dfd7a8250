/*
 * Controls stream volume around a two-part announcement. When the first utterance starts, the
 * stream is set to speechVolume. When the second finishes, savedVolume is restored and the
 * service's engine is shut down and cleared, so a new engine is needed for the next announcement.
 * Errors are logged, and the two-argument variant also lists the engine's voices.
 */
package com.cyratia.service;

import android.media.AudioManager;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Iterator;

final class TtsProgressListener extends UtteranceProgressListener {
   final TtsController controller;

   TtsProgressListener(TtsController controller) {
      this.controller = controller;
   }

   @Override
   public final void onDone(String utteranceId) {
      // Only the second utterance ends the session; finishing the first leaves the raised volume
      // and the engine in place.
      if (utteranceId.equals("tts_text2_id")) {
         DataService service = this.controller.service;
         AudioManager audioManager = service.audioManager;
         int stream = service.audioStream;
         audioManager.setStreamVolume(stream, service.savedVolume, 0);
         this.controller.service.tts.shutdown();
         this.controller.service.tts = null;
      }

   }

   @Override
   public final void onError(String utteranceId) {
      this.controller.service.logEvent("TEXTOSPEECH ERROR: id = " + utteranceId);
   }

   @Override
   public final void onError(String utteranceId, int errorCode) {
      DataService service = this.controller.service;
      service.logEvent("");
      service.logEvent("TEXTOSPEECH ERROR: id = " + utteranceId + " code = " + errorCode);
      service.logStatus("Available Voices");
      // Each voice name from the current engine is written to the event log to help choose a
      // working voice.
      Iterator<Voice> voices = service.tts.getVoices().iterator();

      while(voices.hasNext()) {
         Voice voice = voices.next();
         String name = voice.getName();
         this.controller.service.logEvent(name);
      }

      service.logEvent("");
   }

   @Override
   public final void onStart(String utteranceId) {
      if (utteranceId.equals("tts_text1_id")) {
         DataService service = controller.service;
         AudioManager audioManager = service.audioManager;
         int stream = service.audioStream;
         audioManager.setStreamVolume(stream, controller.speechVolume, 0);
      }

   }
}
