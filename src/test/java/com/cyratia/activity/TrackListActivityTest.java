package com.cyratia.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import com.cyratia.stracks.sTracksActivity;
import com.garmin.fit.*;
import dialogs.MessageDialog;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class TrackListActivityTest {
    static final String TRACK = "1714557600000 48.100000 11.500000 520.0 5.0 0 0 120 180 85 20\n"
            + "1714557610000 48.100500 11.500500 521.0\nbad line\n1714557620000 48.101000 11.501000 522.5\n";

    File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Tracks");

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.call());
    }

    TrackListActivity start(String... tracks) throws Exception {
        for (String name : tracks) {
            new File(dir, "Trash").mkdirs();
            Files.write(new File(dir, name).toPath(), TRACK.getBytes());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackListActivity.class)
                .putExtra("extra_server_host", "127.0.0.1").putExtra("extra_server_port", 9)
                .putExtra("extra_user_name", "").putExtra("extra_password", "")
                .putExtra("extra_file_path", dir.getPath());
        return Robolectric.buildActivity(TrackListActivity.class, intent).setup().get();
    }

    static MessageDialog dialog() {
        idle();
        return (MessageDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    @Test
    public void aTappedTrackShowsInTheMainActivity() throws Exception {
        sTracksActivity main = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        main.buttonActions[0] = 10; // the first button on the first page
        main.button1.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9002, started.requestCode);
        Files.write(new File(main.tracksDir, "2024-05-01_10-00.gps").toPath(), TRACK.getBytes());
        Files.write(new File(main.tracksDir, "2024-05-02_10-00.gps").toPath(), TRACK.getBytes());
        TrackListActivity a = Robolectric.buildActivity(TrackListActivity.class, started.intent).setup().get();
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
        waitFor(() -> main.distance > 100);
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
        pick(dialog().getListView(), 0); // Trash
        clickButton("Yes");
        assertTrue(new File(dir, "Trash/c.gps").exists());
        assertTrue(new File(dir, "Trash/a.gps").exists());
        assertEquals(1, a.listView.getCount());
        a.listView.clearChoices();
        pick(a.listView, 0);
        a.buttons[6].performClick();
        pick(dialog().getListView(), 1); // Delete
        clickButton("Yes");
        assertFalse(new File(dir, "b.gps").exists());
        assertEquals(0, a.listView.getCount());
    }

    static void clickButton(String text) {
        ArrayList<android.view.View> found = new ArrayList<>();
        dialog().getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View v : found)
            if (((android.widget.TextView) v).getText().toString().equals(text)) v.performClick();
        idle();
    }

    @Test
    public void labelsAreRemovedAtBothEndsAndSaved() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit()
                .putString("track_labels1", "a@b@c").commit();
        TrackListActivity a = start();
        a.buttons[3].performClick(); // Labels
        pick(dialog().getListView(), 0);
        for (String[] step : new String[][] { { "0", "b@c" }, { "1", "b" } }) {
            ListView labels = dialog().getListView();
            int row = Integer.parseInt(step[0]);
            labels.getOnItemLongClickListener().onItemLongClick(labels, null, row, row);
            clickButton("Yes");
            assertEquals(step[1], a.labels1);
            assertEquals(step[1], a.prefs.getString("track_labels1", ""));
        }
        assertEquals(1, dialog().getListView().getCount());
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
        try (java.io.InputStream in = new java.io.FileInputStream(fit)) {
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
        assertTrue(task.export(out, false, false).endsWith("3 points"));
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"sTracks\""
                + " xmlns=\"http://www.topografix.com/GPX/1/1\">\n";
        assertEquals(head + "<trk><name>r&amp;d</name><trkseg>\n"
                + "<trkpt lat=\"48.100000\" lon=\"11.500000\"><ele>520.0</ele><time>2024-05-01T10:00:00Z</time></trkpt>\n"
                + "<trkpt lat=\"48.100500\" lon=\"11.500500\"><ele>521.0</ele><time>2024-05-01T10:00:10Z</time></trkpt>\n"
                + "<trkpt lat=\"48.101000\" lon=\"11.501000\"><ele>522.5</ele><time>2024-05-01T10:00:20Z</time></trkpt>\n"
                + "</trkseg></trk>\n</gpx>\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        task.export(out, false, true);
        assertEquals(head + "<rte><name>r&amp;d</name>\n"
                + "<rtept lat=\"48.100000\" lon=\"11.500000\"><ele>520.0</ele></rtept>\n"
                + "<rtept lat=\"48.100500\" lon=\"11.500500\"><ele>521.0</ele></rtept>\n"
                + "<rtept lat=\"48.101000\" lon=\"11.501000\"><ele>522.5</ele></rtept>\n"
                + "</rte>\n</gpx>\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    @Test
    public void withoutAccountOrServerTheErrorShows() throws Exception {
        TrackListActivity a = start();
        a.buttons[1].performClick(); // Server, no account
        idle();
        assertEquals("Log in to the server first (Accounts).", ShadowToast.getTextOfLatestToast());
        // nothing listens on the port: busy shows, then ends, and the error goes to showError
        a.userName = "anna";
        a.buttons[1].performClick();
        waitFor(() -> a.listLoaded && !a.busyDialog.isShowing());
        assertTrue(ShadowDialog.getShownDialogs().contains(a.busyDialog));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR"));
    }
}
