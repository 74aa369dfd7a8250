package com.cyratia.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickedFileReturnsToTheCaller() throws Exception {
        File tracks = tmp.newFolder("Tracks");
        File ride = new File(tracks, "ride.gps");
        ride.createNewFile();
        // as the main menu starts it (request 9009), with the extension of the files to pick
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilePickerActivity.class)
                .putExtra("file_path", tracks.getPath())
                .putStringArrayListExtra("file_extensions", new ArrayList<>(Arrays.asList(".gps")));
        FilePickerActivity a = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        assertEquals(ride, list.getItemAtPosition(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(ride.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("file_path"));
    }
}
