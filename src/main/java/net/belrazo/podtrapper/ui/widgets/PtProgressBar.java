/*
 * Horizontal progress bar that accepts an arbitrary min..max range and shifts it to start at zero.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

public class PtProgressBar extends ProgressBar implements FieldWrapper {
	@Override
	public View getRealField() {
		return this;
	}

	public PtProgressBar(Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
	}

	/**
	 * Example: min 10, max 110, current 60 gives max 100 and progress 50.
	 */
	public void setProgress(int min, int max, int current) {
		setMax(max - min);
		setProgress(current - min);
	}
}
