/*
 * Widget provider variant that uses the large widget layout and shows a pause image while playing
 * and a play image otherwise.
 */
package net.belrazo.podtrapper.widgets;

import net.belrazo.podtrapper.R;

public class PodTrapperWidgetProviderLarge extends PodTrapperWidgetProvider
{
  public int getLayout()
  {
    return R.layout.podtrapper_widget_large;
  }

  public int getPlayPauseImage(boolean playing)
  {
    return playing ? R.drawable.pause : R.drawable.play;
  }
}
