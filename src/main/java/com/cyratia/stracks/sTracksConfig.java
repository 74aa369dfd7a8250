/*
 * Settings for map, location source, ANT+ sensors, Strava and visible pages, layered on the
 * account settings. loadSettings and storeSettings call super first and then handle their own
 * keys, and saveConfig writes the whole chain at once. Each settings dialog is built from checkBox
 * and radioGroup and shown through show or display, and its OK listener applies the choices. The
 * Strava sign-in code and the account login are checked on worker threads, and results come back
 * through runOnUiThread or the handler.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import client.ServerRequest;
import client.StravaClient;
import dialogs.InfoDialog;
import dialogs.MessageDialog;

/**
 * Settings: map, location source, ANT+ sensors, Strava and the page selection.
 */
public abstract class sTracksConfig extends sTracksAccount {

	/**
	 * activeDialog is the settings list; pendingDialog is the last sub-dialog opened through show.
	 */
	public MessageDialog activeDialog, pendingDialog;
	public boolean antOptionEnabled;
	public int antRecordMode, antResetHrv, antSliderLow, antSliderHigh;
	// 0: no ANT+ on this device, 1: available
	public int antState;
	// per sensor: 0 idle, 1 searching, 2 connected
	public int hrateState, powerState, cadenceState, tempState;
	/**
	 * Filled by ANT+ searches and offered by chooseAntDevice for picking.
	 */
	public final ArrayList<String> hrateDevices = new ArrayList<>(), powerDevices = new ArrayList<>(),
			cadenceDevices = new ArrayList<>(), tempDevices = new ArrayList<>();
	public int colorScheme, dialogStyle;
	public String selectedName = "", customName = "";
	public float upValue, downValue;
	// location source: 0 internal gps, 1 network, 2 external device
	public String externalGps;
	public boolean useExternalGps, useNetworkLocation;
	public int locationSource;
	public float minDistance = 5f, minAccuracy = 30f;
	public final SourceControl sourceControl = new SourceControl();
	public String loginText = "Login", logoutText = "Logout", loggedInText = "Logged in", notLoggedInText = "Not logged in";
	public File mapsDir, externalMapsDir;
	/**
	 * Both default to the first entry of their server list until settings replace them.
	 */
	public String mapServer = MAP_SERVERS[0], routeServer = ROUTE_SERVERS[0];
	public int mapStyle;
	public boolean useOfflineMaps, showTrackPoints, showGrid, srtmMode;
	public boolean showWaypoints = true, showCompass = true, showScale = true, showHeading = true, showLabels = true;
	public String[] spinnerEntries;
	public StravaClient strava;
	public String stravaAccessToken = "", stravaRefreshToken = "", stravaAthleteName = "";
	public long stravaTokenExpiry;
	public TextView stravaStatusView, stravaUploadView, stravaAthleteView;
	public Button stravaUploadButton, stravaLoginButton;
	// pages 0 to 8 as the pager shows them
	public final String[] viewNames = { "Data 1", "Data 2", "Data 3", "Map", "Data", "Elevation",
			"Heart Rate", "Power", "Speed" };
	/**
	 * viewSelection is the working copy; applyViewSelection copies it into pageVisible.
	 */
	public final boolean[] viewSelection = new boolean[viewNames.length];
	public final boolean[] pageVisible = new boolean[viewNames.length];

	/** Sets the location source and tells the service. */
	final class SourceControl {
		void setSource(int source, boolean notify) {
			locationSource = source;
			// The source goes as a decimal string, e.g. 2 becomes "2"; a null externalGps leaves
			// param2 out of the intent.
			if (notify) sendServiceCommand("location_source", format("%d", source), externalGps);
		}

		void selectSource(int source) {
			// Only logs: 2 is external, 1 network and any other value gps.
			log("location source = " + (source == 2 ? "external" : source == 1 ? "network" : "gps"));
		}
	}

