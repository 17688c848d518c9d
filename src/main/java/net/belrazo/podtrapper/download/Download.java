/*
 * Tracks one queued download: its URL and optional target file, credentials, POST body, user
 * agent, how much has arrived, and a small private log. Byte counts (length, received) decide
 * whether it is new, partial or finished. A separate enqueue state marks it pending, cancelled by
 * the user or permanently failed. Together these decide needsMore. Cancelling and moveToFront act
 * on the service's download queue, and cleanUp hands any pooled temp file back to the podcast
 * manager.
 */
package net.belrazo.podtrapper.download;

import java.io.IOException;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.test.Log;
import net.rim.device.api.util.StringUtilities;

public class Download {
    //3 days
    private static final long MIN_FAILURE_INTERVAL = 1000 * 60 * 60 * 24 * 3;
    public static final long MAX_MEM_FILE = 100000;
    private static final int MAX_LOG = 300;
    /**
     * setFailure compares tempFailures against this once the first failure is older than
     * MIN_FAILURE_INTERVAL.
     */
    private static final int MAX_TEMP_FAILURES = 5;

    public static String ITUNES_USER_AGENT = "iTunes/8.1.1 (Windows; N)";
    public static String DEFAULT_USER_AGENT = Podcatcher.APP_NAME;
    private static final int ENQUEUE_STATE_PENDING = 0;
    private static final int ENQUEUE_STATE_CANCELLED = 2;
    private static final int ENQUEUE_STATE_PERM_FAILED = 3;
    private String url;
    private long length;
    private long received;
    private String fileName;
    private String userAgent = DEFAULT_USER_AGENT;
    private DownloadStakeholder stakeHolder;
    private int tempFailures = 0;
    private PodcatcherService service;
    private String content = null;
    private Log log;
    private boolean doLog = true;
    /**
     * Stays -1 until getFile takes a number from the podcast manager's temp file pool; cleanUp
     * returns it only if it is not -1.
     */
    private int tempFileNumber = -1;
    private boolean useTempFile = false;
    private String username, password;
    private boolean isPost = false;
    private String postContentType = null;
    private byte[] postContent = null;
    /**
     * Separate from the byte counts, so a finished download can still report Pending here.
     */
    private int enqueueState = ENQUEUE_STATE_PENDING;
    /**
     * Time of the first setFailure call, or -1 before any failure; it is never moved forward
     * afterwards.
     */
    private long firstFailure = -1;
    private boolean cleanedUp = false;
    private String contentType;
    /**
     * -1 means use the stakeholder's transport types; any other value, 0 included, is returned as
     * it stands.
     */
    private int allowedTransports = -1;
    /**
     * Counts bytes read in the current attempt only, unlike received, which covers the whole
     * download.
     */
    private long attemptReceived = 0;

    public Download(PodcatcherService service, String url, boolean useTempFile, DownloadStakeholder listener) {
        super();
        this.service = service;
        this.url = url;
        this.stakeHolder = listener;
        this.useTempFile = useTempFile;
        // doLog starts true, so the constructor always creates log; the log(Throwable) overload
        // calls it without checking doLog.
        if (doLog) {
            log = new Log("D", MAX_LOG, PodcatcherOS.getLogListener());
        }
    }

    public PodcatcherService getService() {
        return service;
    }

    public void setPostContent(String postContentType, byte[] postContent) {
        if (postContentType != null && postContent != null) {
            this.postContentType = postContentType;
            this.postContent = postContent;
            isPost = true;
        }
    }

    public boolean isPost() {
        return isPost;
    }

    public byte[] getPostContent() {
        return this.postContent;
    }

    public String getPostContentType() {
        return this.postContentType;
    }

    public boolean isNew() {
        return received == 0;
    }

    public boolean isPartial() {
        // For example length 1000 and received 400 is partial; if length is still 0 and bytes
        // arrive, the download counts as finished instead.
        return received > 0 && received < length;
    }

    public boolean isFinished() {
        // Needs received > 0 so that a fresh download with length 0 is reported as new, not
        // finished.
        return received >= length && received > 0;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String type) {
        this.contentType = type;
    }

    public String getProgressString() {
        String s;
        if (isNew()) {
            s = "New";
        } else if (isPartial()) {
            s = "Partial";
        } else if (isFinished()) {
            s = "Finished";
        } else {
            s = "Unknown";
        }
        return s;
    }

    public boolean needsMore() {
        // A download that is finished, permanently failed or cancelled needs nothing more; only a
        // pending, incomplete one does.
        return !isFinished() && !isPermFailed() && !isCancelled();
    }

    public boolean isPending() {
        return enqueueState == ENQUEUE_STATE_PENDING;
    }

    public void setPending() {
        enqueueState = ENQUEUE_STATE_PENDING;
    }

    public boolean isCancelled() {
        return enqueueState == ENQUEUE_STATE_CANCELLED;
    }

    public void setCancelled() {
        // The guard makes repeat calls do nothing, so the queue removal and the stakeholder's
        // downloadEnded happen at most once.
        if (!isCancelled()) {
            enqueueState = ENQUEUE_STATE_CANCELLED;
            log("Cancelled by user");
            service.getDownloadQueue().removeDownload(this);
            getStakeHolder().downloadEnded(this);
        }
    }

    public void moveToFront() {
        // Removing first keeps the download from sitting in the queue twice once it is prepended.
        service.getDownloadQueue().removeDownload(this);
        service.getDownloadQueue().prependDownload(this, true);
    }

    public boolean isPermFailed() {
        return enqueueState == ENQUEUE_STATE_PERM_FAILED;
    }

