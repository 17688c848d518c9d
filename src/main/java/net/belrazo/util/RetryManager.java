package net.belrazo.util;

/**
 * Helps you decide if you should retry an errored operation yet or not.
 * 
 */
public class RetryManager {
  /**
   * After a transient event, try again in 5 minutes
   */
  public static final long DEFAULT_FIRST_RETRY_INTERVAL = 5 * 60 * 1000L;
  
  /**
   * When retrying after many failed attempts, try at least every 4 hours
   */
  public static final long DEFAULT_MAX_RETRY_INTERVAL = 4 * 60 * 60 * 1000L;
  
  private long lastFailure = 0;
  private long retryInterval = 0;
  private long firstRetryInterval;
  private long maxRetryInterval;
  
  /**
   * 
   * @param firstRetryInterval how soon to retry a failed operation the first time
   * @param maxRetryInterval the longest to wait between subsequent retries (after exponential back-off)
   */
  public RetryManager(long firstRetryInterval, long maxRetryInterval) {
    this.firstRetryInterval = firstRetryInterval;
    this.maxRetryInterval = maxRetryInterval;
  }

  public RetryManager() {
    this(DEFAULT_FIRST_RETRY_INTERVAL, DEFAULT_MAX_RETRY_INTERVAL);  
  }
  
  /**
   * Should you try the operation again?
   * @return true if its time for another retry of the operation
   */
  public boolean shouldRetry() {
    return (lastFailure == 0) ? true : (System.currentTimeMillis() - lastFailure) > retryInterval;
  }
  
  /**
   * Resets all internal timers; next failure will start fresh
   */
  public void setSuccess() {
    lastFailure = 0;
    retryInterval = 0;
  }
  
  /**
   * Mark that another failed attempt has just occurred, so increase the retry
   * interval in an exponential fashion
   */
  public void setFailure() {
    lastFailure = System.currentTimeMillis();
    if (retryInterval == 0) {
      retryInterval = firstRetryInterval;
    } else {
      retryInterval = Math.min(retryInterval * 2, maxRetryInterval);
    }
  }
}
