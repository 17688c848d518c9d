/*
 * Runs one attempt to fetch a Download on a low-priority worker thread while the thread that
 * called start polls for progress and inactivity. The worker orders the platform's downloaders in
 * a FastHeap keyed by priority, with a boost for the one that last finished a download, and tries
 * each until the download needs no more data. Each try goes through doDownload, which sends one
 * HTTP request per call and recurses for redirects, retries from zero and further byte ranges.
 * When the network answers 413 it retries with halving chunk sizes. The worker, the poll loop and
 * close share the closed and hasActivity flags and the open streams, and close may be called from
 * another thread.
 */
package net.belrazo.podtrapper.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import net.belrazo.podtrapper.UpdateManager;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.Downloader;
import net.belrazo.podtrapper.plat.HttpRequest;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.util.FastHeap;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;

public class DownloadAttempt {

	/**
	 * Size of the buffer readData copies the response through, 4096 bytes per read call.
	 */
	public static final int DOWNLOAD_READ_BUFFER = 4 * 1024;

	private static final boolean doLog = true;
	/**
	 * Shared by all attempts: the downloader whose full name matches gets 5 added to its priority
	 * when the next attempt orders downloaders.
	 */
	private static String lastSuccesfulDownloaderName = null;
	/**
	 * Milliseconds without activity after which start abandons the current downloader, and then
	 * closes the attempt if activity still does not resume.
	 */
	private static final long DOWNLOAD_ACTIVITY_INTERVAL = 30 * 1000;
	/**
	 * Period of the poll loop in start, and so the gap between progress notifications to the
	 * stakeholder.
	 */
	private static final long DOWNLOAD_UPDATE_INTERVAL = 950;
	
	private static final boolean CHUNKING_ENABLED = true;
	
	/**
	 * Marker of how far readData got, logged alongside step when doDownload catches a failure.
	 */
	private int readDataStep = 0;
	
	private PodcatcherService service;
	/**
	 * Set by close or by the worker's finally block; it ends the poll loop and makes startDownload
	 * and doDownload return before starting new work.
	 */
	private boolean closed = false;
	private Download download;
	
	private Downloader currentDownloader = null;
	private String failureReason = null;
	private boolean temporaryFailure = false;
	/**
	 * Set when a permitted downloader begins a transfer, and cleared again if that transfer runs
	 * out of space.
	 */
	private boolean attempted = false;			
	private String unattemptReason = null;
	private long startTime = System.currentTimeMillis();
	/**
	 * These stream fields belong to the request in progress; closeCurrentDownloader closes and
	 * nulls them, which lets close and tryNextDownloader end a transfer from another thread.
	 */
	private InputStream is = null;
	private OutputStream os = null;
	private PFile outputFile = null;
	private HttpRequest req = null;
	private InputStreamReader reader = null;
	private boolean noRequeue = false;
	/**
	 * Set to true by the worker whenever it makes progress, and read and cleared by checkActivity
	 * in the poll loop.
	 */
	private boolean hasActivity;
	
	/**
	 * Thrown when a transfer ends with exactly 85 bytes read and a length of 85; doDownload resets
	 * progress before throwing it.
	 */
	public static class EightyFiveByteException extends IOException {
		
	}
	

	/**
	 * Activity starts as true, so the first poll counts as activity and the inactivity clock
	 * starts from there.
	 */
	public DownloadAttempt(Download d, DownloadManager dm) {
		service = d.getService();
		download = d;
		hasActivity = true;
	}
	
	
	public Download getDownload() {
		return download;
	}
	
	public boolean isTemporaryFailure() {
		return temporaryFailure;
	}
	
	public String getFailureReason() {		
		return failureReason;
	}
	
	/**
	 * Reads and clears the flag, so each poll reports only activity that happened since the
	 * previous poll.
	 */
	private boolean checkActivity() {
		boolean activity = hasActivity;
		hasActivity = false;
		return activity;
	}
	
