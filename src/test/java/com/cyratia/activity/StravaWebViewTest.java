package com.cyratia.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.net.*;

import server.StravaServer;

@RunWith(RobolectricTestRunner.class)
public class StravaWebViewTest {

    @Test
    public void theCodeOfTheSignInRedirectGoesBack() throws Exception {
        StravaServer strava = new StravaServer();
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0).edit()
                    .putString("strava_api", strava.getApi()).commit();
            StravaWebView a = Robolectric.buildActivity(StravaWebView.class).setup().get();
            WebView view = (WebView) shadowOf(a).getContentView();
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
            page.setInstanceFollowRedirects(false);
            String redirect = page.getHeaderField("Location");
            // other pages load; the redirect does not, and only with a code does the screen close
            assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/login"));
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect.replace("code=", "c=")));
            assertFalse(a.isFinishing());
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            // the code alone, without the scope that follows it
            String code = shadowOf(a).getResultIntent().getStringExtra("extra_access_code");
            assertTrue(redirect.contains("&code=" + code + "&scope="));
            assertTrue(strava.codes.contains(code));
        } finally {
            strava.close();
        }
    }
}
