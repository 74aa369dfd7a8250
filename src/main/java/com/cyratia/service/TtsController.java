package com.cyratia.service;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

/**
 * Speaks text1 and then text2 at speechVolume; TtsProgressListener raises the volume when text1
 * starts and restores it after text2.
 */
final class TtsController implements TextToSpeech.OnInitListener {
   final DataService service;
   final String text1;
   final String text2;
   final int speechVolume;

   TtsController(DataService service, String text1, String text2, int speechVolume) {
      this.service = service;
      this.text1 = text1;
      this.text2 = text2;
      this.speechVolume = speechVolume;
   }

   /** Starts the engine; nothing is spoken while an announcement is still running. */
   final void speak() {
      if (this.service.tts != null) {
         return;
      }
      this.service.savedVolume = this.service.audioManager.getStreamVolume(this.service.audioStream);
      this.service.tts = new TextToSpeech(this.service, this);
   }

   @Override
   public final void onInit(int status) {
      TextToSpeech tts = this.service.tts;
      if (tts == null) {
         return;
      }
      if (status != TextToSpeech.SUCCESS) {
         this.service.logEvent("TEXTOSPEECH INIT FAILED: " + status);
         tts.shutdown();
         this.service.tts = null;
         return;
      }
      tts.setOnUtteranceProgressListener(new TtsProgressListener(this));
      Bundle params = new Bundle();
      params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, this.service.audioStream);
      tts.speak(this.text1, TextToSpeech.QUEUE_FLUSH, params, "tts_text1_id");
      tts.speak(this.text2, TextToSpeech.QUEUE_ADD, params, "tts_text2_id");
   }
}
