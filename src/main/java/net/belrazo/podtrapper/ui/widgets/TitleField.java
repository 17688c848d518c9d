/*
 * Custom header view drawn through a Graphics wrapper around the Android Canvas. onMeasure sizes
 * it from the screen width and getPreferredHeight and then calls layout, which loads shared
 * bitmaps once and positions the logo and downloader icon. onDraw wraps the canvas and calls
 * paint. The clock string, bitmaps, meter positions and downloader icon are static, so a setter
 * called on one TitleField changes what every instance paints next. Setters store the value and
 * call redraw, which uses postInvalidate and so also works off the UI thread.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.concrete.CentralizedListener;
import net.belrazo.podtrapper.ui.IconManager;
import net.belrazo.util.Utilities;
import net.belrazo.xui.BitmapWrapper;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.ui.Font;
import net.rim.device.api.ui.Graphics;

/**
 * A field representing the screen's title.
 * It shows the following:
 * Title
 * Clock
 * Downloader icon
 * Logo
 * Volume icon
 * Space meter
 */
public class TitleField extends View implements FieldWrapper {
	private static final int TITLE_Y = 19;
	private static final int TITLE_X = 25;
	
	private static final int TIME_X = 25;
	private static String curTime = null;

	private static final long SPACE_UPDATE_INTERVAL = 10 * 60 * 1000;

	private static BitmapWrapper logoBitmap;
	private static BitmapWrapper volumeBitmap;
	private static BitmapWrapper volumeFillBitmap;
	private static BitmapWrapper spaceFillBitmap;
	private static BitmapWrapper batteryFillBitmap;
	/**
	 * Logo size is read from its bitmap in layout and stays 0 while that bitmap is unavailable.
	 */
	private static int logoLeft = 0;
	private static int logoWidth = 0;
	private static int logoHeight = 0;
	private static int downloadIconLeft = 0;
	/**
	 * The downloader icon is always drawn at this fixed size, centered horizontally.
	 */
	private static final int downloadIconWidth = 38;
	private static final int downloadIconHeight = 16;
	private static int batteryTop = 3;
	private static int volumeWidth = 0;
	private static int volumeHeight = 0;
	private static final int SPACE_BITMAP_TOP = 1;
	private static final int SPACE_BITMAP_LEFT = 5;
	private static final int SPACE_METER_LEFT = 7;
	private static final int SPACE_METER_WIDTH = 6;
	private static final int SPACE_METER_HEIGHT = 28;
	private static final int SPACE_METER_BOTTOM = 31;
	/**
	 * Top y of the space meter fill, which runs down to SPACE_METER_BOTTOM; the default 3 draws a
	 * full 28-pixel fill until setSpace changes it.
	 */
	private static int spaceTop = 3;
	private static long lastSpaceUpdate = 0;
	
	private static final int BATTERY_BITMAP_TOP = 1;
	private static final int BATTERY_BITMAP_LEFT = 5;
	private static final int BATTERY_METER_LEFT = 7;
	private static final int BATTERY_METER_WIDTH = 6;
	private static final int BATTERY_METER_HEIGHT = 28;
	private static final int BATTERY_METER_BOTTOM = 31;
	
	private static BitmapWrapper downloaderIcon = null;
	
	private static final int BAR_COLOR = 0x183151;
	private static final int FG_COLOR = 0xffffff;
	private static final int BAR_HEIGHT = 2;
	
	/**
	 * Fonts are per instance and taken from the PodcatcherService font manager in the constructor.
	 */
	private Font timeFont;
	private Font titleFont;
	
	/**
	 * Width from the last measure pass; it positions the logo, clips the title and sizes the
	 * bottom bar.
	 */
	private int curWidth = 0;
	private int curHeight =0;

	/**
	 * The Graphics wrapper is rebuilt only when onDraw receives a different Canvas object.
	 */
	private Canvas lastCanvas;
	private Graphics graphics;

	private String title = null;
	public  TitleField(Context c, String _title) {
		super(c);
		title = _title;
		if (timeFont == null) {
			timeFont = PodcatcherService.getFontManager().getFont(1);
		}
		if (titleFont == null) {
			titleFont = PodcatcherService.getFontManager().getFont(2);
		}
	}

	/**
	 * The bar sits directly under the title text, so the height ends with it. Example: a 16-pixel
	 * title font gives 19 + 16 + 2 = 37.
	 */
	public int getPreferredHeight() {
		return TITLE_Y + titleFont.getHeight() + BAR_HEIGHT;
	}
	
	public TitleField(Context c) {
		this(c, null);
	}

	/**
	 * An overload called from onMeasure, not View's four-argument layout. It redraws only when the
	 * width changes. Each static bitmap is loaded while still null, so a failed load is retried on
	 * the next measure.
	 */
	protected void layout(int width, int height) {
		if (width != curWidth) {
			curWidth = width;
			redraw();
		}

		if (curTime == null) {
			updateTime();
		}
		
		if (logoBitmap == null)
		{
			logoBitmap = IconManager.getBitmap(24);
			if (logoBitmap != null) {
				logoWidth = logoBitmap.getWidth(); 
				logoHeight = logoBitmap.getHeight(); 
			}
		}
		
		if (volumeBitmap == null){
			volumeBitmap = IconManager.getBitmap(26);
			if (volumeBitmap != null) {
				volumeHeight = volumeBitmap.getHeight();
				volumeWidth = volumeBitmap.getWidth();
			}
		}
		if (volumeFillBitmap == null)
			volumeFillBitmap = BitmapWrapper.getBitmapResource("volume_fill.png");
		if (batteryFillBitmap == null)
			batteryFillBitmap = BitmapWrapper.getBitmapResource("battery_fill.png");
		if (spaceFillBitmap == null)
			spaceFillBitmap = BitmapWrapper.getBitmapResource("space_fill.png");
		
		// Example: width 320 and a 60-pixel logo put the logo at 260; the icon starts at 160 - 19
		// = 141.
		logoLeft = curWidth - logoWidth;
		downloadIconLeft = (curWidth>>1) - (downloadIconWidth>>1); 
	}

