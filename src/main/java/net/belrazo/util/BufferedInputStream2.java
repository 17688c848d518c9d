/*
 * Buffers a wrapped stream in a fixed array whose unread bytes are always buf[pos..count),
 * refilling it once pos reaches count. close() nulls both buf and in, and the read paths check
 * them and throw IOException. Block reads of at least a buffer's worth bypass the array. Smaller
 * ones refill and copy, returning early when the wrapped stream reports nothing available.
 */
package net.belrazo.util;

import java.io.IOException;
import java.io.InputStream;

public class BufferedInputStream2 extends InputStream {
    protected InputStream in;
    protected byte buf[];
    protected int count;
    protected int pos;
    
    public BufferedInputStream2(InputStream in) {
        this(in, 8192);
    }
    
    /**
     * The size must be positive; the one-argument constructor uses 8192 bytes.
     */
    public BufferedInputStream2(InputStream in, int size) {
        this.in = in;
        if (size <= 0) {
            throw new IllegalArgumentException();
        }
        buf = new byte[size];
    }
    
    /**
     * Reports zero no matter how many bytes are buffered.
     */
    public int available() throws IOException {
        return 0;
    }

    public void close() throws IOException {
        buf = null;
        InputStream localIn = in;
        in = null;
        if (localIn != null) {
            localIn.close();
        }
    }

    /**
     * Only a positive read resets pos and count, so a zero-byte read or end of stream leaves the
     * old, fully consumed window in place.
     */
    private int fillbuf(InputStream localIn, byte[] localBuf)
            throws IOException {
        int result = localIn.read(localBuf);
        if (result > 0) {
            pos = 0;
            count = result == -1 ? 0 : result;
        }
        return result;
    }

    public int read() throws IOException {
        byte[] localBuf = buf;
        InputStream localIn = in;
        if (localBuf == null || localIn == null) {
            throw new IOException();
        }
        if (pos >= count) {
            if (fillbuf(localIn, localBuf) == -1) {
                return -1;
            }
        }
        // buf is read again after the fill because close() may have nulled it in the meantime,
        // while the local copy would still work.
        if (localBuf != buf) {
            localBuf = buf;
            if (localBuf == null) {
                throw new IOException();
            }
        }
        if (count - pos > 0) {
            return localBuf[pos++] & 0xFF;
        }
        return -1;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length < 0) {
        	throw new DisableBufferException();
        }
        byte[] localBuf = buf;
        if (localBuf == null) {
            throw new IOException();
        }
        if (offset > buffer.length - length || offset < 0 || length < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        InputStream localIn = in;
        if (localIn == null) {
            throw new IOException();
        }
        int required;
        if (pos < count) {
            int copylength = count - pos >= length ? length
                    : count - pos;
            System.arraycopy(localBuf, pos, buffer, offset, copylength);
            pos += copylength;
            // Returns only what the buffer held when that satisfies the request or the wrapped
            // stream reports nothing available, so the call does not wait on it.
            if (copylength == length || localIn.available() == 0) {
                return copylength;
            }
            offset += copylength;
            required = length - copylength;
        } else {
            required = length;
        }
        for (;;) {
            int read;
            if (required >= localBuf.length) {
                read = localIn.read(buffer, offset, required);
                if (read == -1) {
                    // Gives -1 only if nothing was copied yet, otherwise the count delivered; for
                    // example, length 100 with 40 still required gives 60.
                    return required == length ? -1 : length - required;
                }
            } else {
                if (fillbuf(localIn, localBuf) == -1) {
                    return required == length ? -1 : length - required;
                }

                if (localBuf != buf) {
                    localBuf = buf;
                    if (localBuf == null) {
                        throw new IOException();
                    }
                }

                read = count - pos >= required ? required : count - pos;
                System.arraycopy(localBuf, pos, buffer, offset, read);
                pos += read;
            }
            required -= read;
            if (required == 0) {
                return length;
            }
            if (localIn.available() == 0) {
                return length - required;
            }
            offset += read;
        }
    }

    /**
     * Drops all buffered bytes before resetting the wrapped stream, so the next read refills from
     * its reset position.
     */
    public void reset() throws IOException {
        if (buf == null) {
            throw new IOException();
        }
        pos = 0; 
        count = 0;
        in.reset();
    }

    public long skip(long amount) throws IOException {
        byte[] localBuf = buf;
        InputStream localIn = in;
        if (localBuf == null) {
            throw new IOException();
        }
        if (amount < 1) {
            return 0;
        }
        if (localIn == null) {
            throw new IOException();
        }
        // Skips within the buffer when enough bytes are held. Otherwise it discards the rest and
        // asks the wrapped stream to skip the remainder; for example, 10 buffered with amount 25
        // skips 15 more there.
        if (count - pos >= amount) {
            pos += amount;
            return amount;
        }

        long read = (long) (count - pos);
        pos = count;
        return read + localIn.skip(amount - read);
    }
}
