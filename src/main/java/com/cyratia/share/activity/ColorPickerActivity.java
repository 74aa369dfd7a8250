/*
 * Builds the screen in code: a preview whose background is the chosenColor drawable, a horizontal
 * row of 27 color cells, and Hex and OK buttons. Changing the drawable's color repaints the
 * preview, which is how both cell clicks here and the hex dialog's listener update it. A cell
 * click marks that cell selected and copies its background color; OK returns the current color as
 * the result and closes.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * Picks a color from a row of cells or as a hex value. Extra and result: "color" (int).
 */
public class ColorPickerActivity extends FragmentActivity implements View.OnClickListener {

	ColorDrawable chosenColor;   // the chosen color, shown in the preview
	View selectedView;
	int cellSize;
	HorizontalScrollView scrollView;
	Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int color = getIntent().getIntExtra("color", Color.WHITE);
		// 56 dp converted to pixels, e.g. 112 px at density 2; the preview is two cells tall.
		cellSize = (int)(56 * getResources().getDisplayMetrics().density);
		chosenColor = new ColorDrawable(color);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		View preview = new View(this);
		preview.setBackground(chosenColor);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellSize * 2));

		// 24 hues, then black, grey and white
		int[] colors = new int[27];
		for (int i = 0; i < 24; i++)
			colors[i] = Color.HSVToColor(new float[] {i * 15, 1, 1});
		colors[24] = Color.BLACK;
		colors[25] = Color.GRAY;
		colors[26] = Color.WHITE;
		scrollView = new HorizontalScrollView(this);
		LinearLayout cells = new LinearLayout(this);
		for (int c : colors) {
			View cell = new View(this);
			cell.setBackgroundColor(c);
			cell.setOnClickListener(this);
			cells.addView(cell, new LinearLayout.LayoutParams(cellSize, cellSize));
			// The first cell is selected as a fallback, and a cell equal to the incoming color
			// then takes over. With no match, the red cell at index 0 stays selected while the
			// preview still shows the incoming color; the default white matches the last cell.
			if (c == color || selectedView == null) select(cell);
		}
		scrollView.addView(cells);
		layout.addView(scrollView);

		LinearLayout buttons = new LinearLayout(this);
		LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		Button hexButton = new Button(this);
		hexButton.setText("Hex");
		hexButton.setOnClickListener(new DialogButtonListener(this, 2));
		buttons.addView(hexButton, bp);
		okButton = new Button(this);
		okButton.setText("OK");
		okButton.setOnClickListener(this);
		buttons.addView(okButton, bp);
		layout.addView(buttons);

		setContentView(layout);
		// Posting defers the scroll until after onCreate returns and the row has been laid out.
		scrollView.post(new ScrollRunnable(this, 0));
	}

	// a cell picks its color, the OK button returns the chosen color
	public void onClick(View view) {
		// OK shares this listener with the cells, so it is checked first; every other view here is
		// a cell whose background is a ColorDrawable.
		if (view == okButton) {
			Intent intent = new Intent();
			intent.putExtra("color", chosenColor.getColor());
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		select(view);
		chosenColor.setColor(((ColorDrawable)view.getBackground()).getColor());
	}

	// the selected cell is drawn smaller
	final void select(View cell) {
		if (selectedView != null) selectedView.setScaleY(1);
		selectedView = cell;
		// Only the height shrinks, to 70 percent, and the previously selected cell is set back to
		// full height first.
		cell.setScaleY(0.7f);
	}
}
