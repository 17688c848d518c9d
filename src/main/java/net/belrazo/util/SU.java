/*
 * Builds strings through a pool of reusable StringBuilders and provides URL encoding, filename
 * char filtering and a case-insensitive comparator. Every concat overload and exceptionToString
 * borrow a builder with getBuffer, append their arguments in order, take the String with toString
 * and then hand the builder back with returnBuffer, which clears it. The pool is the static
 * bufferQueue shared by all callers. Numbers are appended in decimal and a null String argument
 * appears as "null", as StringBuilder.append does.
 */
package net.belrazo.util;

import java.io.UnsupportedEncodingException;

import net.rim.device.api.util.Comparator;
import net.rim.device.api.util.StringUtilities;

/**
 * Various string related utilities.
 */
public class SU {
    public static final int CH_ESCAPE = 27;

    /**
     * The ASCII DEL control char, which filenameSafe replaces.
     */
    public static final char CH_DELETE = 127;

    /**
     * Largest capacity a returned builder may have and still be pooled; builders grown past it by
     * long appends are dropped so the pool does not hold large arrays.
     */
    public static final int DISCARD_BUFFER_SIZE = 2000;

    /**
     * Pool of cleared builders shared by every caller; getBuffer pops from it and returnBuffer
     * pushes onto it.
     */
    private static SynchronizedQueue bufferQueue = new SynchronizedQueue(20);

