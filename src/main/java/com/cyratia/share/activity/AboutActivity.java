/*
 * Builds its screen in code, with no layout resource. A centered label showing the app's label and
 * version name fills the space above a row of two equal-width buttons. Each button gets a
 * DialogButtonListener with its index, 0 for Update and 1 for Cancel, and that index is the only
 * thing that tells the two buttons apart.
 */
package com.cyratia.share.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows the app's name and version. Update and Cancel return extra_about_result.
 */
public class AboutActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version = "";
		// If the package lookup fails, version stays empty, so the label shows only the name
		// followed by a space.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(getApplicationInfo().loadLabel(getPackageManager()) + " " + version);
		text.setTextSize(22);
		text.setGravity(Gravity.CENTER);
		// Height 0 with weight 1 makes the label take all the height the button row leaves free.
		layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		String[] labels = {"Update", "Cancel"};
		for (int i = 0; i < 2; i++) {
			Button button = new Button(this);
			button.setText(labels[i]);
			button.setOnClickListener(new DialogButtonListener(this, i));
			buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		layout.addView(buttons);
		setContentView(layout);
	}
}
