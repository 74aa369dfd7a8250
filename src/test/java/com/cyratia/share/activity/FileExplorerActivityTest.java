/*
 * Robolectric tests of the file browser. start opens it on a folder with an extension filter, file
 * writes one-byte files under the temporary root, and tap and option drive a row's click or its
 * long-press menu. The tests check listing order and filtering, entering folders and going back,
 * returning a picked file, the card folder on a two-volume device, where back stops, the per-file
 * options, deleting a folder with its contents behind a progress dialog, and the New, Home and
 * Exit buttons.
 */
package com.cyratia.share.activity;

import static com.cyratia.share.activity.TestViews.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    FileExplorerActivity start(File dir, String... extensions) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class);
        intent.putExtra("file_path", dir.getPath());
        intent.putStringArrayListExtra("file_extensions", new ArrayList<>(asList(extensions))); // may be empty
        return Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
    }

    File file(String name) throws Exception {
        // Names may include folders. Their parents are created first, so a single call sets up
        // nested files.
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "x".getBytes());
        return file;
    }

    static List<String> names(FileExplorerActivity a) {
        List<String> names = new ArrayList<>();
        // Names come in adapter order, which is the order the tests compare against.
        for (int i = 0; i < a.fileAdapter.getCount(); i++) names.add(a.fileAdapter.getItem(i).getName());
        return names;
    }

    static void tap(FileExplorerActivity a, int i) {
        a.fileListView.performItemClick(a.fileListView.getChildAt(i), i, i);
    }

    // long press on an entry, then pick one of its options (or none: -1)
    static void option(FileExplorerActivity a, int i, int option) {
        ListView list = a.fileListView;
        // The long-click listener is called directly with the row's view and its index.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
        if (option < 0) return;
        // The options are the first ListView in the latest dialog, and option is the row index in
        // it.
        list = find(dialog(), ListView.class, 0);
        list.performItemClick(list.getChildAt(option), option, option);
    }

    @Test
    public void listsSortedEntersFolderPicksOrViewsFile() throws Exception {
        File gpx = file("b.gpx");
        file("a.txt");
        file("C.gpx");
        file(".hidden");
        File sub = tmp.newFolder("sub");
        FileExplorerActivity a = start(tmp.getRoot(), ".gpx");
        // Folders come first, then files by name ignoring case, with the hidden file dropped.
        // a.txt stays listed even though the filter is .gpx.
        assertEquals(asList("sub", "a.txt", "b.gpx", "C.gpx"), names(a));
        // y.GPX is created after the listing, so only the rule itself is checked, not the adapter.
        assertFalse(FileExplorerActivity.isVisibleFile(a, file("y.GPX")));

        tap(a, 0);
        assertEquals(sub, a.currentDir);
        assertTrue(names(a).isEmpty());
        a.onBackPressed();
        assertEquals(tmp.getRoot(), a.currentDir);
        assertFalse(a.isFinishing());

        // A file that doesn't match the extensions opens in FileViewerActivity with its full path.
        tap(a, 1);
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(tmp.getRoot() + "/a.txt", viewer.getStringExtra("file_name"));

        // A matching file is returned with RESULT_OK, -1, along with its absolute path and its
        // folder, and the browser finishes.
        tap(a, 2);
        assertEquals(-1, shadowOf(a).getResultCode());
        assertEquals(gpx.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("file_path"));
        assertEquals(tmp.getRoot().getPath(), shadowOf(a).getResultIntent().getStringExtra("dir_path"));
        assertTrue(a.isFinishing());
    }

    /** A device whose second files dir is on a card. */
    public static class CardExplorer extends FileExplorerActivity {
        @Override
        public File[] getExternalFilesDirs(String type) {
            // The first entry stands for internal storage and the second for the card. The test
            // expects the second to become sdCard.
            return new File[] { new File(Environment.getExternalStorageDirectory(), "Android/data/x"), new File(getFilesDir(), "card/Android/data/x") };
        }
    }

    @Test
    public void aSecondVolumeIsTheCard() {
        FileExplorerActivity a = Robolectric.buildActivity(CardExplorer.class).setup().get();
        assertEquals(new File(a.getFilesDir(), "card/Android/data/x"), a.sdCard);
    }

    @Test
    public void backStopsAtHomeDirOneAboveRootInDevMode() throws Exception {
        // A file is written only to create the folder one level below the temporary root. One back
        // reaches that root, and the next finishes the activity.
        File root = file("root/jane.roe").getParentFile();
        FileExplorerActivity a = start(root);
        a.onBackPressed();
        assertEquals(tmp.getRoot(), a.currentDir);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void optionsOpenShareRenameDeleteAndFolderOnlyToasts() throws Exception {
        tmp.newFolder("sub");
        File f = file("f.txt");
        FileExplorerActivity a = start(tmp.getRoot());
        // Long-pressing a folder, row 0, opens no options but shows a Folder toast.
        option(a, 0, -1);
        idle();
        assertEquals("Folder", ShadowToast.getTextOfLatestToast());

        // For a file, rows 0 to 3 are open, share, delete and rename, in that order.
        option(a, 1, 0);
        assertEquals(f.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("file_name"));
        option(a, 1, 1);
        // Share starts a chooser whose wrapped intent carries a content Uri.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        option(a, 1, 3);
        EditText name = find(dialog(), EditText.class, 0);
        assertEquals("f.txt", name.getText().toString());
        name.setText("g.txt");
        click(dialog(), "OK");
        assertEquals(asList("sub", "g.txt"), names(a));

        option(a, 1, 2);
        assertEquals(asList("sub"), names(a));
    }

    @Test
    public void deletesFolderWithAllItHoldsBehindProgressDialog() throws Exception {
        file("jane.roe");
        file("d/e/x.txt");
        FileExplorerActivity a = start(tmp.getRoot());
        // Row 0 is the folder d, since folders are listed before files. Deleting it shows a
        // progress dialog.
        option(a, 0, 2);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The test polls until the dialog closes. By then d and everything under it must be gone.
        waitFor(() -> !progress.isShowing());
        assertFalse(new File(tmp.getRoot(), "d").exists());
        assertEquals(asList("jane.roe"), names(a));
    }

    @Test
    public void newWritesFileHomeGoesHomeExitCloses() throws Exception {
        File sub = tmp.newFolder("sub");
        FileExplorerActivity a = start(tmp.getRoot());
        tap(a, 0);
        // New writes into the current folder, which after the tap is sub.
        click(a.getWindow().getDecorView(), "New");
        find(dialog(), EditText.class, 0).setText("n.txt");
        find(dialog(), EditText.class, 1).setText("hello");
        click(dialog(), "Save");
        assertEquals("hello", new String(Files.readAllBytes(new File(sub, "n.txt").toPath())));
        assertEquals(asList("n.txt"), names(a));

        click(a.getWindow().getDecorView(), "Home");
        assertEquals(tmp.getRoot(), a.currentDir);
        // a text that can't be written is told: "sub" is a folder
        click(a.getWindow().getDecorView(), "New");
        find(dialog(), EditText.class, 0).setText("sub");
        click(dialog(), "Save");
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        // Exit finishes the activity.
        click(a.getWindow().getDecorView(), "Exit");
        assertTrue(a.isFinishing());
    }
}
