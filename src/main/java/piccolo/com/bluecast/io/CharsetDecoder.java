package piccolo.com.bluecast.io;

import piccolo.com.bluecast.xml.CharConversionException;

/**
 * Decodes bytes of a character encoding into chars.
 **/
public interface CharsetDecoder {

  /**
   * Failures surface as CharConversionException, which is an IOException subtype.
   */
  public void decode(byte[] in, int inOffset, int inLength, 
                     char[] out, int outOffset, int outLength,
                     int[] consumedBytes)
    throws CharConversionException;

  /**
   * Returns a separate decoder instance rather than this one.
   */
  public CharsetDecoder newCharsetDecoder();

  public void reset();

  /**
   * Returns the minimum number of bytes needed to represent
   * a character in this encoding.
   */
  public int minBytesPerChar();

  /**
   * Returns the maximum number of bytes needed to represent
   * a character in this encoding.
   */
  public int maxBytesPerChar();

}
