// Stands in for the Strava API and its sign-in page (not to be had): http on loopback, a free
// port; the app's "strava_api" setting is getApi(). It holds one athlete and the athlete's rides.
//   GET  /oauth/mobile/authorize?redirect_uri=..  the sign-in page: it signs the athlete in at once
//        and redirects (302) to redirect_uri?state=&code=<new code>&scope=read,activity:write
//   POST /oauth/token?grant_type=authorization_code&code=..  a code it gave out, once, becomes
//        {access_token, refresh_token, expires_at, athlete}
//   POST /oauth/deauthorize  revokes the bearer token
//   GET  /api/v3/athlete                 {id, firstname, lastname}
//   GET  /api/v3/athlete/activities?after=<s>&page=&per_page=  the rides that started at or after
//        that time, a page of them
//   POST /api/v3/uploads  multipart: file (GPX) and data_type; the ride becomes an activity whose
//        distance and moving time come from its points (201)
// Everything but the sign-in and the token exchange wants "Authorization: Bearer <token>" of a
// token it gave out and has not revoked (401 otherwise).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StravaServer {
    /** A ride: start (s since 1970), distance (m), moving time (s). */
    public static final class Ride {
        public final String name;
        public final long start, movingTime;
        public final double distance;

        public Ride(String name, long start, double distance, long movingTime) {
            this.name = name;
            this.start = start;
            this.distance = distance;
            this.movingTime = movingTime;
        }
    }

    private final HttpServer http;
    public String firstName = "Anna", lastName = "Berg";
    public final List<Ride> rides = new ArrayList<>();
    public final Set<String> codes = new HashSet<>(), tokens = new HashSet<>(), revoked = new HashSet<>();
    /** The files uploaded, as sent. */
    public final List<String> uploads = new ArrayList<>();
    int issued;

    public StravaServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String getApi() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v3";
    }

    /** A token as if the athlete had signed in. */
    public synchronized String issueToken() {
        String token = "access" + ++issued;
        tokens.add(token);
        return token;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replace("Bearer ", "");
        int status = 200;
        String reply;
        synchronized (this) {
            if (path.equals("/oauth/mobile/authorize")) {
                String code = "code" + ++issued;
                codes.add(code);
                exchange.getResponseHeaders().add("Location", q.get("redirect_uri") + "?state=&code=" + code + "&scope=read,activity:write");
                status = 302;
                reply = "";
            } else if (path.equals("/oauth/token")) {
                if (codes.remove(q.get("code")) && "authorization_code".equals(q.get("grant_type"))) {
                    reply = String.format(Locale.US, "{\"token_type\":\"Bearer\",\"access_token\":\"%s\",\"refresh_token\":\"refresh%d\","
                            + "\"expires_at\":%d,\"athlete\":%s}", issueToken(), issued, System.currentTimeMillis() / 1000 + 21600, athlete());
                } else {
                    status = 400;
                    reply = "{\"message\":\"Bad Request\",\"errors\":[{\"field\":\"code\",\"code\":\"invalid\"}]}";
                }
            } else if (!tokens.contains(token) || revoked.contains(token)) {
                status = 401;
                reply = "{\"message\":\"Authorization Error\"}";
            } else if (path.equals("/oauth/deauthorize")) {
                revoked.add(token);
                reply = "{\"access_token\":\"" + token + "\"}";
            } else if (path.equals("/api/v3/athlete")) {
                reply = athlete();
            } else if (path.equals("/api/v3/athlete/activities")) {
                long after = Long.parseLong(q.getOrDefault("after", "0"));
                // page (from 1) of per_page rides, as Strava pages them (30 unless asked)
                int perPage = Integer.parseInt(q.getOrDefault("per_page", "30")), skip = perPage * (Integer.parseInt(q.getOrDefault("page", "1")) - 1);
                StringBuilder list = new StringBuilder();
                for (int i = 0, n = 0; i < rides.size(); i++) {
                    Ride r = rides.get(i);
                    if (r.start < after || n++ < skip || n > skip + perPage) continue;
                    list.append(list.length() == 0 ? "" : ",").append(String.format(Locale.US,
                            "{\"id\":%d,\"name\":\"%s\",\"type\":\"Ride\",\"distance\":%.1f,\"moving_time\":%d,\"start_date\":\"%s\"}",
                            i + 1, r.name, r.distance, r.movingTime, Instant.ofEpochSecond(r.start)));
                }
                reply = "[" + list + "]";
            } else if (path.equals("/api/v3/uploads")) {
                status = 201;
                reply = upload(exchange.getRequestHeaders().getFirst("Content-Type"), new String(body, "ISO-8859-1"));
            } else {
                status = 404;
                reply = "{\"message\":\"Record Not Found\"}";
            }
        }
        byte[] out = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
        exchange.close();
    }

    String athlete() {
        return "{\"id\":1,\"firstname\":\"" + firstName + "\",\"lastname\":\"" + lastName + "\"}";
    }

    /** A GPX ride from the multipart body becomes a ride: its points give distance and time. */
    String upload(String type, String body) {
        String file = "", name = "", dataType = "";
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), value = part.substring(split + 4).replaceAll("\r\n$", "");
            if (head.contains("name=\"data_type\"")) dataType = value;
            if (head.contains("name=\"file\"")) {
                file = value;
                Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (m.find()) name = m.group(1);
            }
        }
        uploads.add(file);
        if (!dataType.equals("gpx")) return "{\"id\":" + uploads.size() + ",\"error\":\"unknown data_type " + dataType + "\"}";
        Matcher m = Pattern.compile("<trkpt lat=\"([-0-9.]+)\" lon=\"([-0-9.]+)\">.*?<time>([^<]+)</time>", Pattern.DOTALL).matcher(file);
        double distance = 0, lat = 0, lon = 0;
        long first = -1, last = 0;
        for (; m.find(); last = Instant.parse(m.group(3)).getEpochSecond()) {
            double la = Math.toRadians(Double.parseDouble(m.group(1))), lo = Math.toRadians(Double.parseDouble(m.group(2)));
            if (first < 0) first = Instant.parse(m.group(3)).getEpochSecond();
            else distance += 6371000 * 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((la - lat) / 2), 2)
                    + Math.cos(la) * Math.cos(lat) * Math.pow(Math.sin((lo - lon) / 2), 2)));
            lat = la;
            lon = lo;
        }
        if (first < 0) return "{\"id\":" + uploads.size() + ",\"error\":\"no track points\"}";
        rides.add(new Ride(name, first, distance, last - first));
        return "{\"id\":" + uploads.size() + ",\"status\":\"Your activity is ready.\",\"activity_id\":" + rides.size() + "}";
    }

    public void close() {
        http.stop(0);
    }
}
