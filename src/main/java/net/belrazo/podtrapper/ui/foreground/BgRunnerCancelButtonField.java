/*
 * A button whose click calls cancel on its BetterForegroundRunner in place of the base onClick
 * handling.
 */
package net.belrazo.podtrapper.ui.foreground;

import android.content.Context;

import net.belrazo.podtrapper.ui.widgets.PtButton;

class BgRunnerCancelButtonField extends PtButton {

  BetterForegroundRunner runner;

  BgRunnerCancelButtonField(Context ctxt, String label, BetterForegroundRunner runner) {
    super(ctxt, label);
    this.runner = runner;
  }

  protected void onClick(PtButton button) {
    runner.cancel();
  }
}
