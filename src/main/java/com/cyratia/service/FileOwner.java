package com.cyratia.service;

import java.io.File;

/** A track replay that GpsService owns: the file and how FileWorker plays it. */
final class FileOwner {
   final GpsService service;
   final File file;
   final float speed;
   final int start;
   final float accuracy;
   final boolean skip;
   volatile boolean stopped = false;

   FileOwner(GpsService service, File file, float speed, int start, float accuracy, boolean skip) {
      this.service = service;
      this.file = file;
      this.speed = speed;
      this.start = start;
      this.accuracy = accuracy;
      this.skip = skip;
   }
}
