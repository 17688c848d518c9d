/*
 * Builds the playback options form once the podcatcher service connects, seeding every widget from
 * SettingsManager, and writes the values back in save, which the base class calls when the screen
 * pauses. Most values are copied straight across. The media-player visibility flag is the
 * exception: changing it also re-marks downloaded episodes, so that work is posted to the event
 * thread and run as a progress task over all podcasts. Each save ends by asking the download queue
 * to recheck its current download.
 */
package net.belrazo.podtrapper.screens.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

import net.belrazo.podtrapper.SettingsManager;
import net.belrazo.podtrapper.app.ContextRunnable;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.ui.EnumFieldObject;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.YesNoField;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.podtrapper.ui.foreground.OperationInterruptedException;
import net.belrazo.podtrapper.ui.foreground.UpdatingTask;
import net.belrazo.podtrapper.ui.widgets.EnumField;
import net.belrazo.xui.XScreenManager;

public class PlaybackSettingsScreen extends SettingsScreen
{
    SettingsManager settings;
    YesNoField pauseVidOnHide;
    EnumField rewindAfterUnpause;
    EnumField autoStop;
    YesNoField showInMediaPlayer;
    YesNoField btCompensation;
    EnumField continuousOutputSetting;
    
    YesNoField autoResume, ignoreAudioFocus, sleepTimerSingleFile, bufferedPlayback, preventAutoLockWhilePlaying;
    
    /**
     * Named values for the continuous output setting; the options built below use the same
     * literals 0, 1 and 2.
     */
    public static final int CONTINOUS_OUTPUT_OFF=0;
    public static final int CONTINOUS_OUTPUT_IF_WRONG=1;
    public static final int CONTINOUS_OUTPUT_ON=2;

    /**
     * Set first thing in onServiceConnected, and read later by save and by its background
     * visibility task.
     */
    private PodcatcherService service;

    @Override
    public void onCreate(Bundle b) 
    {
        super.onCreate(b);
        setTitle("Playback Settings");
        // Fields are built only in onServiceConnected, because their starting values come from the
        // service's settings.
        connectToService();
    }

    @Override
    protected void onServiceConnected(PodcatcherService service)
    {
    	this.service = service;
        super.onServiceConnected(service);
        settings=service.getSettings();
        // Values are milliseconds of pause, e.g. 45 Minutes is 45*60*1000 = 2,700,000. Never
        // stores Integer.MAX_VALUE, which is larger than every other entry, and 24 hours is
        // 86,400,000, still within int range.
        EnumFieldObject[] autoStopTimes=
                {
                    new EnumFieldObject("Never", Integer.MAX_VALUE),
                    new EnumFieldObject("5 Minutes", 5*60*1000),
                    new EnumFieldObject("10 Minutes", 10*60*1000),
                    new EnumFieldObject("15 Minutes", 15*60*1000),
                    new EnumFieldObject("30 Minutes", 30*60*1000),
                    new EnumFieldObject("45 Minutes", 45*60*1000),
                    new EnumFieldObject("1 hour", 60*60*1000),
                    new EnumFieldObject("2 hours", 120*60*1000),
                    new EnumFieldObject("8 hours", 480*60*1000),
                    new EnumFieldObject("24 hours", 24*60*60*1000),
                };        
        // The stored auto-stop time is passed in as the field's starting value; the other fields
        // below follow the same pattern.
        autoStop=EnumField.build(this, "Auto Stop when Paused for: ", autoStopTimes, settings.getAutoStopTime());
        addField(autoStop);

        autoResume=new YesNoField(this, "Auto Resume when Interrupted: ", settings.getAutoResume());
        addField(autoResume);

        ignoreAudioFocus=new YesNoField(this, "Ignore brief interruptions: ", settings.getIgnoreAudioFocus());
        addField(ignoreAudioFocus);

        sleepTimerSingleFile=new YesNoField(this, "Stop sleep timer before next episode: ", settings.getSleepTimerSingleFile());
        addField(sleepTimerSingleFile);
        
        showInMediaPlayer=new YesNoField(this, "Show files in Media Player: ", settings.showFilesInMediaPlayer());
        addField(showInMediaPlayer);

        pauseVidOnHide=new YesNoField(this, "Pause videos when not displayed: ", settings.getPauseVidOnHide());

        bufferedPlayback=new YesNoField(this, "Buffer Playback: ", settings.getBufferPlayback());
        addField(bufferedPlayback);
        
        btCompensation=new YesNoField(this, "Bluetooth Control Help: ", settings.getBluetoothCompensation());
        addField(btCompensation);
        
        // Values are seconds, e.g. 2 min stores 120, and the No choice stores 0.
        EnumFieldObject[] rewindAfterUnpauseTimes=
            {
                new EnumFieldObject("No", 0),
                new EnumFieldObject("3 sec", 3),
                new EnumFieldObject("5 sec", 5),
                new EnumFieldObject("10 sec", 10),
                new EnumFieldObject("15 sec", 15),
                new EnumFieldObject("30 sec", 30),
                new EnumFieldObject("1 min", 60),
                new EnumFieldObject("2 min", 120),
                new EnumFieldObject("5 min", 300),
                new EnumFieldObject("10 min", 600),
            };
        rewindAfterUnpause=EnumField.build(this, "Rewind After Unpausing: ", rewindAfterUnpauseTimes, settings.getUnpauseSeek());
        addField(rewindAfterUnpause);

        EnumFieldObject[] continousOutputModes=new EnumFieldObject[] {
            new EnumFieldObject("No", 0),
            new EnumFieldObject("If Needed", 1),
            new EnumFieldObject("Always", 2),
        };
        
        continuousOutputSetting=EnumField.build(this, "Keep setting output mode: ", continousOutputModes, settings.getContinuousOutputMode());
        addField(continuousOutputSetting);
    }

