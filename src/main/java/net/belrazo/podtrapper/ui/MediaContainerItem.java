/*
 * A list row for a podcast that draws its title, a status line of episode counts, a state icon and
 * an optional thumbnail. Static state is shared by all rows: one ImageResizer queue, the default
 * thumbnail and a cached bitmap height, set up by the first constructor call. setThumbImage queues
 * the row on the resizer. Its run scales thumbImage into thumbBitmap using reusable, weakly held
 * int buffers and calls redraw, after which draw paints the thumbnail. The count setters clear
 * statusText, and draw rebuilds it lazily through updateStatusText.
 */
package net.belrazo.podtrapper.ui;

import java.lang.ref.WeakReference;

import net.belrazo.util.QueueRunner;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.belrazo.xui.BitmapWrapper;
import net.belrazo.xui.EncodedImageWrapper;
import net.rim.device.api.ui.Graphics;

public class MediaContainerItem extends EnhancedItemBase {
	public boolean useAdvancedDisplay;
	private boolean useThumbnails;

	public MediaContainerItem( boolean useAdvancedDisplay, boolean useThumbnails, Object data) {
		super(data);
		this.useAdvancedDisplay = useAdvancedDisplay;
		this.useThumbnails = useThumbnails;
		// Only the first instance loads resources, and its useThumbnails decides for every later
		// row whether a resizer and default thumbnail exist.
		if ( !resourcesLoaded) {
			loadResources();
		}
	}

	private static ImageResizer resizer = null;
	private static Object mutex = new Object();
	private static boolean resourcesLoaded = false;
	private static EncodedImageWrapper defaultThumb = null;
	private static int bitmapHeight = 0;
	private void loadResources() {
		if ( !resourcesLoaded) {
			// The flag is set before loading, so a failure is not retried by later instances.
			resourcesLoaded = true;
			if ( useThumbnails) {
				try {
					synchronized (mutex) {
						if ( resizer == null) {
							resizer = new ImageResizer();
						}
					}
					defaultThumb = EncodedImageWrapper.getEncodedImageResource("podtrapper80.png");
				} catch ( Exception e) {
					;
				}

			}
		}
	}
	



	private static final int padding = 10;
	private String title = "";
	private boolean lastPlayed = false;
	private boolean playing = false;
	/**
	 * Counts start nonzero, so a row drawn before its setters run shows these numbers.
	 */
	private int numNew = 5;
	private int numPartial = 10;
	private int numFinished = 88;
	private int numDownloading = 33;
	private int numWontDownload = 150;
	private EncodedImageWrapper thumbImage = null;
	private BitmapWrapper thumbBitmap = null;
	private String statusText = null;

	/**
	 * x holds the vertical position (y + 5) and rx the horizontal one. With a row height of 60,
	 * imgd is 50 and the box sits at width - 55. A grey outline offset by one pixel sits behind a
	 * black box, and the bitmap is inset 5 pixels inside it.
	 */
	private void drawThumbnail( Graphics g, BitmapWrapper img, int width, int y) {
		int rr = 5;
		int imgd = getRowHeight() - 10;
		int x = y + rr;
		int rx = width - (rr + imgd);
		g.setColor(0x808080);
		g.drawRoundRect(rx+1, x+1, imgd, imgd, rr, rr);
		g.setColor(0x000000);
		g.fillRoundRect(rx, x, imgd, imgd, rr, rr);
		g.drawBitmap(rx + rr, x + rr, img.getWidth(), img.getHeight(), img.getBitmap(), 0, 0);
	}

	/**
	 * Computed once and shared by all rows, from whichever row asks first: row height minus 20,
	 * e.g. 60 gives 40.
	 */
	private int getBitmapHeight() {
		if ( bitmapHeight == 0) {
			bitmapHeight = getRowHeight() - (2 * 10);
		}
		return bitmapHeight;
	}
	
	public void draw(Graphics g, int y, int width, int flags) {
		g.setColor(0xFFFFFF);
		int faHeight = fa.getHeight();
		int modifierPadding = 2;
		int modifierPosX = modifierPadding;
		int modifierPosY = y + modifierPadding;
		int fx = 10;
		int fy = y + padding;

		g.setFont(fa);
		g.drawText(title, fx, y + padding);
		// The status line goes below the title: the title font height plus 10 pixels further down.
		fy += 10 + faHeight;
		g.setFont(fb);
		if (statusText == null) {
			updateStatusText();
		}
		g.drawText(statusText, 20, fy);
		BitmapWrapper img = null;
		// note that if you add more modifiers make sure to increase the padding
		if ( playing) {
			img = IconManager.getBitmap(IconManager.ICON_PLAYING);
		} else if (lastPlayed) {
			img = IconManager.getBitmap(IconManager.ICON_PAUSE);
		} else if (numNew > 0) {
			img = IconManager.getBitmap(IconManager.ICON_ASTERISK);
		}
		if (img != null) {
			drawBitmap(g, img, modifierPosX, modifierPosY);
		}

		if ( thumbBitmap != null) {
			drawThumbnail(g, thumbBitmap, width, y);
		}

		int lineColor = 0x183151;
		g.setColor(lineColor);
		// A one-pixel separator is drawn on the last pixel row of the item.
		g.drawLine(0, y + getRowHeight() - 1, width - 1, y + getRowHeight() - 1);
	}

