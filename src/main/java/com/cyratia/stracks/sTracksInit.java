/*
 * Sets the app up at start and then serves as the activity's shared state and UI logic.
 * initActivity runs first: it logs a diagnostic header, creates the folder tree, reads the
 * installed ANT service versions, wires the title bar and registers sensor, satellite-status and
 * broadcast listeners. initLayout then builds the nine pages, the charts, the map and its overlay
 * and the bottom buttons from the saved layout, starts the data service when needed and resumes a
 * track left on disk. Afterwards onTrackPoint and onDeviceMessage take the service's intents,
 * update the shared speed, location and ANT fields, and redraw the data fields, charts and map.
 * Field ids, counts, colours and button actions live in arrays indexed by page and slot;
 * initLayout reads them and saveLayout writes them back.
 */
package com.cyratia.stracks;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.ChartViewVerticalLabels;
import com.cyratia.share.chart.LineChartView;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import dialogs.InfoDialog;
import dialogs.MessageDialog;
import map.LocationOverlay;
import map.MapView;
import tracks.TrackWriter;

/**
 * Abstract, on top of sTracksTimer; its public fields are the state that the listeners, receivers
 * and dialogs created here read and write, and many of those objects are built with this activity
 * and a separate number for each use.
 */
public abstract class sTracksInit extends sTracksTimer {

	public static final int defaultMode = 0;

	/**
	 * Builds the main popup menu anchored to menu_top_layout. The popup and its list are set up
	 * before any item is added, items appear in call order, each carries its own number as the
	 * third argument, and the Developer item is added only in developer mode.
	 */
	@Override
	public final void setupMenu() {

		mainMenu = new MainMenuAction(this, this, 0);

		View menu_view = findViewById(R.id.menu_top_layout);
		mainMenu.setAnchorView(menu_view);

		mainMenu.initPopup();
		mainMenu.initList();
		mainMenu.setWidth(dpToPx(205f));

		mainMenu.addItem("sTracks", R.drawable.ic_stracks, 9);
		mainMenu.addItem(monsterMapTitle, R.drawable.img_monster, 12);
		mainMenu.addItem(monsterTracksTitle, R.drawable.img_monster, 16);
		mainMenu.addItem("Tracks", R.drawable.img_monster, 11);
		mainMenu.addItem("ANT +", R.drawable.img_ant_plus, 13);
		mainMenu.addItem("Bluetooth", R.drawable.bluetooth, 14);
		mainMenu.addItem(settingsTitle, R.drawable.ic_stracks_menu, 10);
		mainMenu.addItem("Home", R.drawable.ic_menu_home_centered, 2);
		mainMenu.addItem("Accounts", R.drawable.ic_menu_connect, 15);
		mainMenu.addItem("App Info", R.drawable.ic_menu_star_blue, 17);
		mainMenu.addItem("App Folder", R.drawable.img_monster, 18);
		mainMenu.addItem(purchaseTitle, R.drawable.ic_menu_delete, 6);
        if(sTracksRoot.developerMode) {
            mainMenu.addItem("Developer", R.drawable.ic_menu_done, 8);
        }

        // Each row is taken as about 45.7 dp, and a maximum is set only when the rows exceed the
        // display height minus 30 dp: 13 items give 594.1 dp, and on a 560 dp display the limit of
        // 530 dp is applied through dpToPx.
        float menu_height = mainMenu.getItemCount() * 45.7f;
        float max_height = displayHeightDp-30f;
        if(menu_height > max_height){
            mainMenu.setMaxHeight(dpToPx(max_height));
        }
    }

