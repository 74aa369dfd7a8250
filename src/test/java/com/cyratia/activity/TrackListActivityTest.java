package com.cyratia.activity;

import static com.cyratia.share.activity.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.*;
import com.cyratia.stracks.sTracksActivity;
import com.garmin.fit.*;
import java.io.*;
import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import server.*;

@RunWith(RobolectricTestRunner.class)
public class TrackListActivityTest {
    static final String TRACK = "1714557600000 48.100000 11.500000 520.0 5.0 0 0 120 180 85 20\n"
            + "1714557610000 48.100500 11.500500 521.0\nbad line\n1714557620000 48.101000 11.501000 522.5\n";

    File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Tracks");
    int port;
    String user = "";

    TrackListActivity start(String... tracks) throws Exception {
        new File(dir, "Trash").mkdirs();
        for (String name : tracks)
            Files.write(new File(dir, name).toPath(), TRACK.getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackListActivity.class)
                .putExtra("extra_server_host", "127.0.0.1").putExtra("extra_server_port", port)
                .putExtra("extra_user_name", user).putExtra("extra_password", "pw")
                .putExtra("extra_file_path", dir.getPath());
        return open(intent);
    }

    static final List<ActivityController<TrackListActivity>> opened = new ArrayList<>();

    static TrackListActivity open(Intent intent) {
        opened.add(Robolectric.buildActivity(TrackListActivity.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    @After
    public void leave() {
        // the refresh timer runs while the list shows: leave each list as the user does
        for (ActivityController<TrackListActivity> c : opened) c.pause();
        opened.clear();
    }

    static ListView rows() {
        idle();
        return find(dialog(), ListView.class, 0);
    }

    static void pick(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    @Test
    public void aTappedTrackShowsInTheMainActivity() throws Exception {
        sTracksActivity main = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        main.button1.performLongClick();
        pick(rows(), 10); // Tracks
        main.button1.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9002, started.requestCode);
        Files.write(new File(main.tracksDir, "2024-05-01_10-00.gps").toPath(), TRACK.getBytes());
        Files.write(new File(main.tracksDir, "2024-05-02_10-00.gps").toPath(), TRACK.getBytes());
        TrackListActivity a = open(started.intent);
        // newest first, with name, size and date; the timer refreshes the first entry
        assertEquals(2, a.listView.getCount());
        assertTrue(a.localEntries.get(0).startsWith("2024-05-02_10-00.gps\n0.1 kB"));
        Files.write(a.localFiles.get(0).toPath(), new byte[3000]);
        waitFor(() -> a.entries.get(0).contains("2.9 kB"));
        // a long press opens the track as a tap does
        a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, null, 1, 1);
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(new File(main.tracksDir, "2024-05-01_10-00.gps").getPath(), result.getStringExtra("track_path"));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        waitFor(() -> main.distance > 100 && main.elapsedTime == 20000);
        // a second pick shows alone, in the charts too; its readings count
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        waitFor(() -> main.elapsedTime == 20000);
        assertEquals(3, (int) org.robolectric.util.ReflectionHelpers.getField(((List<?>) org.robolectric.util.ReflectionHelpers.getField(main.speedChart, "series")).get(0), "count"));
        assertEquals(120, main.maxHeartRate);
        assertEquals(180, main.maxPower);
    }

    @Test
    public void chosenTracksMoveToAFolderOrAreDeleted() throws Exception {
        TrackListActivity a = start("a.gps", "b.gps", "c.gps");
        a.buttons[4].performClick(); // Select
        pick(a.listView, 0);
        pick(a.listView, 2);
        // a tap in select mode marks the track only
        assertFalse(a.isFinishing());
        a.buttons[6].performClick(); // Move
        pick(rows(), 0); // Trash
        clickButton("Yes");
        assertTrue(new File(dir, "Trash/c.gps").exists());
        assertTrue(new File(dir, "Trash/a.gps").exists());
        assertEquals(1, a.listView.getCount());
        pick(a.listView, 0);
        a.buttons[6].performClick();
        pick(rows(), 1); // Delete
        clickButton("Yes");
        assertFalse(new File(dir, "b.gps").exists());
        assertEquals(0, a.listView.getCount());
    }

    static void clickButton(String text) {
        idle();
        click(dialog(), text);
        idle();
    }

    @Test
    public void labelsAreRemovedAtBothEndsAndSaved() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit()
                .putString("track_labels1", "a@b@ab@c").commit();
        TrackListActivity a = start();
        a.buttons[3].performClick(); // Labels
        pick(rows(), 0);
        // only the whole label goes, not a part of another
        for (String[] step : new String[][] { { "1", "a@ab@c" }, { "0", "ab@c" }, { "1", "ab" } }) {
            ListView labels = rows();
            int row = Integer.parseInt(step[0]);
            labels.getOnItemLongClickListener().onItemLongClick(labels, null, row, row);
            clickButton("Yes");
            assertEquals(step[1], a.labels1);
            assertEquals(step[1], a.prefs.getString("track_labels1", ""));
        }
        assertEquals(1, rows().getCount());
    }

    @Test
    public void exportWritesAFitFileWithTheProgressDialog() throws Exception {
        TrackListActivity a = start("2024-05-01_10-00.gps");
        a.buttons[5].performClick(); // Export without a track chosen
        idle();
        assertEquals("Select a track first.", ShadowToast.getTextOfLatestToast());
        a.buttons[4].performClick();
        pick(a.listView, 0);
        a.buttons[5].performClick();
        clickButton("Export"); // FIT, track
        assertTrue(a.progressDialog.isShowing());
        assertEquals(3, a.progressMax);
        File fit = new File(dir.getParentFile(), "export/2024-05-01_10-00.fit");
        waitFor(() -> ShadowProgressDialog.getLatestDialog() == a.progressDialog && a.progressDialog.getProgress() == 3
                && shadowOf(a.progressDialog).getTitle().equals("FIT Export") && fit.length() > 0);
        ArrayList<RecordMesg> records = new ArrayList<>();
        MesgBroadcaster broadcaster = new MesgBroadcaster(new Decode());
        broadcaster.addListener((RecordMesgListener) records::add);
        try (InputStream in = new FileInputStream(fit)) {
            broadcaster.run(in);
        }
        assertEquals(3, records.size());
        assertEquals(48.1005, records.get(1).getPositionLat() * 180.0 / 2147483648.0, 1e-6);
        assertEquals(120, (short) records.get(0).getHeartRate());
        assertEquals(133.8, records.get(2).getDistance(), 0.5);
    }

    @Test
    public void gpxHoldsTheTrackOrTheCourse() throws Exception {
        TrackListActivity a = start("r&d.gps");
        TrackTask task = new TrackTask(a, new File(dir, "r&d.gps"));
        File out = new File(dir, "out.gpx");
        for (boolean course : new boolean[] { false, true }) {
            assertTrue(task.export(out, false, course).endsWith("3 points"));
            String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"sTracks\""
                    + " xmlns=\"http://www.topografix.com/GPX/1/1\">\n" + (course ? "<rte><name>r&amp;d</name>\n" : "<trk><name>r&amp;d</name><trkseg>\n");
            for (int i = 0; i < 3; i++)
                gpx += String.format("<%s lat=\"48.10%04d\" lon=\"11.50%04d\"><ele>%s</ele>%s</%1$s>\n", course ? "rtept" : "trkpt",
                        i * 500, i * 500, new String[] { "520.0", "521.0", "522.5" }[i], course ? "" : "<time>2024-05-01T10:00:" + i + "0Z</time>");
            assertEquals(gpx + (course ? "</rte>" : "</trkseg></trk>") + "\n</gpx>\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        }
    }

    @Test
    public void withoutAccountOrServerTheErrorShows() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        TrackListActivity a = start();
        a.buttons[1].performClick(); // Server, no account
        idle();
        assertEquals("Log in to the server first (Accounts).", ShadowToast.getTextOfLatestToast());
        // nothing listens on the port: busy shows, then ends, and the error goes to showError
        a.userName = "anna";
        a.buttons[1].performClick();
        waitFor(() -> a.listLoaded && !a.busyDialog.isShowing());
        assertNotNull(find(dialog(), "Tracks"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR"));
    }

    static void upload(int port, String name) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(("cmd=upload&user=anna&password=pw&name=" + URLEncoder.encode(name, "UTF-8")
                    + "&length=" + TRACK.length() + "\n" + TRACK).getBytes());
            s.getInputStream().read();
        }
    }

    @Test
    public void serverListCutsAndSkipsNamesAndFetchesTheTappedTrack() throws Exception {
        AppServer server = new AppServer(0);
        try {
            server.addAccount("anna", "pw", "anna@example.org");
            for (String name : new String[] { "x/y.gps", "a b:c.gps", "2024-05-01_10-00-00.gps", "..", "2024-05-01_10-00 x.gps" })
                upload(server.getPort(), name);
            port = server.getPort();
            user = "anna";
            TrackListActivity a = start();
            a.buttons[1].performClick(); // Server
            waitFor(() -> a.listLoaded && a.files.size() == 3 && !a.busyDialog.isShowing());
            // the entry is the first 16 characters, ':' and ' ' as '-', the name whole; names with a '/' and ".." are left out
            File whole = new File(a.serverDir, "2024-05-01_10-00-00.gps");
            File blank = new File(a.serverDir, "2024-05-01_10-00 x.gps");
            assertEquals(Arrays.asList(blank, whole, new File(a.serverDir, "a b:c.gps")), a.files);
            assertEquals(Arrays.asList("2024-05-01_10-00", "2024-05-01_10-00", "a-b-c.gps"), a.entries);
            // with details the name runs to the first blank; only the entry is cut; sorted by name, each entry with its file
            a.showDetails = true;
            a.buttons[1].performClick();
            waitFor(() -> a.listLoaded && a.files.size() == 3 && a.files.contains(new File(a.serverDir, "a")));
            assertEquals(Arrays.asList(new File(a.serverDir, "2024-05-01_10-00"), whole, new File(a.serverDir, "a")), a.files);
            assertEquals(Arrays.asList("2024-05-01_10-00 x.gps " + TRACK.length(), "2024-05-01_10-00 " + TRACK.length(),
                    "a b:c.gps " + TRACK.length()), a.entries);
            pick(a.listView, 1);
            waitFor(a::isFinishing);
            assertEquals(whole.getPath(), shadowOf(a).getResultIntent().getStringExtra("track_path"));
            assertEquals(TRACK, new String(Files.readAllBytes(whole.toPath())));
        } finally {
            server.close();
        }
    }

    @Test
    public void stravaListLoadsTheRestAfterACountMismatch() throws Exception {
        StravaServer strava = new StravaServer();
        try {
            for (int i = 0; i < 35; i++)
                strava.rides.add(new StravaServer.Ride("Ride " + i, 1714557600L + i * 86400, 10000, 1800));
            RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit()
                    .putString("strava_api", strava.getApi()).putString("strava_access_token", strava.issueToken()).commit();
            TrackListActivity a = start();
            a.buttons[2].performClick(); // Strava
            waitFor(() -> a.listLoaded && a.listView.getCount() == 35 && !a.busyDialog.isShowing());
            // the first page held 30: the follow-up brought the other five
            assertEquals("30", a.stravaCountView.getText().toString());
            assertEquals("35 activities  350.0 km  17:30 h", a.infoView.getText().toString());
            assertEquals("Ride 34\n2024-06-04T10:00:00Z  10.00 km  0:30 h", a.entries.get(34));
        } finally {
            strava.close();
        }
    }
}
