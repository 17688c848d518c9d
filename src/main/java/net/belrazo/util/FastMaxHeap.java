/*
 * Max-heap of objects keyed by int weights, kept as a binary tree in two parallel arrays where
 * index k has children at 2k+1 and 2k+2. insert sifts a new entry up past smaller parents, extract
 * takes the root and sifts the last entry down, and remove rebuilds the heap by reinserting all
 * entries but one. Capacity is fixed at construction and every public method synchronizes on the
 * heap.
 */
package net.belrazo.util;

import java.lang.ref.WeakReference;

public class FastMaxHeap {
    protected Object[] objects;
    protected int[] weights;
    protected int size = 0;
    protected int maxSize = 0;

    public FastMaxHeap(int capacity) throws IllegalArgumentException {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        objects = new Object[capacity];
        weights = new int[capacity];
        maxSize = capacity;
    }

    public synchronized void insert(Object newObj, int newWeight)
            throws IllegalArgumentException {
        if (size >= maxSize) {
            throw new IllegalArgumentException(
                    "Overflowed capacity in Heap");
        }
        // An equal weight does not move up. For example, inserting 5, 9, 7 gives [9,5,7]: 9
        // displaces 5 at the root, and 7 stays at index 2 under 9.
        int k = size++;
        while (true) {
            if (k <= 0) {
                break;
            }
            int parentIdx = (k - 1) >> 1;
            int parent = weights[parentIdx];
            if (newWeight > parent) {
                objects[k] = objects[parentIdx];
                weights[k] = weights[parentIdx];
                k = parentIdx;
            } else {
                break;
            }
        }
        objects[k] = newObj;
        weights[k] = newWeight;
    }

    public synchronized Object extract() {
        Object obj;

        if (size < 1) {
            return null;
        } else {
            int k = 0;

            // The root holds the largest weight
            obj = objects[k];

            // Now we have to reposition all others, bubbling down
            // the heap from the last to the top and positioning it on
            // the correct level

            // Take last
            size -= 1;
            Object last = objects[size];
            int lastWeight = weights[size];
            objects[size] = null;

            // By default, we go to the left, unless the right
            // child is at least as large as the left child
            int child = k * 2 + 1;

            // Moves the larger child up while it beats the last entry, taking the right child on a
            // tie. Continuing [9,5,7], extract returns 9, takes 7 as last with size 2, finds child
            // 5 not larger and leaves [7,5].
            while (child < size) {

                // Not a leaf
                int other = child + 1;
                if (other < size) {
                    if (weights[child] <= weights[other]) {
                        child = other;
                    }
                }

                if (lastWeight >= weights[child]) {
                    break;
                }

                objects[k] = objects[child];
                weights[k] = weights[child];

                // Now look at new branch
                k = child;
                child = k * 2 + 1;
            }

            // Put the last in the right place
            objects[k] = last;
            weights[k] = lastWeight;
        }
        return obj;
    }

    /**
     * returns the weight of the top of the heap or -1 if empty
     */
    public synchronized int peekWeight() {
        return size > 0 ? weights[0] : -1;
    }
    
    public synchronized Object peek() {
        return size > 0 ? objects[0] : null;
    }

    public synchronized int size() {
        return size;
    }
    
    public synchronized void clear() {
        for (int i = 0; i < size; i++) {
            objects[i] = null;
            weights[i] = 0;
        }
        size = 0;
    }
    
    private WeakReference copyOAr, copyIAr;
    
    /**
     * Finds the first entry equal to o, copies both arrays aside, then reinserts every other entry
     * into the emptied heap, a full rebuild per call.
     */
    public synchronized boolean remove(Object o) {
        if (o == null || size == 0) {
            return false;
        }
        int idx = -1;
        for (int i = 0; i < size; i++) {
            if (o.equals(objects[i])) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            Object[] oldO = null;
            // Scratch arrays come from the weak references when those are set and still alive;
            // otherwise new arrays of maxSize are allocated.
            if (copyOAr != null) {
                oldO = (Object[])copyOAr.get();
            }
            if (oldO == null) {
                oldO = new Object[maxSize];
            }
            int[] oldI = null;
            if (copyIAr != null) {
               oldI = (int[])copyIAr.get();
            }
            if (oldI == null) {
                oldI = new int[maxSize];
            }

            System.arraycopy(objects, 0, oldO, 0, size);
            System.arraycopy(weights, 0, oldI, 0, size);
            
            // Object slots are cleared before reinserting, while weights are simply overwritten by
            // insert.
            for (int i = 0; i < size; i++) {
                objects[i] = null;
            }

            int oSize = size;
            size = 0;
            for (int i  = 0; i < oSize; i++) {
                if (i == idx) {
                    // nothing
                } else {
                    insert(oldO[i], oldI[i]);
                }
            }
            
            return true;
        } else {
            return false;
        }
    }
}
