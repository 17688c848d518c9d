/*
 * The progress dialog for BetterForegroundRunner: a message label, a progress bar and a Cancel
 * button that calls the runner's cancel.
 */
package net.belrazo.podtrapper.ui.foreground;

import android.content.Context;
import android.os.Bundle;

import net.belrazo.podtrapper.ui.widgets.PtDialog;
import net.belrazo.podtrapper.ui.widgets.PtLabelField;
import net.belrazo.podtrapper.ui.widgets.PtProgressBar;

final class ForeDialog extends PtDialog {

  PtLabelField label;
  PtProgressBar gauge;
  BgRunnerCancelButtonField button;

  BetterForegroundRunner runner;
  String currentMessage = "No message yet";

  public ForeDialog(Context ctxt, String msg, BetterForegroundRunner fr) {
    super(ctxt);
    currentMessage = msg;
    
    runner = fr;
    label = new PtLabelField(ctxt, currentMessage);
    gauge = new PtProgressBar(ctxt);
    button = new BgRunnerCancelButtonField(ctxt, "Cancel", fr);
  }

  protected void onCreate(Bundle b) {
    // Children are added before the base onCreate runs, in the order label, bar, button.
    add(label);
    add(gauge);
    add(button);

    super.onCreate(b);
  }

  public void setContent(final String message, final int count, final int max) {
    label.setText(message);
    // Passes 0, the larger of max and count, and count to the bar, so the upper figure is never
    // below count.
    gauge.setProgress(0, Math.max(max, count), count);
  }

  void setButtonLabel(String l) {
    button.setLabel(l);
  }
}
