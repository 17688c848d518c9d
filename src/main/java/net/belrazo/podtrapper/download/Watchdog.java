/*
 * Declares an empty public class with no fields or methods.
 */
package net.belrazo.podtrapper.download;

public class Watchdog {
}