	/**
	 * A queue runner whose run is handed each row queued through add, one at a time.
	 */
	public static class ImageResizer extends QueueRunner {
		private static final int SOURCE_BUFFER_SIZE = 600;
		private static final int TARGET_BUFFER_SIZE = 200;
 
		/**
		 * Weak references let the buffers be reclaimed between jobs; run allocates fresh arrays of
		 * the fixed sizes whenever a reference has been cleared.
		 */
		private WeakReference sourceBuffer;
		private WeakReference targetBuffer;

		public ImageResizer() {
			super(false);
		}
		public void add( EnhancedItemBase item) {
			super.addItem(item);
		}

		public void run(Object runnable) {
			MediaContainerItem item = (MediaContainerItem)runnable;
			int isrc[] = (int[])null;
			int itgt[] = (int[])null;
			if (sourceBuffer != null) {
				isrc = (int[]) sourceBuffer.get();
			}
			if (targetBuffer != null) {
				itgt = (int[]) targetBuffer.get();
			}
			if (isrc == null) {
				isrc = new int[SOURCE_BUFFER_SIZE];
				sourceBuffer = new WeakReference(isrc);
			}
			if (itgt == null) {
				itgt = new int[TARGET_BUFFER_SIZE];
				targetBuffer = new WeakReference(itgt);
			}
			try {
				if ( item.thumbImage != null) {
					// The new height is computed to fit a square of getBitmapHeight on each side
					// and is passed to scaleImage with the scratch buffers.
					int imageHeight = Utilities.calcNewHeight(item.thumbImage.getWidth(), item.thumbImage.getHeight(), item.getBitmapHeight(), item.getBitmapHeight());
					item.thumbBitmap = item.thumbImage.scaleImage(imageHeight, isrc, itgt);
					// Repaints the row so draw picks up the new thumbBitmap; any exception leaves
					// thumbBitmap null, so no thumbnail is drawn.
					item.redraw();
				}
			} catch ( Exception e) {
				;
			}
		}
	}

	public boolean isLastPlayed() {
		return lastPlayed;
	}
	public void setLastPlayed(boolean lastPlayed) {
		this.lastPlayed = lastPlayed;
	}
	public boolean isPlaying() {
		return playing;
	}
	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
	public int getNumNew() {
		return numNew;
	}
	/**
	 * Each count setter clears statusText so the next draw rebuilds it.
	 */
	public void setNumNew(int numNew) {
		this.numNew = numNew;
		statusText = null;
	}
	public int getNumPartial() {
		return numPartial;
	}
	public void setNumPartial(int numPartial) {
		this.numPartial = numPartial;
		statusText = null;
	}
	public int getNumFinished() {
		return numFinished;
	}
	public void setNumFinished(int numFinished) {
		this.numFinished = numFinished;
		statusText = null;
	}
	public int getNumDownloading() {
		return numDownloading;
	}
	public void setNumDownloading(int numDownloading) {
		this.numDownloading = numDownloading;
		statusText = null;
	}
	public int getNumWontDownload() {
		return numWontDownload;
	}
	public void setNumWontDownload(int numWontDownload) {
		this.numWontDownload = numWontDownload;
		statusText = null;
	}

	/**
	 * With the starting counts, the advanced form reads "5 N  10 P  88 F  33 DL  150 NoDL". The
	 * simple form sums new and partial into ready (15) and downloading and won't-download into not
	 * downloaded (183). That gives "15  Ready    183  Not Downloaded". When nothing is ready, 16
	 * spaces stand in place of the first column. The pooled buffer is returned only after toString
	 * has copied it.
	 */
	private void updateStatusText() {
		net.belrazo.util.StringBuilder buffer = SU.getBuffer();
		if (useAdvancedDisplay) {
			buffer.append(numNew);
			buffer.append(" N  ");
			buffer.append(numPartial);
			buffer.append(" P  ");
			buffer.append(numFinished);
			buffer.append(" F  ");
			buffer.append(numDownloading);
			buffer.append(" DL  ");
			buffer.append(numWontDownload);
			buffer.append(" NoDL");
		} else {
			int numReady = numPartial + numNew;
			int numNotDownloaded = numDownloading + numWontDownload;
			if (numReady > 0) {
				buffer.append(numReady);
				buffer.append("  Ready    ");
			} else {
				buffer.append("                ");
			}
			if ( numNotDownloaded > 0) {
				buffer.append(numNotDownloaded);
				buffer.append("  Not Downloaded");
			}
		}
		statusText = buffer.toString();
		SU.returnBuffer(buffer);
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String epNum) {
		this.title = epNum;
	}
	/**
	 * A null image falls back to the shared default. Passing the image already set does nothing.
	 * Otherwise the old bitmap is dropped and the row is queued for scaling; without a resizer,
	 * the thumbnail is never drawn.
	 */
	public void setThumbImage( EncodedImageWrapper image) {
		if ( image == null) {
			image = defaultThumb;
		} 
		if ( thumbImage != image) {
			thumbImage = image;
			thumbBitmap = null;
			try {
				if ( thumbImage != null) {
					if ( resizer != null) {
						resizer.add(this);
					}
				} 
			} catch (Exception e) {
				; // just leave it blank
			}
		} 
	}
}
