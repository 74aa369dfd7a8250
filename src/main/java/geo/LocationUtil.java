package geo;

import android.location.Location;

public final class LocationUtil {

    static Location reference;

    /** The point distances are measured from: the first location passed here. */
    public static synchronized Location referencePoint(Location location) {
        if (reference == null) reference = new Location(location);
        return reference;
    }
}