	@Override
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(new HelpMenuItem(this, "playbacksettings"));
	}

    @Override
    public String save()
    {
        // Enum fields hand back the numeric value of the chosen option, so the settings receive
        // milliseconds, a mode number and seconds respectively.
        settings.setAutoStopTime((autoStop.getValue()));
        settings.setContinuousOutputMode((continuousOutputSetting.getValue()));

        settings.setUnpauseSeek(rewindAfterUnpause.getValue());
        
		settings.setPauseVidOnHide(pauseVidOnHide.getBoolValue());
        settings.setBufferPlayback(bufferedPlayback.getBoolValue());
        
        settings.setBluetoothCompensation(btCompensation.getBoolValue());
        
        settings.setAutoResume(autoResume.getBoolValue());
        
        settings.setIgnoreAudioFocus(ignoreAudioFocus.getBoolValue());
        settings.setSleepTimerSingleFile(sleepTimerSingleFile.getBoolValue());

        // The flag is compared with the stored value before it is written, otherwise the change
        // could never be detected; an unchanged flag skips the whole episode pass.
        boolean showInBbMp=showInMediaPlayer.getBoolValue();
        if (showInBbMp!=settings.showFilesInMediaPlayer()) {
            settings.setShowFilesInMediaPlayer(showInBbMp);
            // The task is posted through XScreenManager with the service as context, since save
            // runs while this screen is pausing.
            ContextRunnable cr=new ContextRunnable() {
                public void run(Context c) {
                    BetterForegroundRunner runner=new BetterForegroundRunner(c, "Toggling native player visibility...", null, null, 
                            new UpdatingTask() {
                        @Override
                        public void realRun()
                            {
                            // Visibility is switched on the service first. Then episodes are
                            // re-marked one podcast at a time, with progress reported as podcast i
                            // of the total.
                            PlaybackSettingsScreen.this.service.setMediaPlayerVisible(showInBbMp);
                            Vector v=PlaybackSettingsScreen.this.service.getPodcastManager().getPodcasts();
                            for (int i=0; i<v.size(); i++) {

                                // An interrupt request from the progress dialog is swallowed, so
                                // the pass keeps going to the last podcast.
                                try { updateProgress("Toggling native player visibility...", i, v.size()); }
                                catch (OperationInterruptedException e) { }

                                Podcast p=(Podcast)v.elementAt(i);
                                Vector eps=p.getEpisodes();                    
                                for (int j=0; j<eps.size(); j++) {
                                    Episode e=(Episode)eps.elementAt(j);
                                    // Only episodes that are not playing and have finished
                                    // downloading are re-marked; an exception from one episode is
                                    // ignored so the rest still get updated.
                                    if (!e.isPlaying()) {
                                        if (e.isDownloadComplete()) {
                                            try { e.setMediaMode(showInBbMp); }
                                            catch (Exception e1) { }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    );
                    runner.start();
                  }
                 };
                 XScreenManager.runLaterInEventThread(service, cr);
        }
        // Rechecked on every save, whether or not anything changed.
        service.getDownloadQueue().checkCurrentDownload(true);

        // Returning null means the base class shows no alert after the pause.
        return null;
        }
    
    /** Creates an intent that opens this screen. */
   public static Intent createIntent(Context context) {
       return new Intent().setClass(context, PlaybackSettingsScreen.class);
   }
}
