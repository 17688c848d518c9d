/*
 * Holds an Android Bitmap and provides loading from the classpath under /img/, height-based
 * scaling and JPEG compression.
 */
package net.belrazo.xui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.OutputStream;

import net.belrazo.util.Utilities;

/**
 * Wraps an Android Bitmap.
 */

public final class BitmapWrapper {
	
	private Bitmap bmp;
	
	BitmapWrapper(Bitmap b) {
		bmp = b;
	}
	
	public Bitmap getBitmap() {
		return bmp;
	}
	
	public static BitmapWrapper getFromEncodedImageResource(String img) {
  	InputStream is = null;
  	try {
  		is = BitmapWrapper.class.getResourceAsStream("/img/"+img);
	  	// decodeStream returns null for data it cannot decode; that case ends in null, just as an
	  	// OutOfMemoryError does.
	  	Bitmap bmp = BitmapFactory.decodeStream(is);
	  	if (bmp != null) return new BitmapWrapper(bmp);
  	} catch (OutOfMemoryError e) {
  	} finally {
    	try {
    		// If the resource is missing, is stays null, and the exception that close then throws
    		// is swallowed by this catch.
    		is.close();
    	} catch (Exception e1) {}
  	}
  	return null;
  }
	
  public int getWidth() {
  	return bmp.getWidth();
  }
  
  public int getHeight() {
  	return bmp.getHeight();
  }
   
  /**
   * Keeps the aspect ratio by deriving the width from the height, so 800x600 scaled to height 300
   * gives width 400. orig and newVals are not read. An image no taller than newHeight comes back
   * as this same wrapper.
   */
  public BitmapWrapper scaleImageLowMem(final int newHeight, final int[] orig, final int[] newVals) {
  	final int curHeight = bmp.getHeight();
  	final int curWidth = bmp.getWidth();
  	if (curHeight <= newHeight) return this; // if image is small enough, just return original
    final int newWidth = curWidth * newHeight / curHeight;
    Bitmap newBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
    return new BitmapWrapper(newBitmap);
  }
  
  public BitmapWrapper scaleImageHighMem(final int newHeight, final int[] orig, final int[] newVals) {
  	return scaleImageLowMem(newHeight,orig,newVals);
  }
  
  public int calcNewHeight(int maxX, int maxY)
  {
  	return Utilities.calcNewHeight(bmp.getWidth(), bmp.getHeight(), maxX, maxY);
  } 
  
  public static BitmapWrapper getBitmapResource(String resourceName) {
 	  return getFromEncodedImageResource(resourceName);
 	}
  
  public boolean compressToJpeg(int quality, OutputStream os) {
  	return bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
  }
  
}
