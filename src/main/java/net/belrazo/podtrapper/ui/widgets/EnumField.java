/*
 * Drop-down for picking one of a fixed set of EnumFieldObject choices, laid out vertically with an
 * optional label above a spinner. build turns a stored int value into a list index, and getValue
 * turns the spinner's position back into that choice's value. Layout parameters live in static
 * fields, created on first use and shared by every instance.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import net.belrazo.podtrapper.ui.EnumFieldObject;
import net.belrazo.podtrapper.ui.PtFieldChangeListener;

public class EnumField extends LinearLayout implements FieldWrapper {

	private TextView label;
	private EnumFieldObject[] choices;
	private Spinner value;
	
	private static ViewGroup.LayoutParams myParams;
	private static LinearLayout.LayoutParams valueParams;
	
	/**
	 * The first matching value wins, and no match falls back to index 0. Example: values {1, 5, 9}
	 * with curVal 5 select index 1, and curVal 7 selects index 0.
	 */
	public static EnumField build(Context context, String label,
			EnumFieldObject[] possible, int curVal) {
		int selectedIdx = 0;
		for (int i = 0; i < possible.length; i++) {
			if (possible[i].value == curVal) {
				selectedIdx = i;
				break;			
			}
		}
		
		return new EnumField(context, label, possible, selectedIdx);
	}

	public EnumField(Context context, String label, EnumFieldObject[] possible, int initialIdx) {
		super(context);
		// Created only by the first constructor call, then reused by all later fields.
		if (myParams == null) myParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(myParams);
		if (valueParams == null) {
			valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			valueParams.gravity = Gravity.RIGHT;
		}
		this.setOrientation(LinearLayout.VERTICAL);
		
		choices = possible;
		
		// A null or empty label adds no TextView at all.
		if (label != null && label.length() > 0) {
			this.label = new TextView(context);
			this.label.setText(label);
			this.addView(this.label);
		}
		
		value = new Spinner(context);
		// The ArrayAdapter shows each choice's toString text.
		ArrayAdapter<EnumFieldObject> adapter = new ArrayAdapter<EnumFieldObject>(context, android.R.layout.simple_spinner_item, choices);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		value.setAdapter(adapter);
		// With no label the prompt is an empty string.
		value.setPrompt(label == null ? "" : label);
		value.setSelection(initialIdx);
		this.addView(value, valueParams);		
	}
	
	public int getValue() {
		// The spinner position indexes choices directly, because the adapter was built on that
		// same array.
		return choices[value.getSelectedItemPosition()].value;
	}

	public View getRealField() {
		return this;
	}

	/**
	 * Both callbacks report with 0, and passing null removes any listener.
	 */
	public void setChangeListener(final PtFieldChangeListener l) {
		if (l == null) {
			value.setOnItemSelectedListener(null);
		} else {
			value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView parent, View view, int position, long id) {
					l.fieldChanged(EnumField.this, 0);
				}

				public void onNothingSelected(AdapterView parent) {
					l.fieldChanged(EnumField.this, 0);
				} });
		}
	}
}
