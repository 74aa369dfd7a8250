/*
 * Keeps only regular files ending in ".wpt": a folder named "x.wpt" fails isFile, and the
 * case-sensitive match refuses "X.WPT".
 */
package com.cyratia.service;

import java.io.File;
import java.io.FileFilter;

/** Accepts waypoint files (*.wpt). */
final class WaypointFileFilter implements FileFilter {

   @Override
   public final boolean accept(File file) {
      return file.isFile() && file.getName().endsWith(".wpt");
   }
}
