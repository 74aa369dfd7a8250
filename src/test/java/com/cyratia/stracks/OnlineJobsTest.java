package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyratia.activity.StravaWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.AppServer;
import server.StravaServer;
import server.UpdateServer;

/** The online jobs of the main activity against the servers' stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

    final Application app = RuntimeEnvironment.getApplication();
    AppServer server;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(9667);
        server.addAccount("anna", "secret", "anna@example.org");
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        sTracksRoot.fullVersion = sTracksRoot.updatesEnabled = sTracksRoot.developerMode = false;
    }

    sTracksActivity start() {
        return Robolectric.buildActivity(sTracksActivity.class).setup().get();
    }

    void prefs(String key, String value) {
        app.getSharedPreferences("sTracksPrefsFile", 0).edit().putString(key, value).commit();
    }

    /** Runs the UI thread until done holds. */
    static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The n-th view of the class, or the view whose text starts with the text, under root. */
    static View find(View root, Object what, int[] n) {
        if (what instanceof Class ? ((Class<?>) what).isInstance(root) && n[0]-- == 0
                : root instanceof TextView && ((TextView) root).getText().toString().startsWith((String) what)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), what, n);
            if (found != null) return found;
        }
        return null;
    }

    static EditText edit(int n) {
        return (EditText) find(dialog().getWindow().getDecorView(), EditText.class, new int[] { n });
    }

    static void click(String text) {
        find(dialog().getWindow().getDecorView(), text, null).performClick();
    }

    static boolean shows(String text) {
        return dialog() != null && dialog().isShowing() && find(dialog().getWindow().getDecorView(), text, null) != null;
    }

    String log(sTracksActivity a) throws Exception {
        return new String(Files.readAllBytes(a.logFile.toPath()));
    }

    /** The main menu's Accounts entry. */
    Dialog accounts(sTracksActivity a) {
        a.mainMenu.onItemClick(null, 8, 15);
        return dialog();
    }

    @Test
    public void loginChecksTheAccountAndLogoutClearsIt() throws Exception {
        sTracksRoot.fullVersion = true;
        sTracksActivity a = start();
        Dialog accounts = accounts(a);
        ((Button) accounts.findViewById(R.id.login_button)).performClick();
        assertFalse(accounts.isShowing());
        edit(0).setText("anna");
        edit(1).setText("wrong");
        click("OK");
        await(() -> shows("ERROR wrong password"));
        assertEquals("", a.userName);

        shadowOf(app).clearStartedServices();
        accounts = accounts(a);
        ((Button) accounts.findViewById(R.id.login_button)).performClick();
        assertEquals("logout", shadowOf(app).getNextStartedService().getStringExtra("cmd"));
        edit(0).setText(" anna ");
        edit(1).setText("secret");
        click("OK");
        await(() -> "'anna'  logged in.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret", app.getSharedPreferences("sTracksPrefsFile", 0).getString("password", ""));

        accounts = accounts(a);
        Button login = accounts.findViewById(R.id.login_button);
        assertEquals("Logout", login.getText().toString());
        assertEquals("anna", ((TextView) accounts.findViewById(R.id.account_user_view)).getText().toString());
        login.performClick();
        assertEquals("", a.userName + a.password);
        assertEquals("", app.getSharedPreferences("sTracksPrefsFile", 0).getString("user", "?"));
        assertEquals("logout", shadowOf(app).getNextStartedService().getStringExtra("cmd"));
        assertEquals("Login", login.getText().toString());
        assertEquals(a.notLoggedInText, ((TextView) accounts.findViewById(R.id.account_status_view)).getText().toString());
        assertEquals("", ((TextView) accounts.findViewById(R.id.account_user_view)).getText().toString());
    }

    @Test
    public void passwordResetAsksTheServerThenHasItSend() throws Exception {
        sTracksRoot.fullVersion = true;
        sTracksActivity a = start();
        ((Button) accounts(a).findViewById(R.id.login_button)).performClick();
        click("Password?");
        click("OK");
        await(() -> shows(a.noEmailText));

        ((Button) accounts(a).findViewById(R.id.login_button)).performClick();
        click("Password?");
        edit(0).setText(" Anna@Example.org ");
        click("OK");
        await(() -> shows("A new password will be sent by email to\n\nanna@example.org\n"));
        assertTrue(server.mails.isEmpty());
        click("OK");
        await(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(server.password("anna"), server.mails.get("anna@example.org"));

        // in German, and an address the server does not know gives no dialog
        a.language = "Deutsch";
        EditText email = new EditText(a);
        email.setText("anna@example.org");
        new WorkTask(new DialogActionListener(a, email, 1), 3).run();
        await(() -> shows("Ein neues Passwort wird an folgende Adresse gesendet:\n\n"
                + "anna@example.org\n\nBitte sobald wie moeglich durch ein eigenes Passwort ersetzen.\n"));
        Dialog german = dialog();
        email.setText("bert@example.org");
        new WorkTask(new DialogActionListener(a, email, 1), 3).run();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog() == german);
    }

    /** The sign-in page as StravaWebView loads it: the redirect's URL. */
    static String signIn(String api) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(api.replace("/api/v3", "")
                + "/oauth/mobile/authorize?redirect_uri=http://auth.example/android/app/strava_auth.cgi").openConnection();
        http.setInstanceFollowRedirects(false);
        assertEquals(302, http.getResponseCode());
        return http.getHeaderField("Location");
    }

    @Test
    public void stravaLoginSyncAndLogout() throws Exception {
        StravaServer strava = new StravaServer();
        try {
            prefs("strava_api", strava.getApi());
            sTracksActivity a = start();
            Dialog accounts = accounts(a);
            await(() -> a.notLoggedInText.equals(a.stravaStatusView.getText().toString()));
            a.stravaLoginButton.performClick();
            ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(StravaWebView.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(9007, started.requestCode);
            String code = Uri.parse(signIn(strava.getApi())).getQueryParameter("code");
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("extra_access_code", code));
            await(() -> "Anna Berg".equals(a.stravaAthleteView.getText().toString()));
            assertEquals(a.loggedInText, a.stravaStatusView.getText().toString());
            assertEquals(a.logoutText, a.stravaLoginButton.getText().toString());
            String token = a.stravaAccessToken;
            assertTrue(strava.tokens.contains(token));
            assertEquals(token, app.getSharedPreferences("sTracksPrefsFile", 0).getString("strava_access_token", ""));
            assertTrue(a.stravaTokenExpiry > System.currentTimeMillis() / 1000);

            // a ride of two fixes 1 km apart, 4 minutes
            try (FileWriter w = new FileWriter(new File(a.tracksDir, "ride.gps"))) {
                w.write("1700000000000 47.0 8.0 400\n1700000240000 47.008993 8.0 410\n");
            }
            a.stravaUploadButton.performClick();
            assertFalse(a.stravaUploadButton.isEnabled());
            await(() -> a.stravaUploadButton.isEnabled());
            assertEquals("1", a.stravaUploadView.getText().toString());
            assertEquals(1000, strava.rides.get(0).distance, 1);
            assertEquals(240, strava.rides.get(0).movingTime);

            a.stravaLoginButton.performClick();
            assertEquals("", a.stravaAccessToken + a.stravaRefreshToken + a.stravaAthleteName);
            assertEquals(0, a.stravaTokenExpiry);
            await(() -> strava.revoked.contains(token) && a.loginText.equals(a.stravaLoginButton.getText().toString()));
            assertEquals(a.notLoggedInText, a.stravaStatusView.getText().toString());
            assertTrue(accounts.isShowing());
        } finally {
            strava.close();
        }
    }

    @Test
    public void updateCheckAtStartReadsTheServerAndStaysOff() throws Exception {
        UpdateServer update = new UpdateServer();
        try {
            update.version = "9.0";
            update.buildTime = "2999/01/01 00:00:00";
            prefs("release_server", update.getHost());
            PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            shadowOf(power).setIsPowerSaveMode(true);
            sTracksActivity a = start();
            await(() -> shows("Energiesparmodus"));
            String log = log(a);
            assertTrue(log.contains("remote_version = 9.0\n"));
            assertTrue(log.contains("remote_build_time = 2999/01/01 00:00:00\n"));
            assertTrue(log.contains("No Software Update (play version)"));
            assertEquals("/stracks/version.txt?version=0.001&name=1.0&msg=", update.requests.get(0));
            click("OK");
            assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        } finally {
            update.close();
        }
    }

    @Test
    public void updatesByVersionOrByBuildTimeInDeveloperMode() throws Exception {
        UpdateServer update = new UpdateServer();
        try {
            prefs("release_server", update.getHost());
            sTracksActivity a = start();
            sTracksRoot.updatesEnabled = true;
            update.version = "0.001";
            update.buildTime = "2999/01/01 00:00:00";
            new WorkTask(a, 8).run();
            assertFalse(log(a).contains("update\n"));
            update.version = "0.002";
            new WorkTask(a, 8).run();
            assertTrue(log(a).contains("\nupdate\n"));
            assertTrue(shows("Version 0.002 is available. Install it?"));
            update.apk = "release package".getBytes();
            click("OK");
            File apk = new File(a.programFolder, "stracks.apk");
            await(() -> apk.length() == 15);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());

            // in developer mode only a newer build time counts
            sTracksRoot.developerMode = true;
            update.version = "9.0";
            update.buildTime = "2000/01/01 00:00:00";
            new WorkTask(a, 8).run();
            assertFalse(a.updatePending);
            update.buildTime = "2999/01/01 00:00:00";
            update.version = "0.0";
            new WorkTask(a, 8).run();
            assertTrue(a.updatePending);
            assertTrue(shows("A new developer build is available. Install it?"));

            // the developer update (RootListener 6) fetches the devel channel's package; Home
            // (RootListener 7) opens the help page
            update.apk = "devel".getBytes();
            new RootListener(a, 6).onClick(null, 0);
            await(() -> new File(a.programFolder, "stracks_devel.apk").length() == 5);
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
            new RootListener(a, 7).onClick(null, 0);
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertEquals("http://127.0.0.1/help/Home", shadowOf(app).getNextStartedActivity().getDataString());
        } finally {
            update.close();
        }
    }

    @Test
    public void crashReportIsSentAtStart() throws Exception {
        prefs("account", "anna");
        prefs("server_user", "anna");
        File report = new File(app.getFilesDir(), "crash_report.txt");
        Files.write(report.toPath(), "java.lang.NullPointerException".getBytes());
        sTracksActivity a = start();
        await(() -> a.crashReportLogFile.exists());
        assertEquals(1, server.crashReports.size());
        assertEquals("java.lang.NullPointerException", server.crashReports.get(0).get("text"));
        assertEquals("anna", server.crashReports.get(0).get("account"));
        assertFalse(report.exists());
    }

    @Test
    public void waypointSavedWhileLoggedInIsUploaded() throws Exception {
        prefs("user", "anna");
        prefs("password", "secret");
        app.getSharedPreferences("sTracksPrefsFile", 0).edit().putInt("button_action_0", 12).commit();
        sTracksActivity a = start();
        a.button1.performClick();
        edit(0).setText("Hut");
        edit(1).setText("8.5");
        edit(2).setText("47.25");
        edit(3).setText("1200");
        click("OK");
        Dialog wait = dialog();
        assertTrue(wait instanceof dialogs.WaitDialog);
        await(() -> !wait.isShowing());
        assertTrue(new String(server.file("anna", "Hut.wpt")).contains("47.25"));
        assertTrue(new File(a.waypointDir, "Hut.wpt").exists());
    }

    @Test
    public void sessionListenerResetsDisclaimersAndValues() {
        sTracksActivity a = start();
        a.upValue = 1.5f;
        a.downValue = 2f;
        CheckBox up = new CheckBox(a), down = new CheckBox(a);
        EditText upText = new EditText(a), downText = new EditText(a);
        new SessionClickListener(a, up, down, upText, downText, 1).onClick(null);
        assertTrue(up.isChecked() && down.isChecked());
        assertEquals("1.50", upText.getText().toString());
        assertEquals("2.00", downText.getText().toString());
    }
}
