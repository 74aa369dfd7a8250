/*
 * Sends one message to the tracking host over a new socket with a 5000 ms timeout, and does
 * nothing if the connection fails. Type 0 prefixes the track name and distance, and sets
 * trackingStarted on an "ok" or empty reply. Other types send the message as given and only log a
 * reply other than "ok" or empty.
 */
package com.cyratia.service;

import client.SocketClient;
import task.WorkerTask;

final class TrackingTask extends WorkerTask {
   public final int taskType;
   final DataService service;
   final String message;

   TrackingTask(DataService service, String message, int taskType) {
      this.taskType = taskType;
      this.service = service;
      this.message = message;
   }

   @Override
   public final void doWork() {
      switch(this.taskType) {
      case 0: {
         SocketClient client = new SocketClient();
         client.setTimeout(5000);
         if (client.connect(service.trackingHost, service.trackingPort)) {
            // Example: name "ride", distance 12.345 and message "start" send "ride 12.35 start".
            client.send(service.format("%s %.2f %s", service.trackName, service.trackDistance, this.message));
            String reply = client.receive();
            // The reply must be non-null. Any other reply is logged and leaves trackingStarted
            // unchanged.
            if (!reply.equals("ok") && !reply.equals("")) {
               service.logEvent("send_tracking_cmd: " + reply);
               client.close();
            } else {
               client.close();
               service.trackingStarted = true;
            }
         }
         return;
      }
      default: {
         SocketClient client = new SocketClient();
         client.setTimeout(5000);
         if (client.connect(service.trackingHost, service.trackingPort)) {
            client.send(this.message);
            String reply = client.receive();
            if (!reply.equals("ok") && !reply.equals("")) {
               service.logEvent("send_tracking_data: " + reply);
            }

            client.close();
         }
         return;
      }
      }
   }
}
