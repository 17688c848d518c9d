/*
 * A list adapter backed by its own Vector. The Vector-style mutators change the contents and then
 * call notifyChange. Subclasses turn each element into an item and a view through the abstract
 * four-argument getItem and getView. Read-only helpers such as elementAt and indexOf do not
 * notify.
 */
package net.belrazo.podtrapper.ui;

import java.util.Vector;

import net.belrazo.podtrapper.ui.widgets.FieldWrapper;
import net.belrazo.podtrapper.ui.widgets.PtListAdapter;
import net.belrazo.podtrapper.ui.widgets.PtListFieldItem;

public abstract class PtVecListAdapter extends PtListAdapter {

  private Vector set = new Vector();




  public PtVecListAdapter() {

  }


  /**
   * Copies the elements so later changes to the caller's Vector do not reach this adapter.
   */
  public PtVecListAdapter(Vector v) {
    if (v != null) {
      int count = v.size();
      set.ensureCapacity(count);
      for (int i = 0; i < count; i++) {
        set.addElement(v.elementAt(i));
      }
    }
  }

  public int getCount() {
    return set.size();
  }

  public final Object getItem(int position) {
    // A negative position gives null; a position past the end throws from Vector.elementAt.
    return position < 0 ? null :getItem(position, set.elementAt(position));
  }

  public abstract Object getItem(int position, Object element);

  public PtListFieldItem getView(int position, PtListFieldItem cachedItem, FieldWrapper field) {
    return getView(position, cachedItem, field, set.elementAt(position));
  }

  public abstract PtListFieldItem getView(int position, PtListFieldItem item, FieldWrapper fw, Object element);

  /*** Now the helper methods that map directly to Vector ***/
  
  public void addElement(Object obj) {
    set.addElement(obj);
    notifyChange();
  }

  
  public Object elementAt(int position) {
    return set.elementAt(position);
  }


  
  public void remove(int position) {
    set.removeElementAt(position);
    notifyChange();
  }


  public int indexOf(Object obj) {
    return set.indexOf(obj);
  }


  public void insertElementAt(Object obj, int position) {
    set.insertElementAt(obj, position);
    notifyChange();
  }


  public void removeAllElements() {
    set.removeAllElements();
    notifyChange();
  }


  public void setElementAt(Object obj, int position) {
    set.setElementAt(obj, position);
    notifyChange();
  }

  public boolean isEmpty() {
    return set.size() == 0;
  }

  /**
   * Replaces all contents and notifies once, leaving the adapter empty when v is null.
   */
  public void setElements(Vector v) {
    set.removeAllElements();
    if (v != null) {
      int count = v.size();
      set.ensureCapacity(count);
      for (int i = 0; i < count; i++) {
        set.addElement(v.elementAt(i));
      }
    }
    notifyChange();
  }




  /**
   * Constant answers: every id is 0, the view type is -1 and ids are reported as not stable.
   */
  public long getItemId(int position) {
    return 0;
  }

  public int getItemViewType(int position) {
    return -1;
  }

  public boolean hasStableIds() {
    return false;
  }



  
}
