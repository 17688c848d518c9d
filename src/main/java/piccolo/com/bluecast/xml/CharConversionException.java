/*
 * An IOException subtype for character conversion failures, created with or without a message, and
 * extended by IllegalCharException.
 */
package piccolo.com.bluecast.xml;

import java.io.IOException;

/**
 * Stand-in for java.io.CharConversionException.
 **/
public class CharConversionException extends IOException {

  public CharConversionException() {
    super();
  }

  public CharConversionException(String s) {
    super(s);
  }

}