    private void setPermFailed() {
        enqueueState = ENQUEUE_STATE_PERM_FAILED;
    }

    public int getTempFailureCount() {
        return tempFailures;
    }

    public void setFailure() {
        // Example: five failures within one day leave it pending for retry; a fifth or later
        // failure over three days after the first marks it permanently failed.
        tempFailures++;
        if (firstFailure < 0) {
            firstFailure = System.currentTimeMillis();
        }
        if (tempFailures >= MAX_TEMP_FAILURES && System.currentTimeMillis() - firstFailure > MIN_FAILURE_INTERVAL) {
            //over threshold max fails
            log.log("Over failure threshold, marking permanent failure");
            setPermFailed();
        }
    }

    public String getQueueStatusString() {
        String s;
        if (isPending()) {
            s = "Pending";
        } else if (isCancelled()) {
            s = "Cancelled";
        } else if (isPermFailed()) {
            s = "Perm Fail";
        } else {
            s = "Unknown";
        }
        return s;
    }

    public Download(PodcatcherService service, String url, String fileName, DownloadStakeholder listener) {
        // Chaining passes useTempFile as false, so a download built with an explicit file name
        // never draws from the temp pool.
        this(service, url, false, listener);
        this.fileName = fileName;
    }

    public PFile getFile() throws IOException {
        // Once a temp file is taken its name goes into fileName, so later calls take this first
        // branch and reuse the same file.
        if (fileName != null) {
            // We were assigned a specific file name, try to use it
            return service.getPlatform().getFile(fileName);
        } else if (useTempFile && tempFileNumber == -1) {
            // use temp file
            tempFileNumber = service.getPodcastManager().getTempFile();
            fileName = service.getPodcastManager().getTempFileName(tempFileNumber);
            return service.getPlatform().getFile(fileName);
        } else {
            // No explicit name and no temp file wanted, so there is no file; the content is kept
            // only through appendContent.
            return null;
        }
    }

    public void log(Throwable t) {
        log.log(t);
    }

    public void log(String s1, String s2, String s3, String s4, String s5) {
        if (doLog) {
            log.log(s1, s2, s3, s4, s5);
        }
    }

    public void log(String s1, String s2, String s3, String s4) {
        if (doLog) {
            log.log(s1, s2, s3, s4);
        }
    }

    public void log(String s1, String s2, String s3) {
        if (doLog) {
            log.log(s1, s2, s3);
        }
    }

    public void log(String s1, String s2) {
        if (doLog) {
            log.log(s1, s2);
        }
    }

    public void log(String s) {
        if (doLog) {
            log.log(s);
        }
    }

    public Log getLog() {
        return this.log;
    }

    public void logToStringBuffer(StringBuffer b) {
        if (log != null) {
            log.toStringBuffer(b);
        } else {
            b.append("Empty log");
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getReceived() {
        return received;
    }

    public void setReceived(long received) {
        this.received = received;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public DownloadStakeholder getStakeHolder() {
        return stakeHolder;
    }

    public void setStakeHolder(DownloadStakeholder stakeHolder) {
        this.stakeHolder = stakeHolder;
    }

    /**
     * Get downloaded contents in String format.
     */
    public String getContent() {
        return content;
    }

    /**
     * Append content to existing rather than setting it.
     */
    public void appendContent(String con) {
        if (content == null) {
            this.content = con;
        } else {
            // The buffer is sized to the combined length plus 10, so both parts fit without
            // growing it.
            StringBuffer b = new StringBuffer(content.length() + con.length() + 10);
            b.append(this.content);
            b.append(con);
            this.content = null;
            this.content = b.toString();
        }
    }

    public boolean equals(Object o) {
        if (o instanceof Download) {
            Download d = (Download) o;
            // Equality covers URL, stakeholder, username, password and user agent, but not the
            // file name or POST body; this side's stakeholder and the other's URL must be
            // non-null.
            return d.url.equals(url)
                    && this.stakeHolder.equals(d.stakeHolder)
                    && StringUtilities.strEqual(d.password, this.password)
                    && StringUtilities.strEqual(d.username, this.username)
                    && StringUtilities.strEqual(d.userAgent, this.userAgent);
        } else {
            return false;
        }
    }

    public String toString() {
        DownloadStakeholder l = getStakeHolder();
        if (l != null) {
            return l.getHumanDescription();
        } else {
            return url;
        }
    }

    public String getLastLogMessage() {
        return log == null ? "Unavailable" : log.getLastMessage();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void cleanUp() {
        // A second call throws, so a temp file number can never go back to the pool twice.
        if (cleanedUp) {
            throw new RuntimeException("Clean up already called!");
        }
        cleanedUp = true;
        content = null;
        // -1 means getFile never took a pooled temp file, so there is nothing to return.
        if (tempFileNumber != -1) {
            service.getPodcastManager().returnTempFile(tempFileNumber);
        }
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getAllowedTransportTypes() {
        // Defers to the stakeholder until overrideTransportTypes sets another value.
        if (allowedTransports == -1 && allowedTransports != 0) {
            return stakeHolder.getAllowedTransportTypes();
        } else {
            return allowedTransports;
        }
    }

    public void overrideTransportTypes(int val) {
        this.allowedTransports = val;
    }

    /**
     * Call at the start of each attempt so getReceivedThisAttempt counts only that attempt's
     * bytes.
     */
    public void resetAttemptReceived() {
        this.attemptReceived = 0;
    }

    public void addAttemptReceived(long read) {
        this.attemptReceived += read;
    }

    public long getReceivedThisAttempt() {
        return attemptReceived;
    }
}
