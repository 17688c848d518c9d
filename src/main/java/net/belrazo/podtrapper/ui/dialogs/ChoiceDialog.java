/*
 * A dialog showing a message, one button per choice and an optional "don't show next time"
 * checkbox. A click closes the dialog and passes the choice, its number and the checkbox state to
 * the subclass's onChoiceMade.
 */
package net.belrazo.podtrapper.ui.dialogs;

import android.content.Context;
import android.os.Bundle;

import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.podtrapper.ui.widgets.PtCheckBox;
import net.belrazo.podtrapper.ui.widgets.PtDialog;
import net.belrazo.podtrapper.ui.widgets.PtTextField;

public abstract class ChoiceDialog extends PtDialog {

  private PtCheckBox dontAskAgainCheck;
  private String[] choices;
  private int[] values;
  private String message;
  private boolean showDontAskAgain = false;

  public ChoiceDialog(Context parent, String message, String[] choices, int[] values, boolean showDontAskAgain) {
    super(parent);
    this.choices = choices;
    this.values = values;
    this.message = message;
    this.showDontAskAgain = showDontAskAgain;
  }

  protected void onCreate(Bundle b) {
    super.onCreate(b);
    add(new PtTextField(context, message));
    if (showDontAskAgain) {
      // The checkbox is built here but added after the buttons, so it comes below them.
      dontAskAgainCheck = new PtCheckBox(context, "Don't show next time", false);
    }
    int numChoices = choices.length;
    // values may be null or shorter than choices, and any choice without a value reports 0.
    int valsLen = values == null ? 0 : values.length;
    for (int i = 0; i < numChoices; i++) {
      final String choice = choices[i];
      final int value = i < valsLen ? values[i] : 0;
      PtButton button = new PtButton(context, choices[i]) {
        protected final void onClick(PtButton button) {
          super.onClick(button);
          // Dismisses before the callback. With no checkbox, dontAskAgain is always false.
          ChoiceDialog.this.dismiss();
          onChoiceMade(choice,
                value, dontAskAgainCheck == null ? false : dontAskAgainCheck.getChecked());
        }
      };
      add(button);
    }
    if (dontAskAgainCheck != null) {
      add(dontAskAgainCheck);
    }
  }

  protected abstract void onChoiceMade(String choice, int value, boolean dontAskAgain);
}
