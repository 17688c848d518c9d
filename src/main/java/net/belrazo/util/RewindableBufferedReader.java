/*
 * Wraps a Reader with a char buffer that keeps up to rewindSize already-read chars behind the read
 * position, so callers can step back with rewind after reading. Single-char and small reads go
 * through fill, which slides the kept tail to the front and refills from the source. Large reads
 * bypass the buffer and copy their last chars back into it. skip and reset empty the buffer, so a
 * rewind after them reaches only chars read later.
 */
package net.belrazo.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

/**
 * Similar to BufferedReader, but allows for rewinding a certain number of chars
 * as well. Mark is not supported.
 * 
 */
public class RewindableBufferedReader extends Reader {

    Reader source;

    /**
     * Chars 0 to bufLen-1 are valid; those before readPos were already returned and are what
     * rewind can reach, those from readPos on are still unread.
     */
    char[] buffer;

    int readPos = 0;

    int bufLen = 0;

    int bufferSize = 0;

    /**
     * How many already-read chars fill keeps behind readPos, and the most that
     * read(char[],int,int) copies back after reading straight from the source.
     */
    int rewindSize = 0;

    char[] toStringBuf = null;
    
    /**
     * Wrap the source Reader, with a buffer of bufferSize characters, and
     * allowing rewinds of at least rewindSize chars.
     * 
     * @param source
     * @param bufferSize
     * @param rewindSize
     */
    public RewindableBufferedReader(Reader source, int bufferSize, int rewindSize) {
        this.source = source;
        this.bufferSize = bufferSize;
        this.rewindSize = rewindSize;
        this.buffer = new char[bufferSize];
    }

    public void close() throws IOException {
        this.source.close();
    }

    public boolean equals(Object obj) {
        return this.source.equals(obj);
    }

    public int hashCode() {
        return this.source.hashCode();
    }

    /**
     * Moves every unread char, plus up to rewindSize chars before readPos, to the front, then
     * reads until the buffer is full or the source ends. Example with bufferSize 100, rewindSize
     * 10, bufLen 100, readPos 100: toKeep is 10, chars 90..99 move to 0..9, readPos becomes 10,
     * and up to 90 new chars follow.
     */
    private void fill() throws IOException {
        int toKeep = Math.min(bufLen, bufLen - readPos + rewindSize);
        if (toKeep > 0) {
            System.arraycopy(buffer, bufLen - toKeep, buffer, 0, toKeep);
            bufLen = toKeep;
            readPos = Math.min(readPos, rewindSize);
        }
        for (; bufLen < bufferSize;) {
            int read = source.read(buffer, bufLen, bufferSize - bufLen);
            if (read == -1) {
                break;
            }
            bufLen += read;
        }
    }

    /**
     * Loops over read until size chars arrive or the stream ends; a shorter String is returned at
     * end of stream, and EOFException is thrown only when nothing was read.
     */
    public String readString(int size) throws IOException {
        if (toStringBuf == null || toStringBuf.length < size) {
            toStringBuf = new char[Math.max(size, 1024)];
        }
        int totalRead = 0;
        while (totalRead < size) {
            int read = read(toStringBuf, totalRead, size - totalRead);
            if (read == -1) {
                if (totalRead == 0) {
                    throw new EOFException();
                }
                break;
            }
            totalRead += read;
        }
        return new String(toStringBuf, 0, totalRead);
    }

    /**
     * Moves readPos back by count, but not before the first buffered char, and returns how far it
     * really moved; with readPos 3, rewind(10) returns 3.
     */
    public int rewind(int count) {
        if (readPos >= count) {
            readPos -= count;
        } else {
            count = readPos;
            readPos = 0;
        }
        return count;

    }

    public int read() throws IOException {
        if (readPos >= bufLen) {
            fill();
        }
        return (readPos >= bufLen) ? -1 : buffer[readPos++];
    }

    /**
     * Refills first only when the request exceeds the unread chars yet is below bufferSize -
     * rewindSize, the room fill leaves beside the kept history; larger requests take what is
     * buffered and read the rest from the source in one call.
     */
    public int read(char[] cbuf, int off, int len) throws IOException {
        int totalRead;
        if (len == 0) {
            totalRead = 0;
        } else {
            // first slurp as much directly from whole chunk as possible
            if (len > bufLen - readPos && len < bufferSize - rewindSize) {
                // try to fill the entire rest of the buffer
                fill();
            }
            int fromBuffer = Math.min(bufLen - readPos, len);
            System.arraycopy(buffer, readPos, cbuf, off, fromBuffer);
            readPos += fromBuffer;
            // read the rest directly from the source
            totalRead = fromBuffer;
            if (fromBuffer < len) {
                int fromStream = source.read(cbuf, off + totalRead, len
                        - totalRead);
                if (fromStream <= 0) {
                    // silently give back however much is in our buffer
                    totalRead = (fromBuffer == 0) ? -1 : fromBuffer;
                } else {
                    totalRead += fromStream;
                    // copying back the last rewindSize chars is ok
                    int rewindBuf = Math.min(totalRead, rewindSize);
                    // Example with rewindSize 10 and 500 chars delivered: the last 10 become
                    // buffer 0..9 and readPos = bufLen = 10, so rewind(10) works and the next read
                    // starts with fill.
                    System.arraycopy(cbuf, off + totalRead - rewindBuf,
                            buffer, 0, rewindBuf);
                    readPos = bufLen = rewindBuf;
                }
            }
        }
        return totalRead;
    }

    public int read(char[] cbuf) throws IOException {
        return read(cbuf, 0, cbuf.length);
    }

    public boolean ready() throws IOException {
        return this.source.ready();
    }

    public void reset() throws IOException {
        this.source.reset();
        bufLen = readPos = 0;
    }

    /**
     * Skips inside the buffer when possible; otherwise skips the rest on the source and counts the
     * unread buffered chars as skipped. Example: with 30 unread, n 100 calls source.skip(70), and
     * a full skip returns 100.
     */
    public long skip(long n) throws IOException {
        long rval;
        if (n < bufLen - readPos) {
            readPos += n;
            rval = n;
        } else {
            long toSkip = Math.max(0, n - (bufLen - readPos));
            toSkip = source.skip(toSkip);
            toSkip += bufLen - readPos;
            rval = toSkip;
            bufLen = readPos = 0;
        }
        return rval;
    }

    public String toString() {
        return this.source.toString();
    }

    public boolean markSupported() {
        return false;
    }
}
