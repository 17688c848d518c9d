/*
 * Listens for hardware keys and maps them to player actions. Convenience keys 1 and 2 act on key
 * down. Volume keys act on key down unless IGNORE_VOLUME_KEYS is set. The speakerphone key (91)
 * records its press time on key down and acts on key up only if released within HOLDTHRESH.
 * doStuff picks the action configured in settings for the current context (foreground, holstered
 * or locked, or background), and reallyDoStuff carries it out. The switches live in KeyManagerOS,
 * and createInstance returns that subclass.
 */
package net.belrazo.podtrapper;

import android.view.KeyEvent;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.player.PlayerManager;
import net.belrazo.podtrapper.screens.MenuParentScreen;
import net.belrazo.util.DeviceUtil;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;

public class KeyManager implements KeyListener {
	public static String UNLOCK_CODE = "12";
	/**
	 * Compared with the difference between keyUp and keyDown time values; a shorter gap counts as
	 * a press.
	 */
	public static final int HOLDTHRESH = 500;
	protected PodcatcherService service;
	/**
	 * Press time of the last speakerphone key down; 0 when another key came after it.
	 */
	private int keyDown = 0;
	/**
	 * A second keyDown with the same time value is ignored and not consumed.
	 */
	private int lastDownTime = 0;
	
	public static KeyManagerOS createInstance(PodcatcherService service) {
		return new KeyManagerOS(service);
	}
	
	public boolean keyChar(char key, int status, int time){
		System.err.print("keyChar: ");System.err.println(key);
        return false;
	}
	
	public boolean onKeyDown(int keyCode, int time, int character,  boolean alt, boolean shift, KeyEvent e){
		return keyDown(keyCode, time);
	}
	
	public boolean onKeyUp(int keyCode, int time, int character, boolean alt, boolean shift, KeyEvent e){
		return keyUp(keyCode, time);
	}
	
	public boolean keyDown(int keycode, int time){
		if (time == lastDownTime) {
			return false;
		}
		lastDownTime = time;

		System.err.print("keyDown: ");System.err.print(keycode);System.err.print(',');System.err.println(time);
		int key = Keypad.key(keycode);
		switch (key) {
		case 1:		// convenience key 1
		case 2:		// convenience key 2
			return doStuff(key);
			
		// The volume keys are acted on only when IGNORE_VOLUME_KEYS is false.
		case 24:	// volume up
			if (KeyManagerOS.IGNORE_VOLUME_KEYS) {
				return false;
			}
			service.getPlayerManager().setVolume(1, true);
			return true;
		case 25:	// volume down
			if (KeyManagerOS.IGNORE_VOLUME_KEYS) {
				return false;
			}
			service.getPlayerManager().setVolume(-1, true);
			return true;
		case 91:	// speakerphone
			// The press is only recorded here and left unconsumed; the action comes in keyUp.
			keyDown = time;
			break;
		default:
			// Any other key clears the record, so keyUp then measures from 0.
			keyDown = 0;
		}

		return false;
	}

	public boolean keyUp(int keycode, int time){
		System.err.print("keyUp: ");System.err.println(keycode);
		int key = Keypad.key(keycode);
		switch (key) {
		case 91:	// speakerphone
			if (KeyManagerOS.IGNORE_SPEAKERPHONE) {
				break;
			}
			// Example: down at 1000 and up at 1300 is a gap of 300, so the action runs; up at 1600
			// is 600, so it is dropped.
			if ((time - keyDown) < HOLDTHRESH) {
				return doStuff(key);
			} else {
				keyDown = 0;
			}
			break;
		}
		return false;
	}
	
	public boolean keyRepeat(int keycode, int time){
		return false;
	}
	
	public boolean keyStatus(int keycode, int time){
		return false;
	}
	
	protected boolean doStuff(int key){
		// Foreground is checked first, so holster and lock state only matter in the background.
		if(XScreenManager.isForeground()){
			switch (key) {
				case 1:
					return reallyDoStuff(service.getSettings().getKbConv1Fg());
				case 2:
					return reallyDoStuff(service.getSettings().getKbConv2Fg());
				case 91:
					return reallyDoStuff(service.getSettings().getKbSpkFg());
			}
		}else if(DeviceInfo.isInHolster() || DeviceUtil.isLocked()){		// if in holster or locked...
			switch (key) {
				case 1:
					return reallyDoStuff(service.getSettings().getKbConv1Lock());
				case 2:
					return reallyDoStuff(service.getSettings().getKbConv2Lock());
				case 91:
					return reallyDoStuff(service.getSettings().getKbSpkLock());
			}
		}else{							// if not in holster, and not locked, but background
			switch (key) {
				case 1:
					return reallyDoStuff(service.getSettings().getKbConv1Bg());
				case 2:
					return reallyDoStuff(service.getSettings().getKbConv2Bg());
				case 91:
					return reallyDoStuff(service.getSettings().getKbSpkBg());
			}
		}
		return false;
	}
	/**
	 * Returns whether the key was consumed; unknown action codes return false. Play/pause and both
	 * play-next actions do nothing during a call. Seek actions report whatever doSeek returns.
	 */
	public boolean reallyDoStuff(int action){
		boolean consumed = false;
		switch (action) {
	        case 1:		// play/pause
	        	if (!service.getCentralizedListener().onCall()) {
	        		PlayerManager man = service.getPlayerManager();
	        		// Play/pause brings the app forward for a paused video, or always when the
	        		// setting asks for it.
	        		if ((man.currentIsVideo() && !man.isPlaying()) || service.getSettings().getPlayPauseBringToFront()) {
	        			XScreenManager.requestForeground();
	        		}
		            service.getPlayerManager().togglePause("GlobalKeyListener assigned keypress", false);
		            consumed = true;
	        	}
	            break;
	        case 11:	// pause
	            service.getPlayerManager().pause();
	            consumed = true;
	            break;
	        case 2:		// volume up
	        	service.getPlayerManager().log.log("Volume up from global key");
	            service.getPlayerManager().setVolume(1, true);
	            consumed = true;
	            break;
	        case 3:		// volume down
	            service.getPlayerManager().log.log("Volume down from global key");
	            service.getPlayerManager().setVolume(-1, true);
	            consumed = true;
	            break;
	        case 4:		// skip a little
	            service.getPlayerManager().log.log("Skip little from global key");
	            consumed = MenuParentScreen.doSeek(service, 1, null);
	            break;
	        case 6:		// rewind a little
	            service.getPlayerManager().log.log("Rw little from global key");
	            consumed = MenuParentScreen.doSeek(service, -1, null);
	            break;
	        case 5:		// skip lots
	            service.getPlayerManager().log.log("Skip lots from global key");
	            consumed =	MenuParentScreen.doSeek(service, 2, null);
	            break;
	        case 7:		// rewind lots
	            service.getPlayerManager().log.log("Rw lots from global key");
	            consumed =  MenuParentScreen.doSeek(service, -2, null);
	            break;
	        case 16685586:	// skip to end
	            service.getPlayerManager().log.log("Skip end from global key");
	            consumed = MenuParentScreen.doSeek(service, 3, null);
	            break;
	        case 16685585:	// play next
	        	if (!service.getCentralizedListener().onCall()) {
		            service.getPlayerManager().playNext();
		            consumed = true;
	        	}
	            break;
	        case 16685584:	// play next and delete
	        	if (!service.getCentralizedListener().onCall()) {
		            service.getPlayerManager().playNextDelete();
		            consumed = true;
	        	}
	            break;
		};
		return consumed;
	}
}
