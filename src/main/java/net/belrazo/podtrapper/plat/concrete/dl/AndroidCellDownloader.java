/*
 * Downloader for mobile data networks. It reads the active network through
 * AndroidDumbDownloader.getActiveNetworkInfo and accepts only mobile-type, connected networks, and
 * roaming ones only when the settings allow it. A download may use it only if its transport mask
 * and the TCP setting permit.
 */
package net.belrazo.podtrapper.plat.concrete.dl;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.ui.IconManager;
import net.belrazo.xui.BitmapWrapper;

public class AndroidCellDownloader extends AndroidDumbDownloader {
    /**
     * Priority rises by one once setSuccess has recorded a successful download; the Wi-Fi
     * downloader uses 90/91, well above these values.
     */
    public int getPriority() {
        return super.hasSuccess ? 11 : 10;
    }

    public String getCostName() { return OTA_COST_CLASS; }
    public String getFullName() { return "tcp.cell"; }
    
    public BitmapWrapper getIcon() {
        return IconManager.getBitmap(31);
    }

    public AndroidCellDownloader(PodcatcherService service,
                                 ConnectivityManager manager) {
        super(service, manager);
    }

    /**
     * Requires the bit with value 4 in the download's allowed transport mask and TCP enabled in
     * the service settings.
     */
    public boolean isAllowed(Download dl) {
        return ((dl.getAllowedTransportTypes() & 4) != 0)
            && dl.getService().getSettings().getTcpEnabled();
    }

    /**
     * Every condition must hold. A roaming network passes only if getAllowRoaming is true, so an
     * active, connected roaming network is rejected by default.
     */
    public boolean isAvailable() {
        NetworkInfo activeNetwork = getActiveNetworkInfo();
        return (activeNetwork != null)
            && isTypeMobile(activeNetwork.getType())
            && activeNetwork.isAvailable()
            && activeNetwork.isConnected()
            && (
                (! activeNetwork.isRoaming())
                || service.getSettings().getAllowRoaming());
    }

    /**
     * WiMAX is counted as mobile here, so it shares the cell cost class and settings.
     */
    private static final boolean isTypeMobile(int type) {
        switch (type) {
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_MOBILE_DUN:
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
        case ConnectivityManager.TYPE_MOBILE_MMS:
        case ConnectivityManager.TYPE_MOBILE_SUPL:
        case ConnectivityManager.TYPE_WIMAX:
            return true;
        default:
            return false;
        }
    }
}
