/*
 * Menu entry labelled "Help / Support" that, when run, opens the help screen for the link given at
 * construction, using the stored context.
 */
package net.belrazo.podtrapper.ui;

import android.content.Context;

import net.belrazo.podtrapper.screens.HelpScreen;

public final class HelpMenuItem extends PtMenuItem {
    private String link;
    private Context context;
    
    public HelpMenuItem( Context context, String link ) {
        super( "Help / Support", 600, 600 );
        this.link = link;
        this.context = context;
    }

	@Override
	public final void run() {
	    context.startActivity(HelpScreen.createIntent(context, link));
	}
}