	/**
	 * Draws in a fixed order: the downloader icon at full opacity, then the logo, volume icon and
	 * space meter at half alpha, then the clock, the title and the bottom bar with the saved alpha
	 * restored. The space meter fill is SPACE_METER_BOTTOM - spaceTop pixels tall, and
	 * spaceFillBitmap must have loaded for it.
	 */
	protected void paint(Graphics graphics) {
		graphics.setColor(0xffffff);
		
		// if there's an active downloader, draw its icon
		if(downloaderIcon != null)
			graphics.drawBitmap(downloadIconLeft, 1, downloadIconWidth, downloadIconHeight, downloaderIcon.getBitmap(), 0, 0);
		
		// Saved so that only the logo, volume and meter are drawn semi-transparent.
		int alpha = graphics.getGlobalAlpha();
		// draw the podtrapper logo
		graphics.setGlobalAlpha(128);
		if (logoBitmap != null) {
			graphics.drawBitmap(logoLeft, 1, logoWidth, logoHeight, logoBitmap.getBitmap(), 0, 0);
		}

		// draw the volume bitmap
		if (volumeBitmap != null) {
			graphics.drawBitmap(5, 1, volumeWidth, volumeHeight, volumeBitmap.getBitmap(), 0, 0);
		}
		//draw space meter
		graphics.drawBitmap(SPACE_METER_LEFT,
				spaceTop, SPACE_METER_WIDTH, 
				SPACE_METER_BOTTOM - spaceTop,
			    spaceFillBitmap.getBitmap(),
			    0,
			    0);

		graphics.setGlobalAlpha(alpha);
		// draw the time and title
		graphics.setColor(FG_COLOR);
		graphics.setFont(timeFont);
		if (curTime == null)
			updateTime();
		
		graphics.drawText(curTime, TIME_X, 3);
		if (title != null) {
			graphics.setFont(titleFont);
			// The title is clipped to the width right of TITLE_X.
			graphics.drawText(title, TITLE_X, TITLE_Y, 69, curWidth - TITLE_X);
		}
		
		// draw the lower bar
		graphics.setColor(BAR_COLOR);
		// The bar starts right below the title line, at TITLE_Y plus the font height.
		graphics.fillRect(0, TITLE_Y + titleFont.getHeight(), curWidth, BAR_HEIGHT);	
	}

	/**
	 * Refreshes the shared clock string and recomputes batteryTop with integer math: level 50
	 * gives 31 - 50 * 28 / 100 = 17, and level 100 gives 3.
	 */
	public void updateTime() {
		curTime = Utilities.getTimeAsString(null);
		// update the battery level
		
		batteryTop = BATTERY_METER_BOTTOM - CentralizedListener.getBatteryLevel() * BATTERY_METER_HEIGHT / 100;
		redraw();
	}

	public void setVolume(int volume) {
	    
	}

	/**
	 * Free space fills the meter from the bottom. Example: used 30 and total 100 give free 70, 70
	 * * 28 / 100 = 19, so the top is 31 - 19 = 12. A total of zero or below used is raised to
	 * max(used, 1), which leaves no free space and puts the top at 31. The battery constants used
	 * here equal the space meter's.
	 */
	public void setSpace(long used, long total) {
		lastSpaceUpdate = System.currentTimeMillis();
		
		if (total == 0 || total < used)
			total = Math.max(used, 1);
		
		int newSpaceTop = BATTERY_METER_BOTTOM -
			(int)((total - used) * BATTERY_METER_HEIGHT / total);
		// Repaints only when the meter's top actually moves.
		if (newSpaceTop != spaceTop) {
			// force redraw
			spaceTop = newSpaceTop;
			redraw();
		}
	}


	/* Set the icon indicating there is an active downloader, if null there is no active downloader */
	public void setDownloaderIcon(BitmapWrapper bmp)
	{
		// The field is static, so the icon, or its removal with null, shows on every TitleField.
		this.downloaderIcon = bmp;
		redraw();
	}
	
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		redraw();
	}
	
	public void redraw() {
		this.postInvalidate();
	}

	@Override
	public View getRealField() {
		return this;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width comes from the measure spec and the screen width, height from the spec and
		// getPreferredHeight, both through XScreenManager.getConstraints.
		int width = XScreenManager.getConstraints(widthMeasureSpec, XScreenManager.getScreenWidth(getContext()));
		int height = XScreenManager.getConstraints(heightMeasureSpec, getPreferredHeight());
		setMeasuredDimension(width, height);
		layout(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas != lastCanvas) {
			graphics = new Graphics(canvas);
			lastCanvas = canvas;
		}
		paint(graphics);
	}
}
