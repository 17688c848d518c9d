package net.belrazo.util;

/**
 * Checked exception with an optional message and no extra state.
 */
public class NoMoreTransportsException extends Exception {
    public NoMoreTransportsException () {
    }
    public NoMoreTransportsException (String s) {
        super(s);
    }
}
