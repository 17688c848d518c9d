/*
 * Empty Persistable class, so instances may be put in the device's persistent store; it holds no
 * data.
 */
package net.belrazo.podtrapper;

import net.rim.device.api.util.Persistable;

public class PodTrapperDummyObj implements Persistable {

	public PodTrapperDummyObj() {
	}
}