    /**
     * Example: message "Load failed" with an IOException whose message is "timeout" gives "Load
     * failed java.io.IOException/timeout"; a null exception message shows as "null", and a null
     * error throws NullPointerException at getClass.
     */
    public static String exceptionToString(String message, Throwable error) {
        StringBuilder buf = SU.getBuffer();
        buf.append(message);
        buf.append(" ");
        buf.append(error.getClass().getName());
        buf.append("/");
        buf.append(error.getMessage());
        String rval = buf.toString();
        // returnBuffer has to follow toString because it empties the builder; buf must not be
        // touched afterwards, since another caller may already have popped it.
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(String first, String second) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    /**
     * The long is appended in decimal: concat(42L, "ms") gives "42ms".
     */
    public static String concat(long first, String second) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(int first, String second) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    /**
     * concat("size=", 10L) gives "size=10".
     */
    public static String concat(String first, long second) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(String first, int second) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    /**
     * Appends all seven Strings in argument order; a null among them becomes "null".
     */
    public static String concat(String first, String second, String third,
            String fourth, String fifth, String sixth, String seventh) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        buf.append(fifth);
        buf.append(sixth);
        buf.append(seventh);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(String first, String second, String third,
            String fourth, String fifth, String sixth) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        buf.append(fifth);
        buf.append(sixth);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(String first, String second, String third,
            String fourth, String fifth) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        buf.append(fifth);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(String first, String second, String third,
            String fourth) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(String first, int second, String third,
            String fourth) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(String first, String second, String third) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    /**
     * The char is appended as a character, not its numeric code: concat("a", ',', "b") gives
     * "a,b".
     */
    public static String concat(String first, char second, String third) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(String first, long second, String third) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    /**
     * Takes a pooled builder, or makes one with capacity 1000 when pop yields null; the caller
     * owns it until handing it to returnBuffer.
     */
    public static StringBuilder getBuffer() {
        StringBuilder buf = (StringBuilder) bufferQueue.pop();
        if (buf == null) {
            buf = new StringBuilder(1000);
        }
        return buf;
    }

    /**
     * setLength(0) clears the text but keeps the capacity, so a reused builder starts empty and
     * needs no regrowth. Example: a builder grown to 4000 for a long message is not pushed back,
     * and a later getBuffer makes a new 1000-capacity one.
     */
    public static void returnBuffer(StringBuilder buf) {
        buf.setLength(0);
        if (buf.capacity() <= DISCARD_BUFFER_SIZE) {
            bufferQueue.push(buf);
        }
        // if larger than our max size, throw away.
    }

    public static String concat(int first, String second, int third,
            String fourth, String fifth, String sixth) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        buf.append(fifth);
        buf.append(sixth);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    /**
     * head comes before the other six: concat("[", 2, "/", 5, "] ", "ok", "") gives "[2/5] ok".
     */
    public static String concat(String head, int first, String second,
            int third, String fourth, String fifth, String sixth) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(head);
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        buf.append(fifth);
        buf.append(sixth);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(String first, int second, String third,
            int fourth, String fifth) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        buf.append(fifth);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(String head, int first, String second,
            int third, String fourth, String fifth) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(head);
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        buf.append(fifth);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(int first, String second, String third) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(int first, String second, int third,
            String fourth, String fifth) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        buf.append(fifth);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(String first, String second, int third,
            String fourth, int fifth, String sixth) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        buf.append(fifth);
        buf.append(sixth);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    /**
     * concat("from ", 10L, " to ", 20L) gives "from 10 to 20".
     */
    public static String concat(String first, long second, String third,
            long fourth) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String concat(int first, String second, int third,
            String fourth) {
        String rval;
        StringBuilder buf = SU.getBuffer();
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
        rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    public static String LF = "\n";

    public static String LFLF = "\n\n";

    public static String CRLF = "\r\n";

    public static String CRLFCRLF = "\r\n\r\n";

    public static String EMPTY = "";

    public static String SPACE = " ";

    public static String M = "M";

    public static String NULL = "null";

    /**
     * Create a comparator that compares strings ignoring case, and optionally
     * reverses the sort
     * 
     * @param inverted
     *            if true sorted all reversed
     * @return the comparator
     */
    public static final StringComparator getStringComparator(boolean inverted) {
        return new StringComparator(inverted);
    }

    /**
     * Compares via the platform's StringUtilities.compareObjectToStringIgnoreCase; when inverted,
     * the result is negated so a sort runs in reverse.
     */
    public static final class StringComparator implements Comparator {

        private boolean inverted = false;

        public StringComparator(boolean inverted) {
            this.inverted = inverted;
        }

        /**
         * With inverted true, a pair whose plain result is negative returns a positive value, so a
         * sort puts right before left.
         */
        public int compare(Object left, Object right) {
            return inverted ? StringUtilities.compareObjectToStringIgnoreCase(
                    left, right)
                    * -1 : StringUtilities.compareObjectToStringIgnoreCase(left,
                    right);
        }

    }

    /**
     * Uppercase hex digits, indexed by a 4-bit value in urlEncode.
     */
    static String digits = "0123456789ABCDEF";

    /**
     * Punctuation that urlEncode copies unchanged, along with ASCII letters and digits.
     */
    static String notReplaced = ".-*_";
    
    /**
     * Letters, digits and ".-*_" pass through, a space becomes '+', and every other char becomes
     * its UTF-8 bytes as %XX each; for example "a b&é" gives "a+b%26%C3%A9". A null s throws
     * NullPointerException at s.length().
     */
    public static String urlEncode(String s) {

        StringBuffer buf = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
                     || notReplaced.indexOf(ch)>-1) {
                buf.append(ch);
            } else if (ch == ' ') {
                buf.append('+');
            } else {
                // A high surrogate followed by a low one is encoded as one two-char unit, so the
                // pair yields the bytes of a single code point; otherwise one char is encoded
                // alone.
                int end = (Character.isHighSurrogate(ch) && i + 1 < s.length()
                        && Character.isLowSurrogate(s.charAt(i + 1))) ? i + 2 : i + 1;
                byte bytes[];
                try {
                    bytes = s.substring(i, end).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the platform default encoding when UTF-8 is reported
                    // unsupported.
                    bytes = s.substring(i, end).getBytes();
                }
                // Set to end - 1 so the loop's i++ lands just after the low surrogate of a pair.
                i = end - 1;
                for (int j = 0; j < bytes.length; j++) {
                    buf.append('%');
                    // Bytes are signed, so masking before the shift keeps the index in 0..15; byte
                    // 0xC3 (value -61) gives 'C' and then '3'.
                    buf.append(digits.charAt((bytes[j] & 0xf0) >> 4));
                    buf.append(digits.charAt(bytes[j] & 0xF));
                }
            }
        }
        return buf.toString();

    }

    /**
     * Replaces characters that you don't want in filenames with '_'.
     * 
     * @param name
     *            the filename to filter in place
     */
    public static final void filenameSafe(StringBuilder name) {
        // Works in place and never changes the length; for example "a:b?.txt" becomes "a_b_.txt".
        int len = name.length();
        for (int i = 0; i < len; i++) {
            char c = name.charAt(i);
            // Control chars below 0x20, such as tab or newline, become '_'.
            if (c < 0x20) {
                name.setCharAt(i, '_');
            } else {
                switch (c) {
                case '"':
                case '*':
                case '/':
                case ':':
                case '<':
                case '>':
                case '?':
                case '\\':
                case '|':
                case CH_DELETE:
                    name.setCharAt(i, '_');
                    break;
                }
            }
        }
    }
}
