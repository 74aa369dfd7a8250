/*
 * Reads a track file of whitespace-separated numbers into one double[11] per point and writes
 * those points as GPX or FIT, either as a recorded track or as a course. export reads the file,
 * hands the points to writeGpx or writeFit, and turns the outcome into a result text. Both writers
 * set the activity's progress dialog after each point written, and the static distance helper also
 * serves TrackListActivity's details line.
 */
package com.cyratia.activity;

import android.location.Location;

import com.garmin.fit.CourseMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.Sport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A track file of the list: one fix a line, separated by blanks (time in ms, latitude, longitude,
 * altitude, speed, slope, power_up, heart rate, power, cadence, temperature), read and written
 * as GPX or FIT. The shared progress dialog counts the points written.
 */
final class TrackTask
{
  final TrackListActivity activity;
  final File file;

  TrackTask(final TrackListActivity _activity, final File _file)
  {
    super();
    this.activity = _activity;
    this.file = _file;
  }

  /** The fixes of the file; a line without time, latitude, longitude and altitude is left out. */
  final ArrayList<double[]> read()
  {
    final ArrayList<double[]> points = new ArrayList<>();
    // A missing or unreadable file gives the points read so far, possibly none; the error is not
    // reported.
    try (BufferedReader in = new BufferedReader(new FileReader(file)))
    {
      for (String line; (line = in.readLine()) != null; )
      {
        // trim before split keeps leading blanks from giving an empty first field.
        final String[] fields = line.trim().split("\\s+");
        if (fields.length < 4)
          continue;
        // Always 11 slots: a short line leaves the slots after its last field at 0, and fields
        // past the eleventh are ignored.
        final double[] point = new double[11];
        try
        {
          for (int i = 0; i < fields.length && i < 11; i++)
            point[i] = Double.parseDouble(fields[i]);
          points.add(point);
        }
        catch (final NumberFormatException ex)
        {
        }
      }
    }
    catch (final IOException ex)
    {
    }
    return points;
  }

  /** Metres along the points from index from to index to. */
  static float distance(final ArrayList<double[]> points, final int from, final int to)
  {
    float distance = 0;
    final float[] result = new float[1];
    // Sums the legs from point from to point to; to smaller than from + 1 gives 0. Index 1 is
    // latitude and 2 longitude.
    for (int i = from + 1; i <= to; i++)
    {
      Location.distanceBetween(points.get(i - 1)[1], points.get(i - 1)[2], points.get(i)[1],
          points.get(i)[2], result);
      distance += result[0];
    }
    return distance;
  }

  /** Writes the track (or, with course, the route to ride) to out; the text that tells the result. */
  final String export(final File out, final boolean fit, final boolean course)
  {
    final ArrayList<double[]> points = read();
    String name = file.getName();
    // Same extension cut as in showExport, so the name inside the file matches the output name.
    if (name.lastIndexOf('.') > 0)
      name = name.substring(0, name.lastIndexOf('.'));
    try
    {
      if (fit)
        writeFit(points, out, name, course);
      else
        writeGpx(points, out, name, course);
      return out.getPath() + "\n" + points.size() + " points";
    }
    catch (final Exception ex)
    {
      // Any exception of either writer becomes an Error: text, so the caller only shows the
      // returned string.
      return "Error: " + ex.getMessage();
    }
  }

  final void writeGpx(final ArrayList<double[]> points, final File out, final String name,
      final boolean course) throws IOException
  {
    final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    // Times are written in UTC, matching the literal Z of the pattern.
    time.setTimeZone(TimeZone.getTimeZone("UTC"));
    final String tag = course ? "rtept" : "trkpt";
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(out), "UTF-8"))
    {
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"sTracks\""
          + " xmlns=\"http://www.topografix.com/GPX/1/1\">\n" + (course ? "<rte>" : "<trk>") + "<name>"
          + name.replace("&", "&amp;").replace("<", "&lt;") + "</name>" + (course ? "\n" : "<trkseg>\n"));
      for (int i = 0; i < points.size(); i++)
      {
        final double[] p = points.get(i);
        // Coordinates get 6 decimals and altitude 1; a course point has no time, a track point its
        // time in ms as UTC.
        writer.write(String.format(Locale.US, "<%s lat=\"%.6f\" lon=\"%.6f\"><ele>%.1f</ele>", tag, p[1],
            p[2], p[3]) + (course ? "" : "<time>" + time.format(new Date((long) p[0])) + "</time>")
            + "</" + tag + ">\n");
        // Progress counts points written, from 1 up to points.size().
        activity.progressDialog.setProgress(i + 1);
      }
      writer.write((course ? "</rte>" : "</trkseg></trk>") + "\n</gpx>\n");
    }
  }

  final void writeFit(final ArrayList<double[]> points, final File out, final String name,
      final boolean course)
  {
    final FileEncoder encoder = new FileEncoder(out, Fit.ProtocolVersion.V1_0);
    final FileIdMesg id = new FileIdMesg();
    id.setType(course ? com.garmin.fit.File.COURSE : com.garmin.fit.File.ACTIVITY);
    id.setManufacturer(Manufacturer.DEVELOPMENT);
    id.setProduct(0);
    id.setSerialNumber(1L);
    // An empty track takes its creation time from the file's modification time.
    id.setTimeCreated(new DateTime(new Date(points.isEmpty() ? file.lastModified()
        : (long) points.get(0)[0])));
    encoder.write(id);
    if (course)
    {
      final CourseMesg header = new CourseMesg();
      header.setName(name);
      header.setSport(Sport.CYCLING);
      encoder.write(header);
    }
    float distance = 0;
    for (int i = 0; i < points.size(); i++)
    {
      final double[] p = points.get(i);
      // Distance grows leg by leg, so each record carries the total metres from the start.
      if (i > 0)
        distance += distance(points, i - 1, i);
      final RecordMesg record = new RecordMesg();
      record.setTimestamp(new DateTime(new Date((long) p[0])));
      // degrees as semicircles: 2^31 to 180 degrees
      record.setPositionLat((int) Math.round(p[1] * 2147483648.0 / 180));
      // Same scale for both axes: 90 degrees gives 90 * 2147483648 / 180 = 1073741824, which fits
      // in an int.
      record.setPositionLong((int) Math.round(p[2] * 2147483648.0 / 180));
      record.setAltitude((float) p[3]);
      record.setDistance(distance);
      // Values of 0 or below are left out of the record rather than written.
      if (p[7] > 0)
        record.setHeartRate((short) p[7]);
      if (p[8] > 0)
        record.setPower((int) p[8]);
      if (p[9] > 0)
        record.setCadence((short) p[9]);
      encoder.write(record);
      activity.progressDialog.setProgress(i + 1);
    }
    // Closing the encoder finishes the FIT file; if a write throws before this, export returns the
    // error text.
    encoder.close();
  }
}
