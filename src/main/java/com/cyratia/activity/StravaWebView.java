package com.cyratia.activity;

import android.app.Activity;

/** The Strava sign-in screen (StravaButtonListener); present as a class, its own issue completes it. */
public class StravaWebView extends Activity {
}
