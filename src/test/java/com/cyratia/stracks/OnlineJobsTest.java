/*
 * Drives the main activity's network features end to end under Robolectric. Each test starts an
 * AppServer with one account, launches the activity through TestApp with string preferences
 * committed beforehand, and clicks through its dialogs. It then polls with await until the
 * background job's result shows in a dialog, toast, preference, field or the server's records.
 * Login, password reset, Strava sign-in and upload, the update check at start, crash reports and
 * waypoint uploads are covered. The sTracksRoot flags are static, so every test that sets one
 * relies on the teardown to reset it.
 */
package com.cyratia.stracks;

import static com.cyratia.stracks.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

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
        // A new server for every test on a fixed port; stopServer closes it so the next test can
        // bind the same port.
        server = new AppServer(9667);
        server.addAccount("anna", "secret", "anna@example.org");
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        // These flags are static and would otherwise carry one test's settings into later tests in
        // the same process.
        sTracksRoot.fullVersion = sTracksRoot.updatesEnabled = sTracksRoot.developerMode = false;
    }

    /**
     * Takes key/value pairs and commits each as a string preference before the activity is built,
     * so its start reads them; an odd count fails on settings[i + 1].
     */
    sTracksActivity start(String... settings) {
        for (int i = 0; i < settings.length; i += 2)
            prefs().edit().putString(settings[i], settings[i + 1]).commit();
        return TestApp.start();
    }

    static void type(String... texts) {
        // Fills the latest dialog's edit fields in view order, the i-th text into the i-th
        // EditText; fields beyond the given texts stay as they are.
        for (int i = 0; i < texts.length; i++) all(dialog(), EditText.class).get(i).setText(texts[i]);
    }

    /** The main menu's Accounts dialog; with login its login button is clicked. */
    static Dialog accounts(sTracksActivity a, boolean login) {
        a.mainMenu.onItemClick(null, 8, 15);
        Dialog d = ShadowDialog.getLatestDialog();
        // Depending on the login state the button opens the login dialog or logs out at once; the
        // first test uses both.
        if (login) d.findViewById(R.id.login_button).performClick();
        return d;
    }

    @Test
    public void loginChecksTheAccountAndLogoutClearsIt() throws Exception {
        sTracksRoot.fullVersion = true;
        sTracksActivity a = start();
        Dialog accounts = accounts(a, true);
        // The Accounts dialog closes before the login dialog opens, so dialog() now returns the
        // login dialog.
        assertFalse(accounts.isShowing());
        Dialog login = dialog();
        type("anna", "wrong");
        click("OK");
        // The check runs in the background; await keeps idling the main looper until the server's
        // error text shows.
        await(() -> find("ERROR wrong password") != null);
        assertTrue(login.isShowing());
        assertEquals("", a.userName);
        // Drops the service commands queued so far, so command() below reads the one this click
        // sends.
        shadowOf(app).clearStartedServices();
        accounts(a, true);
        // Opening the login dialog again first sends a logout command to the service.
        assertEquals("logout  null", command());
        // The padded user name still logs in; the toast below quotes it without the spaces.
        type(" anna ", "secret");
        click("OK");
        await(() -> "'anna'  logged in.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret", prefs().getString("password", ""));

        accounts = accounts(a, false);
        assertEquals("anna", text(accounts.findViewById(R.id.account_user_view)));
        assertEquals("Logout", text(accounts.findViewById(R.id.login_button)));
        accounts.findViewById(R.id.login_button).performClick();
        // The getString default "?" means the stored user must be present and empty, not missing,
        // for the three values to join to nothing.
        assertEquals("", a.userName + a.password + prefs().getString("user", "?"));
        assertEquals("logout  null", command());
        assertEquals("Login", text(accounts.findViewById(R.id.login_button)));
        // The Accounts dialog stays open and switches back to its logged-out texts.
        assertEquals(a.notLoggedInText, text(accounts.findViewById(R.id.account_status_view)));
        assertEquals("", text(accounts.findViewById(R.id.account_user_view)));
    }

    @Test
    public void passwordResetAsksTheServerThenHasItSend() throws Exception {
        sTracksRoot.fullVersion = true;
        sTracksActivity a = start();
        accounts(a, true);
        // OK with no address typed answers with the activity's no-email text.
        click("Password?");
        click("OK");
        await(() -> find(a.noEmailText) != null);
        accounts(a, true);
        click("Password?");
        // Padding and upper case still find the account; the confirmation shows the stored
        // lower-case address.
        type(" Anna@Example.org ");
        click("OK");
        await(() -> find("A new password will be sent by email to\n\nanna@example.org\n") != null);
        // The first request only looks the account up; the mail goes out after the confirmation's
        // OK.
        assertTrue(server.mails.isEmpty());
        click("OK");
        await(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(server.password("anna"), server.mails.get("anna@example.org"));

        // The language field alone switches the confirmation to its German text on the next
        // request.
        a.language = "Deutsch";
        accounts(a, true);
        click("Password?");
        type("anna@example.org");
        click("OK");
        await(() -> find("Ein neues Passwort wird an folgende Adresse gesendet:\n\nanna@example.org\n\nBitte") != null);
    }

    @Test
    public void stravaLoginSyncAndLogout() throws Exception {
        StravaServer strava = new StravaServer();
        try {
            // The Strava API address is committed before start, so the activity talks to the local
            // Strava server.
            sTracksActivity a = start("strava_api", strava.getApi());
            Dialog accounts = accounts(a, false);
            await(() -> a.notLoggedInText.equals(a.stravaStatusView.getText().toString()));
            a.stravaLoginButton.performClick();
            ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
            assertEquals("com.cyratia.activity.StravaWebView", signIn.intent.getComponent().getClassName());
            assertEquals(9007, signIn.requestCode);
            // The code is registered first, so the token exchange after the activity result
            // succeeds.
            strava.codes.add("c1"); // given out by the sign-in page (StravaWebViewTest)
            shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("extra_access_code", "c1"));
            await(() -> "Anna Berg".equals(a.stravaAthleteView.getText().toString()));
            assertEquals(a.loggedInText, a.stravaStatusView.getText().toString());
            String token = a.stravaAccessToken;
            assertEquals(token, prefs().getString("strava_access_token", ""));
            // The expiry is kept in seconds since the epoch, hence the division of the current
            // milliseconds by 1000.
            assertTrue(a.stravaTokenExpiry > System.currentTimeMillis() / 1000);

            // a ride of two fixes 1 km and 4 minutes apart
            Files.write(new File(a.tracksDir, "ride.gps").toPath(), "1700000000000 47.0 8.0 400\n1700000240000 47.008993 8.0 410\n".getBytes());
            // The button stays disabled while the upload runs; afterwards the counter reads 1 for
            // the one file in the tracks folder.
            a.stravaUploadButton.performClick();
            assertFalse(a.stravaUploadButton.isEnabled());
            await(() -> a.stravaUploadButton.isEnabled());
            assertEquals("1", a.stravaUploadView.getText().toString());
            // 0.008993 degrees of latitude is about 1000 m, allowed 1 m either way; 1700000240000
            // − 1700000000000 ms gives the 240 s of moving time.
            assertEquals(1000, strava.rides.get(0).distance, 1);
            assertEquals(240, strava.rides.get(0).movingTime);

            // When logged in the same button logs out, clearing tokens, athlete name and expiry at
            // once, before the revoke request ends.
            a.stravaLoginButton.performClick();
            assertEquals("", a.stravaAccessToken + a.stravaRefreshToken + a.stravaAthleteName);
            assertEquals(0, a.stravaTokenExpiry);
            // The token copied above is what gets revoked, since the activity's field is already
            // empty.
            await(() -> strava.revoked.contains(token) && a.loginText.equals(a.stravaLoginButton.getText().toString()));
            assertEquals(a.notLoggedInText, a.stravaStatusView.getText().toString());
            assertTrue(accounts.isShowing());
            a.onPause();
            // After onPause the key is present and empty; a missing key would return "?".
            assertEquals("", prefs().getString("strava_access_token", "?"));
        } finally {
            strava.close();
        }
    }

    /** The update server's channel folder holds the version and build time, and the package. */
    static void channel(File root, String name, String version, String apk) throws Exception {
        new File(root, name).mkdirs();
        // The first line is the version, the second the build time, as the log assertion in the
        // update test reads them back.
        Files.write(new File(root, name + "/version.txt").toPath(), version.getBytes());
        Files.write(new File(root, name + "/" + name + ".apk").toPath(), apk.getBytes());
    }

    @Test
    public void updateCheckAtStartAndItsRules() throws Exception {
        File root = Files.createTempDirectory("update").toFile();
        channel(root, "stracks", "9.0\n2999/01/01 00:00:00", "release");
        UpdateServer update = new UpdateServer(root);
        try {
            // Power-save mode makes the start show a battery-saver prompt, whose German text the
            // test waits for.
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
            sTracksActivity a = start("release_server", update.getHost());
            await(() -> find("Energiesparmodus") != null);
            String log = read(a.logFile);
            // With updates off the check only logs both versions and build times and ends with no
            // update.
            assertTrue(log.contains("remote_version = 9.0\n\nlocal_build_time  = " + a.buildTime
                    + "\nremote_build_time = 2999/01/01 00:00:00\n\nNo Software Update (play version)"));
            assertEquals("/stracks/version.txt?version=0.001&name=1.0&msg=", update.requests.get(0));
            click("OK");
            assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

            // updates on: a newer version only; in developer mode a newer build time only
            sTracksRoot.updatesEnabled = true;
            channel(root, "stracks", "0.001\n2999/01/01 00:00:00", "release");
            // Calling run directly does the check on the test thread, so its dialog can be checked
            // right away.
            new WorkTask(a, 8).run();
            // An equal version, 0.001 as sent in the request above, prompts nothing even with a
            // later build time.
            assertTrue(find("Version") == null);
            channel(root, "stracks", "0.002\n2999/01/01 00:00:00", "release");
            new WorkTask(a, 8).run();
            assertTrue(find("Version 0.002 is available. Install it?") != null);
            click("OK");
            // The download writes the 7 bytes of "release" to stracks.apk and then starts an
            // install activity.
            await(() -> new File(a.programFolder, "stracks.apk").length() == 7 && shadowOf(app).peekNextStartedActivity() != null);
            assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
            // In developer mode the build time decides: an earlier one sets no pending update
            // despite version 9.0, a later one does despite 0.0.
            sTracksRoot.developerMode = true;
            channel(root, "stracks", "9.0\n2000/01/01 00:00:00", "release");
            new WorkTask(a, 8).run();
            assertFalse(a.updatePending);
            channel(root, "stracks", "0.0\n2999/01/01 00:00:00", "release");
            new WorkTask(a, 8).run();
            assertTrue(a.updatePending && find("A new developer build is available.") != null);
        } finally {
            update.close();
        }
    }

    @Test
    public void crashReportIsSentAtStart() throws Exception {
        File report = new File(app.getFilesDir(), "crash_report.txt");
        Files.write(report.toPath(), "java.lang.NullPointerException".getBytes());
        // The account preference is sent along with the report text, and the report file is
        // deleted once sent.
        sTracksActivity a = start("account", "anna");
        // The crash report log file appears when the sending job has ended, so it marks when the
        // server can be checked.
        await(() -> a.crashReportLogFile.exists());
        assertEquals("java.lang.NullPointerException", server.crashReports.get(0).get("text"));
        assertEquals("anna", server.crashReports.get(0).get("account"));
        assertFalse(report.exists());
    }

    @Test
    public void waypointSavedWhileLoggedInIsUploaded() throws Exception {
        prefs().edit().putInt("button_action_0", 12).commit();
        // Stored user and password count as logged in, so saving the waypoint also uploads it.
        sTracksActivity a = start("user", "anna", "password", "secret");
        a.button1.performClick();
        type("Hut", "8.5", "47.25", "1200");
        click("OK");
        Dialog wait = ShadowDialog.getLatestDialog();
        // A wait dialog naming the file shows while the upload runs and closes when it ends.
        assertNotNull(find(wait.getWindow().getDecorView(), "Hut.wpt"));
        await(() -> !wait.isShowing());
        assertTrue(new String(server.file("anna", "Hut.wpt")).contains("47.25"));
    }
}
