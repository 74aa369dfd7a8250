package geo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * A named point. Its file (name.wpt) holds one key=value line each for name, date, time, lat, lon
 * and alt.
 */
public class Waypoint {

    final String name, date, time;
    final double longitude, latitude, altitude;

    public Waypoint(String name, String date, String time, double longitude, double latitude, double altitude) {
        this.name = name;
        this.date = date;
        this.time = time;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** False when the file could not be written. */
    public boolean write(File file) {
        try (FileWriter out = new FileWriter(file)) {
            out.write(String.format(Locale.US, "name=%s\ndate=%s\ntime=%s\nlat=%.7f\nlon=%.7f\nalt=%.1f\n",
                    name, date, time, latitude, longitude, altitude));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
