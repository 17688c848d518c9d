/*
 * Wraps a java.lang.StringBuilder and forwards each call to it; the append overloads return this
 * wrapper, not the inner builder, so chained calls keep this type, and implementing CharSequence
 * lets the buffer go wherever text is read.
 */
package net.belrazo.util;

/**
 * Reusable character buffer handed out by SU.getBuffer and given back with SU.returnBuffer;
 * a thin wrapper over java.lang.StringBuilder with the members the app uses.
 */
public final class StringBuilder implements CharSequence {
	private final java.lang.StringBuilder b;

	public StringBuilder() {
		b = new java.lang.StringBuilder();
	}

	public StringBuilder(int capacity) {
		b = new java.lang.StringBuilder(capacity);
	}

	/**
	 * Returns this so appends chain: append("a").append(1) holds "a1".
	 */
	public StringBuilder append(String s) {
		b.append(s);
		return this;
	}

	public StringBuilder append(Object o) {
		b.append(o);
		return this;
	}

	public StringBuilder append(int i) {
		b.append(i);
		return this;
	}

	public StringBuilder append(long l) {
		b.append(l);
		return this;
	}

	public StringBuilder append(char c) {
		b.append(c);
		return this;
	}

	public StringBuilder append(boolean v) {
		b.append(v);
		return this;
	}

	public StringBuilder append(char[] chars, int offset, int len) {
		b.append(chars, offset, len);
		return this;
	}

	public void setLength(int len) {
		b.setLength(len);
	}

	public int capacity() {
		return b.capacity();
	}

	public int length() {
		return b.length();
	}

	public char charAt(int index) {
		return b.charAt(index);
	}

	public void setCharAt(int index, char c) {
		b.setCharAt(index, c);
	}

	/**
	 * The returned sequence is a copy, so later appends leave it unchanged.
	 */
	public CharSequence subSequence(int start, int end) {
		return b.subSequence(start, end);
	}

	public String toString() {
		return b.toString();
	}
}
