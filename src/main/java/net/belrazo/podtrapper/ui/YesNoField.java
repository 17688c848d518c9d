/*
 * A No/Yes choice field read back as a boolean.
 */
package net.belrazo.podtrapper.ui;

import android.content.Context;

import net.belrazo.podtrapper.ui.widgets.EnumField;

public class YesNoField extends EnumField {

  /**
   * Every instance shares this array. The index equals the value, so the initial boolean maps
   * straight to index 0 or 1.
   */
  private static final EnumFieldObject[] bools = {
               new EnumFieldObject("No", 0),
              new EnumFieldObject("Yes", 1)};

  public YesNoField(Context ctxt, String label, boolean intial) {
    super(ctxt, label, bools, (intial ? 1 : 0));
  }

    public boolean getBoolValue() {
        return getValue() == 1 ? true : false;
    }
  }
