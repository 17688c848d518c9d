package net.rim.device.api.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Growable byte buffer with one position, read and written in Java's big-endian DataInput and
 * DataOutput formats. Writes go at the position (overwriting or growing the buffer); reads take
 * from the position and throw EOFException at the end of the data.
 */
public class DataBuffer implements DataInput, DataOutput {
	private byte[] buf;
	private int length;
	private int position;
	private final DataInputStream in = new DataInputStream(new InputStream() {
		@Override
		public int read() {
			return position < length ? buf[position++] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			if (len == 0) {
				return 0;
			}
			if (position >= length) {
				return -1;
			}
			int n = Math.min(len, length - position);
			System.arraycopy(buf, position, b, off, n);
			position += n;
			return n;
		}

		@Override
		public int available() {
			return length - position;
		}
	});
	private final DataOutputStream out = new DataOutputStream(new OutputStream() {
		@Override
		public void write(int b) {
			ensure(position + 1);
			buf[position++] = (byte) b;
			length = Math.max(length, position);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			ensure(position + len);
			System.arraycopy(b, off, buf, position, len);
			position += len;
			length = Math.max(length, position);
		}
	});

	/** An empty buffer. */
	public DataBuffer() {
		buf = new byte[64];
	}

	/** A buffer holding a copy of length bytes of data from offset, positioned at the start. */
	public DataBuffer(byte[] data, int offset, int length) {
		buf = new byte[Math.max(length, 64)];
		System.arraycopy(data, offset, buf, 0, length);
		this.length = length;
	}

	private void ensure(int size) {
		if (size > buf.length) {
			byte[] bigger = new byte[Math.max(size, buf.length * 2)];
			System.arraycopy(buf, 0, bigger, 0, length);
			buf = bigger;
		}
	}

	/** Returns a copy of all the data, whatever the position. */
	public byte[] toArray() {
		byte[] copy = new byte[length];
		System.arraycopy(buf, 0, copy, 0, length);
		return copy;
	}

	/** Moves the position back to the start, to read what was written. */
	public void rewind() {
		position = 0;
	}

	public void readFully(byte[] b) throws IOException {
		in.readFully(b);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		in.readFully(b, off, len);
	}

	public int skipBytes(int n) throws IOException {
		return in.skipBytes(n);
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public int readUnsignedByte() throws IOException {
		return in.readUnsignedByte();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public int readUnsignedShort() throws IOException {
		return in.readUnsignedShort();
	}

	public char readChar() throws IOException {
		return in.readChar();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public float readFloat() throws IOException {
		return in.readFloat();
	}

	public double readDouble() throws IOException {
		return in.readDouble();
	}

	@SuppressWarnings("deprecation")
	public String readLine() throws IOException {
		return in.readLine();
	}

	public String readUTF() throws IOException {
		return in.readUTF();
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public void writeByte(int v) throws IOException {
		out.writeByte(v);
	}

	public void writeShort(int v) throws IOException {
		out.writeShort(v);
	}

	public void writeChar(int v) throws IOException {
		out.writeChar(v);
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		out.writeLong(v);
	}

	public void writeFloat(float v) throws IOException {
		out.writeFloat(v);
	}

	public void writeDouble(double v) throws IOException {
		out.writeDouble(v);
	}

	public void writeBytes(String s) throws IOException {
		out.writeBytes(s);
	}

	public void writeChars(String s) throws IOException {
		out.writeChars(s);
	}

	public void writeUTF(String s) throws IOException {
		out.writeUTF(s);
	}
}