	/**
	 * The update manager's downloads run even when the service has expired; all others are refused
	 * with an unattempt reason. The finally block sets closed and wakes the waiting poll loop, so
	 * start returns promptly whichever way the worker ends.
	 */
	private Thread thread = new Thread() {
		public void run() {
			setPriority(Thread.MIN_PRIORITY);
			try {
				if (download != null) {
					if (download.getStakeHolder() instanceof UpdateManager || !service.isExpired()) {
						startDownload();
					} else {
						failureReason = "Registration/Trial Expired";
						unattemptReason = failureReason;
						log(failureReason);
					}
				}
			} catch (DownloadQueue.NotEnoughSpaceException e) {
				// A lack of space is marked temporary so the download may be tried again later.
				temporaryFailure = true;
				failureReason = "Not enough space to store download";
				log(failureReason);
			} catch (DownloadQueue.DownloadCancelledException e) {
				failureReason = "Download cancelled";
				log("Last download cancelled");
			} catch (Exception e) {
				log("Exception caught in outer loop: ", e.getClass().getName(), ": ", e.getMessage());
				failureReason = SU.exceptionToString("Outer loop exception: ", e);
			} finally {
				closed = true;
				synchronized (DownloadAttempt.this) {
					DownloadAttempt.this.notifyAll();
				}				
			}
		}		
	};
	
	/**
	 * Blocks the caller until the attempt closes. After 30 s without activity it calls
	 * tryNextDownloader and sets retry. Because lastActivity is not reset, the next poll about 950
	 * ms later closes the attempt unless the worker has flagged activity in the meantime.
	 */
	public void start() {		
		// The worker thread can only run once, and closed is already true after a finished run.
		if (closed) {
			throw new IllegalStateException("Attempt already run");
		}
		thread.start();
		
		boolean retry = false;
		long lastActivity = System.currentTimeMillis();
		while (!closed) {

		    if (checkActivity()) {
		    	retry = false;
		    	lastActivity = System.currentTimeMillis();
		    } else if (System.currentTimeMillis() - lastActivity > DOWNLOAD_ACTIVITY_INTERVAL) {
		    	if (retry) {
		    		close("Activity Timeout", true, false);
		    		break;
		    	} else {
		    		retry = true;
		    		tryNextDownloader("Inactivity");
		    	}
		    }
			
			// Progress errors are only logged, so a failing stakeholder cannot stop the poll loop.
			try {
				download.getStakeHolder().downloadProgress(download);
			} catch (Exception e) {
				download.log("Error notifying stakeholder of progress: ", e.toString());
			}
			
			// The wait ends early when close or the finishing worker calls notifyAll.
			synchronized (this) {
				try {
					wait(DOWNLOAD_UPDATE_INTERVAL);
				} catch (Exception e) {
				}
			}
		}		
	}
		
