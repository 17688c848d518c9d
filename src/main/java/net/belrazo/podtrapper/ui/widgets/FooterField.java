/*
 * One-line footer drawn on black in the font manager's font 7. Its width comes from the measure
 * spec, with screen width as the default, and its height is one line of that font. Text too long
 * for the width is cut to the part that fits.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.ui.Font;
import net.rim.device.api.ui.Graphics;

public class FooterField extends View implements FieldWrapper {

	private Font font = null;
	private int width  = 0;
	private String content;
	
	public FooterField(Context context, String content) {
		super(context);
		this.content = content;
		this.font = myGetFont();
	}

	private static Font myGetFont() {
		return PodcatcherService.getFontManager().getFont(7);
	}

	public void setContent(String content) {
		this.content = content;
		postInvalidate();
	}

	public View getRealField() {
		return this;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The width is kept in a field for onDraw, where it decides how much text fits.
		width = XScreenManager.getConstraints(widthSpec, XScreenManager.getScreenWidth(getContext()));
		int height = XScreenManager.getConstraints(
				heightSpec, staticGetPreferredHeight());
		setMeasuredDimension(width, height);
	}

	/**
	 * Static, so the height can be known without an instance.
	 */
	public static int staticGetPreferredHeight() {
		return myGetFont().getHeight();
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		
		// The field is read once, so the empty check and the drawing use the same string even if
		// setContent runs meanwhile.
		String lContent = content;
		if (lContent != null && lContent.length() > 0) {
			// Only the first len characters are drawn.
			int len = font.breakText(lContent, true, width, null);

			if (len >= 0) {
				Graphics.drawText(canvas, lContent.substring(0, len), 0, 2,
						4, width, font);
			}
		}
	}
}
