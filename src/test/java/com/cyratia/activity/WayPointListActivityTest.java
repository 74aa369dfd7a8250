/*
 * Robolectric tests of the waypoint list screen. start fills a temporary folder with waypoint,
 * text and picture files and a nested subfolder, then launches the activity on that folder with
 * server, user and display extras. choose drives one row through the menu that a tap on it opens.
 * The tests check row icons, names and alternating colours, entering a folder and going back,
 * deleting a folder's files while its subfolders stay, and an upload answered by a local
 * ServerSocket whose reply must show in a dialog.
 */
package com.cyratia.activity;

import static com.cyratia.share.activity.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.widget.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WayPointListActivityTest {
    /**
     * Each test gets a fresh folder that is removed afterwards, so files written by start never
     * carry over into another test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The waypoint folder of the latest start. Tests read it to check what the activity deleted or
     * showed.
     */
    File dir;

    /**
     * Must run before a test touches dir. The port becomes the server port extra, so the upload
     * test can aim the activity at its own socket while the other tests pass any number.
     */
    WayPointListActivity start(int port) throws Exception {
        dir = tmp.newFolder("WayPoints");
        // The nested names give sub the files a.wpt and b.txt plus an inner folder holding c.wpt,
        // the layout the delete test relies on.
        for (String name : new String[] { "home.wpt", "note.txt", "sub/a.wpt", "sub/b.txt", "sub/inner/c.wpt" }) {
            // Parents are created first because Files.write does not create missing folders.
            new File(dir, name).getParentFile().mkdirs();
            Files.write(new File(dir, name).toPath(), "name=x\n".getBytes());
        }
        // An 8 by 8 JPEG named like home.wpt acts as that waypoint's picture in the row test.
        try (OutputStream out = new FileOutputStream(new File(dir, "home.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // as the main menu starts it (request 9004)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WayPointListActivity.class)
                .putExtra("extra_server_host", "127.0.0.1").putExtra("extra_server_port", port)
                .putExtra("extra_file_path", dir.getPath()).putExtra("extra_user_name", "anna")
                .putExtra("extra_password", "pw").putExtra("extra_language", "en").putExtra("extra_dialog_style", 2);
        // setup runs create, start and resume, so the list is already filled when the activity is
        // returned.
        return Robolectric.buildActivity(WayPointListActivity.class, intent).setup().get();
    }

    // taps the file's row, then the item of its menu
    static void choose(WayPointListActivity a, String name, String item) {
        // The row is found by the File object the activity holds, so name is relative to the
        // folder it is showing at the moment.
        int i = a.files.indexOf(new File(a.imageDir, name));
        a.listView.performItemClick(a.listView.getChildAt(i), i, i);
        // The tap is expected to raise an AlertDialog whose list rows are MenuItems, matched by
        // title.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Every row whose title equals item is clicked. A title that isn't there clicks nothing.
        for (int k = 0; k < menu.getListView().getCount(); k++)
            if (item.equals(((MenuItem) menu.getListView().getItemAtPosition(k)).getTitle().toString()))
                shadowOf(menu).clickOnItem(k);
        // Lets the work posted by the chosen item run before the caller checks its effects.
        idle();
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // the README's start: real pictures
    public void rowsShowIconsAndNames() throws Exception {
        WayPointListActivity a = start(9667);
        String[] names = { "home.jpg", "home", "note.txt", "sub" };
        LinearLayout row = null;
        // Passing the previous row back as the reused view checks that a recycled row is
        // recoloured: positions 0 and 2 must come out grey, 1 and 3 white.
        for (int i = 0; i < 4; i++) { // each row reuses the one before, greyed or not
            row = (LinearLayout) a.adapter.getView(i, row, a.listView);
            assertEquals(names[i], ((TextView) row.getChildAt(1)).getText().toString());
            assertEquals(i % 2 == 0 ? 0xff8c8c8c : 0xffffffff, ((TextView) row.getChildAt(1)).getCurrentTextColor());
            ImageView icon = (ImageView) row.getChildAt(0);
            if (i < 2) assertTrue(icon.getDrawable() instanceof BitmapDrawable); // thumbnail, picture of home.wpt
            else assertEquals(i == 2 ? R.drawable.file : R.drawable.folder, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Once the picture is gone, the waypoint row falls back to the waypoint icon. A null view
        // is passed so that no earlier row is reused.
        new File(dir, "home.jpg").delete();
        ImageView icon = (ImageView) ((LinearLayout) a.adapter.getView(1, null, a.listView)).getChildAt(0);
        assertEquals(R.drawable.waypoint, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapOpensTheRowMenuAndBackReturns() throws Exception {
        WayPointListActivity a = start(9667);
        // Opening sub replaces the list with its contents, with a.wpt first.
        choose(a, "sub", "Open");
        assertEquals(new File(dir, "sub/a.wpt"), a.adapter.getItem(0));
        // The first back returns to the top folder and its four rows. The second back, already at
        // the top, finishes the activity with result -1, RESULT_OK.
        a.onBackPressed();
        assertEquals(4, a.adapter.getCount());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(-1, shadowOf(a).getResultCode());
    }

    @Test
    public void deleteFilesKeepsSubfolders() throws Exception {
        WayPointListActivity a = start(9667);
        // Delete files first asks for confirmation, and the dialog's Delete button carries it out.
        choose(a, "sub", "Delete files");
        click(dialog(), "Delete");
        // Only the inner folder is left in sub, and the file inside it survives, so the deletion
        // does not descend into subfolders.
        assertArrayEquals(new String[] { "inner" }, new File(dir, "sub").list());
        assertTrue(new File(dir, "sub/inner/c.wpt").exists());
    }

    @Test
    public void uploadReportsInAMessage() throws Exception {
        // Port 0 picks a free port, and binding to loopback with a backlog of 1 keeps the server
        // local. The activity's request must arrive on it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            WayPointListActivity a = start(server.getLocalPort());
            choose(a, "home.wpt", "Upload");
            try (Socket s = server.accept()) {
                // The request is read as one line, and that line must carry the command, the user
                // name and the file name.
                String request = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                assertTrue(request, request.contains("cmd=upload") && request.contains("user=anna") && request.contains("name=home.wpt"));
                // This one-line reply is what the activity has to report.
                s.getOutputStream().write("OK stored\n".getBytes());
            }
            // The upload's result arrives later, so the test polls until a dialog shows the
            // success text, and that dialog must also contain Upload.
            waitFor(() -> find(dialog(), "home.wpt uploaded") != null);
            assertNotNull(find(dialog(), "Upload"));
        }
    }
}
