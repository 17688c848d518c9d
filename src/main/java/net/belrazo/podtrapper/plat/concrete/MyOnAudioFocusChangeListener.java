package net.belrazo.podtrapper.plat.concrete;

/**
 * Audio focus listener that does not name the platform's listener interface, so classes holding
 * one still load where the audio focus API is missing. AudioFocusWrapper builds the platform
 * listener and keeps it here, so request and abandon hand the same object to AudioManager.
 */
public abstract class MyOnAudioFocusChangeListener {
	private volatile Object realListener;

	/**
	 * Receives the focus change codes of AudioManager (AUDIOFOCUS_GAIN, AUDIOFOCUS_LOSS, ...).
	 */
	public abstract void onAudioFocusChange(int focusChange);

	/**
	 * The platform listener that forwards to this one, or null before the first focus request.
	 */
	public Object getRealListener() {
		return realListener;
	}

	public void setRealListener(Object realListener) {
		this.realListener = realListener;
	}
}