	/**
	 * Throws only for lack of space or cancellation; any other failure of a downloader is logged
	 * and the next downloader is tried. Example: a downloader with priority 3 that last succeeded
	 * is inserted with priority 8.
	 */
	private void startDownload() throws DownloadQueue.NotEnoughSpaceException, DownloadQueue.DownloadCancelledException {					
		if (closed || download == null) {
			return;
		}
		download.resetAttemptReceived();
		try {
			unattemptReason = Downloader.getOverallDisallowedReason(service);
		} catch (Exception e) {
			throw new RuntimeException(SU.exceptionToString("Exception caught calling getOverallDisallowedReason: ", e));
		}
		if (unattemptReason != null) {
			download.log("Not attempting due to: ", unattemptReason);
			return;
		}
		
		Vector downloadersVector = service.getPlatform().getDownloaders();		
		FastHeap orderedDownloaders = new FastHeap(downloadersVector.size());
		Enumeration downloaderEnum = downloadersVector.elements();
		Downloader d = null;
		while (downloaderEnum.hasMoreElements()) {
			d = (Downloader)downloaderEnum.nextElement();

			// The last successful downloader gets a priority boost
			try {
				// A downloader whose name or priority lookup throws is left out of the heap.
				orderedDownloaders.insert(d, (d.getFullName().equals(lastSuccesfulDownloaderName) ? (d.getPriority() + 5) : d.getPriority()));				
			} catch (Exception e) {

			}
				
		}
		
		int total = orderedDownloaders.size();
		int current = 0;
		// Ends when the heap is empty, the attempt is closed, or the download needs no more data.
		while (!closed) {
			d = (Downloader)orderedDownloaders.extract();
			if (d == null) {
				break;
			}
			current++;
			download.log(d.getFullName(), ": ", String.valueOf(current), " of ", String.valueOf(total));

			// Moving to another downloader counts as activity for the poll loop's inactivity
			// check.
			hasActivity = true;
			
			try {
				unattemptReason = d.getDisallowedReason(download);
			} catch (Exception e) {
				unattemptReason = SU.exceptionToString("During validity check: ", e);
			}
			if (unattemptReason != null) {
				download.log(d.getFullName(), " unable: ", unattemptReason);
			} else {			

				try {
					download.log("Attempting");
					attempted = true;
					service.getDownloadQueue().fireDownloaderIconMessage(d.getIcon());
				
					// Redirect count 0 and chunk size 0 give a first request with no size limit on
					// the range.
					doDownload(d, download.getUrl(), download, 0, 0);				
				} catch (DownloadQueue.NotEnoughSpaceException e) {
					attempted = false;					
					unattemptReason = "Not enough free space available";
					download.log("startDownload: Caught NotEnoughSpaceException");	
					// Space and cancellation failures end the whole attempt rather than moving on
					// to another downloader.
					throw e;
				} catch (DownloadQueue.DownloadCancelledException e) {
					download.log("startDownload: Caught download cancelled exception");
					throw e;
				} catch (DownloadQueue.CantChunkException e) {
					download.log("startDownload: ", d.getFullName(), ": Server doesn't support chunking and download is too large for this downloader");
				} catch (Exception e) {				
					download.log(d.getFullName(), " (startDownload): ", e.getClass().getName(), "/", e.getMessage());
					download.log(e);
				} finally {
					service.getDownloadQueue().fireDownloaderIconMessage(null);
				}
				// When data is still missing after a try, the loop goes on to the next downloader.
				if (!download.needsMore()) {
					download.log("startDownload: Download doesn't need more");
					break;
				}				
			}			
			hasActivity = true;
		}	
		download.log("No more downloaders to try");
		
		// d is still the last downloader extracted. If the loop ended because the heap was empty,
		// d is null and no success is recorded.
		if (d != null && download.isFinished()) {
			d.setSuccess();
			DownloadAttempt.lastSuccesfulDownloaderName = d.getFullName();
		}			
	}
	
