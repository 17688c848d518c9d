/*
 * Holds the static switches that KeyManager reads: volume keys are ignored by default and the
 * speakerphone key is handled. The constructor sets the inherited service field directly.
 */
package net.belrazo.podtrapper;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.rim.device.api.system.KeyListener;

public class KeyManagerOS extends KeyManager implements KeyListener {
	
	public static boolean IGNORE_VOLUME_KEYS = true;
	public static boolean IGNORE_SPEAKERPHONE = false;
	
	
	public KeyManagerOS(PodcatcherService service) {
		this.service = service;
	}

}
