/*
 * Labeled time input: a TextView and a TimePicker placed side by side, since a LinearLayout is
 * horizontal by default. getMillisAfterMidnight turns the picked time into milliseconds.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

public class PtTimeField extends LinearLayout implements FieldWrapper {
	private TextView label;
	private TimePicker value;
	
	@Override
	public View getRealField() {
		return this;
	}

	public PtTimeField(Context context, String label, int hours, int mins) {
		super(context);
		this.label = new TextView(context);
		this.value = new TimePicker(context);

		this.label.setText(label);
		value.setCurrentHour(Integer.valueOf(hours));
		value.setCurrentMinute(Integer.valueOf(mins));
		addView(this.label);
		addView(value);
	}

	public long getMillisAfterMidnight() {
		// Example: 7:30 gives 7 * 60 + 30 = 450 minutes, then 450 * 60 * 1000 = 27,000,000 ms.
		long mins = value.getCurrentHour().intValue() * 60 + value.getCurrentMinute().intValue(); 
		return mins * 60 * 1000;
	}
}