	@Override
	void loadSettings(SharedPreferences s) {
		// The account keys are read first so the whole chain is loaded.
		super.loadSettings(s);
		mapServer = s.getString("map_server", mapServer);
		routeServer = s.getString("route_server", routeServer);
		mapStyle = s.getInt("map_style", 0);
		useOfflineMaps = s.getBoolean("offline_maps", false);
		showTrackPoints = s.getBoolean("show_track_points", false);
		showWaypoints = s.getBoolean("show_waypoints", true);
		showGrid = s.getBoolean("show_grid", false);
		srtmMode = s.getBoolean("srtm", false);
		antOptionEnabled = s.getBoolean("ant_option", false);
		antRecordMode = s.getInt("ant_record_mode", 0);
		antSliderLow = s.getInt("ant_slider_low", 0);
		antSliderHigh = s.getInt("ant_slider_high", 0);
		useExternalGps = s.getBoolean("external_gps", false);
		useNetworkLocation = s.getBoolean("network_location", false);
		locationSource = s.getInt("location_source", 0);
		minDistance = s.getFloat("min_distance", minDistance);
		minAccuracy = s.getFloat("min_accuracy", minAccuracy);
		customName = s.getString("custom_name", "");
		// the keys under which DataService keeps the same sensors
		hrateDevice = s.getString("ant_hrate_id", "");
		powerDevice = s.getString("ant_power_id", "");
		cadenceDevice = s.getString("ant_cadence_id", "");
		tempDevice = s.getString("ant_temperature_id", "");
		stravaAccessToken = s.getString("strava_access_token", "");
		stravaRefreshToken = s.getString("strava_refresh_token", "");
		stravaAthleteName = s.getString("strava_athlete", "");
		stravaTokenExpiry = s.getLong("strava_expiry", 0);
		// Rebuilt on every load with the stored API base and the current access token, so a reload
		// picks up new tokens.
		strava = new StravaClient(s.getString("strava_api", "https://www.strava.com/api/v3"), stravaAccessToken);
		// The callback uses stravaUploadButton and stravaUploadView, so both must be assigned
		// before a sync can end.
		strava.setUploads(new File(getFilesDir(), "Tracks"), new Runnable() {
			@Override
			public void run() {
				// the sync has ended: the upload button comes back on
				stravaUploadButton.setEnabled(true);
				stravaUploadView.setText(format("%d", strava.getActivityCount()));
			}
		});
		// The default is null, so location_source commands carry no device until one is stored.
		externalGps = s.getString("external_gps_device", null);
	}

	@Override
	void storeSettings(SharedPreferences.Editor e) {
		// The account keys are written first, into the same editor.
		super.storeSettings(e);
		e.putString("map_server", mapServer);
		e.putString("route_server", routeServer);
		e.putInt("map_style", mapStyle);
		e.putBoolean("offline_maps", useOfflineMaps);
		e.putBoolean("show_track_points", showTrackPoints);
		e.putBoolean("show_waypoints", showWaypoints);
		e.putBoolean("show_grid", showGrid);
		e.putBoolean("srtm", srtmMode);
		e.putBoolean("ant_option", antOptionEnabled);
		e.putInt("ant_record_mode", antRecordMode);
		e.putInt("ant_slider_low", antSliderLow);
		e.putInt("ant_slider_high", antSliderHigh);
		e.putBoolean("external_gps", useExternalGps);
		e.putBoolean("network_location", useNetworkLocation);
		e.putInt("location_source", locationSource);
		e.putFloat("min_distance", minDistance);
		e.putFloat("min_accuracy", minAccuracy);
		e.putString("custom_name", customName);
		e.putString("ant_hrate_id", hrateDevice);
		e.putString("ant_power_id", powerDevice);
		e.putString("ant_cadence_id", cadenceDevice);
		e.putString("ant_temperature_id", tempDevice);
		e.putString("strava_access_token", stravaAccessToken);
		e.putString("strava_refresh_token", stravaRefreshToken);
		e.putString("strava_athlete", stravaAthleteName);
		e.putLong("strava_expiry", stravaTokenExpiry);
		// Visibility is stored per page index, from view_visible_0 to view_visible_8.
		for (int i = 0; i < pageVisible.length; i++) e.putBoolean("view_visible_" + i, pageVisible[i]);
	}

	/** Saves the settings; with now the file is written before this returns. */
	public void saveConfig(boolean now) {
		SharedPreferences.Editor e = settings().edit();
		storeSettings(e);
		// commit writes before returning, which the worker thread in onActivityResult and
		// applyChoice rely on; apply writes in the background.
		if (now) e.commit();
		else e.apply();
	}

