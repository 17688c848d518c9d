/*
 * Turns icon ids into bitmaps loaded from image resources on first request. The bitmaps are cached
 * in a static array indexed by id, and later calls reuse the cached entry. getBitmap returns null
 * for ICON_NOICON (0), for ids at or beyond the array length, and for ids with no file name in its
 * switch.
 */
package net.belrazo.podtrapper.ui;

import net.belrazo.xui.BitmapWrapper;

public class IconManager {
    /**
     * Ids are array indexes with gaps: values such as 1, 2, 4 and 5 have no case in getBitmap, so
     * they yield null.
     */
    public static final int ICON_NOICON = 0;
    public static final int ICON_PAUSE = 3;
    public static final int ICON_PLAYING = 6;
    public static final int ICON_MC_BEG = 9;
    public static final int ICON_MC_LLL = 10;
    public static final int ICON_MC_LL = 11;
    public static final int ICON_MC_PAUSE = 12;
    public static final int ICON_MC_PLAY = 13;
    public static final int ICON_MC_RR = 14;
    public static final int ICON_MC_RRR = 15;
    public static final int ICON_MC_END = 16;
    public static final int ICON_MC_FOCUS = 17;
    public static final int ICON_LOCK = 23;
    public static final int ICON_TITLE_IMAGE = 24;
    public static final int ICON_BATTERY = 25;
    public static final int ICON_VOLUME = 26;
    public static final int ICON_ASTERISK = 27;
    public static final int ICON_WIFI = 28;
    public static final int ICON_USB = 29;
    public static final int ICON_RIM = 30;
    public static final int ICON_CARRIER = 31;
    public static final int ICON_MC_BORDER = 32;
    public static final int ICON_MC_CLICK = 33;

    public static final int MODIFIER_BITMAP_PADDING = 14;

    /**
     * Sized ICON_MC_CLICK + 1 = 34, so the highest id, 33, is a valid index; an icon id above 33
     * would be rejected as out of range until this bound grows.
     */
    private static BitmapWrapper iconsAsBitmaps[] = new BitmapWrapper[ICON_MC_CLICK + 1];

    public static BitmapWrapper getBitmap(int selector) {
        BitmapWrapper ret = null;
        // Id 0 means no icon, so null is returned without touching the cache.
        if (selector == 0) {
            ;
        } else if (selector >= iconsAsBitmaps.length) {
            ;
        } else {
            // Only a cache miss reads the resource; afterwards the same wrapper object is returned
            // on every call.
            if (iconsAsBitmaps[selector] == null) {
                String imgFile = null;
                switch (selector) {
                case ICON_PAUSE:
                    imgFile = "paused.png";
                    break;
                case ICON_PLAYING:
                    imgFile = "playing.png";
                    break;
                case ICON_MC_BEG:
                    imgFile = "mc_beg.png";
                    break;
                case ICON_MC_LLL:
                    imgFile = "mc_lll.png";
                    break;
                case ICON_MC_LL:
                    imgFile = "mc_ll.png";
                    break;
                case ICON_MC_PAUSE:
                    imgFile = "mc_pause.png";
                    break;
                case ICON_MC_PLAY:
                    imgFile = "mc_play.png";
                    break;
                case ICON_MC_RR:
                    imgFile = "mc_rr.png";
                    break;
                case ICON_MC_RRR:
                    imgFile = "mc_rrr.png";
                    break;
                case ICON_MC_END:
                    imgFile = "mc_end.png";
                    break;
                case ICON_MC_FOCUS:
                    imgFile = "mc_active.png";
                    break;
                case ICON_LOCK:
                    imgFile = "lock.png";
                    break;
                case ICON_WIFI:
                    imgFile = "wifi.png";
                    break;
                case ICON_TITLE_IMAGE:
                    imgFile = "title.png";
                    break;
                case ICON_ASTERISK:
                    imgFile = "asterisk.png";
                    break;
                case ICON_VOLUME:
                    imgFile = "volume.png";
                    break;
                case ICON_BATTERY:
                    imgFile = "battery.png";
                    break;
                case ICON_USB:
                    imgFile = "usb.png";
                    break;
                case ICON_RIM:
                    imgFile = "rim.png";
                    break;
                case ICON_CARRIER:
                    imgFile = "carrier.png";
                    break;
                case ICON_MC_BORDER:
                    imgFile = "mc_border.png";
                    break;
                case ICON_MC_CLICK:
                    imgFile = "mc_click.png";
                    break;
                }
                // With no file name the slot stays null, so the switch is re-run on each call for
                // that id.
                if (imgFile != null) {
                    iconsAsBitmaps[selector] = BitmapWrapper
                            .getFromEncodedImageResource(imgFile);
                }
            }
            ret = iconsAsBitmaps[selector];
        }
        return ret;
    }

}
