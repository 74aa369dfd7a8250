package track;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A waypoint read from a .wpt file of "key=value" lines (name, date, time, lon, lat, alt). Without a
 * name line the file name without ".wpt" is the name.
 */
public class WaypointRecord {
    private String name = "";
    private final Location location = new Location("waypoint");

    public boolean load(File file) {
        name = file.getName().replace(".wpt", "");
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (key.equals("name")) name = value;
                else if (key.equals("lat")) location.setLatitude(Double.parseDouble(value));
                else if (key.equals("lon")) location.setLongitude(Double.parseDouble(value));
                else if (key.equals("alt")) location.setAltitude(Double.parseDouble(value));
            }
            return true;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }
}
