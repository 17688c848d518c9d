/*
 * A checkbox field that carries one arbitrary object, set at construction and handed back
 * unchanged by getObject.
 */
package net.belrazo.podtrapper.ui;

import android.content.Context;

import net.belrazo.podtrapper.ui.widgets.PtCheckboxField;

public class ObjectCheckboxField extends PtCheckboxField {

  private Object o;

  public ObjectCheckboxField(Context ctxt, String label, Object o, boolean tog) {
    super(ctxt, label, tog);
    this.o = o;
  }

  public Object getObject() {
    return o;
  }
}
