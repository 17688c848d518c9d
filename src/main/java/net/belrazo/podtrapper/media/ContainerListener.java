/*
 * Single callback implementers receive when a container's contents change.
 */
package net.belrazo.podtrapper.media;

public interface ContainerListener {
	public void containerContentChanged();
}
