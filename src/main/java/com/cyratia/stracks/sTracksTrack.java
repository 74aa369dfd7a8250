package com.cyratia.stracks;

import android.location.Location;
import android.view.View;

/**
 * The recorded track: distance, time, ascent and the sensor readings with their extremes.
 */
public abstract class sTracksTrack extends sTracksLayout {

	// altitude from GPS, SRTM3 and barometer
	public final double[] altitudes = new double[3];
	public double distance, ascent, speed, maxSpeed, slope;
	public long elapsedTime, trackStartTime;
	public int heartRate, maxHeartRate, minHeartRate, power, maxPower, cadence, maxCadence;
	// -100 stands for no reading
	public float temperature = -100f, maxTemperature = -100f, minTemperature = -100f;
	public float pressure, seaLevelPressure = 1013.25f;
	public View overlayPanel;
	Location lastPoint;

	/** Grows the track by one fix; distance and ascent count from the previous fix. */
	public void addTrackPoint(Location location, double altGps, double altSrtm, double altBaro,
			double refDistance, double homeDistance, double speed, double slope, double powerUp) {
		if (lastPoint != null) {
			distance += location.distanceTo(lastPoint);
			if (altBaro > altitudes[2]) ascent += altBaro - altitudes[2];
		}
		lastPoint = currentLocation = location;
		altitudes[0] = altGps;
		altitudes[1] = altSrtm;
		this.speed = speed;
		this.slope = slope;
		if (speed > maxSpeed) maxSpeed = speed;
		trackOverlay.addPoint(location);
		trackOverlay.setLocation(location, autoCenter);
	}

	/** A new track starts: no fix, no distance, no readings. */
	public void resetTrack() {
		distance = ascent = speed = maxSpeed = slope = 0;
		elapsedTime = trackStartTime = 0;
		heartRate = maxHeartRate = minHeartRate = power = maxPower = cadence = maxCadence = 0;
		temperature = maxTemperature = minTemperature = -100f;
		lastPoint = null;
		trackOverlay.clearTrack();
	}

	public double getAscent() {
		return ascent;
	}

	/** The time of the latest fix; the first one starts the clock. */
	public void updateTime(long time) {
		if (trackStartTime == 0) trackStartTime = time;
		elapsedTime = time - trackStartTime;
	}

	/** The kind of page at a pager position: its index into pageViews (3 is the map). */
	public int pageType(int position) {
		return pageIndex(position);
	}

	/** 3723000 ms gives "1:02:03". */
	public String formatDuration(long ms) {
		long s = ms / 1000;
		return format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	public String formatTime(long ms) {
		return formatDuration(ms);
	}

	/** The charts grow by the track's latest values. */
	public abstract void addChartPoints();

	/**
	 * One line of a track file: time, latitude, longitude and altitude, then optionally speed, slope,
	 * power_up, heart rate and power (TrackWriter's line), separated by blanks.
	 */
	public void loadTrackLine(String line) {
		String[] f = line.trim().split("\\s+");
		if (f.length < 4) return;
		try {
			Location location = new Location("gps");
			location.setTime(Long.parseLong(f[0]));
			location.setLatitude(Double.parseDouble(f[1]));
			location.setLongitude(Double.parseDouble(f[2]));
			location.setAltitude(Double.parseDouble(f[3]));
			double alt = location.getAltitude();
			addTrackPoint(location, alt, alt, alt, 0.0, -9999.0, f.length > 4 ? Double.parseDouble(f[4]) : 0.0, 0.0, 0.0);
			altitudes[2] = alt;
			if (f.length > 8) {
				heartRate = Integer.parseInt(f[7]);
				power = Integer.parseInt(f[8]);
			}
			updateTime(location.getTime());
			addChartPoints();
		} catch (NumberFormatException ex) {
		}
	}

	/** Redraws the track on the map. */
	public void updateTrack() {
		trackOverlay.updatePoints();
		mapView.postInvalidate();
	}
}