	/**
	 * Handles one request and response, then recurses for a redirect, a retry from offset 0, a
	 * smaller chunk or the next chunk. A chunk size of 0 means the range is unbounded.
	 */
	private void doDownload(Downloader d, String url, Download dl, int redirectCount, long chunkSize) throws
				DownloadQueue.DownloadAbortedException, DownloadQueue.CantChunkException,
				          DownloadQueue.NotEnoughSpaceException, DownloadQueue.DownloadCancelledException, 
				          DownloadQueue.SizeMismatchException {
		if (closed) {
			return;
		}
		// Per-request state is reset here because this method is re-entered for every redirect and
		// chunk.
		url = Utilities.fixUrl(url);
		long elapsed = (System.currentTimeMillis() - startTime) / 1000;
		String redirectUrl = null;
		long totalRead = 0;
		currentDownloader = d;
		reader = null;
		boolean isTooLargeForNetwork = false;
		req = null;
		
		boolean success = false;
		int step = 0;
		try {
			download.log("Beginning download of ", url, " after ", String.valueOf(redirectCount), " redirects and time ");
			download.log(String.valueOf(elapsed), " seconds have elapsed since the start of this attempt");			
		
			// Close any previous output files or streams
			PFile tempof = outputFile;
			if (tempof != null) {
				Utilities.close(tempof);
			}		
			outputFile = dl.getFile();

			// Early check using the remaining length as currently known; it is repeated once the
			// response gives the real length.
			if (outputFile != null && !freeSpaceAvailable(outputFile, dl.getLength() - dl.getReceived())) {
				step = 110;
				throw new DownloadQueue.NotEnoughSpaceException("Not enough space available");
			}
			
			long outputFileSize = 0;
			if (outputFile != null && outputFile.exists()) {
				outputFileSize = outputFile.length();
			}
			if (outputFileSize < 0) {
				outputFileSize = 0;
			}			
			// The file on disk is trusted over the recorded progress. Example: received 5000 with
			// a 3000-byte file becomes 3000, so the range then requested starts at byte 3000.
			if (outputFileSize < dl.getReceived()) {
				download.log("Output file is shorter than what we think it is, readjusting... ", String.valueOf(outputFileSize), "/", String.valueOf(dl.getReceived()));
				dl.setReceived(outputFileSize);
			}

			// The sixteenth nested redirect or retry fails here, and the generic catch below logs
			// it.
			if (redirectCount > 15) {
				step = 5;
				download.log("Too many redirects");
				throw new IOException("Too many redirects");
			}			

			String headerVal = null;

			step = 10;
											
			if (dl.getUsername() != null) {
				// Only the password's length is logged, never the password itself.
				download.log("Using credentials ",
						dl.getUsername(), ":",
						dl.getPassword() == null?"null":String.valueOf(dl.getPassword().length()));
			}

			req = d.getRequest(url, dl.getUsername(), dl.getPassword());
			
			// to set our own user agent on per-download basis
			req.setUserAgent(dl.getUserAgent());

			if (dl.isPost()) {

				// Posts are always fetched from the start, never as a continued range
				dl.setReceived(0);
				
				req.setRequestMethod("POST");
				req.setRequestHeader("Content-Type", dl.getPostContentType());
				req.setContent(dl.getPostContent());
			} 
			// Example: received 1000, chunk 500, length 1200 gives bytes=1000-1199, because the
			// end is capped at length minus 1.
			if (chunkSize > 0){
				step = 20;
				download.log("Requesting ", String.valueOf(chunkSize), " bytes to bypass size limits");
				
				if (dl.isPartial()) {
					step = 25;
					headerVal = SU.concat("bytes=", dl.getReceived(), "-", 
							Math.min((dl.getReceived() + chunkSize) - 1, dl.getLength() - 1));
					download.log("Partial download, requesting range: ", headerVal);
					req.setRequestHeader("Range", headerVal);
				}
				else {
					step = 30;
					// With the default first chunk of 4500000, this requests bytes=0-4499999.
					headerVal = SU.concat("bytes=0-", chunkSize - 1);
					req.setRequestHeader("Range", headerVal);
					download.log("Full download with size limit, requesting bytes=0-", String.valueOf(chunkSize - 1));
				}
			}
			else {
				step = 35;
				if (dl.isPartial()) {
					step = 37;
					download.log("Partial download, requesting range: bytes=", String.valueOf(dl.getReceived()), "-");
					// An open-ended range asks the server for everything from the bytes already
					// received onward.
					req.setRequestHeader("Range", SU.concat("bytes=", dl.getReceived(), "-"));
				} else {
					step = 40;
					download.log("Full download, no previous parts");
				}
			}
			
			step = 42;

			is = req.getInputStream();
	
			step = 45;
			int code = req.getResponseCode();

			long partialStart = 0;
			long partialSize = -1;

			step = 55;
			req.print();
			
			download.log("Response code is ", String.valueOf(code), ": ", req.getStatusMessage());
			
			if (code == 200 || code == 206) {
				String contentRange = req.getResponseHeader("content-range");
				String contentTypeHeader = req.getResponseHeader("content-type");
				if (contentTypeHeader != null) {
					contentTypeHeader = contentTypeHeader.trim();
				}
				// Parameters after the media type are dropped, so "audio/mpeg; x=1" is stored as
				// "audio/mpeg".
				if (contentTypeHeader != null && contentTypeHeader.indexOf(';') != -1) {
					contentTypeHeader = contentTypeHeader.substring(0, contentTypeHeader.indexOf(';')).trim();
				}
				dl.setContentType(contentTypeHeader);
				download.log("Response content type: ", contentTypeHeader);

				if (contentRange != null) {
					contentRange = contentRange.toLowerCase();
					step = 60;										
					download.log("Server replied range: ", String.valueOf(contentRange));									
					
					// we have content range data
					
					// skip to the first digit
					while (contentRange.length() > 0 && !Character.isDigit(contentRange.charAt(0))) {
						contentRange = contentRange.substring(1);
					}
									
					// get range positions
					int rangeDelim = contentRange.indexOf('-');
					// Example: "bytes 100-199/1000" becomes "100-199/1000" after the skip, giving
					// a start of 100 and a size of 1000. A "*" in place of the total would make
					// parseLong throw, which the generic catch handles.
					int sizeDelim = contentRange.indexOf('/');
					if (rangeDelim != -1) {
						partialStart = Long.parseLong(contentRange.substring(0, rangeDelim));
					} else {
						download.log("Unable to parse start location");
					}
					if (sizeDelim != -1) {
						partialSize = Long.parseLong(contentRange.substring(sizeDelim + 1));
					} else {
						download.log("Unable to find size in range header");
					}
					
					// The total the server reports differs from the length recorded for a partly
					// received download. The file is deleted, progress is reset, and the exception
					// reaches startDownload, which moves on to the next downloader.
					if (dl.getLength() != 0 && dl.getReceived() != 0 && partialSize != dl.getLength()) {
						step = 65;
						// The size changed since the last attempt, so start over from scratch
						download.log("Size mismatch on download resume, expected: ", String.valueOf(dl.getLength()), ", got: ", String.valueOf(partialSize));
						redirectUrl = url;
						dl.setLength(0);
						dl.setReceived(0);
						step = 75;
						if (outputFile != null) {
							step = 80;
							try {
								outputFile.delete();
							} finally {
								try {
									service.getDownloadQueue().fireSpaceUpdatedMessage(outputFile.usedSize(), outputFile.totalSize());
								} catch (Exception e) {}
								outputFile.close();							
							}
						}						
						step = 85;
						throw new DownloadQueue.SizeMismatchException("Size mismatch");
					} else {
						download.log("Resuming download of size ", String.valueOf(partialSize), " from position ", String.valueOf(partialStart));
					}
					// Writing from a start beyond the end of the file would leave a gap, so the
					// file is dropped and the attempt fails the same way.
					if (partialStart > outputFileSize) {
						download.log("Whoops, our start value is greater than our file size, let's try again from scratch: ", String.valueOf(partialSize), "/", String.valueOf(outputFileSize));
						redirectUrl = url;
						dl.setReceived(0);
						step = 75;
						if (outputFile != null) {
							step = 80;
							try {
								outputFile.delete();
							} finally {
								try {
									service.getDownloadQueue().fireSpaceUpdatedMessage(outputFile.usedSize(), outputFile.totalSize());
								} catch (Exception e) {}
								outputFile.close();							
							}
						}
						step = 85;
						throw new DownloadQueue.SizeMismatchException("Size mismatch");
					}
									
					// The server's range start and total replace the recorded progress and length.
					dl.setReceived(partialStart);
					dl.setLength(partialSize);
				} else if (req.getResponseLength() != -1) {					
					
					// No range header but a content length: the server sent the whole file
					if (chunkSize > 0) {
						throw new DownloadQueue.CantChunkException("This downloader can't download large files, and the server doesn't support ranged sending");
					}

					step = 90;
					partialStart = 0;
					partialSize = req.getResponseLength();
					dl.setReceived(0);
					dl.setLength(partialSize);
					
					download.log("Server did not send range header, starting from 0 with size ", String.valueOf(partialSize));
				} else {
					// No range header and no length: the body still starts at offset 0
					dl.setReceived(0);
				}
				
				step = 105;
				// check again now that the real length is known
				try {
					// The NotEnoughSpace exception is rethrown as it is, while any other
					// IOException from the size queries is wrapped with context.
					if (outputFile != null && !freeSpaceAvailable(outputFile, dl.getLength() - dl.getReceived())) {
						step = 110;
						throw new DownloadQueue.NotEnoughSpaceException("Not enough space available");
					}
				} catch (DownloadQueue.NotEnoughSpaceException e) {
					throw e;
				} catch (IOException e) {
					step = 115;
					throw new IOException("Error checking free space available: " + e.toString());
				}
				
				// Give the stakeholder a chance to abort based on the response
				if (dl.getStakeHolder().abortDownload(dl, contentTypeHeader, req)) {
					download.log("Stakeholder aborted");
					throw new DownloadQueue.DownloadAbortedException("Aborted by stakeholder");
				}
								
				// create new output stream
				long maxInMemorySize = 0;
				if (outputFile != null) {
					step = 120;
					// File output starts writing at the range start; with no file, the body is
					// buffered in memory.
					os = outputFile.openOutputStream(partialStart); 
				} else {
					step = 125; 
					os = new ByteArrayOutputStream();
					maxInMemorySize = 100000; // Max 100K in memory
				}
				step = 130;
				
				if (!isTooLargeForNetwork) {
					try {
						// On overflow the exception skips the addition, but the bytes already
						// written stay in os and are still appended below.
						totalRead += readData(dl, maxInMemorySize);
					} catch (DownloadQueue.MemoryFileFullException e) {
						log("Content too large for in-memory file");
					}
				} 
				
				dl.addAttemptReceived(totalRead);
				step = 135;
				download.log("Downloaded ended after downloading ", String.valueOf(totalRead), " bytes");
				if (totalRead == 85 && dl.getLength() == 85)
				{
					// An 85 byte body of an 85 byte length is treated as a bad response; reset and fail this attempt
					dl.setLength(0);
					dl.setReceived(0);
					throw new EightyFiveByteException();
				}
				if (outputFile == null) {
					step = 135;
					// ByteArrayOutputStream.toString decodes the bytes with the platform default
					// charset.
					dl.appendContent(((ByteArrayOutputStream)os).toString());
				}

				// Stores the largest chunk size that succeeded for this downloader, so a later 413
				// can start from it.
				if (chunkSize != 0 && chunkSize > service.getSettings().getChunkSize(d.getFullName()))
				{
					service.getSettings().setChunkSize(d.getFullName(), chunkSize);
				}

				success = true;
			} else if (code == 413) {
				// The 413 is caught below and handled after the try through isTooLargeForNetwork.
				throw new DownloadQueue.TooLargeForNetworkException("413 Error");
			} else if (code == 301 || code == 302 || code == 303 || code == 307) {
				download.log("Redirected");
				// The Location header may be relative; it is resolved against the current URL
				// before the recursive call.
				redirectUrl = req.getResponseHeader("Location");
			} else if (code == 416) {
				// we probably tried to continue a download, but we only have part
				// of it.
				download.log("Server doesn't support partial downloads or size has changed, retrying from start");

				// set the beginning there.
				dl.setReceived(0);
				// A 416 restarts from offset 0 at the download's own URL, and the retry counts
				// toward the redirect limit.
				redirectUrl = dl.getUrl();
			} else if (code == 404) {
				download.log("File not found on server (404)");
				throw new IOException("File not found on server (404)");
			} else {
				download.log("Invalid http response: ", String.valueOf(code), " / ", req.getStatusMessage());
				throw new IOException(SU.concat("Invalid http response: ", code, " / ", req.getStatusMessage()));
			}
		} catch (DownloadQueue.DownloadCancelledException e) {
			download.log("Cancelled");
			throw e;
		} catch (DownloadQueue.CantChunkException e) {
			throw e;
		} catch (DownloadQueue.TooLargeForNetworkException e) {
			isTooLargeForNetwork = true;
		} catch (DownloadQueue.DownloadAbortedException e) {
			throw e;
		} catch (DownloadQueue.SizeMismatchException e) {
			throw e;
		} catch (DownloadQueue.NotEnoughSpaceException e){
			download.log(e.getMessage());
			throw e;
		} catch (Exception e) {
			failureReason = SU.exceptionToString("Exception caught: ", e);
			download.log("Exception caught doDownload: ", failureReason);
			download.log("We were at step: ", String.valueOf(step), " and read data step: ", String.valueOf(readDataStep));
			download.log("Read ", String.valueOf(totalRead), " bytes before failing");
			download.log(e);
		} finally {			
			// Streams are released before any recursion, so each nested request starts with no
			// open resources.
			closeCurrentDownloader();
		}
		
		// Example with no stored size: 0 becomes 4500000, then 2250000, 1125000, 562500, 281250,
		// 140625 and 70312, each retried from the download's URL as a redirect. A 413 at 70312,
		// which is below 100000, stops the retries.
		if (isTooLargeForNetwork && d.chunksHelp()) {
			if (chunkSize != 0 && chunkSize < 100000) {
				download.log("Couldn't find size that MDS/BIS/TCP would allow to download");
			} else if (chunkSize != 0) {
				// chunking has failed, try cutting it in half
				chunkSize = chunkSize / 2;
				redirectUrl = dl.getUrl();
				download.log("Trying to chunk in sizes: ", String.valueOf(chunkSize));
			} else {				
				// First failure without chunking: start from the last chunk size known to work
				long knownSafeChunkSize = service.getSettings().getChunkSize(d.getFullName());
				if (knownSafeChunkSize != 0) {
					chunkSize = knownSafeChunkSize;
				} else {
					// default first chunk size
					chunkSize = 4500000;  

				}					
				download.log("Full download failed with a possible size issue, attempting to chunk with size ", String.valueOf(chunkSize));
				redirectUrl = dl.getUrl();				
			}
		} else if (isTooLargeForNetwork) {
			download.log("Detected a possible large file issue, but chunking does not help this downloader");
		}

		if (redirectUrl != null) {
			doDownload(d, Utilities.makeAbsoluteUrl(url, redirectUrl), dl, redirectCount + 1, chunkSize);
		} else if (success && chunkSize > 0 && dl.needsMore()) {
			doDownload(d, url, dl, redirectCount, chunkSize);
		}
	}

