/*
 * Shared base for the Android TCP downloaders: it holds the service and a ConnectivityManager,
 * reports the active network and builds HttpRequest objects backed by HttpURLConnection.
 * Subclasses decide from getActiveNetworkInfo whether their network type is usable and read
 * hasSuccess, set through setSuccess, to raise their priority. For a request, getInputStream opens
 * the connection and sends headers and any POST body. It then copies the status and response
 * headers into the HttpRequest and returns a buffered stream; close releases the stream and then
 * the connection.
 */
package net.belrazo.podtrapper.plat.concrete.dl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.Downloader;
import net.belrazo.podtrapper.plat.HttpRequest;

public abstract class AndroidDumbDownloader extends Downloader {
    public final static int BUFFER_SIZE = 8 * 1024;

    protected PodcatcherService service;
    private ConnectivityManager manager;
    protected boolean hasSuccess = false;

    /**
     * If no manager is held or it reports no active network, a fresh manager is fetched from the
     * service and asked again. The result can still be null, and callers check for that.
     */
    protected NetworkInfo getActiveNetworkInfo() {
        NetworkInfo info = null;
        if (manager != null)
            info = manager.getActiveNetworkInfo();
        if (info == null) {
            // try again with a fresh manager
            manager = getConnectivityManager(service);
            info = manager.getActiveNetworkInfo();
        }
        return info;
    }

    public final static ConnectivityManager getConnectivityManager(PodcatcherService service) {
        return (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public AndroidDumbDownloader(PodcatcherService service,
                                 ConnectivityManager manager) {
        this.service = service;
        this.manager = manager;
    }

    public HttpRequest getRequest(String url, String user, String password) {
        // Keeps both the connection and the raw stream so that close can release them. Each step
        // of close has its own try, so a failure closing the stream still disconnects.
        return new HttpRequest(url, user, password) {
            private HttpURLConnection con;
            private InputStream is;
            public void close() {
                try {
                    if (is != null)
                        is.close();
                } catch (Exception e) {}
                try {
                    if (con != null)
                        con.disconnect();
                } catch (Exception e) {}
            }

            public InputStream getInputStream() throws IOException {
                URL url = new URL(getUrlAsString());
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod(method);
                // Redirects are not followed, so a 3xx reply shows up as responseCode, with its
                // Location header among the response headers for the caller to act on.
                con.setInstanceFollowRedirects(false);
                Enumeration headerEnum = requestHeaders.keys();
                if (headerEnum == null) {
                    throw new NullPointerException("headerEnum is null at getInputStream in BBHttpRequest");
                }
                while (headerEnum.hasMoreElements()) {
                    String header = (String) headerEnum.nextElement();
                    String headerValue = (String) requestHeaders.get(header);
                    // Entries with a null name or value are skipped instead of being passed to
                    // setRequestProperty.
                    if (header != null && headerValue != null) {
                        con.setRequestProperty(header, headerValue);
                    }
                }
                con.setUseCaches(false);

                con.setDoInput(true);
                
                // A body is written only for POST with content; setDoOutput must be called before
                // getOutputStream.
                if (isPost() && content != null) {
                    con.setDoOutput(true);
                    OutputStream os = con.getOutputStream();
                    os.write(content);
                    os.close();
                }
                
                // Reading the response code sends the request if it has not gone out yet.
                responseCode = con.getResponseCode();
                statusMessage = con.getResponseMessage();
                for (Iterator<String> headerIter = con.getHeaderFields().keySet().iterator();
                     headerIter.hasNext(); ) {
                    String responseHeader = (String)(headerIter.next());
                    String responseHeaderValue = (String)(con.getHeaderField(responseHeader));
                    // HttpURLConnection lists the status line under a null key, and this check
                    // keeps it out of the response headers.
                    if (responseHeader != null && responseHeaderValue != null) {
                        setResponseHeader(responseHeader, responseHeaderValue);
                    }
                }
                is = con.getInputStream();
                return new BufferedInputStream(is, BUFFER_SIZE);
            }
        };
    }

    
    public boolean chunksHelp() {
        return false;
    }

    public void setSuccess() {
        hasSuccess = true;
    }
}
