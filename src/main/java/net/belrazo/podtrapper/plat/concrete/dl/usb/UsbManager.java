/*
 * Coordinates the USB download path: it owns the UsbConnection, hands out UsbHttpRequest objects
 * and sends every request packet through doPacket with a 20-second timeout. Any reply other than
 * UsbHttpRequest.PACKTYPE_SUCCESS becomes an exception. At most one request is tracked as current:
 * issuing another marks the old one failed and closes it, and a request's close clears the slot
 * through reqClosed. Log and ping packets travel over the same connection.
 */
package net.belrazo.podtrapper.plat.concrete.dl.usb;

import java.io.IOException;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.util.DeviceUtil;
import net.belrazo.util.SU;

public class UsbManager {
    static final int MAX_SIZE = 4096;
    // low to high order, low order bit is first, least significant bytes first
    static final boolean BIG_ENDIAN = false;

    static String CHANNEL = "PodtrapperUSB";

    // Packet types
    public static final int PACKTYPE_PING = 1;
    public static final int PACKTYPE_PING_RESPONSE = 2;
    public static final int PACKTYPE_ERROR = 3;
    public static final int PACKTYPE_LOG = 30;

    private static UsbManager instance;
    private static final Object createMutex = new Object();
    
    private UsbConnection usbCon;

    private PodcatcherService service;

    private UsbHttpRequest currentReq;

    public static UsbManager createInstance(PodcatcherService service) {
        UsbManager rval = new UsbManager(service);
        return rval;
    }

    private UsbManager(PodcatcherService service) {
        this.service = service;

        // If building the connection fails, usbCon stays null, and both unavailableMessage and
        // isConnected treat that as USB being unavailable.
        try {
            usbCon = new UsbConnection(service, this);
        } catch (Exception e) {
            Podcatcher.log.log("Error starting usb connection: ", e);
        }
    }

    /**
     * markFailed closes the old request, whose close calls reqClosed and clears currentReq, before
     * the new request is stored.
     */
    public UsbHttpRequest getRequest(String url, String username, String password) {
        if (currentReq != null)
            markFailed("New request issued before old request finished");
        currentReq = new UsbHttpRequest(url, this, username, password);
        return currentReq;
    }

    public void markFailed(String string) {
        if (currentReq != null) {
            currentReq.setError(string);
            currentReq.close();
        }
    }

    public void reqClosed(UsbHttpRequest usbHttpRequest) {
        currentReq = null;
    }


    /**
     * Uses a 5-second timeout; any exception is printed to stderr and yields false.
     */
    public boolean ping() {
        boolean pinged = false;
        try {
            usbCon.sendPacket(new UsbPacket(PACKTYPE_PING, SU.concat("Ping: ", DeviceUtil.getDateAsString())), 5000);
            pinged = true;
        } catch (Exception e) {
            System.err.println("Error pinging:");
            System.err.println(e);
        }
        return pinged;
    }

    public void shutdown() {
        if (usbCon != null)
            usbCon.close();
    }

    public UsbConnection getConnection() {
        return usbCon;
    }

    /**
     * Returns null when the link is usable, and otherwise a message saying why not.
     */
    public String unavailableMessage() {
        return usbCon == null ? "Application permissions disallow USB connections" :
            (usbCon.isConnected() ? null : "Not Connected to Desktop Downloader");
    }

    public boolean isConnected() {
        return ((usbCon != null) && usbCon.isConnected());
    }
    
    public PodcatcherService getService() {
        return service;
    }

    public UsbPacket doPacket(UsbPacket p) throws IOException {
        UsbPacket rval = getConnection().sendPacket(p, 20 * 1000);
        if (rval.type != UsbHttpRequest.PACKTYPE_SUCCESS)
            throw UsbHttpRequest.createException(rval);
        return rval;
    }

    /**
     * Sends only while connected and swallows errors, so logging never disturbs the caller.
     */
    public void logToDesktop(String logMsg) {
        if (isConnected()) {
            try {
                desktopLog(logMsg);
            } catch (Exception e) {}
        }
    }

    void desktopLog(String logMsg) throws IOException {
        usbSendRegPacket(new UsbPacket(PACKTYPE_LOG, logMsg));
    }

    /**
     * Only the success check in doPacket matters here; the reply's content is discarded.
     */
    void usbSendRegPacket(UsbPacket p) throws IOException {
        doPacket(p);
    }

}
