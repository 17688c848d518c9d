package net.belrazo.util;

import java.util.Vector;

/**
 * A very simple interface for pausing async operations.
 * 
 */
public interface Pausable {
  /**
   * @return the currently-active reason
   */
  public String getPauseReason();
  
  /**
   * 
   * @return true if I am currently paused
   */
  public boolean isPaused();
  
  /**
   * Pause execution of whatever this operation is
   * @param reason a non-null token ID for this pause request. The same token is passed to unPause; all pause tokens must be removed to unpause.
   * @return true if this pause request created a new reason in the queue (ie, wasn't a duplicate)
   */
  public boolean pause(String reason);
  
  /**
   * Reverse the pause reason provided. If other pause reasons still exist, work will not resume
   * @param reason the pause reason token given previously
   * @return true if this pause request existed in the queue.
   */
  public boolean unPause(String reason);
  
  
  /**
   * 
   * Default PausableImpl of the Pausable interface.
   * 
   */
  public class PausableImpl implements Pausable {
    /**
     * The list of reasons for being paused.
     */
    private Vector reasons = new Vector();
    
    
    /**
     * return The Pause reason, the oldest of them, or null if not paused.
     */
    public synchronized String getPauseReason() {
      return isPaused() ? (String) reasons.elementAt(0) : null;
    }

    /**
     * 
     * @return if there is a pause reason in the queue
     */
    public synchronized boolean isPaused() {
      return reasons.size() > 0;
    }
    
    /**
     * Pause execution of whatever this operation is
     * 
     * @param reason a non-null token ID for this pause request. The same token is passed to unPause; all pause tokens must be removed to unpause.
     * @return true if this pause request created a new reason in the queue (ie, wasn't a duplicate)
     */
    public synchronized boolean pause(String reason) {
      if (reason == null) throw new IllegalArgumentException("null pause reason");
      boolean rval;
      if (!reasons.contains(reason)) {
        reasons.addElement(reason);
        rval = true;
      } else {
        rval = false;
      }
      return rval;
    }

    /**
     * Reverse the pause reason provided
     * 
     * @param reason the pause reason token given previously
     */
    public synchronized boolean unPause(String reason) {
      if (reason == null) throw new IllegalArgumentException("null pause reason");
      return reasons.removeElement(reason);
    }
  }
}
