package piccolo.com.bluecast.util;

/**
 * Raised when an attempt is made to add a Key that already exists.
 **/
public class DuplicateKeyException
    extends Exception {

  /**
   * This is a checked exception, so callers must catch or declare it.
   */
  public DuplicateKeyException() {
    super();
  }

  public DuplicateKeyException(String msg) { 
    super(msg);
  }
}
