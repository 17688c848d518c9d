/*
 * An enum field whose choices are integers shown as their decimal text. The choices come from an
 * explicit array or from an arithmetic range.
 */
package net.belrazo.podtrapper.ui;

import android.content.Context;

import net.belrazo.podtrapper.ui.widgets.EnumField;
import net.rim.device.api.util.IntVector;

public class PtNumericChoiceField extends EnumField {

  /**
   * Here selected is an index into the generated choices, not a value.
   */
  public PtNumericChoiceField(Context ctxt, String label, int begin, int end, int increment, int selected) {
    super(ctxt, label, createObjects(begin, end, increment), selected);
  }

  public PtNumericChoiceField(Context ctxt, String label, int[] choices, int selectedValue) {
    super(ctxt, label, createObjects(choices), getIndex(choices, selectedValue));
  }

  public PtNumericChoiceField(Context ctxt, String label, int begin, int end, int increment) {
    this(ctxt, label, begin, end, increment, 0);
  }

  /**
   * Returns the index of an exact match, otherwise the index of the first choice at least value,
   * otherwise 0. For {5, 10, 30}, value 12 gives index 2 and value 40 gives 0.
   */
  public static int getIndex(int choices[], int value) {
    int i;
    for (i = 0; i < choices.length; i++) {
      if (choices[i] == value) {
        return i;
      }
    }
    for (i = 0; i < choices.length; i++) {
      if (choices[i] >= value) {
        return i;
      }
    }
    return 0;
  }








  public static EnumFieldObject[] createObjects(int[] choices) {
    EnumFieldObject out[] = new EnumFieldObject[choices.length];
    for (int i = 0; i < choices.length; i++) {
      out[i] = new EnumFieldObject(String.valueOf(choices[i]), choices[i]);
    }
    return out;
  }

  /**
   * The range is inclusive: begin 5, end 20, increment 5 gives 5, 10, 15, 20. The increment must
   * be positive for the loop to end.
   */
  public static EnumFieldObject[] createObjects(int begin, int end, int increment) {
    IntVector intVec = new IntVector();
    for (int i = begin; i <= end; i+=increment) {
      intVec.addElement(i);
    }
    return createObjects(intVec.toArray());
  }

  public int getSelectedValue() {
    return getValue();
  }
}
