/*
 * Set of ints stored as keys of an int-to-int table that maps each value to itself, with the count
 * refreshed after each change.
 */
package net.belrazo.util;

import net.rim.device.api.util.IntIntHashtable;

public class IntSet {
    private IntIntHashtable hash = new IntIntHashtable();
    private int size = 0;

    
    public void addElement(int i) {
        hash.put(i,i);
        size = hash.size();
    }
    public boolean containsElement(int i) {
        return size == 0 ? false : hash.containsKey(i);
    }
    public void removeElement(int i) {
        hash.remove(i);
        size = hash.size();
    }
    public int size() {
        return size;
    }
}
