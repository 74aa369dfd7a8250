package tracks;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Plays a track file into logLocation on a thread of its own (start()). One fix a line, separated
 * by blanks: time (ms), latitude, longitude, altitude, then optionally speed, slope, power_up,
 * heart rate, power, cadence and temperature (-100 when absent). Between two fixes more than a
 * second apart, onTick reports each whole second with the seconds since the first fix.
 */
public abstract class TrackWriter extends Thread {

    protected final File file;
    volatile int bytesRead;

    public TrackWriter(File file) {
        this.file = file;
    }

    public abstract boolean logLocation(Location location, double speed, double slope, double power_up,
                                        int hr, int watts, int rpm, int temp);

    public void onTick(int seconds, long time) {
    }

    public final int getBytesRead() {
        return bytesRead;
    }

    @Override
    public void run() {
        long first = -1, last = -1;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                bytesRead += line.length() + 1;
                String[] f = line.trim().split("\\s+");
                if (f.length < 4) continue;
                try {
                    long time = Long.parseLong(f[0]);
                    Location location = new Location("gps");
                    location.setTime(time);
                    location.setLatitude(Double.parseDouble(f[1]));
                    location.setLongitude(Double.parseDouble(f[2]));
                    location.setAltitude(Double.parseDouble(f[3]));
                    if (first < 0) first = time;
                    for (long t = last + 1000; last >= 0 && t < time; t += 1000) {
                        onTick((int) ((t - first) / 1000), t);
                    }
                    last = time;
                    logLocation(location, value(f, 4, 0), value(f, 5, 0), value(f, 6, 0), (int) value(f, 7, 0),
                            (int) value(f, 8, 0), (int) value(f, 9, 0), (int) value(f, 10, -100));
                } catch (NumberFormatException e) {
                }
            }
        } catch (IOException e) {
        }
    }

    static double value(String[] fields, int index, double absent) {
        return index < fields.length ? Double.parseDouble(fields[index]) : absent;
    }
}
