/*
 * Full-screen activity that shows video for PlayerManagerOS's current player. Once the service
 * connects, it registers itself through setVideoScreen. That call binds its MyVideoView to the
 * player and wakes the playback start waiting for it. On destroy it registers null, which ends
 * video playback. close() may be called from threads other than the UI thread, so it posts finish
 * to the UI thread.
 */
package net.belrazo.podtrapper.player;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.screens.BaseScreen;

public class VideoScreen extends BaseScreen 
{							 
	MyVideoView mVideoView;
	MediaController mController;
	PlayerManagerOS mPlayerManager;
	PodcatcherService mService;
		
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mVideoView = new MyVideoView(this);
        mController = new MediaController(this);
        mVideoView.setMediaController(mController);
        setContentView(mVideoView, 
        			   new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
									    ViewGroup.LayoutParams.FILL_PARENT));
        // Connects last, so mVideoView already exists when onServiceConnected hands this screen to
        // the manager, which binds the view to the player.
        super.connectToService();
    }

	void close() 
	{
		if (mPlayerManager != null)
		{
			mPlayerManager.log.log("VideoScreen.close");
		}
		// finish is posted to the UI thread, and any exception it throws is ignored.
		this.runOnUiThread(new Runnable()
		{

			public void run() 
			{
				try
				{
					finish();				
				}
				catch (Exception ignore)
				{					
				}
			}
		});		
	}

    /**
     * Called after the Podtrapper service is connected
     */
    protected void onServiceConnected(PodcatcherService service) 
    {
		mService = service;
		super.onServiceConnected(service);
		mPlayerManager = service.getPlayerManager();	
		// Registration binds the view to the current player and releases the wait in
		// playPlayableOsB.
		mPlayerManager.setVideoScreen(this);
	}

    /**
     * Called when the activity is about to be destroyed. 
     */
 	@Override
 	protected void onDestroy()
 	{
 		if (mPlayerManager != null)
 		{
 			mPlayerManager.log.log("VideoScreen.onDestroy");
 			// Passing null makes the manager close playback if the current media was video.
 			mPlayerManager.setVideoScreen(null);
 		}
         super.onDestroy();
 	}
 	
	@Override
	public void finish()
	{
		if (mPlayerManager != null)
		{
			mPlayerManager.log.log("VideoScreen.finish");
		}
		super.finish();
	}	

}
