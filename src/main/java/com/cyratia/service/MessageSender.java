package com.cyratia.service;

import java.io.IOException;

/** Sends one message to the watch over the accessory connection. */
final class MessageSender implements Runnable {
   /** The channel of the watch app's service profile. */
   static final int CHANNEL_ID = 104;
   final ProviderService service;
   final String message;

   MessageSender(ProviderService service, String message) {
      this.service = service;
      this.message = message;
   }

   @Override
   public final void run() {
      ProviderService.ServiceConnection connection = this.service.connection;
      // The connection may be lost between sendMessage and this thread.
      if (connection == null) {
         return;
      }

      try {
         connection.send(CHANNEL_ID, this.message.getBytes());
      } catch (IOException e) {
         this.service.log("sendMessage failed: " + e);
      }
   }
}
