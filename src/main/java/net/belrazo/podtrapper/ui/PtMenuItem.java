/*
 * Base for menu entries holding display text, an ordinal and a priority. Subclasses supply the
 * action in run.
 */
package net.belrazo.podtrapper.ui;

public abstract class PtMenuItem {

  private String text;
  private int ordinal;
  private int priority;

  public PtMenuItem(String text, int ordinal, int priority) {
    this.text = text;
    this.ordinal = ordinal;
    this.priority = priority;
  }

  public String getText() {
    return text;
  }

  public int getOrdinal() {
    return ordinal;
  }

  public int getPriority() {
    return priority;
  }

  /**
   * Text is the only field that can change after construction.
   */
  public void setText(String text) {
    this.text = text;
  }

  public abstract void run();
}
