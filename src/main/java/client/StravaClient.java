package client;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Strava's API (base URL from the settings) with the athlete's access token. readAthleteName and
 * update run on their caller's worker thread; deauthorize and sync start a thread of their own.
 */
public class StravaClient {

    final String api, token;
    String error = "", athlete;
    long startTime, totalTime;
    int activityCount;
    float totalDistance;

    public StravaClient(String api, String token) {
        this.api = api;
        this.token = token;
    }

    final String request(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (connection.getResponseCode() != 200) throw new Exception("HTTP " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** First and last name of the athlete into names[0] and names[1]; getAthlete is null on failure. */
    public final void readAthleteName(String[] names) {
        try {
            JSONObject json = new JSONObject(request(api + "/athlete", "GET"));
            names[0] = json.optString("firstname");
            names[1] = json.optString("lastname");
            athlete = json.toString();
        } catch (Exception ex) {
            athlete = null;
            error = String.valueOf(ex.getMessage());
        }
    }

    public final String getAthlete() {
        return athlete;
    }

    public final String getError() {
        return error;
    }

    /** Page (from 1) of the athlete's activities, 30 a page; empty on failure. */
    public final JSONArray getActivities(int page) {
        try {
            return new JSONArray(request(api + "/athlete/activities?per_page=30&page=" + page, "GET"));
        } catch (Exception ex) {
            error = String.valueOf(ex.getMessage());
            return new JSONArray();
        }
    }

    public final void setStartTime(long time) {
        startTime = time;
    }

    /** Count, distance (m) and moving time (s) of the athlete's rides since startTime. */
    public final void update() {
        try {
            JSONArray list = new JSONArray(request(api + "/athlete/activities?per_page=200&after=" + startTime / 1000, "GET"));
            activityCount = list.length();
            totalDistance = 0;
            totalTime = 0;
            for (int i = 0; i < list.length(); i++) {
                totalDistance += (float) list.getJSONObject(i).optDouble("distance", 0);
                totalTime += list.getJSONObject(i).optLong("moving_time", 0);
            }
        } catch (Exception ex) {
            error = String.valueOf(ex.getMessage());
        }
    }

    public final int getActivityCount() {
        return activityCount;
    }

    public final float getTotalDistance() {
        return totalDistance;
    }

    public final long getTotalTime() {
        return totalTime;
    }

    public final void sync() {
        new Thread(new Runnable() {
            public void run() {
                update();
            }
        }).start();
    }

    /** Revokes the token at Strava. */
    public final void deauthorize() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    request(api.replace("/api/v3", "") + "/oauth/deauthorize", "POST");
                } catch (Exception ex) {
                    error = String.valueOf(ex.getMessage());
                }
            }
        }).start();
    }
}
