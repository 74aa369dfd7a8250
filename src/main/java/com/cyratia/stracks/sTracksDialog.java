package com.cyratia.stracks;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.Editable;
import android.widget.Toast;

import com.cyratia.service.DataService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import map.LocationOverlay;
import map.MapView;

/**
 * Log, toasts, input parsing and the commands that go to DataService.
 */
public abstract class sTracksDialog extends sTracksRoot {

	public String antHeartRateName = "", antPowerName = "", antCadenceName = "", antTemperatureName = "";
	// the stored ANT+ sensor of each kind (its device number), which Reset can clear
	public String hrateDevice = "", powerDevice = "", cadenceDevice = "", tempDevice = "";
	public Context appContext;
	public boolean firstStart, infoPending;
	public String infoText = "", welcomeText = "Welcome to sTracks.";
	public Location homeLocation, pendingLocation;
	public MapView mapView;
	public LocationOverlay trackOverlay;
	public String userName = "", password = "";
	public String serverHost = SERVER_HOSTS[0], serverPath = "/biking", uploadUrl = "/biking/upload.cgi";
	public File waypointDir, logFile;
	// Lines logged before logFile is known wait here.
	final StringBuilder logBuffer = new StringBuilder();

	/** Appends a line to the log file (log/logfile.txt). */
	public void log(String s) {
		synchronized (logBuffer) {
			logBuffer.append(s).append('\n');
			if (logFile == null) return;
			try (FileWriter writer = new FileWriter(logFile, true)) {
				writer.write(logBuffer.toString());
				logBuffer.setLength(0);
			} catch (IOException ex) {
			}
		}
	}

	/** A choice picked in a list dialog: logged and shown. */
	public void handleChoice(String choice) {
		log("choice: " + choice);
		showToast(choice);
	}

	/** Input that does not parse gives def; a decimal comma is accepted. */
	public float parseFloat(Editable text, float def) {
		try {
			return Float.parseFloat(text.toString().trim().replace(',', '.'));
		} catch (Exception ex) {
			return def;
		}
	}

	public int parseInt(Editable text, int def) {
		try {
			return Integer.parseInt(text.toString().trim());
		} catch (Exception ex) {
			return def;
		}
	}

	/** Starts DataService with the command as "cmd" and its parameters as param1 and param2. */
	public void sendServiceCommand(String cmd, String param1, String param2) {
		Intent intent = new Intent(this, DataService.class);
		intent.putExtra("cmd", cmd);
		if (param1 != null) intent.putExtra("param1", param1);
		if (param2 != null) intent.putExtra("param2", param2);
		startService(intent);
	}

	public void sendCommand(String cmd, String param1, String param2) {
		sendServiceCommand(cmd, param1, param2);
	}

	public boolean serviceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(DataService.class.getName())) return true;
		}
		return false;
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
