/*
 * Unit exchanged over the USB link: a type, a sequence number and length valid bytes of data.
 * Packets are built from raw bytes or from text encoded as UTF-8. toString and getDataAsString
 * render only the first length bytes through StringUtilities.
 */
package net.belrazo.podtrapper.plat.concrete.dl.usb;

import java.io.IOException;

import net.rim.device.api.util.StringUtilities;

public final class UsbPacket {
    private static String UTF8 = "UTF-8";
    
    public static final int PACKET_HEADER_SIZE = 6;
    public static final int MAX_SEQ_NUM = 30000;

    public int type = 0;
    public int seqNum = 0;
    public int length = 0;
    public byte[] data = null;

    public UsbPacket(int type, int seqNum, int length, byte[] data) {
        this.type = type;
        this.seqNum = seqNum;
        this.length = length;
        this.data = data;
    }

    /**
     * seqNum stays 0 for packets built this way.
     */
    public UsbPacket(int type, int length, byte[] data) {
        this.type = type;
        this.length = length;
        this.data = data;
    }

    /**
     * length is the UTF-8 byte count, which can exceed the character count; "é", for example,
     * gives 2. seqNum stays 0.
     */
    public UsbPacket(int type, String data) {
        try {
            this.data = data.getBytes(UTF8);
        } catch (Exception e) {
        }
        this.type = type;
        length = this.data.length;
    }

    public UsbPacket(byte[] buf) throws IOException {
        throw new IOException();
    }

    public byte[] getBytes() {
        return null;
    }

    public String toString() {
        StringBuffer b = new StringBuffer(length + 100);
        b.append("Type: ");
        b.append(type);
        b.append("SeqNum: ");
        b.append(seqNum);
        b.append("\nLength: ");
        b.append(length);
        b.append("\nData: ");
        StringUtilities.append(b, data, 0, length);
        return b.toString();
    }

    public String getDataAsString() {
        StringBuffer b = new StringBuffer(length + 10);
        StringUtilities.append(b, data, 0, length);
        return b.toString();
    }
}
