/*
 * Shows a browsable list of files starting at a folder the caller names, lets the user walk into
 * folders and go up with Back, and returns a picked file to the caller. onCreate reads the intent
 * extras and builds the layout. onResume and every navigation step set currentDir and call
 * refreshList, which refills fileList and notifies the adapter. The listener classes in this
 * package read and change the package-visible fields directly, so currentDir, pathStack, fileList
 * and handler are shared state.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

import dialogs.MessageDialog;

public class FileExplorerActivity extends FragmentActivity {
	
	ListView fileListView;
	TextView pathView;
	ArrayList fileList;
	FileListAdapter fileAdapter;
	
	
	/**
	 * Every folder entered is pushed onto this stack, whether going down or going up with Back,
	 * starting with rootDir.
	 */
	Stack pathStack;
		
	String sdCardPath;
	File sdCard;
	File externalStorage;
	
	File homeDir;
	File rootDir;
	File currentDir;
	/**
	 * Name endings that make a file selectable in isVisibleFile. The array is empty unless the
	 * caller passes file_extensions, and while it is empty no plain file can be picked.
	 */
	String[] fileExtensions;
	boolean showHidden = false;

	Handler handler;
	
	boolean devMode = false;
	int density = 1;

	/**
	 * OptionsAdapter reads this field: values 2 and 4 give dark option text.
	 */
	int themeMode            = 2;
	int backgroundColor      = 0xff505050;
	int textColor            = Color.WHITE;
	
	String packageName;

	public FileExplorerActivity() {
		// reading the static field makes sure the dialog class is initialized
		int[] themes = MessageDialog.themes;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The field is static, so this sets the theme for every MessageDialog opened afterwards.
		MessageDialog.theme = 2;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Gives the screen density as a whole factor: 240 dpi gives 1.5 + 0.5 = 2.0, so 2, and 213
		// dpi gives 1.83, so 1.
		density = (int)(metrics.densityDpi/160f + 0.5f);

		handler = new Handler();
		
        externalStorage = Environment.getExternalStorageDirectory();
        sdCard = null;
        // Any exception ends the search and keeps whatever sdCard was found up to that point.
        try {
        	// look for an external files dir that is not on the primary storage (sd card):
    		File[] dirs = getExternalFilesDirs(null); 
    		for (int k = 0; k < dirs.length; k++) {
    			String dirPath = dirs[k].getPath();
    			// The volume root is the part of the path before /Android, so
    			// /storage/sdcard1/Android/data/p/files yields /storage/sdcard1. Comparing
    			// canonical paths with primary storage keeps only other volumes, and if there are
    			// several, the last one wins.
    			int i = dirPath.indexOf("/Android");
    			if (i != -1) {
    				String volumePath = dirPath.substring(0, i);
    				File volumeDir = new File(volumePath);
    				if (!volumeDir.getCanonicalPath().equals(externalStorage.getCanonicalPath())) {
    					sdCard = dirs[k];
    					sdCardPath = sdCard.getPath();
    				}
    			}
        	}
        } 
        catch (Exception e) {}
		
		rootDir = new File("/");
		fileExtensions = new String[0];
		
		// get activity parameters:
		Intent intent = getIntent();
		// An explicit sd_external_path extra overrides the volume found above.
		if (intent.hasExtra("sd_external_path")) {
			sdCardPath = intent.getStringExtra("sd_external_path");
			sdCard = new File(sdCardPath);
		}

		if (intent.hasExtra("file_path")) {
			rootDir = new File(intent.getStringExtra("file_path"));
		}
		
		packageName = getPackageName();
		devMode = packageName.endsWith("devel");
		// A marker file of this name inside rootDir turns on devMode, even in a package whose name
		// does not end in devel.
		File markerFile = new File(rootDir, "jane.roe");
		if (markerFile.exists()) devMode = true;

		homeDir = rootDir;
		if (devMode) {    // in devMode start one folder higher:
			if (rootDir.getParentFile() != null)
				homeDir = rootDir.getParentFile();
		}

		currentDir = rootDir;
		pathStack = new Stack();
		pathStack.push(currentDir);
		
		if (intent.hasExtra("show_hidden_files"))
			showHidden = intent.getBooleanExtra("show_hidden_files", false);

		if (intent.hasExtra("file_extensions")) {
			ArrayList extensionList = intent.getStringArrayListExtra("file_extensions");
			fileExtensions = new String[extensionList.size()];
			fileExtensions = (String[]) extensionList.toArray(fileExtensions);
			Log.v("FileExplorer", "extensions n = " + fileExtensions.length);
			if (fileExtensions.length > 0) Log.v("FileExplorer", "ext = " + fileExtensions[0]);
		}
		if (intent.hasExtra("xhost_name")) {
			intent.getStringExtra("xhost_name");
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		pathView = new TextView(this);
		pathView.setTextSize(19);
		pathView.setTextColor(textColor);
		pathView.setBackgroundColor(backgroundColor);
		pathView.setPadding(density*4, density*8, density*4, density*8);
		pathView.setGravity(Gravity.CENTER_VERTICAL);
		
		fileListView = new ListView(this);
		fileListView.setId(android.R.id.list);
		
		LinearLayout buttons = new LinearLayout(this);
		ActionButton newButton = new ActionButton(this, this, "New", 0);
		ActionButton homeButton = new ActionButton(this, this, "Home", 1);
		ActionButton exitButton = new ActionButton(this, this, "Exit", 2);
		
		// The height is 47 scaled by the rounded density. A width of 0 with weight 1 splits the
		// row into three equal buttons.
		LinearLayout.LayoutParams buttonPar = new LinearLayout.LayoutParams(0, density*47);
		buttonPar.weight = 1;
		buttonPar.topMargin = 0;
		buttonPar.bottomMargin = 0;
		buttonPar.leftMargin = 1;
		buttonPar.rightMargin = 1;

		buttons.addView(newButton, buttonPar);
		buttons.addView(homeButton, buttonPar);
		buttons.addView(exitButton, buttonPar);

		// A height of 0 with weight 1 lets the list take all the height left between the path bar
		// and the button row.
		LinearLayout.LayoutParams listPar = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		listPar.weight = 1;
		listPar.leftMargin = 1;
		listPar.rightMargin = 1;

		layout.addView(pathView);
		layout.addView(fileListView, listPar);
		layout.addView(buttons);

		fileListView.setOnItemClickListener(new FileItemClickListener(this));
		fileListView.setOnItemLongClickListener(new FileItemLongClickListener(this));
		
		fileList = new ArrayList();
		fileAdapter = new FileListAdapter(this, this, fileList);
		fileListView.setAdapter(fileAdapter);

		setContentView(layout);
	}
	
	public int getThemeResId() {
		return -1;
	}
	
	protected int getHeaderResId() {
		return -1;
	}
	
	@Override
	protected final void onResume() {
		// Refreshing before super.onResume rereads the folder whenever the screen returns, for
		// example after coming back from the viewer.
		refreshList();
		super.onResume();
	}
	
	@Override
	public final void onBackPressed()	{
		// Compares path strings. In devMode Back stops at the parent of rootDir, otherwise at
		// rootDir. At the file system root getParentFile is null, so Back does nothing there.
		if (currentDir.getPath().equals(homeDir.getPath())) // at homeDir -> finish:  
			finish();
		else {  // go up one folder:
			File parentDir = currentDir.getParentFile();
			if (parentDir != null) {
				currentDir = parentDir;
				pathStack.push(currentDir);
				refreshList();
			}
		}
	}


	protected final void refreshList() {
		String pathString = currentDir.getPath();
		// strip internal storage prefix and (unless devMode) the package name
		pathString = pathString.replace("/data/user/0/", "");
		// With package name p, /data/user/0/p/files is shown as /files in a normal build and as
		// p/files in devMode.
		if (!devMode) pathString = pathString.replace(packageName, "");
		pathView.setText(pathString);
		fileList.clear();
		// listFiles returns null for an unreadable folder, which leaves the list empty.
		File[] files = currentDir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Only hidden files are filtered here. Every other file is listed, and
				// isVisibleFile decides only what a tap on it does.
				if (!file.isHidden() || showHidden)
					fileList.add(file);
			}
			Collections.sort(fileList, new FileSortComparator());
		}
		fileAdapter.notifyDataSetChanged();
	}

	/**
	 * A folder always counts. A file counts when its name ends with any entry of fileExtensions,
	 * so .txt matches notes.txt. With no extensions, only folders count.
	 */
	static boolean isVisibleFile(FileExplorerActivity activity, File file) {
		boolean isVisible = file.isDirectory();
		if (!isVisible) { // check for extensions
			String fileName = file.getName();
			String[] fileExtensions = activity.fileExtensions;
			for (String e : fileExtensions)
				if (fileName.endsWith(e)) isVisible = true;
		}
		return isVisible;
	}
	
	
	// remove folder with all files and subfolders recursively:
	final void deleteRecursive(File fileOrDirectory)	{
		File[] children = fileOrDirectory.listFiles(); // null for a file or an unreadable folder
		if (children != null)
			for (File child : children)
				deleteRecursive(child);
		// delete fails on a folder that still has entries, which is why the children are removed
		// first.
		fileOrDirectory.delete();
	}
	
	
	// open viewer for this file:
	final void openViewer(File selectedFile) {
		String filePath = selectedFile.getPath();
		Bundle extras = new Bundle();
		extras.putString("file_name", filePath);
		extras.putInt("update_interval", 0);  // no updates
		
		// The viewer is started with startActivity and not for a result, so the ok result it sets
		// on Back does not come back here.
		Intent intent = new Intent(FileExplorerActivity.this, FileViewerActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
	}

}
