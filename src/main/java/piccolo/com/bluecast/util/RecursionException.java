/*
 * A checked exception that callers must declare or catch, with an optional message.
 */
package piccolo.com.bluecast.util;

public class RecursionException extends Exception { 
    
  public RecursionException(String msg) { super(msg); }
  public RecursionException() { super(); }

}
