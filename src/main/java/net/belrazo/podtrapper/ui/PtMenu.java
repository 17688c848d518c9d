/*
 * An ordered list of menu items.
 */
package net.belrazo.podtrapper.ui;

import java.util.Vector;

public class PtMenu {

  private Vector menuItems;

  public PtMenu() {
    menuItems = new Vector();
  }

  /**
   * Shallow copy: the new menu has its own Vector holding the same item objects, so adding to one
   * menu leaves the other unchanged.
   */
  public PtMenu clone() {
    PtMenu out = new PtMenu();
    int count = menuItems.size();
    Vector outVec = out.menuItems;
    outVec.ensureCapacity(count);
    for (int i = 0; i < count; i++) {
      outVec.addElement(menuItems.elementAt(i));
    }
    return out;
  }

  public void add(PtMenuItem mi) {
    menuItems.addElement(mi);
  }

  public Vector getMenuItems() {
    return menuItems;
  }
}
