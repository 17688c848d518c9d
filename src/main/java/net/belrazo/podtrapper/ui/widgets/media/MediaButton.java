/*
 * A focusable, clickable view that draws a focus nine-patch while it is focused or pressed, then a
 * border nine-patch, then an icon centred on top. The icon depends on whether the Playable is
 * playing. A click turns the button's action code into a seek or playOrPause call on that
 * Playable. Buttons with two states listen to the Playable only while attached, so they can redraw
 * when its state changes. The two nine-patch frames are static and are built once, by the first
 * instance, then shared by every button.
 */
package net.belrazo.podtrapper.ui.widgets.media;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.PlayableListener;
import net.belrazo.podtrapper.ui.IconManager;
import net.belrazo.podtrapper.ui.widgets.FieldWrapper;
import net.belrazo.xui.BitmapWrapper;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.ui.Graphics;
import net.rim.device.api.ui.XYEdges;
import net.rim.device.api.ui.XYRect;

class MediaButton extends View implements FieldWrapper, PlayableListener {
	private int iconX;
	private int iconY;
	/**
	 * True when the button has a separate not-playing label or icon. Only buttons with this flag
	 * set register as Playable listeners.
	 */
	private boolean haveTwoBitmaps = false;
	int width = 0;
	int height = 0;
	private XYRect rect = new XYRect();
	int action;

	
	private Playable playable;
	private int iconWidth;
	private int iconHeight;
	private BitmapWrapper playingBitmap;
	private BitmapWrapper notPlayingBitmap;
	private String playingString;
	private String notPlayingString;
	
	private static XYEdges ninePatchCorners = new XYEdges(7,7,7,7);
	private static NinePatchBitmap borderBitmap;
	private static NinePatchBitmap focusBitmap;


	public MediaButton(final Context context, final Playable playable, int action, int playingBitmapId, int notPlayingBitmapId, String playingString, String notPlayingString) {
		super(context);
		this.action = action;
		this.playable = playable;
		this.setFocusable(true);
		this.setClickable(true);
		
		if (borderBitmap == null) {
			borderBitmap = new NinePatchBitmap(ninePatchCorners, null, IconManager.getBitmap(32).getBitmap());
		}
		if (focusBitmap == null) {
			focusBitmap = new NinePatchBitmap(ninePatchCorners, null, IconManager.getBitmap(17).getBitmap());
		}
		
		this.playingString = playingString;
		this.notPlayingString = notPlayingString;
		// The flag can also be set by differing bitmap ids below. Either condition on its own is
		// enough.
		this.haveTwoBitmaps = (notPlayingString != null);

		playingBitmap = IconManager.getBitmap(playingBitmapId);
		// The measured size starts at the icon size. layout() later replaces it with the measured
		// dimensions.
		width = iconWidth = playingBitmap.getWidth();
		height = iconHeight = playingBitmap.getHeight();
		
		if (notPlayingBitmapId != playingBitmapId) {
			haveTwoBitmaps = true;
			notPlayingBitmap = IconManager.getBitmap(notPlayingBitmapId);
		}
		
		this.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				buttonPressed(MediaButton.this.action);
			}
		});
	}
	
	public String getCurrentString() {
		// Buttons with only one state always show the playing string.
		if (!haveTwoBitmaps || playable.isPlaying()) {
			return playingString;
		}
		else {
			return notPlayingString;
		}
	}
	
	

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraw so that focus and pressed changes show or hide the focus frame right away.
		invalidate();
	}

	protected void layout(int width, int height) {
		this.width = width;
		this.height = height;
		this.rect.x = 0;
		this.rect.y = 0;
		this.rect.width = this.width;
		this.rect.height = this.height;
		// Centres the icon with a halving shift. With width 60 and icon 40, iconX = 10. An odd gap
		// rounds down.
		this.iconX = (this.width - this.iconWidth) >> 1;
		this.iconY = (this.height - this.iconHeight) >> 1;
	}

	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = XScreenManager.getConstraints(widthSpec,
				XScreenManager.getScreenWidth(getContext()));
		int h = XScreenManager.getConstraints(heightSpec,
				XScreenManager.getScreenHeight(getContext()));
		super.setMeasuredDimension(w, h);
		// Recompute the frame rect and icon offset so that painting follows the size just
		// measured.
		layout(w, h);
	}

	private Graphics g;
	private Canvas c;

	protected void onDraw(Canvas canvas) {
		// A new Graphics wrapper is created only when a different Canvas arrives. The same canvas
		// reuses the cached wrapper.
		if (canvas != c) {
			g = new Graphics(canvas);
			c = canvas;
		}
		paint(g);
	}

	protected void paint(Graphics g) {
		if (isFocused() || isPressed()) {
			focusBitmap.paint(g, this.rect);
		}
		boolean isPlaying = playable.isPlaying();
		// A single-state button always draws playingBitmap, whatever the playback state.
		BitmapWrapper bitmap = isPlaying || !haveTwoBitmaps ? playingBitmap : notPlayingBitmap;
		borderBitmap.paint(g, this.rect);
		g.drawBitmap(iconX, iconY, iconWidth, iconHeight, bitmap.getBitmap(), 0, 0);
	}
	
	private void buttonPressed(int action) {
		// An Episode with 0 percent downloaded ignores every button.
		if (playable instanceof Episode && ((Episode)playable).getDownloadPercent() == 0) {
			// Do nothing - episode not yet downloaded
			return;
		}
		// The cases match the ACTION_ constants that MediaControlField passes in. An unknown code
		// does nothing.
		switch (action) {
		case 1:
			playable.seek(5, false);
			break;
		case 2:
			playable.seek(1, false);
			break;
		case 3:
			playable.seek(2, false);
			break;
		case 4:
			playable.playOrPause("Button pressed mapped to Play/pause");
			break;
		case 5:
			playable.seek(3, true);
			break;
		case 6:
			playable.seek(4, true);
			break;
		case 7:
			playable.seek(6, true);
			break;
		}
	}

	
	public View getRealField() {
		return this;
	}

	@Override
	protected void onAttachedToWindow() {
		// haveTwoBitmaps never changes after construction, so registration here and removal on
		// detach always stay paired.
		if (haveTwoBitmaps) {
			playable.addListener(this);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (haveTwoBitmaps) {
			playable.removeListener(this);
		}
		super.onDetachedFromWindow();
	}
	
	public void everythingChanged(Playable playable) {
		// The invalidate is posted through runInEventThread, so the redraw runs on the event
		// thread no matter which thread reports the change.
		XScreenManager.runInEventThread(getContext(), new Runnable() {
			public void run() {
				MediaButton.this.invalidate();
			}
		});	
	}

	/**
	 * The icon depends only on the playing state, so a position change needs no redraw.
	 */
	public void positionChanged(Playable playable) {
	}

}
