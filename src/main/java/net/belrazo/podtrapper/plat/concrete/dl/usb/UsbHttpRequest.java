/*
 * HTTP request carried over the USB link to a desktop downloader instead of a socket.
 * getInputStream logs the target URL to the desktop and clears the connection's HTTP state. It
 * then sends one packet per request field through UsbManager: user agent, server, port, method,
 * path, secure flag, headers and any POST body. After that it reads the response code and headers
 * and returns a UsbInputStream that pulls the body packet by packet. Every packet goes through
 * UsbManager.doPacket, which turns any non-success reply into an IOException, so a failure at any
 * step ends the sequence. close tells UsbManager to drop this as its current request.
 */
package net.belrazo.podtrapper.plat.concrete.dl.usb;

import java.io.IOException;
import java.io.InputStream;

import net.belrazo.podtrapper.plat.HttpRequest;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;

public class UsbHttpRequest extends HttpRequest {
    UsbManager manager;
    String username;
    String password;
    String url;
    String error;
    boolean isClosed = false;
    
    public UsbHttpRequest(String url, UsbManager usbManager, String u, String p) {
        super(url, u, p);
        this.url = url;
        this.manager = usbManager;
    }

    public void close() {
        isClosed = true;
        manager.reqClosed(this);
    }
    
    public java.io.InputStream getInputStream() throws java.io.IOException {
        try {
            if (url == null) {
                throw new NullPointerException("url is null at getInputStream in BBHttpRequest");
            }
            net.belrazo.util.StringBuilder logMsg = SU.getBuffer();
            logMsg.append("Requesting ");
            logMsg.append(secure ? "https" : "http");
            logMsg.append("://");
            logMsg.append(host);
            // Default ports are left out of the logged URL; port 8080, for example, logs as
            // host:8080 followed by the path.
            if ((port != 80) && (port != 443)) {
                logMsg.append(":");
                logMsg.append(port);
            }
            logMsg.append(path);
            manager.desktopLog(logMsg.toString());
            SU.returnBuffer(logMsg);
            // Clears any earlier request state on the connection before the new fields are sent;
            // usbReset swallows its own errors.
            usbReset();
            usbSetUserAgent("PodTrapper for Blackberry");
            usbSetServer(host);
            usbSetPort(port);
            usbSetMethod(method);
            usbSetPath(path);
            usbSetSecure(secure);
            usbSetHeaders(getAllRequestHeaders());
            if (isPost() && (content != null)) {
                usbSetContent(content);
            }
            responseCode = usbGetResponse();
            setAllResponseHeaders(usbGetResponseHeaders());
            return new UsbInputStream();
        } catch (IOException e) {
            try {
                net.belrazo.util.StringBuilder buf = SU.getBuffer();
                buf.append("Error: ");
                buf.append(e.getClass().getName());
                buf.append(" / ");
                buf.append(e.getMessage());
                manager.desktopLog(buf.toString());
                SU.returnBuffer(buf);
            } catch (Exception e2) {}
            throw e;
        }
    }

    public void setError(String string) {
        this.error = string;
    }

    // ONLY USE THESE COMMANDS FROM PRIVATE METHODS IN THIS CLASS!!!
    public final static int PACKTYPE_SET_USERAGENT = 4;
    public final static int PACKTYPE_SET_SERVER = 5;
    public final static int PACKTYPE_SET_PORT = 6;
    public final static int PACKTYPE_SET_METHOD = 7;
    public final static int PACKTYPE_SET_PATH = 8;
    public final static int PACKTYPE_SET_SECURE = 9;
    public final static int PACKTYPE_SET_HEADERS = 10;
    public final static int PACKTYPE_SET_CONTENT = 11;
    public final static int PACKTYPE_GET_RESPONSE = 12;
    public final static int PACKTYPE_GET_HEADERS = 13;
    public final static int PACKTYPE_GET_DATA = 14;
    public final static int PACKTYPE_SUCCESS = 15;
    public final static int PACKTYPE_HTTP_RESET = 16;

    
    static IOException createException(UsbPacket p) throws IOException {
        throw new IOException();
    }

