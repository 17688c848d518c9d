/*
 * Dialog with no title whose content is a scrolling vertical column; add puts fields into that
 * column. dismiss also calls the onDismiss hook for subclasses.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ScrollView;

public class PtDialog extends Dialog {

	protected Context context;
	VerticalManager manager;
	ScrollView scroller;
	
	public PtDialog(Context context) {
		super(context);
		this.context = context;
		scroller = new ScrollView(context);
		manager = new VerticalManager(context);
		scroller.addView(manager);
		// Android needs window features requested before content is set, which happens later in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(scroller);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void add(FieldWrapper f) {
		manager.add(f);
	}
	
	/**
	 * The hook runs after the dialog has been dismissed.
	 */
	public void dismiss() {
		super.dismiss();
		onDismiss(this);
	}

	protected void onDismiss(PtDialog dlg) {
	}
}
