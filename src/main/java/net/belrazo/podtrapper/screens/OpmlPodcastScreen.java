/*
 * Shows one OPML podcast from the intent extra as a detail page, with a Subscribe button above a
 * rich text block. The text holds the title, the description, the feed URL and, when present, the
 * info URL. The button and the menu item both call doSub, which hands the feed URL to
 * Podcast.addMany along with the service received on connection.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.podtrapper.ui.widgets.PtRichTextField;
import net.belrazo.podtrapper.ui.widgets.RichTextBuilder;
import net.belrazo.podtrapper.xml.opml.OpmlReaderSAX;

public class OpmlPodcastScreen extends LinearPtScreen
{
	/* -- button for subscription --  */
    PtButton subscribe;

	private PodcatcherService service;
    PtRichTextField info;
	private OpmlReaderSAX.OpmlPodcast podcast;
    /**
     * Menu version of the subscribe button, so subscribing also works from the menu.
     */
    private MyMenuItem subscribeItem = new MyMenuItem("Subscribe", (short) 100, 1) {
        public void myRun() { 
            doSub();
        }}; 
	
    
    public static Intent createIntent(Context context, OpmlReaderSAX.OpmlPodcast podcast) {
		Intent i = new Intent().setClass(context, OpmlPodcastScreen.class);
		i.putExtra("opodcast", podcast);
    	return i;
    }
    
    @Override
    protected void onCreate(Bundle b) {
    	
		super.onCreate(b);
		
		// Every text line built below reads this podcast, so it must be loaded before the builder
		// runs.
		podcast = (OpmlReaderSAX.OpmlPodcast)getIntent().getParcelableExtra("opodcast");
		
        /* make a button */
        this.subscribe = new PtButton(this, "Subscribe") {
        	protected void onClick(PtButton button) {
                doSub();
            }};
        
        addField(subscribe);
                
        /* --  use the info from the OpmlPodcast object -- */
        this.info = new PtRichTextField( this );
        RichTextBuilder builder = new RichTextBuilder();
        
        /* --  title as a header  -- */
        builder.addText( podcast.getTitle(), 2 );
        builder.addNewline(2);
        builder.addText( podcast.getDesc(), 0 );
        builder.addNewline(2);
        
        /* -- "Feed URL:" label followed by the url -- */
        builder.addText( "Feed URL: ", 2 ); 
        builder.addText( podcast.getFeedUrl(), 0 );
        
        /* optional info url of the podcast */
        String htmlUrl = podcast.getUrl();
        
        // The spacing newline is added even when there is no info URL; only the label and the URL
        // depend on it.
        builder.addNewline(2);
        if( htmlUrl != null ) {
            builder.addText("Info URL: ",2 ); 
            builder.addText( htmlUrl, 0 ); 
        }
        
        // The builder fills the field first. Because it is added after the button, the text
        // appears below the subscribe button.
        builder.fillRichTextField( this.info );
        addField( this.info );        
    }

    
    @Override
    protected void onCreateMenu(PtMenu menu)
    {
    	super.onCreateMenu(menu);
    	menu.add(subscribeItem);
    	menu.add(new HelpMenuItem(this, "opml_viewer"));
    }

    
    @Override
    protected void onContextMenu(Object o, PtMenu menu)
    {
    	super.onContextMenu(o, menu);
    }

    
    public void doSub()
    {
        /* pop the feed url onto a vector */
        String  feedURL = this.podcast.getFeedUrl();
        // addMany takes a vector of feed URLs, so the single URL is wrapped as a one-element list.
        Vector  vec = new Vector();
        vec.addElement( feedURL );
        
		Podcast.addMany( this, this.service, vec );
    }
 
    
    @Override
    protected void onServiceConnected(PodcatcherService service) {
    	// Stored before super runs, so doSub has the service once the connection is made.
    	this.service = service;

    	super.onServiceConnected(service);
    	
    }
}
