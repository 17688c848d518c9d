/*
 * Thin horizontal rule. It fills its full width and a height of 2 pixels, unless the parent's
 * height constraint overrides it, with a rectangle drawn in a shared Paint's default color.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class PtSeparatorField extends View implements FieldWrapper {
	private static Paint paint = new Paint();
	@Override
	public View getRealField() {
		return this;
	}

	public PtSeparatorField(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the 2-pixel height unless the height spec is EXACTLY or an AT_MOST
		// below 2.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(2, heightMeasureSpec));
	}
}
