package com.cyratia.stracks;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import dialogs.MessageDialog;

/**
 * Account texts and the settings file (sTracksPrefsFile). Each class of the chain reads and writes
 * its own settings in loadSettings and storeSettings.
 */
public abstract class sTracksAccount extends sTracksDialog {

	public String okText = "OK", cancelText = "Cancel", doneText = "Done";
	public String noEmailText = "Please enter your email address.";
	public String language = "English", deviceId = "";
	public float versionNumber;
	public final Handler handler = new Handler(Looper.getMainLooper());

	final SharedPreferences settings() {
		return getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
	}

	void loadSettings(SharedPreferences s) {
		userName = s.getString("user", "");
		password = s.getString("password", "");
		language = s.getString("language", language);
		serverHost = s.getString("server_host", serverHost);
		serverName = s.getString("server_name", serverName);
		srtmServer = s.getString("srtm_server", srtmServer);
	}

	void storeSettings(SharedPreferences.Editor e) {
		e.putString("user", userName);
		e.putString("password", password);
		e.putString("language", language);
		e.putString("server_host", serverHost);
		e.putString("server_name", serverName);
		e.putString("srtm_server", srtmServer);
	}

	public void saveSettings() {
		SharedPreferences.Editor e = settings().edit();
		storeSettings(e);
		e.apply();
	}

	/** Shows a short text; may be called from a worker thread. */
	public void showText(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(text);
			}
		});
	}

	public void showAlert(String text) {
		showMessageBox("sTracks", text);
	}

	/** A dialog with one OK button; may be called from a worker thread. */
	public void showMessageBox(final String title, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MessageDialog dialog = new MessageDialog(sTracksAccount.this, title);
				dialog.setMessage(text);
				dialog.setPositiveButton(okText, null);
				dialog.display();
			}
		});
	}
}
