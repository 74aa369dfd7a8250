/*
 * The report text is used twice. It is shown in a scrolling label that takes the height above the
 * buttons, and it is put into a plain-text send intent wrapped in a chooser built once in
 * onCreate. Close and Send each get a CrashReportClickListener with index 0 or 1.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows a crash report (extra "text"). Close closes, Send hands the report to a mail or share app.
 */
public class CrashReportActivity extends FragmentActivity {

	Intent intent;   // started by Send

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra leaves report null, and the label then shows nothing.
		String report = getIntent().getStringExtra("text");
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, "Crash report");
		send.putExtra(Intent.EXTRA_TEXT, report);
		// The chooser, titled "Send", asks for the target app each time instead of using a
		// default.
		intent = Intent.createChooser(send, "Send");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ScrollView scrollView = new ScrollView(this);
		TextView text = new TextView(this);
		text.setText(report);
		scrollView.addView(text);
		layout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		String[] labels = {"Close", "Send"};
		for (int i = 0; i < 2; i++) {
			Button button = new Button(this);
			button.setText(labels[i]);
			button.setOnClickListener(new CrashReportClickListener(this, i));
			buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		layout.addView(buttons);
		setContentView(layout);
	}
}