	/**
	 * Called from the worker and from close or tryNextDownloader on other threads. The space
	 * update is sent before the file is closed, and each field is nulled after it is closed.
	 */
	private void closeCurrentDownloader() {
		Utilities.close(os);
		os = null;
		try {
			if (outputFile != null) {
				try {
					service.getDownloadQueue().fireSpaceUpdatedMessage(outputFile.usedSize(), outputFile.totalSize());
				} catch (Exception e) {}
				Utilities.close(outputFile);
			}
			outputFile = null;
		} catch (Exception e) {}		
		Utilities.close(reader);
		reader = null;
		Utilities.close(is);
		is = null;
		Utilities.close(req);
		req = null;
	}
		
	/**
	 * Copies until end of stream and returns the bytes read by this call. Example: prevReceived
	 * 1000 and two full reads give a received count of 9192, updated after each read.
	 */
	private long readData(Download dl, long maxInMemorySize) throws IOException, DownloadQueue.DownloadCancelledException, DownloadQueue.MemoryFileFullException {
		readDataStep = 5;
		long totalRead = 0;
		long prevReceived = dl.getReceived();
		readDataStep = 10;
		readDataStep = 15;
		final boolean maxInMemorySizeSet = maxInMemorySize != 0;
		readDataStep = 20;

		readDataStep = 25;
		int readBytes;		
		readDataStep = 30;

		totalRead = 0;

		readDataStep = 35;
		byte[] data = new byte[DOWNLOAD_READ_BUFFER];

		readDataStep = 40;
		readDataStep = 45;
		
		while (true) {
			readBytes = is.read(data);
			if (readBytes == -1) {
				break;
			}

			readDataStep = 50;
			totalRead += readBytes;
			readDataStep = 55;
			os.write(data, 0, readBytes);
			readDataStep = 60;		
			dl.setReceived(prevReceived + totalRead);
			
			readDataStep = 65;
			if (dl.isCancelled()) {
				throw new DownloadQueue.DownloadCancelledException("Download cancelled");
			}	

			hasActivity = true;
			
			readDataStep = 70;
			// A maxInMemorySize of 0 means no cap; the check runs after the write, so up to one
			// extra buffer can be stored.
			if (maxInMemorySizeSet && totalRead > maxInMemorySize) {
				readDataStep = 85;
				dl.log("Content too large");
				readDataStep = 90;
				throw new DownloadQueue.MemoryFileFullException("Content too large");
			}
		}
		readDataStep = 95;
		
		return totalRead;
	}
	
