/*
 * Fixed ring of up to ten received byte arrays. receivedData stores at curBuf, readPacket drains
 * from firstBuf, and numBufs counts unread entries; each index wraps from 9 back to 0. Every
 * operation synchronizes on the instance.
 */
package net.belrazo.podtrapper.plat.concrete.dl.usb;

import java.io.IOException;

public class UsbPacketBuffer {
    private static final int MAX_BUFS = 10;
        
    byte[][] buffers = new byte[MAX_BUFS][];
    int curBuf = 0;
    int numBufs = 0;
    int firstBuf = 0;

    /**
     * Resets the indices and count only; the old arrays stay referenced until they are
     * overwritten.
     */
    public void empty() {
        synchronized(this) {
            firstBuf = 0;
            numBufs = 0;
            curBuf = 0;
        }
    }

    /**
     * Returns null when nothing is queued.
     */
    public UsbPacket readPacket() throws IOException {
        synchronized(this) {
            if (numBufs <= 0)
                return null;
            byte[] b = buffers[firstBuf++];
            if (firstBuf >= MAX_BUFS)
                firstBuf = 0;
            numBufs--;
            return new UsbPacket(b);
        }
    }

    /**
     * The count is raised first and rolled back on overflow, so an eleventh unread buffer throws
     * and is not stored.
     */
    public void receivedData(byte[] b) throws IOException {
        synchronized (this) {
            numBufs++;
            if (numBufs > MAX_BUFS) {
                numBufs--;
                throw new IOException("Overflowed UsbPacketBuffer");
            }
            buffers[curBuf++] = b;
            if (curBuf >= MAX_BUFS)
                curBuf = 0;
        }
    }
}
