/*
 * Builds a row of seven MediaButtons. Each button gets one ACTION_ code, and the buttons' own
 * click handling performs the playback actions. In car mode the buttons are split into three
 * horizontal rows of 3, 1 and 3, with the play/pause button alone in the middle row. Otherwise
 * they sit in one row. Playable callbacks are forwarded only to the play/pause button, the only
 * one built with two icons and two labels.
 */
package net.belrazo.podtrapper.ui.widgets.media;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.PlayableListener;
import net.belrazo.podtrapper.ui.widgets.FieldWrapper;
import net.rim.device.api.ui.XYDimension;

public final class MediaControlField extends LinearLayout implements FieldWrapper, PlayableListener {
	/**
	 * These values must stay equal to the cases in MediaButton.buttonPressed, or presses will do
	 * nothing.
	 */
	public static final int ACTION_BEGINNING = 1;
	public static final int ACTION_LLL = 2;							
	public static final int ACTION_LL = 3;							
	public static final int ACTION_PLAY_PAUSE = 4;
	public static final int ACTION_RR = 5;							
	public static final int ACTION_RRR = 6;							
	public static final int ACTION_END = 7;							
	
	
	private MediaButton playPauseButton;
	private MediaButton[] buttons = new MediaButton[7];
	private Playable playable;
	
	public MediaControlField(Context context, Playable playable, boolean carMode, XYDimension dim) {
		super(context);

		buttons[0] = new MediaButton(context, playable, ACTION_BEGINNING, 9, 9, "|<", null);
		buttons[1] = new MediaButton(context, playable, ACTION_LLL, 10, 10, "<<<", null);
		buttons[2] = new MediaButton(context, playable, ACTION_LL, 11, 11, "<<", null);
		// Icon ids 12 and 13 differ, so this button tracks the playing state. The other buttons
		// pass the same id twice and stay static.
		buttons[3] = playPauseButton = new MediaButton(context, playable, ACTION_PLAY_PAUSE, 12, 13, "||", "\u25B6");
		buttons[4] = new MediaButton(context, playable, ACTION_RR, 14, 14, ">>", null);
		buttons[5] = new MediaButton(context, playable, ACTION_RRR, 15, 15, ">>>", null);
		buttons[6] = new MediaButton(context, playable, ACTION_END, 16, 16, ">|", null);

		this.playable = playable;
		
		if (carMode) {
			// Each row gets a third of the available height. For example, a height of 480 gives
			// 160 pixels per button.
			int height = dim.height / 3;
			int width = dim.width / 3;
			
			this.setOrientation(VERTICAL);
			// One params object with weight 1 is shared by every button, so buttons in the same
			// row split its width equally.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
			params.weight = 1;
			LinearLayout line1 = new LinearLayout(context);
			LinearLayout line2 = new LinearLayout(context);
			LinearLayout line3 = new LinearLayout(context);
			line1.addView(buttons[0].getRealField(), params);
			line1.addView(buttons[1].getRealField(), params);
			line1.addView(buttons[2].getRealField(), params);
			line2.addView(buttons[3].getRealField(), params);
			line3.addView(buttons[4].getRealField(), params);
			line3.addView(buttons[5].getRealField(), params);
			line3.addView(buttons[6].getRealField(), params);
			
			addView(line1);
			addView(line2);
			addView(line3);
		}
		else {
			this.setOrientation(HORIZONTAL);
			// The button height is three times the default font size. A 20-pixel font gives 60
			// pixels.
			int height = 3 * PodcatcherService.getFontManager().getDefaultFontSize();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
			params.weight = 1;
			for (int i=0; i<buttons.length; i++) {
				addView(buttons[i].getRealField(), params);
			}
		}
	}

	public View getRealField() {
		return this;
	}

	public void everythingChanged(Playable playable) {
		playPauseButton.everythingChanged(playable);
	}

	public void positionChanged(Playable playable) {
		playPauseButton.positionChanged(playable);
	}
}
