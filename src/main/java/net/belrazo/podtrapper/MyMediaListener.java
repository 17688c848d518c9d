/*
 * Package-private class whose constructor takes a KeyManager and ignores it.
 */
package net.belrazo.podtrapper;

class MyMediaListener {

	public MyMediaListener(KeyManager keyManager){}
}
