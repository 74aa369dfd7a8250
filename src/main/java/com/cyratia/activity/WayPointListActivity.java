package com.cyratia.activity;

import android.app.Activity;

/** The waypoint list screen (MainMenuAction item 12); present as a class, its own issue completes it. */
public class WayPointListActivity extends Activity {
}
