package com.cyratia.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import map.LocationOverlay;
import track.WaypointRecord;
import tracks.TrackWriter;

/**
 * Shows a waypoint (extra file_path, a .wpt file) on the map of the tiles in map_path, with the
 * track of track_path. The top line gives the map centre's position, the map's bottom text its
 * distance to the track; below the map the waypoint line and the status line. A long press moves
 * the waypoint.
 */
public class WayPointMapActivity extends FragmentActivity
{

  /** The waypoint; distance is its distance to the track (m). */
  static final class Position
  {
    double latitude;
    double longitude;
    double distance;
  }

  /**
   * The fixes of a track file (TrackWriter's format), drawn as the map's course. distance gives
   * the distance (m) of a point to the nearest fix, -1 for a track without fixes.
   */
  final class Track extends TrackWriter
  {
    final ArrayList<Location> fixes = new ArrayList<>();

    Track(final File trackFile)
    {
      super(trackFile);
    }

    @Override
    public boolean logLocation(final Location location, final double speed, final double slope,
        final double power_up, final int hr, final int watts, final int rpm, final int temp)
    {
      fixes.add(location);
      overlay.addCoursePoint(location.getLatitude(), location.getLongitude());
      return true;
    }

    double distance(final double lat, final double lon)
    {
      double d = -1;
      final float[] result = new float[1];
      for (final Location fix : fixes)
      {
        Location.distanceBetween(lat, lon, fix.getLatitude(), fix.getLongitude(), result);
        if (d < 0 || result[0] < d)
        {
          d = result[0];
        }
      }
      return d;
    }
  }

  final Handler handler = new Handler(Looper.getMainLooper());
  final Position position = new Position();
  final String positionPrefix = "Position";
  final WaypointRecord waypoint = new WaypointRecord();
  File file;
  MapTouchView mapView;
  LocationOverlay overlay;
  Track track;
  TextView positionView;
  TextView resultView;
  TextView statusView;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    file = new File(intent.getStringExtra("file_path"));
    waypoint.load(file);
    position.latitude = waypoint.getLocation().getLatitude();
    position.longitude = waypoint.getLocation().getLongitude();

    mapView = new MapTouchView(this, this, new File(intent.getStringExtra("map_path")));
    overlay = new LocationOverlay(this, mapView);
    mapView.setOverlay(overlay);
    track = new Track(new File(intent.getStringExtra("track_path")));
    track.run();
    overlay.setLocation(waypoint.getLocation(), true);

    final LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    positionView = new TextView(this);
    resultView = new TextView(this);
    position.distance = Math.max(0, track.distance(position.latitude, position.longitude));
    resultView.setText(waypointText());
    statusView = new TextView(this);
    layout.addView(positionView);
    layout.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    layout.addView(resultView);
    layout.addView(statusView);
    setContentView(layout);
  }

  /** Example: "Home  48.13743 / 11.57549  1235 m", the distance to the track once measured. */
  final String waypointText()
  {
    return String.format(Locale.US, "%s  %.5f / %.5f", waypoint.getName(), position.latitude,
        position.longitude) + (position.distance > 0 ? String.format(Locale.US, "  %.0f m", position.distance) : "");
  }
}
