/*
 * Drives five screens of the app under Robolectric. Each test starts an activity with extras
 * through start, finds and clicks controls by their text with TestViews, and then checks what the
 * screen left behind: the result code and intent, any started intent, toasts or view state. The
 * helpers here build the launching intent, run delayed main looper work and read the wrapped share
 * intent. lines writes the file the viewer tests open, in a temporary folder kept for each test.
 */
package com.cyratia.share.activity;

import static com.cyratia.share.activity.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.*;
import android.view.*;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.*;
import java.io.File;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

/** The file viewer, colour picker, about, crash report and web page screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setup() drives the activity through create, start and resume, so its views exist when this
     * returns.
     */
    static <T extends Activity> T start(Class<T> cls, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtras(extras);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Bundle extra(String key, String value) {
        Bundle extras = new Bundle();
        extras.putString(key, value);
        return extras;
    }

    static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Inside this class this hides the imported TestViews.idle. It runs the main looper tasks due
     * within one second of virtual time, so delayed posts such as a scroll or a reload also run.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The next started activity is a wrapper. The intent it carries under EXTRA_INTENT is what the
     * screen shared, and its EXTRA_TEXT is what the tests compare.
     */
    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    File lines(int n) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append("line ").append(i).append('\n');
        return Files.write(tmp.newFile("ride.txt").toPath(), s.toString().getBytes()).toFile();
    }

    /**
     * The scroll view's first child is the TextView that holds the file text.
     */
    static String text(FileViewerActivity a) {
        return ((TextView) a.scrollView.getChildAt(0)).getText().toString();
    }

    @Test
    public void viewerShowsFileExportsReloadsToTheEndAndReturnsOk() throws Exception {
        File file = lines(100);
        Bundle extras = extra("file_name", file.getPath());
        extras.putBoolean("email", true);
        FileViewerActivity a = start(FileViewerActivity.class, extras);
        assertEquals("ride.txt", a.getTitle().toString());
        assertTrue(text(a).startsWith("line 0\nline 1\n"));

        click(screen(a), "Export");
        assertEquals(text(a), started(a).getStringExtra(Intent.EXTRA_TEXT));
        // The line is appended after the screen has loaded the file, so only Reload can show it.
        Files.write(file.toPath(), "added\n".getBytes(), StandardOpenOption.APPEND);
        click(screen(a), "Reload");
        idle();
        assertTrue(text(a).endsWith("line 99\nadded\n"));
        // After the reload the view is scrolled away from the top, toward the new end.
        assertTrue(a.scrollView.getScrollY() > 0);

        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("ok", shadowOf(a).getResultIntent().getStringExtra("file_viewer"));
    }

    @Test
    public void viewerShowsFirst2048LinesAndLogcatUnderItsTitle() throws Exception {
        // 2100 lines are written and the first 2048 are shown, so index 2047 is the last line on
        // screen.
        String[] shown = text(start(FileViewerActivity.class, extra("file_name", lines(2100).getPath()))).split("\n");
        assertEquals(2048, shown.length);
        assertEquals("line 2047", shown[2047]);
        // The name "log" is not a file path here; it gives the screen the title LogCat.
        assertEquals("LogCat", start(FileViewerActivity.class, extra("file_name", "log")).getTitle().toString());
    }

    @Test
    public void colorPickerKeepsSelectionInViewTakesCellOrHexAndReturnsIt() {
        Bundle extras = new Bundle();
        extras.putInt("color", Color.WHITE);
        ColorPickerActivity a = start(ColorPickerActivity.class, extras);
        idle();
        // A positive horizontal scroll shows that the cell of the starting colour was scrolled
        // into view, away from the red cell at the start of the row.
        assertTrue(a.scrollView.getScrollX() > 0);

        View red = ((ViewGroup) a.scrollView.getChildAt(0)).getChildAt(0);
        red.performClick();
        assertEquals(Color.RED, a.chosenColor.getColor());
        assertSame(red, a.selectedView);

        click(screen(a), "Hex");
        EditText hex = find(dialog(), EditText.class, 0);
        // The hex field shows red as six digits without alpha. Typing 336699 then yields the
        // opaque 0xff336699.
        assertEquals("ff0000", hex.getText().toString());
        hex.setText("336699");
        click(dialog(), "OK");
        assertEquals(0xff336699, a.chosenColor.getColor());

        click(screen(a), "OK");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(0xff336699, shadowOf(a).getResultIntent().getIntExtra("color", 0));
    }

    @Test
    public void aboutReturnsUpdateOrCancel() {
        // Both buttons finish with RESULT_OK; only the lowercased label in extra_about_result
        // tells them apart.
        for (String button : new String[] {"Update", "Cancel"}) {
            AboutActivity a = start(AboutActivity.class, new Bundle());
            click(screen(a), button);
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals(button.toLowerCase(), shadowOf(a).getResultIntent().getStringExtra("extra_about_result"));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void crashReportClosesOrSends() {
        CrashReportActivity a = start(CrashReportActivity.class, extra("text", "trace"));
        click(screen(a), "Close");
        assertTrue(a.isFinishing());
        // Close starts nothing, unlike Send below.
        assertNull(shadowOf(a).getNextStartedActivity());

        a = start(CrashReportActivity.class, extra("text", "trace"));
        click(screen(a), "Send");
        assertEquals("trace", started(a).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(a.isFinishing());
    }

    @Test
    public void webPageLoadsKeepsLinksInsideAndToastsErrors() {
        String url = "http://127.0.0.1:8080/";
        WebView web = start(WebViewActivity1.class, extra("url", url + "a")).webView;
        assertEquals(url + "a", shadowOf(web).getLastLoadedUrl());
        // A true return means the WebView handles the link itself by loading it in place, as the
        // next assertion shows.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "b"));
        assertEquals(url + "b", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", url + "b");
        // The toast is posted, so the looper must run before its text can be read.
        idle();
        assertEquals("Error: host lookup", ShadowToast.getTextOfLatestToast());
        // the page's own host gets the credentials, another host a refusal
        List<String> answers = new ArrayList<>();
        HttpAuthHandler auth = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answers.add(user); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        // The host of the loaded url is answered with user "root"; any other host is cancelled.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, auth, "127.0.0.1", "realm");
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, auth, "example.org", "realm");
        assertEquals(Arrays.asList("root", "cancel"), answers);
    }
}
