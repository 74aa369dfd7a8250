/*
 * Shows a text file in a scrolling monospace view, or the app's logcat output when the path is
 * log; the content is read once in onCreate. The caller passes the path in the file_name extra and
 * can ask for Export and Reload buttons with the boolean email extra. These buttons get
 * ViewerButtonListener with modes 0 and 1. Back returns RESULT_OK with a file_viewer extra, and
 * the other lifecycle overrides only call super.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class FileViewerActivity extends FragmentActivity {
	
	private LinearLayout rootLayout;
	private TextView contentView;
	private Button exportButton;
	private Button reloadButton;

	String filePath;   // points to the file to read
	File file;         // file being viewed
	ScrollView scrollView;

	// note: file to view -> file path
	//   or: "log" -> logcat method

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The caller must set file_name, because filePath.equals below fails on null.
		filePath = bundle.getString("file_name");   // path to file  
		boolean buttons = bundle.getBoolean("email", false);  // show export and reload buttons

		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView = new ScrollView(this);
		contentView = new TextView(this);
		contentView.setSingleLine(false);
		contentView.setBackgroundColor(Color.BLACK);
		contentView.setTextSize(16);
		// This call replaces the size set on the line above, so the text is 17 dp.
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		contentView.setTypeface(Typeface.MONOSPACE);
		contentView.setTextColor(Color.WHITE);
		
		scrollView.addView(contentView);
		LinearLayout.LayoutParams spar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		spar.weight = 1;
		rootLayout.addView(scrollView, spar);
  
		if (buttons) {  // export and reload
			LinearLayout menuView = new LinearLayout(this);
			LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			bp.weight = 1;
			bp.setMargins(0, 12, 12, 0);
			exportButton = new Button(this);
			exportButton.setText("Export");
			exportButton.setTextSize(18);
			exportButton.setTypeface(null, Typeface.BOLD);
			exportButton.setTextColor(Color.WHITE);
			menuView.addView(exportButton, bp);

			reloadButton = new Button(this);
			reloadButton.setText("Reload");
			reloadButton.setTextSize(18);
			reloadButton.setTypeface(null, Typeface.BOLD);
			reloadButton.setTextColor(Color.WHITE);
			menuView.addView(reloadButton, bp);

			rootLayout.addView(menuView);
		}
		
		setContentView(rootLayout);
		
		// The null checks skip the listeners when the email extra left the buttons uncreated.
		if (exportButton != null) exportButton.setOnClickListener(new ViewerButtonListener(this, 0));
		if (reloadButton != null) reloadButton.setOnClickListener(new ViewerButtonListener(this, 1));

		if (filePath.equals("log"))              // read from logcat
			loadLogcat();
		else                       // read from file
			loadFile();
	}
	
	
	@Override
	public final void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("file_viewer", "ok");
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}
	
	@Override
	protected final void onStart() {
		super.onStart();
	}

	@Override
	protected final void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected final void onResume() {
		super.onResume();
	}
	
	@Override
	protected final void onPause() {
		super.onPause();
	}

	@Override
	protected final void onStop() {
		super.onStop();
	}
	
	@Override
	protected final void onDestroy() {
		super.onDestroy();
	}

	
	final void loadLogcat() {
		setTitle("LogCat");
		String logTag = "sTracks";
		String[] strings = new String[512];
		int stringsIndex = 0;

		Process process = null;
		try {
			// -d dumps the current log and exits, so the read loop ends. -s with the tag keeps
			// only that tag's entries.
			process = Runtime.getRuntime().exec("logcat -d -s " + logTag);

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				strings[stringsIndex % 512] = line;
				stringsIndex++;
			}
			bufferedReader.close();
		} catch (Exception e) {
		} finally {
			// also closes the output that a failed read left open
			if (process != null) process.destroy();
		}

		// With 700 lines start is 188, so the loop reads slots 188 to 511 and then 0 to 187, in
		// log order. With fewer than 512 lines start is 0.
		int start = stringsIndex - 512;
		if (start < 0) start = 0;
		String out = new String();
		for (int i = start; i < stringsIndex; i++) {
			String line = strings[i % 512];
			// keep only the text after the first ':'
			int k = line.indexOf(":");
			// A line such as D/sTracks( 99): text becomes text.
			if (k != -1) line = line.substring(k + 1).trim();
			out = out + line + "\n";
		}

		contentView.setText(out);
		// scroll down to end of file:
		scrollView.post(new ScrollRunnable(this, 2));
	}

	
	final void loadFile() {
		file = new File(filePath);
		// A missing file returns here before the title is set, which leaves the view empty.
		if (!file.exists()) return;
		file.lastModified();
		setTitle(file.getName());

		if (!file.exists()) {
			contentView.setText("non-existing file");
		}
		else {
			// Reading stops after 2048 lines, so only the first 2048 lines of a longer file are
			// shown. m never exceeds bufferLines, so start below comes out as 0.
			final int bufferLines = 2048;
			String[] lines = new String[bufferLines];
			int m = 0; // total number of lines
			BufferedReader br = null;
			Reader reader = null;

			try {
				reader = new FileReader(file);
				br = new BufferedReader(reader);
				String line = br.readLine();

				while (line != null && m < lines.length) {
					lines[m % bufferLines] = line;
					line = br.readLine();
					m++;
				}
			}					
			catch (IOException e) {
				// A read error shows a toast, and the lines read before the error are still
				// displayed.
				Toast.makeText(FileViewerActivity.this, "FileViewer: " + e.toString(), Toast.LENGTH_SHORT).show();
			}

			try {
				if (reader != null) reader.close();
				if (br != null) br.close();
			} catch (IOException e) {
				Toast.makeText(FileViewerActivity.this, "FileViewer: " + e.toString(), Toast.LENGTH_SHORT).show();
			}
			
			int start = m - bufferLines;
			if (start < 0) start = 0;
			StringBuilder output = new StringBuilder();
			for (int i = start; i < m; i++) // lines are reused
				output.append(lines[i % bufferLines] + "\n");
			contentView.setText(output.toString());
		}
	}
}
