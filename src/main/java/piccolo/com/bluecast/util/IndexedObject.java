/*
 * Pairs an object with an integer index, both readable and replaceable.
 */
package piccolo.com.bluecast.util;

public interface IndexedObject {

  public int getIndex();

  public Object getObject();

  public void setIndex(int index);

  public void setObject(Object obj);

}
