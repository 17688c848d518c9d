/*
 * Widget provider variant that uses the compact layout; while playing it shows the paused
 * drawable, otherwise the playing drawable.
 */
package net.belrazo.podtrapper.widgets;

import net.belrazo.podtrapper.R;

public class PodTrapperWidgetProviderSmall extends PodTrapperWidgetProvider
{
  public int getLayout()
  {
    return R.layout.podtrapper_widget;
  }

  public int getPlayPauseImage(boolean playing)
  {
    return playing ? R.drawable.paused : R.drawable.playing;
  }
}