	public String format(String format, Object... args) {
		// Locale.US keeps a decimal point and ASCII digits whatever the device language, e.g.
		// "%.0f" of 5.4 gives "5".
		return String.format(Locale.US, format, args);
	}

	public void writeLog(String s) {
		log(s);
	}

	/** Logs only in developer mode. */
	public void logDebug(String s) {
		if (developerMode) log(s);
	}

	/** The entry picked in a list of named items becomes the selected one. */
	public void applyChoice(String choice) {
		selectedName = choice;
		// Written at once, so the choice survives even if the app stops right away.
		saveConfig(true);
	}

	public void applyViewSelection() {
		// All nine flags are copied, replacing the visible pages in one step.
		System.arraycopy(viewSelection, 0, pageVisible, 0, pageVisible.length);
	}

	/** The settings list; the entry opened last shows marked. */
	public void showSettings() {
		final ArrayList<ConfigEntry> entries = new ArrayList<>();
		String[] names = { "Server", "Location", "Views", "Sample Rates", "Offline Tiles", "Workouts" };
		// Each entry keeps its index, and the click handler switches on that index rather than on
		// its position.
		for (int i = 0; i < names.length; i++) entries.add(new ConfigEntry(this, names[i], i));
		MessageDialog dialog = new MessageDialog(this, "Settings");
		dialog.setAdapter(new ColoredListAdapter(this, this, entries), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				sTracksInit init = (sTracksInit) sTracksConfig.this;
				// The entry's DialogActionListener 2 runs before the sub-dialog opens; index 5,
				// Workouts, falls to the default case and starts WorkTask 9.
				new DialogActionListener(init, entries.get(which).name, 2).onClick(d, which);
				switch (entries.get(which).index) {
					case 0: showServerSettings(); break;
					case 1: showLocationSource(); break;
					case 2: showViewSelection(); break;
					case 3: DialogHolder.show(init); break;
					case 4: TileGrid.show(init); break;
					default: new WorkTask(init, 9).start();
				}
			}
		});
		dialog.setNegativeButton(cancelText, new DialogActionListener(this, dialog, 8));
		// The close listener runs however the list is left, including through Cancel.
		dialog.setOnCloseListener(new ConfigDismissListener(this));
		activeDialog = dialog;
		dialog.display();
	}

	public void showServerSettings() {
		MessageDialog dialog = new MessageDialog(this, "Server");
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		// The checked button's id is its group's base plus its index in the names array.
		View host = radioGroup(box, SERVER_NAMES, 1000, serverName), map = radioGroup(box, MAP_SERVERS, 2000, mapServer),
				route = radioGroup(box, ROUTE_SERVERS, 3000, routeServer), srtm = radioGroup(box, SRTM_SERVERS, 3000, srtmServer);
		dialog.setPositiveButton(okText, new ConfigClickListener(this, host, map, route, srtm, 0));
		show(dialog, box);
	}

	public void showLocationSource() {
		MessageDialog dialog = new MessageDialog(this, "Location");
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		CheckBox external = checkBox(box, "External GPS", useExternalGps), network = checkBox(box, "Network", useNetworkLocation);
		EditText distance = dialog.createEditText(), accuracy = dialog.createEditText();
		// Shown rounded to whole metres, e.g. 5.4 shows as 5.
		distance.setText(format("%.0f", minDistance));
		accuracy.setText(format("%.0f", minAccuracy));
		box.addView(distance);
		box.addView(accuracy);
		final CheckBox srtmBox = checkBox(box, "SRTM", srtmMode);
		View srtm = radioGroup(box, SRTM_SERVERS, 3000, srtmServer);
		final DialogClickListener ok = new DialogClickListener(this, external, network, distance, accuracy, srtm, 1);
		dialog.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// on: a tap on the map fetches the SRTM tile, the elevation chart shows SRTM
				srtmMode = srtmBox.isChecked();
				ok.onClick(d, which);
			}
		});
		show(dialog, box);
	}

	public void showViewSelection() {
		InfoDialog dialog = new InfoDialog(this, "Views");
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		CheckBox[] boxes = new CheckBox[viewNames.length];
		// Each box starts from the page's current visibility.
		for (int i = 0; i < boxes.length; i++) boxes[i] = checkBox(box, viewNames[i], pageVisible[i]);
		dialog.setPositiveButton(okText, new DialogActionListener(this, boxes, 3));
		show(dialog, box);
	}

	/** First start: the app closes unless the user answers within 15 seconds. */
	public void showStartDialog() {
		MessageDialog dialog = new MessageDialog(this, "sTracks");
		TextView label = new TextView(this);
		label.setTextColor(MessageDialog.colors[MessageDialog.theme]);
		dialog.setView(label);
		// The same timer goes to the OK listener and the cancel action, so either answer can reach
		// it; it starts before the dialog shows.
		InteractionTimeoutTimer timer = new InteractionTimeoutTimer(this, label);
		dialog.setPositiveButton(okText, new DialogActionListener(this, timer, 9));
		dialog.setCancelAction(new DialogCancelListener(this, timer, 1));
		timer.start();
		dialog.display();
	}

	final CheckBox checkBox(LinearLayout box, String text, boolean checked) {
		CheckBox view = new CheckBox(this);
		view.setText(text);
		view.setTextColor(MessageDialog.colors[MessageDialog.theme]);
		view.setChecked(checked);
		box.addView(view);
		return view;
	}

	/** One radio button per name, ids from base; the one named value (else the first) is checked. */
	final RadioGroup radioGroup(LinearLayout box, String[] names, int base, String value) {
		RadioGroup group = new RadioGroup(this);
		for (int i = 0; i < names.length; i++) {
			RadioButton button = new RadioButton(this);
			button.setText(names[i]);
			button.setTextColor(MessageDialog.colors[MessageDialog.theme]);
			button.setId(base + i);
			group.addView(button);
			// The first button is checked first and a matching name then moves the check, e.g.
			// names A, B, C with value B end with B checked; with no match A stays.
			if (i == 0 || names[i].equals(value)) group.check(base + i);
		}
		box.addView(group);
		return group;
	}

	/** Shows a settings dialog with its content scrolled and a cancel button. */
	final void show(MessageDialog dialog, View content) {
		ScrollView scroll = new ScrollView(this);
		scroll.addView(content);
		dialog.setView(scroll);
		// Cancel only closes; the cancel action (ConfigCancelListener 1) handles back or outside
		// taps.
		dialog.setNegativeButton(cancelText, null);
		dialog.setCancelAction(new ConfigCancelListener(this, 1));
		// Kept so the dialog open now can be reached later.
		pendingDialog = dialog;
		dialog.display();
	}

	/** Rebuilds the pager from the visible pages. */
	public abstract void updateLayout();

	/** Shows the first page again. */
	public abstract void resetPages();

	/** Redraws buttons, map buttons and map; with all the data pages as well. */
	public abstract void updateView(boolean all);

	public void refreshDisplay() {
		updateView(true);
	}

	public void updateOverlays() {
		// Points are refreshed before the redraw is queued; postInvalidate also works from a
		// worker thread.
		trackOverlay.updatePoints();
		mapView.postInvalidate();
	}

	public void setMapStyle(int style) {
		// The style takes effect on the next map draw.
		mapStyle = style;
		mapView.postInvalidate();
	}

	/** Offline maps, track points, waypoints and grid as check boxes; OK applies them (ConfigClickListener). */
	public void showMapOptions() {
		MessageDialog dialog = new MessageDialog(this, "Map");
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		String[] names = { "Offline Maps", "Track Points", "Waypoints", "Grid" };
		boolean[] values = { useOfflineMaps, showTrackPoints, showWaypoints, showGrid };
		CheckBox[] boxes = new CheckBox[4];
		for (int i = 0; i < 4; i++) {
			boxes[i] = new CheckBox(this);
			boxes[i].setText(names[i]);
			boxes[i].setTextColor(MessageDialog.colors[MessageDialog.theme]);
			boxes[i].setChecked(values[i]);
			box.addView(boxes[i]);
		}
		dialog.setView(box);
		// The four boxes go in the order of names; kind 1 marks these as map options for the
		// shared listener.
		dialog.setPositiveButton(okText, new ConfigClickListener(this, boxes[0], boxes[1], boxes[2], boxes[3], 1));
		dialog.setNegativeButton(cancelText, null);
		dialog.display();
	}

	public void reportNoAnt() {
		showAlert("ANT+ is not available on this device.");
	}

	public void sendAntCommand(String cmd, String sensor, String address) {
		// ANT+ commands use the same service intent as every other command.
		sendServiceCommand(cmd, sensor, address);
	}

	/** Lists the devices a search found; the one picked is connected. */
	public void chooseAntDevice(final String sensor, final TextView view, final ArrayList<String> devices) {
		MessageDialog dialog = new MessageDialog(this, "ANT+ " + sensor);
		dialog.setAdapter(new ArrayAdapter<String>(this, R.layout.my_spinner_item, devices),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// The row shows the picked device, and ant_connect carries the sensor as
						// param1 and the device as param2.
						view.setText(devices.get(which));
						sendAntCommand("ant_connect", sensor, devices.get(which));
					}
				});
		dialog.display();
	}

	/** The code from the Strava sign-in (StravaWebView, 9007) becomes the tokens. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and a cancelled sign-in are ignored.
		if (requestCode != 9007 || resultCode != RESULT_OK) return;
		final String code = data.getStringExtra("extra_access_code");
		// The token exchange is a network call, so it runs off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject tokens = strava.authorize(code);
				if (tokens == null) {
					// showMessageBox posts to the UI thread, so it is usable here; no token is
					// changed.
					showMessageBox("Strava Error", strava.getError());
					return;
				}
				stravaAccessToken = tokens.optString("access_token");
				stravaRefreshToken = tokens.optString("refresh_token");
				stravaTokenExpiry = tokens.optLong("expires_at");
				// Written at once from this thread so the new tokens persist.
				saveConfig(true);
				// The Strava status is refreshed on this worker thread, and only while its views
				// exist.
				if (stravaStatusView != null) new WorkTask(sTracksConfig.this, 4).run();
			}
		}).start();
	}

	/** Asks for user name and password; they are stored once the server knows them (ActionRunnable 3). */
	public void showLoginDialog(String user) {
		// open until the server answers (ActionRunnable 3 closes it)
		InfoDialog dialog = new InfoDialog(this, loginText);
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		final EditText name = dialog.createEditText();
		name.setText(user);
		name.setHint("User");
		final EditText pass = dialog.createEditText();
		pass.setHint("Password");
		// The password is masked while typed.
		pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		box.addView(name);
		box.addView(pass);
		dialog.setView(box);
		dialog.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface d, int which) {
				// The user name is trimmed and the password taken as typed.
				final String user = name.getText().toString().trim(), word = pass.getText().toString();
				final ServerRequest request = new ServerRequest(sTracksConfig.this, uploadUrl);
				request.setHost(serverHost);
				// The login request always goes to port 9667 on the stored host and path.
				request.setPort(9667);
				request.setPath(serverPath);
				request.setUser(user);
				request.setPassword(word);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 0 means the server accepted the login; otherwise its status is shown and
						// nothing is kept.
						int result = request.send();
						request.close();
						if (result != 0) {
							showAlert(request.getStatus());
							return;
						}
						// Set only after a successful check, then ActionRunnable 3 runs on the
						// main thread to close dialog d.
						userName = user;
						password = word;
						handler.post(new ActionRunnable(new AccountDialogHost(new DialogHolder(sTracksConfig.this), d), 3));
					}
				}).start();
			}
		});
		dialog.setNeutralButton("Password?", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// The login dialog closes before the password dialog opens.
				d.dismiss();
				showPasswordDialog();
			}
		});
		dialog.setNegativeButton(cancelText, null);
		dialog.display();
	}

	/** Asks for the account's e-mail address, where a new password goes (DialogActionListener 1). */
	void showPasswordDialog() {
		MessageDialog dialog = new MessageDialog(this, "Password");
		EditText email = dialog.createEditText();
		email.setHint("E-Mail");
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		dialog.setView(email);
		// The typed address goes to DialogActionListener 1 on OK.
		dialog.setPositiveButton(okText, new DialogActionListener(this, email, 1));
		dialog.setNegativeButton(cancelText, null);
		dialog.display();
	}
}
