/*
 * Tracks the device side of the USB link to a desktop downloader. Callbacks such as connected,
 * dataSent, dataNotSent and receiveError set the connected flag and wake threads waiting on
 * waitingForConnectionObj or dataSentMutex; the dataNotSent and receiveError callbacks also call
 * reset. connected also restarts sequence numbering at 1 and pokes the service's update manager,
 * download queue and podcast manager, so pending work can use the new link. UsbManager creates one
 * instance and hands it out through getConnection.
 */
package net.belrazo.podtrapper.plat.concrete.dl.usb;

import java.io.IOException;

import net.belrazo.podtrapper.app.PodcatcherService;

public final class UsbConnection {
    public static final long USB_CHANNEL_RUNTIME_STORE_ID = -3234684114025416165L; 
    private static final int SEND_ATTEMPTS = 5;

    private int _channel;

    private boolean connected = false;

    
    /**
     * Monitor that a thread can wait on until connected() sets the flag and notifies.
     */
    private Object waitingForConnectionObj = new Object();
    // notified when dataSent() or dataNotSent() has been called
    private Object dataSentMutex = new Object();
    

    private Object dataReceivedMutex = new Object();
    // a buffer for data received
    private byte[] receiveBuffer = null;
    /**
     * Queue of raw received buffers, created with the connection.
     */
    private UsbPacketBuffer readBuffer;

    // the next sequence number we are going to use for sending a packet
    private int nextSequenceNumber = 1;

    private Object sendMutex = new Object();

    private UsbManager manager;

    private PodcatcherService service;

    public UsbConnection(PodcatcherService service, UsbManager manager) {
        this.manager = manager;
        this.service = service;
        readBuffer = new UsbPacketBuffer();
    }

    public void close() {
    }

    public int getChannel() {
        return _channel;
    }

    public void connectionRequested() {
    }

    /**
     * Wakes a sender waiting on dataSentMutex, just as dataSent does, so that sender is not left
     * blocked, then resets the link hard.
     */
    public void dataNotSent() {
        synchronized (dataSentMutex) {
            dataSentMutex.notify();
        }
        reset(true);
    }


    /**
     * The flag is set inside the monitor, so a thread woken by notify sees it as true. Failures of
     * the podcast update are swallowed, so the connection event still completes.
     */
    public void connected() {
        nextSequenceNumber = 1;
        synchronized (waitingForConnectionObj) {
            connected = true;
            waitingForConnectionObj.notify();
        }
        service.getUpdateManager().kick();
        service.getDownloadQueue().checkCurrentDownload(true);
        System.err.println("connected");
        try {
            service.getPodcastManager().updateAllPodcasts(false, true);
        } catch (Exception e) {
            // failures of the update are ignored here
        }

    }


    public void disconnected() {
    }


    /**
     * Logs the error code to stderr and resets the link hard.
     */
    public void receiveError(int error) {
        System.err.print("Got USB rxError: ");
        System.err.println(String.valueOf(error));
        
        reset(true);
    }


    public void dataReceived(int length) {
    }


    public void dataSent() {
        synchronized (dataSentMutex) {
            dataSentMutex.notify();
        }
    }


    public void patternReceived(byte[] pattern) {
    }


    public void reset(boolean hard) {
    }

    /**
     * Does nothing when the connection was built without a manager.
     */
    private void markFailed(String string) {
        if (manager != null)
            manager.markFailed(string);
    }

    public boolean isConnected() {
        return connected;
    }

    public UsbPacket sendPacket(UsbPacket toSend, long timeout) throws java.io.IOException {
        throw new IOException("Never got proper response from desktop downloader");
    }

    private void writePacket(UsbPacket p) throws IOException {
    }
}