    /**
     * Response headers come back as a single UTF-8 string in the success reply, decoded over its
     * first length bytes, and go to setAllResponseHeaders.
     */
    private String usbGetResponseHeaders() throws IOException {
        UsbPacket p = new UsbPacket(PACKTYPE_GET_HEADERS, "");
        p = manager.doPacket(p);
        String headers = Utilities.fromBytesInUTF8(p.data, 0, p.length);
        return headers;
    }

    private int usbGetResponse() throws IOException {
        throw new IOException();
    }

    /**
     * Returns the reply's whole data array; an empty array is how UsbInputStream detects the end
     * of the body.
     */
    private byte[] usbGetData() throws IOException {
        UsbPacket p = new UsbPacket(PACKTYPE_GET_DATA, "");
        p = manager.doPacket(p);
        return p.data;
    }
    
    private void usbSetUserAgent(String s) throws IOException {
        manager.usbSendRegPacket(new UsbPacket(PACKTYPE_SET_USERAGENT, s));
    }    
    private void usbSetServer(String s) throws IOException {
        manager.usbSendRegPacket(new UsbPacket(PACKTYPE_SET_SERVER, s));
    }
    private void usbSetPort(int i) throws IOException {
        throw new IOException();
    }
    private void usbSetMethod(String s) throws IOException {
        manager.usbSendRegPacket(new UsbPacket(PACKTYPE_SET_METHOD, s));
    }
    private void usbSetPath(String s) throws IOException {
        manager.usbSendRegPacket(new UsbPacket(PACKTYPE_SET_PATH, s));
    }
    private void usbSetSecure(boolean secure) throws IOException {
        throw new IOException();
    }
    private void usbSetHeaders(String s) throws IOException {
        manager.usbSendRegPacket(new UsbPacket(PACKTYPE_SET_HEADERS, s));
    }
    /**
     * The body is sent as raw bytes, with the array length as the packet length.
     */
    private void usbSetContent(byte[] b) throws IOException {
        manager.usbSendRegPacket(new UsbPacket(PACKTYPE_SET_CONTENT, b.length, b));
    }

    private void usbReset() {
        try {
            manager.getConnection().reset(false);
        } catch (Exception e) {}
    }

    /**
     * Stream over the response body. Each refill fetches the next GET_DATA reply; an empty reply
     * ends the stream, closes it (which resets the connection) and makes every later read return
     * -1.
     */
    public class UsbInputStream extends InputStream {
        private byte[] curPacketData = null;
        private int avail = 0;
        private int pos = 0;
        private boolean done = false;

        /**
         * Example: with a 3-byte packet, three calls return its bytes and the fourth fetches a new
         * packet.
         */
        public int read() throws IOException {
            if (done)
                return -1;
            else if (pos >= avail) {
                curPacketData = usbGetData();
                avail = curPacketData.length;
                pos = 0;
            }
            if (avail == 0) {
                done = true;
                close();
                return -1;
            }
            // Masking with 0xff maps a signed byte to 0..255, so -1 stays reserved for end of
            // stream.
            return curPacketData[pos++] & 0xff;
        }

        /**
         * Also runs when the end of data is reached, so the connection's HTTP state is cleared
         * either way.
         */
        public void close() {
            usbReset();
            try {
                super.close();
            } catch (Exception e) {}
        }

        /**
         * Counts only the bytes left in the current packet and sends no USB request.
         */
        public int available() throws IOException {
            return done ? 0 : (avail - pos);
        }

        public boolean markSupported() { return false; }
        /**
         * Copies no further than the end of the current packet, so it may return fewer than len.
         * Example: for a 4096-byte packet and len 1000, four calls return 1000 each and the fifth
         * returns 96.
         */
        public int read(byte[] b, int off, int len)  throws IOException {
            if (done)
                return -1;
            else if (pos >= avail) {
                curPacketData = usbGetData();
                avail = curPacketData.length;
                pos = 0;
            }
            if (avail == 0) {
                done = true;
                close();
                return -1;
            }
            int read = 0;
            while ((pos < avail) && (read < len)) {
                b[off++] = curPacketData[pos++];
                read++;
            }
            return read;
        }
        public int read(byte[] b)  throws IOException { return read(b, 0, b.length); }

    }

}
