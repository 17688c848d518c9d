/*
 * Downloader for Wi-Fi networks, ranked at priority 90, or 91 after a success, above the cell
 * downloader. A download may use it when the bit with value 2 is set in its transport mask; unlike
 * the cell downloader, no TCP setting is checked.
 */
package net.belrazo.podtrapper.plat.concrete.dl;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.ui.IconManager;
import net.belrazo.xui.BitmapWrapper;

public class AndroidWifiDownloader extends AndroidDumbDownloader {
    public int getPriority() {
        return super.hasSuccess ? 91 : 90;
    }

    public String getCostName() { return WIFI_COST_CLASS; }
    public String getFullName() { return "tcp.wifi"; }
    
    public BitmapWrapper getIcon() {
        return IconManager.getBitmap(28);
    }

    public AndroidWifiDownloader(PodcatcherService service,
                                 ConnectivityManager manager) {
        super(service, manager);
    }

    public boolean isAllowed(Download dl) {
        return ((dl.getAllowedTransportTypes() & 2) != 0);
    }

    /**
     * Accepts only TYPE_WIFI networks that are both available and connected; roaming is not
     * considered.
     */
    public boolean isAvailable() {
        NetworkInfo activeNetwork = getActiveNetworkInfo();
        return (activeNetwork != null)
            && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            && activeNetwork.isAvailable()
            && activeNetwork.isConnected();
    }
}
