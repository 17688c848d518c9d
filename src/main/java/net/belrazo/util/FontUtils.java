/*
 * Creates fonts from a size and style, or from a base size scaled by a percentage.
 */
package net.belrazo.util;

import net.rim.device.api.ui.Font;

public class FontUtils {
    /**
     * Integer math truncates; for example, minSize 15 at 150 percent gives 22.
     */
    public static Font getRelativeFont(int style, int percent, int minSize) {
        return getFont(style, minSize * percent / 100);
    }
    
    public static int[] getFontHeights() {
        return new int[0];
    }
    
    public static Font getFont(int style, int size) {
        return new Font(size,style);
    }
}
