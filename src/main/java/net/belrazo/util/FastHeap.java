package net.belrazo.util;

/**
 * A heap that manages objects with associated weights, returning the object with
 * the largest weight. We like fast.
 *
 */
public class FastHeap {
    /**
     * Parallel arrays: objects[i] has weight weights[i], and the children of i sit at 2i+1 and
     * 2i+2.
     */
    protected Object[] objects;
    protected int[] weights;
    protected int size = 0;
    protected int maxSize = 0;

    public FastHeap(int capacity) throws IllegalArgumentException {
        // Capacity 0 is allowed, but every insert then throws.
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        objects = new Object[capacity];
        weights = new int[capacity];
        maxSize = capacity;
    }

    /**
     * Sift-up: the new entry moves up only past parents with strictly smaller weights.
     */
    public synchronized void insert(Object newObj, int newWeight)
            throws IllegalArgumentException {
        if (size >= maxSize) {
            throw new IllegalArgumentException(
                    "Overflowed capacity in Heap");
        }
        int k = size++;
        while (true) {
            if (k <= 0) {
                break;
            }
            // Example: index 5 has parent 2, and so does index 6.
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

    /**
     * Returns null when empty, which cannot be told apart from a stored null object.
     */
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
            // Clears the vacated slot so the heap keeps no reference to it.
            objects[size] = null;

            // By default, we go to the left, unless the right
            // child is at least as large as the left child
            int child = k * 2 + 1;

            while (child < size) {

                // Not a leaf
                int other = child + 1;
                if (other < size) {
                    // On equal weights the right child is taken.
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
}
