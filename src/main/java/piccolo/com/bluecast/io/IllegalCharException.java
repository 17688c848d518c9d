package piccolo.com.bluecast.io;

import piccolo.com.bluecast.xml.CharConversionException;

/**
 * Extension of CharConversionException that represents characters that 
 * are illegal in the character encoding being used.
 **/
public class IllegalCharException extends CharConversionException {

  /**
   * No constructor shown sets these, so they stay zero.
   */
  protected int line;
  protected int column;

  public IllegalCharException(String msg) {
    super(msg);
  }

  

}
