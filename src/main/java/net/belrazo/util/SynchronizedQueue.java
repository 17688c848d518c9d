package net.belrazo.util;

import java.util.Vector;

import net.belrazo.podtrapper.plat.concrete.ConcretePlatform;
import net.rim.device.api.util.Comparator;

/**
 * Circular buffer guarded by mutex. The live items are size slots starting at start and wrapping
 * at capacity, and end equals (start + size) mod capacity. Capacity doubles up to maxSize. After
 * that, push and unshift evict an item from the opposite end.
 */
public class SynchronizedQueue {
  
  
  
  
  private static final int STARTING_CAPACITY = 20;
  private static final int ULTIMATE_MAX_SIZE = 100000;
  
  
  private int size = 0;
  private int capacity = STARTING_CAPACITY;
  private int maxSize = ULTIMATE_MAX_SIZE;
  private int start = 0;
  private int end = 0; // points at the first "empty" element after the last element in the queue
  Object[] objects;
  private Object mutex = new Object();

  public SynchronizedQueue() {
    objects = new Object[capacity];
  }

  /**
   * A maxSize of zero or less means ULTIMATE_MAX_SIZE. A limit below STARTING_CAPACITY becomes the
   * initial capacity, so the array never exceeds maxSize.
   */
  public SynchronizedQueue(final int maxSize) {

    if (maxSize <= 0) {
      this.maxSize = ULTIMATE_MAX_SIZE;
    } else {
      this.maxSize = maxSize;
    }
    
    if (this.maxSize < capacity) {
      objects = new Object[this.maxSize];
      capacity = this.maxSize;
    }
    
    objects = new Object[capacity];
  }

  /**
   * This is the lock every synchronized method uses, so callers can hold it across several calls.
   */
  public Object getMonitor() {
    return mutex;
  }
  
  private void increaseSize() {
    // grow at the rate of 2^N until at max size
    ensureCapacity(capacity * 2);
  }

  /**
   * Clamps to maxSize and copies the items in queue order from index 0, so start resets to 0 and
   * end to size. With maxSize 50, capacity grows 20, 40, 50.
   */
  public void ensureCapacity(int newCapacity) {
    
    synchronized (mutex) {
      
      if ( newCapacity > maxSize) {
        newCapacity = maxSize;
      }

      Object[] newArray = new Object[newCapacity];
      
      int idx = start;
      for ( int i=0; i < size; i++) {
        newArray[i] = objects[idx];
        idx++;
        if (idx >= capacity) {
          idx = 0;
        }
      }
      
      capacity = newCapacity;
      
      objects = null;
      
      objects = newArray;
      
      start = 0;
      end = size;
      
    }
    
  }

  /** Pushes a new item onto the end of the queue and will automatically 
   * remove the first item from the queue if the queue is full
   */
  public void push(Object o) {
    
    synchronized (mutex) {
      
      // Grow only while below maxSize. Once size reaches maxSize the array is full, and the write
      // below lands on the oldest item.
      if ( size == capacity && size < maxSize) {
        increaseSize();
      }

      objects[end] = null;
      objects[end] = o;
      
      end = ( ++end >= capacity ? 0 : end );
    
      // At maxSize end equalled start, so the new item overwrote the head, and advancing start
      // drops it. For example, with capacity 3 and start = end = 0, the write goes to slot 0 and
      // both end and start become 1.
      if ( size < maxSize) {
        size++;
      } else {
        // move the start up one
        start = ( ++start >= capacity ? 0 : start );
      }
      
    }
    
  }
  
  /** Pushes a new item onto the start of the queue and will automatically 
   * remove the last item from the queue if the queue is full
   */
  public void unshift(Object o) {
    synchronized (mutex) {
      if ( size == capacity && size < maxSize) {
        increaseSize();
      }
      // Step back before writing, because start points at the first item, not a free slot. When
      // full, this slot holds the newest item, which gets overwritten.
      start = ( --start < 0 ? capacity -1 : start );
      objects[start] = null;
      objects[start] = o;

      if ( size < maxSize) {
        size++;
      } else {
        // move the end back one
        end =  (--end < 0 ? capacity -1 : end );
      }
      
    }
    
  }

  /** Returns the object at the 'start' of the list or Null if the list is 
   * empty.
   */
  public Object shift() {

    Object temp;
    synchronized (mutex) {
      
      if (size > 0) {
        temp = objects[start];
        // Clearing the slot drops the queue's reference to the removed item.
        objects[start] = null;
        start = ( ++start >= capacity ? 0 : start );

        size--;

      } else {
        temp = null;
      }
    }
    
    return temp;
  }
  
  /** Returns the object at the 'end' of the list or Null if the list is 
   * empty.
   */
  public Object pop() {
    Object temp;
    synchronized (mutex) {
      if (size > 0) {
        // end points past the last item, so it moves back before the read.
        end = ( --end < 0 ? capacity -1 : end ); 

        size--;
        temp = objects[end];
        objects[end] = null;
      } else {
        temp = null;
      }
    }
    return temp;
  }
  
  /** returns the value at the 'head' of the queue 
   * without removing it from the queue.
   */
  public Object peek() {
    synchronized (mutex) {
      if (size > 0 ) {
        return objects[start];
      } else {
        return null;
      }
    }
  }