	/**
	 * Must run before initLayout, which uses the inflater, titleHeight, lastLocation, maxMemory
	 * and the folders set here. rootView, startTime and the version fields also have to be set
	 * before it is called.
	 */
	public final void initActivity(){

		log("");
		log(format("ACTIVITY INIT  t = %d msec",System.currentTimeMillis()- startTime));
		GregorianCalendar gc = new GregorianCalendar();
		Date date = gc.getTime();
		String time_now = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
		String time_build = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(buildTime));
		String time_installed = (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")).format(installTime);
		String time_updated   = (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")).format(updateTime);
		log("");
		log(time_now);
		log("------------------------------");
		logFormat("sTracks  %.3f / %s",version,versionName);
		log("------------------------------");
		log(appPackage);
		log("");
		log("Target SDK: "+targetSdk);
		log("");
		log("Build Time: "+ time_build);
		log("Installed:  "+ time_installed);
		log("Updated:    "+ time_updated);
		log("");
		log("FOLDER INIT");

		// sdRoot is only logged in this method; every folder created below lives in internal
		// storage or on the card.
		sdRoot = Environment.getExternalStorageDirectory();
		filesDir = getFilesDir();
		extFilesDir = getExternalFilesDir(null);

		externalSdRoot = null;
		externalFilesDir = null;

		// The first non-null entry whose path differs from the primary external files dir is taken
		// as a removable card, and its root is the path before "/Android/":
		// "/storage/card/Android/data/app/files" gives "/storage/card". With no such entry both
		// card fields stay null and the maps stay internal.
		File[] dirs = getExternalFilesDirs(null); // may have null elements in file array
		for(File dir : dirs){
			if(dir == null){
				continue;
			}
			String file_path = dir.getPath();
			if(extFilesDir != null && extFilesDir.getPath().equals(file_path)){
				continue;
			}
			// external sd card
			externalFilesDir = dir;
			// If the path has no "/Android/" part, the card's files dir is still kept, but
			// externalSdRoot stays null.
			int index_android = file_path.indexOf("/Android/");
			if(index_android != -1){
				String root_path = file_path.substring(0,index_android);
				externalSdRoot = new File(root_path);
			}
			break;
		}

		// Every folder and file below hangs off internal storage, except externalMapsDir.
		programFolder = filesDir;

		mapsDir = new File(programFolder,"maps");
		externalMapsDir = null;
		if(externalFilesDir != null){
			externalMapsDir = new File(externalFilesDir,"maps");
		}
		tmpDir  = new File(programFolder,"tmp");
		logDir  = new File(programFolder,"log");
		gpsDir  = new File(programFolder,"gps");

		exportDir = new File(programFolder,"export");
		tracksDir = new File(programFolder,"Tracks");
		tracksTrashDir = new File(tracksDir,"Trash");
		tracksServerDir = new File(tracksDir,"Server");
		coursesDir = new File(programFolder,"Courses");
		coursesTrashDir = new File(coursesDir,"Trash");
		coursesServerDir = new File(coursesDir,"Server");
		waypointDir = new File(programFolder,"WayPoints");
		fotosDir = new File(programFolder,"Fotos");
		srtmDir = new File(programFolder,"srtm3");
		workoutDir = new File(programFolder,"Workouts");

		// mkdir creates a single level, which is why each parent folder comes before its Trash and
		// Server children in this list.
		if(!tracksDir.exists()) tracksDir.mkdir();
		if(!tracksTrashDir.exists()) tracksTrashDir.mkdir();
		if(!tracksServerDir.exists()) tracksServerDir.mkdir();
		if(!coursesDir.exists()) coursesDir.mkdir();
		if(!coursesTrashDir.exists()) coursesTrashDir.mkdir();
		if(!coursesServerDir.exists()) coursesServerDir.mkdir();
		if(!exportDir.exists()) exportDir.mkdir();
		if(!waypointDir.exists()) waypointDir.mkdir();
		if(!mapsDir.exists()) mapsDir.mkdir();
		if(!logDir.exists()) logDir.mkdir();
		if(!gpsDir.exists()) gpsDir.mkdir();
		if(!srtmDir.exists()) srtmDir.mkdir();
		if(!fotosDir.exists()) fotosDir.mkdir();
		if(!tmpDir.exists()) tmpDir.mkdir();
		if(!workoutDir.exists()) workoutDir.mkdir();

		// The card's maps folder is created only when a card was found above.
		if(externalMapsDir != null) {
			if(!externalMapsDir.exists()) externalMapsDir.mkdir();
		}

		// These are paths only; of them, only releaseNotesFile is written during start, by the
		// asset install further down.
		releaseNotesFile = new File(programFolder,"Release-Notes.txt");
		currentTrackFile = new File(gpsDir,"current_track.gps");
		currentCourseFile = new File(programFolder,"current_course.trk");
		logFile = new File(logDir,"logfile.txt");
		logFileSave = new File(logDir,"logfile_save.txt");
		serviceLogFile = new File(logDir,"service_log.txt");
		crashReportFile = new File(programFolder,"crash_report.txt");
		crashReportLogFile = new File(logDir,"crash_report.txt");
		new File(logDir,"tracklist_log.txt");

		log("");
		logPath("sd_root",sdRoot);
		log("");
		logPath("files_dir",filesDir);
		log("");
		logPath("ext_files_dir",extFilesDir);
		log("");
		logPath("external_sd_root",externalSdRoot);
		log("");
		logPath("external_files_dir",externalFilesDir);
		log("");
		logPath("program_folder",programFolder);
		log("");

        // detect StrictMode Issues
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && appPackage.endsWith("devel")) {
            // VM checks are turned on only for package names ending in "devel" and only from
            // Android P on, the level where penaltyListener exists; each violation is logged and
            // also passed to StrictModeViolationListener on a single background thread.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

            builder.detectAll();
            builder.penaltyLog();
            builder.penaltyListener(Executors.newSingleThreadExecutor(), new StrictModeViolationListener(this));
            StrictMode.setVmPolicy(builder.build());
        }

		// Kept for initLayout, which inflates the map, data and graph pages with it.
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// ad banner
		adBanner = findViewById(R.id.adBanner);
		// The banner starts invisible and its container gone, so it takes no space in the layout.
		adBanner.setVisibility(View.INVISIBLE);
		adLayout = findViewById(R.id.adLayout); 
		adLayout.setVisibility(View.GONE);
		adLayout.setOnTouchListener(new ViewTouchListener(this,0));

		// rootView has to be assigned before this method runs; if it is null, this line throws.
		rootView.setOnSystemUiVisibilityChangeListener(new UiVisibilityListener());

		PackageManager pck_manager = this.getPackageManager();

		PackageInfo pck_info;

		// Each ANT package is looked up in its own try, so a package that is not installed leaves
		// only its own version null and the next lookup still runs. initDevices reads a null
		// plugins version as no ANT+ support.
		try{
			pck_info = pck_manager.getPackageInfo("com.dsi.ant.plugins.antplus",0);
			if(pck_info != null){
				antPluginsVersion = pck_info.versionName;
			}
		}
		catch(Exception ex){}

		try{
			pck_info = pck_manager.getPackageInfo("com.dsi.ant.service.socket",0);
			if(pck_info != null){
				antRadioVersion = pck_info.versionName;
			}
		}
		catch(Exception ex){}

		try{
			pck_info = pck_manager.getPackageInfo("com.dsi.ant.server",0);
			if(pck_info != null){
				antHalVersion = pck_info.versionName;
			}
		}
		catch(Exception ex){}

		try{
			pck_info = pck_manager.getPackageInfo("com.dsi.ant.usbservice",0);
			if(pck_info != null){
				antUsbVersion = pck_info.versionName;
			}
		}
		catch(Exception ex){}

		log("ANT SERVICES");
		log("ant_radio_version = " + antRadioVersion);
		log("ant_hal_version = "   + antHalVersion);
		log("ant_usb_version = "   + antUsbVersion);
		log("ant_plugins_version = " + antPluginsVersion);
		log("");

		// Created before initDevices so that connectDevice can be called further down when an
		// external device address is set.
		recordingController = new RecordingController(this);

		// One seventeenth of the display height, held between 35 and 50 dp: 640 dp gives 37, 500
		// dp gives 29 and so 35, and 900 dp gives 52 and so 50.
		titleHeight = (int)(displayHeightDp/17f);
		if(titleHeight < 35) titleHeight = 35;
		if(titleHeight > 50) titleHeight = 50;
		titleLayout = (LinearLayout)findViewById(R.id.title_layout);
		titleLayout.getLayoutParams().height = dpToPx(titleHeight);

		titleView = (TextView)findViewById(R.id.title_view);
		titleView.setClickable(true);
		titleButton1 = (ImageView)findViewById(R.id.title_btn_1);
		titleButton2 = (ImageView)findViewById(R.id.title_btn_2);
		titleButton3 = (ImageView)findViewById(R.id.title_btn_3);
		titleButton4 = (ImageView)findViewById(R.id.title_btn_4);
		statusAlert = (ImageView)findViewById(R.id.status_alert);
		statusAlert.setClickable(false);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		deviceButton = (ImageButton)findViewById(R.id.status_device);
	
		titleView.setOnTouchListener(new ViewTouchListener(this,1));
		titleView.setOnClickListener(new ButtonClickListener(this,0));
		titleView.setOnLongClickListener(new ButtonLongClickListener(this,0));

		deviceButton.setOnClickListener(new ButtonClickListener(this,1));
		deviceButton.setOnLongClickListener(new ButtonLongClickListener(this,1));

		// The updater gets the version as versionCode / 1000, so code 1793 becomes 1.793;
		// developer mode picks the devel server and app name.
		updater = new InitFileTask(this,this,programFolder,versionCode*0.001f);
		if(developerMode) {
            updater.setServer(develServer);
            updater.setAppName("stracks_devel");
        }
		else {
            updater.setServer(releaseServer);
            updater.setAppName("stracks");
        }
        updater.setVersion(versionName);
        updater.start();

		activityAdapter = new ActivityAdapter(this);
    	
		// Release-Notes.txt is copied out of the assets on every start and replaces any copy
		// already in the program folder.
		assetInstaller.addAsset("Release-Notes.txt",releaseNotesFile);
		Typeface typeface = Typeface.MONOSPACE;
		assetInstaller.install();

        // A fixed fallback that stays only if asking WebView for its default user agent throws;
        // the map view later gets whichever value ends up here.
        userAgent = "Mozilla/5.0 (Linux; Android 11; Pixel 3a Build/RQ2A.210305.006; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/89.0.4389.105 Mobile Safari/537.36";
        try{
            userAgent = WebSettings.getDefaultUserAgent(this);
        }
        catch(Exception ex){

        }
        log("");
        log("user agent: "+userAgent);
        log("");

		log("Manifest Permissions");
		try {
			// Only permissions with the "android.permission." prefix are logged, without the
			// prefix. canInstallPackages records that INSTALL_PACKAGES is requested in the
			// manifest, not that it is granted, and any exception leaves it false.
			String[] perms = pck_manager.getPackageInfo(appPackage, PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (perms != null) {
				for (String perm : perms) {
					if (perm.startsWith("android.permission.")) {
						perm = perm.replace("android.permission.", "");
						log(perm);
						if(perm.equals("INSTALL_PACKAGES")){
							canInstallPackages = true;
						}
					}
				}
			}
		} catch (Exception ex) {
		}

		log("");
		if(canInstallPackages){
			log("INSTALL_PACKAGES = YES");
		}
		else{
			log("INSTALL_PACKAGES = NO");
		}


		log("");
		// This is a runtime check through checkSelfPermission, unlike the manifest list above.
		if(permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			log("WRITE_EXTERNAL_STORAGE: YES");
		}
		else{
			log("WRITE_EXTERNAL_STORAGE: NO");
        }

		log("");
		logPath("program_folder",programFolder);

 		// DeviceInfo
	 	String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        log("");
        log("developer mode = "+developerMode);
		log("");
		log("ANDROID     " + Build.VERSION.RELEASE);
		log("SDK         " + Build.VERSION.SDK_INT);
		log("BOARD       " + Build.BOARD);
		log("BRAND       " + Build.BRAND);
		log("DEVICE      " + Build.DEVICE);
		log("DISPLAY     " + Build.DISPLAY);
		log("ID          " + Build.ID);
		log("MODEL       " + Build.MODEL);
		log("PRODUCT     " + Build.PRODUCT);
		log("TAGS        " + Build.TAGS);
		log("TIME        " + Build.TIME);
		log("");
        log("ANDROID_ID  "+android_id);
		log("");
		log("saved state =  "+savedState);

		log("");
		float fScale = getResources().getConfiguration().fontScale;
		logFormat("Display Width  %4d px / %3.0f dp",displayWidthPx, displayWidthDp);
		logFormat("Display Height %4d px / %3.0f dp",displayHeightPx, displayHeightDp);
		logFormat("Real    Height %4d px / %3.0f dp",realHeightPx, realHeightDp);
		log("");
		logFormat("fontScale = %.2f",fScale);

 		log("");
 		// Bytes are divided by 1,048,576 to give MB, so a 268,435,456-byte heap logs 256.00.
 		// maxMemory is kept for initLayout, which turns on the overlay cache only from 32 MB.
 		Runtime rt = Runtime.getRuntime();
 		long max_mem = rt.maxMemory();
 		float max_mb = max_mem/1.048576E06f;
 		maxMemory = max_mb;
 		logFormat("Max  Memory: %5.2f MB",max_mb);
 		long free_mem = rt.freeMemory();
 		float free_mb = free_mem/1.048576E06f;
 		logFormat("Free Memory: %5.2f MB",free_mb);
		log("");
		// free disk space
		log("Free Space");
        File dir = getFilesDir();
		// Space is block size times block count: 4,096-byte blocks with 262,144 available give
		// 1,024 MB.
		StatFs fsint = new StatFs(dir.getPath());
		long block_count_int = fsint.getBlockCountLong();
		long block_size_int = fsint.getBlockSizeLong();
		float size_int = (block_size_int * block_count_int)/1.048576E06f;
		long avail_blocks_int = fsint.getAvailableBlocksLong();
		float avail_int  = (block_size_int * avail_blocks_int)/1.048576E06f;
		logFormat("internal : %.0f / %.0f MB", avail_int, size_int);
		int count = 0;
		// The card counter advances only for non-null entries, so unmounted volumes take no
		// number.
		for(File file : getExternalFilesDirs(null)) {
			if(file == null) continue;
			StatFs fs = new StatFs(file.getPath());
			long block_count = fs.getBlockCountLong();
			long block_size = fs.getBlockSizeLong();
			float size = (block_count * block_size)/1.048576E06f;
			long avail_blocks = fs.getAvailableBlocksLong();
			float avail  = (block_size * avail_blocks)/1.048576E06f;
			logFormat("sdcard-%d : %.0f / %.0f MB",count,avail,size);
			count++;
		}
 		log("");
		deviceModel = android.os.Build.MODEL; 

		GregorianCalendar gr = new GregorianCalendar();
		int offset = gr.getTimeZone().getOffset(gr.getTime().getTime());

		// The locale's country is replaced by the SIM's when a SIM is ready. The SIM gives a
		// lower-case ISO code such as "us", which is why the test ignores case. imperialUnits is 1
		// only for "US", and it switches the charts to miles and elevation to feet in initLayout.
		countryCode = Locale.getDefault().getCountry();
		log("Locale Country Code: "+countryCode);
		languageCode = Locale.getDefault().getLanguage();
		log("Locale Language Code: "+languageCode);
		
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        if(simState == TelephonyManager.SIM_STATE_READY){
            countryCode = tm.getSimCountryIso();
            log("Simcard Country Code: "+countryCode);
        }
		imperialUnits = (countryCode.equalsIgnoreCase("US")) ? 1 : 0;

		String product = android.os.Build.PRODUCT;

		// Only the product names "google_sdk" and "sdk" count as an emulator; this method only
		// logs the result.
		if(product.equals("google_sdk") || product.equals("sdk")) {

			// Emulator
			isEmulator = true;

		} 
		else {

			// real device
			isEmulator = false;

		}
		log("");
		log("EMULATOR = "+isEmulator);
		log("");

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		String sensor_name;
		log("Sensors:");
		// Each sensor is logged with a two-digit index, as in "Sensor-03: name".
		List<Sensor> slist = sensorManager.getSensorList(Sensor.TYPE_ALL);
		for(int i=0;i<slist.size();i++){
			sensor_name = format("Sensor-%02d: ",i)+ slist.get(i).getName();
			log(sensor_name);

		}
		log("");
		// Without a barometer pressureSensor stays null, and initLayout then never picks the
		// barometer elevation series.
		pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		if(pressureSensor == null){
			log("NO BAROMETER SENSOR");
		}
		sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		Sensor light_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		// Both listeners are created, but only the light listener is registered here, and only
		// when a light sensor exists.
		sensorListener = new SensorListener(this,0);
		lightListener = new SensorListener(this,1);
    	if(light_sensor != null) {
    		sensorManager.registerListener(lightListener, light_sensor, SensorManager.SENSOR_DELAY_NORMAL);
    	}

		IntentFilter ifilt = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(null, ifilt);

		bluetoothAdapter = null;
		// bluetoothAdapter is set only on devices with Bluetooth LE. Otherwise it stays null, the
		// user sees a message and connectBluetoothDevice refuses to scan.
		if (pck_manager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if(bluetoothManager != null) {
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
		}
		if(bluetoothAdapter == null){
			showMessage("Bluetooth not supported.");
		}

		AudioManager audio_manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

    	// initDevices derives antState and deviceAddress from the settings; a non-empty address
    	// means an external GPS is configured, and it is connected at once.
    	initDevices();
     	if(!deviceAddress.equals("")) {
     		recordingController.connectDevice();
    	}

		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		// Android N and later report satellites through GnssStatus, older versions through the GPS
		// status listener; the registered object is kept in its field.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.registerGnssStatusCallback(satelliteCallback = new SatelliteStatusCallback(this));
        }
		else {
			locationManager.addGpsStatusListener(gpsStatusListener = new GpsStatusListener(this));
		}
		
    	// One receiver handles all five actions; each intent it gets carries its action to tell
    	// them apart.
    	trackReceiver = new TrackReceiver(this);
    	IntentFilter tFilter = new IntentFilter();
    	tFilter.addAction("STRACKS_UPDATE_DEVICE_MESSAGE");
    	tFilter.addAction("STRACKS_UPDATE_TRACKPOINT");
        tFilter.addAction("STRACKS_SERVICE_STOP_SELF");
        tFilter.addAction("sTracks_Provider_Track_Cmd");
        tFilter.addAction("STRACKS_UPDATE_PROVIDER");
        registerReceiver(trackReceiver,tFilter);

		// The newer of the two last-known positions wins by timestamp, and a missing one counts as
		// time 0. GPS at 1,000 ms and network at 2,000 ms picks network; equal times, or both
		// missing, keep the GPS value, which may be null.
		Location net_location = null;
		Location gps_location = null;
		String location_origin = "gps";
		long timestamp_net = 0;
		long timestamp_gps = 0;

		gps_location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		net_location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(net_location != null){
            timestamp_net = net_location.getTime();
        }
        if(gps_location != null){
            timestamp_gps = gps_location.getTime();
        }
		lastLocation = gps_location;
        if(timestamp_net > timestamp_gps){
			lastLocation = net_location;
			location_origin = "net";
		}
    	log("");
		if(lastLocation == null){
			log("Last Known Location: null");			
		}
    	else{
    		log("Last Known Location: "+location_origin);
			log(format("%.6f / %.6f / %3.0f acc: %.0f",lastLocation.getLatitude(),lastLocation.getLongitude(),lastLocation.getAltitude(),lastLocation.getAccuracy()));
    	}
	}

	/**
	 * Runs after initActivity. It builds pages, charts, map and buttons, reads the saved layout,
	 * then starts the service if needed and either resumes current_track.gps, handles the launch
	 * intent or starts WorkTask 8. Because of the early returns, WorkTask 8 and the final log run
	 * only on a plain start.
	 */
	public final void initLayout(){

		log("");
		log(format("ACTIVITY START  t = %d msec",System.currentTimeMillis()- startTime));

        Window window = getWindow();

		log("");
		log("layout_init ");
		log("");

		// statusBarHeight is reset here, so the checks below take the first non-zero of the
		// content view's top, the visible frame's top and the system dimension. A full-screen flag
		// forces 0 whatever was found.
		statusBarHeight = 0;
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		log("contentViewTop:    "+contentViewTop);

		Rect rectangle = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		log("frameRect.top:     "+rectangle.top);

		int resourceHeight = 0;
		Resources resources = getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0){
			resourceHeight = resources.getDimensionPixelSize(resourceId);
		}
		log("resource_height:   "+resourceHeight);

		if(statusBarHeight == 0){
			statusBarHeight = contentViewTop;
		}
		if(statusBarHeight == 0){
			statusBarHeight = rectangle.top;
		}
		if(statusBarHeight == 0){
			statusBarHeight = resourceHeight;
		}
		if ((rootView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0){
			statusBarHeight = 0;
		}
		log("status_bar_height: "+statusBarHeight);
		log("");
		log("title_height: dip = " + titleHeight);
		log("title_height: pix = " + dpToPx((float)titleHeight));
		// Pages start below the status bar plus the title. A 63 px status bar and a 37 dp title at
		// density 2.625 (37 × 2.625 + 0.5 truncates to 97) give 160 px.
		screenMarginTop = statusBarHeight;
		screenMarginTop = screenMarginTop + dpToPx((float) titleHeight);
		log("screen_margin_top: " + screenMarginTop);

		titleButton1.setVisibility(View.GONE);
		titleButton2.setVisibility(View.GONE);
		titleButton3.setVisibility(View.GONE);
		titleButton4.setVisibility(View.GONE);
		statusAlert.setVisibility(View.GONE);

		// Pages 0 to 2 are empty data pages that setupPage fills. Page 3 is the map, 4 the basic
		// data page, and 5 to 8 are four copies of one graph layout used for elevation, heart
		// rate, power and speed, in that order.
		pageViews[0] = new LinearLayout(this);
		pageViews[1] = new LinearLayout(this);
		pageViews[2] = new LinearLayout(this);
		
		pageViews[3] = inflater.inflate(R.layout.data_page_map, null);
		pageViews[4] = inflater.inflate(R.layout.data_page_basic, null);
		pageViews[5] = inflater.inflate(R.layout.data_page_graph, null);
		pageViews[6] = inflater.inflate(R.layout.data_page_graph, null);
		pageViews[7] = inflater.inflate(R.layout.data_page_graph, null);
		pageViews[8] = inflater.inflate(R.layout.data_page_graph, null);
		
		// The record view with its edit bar (cancel, save, reset) sits inside the map page, not on
		// the data pages whose fields it edits.
		recordView = (RelativeLayout)((LinearLayout)pageViews[3]).findViewById(R.id.record_view);
		ProgressBar pbar = (ProgressBar)recordView.findViewById(R.id.HaftProgressBar);

        // init edit_layout
		cancelView = (TextView)recordView.findViewById(R.id.input_cancel);
		// Each control in this method gets its own ActionClickListener number, 0 to 24, and the
		// long-press ones their own ActionLongClickListener number, 0 to 3.
		cancelView.setOnTouchListener(new ActionTouchListener(2));
		cancelView.setOnClickListener(new ActionClickListener(this,0));

		saveView = (TextView)recordView.findViewById(R.id.input_save);
		saveView.setOnTouchListener(new ActionTouchListener(0));
		saveView.setOnClickListener(new ActionClickListener(this,1));

		resetView = (ImageView)recordView.findViewById(R.id.input_reset);
		resetView.setOnTouchListener(new ActionTouchListener(1));
		resetView.setOnClickListener(new ActionClickListener(this,2));

		dataPage = (LinearLayout)pageViews[4];
		elevationPage = (LinearLayout)pageViews[5];
		heartratePage = (LinearLayout)pageViews[6];
		powerPage = (LinearLayout)pageViews[7];
		speedPage = (LinearLayout)pageViews[8];
		
		// Each chart is 30 dp narrower than the display.
		int graph_width = displayWidthPx - dpToPx(30f);

		LineChartView chart_elevation  = (LineChartView)elevationPage.findViewById(R.id.chart_view);
		elevationChart = chart_elevation;
		chart_elevation.setContentDescription(elevationTitle);
		TextView label_elevation = (TextView)elevationPage.findViewById(R.id.label);
		elevationLabel = label_elevation;
		label_elevation.setText(elevationTitle);
		ImageButton btn_settings = (ImageButton)elevationPage.findViewById(R.id.settings_button);
		
		btn_settings.setOnClickListener(new ActionClickListener(this,3));
		if(!developerMode) {
			btn_settings.setVisibility(View.GONE);
		}
		chart_elevation.getLayoutParams().width = graph_width;

		ChartViewVerticalLabels label_view_elevation = (ChartViewVerticalLabels)elevationPage.findViewById(R.id.ChartViewVerticalLabels);
		ImageButton btn_elevation_zoom_out = (ImageButton)elevationPage.findViewById(R.id.map_button_zoom_out);
		btn_elevation_zoom_out.setOnClickListener(new ActionClickListener(this,4));
		ImageButton btn_elevation_zoom_in = (ImageButton)elevationPage.findViewById(R.id.map_button_zoom_in);
		btn_elevation_zoom_in.setOnClickListener(new ActionClickListener(this,5));
		// The graph type is also the series index: 0 GPS, 1 SRTM, 2 barometer. This matches the
		// addSeries order below and the altitudes slots that addChartPoints reads. A present and
		// enabled barometer wins over SRTM.
		elevationGraphType = 0;
		if(srtmMode) elevationGraphType = 1;
		if(pressureSensor != null && useBarometer) elevationGraphType = 2;

		chart_elevation.setVerticalLabels(label_view_elevation);

		label_elevation.setText(elevationTitle);
		chart_elevation.setMargin(0.1f);
		chart_elevation.setGridColor(0xffaaaaaa);
		// Line width scales with the display: 1080 px gives 4.5 px.
		chart_elevation.addSeries("Elev-GPS",0xffffff77,0,displayWidthPx /240f);
		chart_elevation.addSeries("Elev-SRTM3",0xff5555ff,0,displayWidthPx /240f);
		// barometer
		chart_elevation.addSeries("Elev-Baro",0xffff5555,0, displayWidthPx /240f);
		// Series 3, the course profile, has a fill colour and is always made visible next to the
		// active elevation series.
		chart_elevation.addSeries("Elev-Course",0xffffffff,0x80ffffff, displayWidthPx /240f);
        currentElevationGraph = elevationGraphType;
		chart_elevation.setSeriesVisible(elevationGraphType,true);
		chart_elevation.setSeriesVisible(3,true);		
		chart_elevation.setActiveSeries(elevationGraphType);
		chart_elevation.enableZoom();
		chart_elevation.setGridLines(9,100);
		chart_elevation.setLabelCount(11);	
		// With imperial units the x axis goes from km to miles (0.621371192) and elevation from
		// metres to feet (3.280839895).
		if(imperialUnits == 1){
			chart_elevation.setXFactor(0.621371192);
			chart_elevation.setYFactor(3.280839895);
		}
		

		LineChartView chart_speed = (LineChartView)speedPage.findViewById(R.id.chart_view);
		speedChart = chart_speed;
		speedChart.setContentDescription(speedTitle);
		TextView label_speed = (TextView)speedPage.findViewById(R.id.label);
		speedLabel = label_speed;
		speedLabel.setText(speedTitle);

		ImageButton btn_speed_settings = (ImageButton)speedPage.findViewById(R.id.settings_button);
		if(!developerMode) {
			btn_speed_settings.setVisibility(View.GONE);
		}

		chart_speed.getLayoutParams().width = graph_width; 

		ChartViewVerticalLabels label_view_speed = (ChartViewVerticalLabels)speedPage.findViewById(R.id.ChartViewVerticalLabels);
		ImageButton btn_speed_zoom_out = (ImageButton)speedPage.findViewById(R.id.map_button_zoom_out);
		btn_speed_zoom_out.setOnClickListener(new ActionClickListener(this,6));
		ImageButton btn_speed_zoom_in = (ImageButton)speedPage.findViewById(R.id.map_button_zoom_in);
		btn_speed_zoom_in.setOnClickListener(new ActionClickListener(this,7));

		chart_speed.setVerticalLabels(label_view_speed);
		label_speed.setText(speedTitle);
		chart_speed.setMargin(0.1f);
		chart_speed.setGridColor(0xffaaaaaa);
		// integer division of the display width
		float line_width = displayWidthPx /360;
		// Continuing that integer division, 1080 px gives 3 px for the current values and 6 px for
		// the averages.
		float avg_line_width = 2.0f * line_width;
		chart_speed.addSeries("Current Speed",0xff2050f0,0x80ffffff, line_width);
		chart_speed.addSeries("Average Speed",0xffffff00,0, avg_line_width);
		chart_speed.enableZoom();
		chart_speed.setGridLines(12,5);
		chart_speed.setLabelCount(12);
		chart_speed.setMaxValue(60.0);
		if(imperialUnits == 1){
			chart_speed.setXFactor(0.621371192);
			chart_speed.setYFactor(0.621371192);
		}

		// heartrate chart
		LineChartView chart_heartrate = (LineChartView)heartratePage.findViewById(R.id.chart_view);
		heartrateChart = chart_heartrate;
		heartrateChart.setContentDescription(heartrateTitle);
		TextView label_heartrate = (TextView)heartratePage.findViewById(R.id.label);
		heartrateLabel = label_heartrate;
		heartrateLabel.setText(heartrateTitle);

		View btn_heartrate_settings = (ImageButton)heartratePage.findViewById(R.id.settings_button);
		if(!developerMode) {
			btn_heartrate_settings.setVisibility(View.GONE);
		}
		chart_heartrate.getLayoutParams().width = graph_width;

		ChartViewVerticalLabels label_view_heartrate = (ChartViewVerticalLabels)heartratePage.findViewById(R.id.ChartViewVerticalLabels);
		ImageButton btn_heartrate_zoom_out = (ImageButton)heartratePage.findViewById(R.id.map_button_zoom_out);
		btn_heartrate_zoom_out.setOnClickListener(new ActionClickListener(this,8));
		ImageButton btn_heartrate_zoom_in = (ImageButton)heartratePage.findViewById(R.id.map_button_zoom_in);
		btn_heartrate_zoom_in.setOnClickListener(new ActionClickListener(this,9));

		chart_heartrate.setVerticalLabels(label_view_heartrate);
		label_heartrate.setText(heartrateTitle);
		chart_heartrate.setMargin(0.1f);
		chart_heartrate.setGridColor(0xffaaaaaa);
		chart_heartrate.addSeries("Current Heartrate",0xff2050f0,0x80ffffff, line_width);
		chart_heartrate.addSeries("Average Heartrate",0xffffff00,0, avg_line_width);
		chart_heartrate.setGridLines(12,5);
		chart_heartrate.setLabelCount(11);
		chart_heartrate.enableZoom();
		// Heart rate and, below, power keep their y units in imperial mode; only distance on the x
		// axis is converted.
		if(imperialUnits == 1){
			chart_heartrate.setXFactor(0.621371192);
			chart_heartrate.setYFactor(1.0);
		}

		LineChartView chart_power = (LineChartView)powerPage.findViewById(R.id.chart_view);
		powerChart = chart_power;
		powerChart.setContentDescription(powerTitle);
		TextView label_power = (TextView)powerPage.findViewById(R.id.label);
		label_power.setText(powerTitle);
		
		View btn_power_settings = (ImageButton)powerPage.findViewById(R.id.settings_button);
		if(!developerMode) {
			btn_power_settings.setVisibility(View.GONE);
		}

		chart_power.getLayoutParams().width = graph_width;

		ChartViewVerticalLabels label_view_power = (ChartViewVerticalLabels)powerPage.findViewById(R.id.ChartViewVerticalLabels);
		ImageButton btn_power_zoom_out = (ImageButton)powerPage.findViewById(R.id.map_button_zoom_out);
		btn_power_zoom_out.setOnClickListener(new ActionClickListener(this,10));
		ImageButton btn_power_zoom_in = (ImageButton)powerPage.findViewById(R.id.map_button_zoom_in);
		btn_power_zoom_in.setOnClickListener(new ActionClickListener(this,11));

		chart_power.setVerticalLabels(label_view_power);
		label_power.setText(powerTitle);
		chart_power.setMargin(0.1f);
		chart_power.setGridColor(0xff888888);
		chart_power.addSeries("Current Power",0xff2050f0,0x80ffffff, line_width);
		chart_power.addSeries("Average Power",0xffffff00,0, avg_line_width);
		chart_power.setMaxValue(300.0);

		chart_power.setGridLines(12,50);
		chart_power.setLabelCount(11);
		chart_power.enableZoom();
		if(imperialUnits == 1){
			chart_power.setXFactor(0.621371192);
			chart_power.setYFactor(1.0);
		}

		barChart = (BarChartView)dataPage.findViewById(R.id.BarChartView);
		barChartLabel = (TextView)dataPage.findViewById(R.id.BarChartLabel);
		barChartValue = (TextView)dataPage.findViewById(R.id.BarChartValue);
		barChartLabel.setText(barChartTitle);

		barChart.addSeries("Data",0xffcc0077,0, line_width);
		barChart.setMaxValue(barChartRange);
		barChart.setHorizontal();
		barChart.setMargin(0.11f);
		barChart.setGridColor(0xff888888);
		// There is one label per 5 units from barChartRange down to 0, with text on every second
		// one. A range of 50 gives 11 labels: 50, blank, 40, blank, and so on down to 0.
		int n_labels = barChartRange /5;
		for(int i=0;i<=n_labels;i++){
			if(i % 2 == 0) barChart.addLabel(format("%d",barChartRange -i*5));
			else barChart.addLabel("");
		}
		barChart2 = (BarChartView)dataPage.findViewById(R.id.BarChartView2);
		barChartLabel2 = (TextView)dataPage.findViewById(R.id.BarChartLabel2);
		barChartValue2 = (TextView)dataPage.findViewById(R.id.BarChartValue2);
		barChartLabel2.setText(barChartTitle);
		
		barChartLabel2.setText(barChartTitle);

		barChart2.addSeries("Data",0xffcc0077,0, line_width);
		barChart2.setMaxValue(barChartRange);
		barChart2.setHorizontal();
		barChart2.setMargin(0.11f);
		barChart2.setGridColor(0xff888888);
		n_labels = barChartRange /5;
		for(int i=0;i<=n_labels;i++){
			if(i % 2 == 0) barChart2.addLabel(format("%d",barChartRange -i*5));
			else barChart2.addLabel("");
		}
		// Only the second bar chart gets a click listener.
		barChart2.setOnClickListener(new ActionClickListener(this,12)); 

		mapLayout = (LinearLayout)recordView.findViewById(R.id.map_layout);

		// setup_map
		File maps_dir = mapsDir;
		// The card's maps folder is used only with offline maps on and a card present; otherwise
		// the internal maps folder is used.
		if(useOfflineMaps) {
			if(externalMapsDir != null){
				maps_dir = externalMapsDir;
			}
		}
		log("setup_map");
		log("maps_dir = "+maps_dir.getPath());

		// setMapMode needs mapView, so it can only run from here; it is called again once the
		// overlay is attached.
		mapView = new MapView(this,this,mapMode,maps_dir);
		setMapMode(mapMode);
		mapView.setDeveloperMode(developerMode);
		mapView.setUserAgent(userAgent);
		mapView.setRenderSize(14);

		// The map starts at the last known position. Without one, the overlay is placed at
		// homeLocation, which stays null until a home has been saved.
		if(lastLocation != null) mapView.setCenter(lastLocation.getLatitude(),lastLocation.getLongitude());
		mapLayout.addView(mapView, 0);
		trackOverlay = new LocationOverlay(this,mapView);
	    mapView.setOverlay(trackOverlay);

		setMapMode(mapMode);
		if(lastLocation != null){
	        trackOverlay.setLocation(lastLocation,true);
		}
		else{
			trackOverlay.setLocation(homeLocation,true);
		}
        
		trackOverlay.setTrackWidth(trackWidth);
		// The overlay cache is enabled only when the heap limit found in initActivity is at least
		// 32 MB.
		if(maxMemory >= 32f){
			// Large Heap 
			trackOverlay.setCacheSize(cacheSize);
		}
		else {
			trackOverlay.setCacheSize(0);
		}
        trackOverlay.setCourseColor(courseColor);
        trackOverlay.setCourseWidth(courseWidth);
        trackOverlay.setPointSize(pointSize);  
        trackOverlay.setShowAccuracy(showAccuracy);
    	// In night map mode the track is drawn yellow instead of the chosen track colour.
    	if(mapView.isNightMode()){
    		trackOverlay.setTrackColor(0xffffff00);
    	}
    	else {
    		trackOverlay.setTrackColor(trackColor);
    	}
        trackOverlay.setArrowSize(arrowSize);
        trackOverlay.setShowTrack(showTrack);
        trackOverlay.setShowCourse(showCourse);
        // the saved map options, as ConfigClickListener applies them on OK
        trackOverlay.setShowTrackPoints(showTrackPoints);
        trackOverlay.setShowWaypoints(showWaypoints);
        trackOverlay.setShowGrid(showGrid);
        trackOverlay.setShowCompass(showCompass);
        trackOverlay.setShowScale(showScale);
        trackOverlay.setShowHeading(showHeading);
        trackOverlay.setShowLabels(showLabels);
        trackOverlay.setHomeLocation(homeLocation);
        Bitmap bmp_poly_point;
        bmp_poly_point = BitmapFactory.decodeResource(getResources(), R.drawable.stracks_map_polypoint);
        trackOverlay.setPolyPointBitmap(bmp_poly_point);
        bmp_poly_point = BitmapFactory.decodeResource(getResources(), R.drawable.stracks_map_selected_point);
        trackOverlay.setSelectedPointBitmap(bmp_poly_point);

		// Button height is one ninth of the display height, so 640 dp gives 71, which is capped at
		// 70. In multi-window mode small values are raised: 33 dp becomes 48 and 50 dp becomes 58.
		// Text size is height / 2.5 and at least 23, so 70 gives 28.
		buttonHeight = (int)(displayHeightDp/9f);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if(isInMultiWindowMode()){
				if(buttonHeight < 48){
					buttonHeight = 48;
				}
				else if(buttonHeight < 58){
					buttonHeight = 58;
				}
			}
		}
		if(buttonHeight > 70) buttonHeight = 70;

		buttonTextSize = (int)(buttonHeight/2.5f);
		if(buttonTextSize < 23) buttonTextSize = 23;

		log("button_height  = "+buttonHeight);
		log("button_text_sz  = "+buttonTextSize);

		button1 = (Button) findViewById(R.id.button_1);
		button1.setContentDescription("Button 1");
		button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,buttonTextSize);
		button1.getLayoutParams().height = dpToPx((float)buttonHeight);
		button1.setOnClickListener(new ActionClickListener(this,13));
		button1.setOnLongClickListener(new ActionLongClickListener(this,0));

