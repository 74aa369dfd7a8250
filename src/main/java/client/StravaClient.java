/*
 * Calls Strava's REST API over HttpURLConnection with a bearer token: request and read fetch a
 * response body, and the public methods parse it as JSON into the athlete's name, activity pages,
 * ride totals or new tokens. The public methods catch every exception, store its message in error
 * and leave a null, empty or unchanged result. startTime is shared: update counts activities after
 * it, and sync uploads track files modified since it, then calls update and posts listener to the
 * main looper. authorize replaces token, so every later call sends the new one.
 */
package client;

import org.json.JSONArray;
import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * Strava's API (base URL from the settings) with the athlete's access token. readAthleteName,
 * update and authorize run on their caller's worker thread; deauthorize and sync start a thread of
 * their own.
 */
public class StravaClient {

    final String api;
    /**
     * error keeps the latest failure's message, or "null" when the exception had none
     * (String.valueOf); sync resets it to "" before it starts.
     */
    String token, error = "", athlete;
    File folder;
    Runnable listener;
    /**
     * startTime is in epoch milliseconds; totalTime sums moving_time values in seconds.
     */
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
        return read(connection);
    }

    static String read(HttpURLConnection connection) throws Exception {
        // getResponseCode sends the request; any status outside 2xx (e.g. 401, and 401/100 = 4)
        // becomes an exception "HTTP 401" before the body is read.
        if (connection.getResponseCode() / 100 != 2) throw new Exception("HTTP " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter (start of input) makes the scanner return the whole stream as one
            // token; an empty body has no token, hence "".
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
            // The athlete's full JSON is kept for getAthlete; optString gives "" for a missing
            // name.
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
            // A body that is not a JSON array also throws here and yields the empty array.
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
            // The after parameter is in seconds, hence /1000: startTime 1700000000000 gives
            // after=1700000000. Only this one page is read, so at most 200 activities enter the
            // totals.
            JSONArray list = new JSONArray(request(api + "/athlete/activities?per_page=200&after=" + startTime / 1000, "GET"));
            activityCount = list.length();
            // Totals are reset before summing so repeated calls don't add up; if the request
            // fails, the previous totals stay.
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

    /** Trades the code from the sign-in page's redirect for the tokens; null on failure. */
    public final JSONObject authorize(String code) {
        try {
            JSONObject json = new JSONObject(request(api.replace("/api/v3", "")
                    + "/oauth/token?grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8"), "POST"));
            // getString throws when access_token is absent, so the method returns null and the old
            // token stays.
            token = json.getString("access_token");
            return json;
        } catch (Exception ex) {
            error = String.valueOf(ex.getMessage());
            return null;
        }
    }

    /** sync uploads the rides (track files) of folder; listener then runs on the UI thread. */
    public final void setUploads(File folder, Runnable listener) {
        this.folder = folder;
        this.listener = listener;
    }

    /** Uploads the rides recorded since startTime as GPX, then counts the athlete's rides again. */
    public final void sync() {
        new Thread(new Runnable() {
            public void run() {
                error = "";
                // A null folder, or one listFiles can't read, uploads nothing, but update and the
                // listener still run.
                File[] files = folder == null ? null : folder.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    // lastModified and startTime are both in milliseconds. Files upload one after
                    // another on this thread; each failure overwrites error and a later success
                    // doesn't clear it.
                    if (files[i].isFile() && files[i].lastModified() >= startTime) upload(files[i]);
                }
                update();
                // Posting through the main looper lets the listener touch views.
                if (listener != null) new Handler(Looper.getMainLooper()).post(listener);
            }
        }).start();
    }

    final void upload(File file) {
        try {
            // The multipart boundary comes from the file's modification time, e.g.
            // "----sTracks1700000000000".
            String boundary = "----sTracks" + file.lastModified();
            HttpURLConnection connection = (HttpURLConnection) new URL(api + "/uploads").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                // Two parts: data_type "gpx" and the file itself, with ".gpx" appended to its
                // name; the whole GPX is built in memory first.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data_type\"\r\n\r\ngpx\r\n--" + boundary
                        + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + ".gpx\"\r\n\r\n"
                        + gpx(file) + "\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            JSONObject reply = new JSONObject(read(connection));
            // isNull is true both when "error" is missing and when it is JSON null, so only a real
            // error string is stored.
            if (!reply.isNull("error")) error = reply.getString("error");
        } catch (Exception ex) {
            error = String.valueOf(ex.getMessage());
        }
    }

    /** A track file (a fix a line: time in ms, latitude, longitude, altitude, ...) as GPX. */
    static String gpx(File file) throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // UTC makes the literal 'Z' suffix on each time correct.
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"sTracks\"><trk><trkseg>\n");
        BufferedReader in = new BufferedReader(new FileReader(file));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.trim().split("\\s+");
            // Lines are split on whitespace and those with fewer than four fields are skipped;
            // "1700000000000 48.1 11.5 520" gives lat 48.1, lon 11.5, ele 520. A time that doesn't
            // parse as a long throws and fails that file's upload.
            if (f.length < 4) continue;
            s.append("<trkpt lat=\"").append(f[1]).append("\" lon=\"").append(f[2]).append("\"><ele>").append(f[3])
                    .append("</ele><time>").append(time.format(new Date(Long.parseLong(f[0])))).append("</time></trkpt>\n");
        }
        in.close();
        return s.append("</trkseg></trk></gpx>").toString();
    }

    /** Revokes the token at Strava. */
    public final void deauthorize() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The response body is discarded; only a failure is recorded.
                    request(api.replace("/api/v3", "") + "/oauth/deauthorize", "POST");
                } catch (Exception ex) {
                    error = String.valueOf(ex.getMessage());
                }
            }
        }).start();
    }
}
