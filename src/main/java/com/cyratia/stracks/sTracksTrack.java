package com.cyratia.stracks;

import android.location.Location;
import android.view.View;

/**
 * The recorded track: distance, time, ascent and the sensor readings with their extremes.
 */
public abstract class sTracksTrack extends sTracksLayout {

	// altitude from GPS, SRTM3 and barometer
	public final double[] altitudes = new double[3];
	public double distance, ascent, descent, speed, maxSpeed, slope, verticalSpeed;
	// rideTime and breakTime: the service's ride and break time of the running ride
	public long elapsedTime, trackStartTime, rideTime, breakTime;
	public int heartRate, maxHeartRate, minHeartRate, power, maxPower, cadence, maxCadence;
	// sums and counts of the heart rate, power and cadence readings, for their averages
	public long[] readingSums = new long[3], readingCounts = new long[3];
	// -100 stands for no reading
	public float temperature = -100f, maxTemperature = -100f, minTemperature = -100f;
	public float pressure, seaLevelPressure = 1013.25f, hrv;
	public View overlayPanel;
	Location lastPoint;

	/** Grows the track by one fix; distance, ascent, descent and vertical speed (m/s) count from the previous fix. */
	public void addTrackPoint(Location location, double altGps, double altSrtm, double altBaro,
			double refDistance, double homeDistance, double speed, double slope, double powerUp) {
		if (lastPoint != null) {
			distance += location.distanceTo(lastPoint);
			if (altBaro > altitudes[2]) ascent += altBaro - altitudes[2];
			else descent += altitudes[2] - altBaro;
			long ms = location.getTime() - lastPoint.getTime();
			verticalSpeed = ms > 0 ? (altBaro - altitudes[2]) * 1000.0 / ms : 0.0;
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
		distance = ascent = descent = speed = maxSpeed = slope = verticalSpeed = 0;
		elapsedTime = trackStartTime = rideTime = breakTime = 0;
		readingSums = new long[3];
		readingCounts = new long[3];
		heartRate = maxHeartRate = minHeartRate = power = maxPower = cadence = maxCadence = 0;
		temperature = maxTemperature = minTemperature = -100f;
		lastPoint = null;
		trackOverlay.clearTrack();
	}

	/**
	 * A fix's sensor readings, counted for the extremes and averages. 0 means no reading (-100 for
	 * the temperature), so the previous value is kept.
	 */
	public void countReadings(int hr, int watts, int rpm, int temp) {
		int[] readings = { hr, watts, rpm };
		for (int i = 0; i < 3; i++) {
			if (readings[i] > 0) {
				readingSums[i] += readings[i];
				readingCounts[i]++;
			}
		}
		// A minHeartRate of 0 (a minTemperature of -100) means no minimum yet.
		if (hr > 0) {
			heartRate = hr;
			if (hr > maxHeartRate) maxHeartRate = hr;
			if (hr < minHeartRate || minHeartRate == 0) minHeartRate = hr;
		}
		if (watts > 0) {
			power = watts;
			if (watts > maxPower) maxPower = watts;
		}
		if (rpm > 0) {
			cadence = rpm;
			if (rpm > maxCadence) maxCadence = rpm;
		}
		if (temp > -100) {
			temperature = temp;
			if (temp > maxTemperature) maxTemperature = temp;
			if (minTemperature == -100.0f || temp < minTemperature) minTemperature = temp;
		}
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
			addTrackPoint(location, alt, alt, alt, 0.0, -9999.0, f.length > 4 ? Double.parseDouble(f[4]) : 0.0,
					f.length > 5 ? Double.parseDouble(f[5]) : 0.0, 0.0);
			altitudes[2] = alt;
			// as a live fix counts them (TrackLogger)
			if (f.length > 8) countReadings(Integer.parseInt(f[7]), Integer.parseInt(f[8]), f.length > 10 ? Integer.parseInt(f[9]) : 0,
					f.length > 10 ? Integer.parseInt(f[10]) : -100);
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