	/**
	 * @param needed Total amount of space needed
	 * @return true if the free space minus the reserved space covers the needed amount
	 * @throws IOException
	 */
	private boolean freeSpaceAvailable(PFile of, long needed) throws IOException {
		long total = of.totalSize();
		long used = of.usedSize();
		// The reserved-space setting is in MiB. Example: a setting of 10 reserves 10485760 bytes,
		// so 12 MiB free with 5 MiB needed fails the check.
		long reservedBytes = (long)service.getSettings().getReservedSpace() * 1024 * 1024;		
		
		long free = total - used;
		return (free >= needed + reservedBytes);
	}

	/**
	 * The logging overloads forward to the download's log; only the four-argument and one-argument
	 * forms check for a null download.
	 */
	public void log(String s1, String s2, String s3, String s4, String s5) {
		download.log(s1, s2, s3, s4, s5);
	}

	public void log(String s1, String s2, String s3, String s4) {
		if (download != null) {
			download.log(s1, s2, s3, s4);
		}
	}

	public void log(String s1, String s2, String s3) {
		download.log(s1, s2, s3);
	}

	public void log(String s1, String s2) {
		download.log(s1, s2);
	}

	public void log(String s) {
		if (download != null) {
			download.log(s);
		}
	}
	
	/**
	 * Closes the attempt as a temporary failure when the current downloader now reports a reason
	 * it cannot be used.
	 */
	public void checkCurrent() {
		// Close the attempt if the current download mechanism is no longer available
		if (currentDownloader != null){

			String unavailReason = currentDownloader.getDisallowedReason(download);
			if (unavailReason != null){
				close("Download mechanism no longer available", true, false);				
			}

		}
	}


	
	/**
	 * Closing the streams under the worker's read ends the current transfer, after which
	 * startDownload goes on to the next downloader.
	 */
	void tryNextDownloader(String why) {
		if (download != null) {
			download.log("Trying next downloader because ", why);
		}
		closeCurrentDownloader();
	}

	
	/**
	 * @param mayRestart true if restarting the download is okay, false if we should give up entirely
	 */
	public void close(String reason, boolean mayRestart, boolean disallowRequeue) {		
		// Only the first call has any effect. It sets closed before releasing the streams, so the
		// worker does not start new requests, then interrupts the worker and wakes the poll loop.
		synchronized (this) {
			if (closed) {
				return;
			}
			if (download != null) {
				download.log("Closing download attempt: ", reason);
			}
			noRequeue = disallowRequeue;
			closed = true;
			closeCurrentDownloader();
			failureReason = reason;
			temporaryFailure = mayRestart;
			try {
				thread.interrupt();
			} catch (Exception e) {}
			synchronized (this) {
				notifyAll();
			}
		}
	}
	
	/**
	 * True once a permitted downloader has begun a transfer during this attempt.
	 */
	public boolean wasAttempted() {
		return attempted;
	}

	public String getUnattemptReason(){
		return unattemptReason;
	}
	
	/**
	 * Reports the disallowRequeue value passed to close; it stays false if close was never called.
	 */
	public boolean getDisallowRequeue() {
		return noRequeue;
	}

}
