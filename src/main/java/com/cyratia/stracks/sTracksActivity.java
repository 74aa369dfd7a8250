/*
 * Startup reads the package info, the display size and the stored settings, fills each page's
 * defaults, sets the main layout and wires the overlay and resume buttons. It then runs
 * ActionRunnable 5 and only afterwards touches mapView, modeButton and pageViews, before building
 * the menu. onResume and onPause register and release the orientation sensors, and onDestroy
 * releases the light sensor, the satellite callback and the track receiver.
 */
package com.cyratia.stracks;

import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The launcher: sets the main layout, then builds the activity and its layout (ActionRunnable 5)
 * and the main menu.
 */
public class sTracksActivity extends sTracksInit {

	// 0 builds the activity; any other mode resumes the session
	public int startMode = defaultMode;
	public Button resumeButton;
	// accelerometer and magnetic field, when there is no orientation sensor
	SensorListener motionListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startTime = System.currentTimeMillis();
		// A restored instance state makes startMode 1 below, so the session is resumed instead of
		// built fresh.
		savedState = savedInstanceState != null;
		appContext = getApplicationContext();
		appPackage = getPackageName();
		developerMode = appPackage.endsWith("devel");
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(appPackage, 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
			installTime = info.firstInstallTime;
			updateTime = info.lastUpdateTime;
		} catch (Exception ex) {
		}
		// One thousandth of the version code, e.g. versionCode 1234 gives 1.234 for both version
		// and versionNumber.
		version = versionNumber = versionCode * 0.001f;
		targetSdk = getApplicationInfo().targetSdkVersion;
		// sortable, as WorkTask compares it with the server's
		buildTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)
				.format(new Date(new File(getApplicationInfo().sourceDir).lastModified()));

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		displayWidthPx = metrics.widthPixels;
		displayHeightPx = metrics.heightPixels;
		// Pixels divided by density, e.g. 1080 px at density 2.75 gives about 392.7 dp.
		displayWidthDp = displayWidthPx / metrics.density;
		displayHeightDp = displayHeightPx / metrics.density;
		DisplayMetrics real = new DisplayMetrics();
		// Real metrics include the system bars, so realHeightPx can be larger than
		// displayHeightPx.
		getWindowManager().getDefaultDisplay().getRealMetrics(real);
		realHeightPx = real.heightPixels;
		realHeightDp = realHeightPx / metrics.density;

		loadSettings(settings());
		// This reads previousVersionCode after loadSettings, so the two lines must stay in this
		// order; 0 marks a first start.
		firstStart = previousVersionCode == 0;
		// Each page starts from its defaults; the colour array is cloned so later edits leave the
		// default array unchanged, and the first 12 field ids are copied.
		for (int i = 0; i < pageVisible.length; i++) {
			pageVisible[i] = defaultPageVisible[i];
			dataFieldCount[i] = defaultDataFieldCount[i];
			backgroundColors[i] = defaultBackgroundColors[i].clone();
			System.arraycopy(defaultFieldIds, 0, dataFieldIds[i], 0, 12);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		rootView = getWindow().getDecorView();
		mainView = (MainView) findViewById(R.id.main_view);
		// Nineteen stored values under sample_rate_0 to sample_rate_18, each 0 when missing.
		for (int i = 0; i < 19; i++) mainView.setValue(i, settings().getInt("sample_rate_" + i, 0));
		resumeButton = (Button) findViewById(R.id.resume_button);
		overlayPanel = findViewById(R.id.overlay_panel);
		overlayTitle = findViewById(R.id.overlay_title);
		overlayText = findViewById(R.id.overlay_text);
		overlayImage = findViewById(R.id.overlay_image);
		overlayButton = findViewById(R.id.overlay_button);
		progressView = (ProgressBar) findViewById(R.id.progress_view);
		progressText = (TextView) findViewById(R.id.progress_text);
		progressButton = findViewById(R.id.progress_button);
		overlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				overlayPanel.setVisibility(View.GONE);
			}
		});
		resumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resumeSession(true);
			}
		});

		startMode = savedState ? 1 : defaultMode;
		// Called directly rather than posted, so the views it builds exist for the lines below.
		new ActionRunnable(this, 5).run();
		mapView.setOnTouchListener(new MapGestureListener(this));
		modeButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				showMapOptions();
				return true;
			}
		});
		// Both the start view and the busy indicator come from the fourth page view.
		startView = pageViews[3];
		busyIndicator = pageViews[3].findViewById(R.id.HaftProgressBar);
		setupMenu();
		if (firstStart) showStartDialog();
	}

	/**
	 * Picks up the session of the track file: builds the activity when not yet built; with start
	 * the service records on.
	 */
	public void resumeSession(boolean start) {
		// The activity is built here only if ActionRunnable 5 has not already done it.
		if (!layoutReady) {
			initActivity();
			initLayout();
		}
		resumeButton.setVisibility(View.GONE);
		if (start) {
			isRecording = true;
			// The service gets the current track name as param1 and no param2.
			sendServiceCommand("track_start", trackName, null);
			updateButtons();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no sensor manager nothing is registered, and onPause and onDestroy make the same
		// check.
		if (sensorManager == null) return;
		if (orientationSensor != null) {
			sensorManager.registerListener(sensorListener, orientationSensor, mainView.rate(orientationSensor));
		} else {
			// A new listener is made on each resume and registered for whichever of the two
			// sensors exist; onPause releases it.
			motionListener = new SensorListener(this, 1);
			for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD }) {
				Sensor sensor = sensorManager.getDefaultSensor(type);
				if (sensor != null) sensorManager.registerListener(motionListener, sensor, mainView.rate(sensor));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// what a listener changed without saving (the Strava logout) lasts
		saveConfig(false);
		if (sensorManager == null) return;
		sensorManager.unregisterListener(sensorListener);
		if (motionListener != null) sensorManager.unregisterListener(motionListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// what initActivity registered
		if (sensorManager == null) return;
		sensorManager.unregisterListener(lightListener);
		// The satellite status API chosen must match the one registered, by API level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) locationManager.unregisterGnssStatusCallback(satelliteCallback);
		else locationManager.removeGpsStatusListener(gpsStatusListener);
		unregisterReceiver(trackReceiver);
	}
}
