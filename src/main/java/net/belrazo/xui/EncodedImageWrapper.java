/*
 * Decodes compressed image bytes into a Bitmap, using power-of-two subsampling to bring the longer
 * side to at most MAX_DIM. It then hands out BitmapWrapper views of that Bitmap for scaling. Every
 * frame accessor ignores the frame index and reports the single bitmap.
 */
package net.belrazo.xui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.belrazo.util.Utilities;

public class EncodedImageWrapper {
	private Bitmap img;	
	public static final int MAX_DIM = 400;

	EncodedImageWrapper(Bitmap img) {
		this.img = img;		
	}
	
	public static EncodedImageWrapper createEncodedImage(byte[] data, int offset, int size) {
		EncodedImageWrapper result = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the width and height, without allocating pixels, so the
			// sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, offset, size, options);
			int width = options.outWidth;
			int height = options.outHeight;
			int dim = Math.max(width, height);
			int sampleSize = 1;
			// Doubles sampleSize until the longer side divided by it is at most MAX_DIM. For a
			// 1000 px side, 1000/2=500 is still too large, but 1000/4=250 fits, so the sample size
			// is 4.
			while (dim / sampleSize > MAX_DIM) {
				sampleSize <<= 1;
			}
			if (sampleSize == 1) {
				Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, size);
				if (bmp != null) {
					result = new EncodedImageWrapper(bmp);
				}
			} else {
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inSampleSize = sampleSize;
				Bitmap bmp2 = BitmapFactory.decodeByteArray(data, offset, size, options2);
				if (bmp2 != null) {
					result = new EncodedImageWrapper(bmp2);
				}
			}
		} catch (OutOfMemoryError e) {}
		return result;
	}
	
  public static EncodedImageWrapper getEncodedImageResource(String resourceName) {
  	BitmapWrapper bw = BitmapWrapper.getBitmapResource(resourceName);
  	if (bw == null) {
  		return null;
  	}
  	return new EncodedImageWrapper(bw.getBitmap());
  }
  
  /**
   * Each call wraps the same Bitmap rather than a copy.
   */
  public BitmapWrapper getBitmap() {
    return new BitmapWrapper(img);
  }
  
  public BitmapWrapper getBitmap(int frame) {
    return new BitmapWrapper(img);
  }
  public int getHeight () {
  	return img.getHeight();
  }

  public int getWidth () {
  	return img.getWidth();
  }
  
  public BitmapWrapper scaleToSize(int width, int height) {
  	return new BitmapWrapper(Bitmap.createScaledBitmap(img, width, height,false));
  }
  
  /**
   * Multiplying before dividing keeps precision: 333x250 scaled from 1000 to 600 gives 199x150,
   * truncated.
   */
  public BitmapWrapper scaleToFactor (int curSize, int newSize) {
    int newWidth=img.getWidth()*newSize/curSize;
    int newHeight=img.getHeight()*newSize/curSize;
    return scaleToSize(newWidth, newHeight);
  }
  
  public BitmapWrapper scaleImage(int newHeight, int orig[], int newVals[]) {
  	BitmapWrapper old;
    // An image larger than 600 in either dimension is first scaled so its longer side is 600, so
    // 1200x900 becomes 600x450. It is then reduced to newHeight.
    if ((img.getWidth() <= 600) && (img.getHeight() <= 600))
      old=new BitmapWrapper(img);
    else
      old=scaleToFactor(Utilities.max(img.getWidth(), img.getHeight()), 600);
    BitmapWrapper result=old.scaleImageLowMem(newHeight, orig, newVals);
    return result;
  }
  
  public int getFrameWidth(int frame) {
    return img.getWidth();
  }

  public int getFrameHeight(int frame) {
    return img.getHeight();
  }
}