  /** returns the value at the 'tail' of the queue 
   * without removing it from the queue.
   */
  public Object peekEnd() {
    synchronized (mutex) {
      if (size > 0 ) {
        // The last item sits just before end, wrapping to capacity - 1 when end is 0.
        return objects[((end - 1) < 0 ? capacity -1 : (end-1) ) ];
      } else {
        return null;
      }
    }
  }
  
  public int size() {
    synchronized (mutex) {
      return size;
    }
  }
  
  /* removes all objects from the queue */
  public void empty() {
    synchronized (mutex) {

      // Clears every slot, not just the live ones. Capacity is kept.
      for ( int i=0; i < capacity; i++) {
        objects[i] = null;
      }

      size = 0;
      start = 0;
      end = 0;
    }
  }
  
  /**
   * Same walk as getAll, but without taking the monitor.
   */
  public Vector getAllAsync() {
    Vector v = new Vector(size);
    int idx = start;
    for ( int i=0; i < size; i++) {
      v.addElement(objects[idx]);
      idx++;
      if (idx >= capacity) {
        idx = 0;
      }
    }
    
    return v;
  }
  
  public Vector getAll() {
    Vector v = new Vector(size);
    getAll(v);
    return v;
  }

  /**
   * Appends in head-to-tail order and keeps whatever v already held.
   */
  public void getAll(final Vector v) {
    synchronized (mutex) {

      int idx = start;
      for ( int i=0; i < size; i++) {
        v.addElement(objects[idx]);
        idx++;
        if (idx >= capacity) {
          idx = 0;
        }
      }

    }
  }
  
  /** this function assumes no boundary conditions are violated... 
   * returns null if the index is past the end of the queue */
  public Object elementAt(final int i) {
    Object o;
    synchronized (mutex) {
      if (i >= size) {
        o = null;
      } else {
        // Wraps at most once, which holds while i is below size.
        int idx = start + i;
        if (idx >= capacity) {
          o = objects[idx -capacity];
        } else {
          o = objects[idx];
        }
      }
    }
    return o;
  }

  /** copies the queue contents into the array - does not remove them from the queue. */
  public void fillArray(final Object[] array) {
    synchronized (mutex) {
      int idx = start;
      for ( int i=0; i < size; i++) {
        array[i] = objects[idx];
        idx++;
        if (idx >= capacity) {
          idx = 0;
        }
      }

    }
  }

  /**
   * getItem returns null for a null argument, so hasItem(null) is false.
   */
  public boolean hasItem(Object o) {
    return (getItem(o) != null );
  }

  public int indexOf(Object o) {
    synchronized (mutex) {

      // null is matched by identity and other values by equals. The result counts from the head,
      // not from the array start.
      if (o == null) {
        int idx = start;
        for (int i=0; i < size; i++) { 
          if ( objects[idx] == null ) {
            return i;
          }
          idx++;
          if (idx >= capacity) {
            idx = 0;
          }
        }
      } else {
        int idx = start;
        for (int i=0; i < size; i++) { 
          if (o.equals(objects[idx]) ) {
            return i;
          }
          idx++;
          if (idx >= capacity) {
            idx = 0;
          }          
        }
      }
    }
    return -1;
  }

  /** if returns the object if it is found, otherwise returns null if
   * the queue does not contain the object.
   */
  public Object getItem(Object o) {
    synchronized (mutex) {

      if (o != null ) {
        int idx = start;
        for (int i=0; i< size; i++) {
          if (o.equals(objects[idx]) ) {
            return objects[idx];
          }
          
          idx++;
          if (idx >= capacity) {
            idx = 0;
          }

        }
      }
      
    }
    return null;
  }
  

  public void sort(Comparator c) {
    synchronized (mutex) {
      // this is not very efficient, a faster implementation would be to use
      // the array inside the list and not have to copy to an array for sorting
      int mySize = size;
      Object[] array = new Object[mySize];
      fillArray(array);
      empty();
      
      ConcretePlatform.arraySort(array, c);
      for ( int i=0; i < mySize; i++) {
        push(array[i]);
      }
    }
  }

  /**
   * An index at or past size appends, and zero prepends. Otherwise the queue is rebuilt with o
   * before the item at index. When already at maxSize, the extra push drops the head.
   */
  public void insertItem(Object o, int index) {
    synchronized (mutex) {
      if ( index >= size) {
        push(o);
      } else if ( index == 0) {
        unshift(o);
      } else {
        int mySize = size;
        Object[] array = new Object[mySize];
        fillArray(array);
        empty();
        for ( int i=0; i < mySize; i++) {
          if (i == index) {
            push(o);
          }
          push(array[i]);
        }
      }
    }
  }
  
  public int removeItem(Object o) {
    int numDel = 0;
    synchronized (mutex) {
      int i = 0;
      int idx = start;

      while (i < size) {

        // o must not be null. After a match the later items shift left over idx and i stays put,
        // so the moved-in item is tested next and every equal item is removed.
        if (o.equals(objects[idx])) {

          int idxA = idx;
          for (int j = i; j < size - 1; j++) {
            objects[idxA] = objects[(idxA + 1 >= capacity ? 0 : idxA + 1)];
            idxA = (++idxA >= capacity ? 0 : idxA);
          }
          
          objects[idxA] = null;

          size--;
          end =  (--end < 0 ? capacity -1 : end );
          numDel++;
        } else {
          
          idx++;
          if ( idx >= capacity) {
            idx = 0;
          }
          
          i++;
          
        }

      }

    }
    
    return numDel;
  }
  
  
  
  
}
