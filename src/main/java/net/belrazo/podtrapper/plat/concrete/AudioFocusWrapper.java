/*
 * Connects the app's own MyOnAudioFocusChangeListener to AudioManager's audio focus calls. A
 * static initializer makes the class fail to load when AudioManager has no abandonAudioFocus
 * method, so calling checkAvailable first tells a caller whether the API exists. Each app listener
 * gets one FocusWrapper, cached on the listener itself, so requestAudioFocus and abandonAudioFocus
 * hand the platform the same listener object.
 */
package net.belrazo.podtrapper.plat.concrete;

import android.media.AudioManager;

import java.lang.reflect.Method;

public class AudioFocusWrapper {
	
	static {
		// Check whether the audio focus API is available, otherwise fail loading this class.
		try {
			Method[] methods = AudioManager.class.getMethods();
			boolean foundMethod = false;
			for (int i = 0; i < methods.length; i++) {
				if ("abandonAudioFocus".equals(methods[i].getName())) {
					foundMethod = true;
					break;
				}
			}
			if (!foundMethod) {
				throw new RuntimeException("Method not found");
			}
		} catch (Exception ex) {
			// Any failure, including the not-found case, surfaces as an exception from class
			// initialization.
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Has no body; calling it forces the class to load and so runs the static check.
	 */
	public static void checkAvailable() {}
	
	@SuppressWarnings("deprecation")
	public static int abandonAudioFocus(AudioManager audiomanager, MyOnAudioFocusChangeListener listener) {
		return audiomanager.abandonAudioFocus(wrapMyListener(listener));
	}

	@SuppressWarnings("deprecation")
	public static int requestAudioFocus (AudioManager audiomanager,
			MyOnAudioFocusChangeListener listener,
			 int streamType, int focusTransientOrDuckOrGain) {
		return audiomanager.requestAudioFocus(wrapMyListener(listener), streamType, focusTransientOrDuckOrGain);
	}
	
	private static class FocusWrapper implements AudioManager.OnAudioFocusChangeListener {
		
		public FocusWrapper(MyOnAudioFocusChangeListener wrap) {
			this.listener = wrap;
		}
		
		private MyOnAudioFocusChangeListener listener;
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			listener.onAudioFocusChange(focusChange);
		}
		
	}
	
	/**
	 * Reuses the wrapper stored on the listener by an earlier call; otherwise builds one and
	 * stores it back, so later calls find it.
	 */
	private static FocusWrapper wrapMyListener(MyOnAudioFocusChangeListener listener) {
		FocusWrapper wrapper;
		
		Object ex = listener.getRealListener();
		if (ex instanceof FocusWrapper) {
			wrapper = (FocusWrapper)ex;
		} else {
			wrapper = new FocusWrapper(listener);
			listener.setRealListener(wrapper);
		}
		return wrapper;
	}
	
}
