/*
 * Draws one list row: a white title and a separator line on the row's last pixel line, with the
 * row height taken from the font.
 */
package net.belrazo.podtrapper.ui;

import net.rim.device.api.ui.Graphics;

public class OpmlItem extends EnhancedItemBase {
  protected String title;

  /**
   * The first item built sets this, so lineOffsetY is computed once and shared by all instances.
   */
  private static boolean initialized = false;
  private static int titleOffset = 10;
  private static int lineOffsetY = 0;

  public OpmlItem(Object o) {
    super(o);
    if (!initialized) {
      initialized = true;
      lineOffsetY = getRowHeight() - 1;
    }
  }

  public void draw(Graphics g, int y, int width, int index) {
    g.setColor(0xFFFFFF);
    g.setFont(fa);
    if (title != null) {
      g.drawText(title, 10, y + titleOffset);
    }

    // draw the separator line
    g.setColor(1585489);
    g.drawLine(0, y + lineOffsetY, width-1, y + lineOffsetY);


  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = null;
    this.title = title;
  }



  public int getRowHeight() {
    if (rowHeight == 0) {
      if (fa == null) {
        loadFonts();
      }
      // The height is the font height plus 20. A 16-pixel font gives 36, which puts the separator
      // at y + 35.
      rowHeight = fa.getHeight() + 20;
    }
    return rowHeight;
  }

}
