/*
 * Callback for a change in a wrapped field, with an integer context value.
 */
package net.belrazo.podtrapper.ui;

import net.belrazo.podtrapper.ui.widgets.FieldWrapper;

public interface PtFieldChangeListener {

  void fieldChanged(FieldWrapper wrapper, int context);


}
