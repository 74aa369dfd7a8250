package com.cyratia.stracks;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the main activity: the server lists the settings choose from and the flags that guard
 * purchase and update.
 */
public abstract class sTracksRoot extends FragmentActivity {

	// Hosts come from the settings; every entry here is the loopback address.
	public static final String[] SERVER_HOSTS = { "127.0.0.1" };
	public static final String[] SERVER_NAMES = { "127.0.0.1" };
	public static final String[] MAP_SERVERS = { "https://tile.openstreetmap.org" };
	public static final String[] ROUTE_SERVERS = { "127.0.0.1" };
	// "xs:" is the app server (serverHost), which MapGestureListener gives the SRTM3 path
	public static final String[] SRTM_SERVERS = { "xs:" };

	// Purchase and update checks: they start off and nothing in the app turns them on.
	public static boolean fullVersion = false;
	public static boolean updatesEnabled = false;
	// Set for a package id ending in "devel".
	public static boolean developerMode = false;
	public static boolean extraDevices = false;

	public long cancelTime;
	public String serverName = SERVER_NAMES[0];
	public String srtmServer = SRTM_SERVERS[0];
}
