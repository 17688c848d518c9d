/*
 * An abstract menu item that stores one object for subclasses to read through getObject.
 */
package net.belrazo.podtrapper.ui;

public abstract class ObjectMenuItem extends MyMenuItem {

  private Object o;

  public ObjectMenuItem(String text, short ordinal, int priority, Object o) {
    super(text, ordinal, priority);
    this.o = o;
  }

  protected Object getObject() {
    return o;
  }
}
