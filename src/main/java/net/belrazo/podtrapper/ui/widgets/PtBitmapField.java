/*
 * ImageView field that shows the bitmap held by a BitmapWrapper.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import net.belrazo.xui.BitmapWrapper;

public class PtBitmapField extends ImageView implements FieldWrapper {

	public View getRealField() {
		return this;
	}

	public PtBitmapField(Context context) {
		super(context);
	}

	public PtBitmapField(Context context, BitmapWrapper bitmap) {
		super(context);
		// The wrapper must not be null, since it is dereferenced here.
		setImageBitmap(bitmap.getBitmap());
	}

	public PtBitmapField(Context context, BitmapWrapper bitmap, long style) {
		super(context);	
		setImageBitmap(bitmap.getBitmap());
	}

}