		button2 = (Button) findViewById(R.id.button_2);
		button2.setContentDescription("Button 2");
		button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,buttonTextSize);
		button2.getLayoutParams().height = dpToPx((float)buttonHeight);
		button2.setOnClickListener(new ActionClickListener(this,14));
		button2.setOnLongClickListener(new ActionLongClickListener(this,1));

		button3 = (Button) findViewById(R.id.button_3);
		button3.setContentDescription("Button 3");
		button3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,buttonTextSize);
		button3.getLayoutParams().height = dpToPx((float)buttonHeight);
		button3.setOnClickListener(new ActionClickListener(this,15));
		button3.setOnLongClickListener(new ActionLongClickListener(this,2));

		// Gives the buttons labels now; it runs again once the saved button actions have been
		// read.
		updateButtons();

        weatherButton = (ImageButton) recordView.findViewById(R.id.toggle_weather);
        // The weather icon is drawn 80 × 80 px at scale 1, filling its whole bitmap.
        Bitmap weather_bmp = loadIcon(R.drawable.ic_weather, 80, 80,80, 1f);
        weatherButton.setImageBitmap(weather_bmp);
        weatherButton.setContentDescription("Wetter");
        weatherButton.setOnClickListener(new ActionClickListener(this, 16));

	    homeButton = (ImageButton) recordView.findViewById(R.id.location_gps);
	    homeButton.setContentDescription("Home");
	    homeButton.setOnClickListener(new ActionClickListener(this, 17));

	    searchButton = (ImageButton) recordView.findViewById(R.id.location_search);
	    searchButton.setContentDescription("Suche");
	    searchButton.setOnClickListener(new ActionClickListener(this, 18));

	    lockButton = (ImageButton) recordView.findViewById(R.id.toggle_map_lock);
	    lockButton.setContentDescription("Lock");
	    lockButton.setOnClickListener(new ActionClickListener(this, 19));

	    modeButton = (ImageButton) recordView.findViewById(R.id.toggle_map_mode);
	    modeButton.setContentDescription("Modus");
	    modeButton.setOnClickListener(new ActionClickListener(this, 20));

	    courseMenuButton = (ImageButton) recordView.findViewById(R.id.course_menu);
	    courseMenuButton.setContentDescription("Menu");
	    courseMenuButton.setOnClickListener(new ActionClickListener(this, 21));
	    courseMenuButton.setOnLongClickListener(new ActionLongClickListener(this, 3));

	    zoomOutButton = (ImageButton) recordView.findViewById(R.id.map_button_zoom_out);
	    zoomOutButton.setContentDescription("Zoom Out");
	    zoomOutButton.setOnClickListener(new ActionClickListener(this, 22));

	    zoomInButton = (ImageButton) recordView.findViewById(R.id.map_button_zoom_in);
	    zoomInButton.setContentDescription("Zoom In");
	    zoomInButton.setOnClickListener(new ActionClickListener(this, 23));

	    zoomFitButton = (ImageButton) recordView.findViewById(R.id.map_button_zoom_fit);
	    zoomFitButton.setContentDescription("Zoom Fit");
	    zoomFitButton.setOnClickListener(new ActionClickListener(this, 24));


        // Sets the opacity of the lock, weather and mode buttons from the current flags.
        updateMapButtons();

		// load layout
		log ("load layout");

		// Reads the same keys that saveLayout writes; a missing key gives the default passed here.
		SharedPreferences settings = getSharedPreferences("sTracksPrefsFile",Context.MODE_PRIVATE);
		dataFieldMargin = settings.getInt("data_field_margin",0);
		dataFieldRadius = settings.getInt("data_field_radius",0);
		dataFieldBorder = settings.getInt("data_field_border", defaultDataFieldBorder);
		// Visibility is loaded for every page. After an update from a version below 1670, the
		// field count and colours are not read and keep their current values. Field ids are read
		// for all twelve slots, and a missing key (-1) leaves the slot's current id for
		// checkDataFields to check.
		for(int i=0;i<pageViews.length;i++){
			pageVisible[i] = settings.getBoolean("view_visible_" + i, defaultPageVisible[i]);
			log(format("view  %d  visible = %b",i, pageVisible[i]));
			int j=0;
			if(isUpdate && previousVersionCode < 1670){
            }
			else {
				dataFieldCount[i] = settings.getInt("data_fields_" + i,defaultDataFieldCount[i]);
				backgroundColors[i][0] = settings.getInt("data_bg_clr1_" + i, defaultBackgroundColors[i][0]);
				backgroundColors[i][1] = settings.getInt("data_bg_clr2_" + i, defaultBackgroundColors[i][1]);
				j = 0;
			}
			for(;j<12;j++){
				int field_id = settings.getInt(format("field-%d-%d",i, j),-1);
				if(field_id >= 0){
					dataFieldIds[i][j] = field_id;
				}
			}
		}

		if(isUpdate && previousVersionCode < 1690){
        }
		else {
			for(int i=0; i< buttonActions.length;i++){
				int button_action = settings.getInt("button_action_"+i,-1);
				if(button_action >= 0){
					// Stored actions are accepted only from 0 to 16, the indices of ACTION_NAMES;
					// anything else keeps the default. The whole read is skipped after an update
					// from below 1690.
					if(button_action < 17) buttonActions[i] = button_action;
				}
			}
		}
		// After an update from below 1793, slot 10, the map page's middle button while recording,
		// becomes 12 (Waypoint).
		if(isUpdate && previousVersionCode < 1793){
			buttonActions[10] = 12;
		}

		updateButtons();

		// checkDataFields runs first and replaces out-of-range counts and ids, because setupPage
		// and fieldValue index arrays with them. setupPage ignores pages above 2.
		checkDataFields();
		for (int i = 0; i < pageViews.length; i++) {
			if(pageViews[i] == null){
				continue;
			}
			setupPage(i);
		}
        // After the pages are built, currentPage goes back to 0 and the layout is written back, so
        // defaults and migrated values are stored. layoutReady is set before showPage.
        currentPage = 0;
        updateButtons();
		saveLayout();
        layoutReady = true;
		showPage();

		// A service that is not running is started with "connect"; a leftover current track file
		// also shows the "Restart Service" message.
		if(!isServiceRunning()){

			if(currentTrackFile.exists()) {
				showMessage("Restart Service");
			}

			log("startDataService: connect");
			startDataService("connect", null, null);
		}

		updateServiceState();
		// A crash report is sent only when an account name is set and a report file exists; the
		// upload uses port 9667 with no check mode.
		if(!accountName.equals("")){
			if(crashReportFile.exists()){
				showMessage("Sending Crash Report");
				CrashReportUploader uploader = new CrashReportUploader(this,this, version, 1);
				uploader.setHost(serverHost);
				uploader.setPort(9667);
				uploader.setUser(serverUser);
				uploader.setAccount(accountName);
				uploader.setCheckMode("no_check");
				new CrashReportSender(this, uploader, 1).start();
			}
		}

		// A leftover current track is reloaded with recording resumed, and this returns before the
		// launch intent is handled. A course file without a track is deleted.
		if(currentTrackFile.exists()){
			restoreTrack(currentTrackFile, currentCourseFile, true);
			return;
		}
		if (currentCourseFile.exists()){
			currentCourseFile.delete();
		}
		// A permission request in the intent also ends the start here, so WorkTask 8 does not run.
		if(handleIntent(getIntent())){
			return;
		}
		new WorkTask(this,8).start();
		log("");
		log(format("ACTIVITY START finished t = %d msec",System.currentTimeMillis()- startTime));
		log("");
	}

	// data fields by id; 43 shows customName
	static final String[] FIELD_NAMES = { "Time", "Distance", "Speed", "Avg Speed", "Max Speed", "Altitude",
			"Ascent", "Descent", "Slope", "Heart Rate", "Avg Heart Rate", "Max Heart Rate", "Power", "Avg Power",
			"Max Power", "Cadence", "Avg Cadence", "Max Cadence", "Temperature", "Min Temperature", "Max Temperature",
			"Clock", "Moving Time", "Pause Time", "Heading", "Latitude", "Longitude", "Accuracy", "Satellites",
			"Pressure", "Battery", "Min Heart Rate", "HRV", "Wheel Distance", "Home Distance", "Course Distance",
			"Course Left", "Vertical Speed", "Pace", "Elevation GPS", "Elevation SRTM", "Elevation Baro", "Date",
			"Custom" };
	// button actions by id; 16 leaves the button empty
	static final String[] ACTION_NAMES = { "Start", "Stop", "Page", "Map", "Data", "Zoom In", "Zoom Out", "Lock",
			"Home", "Menu", "Tracks", "Compass", "Waypoint", "Statistics", "Settings", "Help", "" };
	// what the second bar chart of the data page shows, in turn
	static final String[] BAR_NAMES = { "Speed", "Heart Rate", "Power", "Cadence" };

	/**
	 * The server fields start at the loopback address; loadSettings replaces the release and devel
	 * servers from the preferences.
	 */
	public String accountName = "", serverUser = "", serverUrl = "", develServer = "127.0.0.1", releaseServer = "127.0.0.1";
	public ActivityAdapter activityAdapter;
	public View adBanner, adLayout, antDialogView, rootView, startView, compassView;
	public String antHalVersion, antPluginsVersion, antRadioVersion, antUsbVersion, antVersion = "", antInfo;
	public boolean antExpertMode;
	public String appPackage, versionName = "", buildTime = "", userAgent = "", deviceModel = "", helpPage = "index.html";
	public int versionCode, previousVersionCode, targetSdk;
	public float version;
	public long startTime, installTime, updateTime;
	public boolean isUpdate, savedState, isEmulator, canInstallPackages, layoutReady, updatePending, editMode;
	public int arrowSize = 24, cacheSize = 200, courseColor = 0xff00a0ff, courseWidth = 6, pointSize = 8;
	public int trackColor = 0xffff2020, trackWidth = 6;
	public boolean showAccuracy = true, showCourse = true, showTrack = true, showWeather;
	/**
	 * Holds asset names and targets until initActivity calls install.
	 */
	public final AssetInstaller assetInstaller = new AssetInstaller();
	public final PermissionHelper permissionHelper = new PermissionHelper();
	public String keepAliveLabel = "Keep Alive", autoPauseLabel = "Auto Pause", speechLabel = "Speech",
			notificationLabel = "Notification", vibrationLabel = "Vibration", networkLabel = "Network",
			autoStartLabel = "Auto Start", screenOnLabel = "Screen On", lockScreenLabel = "Lock Screen",
			fullScreenLabel = "Full Screen";
	public boolean keepScreenOn, lockScreen, fullScreen, keepAlive, autoPause, speechOutput, showNotification,
			vibration, useBluetooth = true, useNetwork = true, autoStart, liveTracking;
	public String closeText = "Close", disconnectText = "Disconnect", heartRateText = "Heart Rate",
			powerText = "Power", cadenceText = "Cadence", temperatureText = "Temperature",
			notSupportedText = "Bluetooth sensors come with the full version.";
	public String monsterMapTitle = "Monster Map", monsterTracksTitle = "Monster Tracks", settingsTitle = "Settings",
			purchaseTitle = "Purchase", elevationTitle = "Elevation", speedTitle = "Speed",
			heartrateTitle = "Heart Rate", powerTitle = "Power", barChartTitle = "Speed";
	public String btHeartRateName = "", btHeartRateAddress = "", btHeartRateDevice = "", btHeartRateInfo = "";
	public String btPowerName = "", btPowerAddress = "", btPowerDevice = "", btPowerInfo = "";
	public String btCadenceName = "", btCadenceAddress = "", btCadenceInfo = "";
	public String btTemperatureName = "", btTemperatureAddress = "", btTemperatureInfo = "";
	public String btFitnessName = "", btFitnessAddress = "", btFitnessInfo = "";
	public int btHeartRateState, btPowerState, btCadenceState, btTemperatureState, btFitnessState;
	public BarChartView barChart, barChart2;
	public TextView barChartLabel, barChartLabel2, barChartValue, barChartValue2, titleView, selectedMenuText;
	/**
	 * barChartRange sets both bar charts' maximum and labels. barChartMode, 0 to 3, picks the
	 * second chart's quantity from BAR_NAMES.
	 */
	public int barChartRange = 50, barChartMode;
	public BluetoothAdapter bluetoothAdapter;
	public Button button1, button2, button3;
	// action of each button: slots 0 to 2 stopped, 3 to 5 recording, 6 to 11 the same on the map page
	public final int[] buttonActions = { 0, 12, 2, 1, 12, 2, 0, 6, 5, 1, 12, 5 };
	/**
	 * Button and title heights are in dp; statusBarHeight and screenMarginTop are in px.
	 */
	public int buttonHeight, buttonTextSize, titleHeight, statusBarHeight, screenMarginTop;
	public TextView cancelView, saveView;
	public ImageView resetView, titleButton1, titleButton2, titleButton3, titleButton4, statusAlert;
	public String countryCode = "", languageCode = "", statusMessage = "", trackName = "";
	// the name of a ride the watch started (TrackReceiver), taken by the next startTrack
	String watchTrackName;
	// the loaded course's points (loadCourse); the wheel sensor's distance (m) that the service sends
	final ArrayList<Location> coursePoints = new ArrayList<>();
	public float wheelDistance;
	public int imperialUnits, mapMode, rotationMode, elevationGraphType, currentElevationGraph, wayPointNumber = 1;
	public ImageButton courseMenuButton, deviceButton, homeButton, lockButton, modeButton, searchButton,
			weatherButton, zoomInButton, zoomOutButton, zoomFitButton;
	public File coursesDir, coursesServerDir, coursesTrashDir, crashReportFile, crashReportLogFile, currentCourseFile,
			currentTrackFile, exportDir, extFilesDir, externalFilesDir, externalSdRoot, filesDir,
			fotosDir, gpsDir, logDir, logFileSave, programFolder, releaseNotesFile, sdRoot, serviceLogFile,
			tmpDir, tracksServerDir, tracksTrashDir;
	public int dataFieldBorder, dataFieldMargin, dataFieldRadius, defaultDataFieldBorder = 2;
	/**
	 * Nine entries, one per page, though only pages 0 to 2 show fields; each page keeps twelve
	 * field slots.
	 */
	public final int[] dataFieldCount = new int[9];
	/**
	 * Default counts: 8 fields on page 0, 6 on page 1 and 4 on page 2.
	 */
	public final int[] defaultDataFieldCount = { 8, 6, 4, 0, 0, 0, 0, 0, 0 };
	public final int[][] dataFieldIds = new int[9][12];
	/**
	 * The default field id for each slot, used by checkDataFields and resetEdit: slot 0 is Time,
	 * slot 4 Altitude and slot 11 Satellites.
	 */
	final int[] defaultFieldIds = { 0, 1, 2, 3, 5, 6, 9, 12, 15, 18, 21, 28 };
	/**
	 * The TextViews setupPage builds for pages 0 to 2; updateDataFields writes into them.
	 */
	final TextView[][] dataFields = new TextView[3][12];
	/**
	 * A copy of the edited page's ids, taken when editing starts, which cancelEdit copies back.
	 */
	int[] editCopy;
	public final int[][] backgroundColors = new int[9][2];
	/**
	 * Each page has a page background and a field background; pages 3 to 8 default to 0 for both.
	 */
	public final int[][] defaultBackgroundColors = { { 0xff101418, 0xff263238 }, { 0xff101418, 0xff1b3a4b },
			{ 0xff101418, 0xff3b2a1b }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
	/**
	 * Pages visible by default: 0, 3, 4, 5 and 8, that is the first data page, the map, the basic
	 * data page, elevation and speed.
	 */
	public final boolean[] defaultPageVisible = { true, false, false, true, true, true, false, false, true };
	public boolean useBarometer = true, isRecording;
	public LinearLayout dataPage, elevationPage, heartratePage, powerPage, speedPage, mapLayout, titleLayout;
	public int displayWidthPx, displayHeightPx, realHeightPx;
	/**
	 * heading is in degrees, as the compass rotation and field 24 use it.
	 */
	public float displayWidthDp, displayHeightDp, realHeightDp, maxMemory, heading;
	public double headingSin, headingCos;
	public final float[] gravity = new float[3], geomagnetic = new float[3];
	public LineChartView elevationChart, speedChart, heartrateChart, powerChart;
	public TextView elevationLabel, speedLabel, heartrateLabel;
	public CheckBox followCheckBox, trackCheckBox;
	public LayoutInflater inflater;
	public InitFileTask updater;
	public LocationManager locationManager;
	public MainMenuAction mainMenu, deviceMenu;
	public MainView mainView;
	public RelativeLayout recordView;
	public Sensor orientationSensor, pressureSensor;
	public SensorManager sensorManager;
	public SensorListener sensorListener, lightListener;
	// released when the activity is destroyed
	SatelliteStatusCallback satelliteCallback;
	GpsStatusListener gpsStatusListener;
	public View overlayButton, overlayImage, overlayText, overlayTitle, progressButton;
	public ProgressBar progressBar, progressView;
	public TextView progressText;
	public RecordingController recordingController;
	public TrackReceiver trackReceiver;
	public TrackLogger trackLogger;
	public MessageDialog settingsDialog;
	public String deviceAddress = "";
	/**
	 * Each satellite array holds one entry per satellite, for up to 64.
	 */
	public final int maxSatellites = 64;
	public final int[] satConstellation = new int[maxSatellites], satId = new int[maxSatellites];
	public final float[] satSnr = new float[maxSatellites], satAzimuth = new float[maxSatellites],
			satElevation = new float[maxSatellites];
	public final boolean[] satUsed = new boolean[maxSatellites], satAlmanac = new boolean[maxSatellites],
			satEphemeris = new boolean[maxSatellites];
	public int satelliteCount, satellitesUsed;
	/**
	 * Battery as a fraction from 0 to 1, or -1 until the service reports one.
	 */
	public float battery = -1f;

	/** The main view: the pages and the overlay panel. It turns with the heading in rotation mode 2. */
	public static class MainView extends FrameLayout {
		// the sample rate set for each sensor
		final int[] values = new int[19];

		/**
		 * values holds one rate per sensor type, indexed by type minus 1, so types 1 to 19 have a
		 * slot.
		 */
		public MainView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setValue(int index, int value) {
			values[index] = value;
		}

		/** The rate set for the sensor (us), else the UI rate. */
		int rate(Sensor sensor) {
			// A rate of 0 or less falls back to SENSOR_DELAY_UI; for an accelerometer (type 1),
			// values[0] is read.
			return values[sensor.getType() - 1] > 0 ? values[sensor.getType() - 1] : SensorManager.SENSOR_DELAY_UI;
		}
	}

	/** Copies files from the app's assets into the program folder. */
	final class AssetInstaller {
		/**
		 * Two parallel lists: the asset name at index i is copied to the file at index i.
		 */
		final ArrayList<String> names = new ArrayList<>();
		final ArrayList<File> files = new ArrayList<>();

		void addAsset(String name, File file) {
			names.add(name);
			files.add(file);
		}

		void install() {
			for (int i = 0; i < names.size(); i++) {
				// Both streams close after each asset; a failure is logged and the next asset is
				// still tried.
				try (InputStream in = getAssets().open(names.get(i));
						OutputStream out = new FileOutputStream(files.get(i))) {
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read returns -1 at the end of the stream.
					for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
				} catch (IOException ex) {
					log("asset " + names.get(i) + ": " + ex.getMessage());
				}
			}
		}
	}

	final class PermissionHelper {
		boolean hasPermission(String permission) {
			// Asks whether the permission is granted to this activity at this moment.
			return ContextCompat.checkSelfPermission(sTracksInit.this, permission) == PackageManager.PERMISSION_GRANTED;
		}
	}

	/**
	 * Reads this class's values after the superclass has loaded its own. storeSettings writes them
	 * back except server_user, the two server addresses and rotation_mode, which are only read.
	 */
	@Override
	void loadSettings(SharedPreferences s) {
		super.loadSettings(s);
		accountName = s.getString("account", "");
		serverUser = s.getString("server_user", "");
		// serverUrl is rebuilt from serverHost on every load.
		serverUrl = "http://" + serverHost;
		releaseServer = s.getString("release_server", releaseServer);
		develServer = s.getString("devel_server", develServer);
		previousVersionCode = s.getInt("version_code", 0);
		// An update needs a stored code that differs from the running one: stored 1780 with
		// running 1793 is an update, while a first run (nothing stored, so 0) is not.
		isUpdate = previousVersionCode != 0 && previousVersionCode != versionCode;
		liveTracking = s.getBoolean("live_tracking", false);
		speechOutput = s.getBoolean("speech", false);
		keepScreenOn = s.getBoolean("screen_on", false);
		lockScreen = s.getBoolean("lock_screen", false);
		fullScreen = s.getBoolean("full_screen", false);
		keepAlive = s.getBoolean("keep_alive", false);
		autoPause = s.getBoolean("auto_pause", false);
		showNotification = s.getBoolean("notification", false);
		vibration = s.getBoolean("vibration", false);
		useBluetooth = s.getBoolean("bluetooth", true);
		useNetwork = s.getBoolean("network", true);
		autoStart = s.getBoolean("auto_start", false);
		rotationMode = s.getInt("rotation_mode", 0);
		mapMode = s.getInt("map_mode", 0);
		wayPointNumber = s.getInt("waypoint_number", 1);
		trackName = s.getString("track_name", "");
		btHeartRateName = s.getString("bt_hrate_name", "");
		btHeartRateAddress = s.getString("bt_hrate_address", "");
		btPowerName = s.getString("bt_power_name", "");
		btPowerAddress = s.getString("bt_power_address", "");
		btCadenceName = s.getString("bt_cadence_name", "");
		btCadenceAddress = s.getString("bt_cadence_address", "");
		btTemperatureName = s.getString("bt_temperature_name", "");
		btTemperatureAddress = s.getString("bt_temperature_address", "");
		btFitnessName = s.getString("bt_fitness_name", "");
		btFitnessAddress = s.getString("bt_fitness_address", "");
		// no home until one is set
		if (s.contains("home_lat")) {
			// Home is stored as floats, so it comes back with float precision of about seven
			// significant digits.
			homeLocation = new Location("home");
			homeLocation.setLatitude(s.getFloat("home_lat", 0f));
			homeLocation.setLongitude(s.getFloat("home_lon", 0f));
		}
	}

	@Override
	void storeSettings(SharedPreferences.Editor e) {
		super.storeSettings(e);
		e.putString("account", accountName);
		// Storing the running code means the next start no longer counts as an update; saveLayout
		// writes it too.
		e.putInt("version_code", versionCode);
		e.putBoolean("live_tracking", liveTracking);
		e.putBoolean("speech", speechOutput);
		e.putBoolean("screen_on", keepScreenOn);
		e.putBoolean("lock_screen", lockScreen);
		e.putBoolean("full_screen", fullScreen);
		e.putBoolean("keep_alive", keepAlive);
		e.putBoolean("auto_pause", autoPause);
		e.putBoolean("notification", showNotification);
		e.putBoolean("vibration", vibration);
		e.putBoolean("bluetooth", useBluetooth);
		e.putBoolean("network", useNetwork);
		e.putBoolean("auto_start", autoStart);
		e.putInt("map_mode", mapMode);
		e.putInt("waypoint_number", wayPointNumber);
		e.putString("track_name", trackName);
		e.putString("bt_hrate_name", btHeartRateName);
		e.putString("bt_hrate_address", btHeartRateAddress);
		e.putString("bt_power_name", btPowerName);
		e.putString("bt_power_address", btPowerAddress);
		e.putString("bt_cadence_name", btCadenceName);
		e.putString("bt_cadence_address", btCadenceAddress);
		e.putString("bt_temperature_name", btTemperatureName);
		e.putString("bt_temperature_address", btTemperatureAddress);
		e.putString("bt_fitness_name", btFitnessName);
		e.putString("bt_fitness_address", btFitnessAddress);
		if (homeLocation != null) {
			e.putFloat("home_lat", (float) homeLocation.getLatitude());
			e.putFloat("home_lon", (float) homeLocation.getLongitude());
		}
		// Writes all 19 sensor rates, so mainView must already be set when settings are stored.
		for (int i = 0; i < 19; i++) e.putInt("sample_rate_" + i, mainView.values[i]);
	}

	public int dpToPx(float dp) {
		// Rounds to the nearest pixel: 205 dp at density 2.625 is 538.125, and adding 0.5 then
		// truncating gives 538.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void logFormat(String format, Object... args) {
		log(format(format, args));
	}

	public void logInfo(String s) {
		log(s);
	}

	final void logPath(String name, File file) {
		// A null folder logs as "null" instead of throwing.
		log(name + " = " + (file == null ? "null" : file.getPath()));
	}

	public void showMessage(String text) {
		showText(text);
	}

	public void showInfoDialog(String title, String text) {
		showMessageBox(title, text);
	}

	public boolean isServiceRunning() {
		return serviceRunning();
	}

	public void startDataService(String cmd, String param1, String param2) {
		sendServiceCommand(cmd, param1, param2);
	}

	/** The service is gone: recording ends and the buttons show it. */
	public void updateServiceState() {
		// Clearing isRecording lets updateButtons show the stopped-state actions.
		if (!isServiceRunning()) isRecording = false;
		updateButtons();
	}

	/** An intent from the watch notification asks for a permission. */
	public boolean handleIntent(Intent intent) {
		// Only an intent with a "permission" extra is handled, with request code 1 for the result.
		// Returning true tells initLayout to end its start sequence.
		String permission = intent == null ? null : intent.getStringExtra("permission");
		if (permission == null) return false;
		ActivityCompat.requestPermissions(this, new String[] { permission }, 1);
		return true;
	}

	/** ANT+ counts as present when its plugins service is installed; the external device comes from the settings. */
	public void initDevices() {
		// antState is 1 when initActivity found the ANT+ plugins package, else 0. deviceAddress is
		// non-empty only with useExternalGps on and an externalGps address known.
		antState = antPluginsVersion != null ? 1 : 0;
		antVersion = antPluginsVersion != null ? antPluginsVersion : "";
		deviceAddress = useExternalGps && externalGps != null ? externalGps : "";
	}

	public void setMapMode(int mode) {
		// Stores the mode for storeSettings and passes it to the map; mapView must already exist.
		mapMode = mode;
		mapView.setMode(mode);
	}

	/** The drawable drawn size x size px into a width x height bitmap, scaled by scale. */
	final Bitmap loadIcon(int id, int width, int height, int size, float scale) {
		// The drawable is centred with side size × scale: an 80 × 80 bitmap with size 80 and scale
		// 0.5 gets bounds 20, 20, 60, 60.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Drawable drawable = ContextCompat.getDrawable(this, id);
		int s = (int) (size * scale);
		drawable.setBounds((width - s) / 2, (height - s) / 2, (width + s) / 2, (height + s) / 2);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Shows a track file and the course file, if there is one; with resume the recording goes on.
	 * The info dialog stays until the track is loaded (TrackLoader, ActionRunnable 13).
	 */
	final void restoreTrack(File track, File course, boolean resume) {
		// Sets isRecording first, clears the charts through resetTrack, reloads the course and
		// shows the progress panel and an info dialog with the file name before handing the file
		// to a TrackLoader. With resume, a TrackLogger is opened on the same file and the
		// one-second ticks start.
		isRecording = resume;
		resetTrack();
		loadCourse(course);
		overlayPanel.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);
		InfoDialog info = new InfoDialog(this, "Track");
		info.setMessage(track.getName());
		info.display();
		new TrackLoader(this, this, track, progressView, progressText, info).start();
		if (resume) {
			trackLogger = new TrackLogger(this, track, progressView, progressText);
			startTicks();
		}
		updateButtons();
	}

	/** Draws the course file's points, if there is one, and keeps them. */
	final void loadCourse(File course) {
		// A missing course file turns the course off and empties both the overlay's course and
		// coursePoints. Otherwise the anonymous TrackWriter's logLocation adds each location it is
		// given to both.
		showCourse = course.exists();
		trackOverlay.setShowCourse(showCourse);
		trackOverlay.clearCourse();
		coursePoints.clear();
		if (showCourse) new TrackWriter(course) {
			@Override
			public boolean logLocation(Location l, double speed, double slope, double power_up, int hr, int watts, int rpm, int temp) {
				trackOverlay.addCoursePoint(l.getLatitude(), l.getLongitude());
				coursePoints.add(l);
				return true;
			}
		}.run();
	}

	/** The course's length (m) from its point nearest to from, or from its start without one. */
	final double courseLeft(Location from) {
		// Walks back from the last point, so left at index i is the length from point i to the
		// end. For A, B, C with AB 100 m and BC 200 m, left is 0 at C, 200 at B and 300 at A.
		// Without from, 300 is returned; with from nearest B, 200. On a tie the point nearer the
		// end wins, since it is visited first and the test is strict. An empty list gives 0.
		double left = 0, rest = 0, nearest = Double.MAX_VALUE;
		for (int i = coursePoints.size() - 1; i >= 0; i--) {
			if (i + 1 < coursePoints.size()) left += coursePoints.get(i).distanceTo(coursePoints.get(i + 1));
			float d = from == null ? Float.MAX_VALUE : from.distanceTo(coursePoints.get(i));
			if (d < nearest) {
				nearest = d;
				rest = left;
			}
		}
		return from == null ? left : rest;
	}

	public void checkDataFields() {
		for (int i = 0; i < dataFieldCount.length; i++) {
			// A count outside 0 to 12 goes back to the page default, and an id outside FIELD_NAMES
			// takes its slot's default, so id 50 in slot 1 becomes 1 (Distance). A count of 0 is
			// kept.
			if (dataFieldCount[i] < 0 || dataFieldCount[i] > 12) dataFieldCount[i] = defaultDataFieldCount[i];
			for (int j = 0; j < 12; j++) {
				if (dataFieldIds[i][j] < 0 || dataFieldIds[i][j] >= FIELD_NAMES.length) dataFieldIds[i][j] = defaultFieldIds[j];
			}
		}
	}

	/** Fills data page 0, 1 or 2 with its fields, two to a row from five fields on. */
	public void setupPage(final int page) {
		// Only pages 0 to 2 are built. From five fields on there are two columns: 8 fields make 4
		// rows of 2, 5 fields make 3 rows with the last field alone filling its row, and 3 fields
		// make 3 rows of 1. Rows share the height equally by weight.
		if (page > 2) return;
		LinearLayout view = (LinearLayout) pageViews[page];
		view.removeAllViews();
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(backgroundColors[page][0]);
		int columns = dataFieldCount[page] > 4 ? 2 : 1, margin = dpToPx(2 + dataFieldMargin);
		LinearLayout row = null;
		for (int j = 0; j < dataFieldCount[page]; j++) {
			if (j % columns == 0) {
				row = new LinearLayout(this);
				view.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
			}
			TextView field = new TextView(this);
			field.setGravity(Gravity.CENTER);
			field.setTextColor(0xffffffff);
			field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			GradientDrawable background = new GradientDrawable();
			background.setColor(backgroundColors[page][1]);
			background.setCornerRadius(dpToPx(dataFieldRadius));
			// The border width is used as raw pixels, while margin and radius go through dpToPx.
			background.setStroke(dataFieldBorder, 0xff78909c);
			field.setBackground(background);
			// slot freezes j for the long-press listener, so each field edits its own slot.
			final int slot = j;
			field.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					editField(page, slot);
					return true;
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			params.setMargins(margin, margin, margin, margin);
			row.addView(field, params);
			dataFields[page][j] = field;
		}
		updateDataFields();
	}

	final void updateDataFields() {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < dataFieldCount[i]; j++) {
				if (dataFields[i][j] == null) continue;
				int id = dataFieldIds[i][j];
				// Each field shows its name above its value, on two lines.
				dataFields[i][j].setText(FIELD_NAMES[id] + "\n" + fieldValue(id));
			}
		}
		if (barChartValue != null) {
			barChartValue.setText(format("%.1f km/h", speed * 3.6));
			// barChartMode 0 to 3 maps to field ids 2, 9, 12 and 15: speed, heart rate, power and
			// cadence.
			barChartValue2.setText(fieldValue(new int[] { 2, 9, 12, 15 }[barChartMode]));
		}
	}

	final String fieldValue(int id) {
		// Location fields prefer the live position from the service and fall back to the last
		// known one.
		Location loc = currentLocation != null ? currentLocation : lastLocation;
		switch (id) {
			case 0: return formatDuration(elapsedTime);
			case 1: return format("%.2f km", distance / 1000.0);
			case 2: return format("%.1f km/h", speed * 3.6);
			// With distance in metres and elapsedTime in milliseconds this gives km/h: 10,000 m
			// over 3,600,000 ms is 10.0. Before any time has passed it shows 0.
			case 3: return format("%.1f km/h", elapsedTime > 0 ? distance * 3600.0 / elapsedTime : 0.0);
			case 4: return format("%.1f km/h", maxSpeed * 3.6);
			case 5: return format("%.0f m", altitudes[2]);
			case 6: return format("%.0f m", ascent);
			case 7: return format("%.0f m", descent);
			case 8: return format("%.1f %%", slope);
			case 9: return format("%d bpm", heartRate);
			// the averages of the heart rate, power and cadence readings
			case 10: case 13: case 16: {
				// One formula covers three averages. (id − 10) / 3 gives 0 for 10, 1 for 13 and 2
				// for 16, which picks the sums, the counts and the unit. The division is integer,
				// and the result is 0 while there are no readings.
				int i = (id - 10) / 3;
				return format("%d %s", readingCounts[i] > 0 ? readingSums[i] / readingCounts[i] : 0, new String[] { "bpm", "W", "rpm" }[i]);
			}
			case 11: return format("%d bpm", maxHeartRate);
			case 12: return format("%d W", power);
			case 14: return format("%d W", maxPower);
			case 15: return format("%d rpm", cadence);
			case 17: return format("%d rpm", maxCadence);
			// -100 °C and below means no reading; onTrackPoint passes -100 when the service sends
			// no temperature.
			case 18: return temperature > -100f ? format("%.0f °C", temperature) : "--";
			case 19: return minTemperature > -100f ? format("%.0f °C", minTemperature) : "--";
			case 20: return maxTemperature > -100f ? format("%.0f °C", maxTemperature) : "--";
			case 21: return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
			case 22: return formatDuration(rideTime - breakTime);
			case 23: return formatDuration(breakTime);
			case 24: return format("%.0f°", heading);
			case 25: return loc != null ? format("%.5f", loc.getLatitude()) : "--";
			case 26: return loc != null ? format("%.5f", loc.getLongitude()) : "--";
			case 27: return loc != null ? format("%.0f m", loc.getAccuracy()) : "--";
			case 28: return format("%d / %d", satellitesUsed, satelliteCount);
			case 29: return format("%.1f hPa", pressure);
			case 30: return battery >= 0 ? format("%.0f %%", battery * 100) : "--";
			case 31: return format("%d bpm", minHeartRate);
			case 32: return format("%.0f ms", hrv);
			case 33: return format("%.2f km", wheelDistance / 1000.0);
			case 34: return loc != null && homeLocation != null ? format("%.2f km", loc.distanceTo(homeLocation) / 1000.0) : "--";
			case 35: return coursePoints.isEmpty() ? "--" : format("%.2f km", courseLeft(null) / 1000.0);
			case 36: return coursePoints.isEmpty() || loc == null ? "--" : format("%.2f km", courseLeft(loc) / 1000.0);
			case 37: return format("%.1f m/s", verticalSpeed);
			// Pace is 1000 / speed seconds per km: 4 m/s gives 250 s, shown as 4:10 /km. At a
			// standstill it shows "--".
			case 38: return speed > 0 ? format("%d:%02d /km", (long) (1000 / speed) / 60, (long) (1000 / speed) % 60) : "--";
			// Ids 39 to 41 read altitude slots 0 to 2 (GPS, SRTM, barometer), the same order as
			// the elevation series. Altitude (id 5) always shows slot 2.
			case 39: case 40: case 41: return format("%.0f m", altitudes[id - 39]);
			case 42: return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date());
			case 43: return customName;
			default: return "--";
		}
	}

	/** Writes the layout that initLayout reads. */
	public void saveLayout() {
		// Every page and every slot is written, whether visible or not, together with all twelve
		// button actions and the running version code.
		SharedPreferences.Editor e = settings().edit();
		e.putInt("data_field_margin", dataFieldMargin);
		e.putInt("data_field_radius", dataFieldRadius);
		e.putInt("data_field_border", dataFieldBorder);
		for (int i = 0; i < pageViews.length; i++) {
			e.putBoolean("view_visible_" + i, pageVisible[i]);
			e.putInt("data_fields_" + i, dataFieldCount[i]);
			e.putInt("data_bg_clr1_" + i, backgroundColors[i][0]);
			e.putInt("data_bg_clr2_" + i, backgroundColors[i][1]);
			for (int j = 0; j < 12; j++) e.putInt(format("field-%d-%d", i, j), dataFieldIds[i][j]);
		}
		for (int i = 0; i < buttonActions.length; i++) e.putInt("button_action_" + i, buttonActions[i]);
		e.putInt("version_code", versionCode);
		e.apply();
	}

	// Data-field editing: a long press on a field starts it, the edit bar of the map page ends it.
	final GridPicker picker = new GridPicker(this);

	/**
	 * The first long press of an edit session copies that page's ids and shows the edit bar; later
	 * presses only open the picker. All FIELD_NAMES ids are offered, in order, so a picked index
	 * is the id itself.
	 */
	final void editField(int page, int slot) {
		if (!editMode) {
			editMode = true;
			editCopy = dataFieldIds[page].clone();
			((View) cancelView.getParent()).setVisibility(View.VISIBLE);
		}
		int[] ids = new int[FIELD_NAMES.length];
		for (int i = 0; i < ids.length; i++) ids[i] = i;
		picker.pick(page, slot, FIELD_NAMES, ids);
	}

	public void saveCells() {
		saveLayout();
	}

	public void updateCells() {
		// picker.row holds the page being edited, so this rebuilds that page.
		setupPage(picker.row);
	}

	public void onCellPicked(int row, int column) {
		log(format("field %d/%d = %s", row, column, FIELD_NAMES[dataFieldIds[row][column]]));
	}

	/** The custom field asks for its name. */
	public void onSpecialCell() {
		// The dialog is prefilled with the current customName, and DialogActionListener 4 gets the
		// text field.
		MessageDialog dialog = new MessageDialog(this, FIELD_NAMES[43]);
		EditText name = dialog.createEditText();
		name.setText(customName);
		dialog.setView(name);
		dialog.setPositiveButton(okText, new DialogActionListener(this, name, 4));
		dialog.setNegativeButton(cancelText, null);
		dialog.display();
	}

	final void endEdit() {
		// ActionRunnable 2 runs on the picker first; then the edit state is cleared, the edit bar
		// hidden, the page rebuilt and the layout saved.
		new ActionRunnable(picker, 2).run();
		editMode = false;
		((View) cancelView.getParent()).setVisibility(View.GONE);
		setupPage(picker.row);
		saveLayout();
	}

	public void cancelEdit() {
		// The copy taken at the first long press goes back into picker.row, all twelve slots.
		if (editCopy != null) System.arraycopy(editCopy, 0, dataFieldIds[picker.row], 0, 12);
		endEdit();
	}

	public void saveEdit() {
		endEdit();
	}

	public void resetEdit() {
		// Uses the page under the pager; if that is the map or a graph page, the page the picker
		// last edited is reset instead. Ids and count go back to their defaults, and nothing is
		// saved here.
		int page = pages.length > 0 ? pages[currentPage] : 0;
		if (page > 2) page = picker.row;
		System.arraycopy(defaultFieldIds, 0, dataFieldIds[page], 0, 12);
		dataFieldCount[page] = defaultDataFieldCount[page];
		setupPage(page);
	}

	public void nextBarChartMode() {
		// Cycles 0, 1, 2, 3 and back to 0.
		barChartMode = (barChartMode + 1) % BAR_NAMES.length;
		barChartLabel2.setText(BAR_NAMES[barChartMode]);
		updateDataFields();
	}

	final int buttonSlot(int button) {
		int page = pages.length > 0 ? pages[currentPage] : 0;
		// Add 3 while recording and 6 on the map page. On the map page while recording, button 2
		// is slot 3 + 6 + 2 = 11; stopped on a data page, button 0 is slot 0.
		return (isRecording ? 3 : 0) + (page == 3 ? 6 : 0) + button;
	}

	@Override
	public void updateButtons() {
		Button[] buttons = { button1, button2, button3 };
		for (int i = 0; i < 3; i++) {
			int action = buttonActions[buttonSlot(i)];
			buttons[i].setText(ACTION_NAMES[action]);
			// Action 16, the empty name, hides the button but keeps its space, so the other two
			// stay in place.
			buttons[i].setVisibility(action == 16 ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/** Runs the action the button shows. */
	public void runButtonAction(int button) {
		// Action 16 has no case, so its button does nothing.
		switch (buttonActions[buttonSlot(button)]) {
			case 0: startTrack(); break;
			case 1: stopTrack(); break;
			// Goes to the next pager item and wraps: with 5 items, item 4 goes to 0.
			case 2: pager.setCurrentItem((pager.getCurrentItem() + 1) % pager.getAdapter().getCount(), true); break;
			case 3: showView(pageViews[3], true); break;
			case 4: showView(pageViews[0], true); break;
			case 5: mapView.setZoom(mapView.getZoom() + 1); break;
			case 6: mapView.setZoom(mapView.getZoom() - 1); break;
			case 7: toggleMapLock(); break;
			// Home centres the map at the current zoom; without a home it does nothing.
			case 8: if (homeLocation != null) mapView.centerAt(homeLocation.getLatitude(), homeLocation.getLongitude(), mapView.getZoom()); break;
			case 9: showMainMenu(); break;
			case 10: startActivityForResult(new Intent(this, com.cyratia.activity.TrackListActivity.class)
					.putExtra("extra_server_host", serverHost).putExtra("extra_server_port", 9667)
					.putExtra("extra_user_name", userName).putExtra("extra_password", password)
					.putExtra("extra_file_path", tracksDir.getPath()), 9002); break;
			case 11: showCompass(); break;
			case 12: addWayPoint("Waypoint " + wayPointNumber, true); break;
			case 13: showStatistics(); break;
			case 14: showSettings(); break;
			case 15: showHelp(); break;
		}
	}

	/** Lets the user pick the action of a button in the current state. */
	public void chooseButtonAction(final int button) {
		MessageDialog dialog = new MessageDialog(this, "Button " + (button + 1));
		dialog.setAdapter(new ArrayAdapter<String>(this, R.layout.my_spinner_item, ACTION_NAMES),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// which is the index in ACTION_NAMES, so the last, blank entry hides the
						// button. The change applies only to the slot for the current recording
						// state and page.
						buttonActions[buttonSlot(button)] = which;
						updateButtons();
						saveLayout();
					}
				});
		dialog.display();
	}

	/** Turns to the page that holds view; may be called from a worker thread. */
	public void showView(final View view, final boolean smooth) {
		// pages maps pager positions to pageViews indices. With more than two pages the target
		// stays in the current cycle: with 5 pages, item 12 and target 3, the new item is 12 − 2 +
		// 3 = 13. With two or fewer, the item is the index itself.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int n = pages.length;
				for (int i = 0; i < n; i++) {
					if (pageViews[pages[i]] != view) continue;
					currentPage = i;
					int item = pager.getCurrentItem();
					pager.setCurrentItem(n > 2 ? item - item % n + i : i, smooth);
				}
			}
		});
	}

	public void showMainMenu() {
		mainMenu.show();
	}

	public void startTrack() {
		String name = watchTrackName;
		// A name from the watch is used once and dropped, even when a recording is already
		// running.
		watchTrackName = null;
		if (isRecording) return;
		isRecording = true;
		resetTrack();
		// Without such a name, the start time in the yyyy-MM-dd-HH-mm pattern, formatted in the US
		// locale, becomes the name.
		trackName = name != null ? name : new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(new Date());
		trackLogger = new TrackLogger(this, currentTrackFile, progressView, progressText);
		sendServiceCommand("track_start", trackName, null);
		startTicks();
		saveSettings();
		updateButtons();
	}

	/** Ends the recording; the track file moves to the track folder. */
	public void stopTrack() {
		// The recorded file moves to the tracks folder under the name chosen at start plus ".gps".
		if (!isRecording) return;
		isRecording = false;
		sendServiceCommand("track_stop", null, null);
		if (currentTrackFile.exists()) currentTrackFile.renameTo(new File(tracksDir, trackName + ".gps"));
		updateButtons();
	}

	/** While recording, each second logs the last fix again (TrackLogger.onTick). */
	final Runnable tick = new Runnable() {
		// The counter lives in the runnable and startTicks does not reset it, so it keeps counting
		// across resumed recordings.
		int seconds;

		@Override
		public void run() {
			// Once recording stops or no logger exists, the chain ends because the tick does not
			// post itself again.
			if (!isRecording || trackLogger == null) return;
			trackLogger.onTick(++seconds, System.currentTimeMillis());
			handler.postDelayed(this, 1000);
		}
	};

	final void startTicks() {
		handler.removeCallbacks(tick);
		// Removing any pending tick first keeps exactly one chain running.
		handler.postDelayed(tick, 1000);
	}

	/** A fix from the service: it grows the track while recording and updates the fields. */
	public void onTrackPoint(Intent intent) {
		Location location = intent.getParcelableExtra("location");
		if (location == null) return;
		// The new position becomes both the live and the last known location.
		lastLocation = currentLocation = location;
		// the service's battery level (0 to 1, -1 unknown)
		battery = intent.getFloatExtra("bat", -1f);
		hrv = intent.getFloatExtra("hrv", 0f);
		wheelDistance = intent.getFloatExtra("dst", 0f);
		// a wheel sensor's speed, else the fix's own
		float spd = intent.getFloatExtra("spd", 0f);
		// A speed of 0 or less from the service falls back to the position's own speed.
		if (spd <= 0f) spd = location.getSpeed();
		if (isRecording && trackLogger != null) {
			// slope (%) from the previous fix's altitude and distance
			double d = lastPoint == null ? 0 : location.distanceTo(lastPoint);
			// Slope is 100 × rise / distance, so 2 m up over 50 m gives 4 %; with no previous
			// point or zero distance it is 0. While recording, the charts grow; otherwise speed,
			// altitude slot 2 and the overlay position are set directly.
			trackLogger.logLocation(location, spd, d > 0 ? 100 * (location.getAltitude() - lastPoint.getAltitude()) / d : 0.0, 0.0,
					intent.getIntExtra("hrt", 0), intent.getIntExtra("pwr", 0), intent.getIntExtra("cad", 0), (int) intent.getFloatExtra("tmp", -100f));
			addChartPoints();
		} else {
			speed = spd;
			altitudes[2] = location.getAltitude();
			trackOverlay.setLocation(location, autoCenter);
		}
		updateDataFields();
		mapView.postInvalidate();
	}

	/** A new track starts on empty charts. */
	@Override
	public void resetTrack() {
		super.resetTrack();
		// All four line charts must exist, so this only works after initLayout.
		for (LineChartView chart : new LineChartView[] { elevationChart, speedChart, heartrateChart, powerChart }) chart.clear();
	}

	@Override
	public void addChartPoints() {
		// x is distance in km for every chart. Speed goes from m/s to km/h, and the elevation
		// point goes to the active graph type's series.
		double km = distance / 1000.0;
		elevationChart.addPoint(elevationGraphType, km, altitudes[elevationGraphType]);
		speedChart.addPoint(0, km, speed * 3.6);
		heartrateChart.addPoint(0, km, heartRate);
		powerChart.addPoint(0, km, power);
		barChart.addValue(speed * 3.6);
	}

	/** Sensor and device news from the service. */
	public void onDeviceMessage(Intent intent) {
		String sensor = intent.getStringExtra("sensor"), state = intent.getStringExtra("state");
		String detail = intent.getStringExtra("detail");
		// statusMessage keeps the latest sensor-and-state pair, such as "ant_power connected".
		statusMessage = sensor + " " + state;
		log("device: " + sensor + " " + state + " " + detail);
		if ("alert".equals(state)) showMessage(detail);
		// Only sensors named "ant_..." change the ANT state, but an open ANT dialog refreshes its
		// rows for any message.
		if (sensor != null && sensor.startsWith("ant_")) setAntState(sensor, intent.getStringExtra("address"), state, detail);
		if (antDialogView != null) {
			updateAntHeartRate();
			updateAntPower();
			updateAntCadence();
			updateAntTemperature();
			// the power sensor's answer to calibrate or offset: shown in its row, both buttons on again
			if ("calibration".equals(state) && "ant_power".equals(sensor)) {
				((TextView) antDialogView.findViewById(R.id.ant_power_status)).setText(detail);
				antDialogView.findViewById(R.id.ant_power_calibrate).setEnabled(true);
				antDialogView.findViewById(R.id.ant_power_offset).setEnabled(true);
			}
		}
	}

	/**
	 * State 2 shows the device and "Disconnect", 1 shows "searching" and "Stop", and 0 shows a
	 * blank and "Search"; the button is enabled again in every case.
	 */
	final void updateAntRow(int statusId, int buttonId, int state, String device) {
		((TextView) antDialogView.findViewById(statusId)).setText(state == 2 ? device : state == 1 ? "searching" : "");
		((Button) antDialogView.findViewById(buttonId)).setText(state == 2 ? "Disconnect" : state == 1 ? "Stop" : "Search");
		antDialogView.findViewById(buttonId).setEnabled(true);
		antDialogView.findViewById(buttonId).setClickable(true);
	}

	public void updateAntHeartRate() {
		updateAntRow(R.id.ant_hrate_status, R.id.ant_hrate_search, hrateState, hrateDevice);
	}

	public void updateAntPower() {
		updateAntRow(R.id.ant_power_status, R.id.ant_power_search, powerState, powerDevice);
	}

	public void updateAntCadence() {
		updateAntRow(R.id.ant_cadence_status, R.id.ant_cadence_search, cadenceState, cadenceDevice);
	}

	public void updateAntTemperature() {
		updateAntRow(R.id.ant_temp_status, R.id.ant_temp_search, tempState, tempDevice);
	}

	/**
	 * The service's ANT+ news moves the sensor's search button (AntToggleClickListener): a search
	 * makes it 1 and lists each device found; a connection makes it 2 and keeps the device; a stop,
	 * a failed connection or a lost device makes it 0.
	 */
	final void setAntState(String sensor, String address, String state, String detail) {
		// "connected" gives 2; "device", or detail "SEARCHING", gives 1; "stopped",
		// "connect_failed" or detail "DEAD" give 0; anything else is ignored. So a "device"
		// message with address X sets 1 and adds X once.
		int s = "connected".equals(state) ? 2 : "device".equals(state) || "SEARCHING".equals(detail) ? 1
				: "stopped".equals(state) || "connect_failed".equals(state) || "DEAD".equals(detail) ? 0 : -1;
		if (s < 0) return;
		// Any sensor name other than hrate, power or cadence counts as temperature.
		int k = sensor.equals("ant_hrate") ? 0 : sensor.equals("ant_power") ? 1 : sensor.equals("ant_cadence") ? 2 : 3;
		ArrayList<String> found = k == 0 ? hrateDevices : k == 1 ? powerDevices : k == 2 ? cadenceDevices : tempDevices;
		// Only "device" adds to the found list; every other accepted state clears it.
		if (!"device".equals(state)) found.clear();
		else if (!found.contains(address)) found.add(address);
		switch (k) {
			case 0: hrateState = s; if (s == 2) hrateDevice = address; break;
			case 1: powerState = s; if (s == 2) powerDevice = address; break;
			case 2: cadenceState = s; if (s == 2) cadenceDevice = address; break;
			default: tempState = s; if (s == 2) tempDevice = address;
		}
		// Only a connection is written to the configuration.
		if (s == 2) saveConfig(true);
	}

	/** Redraws what the settings change. */
	@Override
	public void updateView(boolean all) {
		// With all set, the three data pages are rebuilt too.
		updateButtons();
		updateMapButtons();
		if (all) {
			for (int i = 0; i < 3; i++) setupPage(i);
		}
		updateDataFields();
		mapView.postInvalidate();
	}

	/** Locked, weather and mode buttons show their state by their brightness. */
	public void updateMapButtons() {
		// Full opacity means on: the map follows the position, weather shows, or the map mode is
		// not 0.
		lockButton.setAlpha(autoCenter ? 1f : 0.5f);
		weatherButton.setAlpha(showWeather ? 1f : 0.5f);
		modeButton.setAlpha(mapMode == 0 ? 0.5f : 1f);
	}

	public void toggleWeather() {
		showWeather = !showWeather;
		updateMapButtons();
		mapView.postInvalidate();
	}

	public void toggleMapLock() {
		autoCenter = !autoCenter;
		if (autoCenter && currentLocation != null)
			mapView.centerAt(currentLocation.getLatitude(), currentLocation.getLongitude(), mapView.getZoom());
		updateMapButtons();
	}

	public void nextMapMode() {
		// Modes cycle 0, 1, 2.
		setMapMode((mapMode + 1) % 3);
		updateMapButtons();
	}

	public void updateTiles() {
		mapView.postInvalidate();
	}

	/** Asks for a place, as "latitude, longitude" or a name, and centres the map on it. */
	public void showSearch() {
		// Text with exactly two comma-separated parts is read as latitude and longitude, such as
		// "47.37, 8.54"; anything else goes to the Geocoder's first match. Any exception,
		// including a parse error or no match, shows "Not found".
		MessageDialog dialog = new MessageDialog(this, "Search");
		final EditText input = dialog.createEditText();
		dialog.setView(input);
		dialog.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				String text = input.getText().toString().trim();
				try {
					String[] parts = text.split(",");
					double lat, lon;
					if (parts.length == 2) {
						lat = Double.parseDouble(parts[0].trim());
						lon = Double.parseDouble(parts[1].trim());
					} else {
						Address address = new Geocoder(sTracksInit.this).getFromLocationName(text, 1).get(0);
						lat = address.getLatitude();
						lon = address.getLongitude();
					}
					// Centring on a result first stops the map from following the position.
					cancelAutoCenter();
					mapView.centerAt(lat, lon, mapView.getZoom());
				} catch (Exception ex) {
					showMessage("Not found: " + text);
				}
			}
		});
		dialog.setNegativeButton(cancelText, null);
		dialog.display();
	}

	/** Lists the courses; the one picked becomes the current course. */
	public void showCourseMenu() {
		// Only regular files are offered. Picking one copies it over current_course.trk, loads it,
		// calls updateBounds and names it in a message.
		final File[] files = coursesDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile();
			}
		});
		if (files == null || files.length == 0) {
			showMessage("No courses in " + coursesDir.getPath());
			return;
		}
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
		MessageDialog dialog = new MessageDialog(this, "Courses");
		dialog.setAdapter(new ArrayAdapter<String>(this, R.layout.my_spinner_item, names),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						try {
							Files.copy(files[which].toPath(), currentCourseFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
							loadCourse(currentCourseFile);
							trackOverlay.updateBounds();
							showMessage("Course: " + files[which].getName());
						} catch (IOException ex) {
							showMessage(ex.getMessage());
						}
					}
				});
		dialog.display();
	}

	/** Lists the recorded tracks; the one picked goes to the replay dialog. */
	public void showReplayMenu() {
		// Only .gps files are listed, sorted by name; a pick opens the replay dialog for that
		// path.
		final String[] names = tracksDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".gps");
			}
		});
		if (names == null || names.length == 0) {
			showMessage("No tracks in " + tracksDir.getPath());
			return;
		}
		Arrays.sort(names);
		MessageDialog dialog = new MessageDialog(this, "Replay");
		dialog.setAdapter(new ArrayAdapter<String>(this, R.layout.my_spinner_item, names),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						showReplayDialog(new File(tracksDir, names[which]).getPath());
					}
				});
		dialog.display();
	}

	/** Speed, accuracy (m) and start (s) of a replay through GpsService (DialogClickListener 2). */
	final void showReplayDialog(String file) {
		MessageDialog dialog = new MessageDialog(this, "Replay");
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		EditText[] edits = new EditText[3];
		// Defaults: speed 1, accuracy 5 m, start 0 s.
		String[] hints = { "Speed", "Accuracy", "Start" }, values = { "1", "5", "0" };
		for (int i = 0; i < 3; i++) {
			edits[i] = dialog.createEditText();
			edits[i].setHint(hints[i]);
			edits[i].setText(values[i]);
			box.addView(edits[i]);
		}
		CheckBox skip = new CheckBox(this);
		skip.setText("Skip pauses");
		skip.setTextColor(MessageDialog.colors[MessageDialog.theme]);
		box.addView(skip);
		dialog.setView(box);
		dialog.setPositiveButton(okText, new DialogClickListener(this, edits[0], edits[1], edits[2], skip, file));
		dialog.setNegativeButton(cancelText, null);
		dialog.display();
	}

	/** Sets home at the current place (ask false) or asks for a waypoint's name and place. */
	public void addWayPoint(String name, boolean ask) {
		// With ask false, the live or last position becomes home and is saved, or "No position"
		// shows. With ask true, a dialog for DialogClickListener 3 is prefilled with the name and
		// the position's longitude, latitude (six decimals) and altitude, in that order.
		Location loc = currentLocation != null ? currentLocation : lastLocation;
		if (!ask) {
			if (loc == null) {
				showMessage("No position");
				return;
			}
			homeLocation = loc;
			trackOverlay.setHome(loc);
			saveSettings();
			return;
		}
		InfoDialog dialog = new InfoDialog(this, "Waypoint");
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		EditText[] edits = new EditText[4];
		String[] hints = { "Name", "Longitude", "Latitude", "Altitude" }, values = { name, loc != null ? format("%.6f", loc.getLongitude()) : "",
				loc != null ? format("%.6f", loc.getLatitude()) : "", loc != null ? format("%.0f", loc.getAltitude()) : "" };
		for (int i = 0; i < 4; i++) {
			edits[i] = dialog.createEditText();
			edits[i].setHint(hints[i]);
			edits[i].setText(values[i]);
			box.addView(edits[i]);
		}
		dialog.setView(box);
		dialog.setPositiveButton(okText, new DialogClickListener(this, edits[0], edits[1], edits[2], edits[3], dialog, 3));
		dialog.setNegativeButton(cancelText, null);
		dialog.display();
		// The number advances when the dialog opens, whether or not the waypoint is then saved.
		wayPointNumber++;
	}

	/** Lists the devices an LE scan finds; the one picked opens in BluetoothControlActivity (9005). */
	public void connectBluetoothDevice(final String type) {
		// Scans with an LE callback and lists each device once, under its name or its address if
		// it has none. Closing the dialog stops the scan; a pick opens the control screen with
		// type, address and name, and its result comes back as 9005.
		if (bluetoothAdapter == null) {
			showMessage("Bluetooth not supported.");
			return;
		}
		final ArrayList<BluetoothDevice> devices = new ArrayList<>();
		final ArrayAdapter<String> names = new ArrayAdapter<>(this, R.layout.my_spinner_item);
		final BluetoothAdapter.LeScanCallback scan = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
				// devices and the names adapter stay index-aligned, which the click handler relies
				// on.
				if (devices.contains(device)) return;
				devices.add(device);
				names.add(device.getName() == null ? device.getAddress() : device.getName());
			}
		};
		MessageDialog dialog = new MessageDialog(this, "Bluetooth");
		dialog.setAdapter(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				startActivityForResult(new Intent().setClassName(sTracksInit.this, "com.cyratia.activity.BluetoothControlActivity")
						.putExtra("type", type).putExtra("address", devices.get(which).getAddress())
						.putExtra("name", names.getItem(which)), 9005);
			}
		});
		dialog.setOnCloseListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				bluetoothAdapter.stopLeScan(scan);
			}
		});
		dialog.display();
		bluetoothAdapter.startLeScan(scan);
	}

	public void showStatistics() {
		// The totals use the same units as the data fields.
		showMessageBox("Statistics", format("Time  %s\nDistance  %.2f km\nAscent  %.0f m\nMax Speed  %.1f km/h\n"
				+ "Max Heart Rate  %d\nMax Power  %d W", formatDuration(elapsedTime), distance / 1000.0, ascent,
				maxSpeed * 3.6, maxHeartRate, maxPower));
	}

	/** A compass needle that turns with the heading while the dialog shows. */
	public void showCompass() {
		// compassView points at the needle only while the dialog shows and is cleared on close.
		// The needle turns by minus the heading, so 90° rotates it by -90°.
		MessageDialog dialog = new MessageDialog(this, "Compass");
		ImageView needle = new ImageView(this);
		needle.setImageResource(R.drawable.ic_compass);
		dialog.setView(needle);
		dialog.setOnCloseListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				compassView = null;
			}
		});
		compassView = needle;
		updateCompass();
		dialog.display();
	}

	public void updateCompass() {
		compassView.setRotation(-heading);
	}

	public void showLocationSettings() {
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public void showAntInstallDialog() {
		// Install opens the ANT+ plugins' store page through openUrl.
		MessageDialog dialog = new MessageDialog(this, "ANT+");
		dialog.setMessage("The ANT+ Plugins Service is not installed.");
		dialog.setPositiveButton("Install", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				openUrl("market://details?id=com.dsi.ant.plugins.antplus");
			}
		});
		dialog.setNegativeButton(cancelText, null);
		dialog.display();
	}

	/** Shows the map page. */
	public void showMap(String file) {
		showView(pageViews[3], true);
	}

	/**
	 * Results of the track list (9002: the chosen track shows on the map and the charts, unless a
	 * ride records), the waypoint list (9004), the Bluetooth control screen (9005: its connected device
	 * is stored) and the app folder (9009, a track shows as 9002's).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 9005 is checked on its own, and the others form one chain. Track results (9002 and 9009)
		// show without resuming and are ignored while recording; the current course file loads
		// with them if it exists.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 9005 && resultCode == RESULT_OK) storeBluetoothDevice(data.getStringExtra("type"), data.getStringExtra("name"), data.getStringExtra("address"));
		if (requestCode == 9002 && resultCode == RESULT_OK && !isRecording)
			restoreTrack(new File(data.getStringExtra("track_path")), currentCourseFile, false);
		else if (requestCode == 9004) loadWayPoints();
		else if (requestCode == 9009 && resultCode == RESULT_OK && data != null) {
			logInfo("App Folder: " + data.getStringExtra("file_path"));
			// a picked track shows as the track list's does
			if (!isRecording) restoreTrack(new File(data.getStringExtra("file_path")), currentCourseFile, false);
		}
	}

	/** The device the control screen connected becomes the sensor of its type; the service connects it. */
	final void storeBluetoothDevice(String type, String name, String address) {
		// Unknown types return before anything is saved; known types are saved and the service is
		// told to connect.
		switch (type) {
			case "hrt": btHeartRateName = name; btHeartRateAddress = address; break;
			case "pwr": btPowerName = name; btPowerAddress = address; break;
			case "cad": btCadenceName = name; btCadenceAddress = address; break;
			case "tmp": btTemperatureName = name; btTemperatureAddress = address; break;
			case "fit": btFitnessName = name; btFitnessAddress = address; break;
			default: return;
		}
		saveConfig(true);
		sendServiceCommand("connect", null, null);
	}

	/** The map shows the waypoints of the folder again, as the list left them; Home is not one. */
	final void loadWayPoints() {
		// Each .wpt file is read as Java properties with name, lat and lon, and the one named
		// "Home" is skipped. A file that cannot be read or parsed is logged and skipped.
		// addWaypoint takes longitude before latitude.
		trackOverlay.clearWaypoints();
		File[] files = waypointDir.listFiles();
		if (files == null) return;
		for (File file : files) {
			if (!file.getName().endsWith(".wpt")) continue;
			java.util.Properties p = new java.util.Properties();
			try (java.io.FileReader in = new java.io.FileReader(file)) {
				p.load(in);
				if (!"Home".equals(p.getProperty("name")))
					trackOverlay.addWaypoint(Double.parseDouble(p.getProperty("lon")), Double.parseDouble(p.getProperty("lat")), false);
			} catch (IOException | RuntimeException ex) {
				log("waypoint " + file.getName() + ": " + ex);
			}
		}
	}

	public void openUrl(String url) {
		try {
			// With no app to open the link, the URL is shown as a message instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception ex) {
			showMessage(url);
		}
	}

	/** A page of the online help. */
	public void openPage(String page, boolean smooth) {
		// Help comes from the server's /help/ path, so the default page is serverUrl +
		// "/help/index.html".
		openUrl(serverUrl + "/help/" + page);
	}

	/** The help page a dialog's help opens. */
	public void setHelpPage(MessageDialog dialog, String page) {
		// Only the page name is kept, and showHelp opens it next.
		helpPage = page;
	}

	public void showHelp() {
		openPage(helpPage, true);
	}

	/** Checked: the map follows the position (track false) or the track shows (track true). */
	public void applyCheckBox(CheckBox box, boolean track) {
		// With track true the box sets whether the overlay shows the track; with false it sets
		// whether the map follows the position.
		if (track) {
			showTrack = box.isChecked();
			trackOverlay.setShowTrack(showTrack);
		} else autoCenter = box.isChecked();
		mapView.postInvalidate();
	}
}
