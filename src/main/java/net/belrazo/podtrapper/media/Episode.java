/*
 * Models one podcast episode: its persisted record (an EpisodeBeanV2 with a status bit set,
 * progress counters and text fields), its download, its local file and its row in the episode
 * list. The download queue calls back into downloadStarted, downloadProgress and downloadEnded,
 * which update the size and byte counts, replace the status, save the record and notify listeners.
 * Status queries such as willDownload, isDeleted and isDownloadComplete read those bits and drive
 * getDownload, updateItem and the delete, reset and re-download flows. The local filename comes
 * from the podcast manager and is renamed to its proper form whenever the episode is known to have
 * downloaded bytes.
 */
package net.belrazo.podtrapper.media;

import android.content.Context;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.download.DownloadStakeholder;
import net.belrazo.podtrapper.plat.HttpRequest;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.plat.bb.beans.EpisodeBeanV2;
import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;
import net.belrazo.podtrapper.player.PlayerStatusListener;
import net.belrazo.podtrapper.test.Log;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.EnhancedProgressItem;
import net.belrazo.podtrapper.ui.HelpBox;
import net.belrazo.podtrapper.ui.IconManager;
import net.belrazo.util.DeviceUtil;
import net.belrazo.util.RetryManager;
import net.belrazo.util.SU;
import net.belrazo.util.StringBuilder;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.io.FileNotFoundException;
import net.rim.device.api.io.http.HttpDateParser;
import net.rim.device.api.util.Comparator;
import net.rim.device.api.util.MathUtilities;
import net.rim.device.api.util.StringUtilities;

import tagsoup.HTMLToTextConverter;

/**
 * Status flags are bits in data.status, but setStatus replaces the whole value, so setting one
 * state clears every other bit, including STATUS_NOAUTO_DL and STATUS_DL_FAILED.
 */
public class Episode extends Playable implements DownloadStakeholder, PlayerStatusListener, EnhancedItemContainer {
	
	// system status
	private static final int STATUS_NEW=0;
	private static final int STATUS_PARTIAL=1; // some portion of the episode has been downlaoded
	private static final int STATUS_COMPLETE=2; // the episode has been fully downloaded
	private static final int STATUS_DELETED=4;
	private static final int STATUS_DOWNLOADING=8;
	private static final int STATUS_NOAUTO_DL=16; 
	private static final int STATUS_PERM_DELETED=32; // the episode has been deleted from the database
	private static final int STATUS_DL_FAILED=64; // we were unable to download the file
	
	private static final int FLAG_BITS_PRESERVE=1;
	
	/**
	 * One day in milliseconds (86,400,000), used as the grace period in shouldPermanentlyDelete.
	 */
	private static final int PERM_DELETE_TIME=(1000*60*60*24);
	
	public static String STORABLE_TYPE="Episode";
	
	private final static long FLAG_POS_PRESERVE = 1;
	
	/**
	 * Byte threshold of 20,000 below which abortDownload treats a response as too small to be
	 * media.
	 */
	public static final int MIN_DOWNLOAD_SIZE = 20*1000;
	
	private EnhancedProgressItem enhancedItem;
	private Podcast podcast=null;
	private String calcedSubTitle = null;
	private int id = 0; // database id is not known yet
	private Download download; // download object for this episode
	private EpisodeBeanV2 data = new EpisodeBeanV2();
	/**
	 * Zero means shouldPermanentlyDelete has not yet seen this episode; its first call records the
	 * current time instead of deciding.
	 */
	private long lastSawDate=0;
	/**
	 * Null means no recorded failure, so shouldRetry allows a retry; it is created on the first
	 * failure and dropped by setRetrySucceeded.
	 */
	private RetryManager retryMan;
	/**
	 * Defaults to Integer.MAX_VALUE so episodes without a feed position sort after all positioned
	 * ones in the feed-order comparator.
	 */
	private int feedOrder = Integer.MAX_VALUE;
	
	private static final int MAX_SUBTITLE_LENGTH=400;
	
	private void setRetryFailed() {
		if(retryMan==null) {
			retryMan = new RetryManager();
		}
		retryMan.setFailure();
	}
	private void setRetrySucceeded() {
		retryMan = null;
	}
	
	boolean shouldRetry() {
		return retryMan == null || retryMan.shouldRetry();
	}
	
	/**
	 * New episodes start with only STATUS_NOAUTO_DL set, so willDownload is false until
	 * markForDownload(true) or a reset with auto set clears it.
	 */
	public Episode(Podcast p) {
		super(p.getService());
		data.status = STATUS_NOAUTO_DL;
		podcast = p;
	}
	
	public boolean equals(Object o) {
		if(o == this) return true;
		if(!(o instanceof Episode)) return false;
		Episode e = (Episode)o;
		// A shared database id decides equality only when it is non-zero, since zero means no id
		// has been assigned yet.
		if(e.id == this.id && id != 0) return true;
		if(podcast != null && podcast.equals(e.podcast)) {
			int duplicateMode = podcast.getDuplicateMatchMode();
			// mode 1 matches duplicates by title, otherwise by URL
			if(duplicateMode==1)
				return StringUtilities.strEqual(getTitle(), e.getTitle());
			else 
				return StringUtilities.strEqual(getUrl(), e.getUrl());
		}
		
		return false;
	}
	
	public void setFeedOrder(int order) {
		feedOrder = order;
	}
	
	public int getFeedOrder() { return feedOrder; }
	
	/**
	 * Drops the reference only when the download queue no longer holds this download, so a queued
	 * download is never orphaned from its episode.
	 */
	public void freeDownload() {
		if(download != null && !podcast.getService().getDownloadQueue().hasDownload(download, true)) {
			download = null;
		}
	}
	
	public boolean isPreserved() {
		int rval = Utilities.getBitsInLong(data.flags1, FLAG_POS_PRESERVE, FLAG_BITS_PRESERVE);
		return rval == FLAG_BITS_PRESERVE;
	}
	
	public void setPreserved(boolean val) {
		data.flags1 = Utilities.setBitsInLong(data.flags1, val?FLAG_BITS_PRESERVE:0, FLAG_POS_PRESERVE, FLAG_BITS_PRESERVE);
		updateItem();
		save();
	}
	
	public long getSize() {
		return data.size;
	}
		
	public boolean isReadyToPlay() {
		return isDownloadComplete() && super.isReadyToPlay();
	}
	
	/**
	 * A complete episode reports 100 and a deleted one 0; otherwise the result is
	 * downloaded*100/size clamped to 0..100, for example 5,000 of 20,000 bytes gives 25, and an
	 * unknown size of 0 gives 0.
	 */
	public int getDownloadPercent() {
		return isDeleted()?0:(isDownloadComplete()?100:
			(data.downloaded>0?
					(data.downloaded==data.size?100:
						(data.size > 0?
						MathUtilities.clamp(0, (int)(data.downloaded * 100 / data.size), 100):0)):0));	
	}
	
	public boolean fileExists() {
		PFile file = null;
		try {
			file = getFile();
			if(file.exists()) {
				Utilities.close(file);
				return true;
			}
			Utilities.close(file);
			return false;
		} catch (Exception e) {
			Utilities.close(file);
			return false;
		} catch (Throwable e) {
			Utilities.close(file);
			throw e;
		}
	}
	
	/**
	 * Unlike getDownloadPercent, a zero-byte record is reported as 0% whether or not a file
	 * exists, and a file that is missing despite recorded bytes is reported as needing a new
	 * download.
	 */
	public String getDownloadStatus() {
		return isDeleted()?"Deleted":(data.downloaded>0?
				(fileExists()?(data.downloaded==data.size?SU.concat("100% Downloaded (", Utilities.bytesToString(data.size), ")"):
				(data.size > 0?
				SU.concat(String.valueOf((int)(data.downloaded * 100 / data.size)), "% Downloaded (", Utilities.bytesToString(data.downloaded), ")"):"Unknown"))
				:"Missing (need to redownload?)")
				:(willDownload()?"0% Downloaded (scheduled)":"0% Downloaded (not scheduled)"));
	}

	public int getIndex(boolean includeDeleted) { return podcast.getIndex(this, includeDeleted);	}
	
	public int getListenedPercent() { return getListenedPercent(data.listened, data.durationLong); }
	
	public String getListenedStatus() { return getListenedStatus(data.listened, data.durationLong); }
	
	public boolean isDeleted() { return (data.status & STATUS_DELETED)!=0 || (data.status & STATUS_PERM_DELETED) != 0; }
	
	public boolean isReallyDeleted() { return (data.status & STATUS_PERM_DELETED)!=0; }
	
	/**
	 * A new Download is built only when there is a URL, the episode is not complete, not deleted,
	 * scheduled, and has no live download; it carries the stored size and received count so
	 * earlier progress is kept.
	 */
	public Download getDownload() {
		if(data.url==null)
			return null;
		else {
			if(!isDownloadComplete() && !isDeleted() && willDownload() && (download == null || download.isCancelled())) {
				download = new Download(podcast.getService(), data.url, getFilename(), this);
				if(podcast.getImpersonateItunes()) {
					download.setUserAgent(Download.ITUNES_USER_AGENT);
				}
				podcast.attachCredentials(download);
				download.setLength(data.size);
				download.setReceived(data.downloaded);
			}
			return download;
		}
	}
	
	private String getProperFilename() {
		return podcast.getService().getPodcastManager().getFilename(this, true, data.guid);
	}
	
	/**
	 * Renames only when the target name is free and the current file exists, so an existing file
	 * under the proper name is never overwritten.
	 */
	private void renameFile(String currentFilename, String properFilename) throws IOException {
		
		PFile proper=null, current=null;
		try {
			proper = podcast.getService().getPlatform().getFile(properFilename);
			current = podcast.getService().getPlatform().getFile(currentFilename);
			if(!proper.exists() && current.exists()) {
				current.safeRename(properFilename);
			} else if(proper.exists()) {
				
			}
		} finally {
			Utilities.close(current);
			Utilities.close(proper);
		}
	}
	
	public void renameIfNecessary() {
		renameIfNecessary(null);
	}
	
	/**
	 * When no current name is given it is asked from the podcast manager; rename failures are
	 * swallowed, so callers keep using the proper name either way.
	 */
	public void renameIfNecessary(String currentFilename) {
		String properFilename = getProperFilename();
		if(currentFilename == null) {
			currentFilename = podcast.getService().getPodcastManager().getCurrentFilename(this);
		}
		if(currentFilename != null && !properFilename.equals(currentFilename)) {
			try {
				renameFile(currentFilename, properFilename);
			} catch (Exception e) {
			}	
		}
	}
	
	/**
	 * Has a side effect: once any bytes are recorded, the file on disk is moved to the proper name
	 * before that name is returned.
	 */
	public String getFilename() {
		String properFilename = getProperFilename();
		if(data.downloaded > 0) renameIfNecessary();
		return properFilename;
	}
	
	public PFile getFile() throws IOException { 
		return podcast.getService().getPlatform().getFile(getFilename()); 
	}
	
	// the content type is stored lower case in the guid field
	public void setContentType(String contentType) {
		String contentTypeLower = contentType != null?contentType.toLowerCase():contentType;
		data.guid = contentTypeLower;
	}
	
	/**
	 * Derives the type from the extension of the local filename, not from the value stored by
	 * setContentType.
	 */
	public String getContentType() { 
		return MediaFile.getContentType(null, Utilities.getExtension(getFilename(), null), MediaFile.DEFAULT_CONTENT_TYPE);
	}
	
	public synchronized void setMediaMode(boolean mediaMode) throws FileNotFoundException {
		try { Utilities.close(getFile()); }
		catch (Exception e) {}
	}
	
	public Podcast getPodcast() { return podcast; }
	
	public String getTitle() { return data.title==null?"":data.title; }
		
	/**
	 * Builds podcast title, then " - " and the date if present, then " - " and the title, then the
	 * extension from the URL, falling back to one chosen from the stored content type; "Show",
	 * "D", "T" and a URL ending in .mp3 give "Show - D - T.mp3" before unsafe characters are
	 * handled.
	 */
	public String getSaveFileName() {
		StringBuilder filename = SU.getBuffer();
		
		String podcastTitle = getPodcast().getTitle();
		String date = getPubDate();
		String title = getTitle();
		
		filenameAppendString(filename, podcastTitle, "");
		filenameAppendString(filename, date, " - ");
		filename.append(" - ");
		filenameAppendString(filename, title, "");
		filename.append(".");
		filename.append(Utilities.getExtension(
				getUrl(),
				MediaFile.contentTypeToExtension(data.guid, MediaFile.DEFAULT_EXTENSION, MediaFile.DEFAULT_VIDEO_EXTENSION, MediaFile.DEFAULT_AUDIO_EXTENSION)));
		
		SU.filenameSafe(filename);
		
		String rval = filename.toString();
		// The buffer is borrowed from a shared pool, so it must be handed back after copying its
		// text out.
		SU.returnBuffer(filename);
		return rval;
	}
	
	private void filenameAppendString(StringBuilder b, String s, String sep) {
		if(s != null && s.length()>0) {
			if(sep != null)
				b.append(sep);
			b.append(s.toString());
		}
	}
	
	public void setTitle(String title) { data.title=title; }
	
	/**
	 * The result is computed once and cached; the summary is used when the subtitle is null or
	 * empty, the publication date is always prefixed, and the text is cut to 400 characters.
	 */
	public String getSubtitle() {
		if(calcedSubTitle == null) {
			String strToUse = data.subtitle;
			if(strToUse == null || strToUse.length() == 0)
				strToUse = data.summary;
			if(strToUse == null)
				calcedSubTitle = getPubDate();
			else
				calcedSubTitle = SU.concat(getPubDate(), ": ", strToUse);
			if(calcedSubTitle.length() > MAX_SUBTITLE_LENGTH) {
				calcedSubTitle = calcedSubTitle.substring(0, MAX_SUBTITLE_LENGTH);
			}
		}
		return calcedSubTitle; 
	}
	
	public void setSubtitle(String subtitle) { data.subtitle = subtitle; }
	
	public String getSummary() { return data.summary==null?"":data.summary; }
	
	public void setSummary(String summary) { data.summary = summary; }
	
	public void setSize(long size) { data.size=size; }
	
	public String getUrl() {return data.url;}
	
	public void setUrl(String url) { data.url = url; }
	
	public void setStatus(int status) { data.status=status; updateItem(); }
	
	public String getDurationString() { return data.durationString; }
	
	public void setDurationString(String durationString) { data.durationString=durationString; }
	
	/**
	 * Nothing is written once the episode is permanently deleted, so a deleted record cannot be
	 * recreated; a missing id is allocated first.
	 */
	public void save() {
		if(!isReallyDeleted()) {
			if(id == 0) getId();
			data.id = id;
			BBDataStoreOS store = podcast.getService().getPlatform().getDataStore();
			store.setEpisode(data);
			store.save();
		}
	}
	
	/**
	 * The id is set even when no record is found, in which case the current data is kept and false
	 * is returned.
	 */
	public boolean load(int id) {
		this.id = id;
		BBDataStoreOS store = podcast.getService().getPlatform().getDataStore();
		EpisodeBeanV2 bean = store.getEpisode(this.id);
		if(bean == null)
			return false;
		else {
			data = null;
			data = bean;
			return true;
		}
	}

	public int getOrder() {
		return data.order; 
	}
	public void setOrder(int order) {
		data.order = order;
	}
	
	/**
	 * The row is created lazily and filled immediately by updateItem, which does nothing while the
	 * row is null.
	 */
	public EnhancedItemBase getEnhancedListElement() {
		if(enhancedItem==null) {
			enhancedItem=new EnhancedProgressItem(this);
			updateItem();
		}
		return enhancedItem;
	}
	
	/**
	 * Refreshes every field of the list row from the current state; runtime errors are logged with
	 * their class and message and then rethrown.
	 */
	protected void updateItem() {
		try {
		if(enhancedItem!=null) {
			boolean downloadComplete=isDownloadComplete();
			boolean isDeleted = isDeleted();
			int downloadPercent = getDownloadPercent();
			int listenedPercent = getListenedPercent();	
			if(isDeleted)
				enhancedItem.setTransparency(128);
			else
				enhancedItem.setTransparency(255);
			enhancedItem.setTitle(getTitle());
			enhancedItem.setSubtitle(isDeleted?"Deleted":getSubtitle());

			enhancedItem.setMax(100);
			// The bar shows listening progress once the download is complete and download progress
			// before that.
			enhancedItem.setValue(MathUtilities.clamp(0, downloadComplete?listenedPercent:downloadPercent, 100));

			String statusLine=null;
			
			if(listenedPercent != 0 || isDownloadComplete())
				statusLine=SU.concat(listenedPercent, "% Listened");

			// Before completion the line distinguishes a scheduled download, a failed one, which
			// has STATUS_NOAUTO_DL and so is not scheduled, and one never marked.
			if(!isDownloadComplete() && statusLine==null)
				if(willDownload())
					statusLine=downloadPercent==0?"Waiting to Download":SU.concat(downloadPercent, "% Downloaded");
				else if(downloadFailed())
					statusLine="Download Failed";
				else
					statusLine="Not Marked For Download";

			enhancedItem.setStatusLine(statusLine);
			boolean second = false;
			enhancedItem.setSecondaryBitmap(null);
			if(isLastPlayed()) {
				if(isPlaying())
					enhancedItem.setModifierBitmap(IconManager.getBitmap(6));
				else
					enhancedItem.setModifierBitmap(IconManager.getBitmap(3));
				second = true;
			} else if(downloadComplete && data.listened == 0) {
				enhancedItem.setModifierBitmap(IconManager.getBitmap(27));
				second = true;
			} else 
				enhancedItem.setModifierBitmap(null);
			// The preserved icon takes the secondary slot when the modifier slot is already used
			// by the playing or unplayed icon.
			if(isPreserved()) {
				if(second) {
					enhancedItem.setSecondaryBitmap(IconManager.getBitmap(23));
				} else {
					enhancedItem.setModifierBitmap(IconManager.getBitmap(23));
				}
			}
			
			enhancedItem.setBgColor(downloadComplete?0xA9A9A9:-1);
			enhancedItem.setFgColor(downloadComplete?0x00008B:0xA9A9A9);
			enhancedItem.setLeftText(getStatusLeft());
			enhancedItem.setRightText(getStatusRight());
			enhancedItem.redraw();
		}
		} catch (RuntimeException e) {
			Podcatcher.log.log("Error in Episode.updateItem: ", e.getClass().getName(), e.getMessage());
			throw e;
		}
	}
	
	public boolean downloadFailed() {
		return (data.status & STATUS_DL_FAILED) != 0;
	}
	
	/**
	 * Callbacks for a download other than the current one, or after completion, are ignored; this
	 * is why resetDownload detaches the download before cancelling it.
	 */
	public void downloadEnded(Download download) {
		if(download==this.download&&!isDownloadComplete()) {
			long dLength = download.getLength();
			long dRecv = download.getReceived();
			setSize(dLength);
			data.downloaded = dRecv;
			if(download.isFinished()) {
				podcast.getService().getDownloadQueue().notifyOfCompletedPodcast();
				// Setting complete replaces every other status bit; the content type is stored
				// before renaming because the proper filename is built with data.guid.
				setStatus(STATUS_COMPLETE);
				setContentType(download.getContentType());
				renameIfNecessary();
				Vector playlists = podcast.getAutoAddToPlaylists();
				for(int i = 0; i < playlists.size(); i++) {
					Playlist playlist = (Playlist)playlists.elementAt(i);
					if(playlist != null) {
						playlist.enqueue(this);
						playlist.save();
					}
				}
				podcast.downloadAndDeleteIfNecessary(null, null);
				podcast.getService().getPodcastManager().setPodcastAltered(podcast);
				if(this.equals(podcast.getService().getPlayerManager().whatsPlaying())) {
					podcast.getService().getPlayerManager().fixPlayer();
				}
			} else if(download.isPartial()) {
				setStatus(STATUS_PARTIAL);
				if(download.isCancelled()) {
					resetDownload(false, false, true, false, true);
				}
			} else if(download.isPermFailed()) {
				// A permanent failure clears scheduling and sets the failed bit, so willDownload
				// turns false and the row shows a failed download.
				setRetryFailed();
				setStatus(STATUS_NOAUTO_DL|STATUS_DL_FAILED);
			} else  if(download.isCancelled()) {
				resetDownload(false, false, true, false, true);
			} else if(download.getReceivedThisAttempt()==0 ) {
				
				// An attempt that received no bytes counts as a failure for the retry manager
				// without changing the status.
				setRetryFailed();
			}
			save();
			notifyOfUpdate();
		}
	}
	
	/**
	 * Each progress callback saves the record, keeping the stored byte count close to what is on
	 * disk.
	 */
	public void downloadProgress(Download download) {
		long dLength = download.getLength();
		long dRecv = download.getReceived();
		if(dLength!=data.size)
			setSize(dLength);
		data.downloaded=dRecv;
		save();
		notifyOfTimeChange();
	}
	
	public void downloadStarted(Download download) {
		setStatus(STATUS_DOWNLOADING);
	}
	
	/**
	 * Ids are allocated lazily from the settings counter, so an episode that is never saved or
	 * asked for its id never consumes one.
	 */
	public int getId() { 
		if(id==0)
			id=podcast.getService().getSettings().getNextPodcastId();
		
		return id;
	}
	
	public void notifyFileDeleted() {
		data.downloaded=0;
		save();
	}
	
	/**
	 * Closes the player first when this episode was last played; the file goes to the recycle bin
	 * only if a URL exists and bytes were recorded, and the bin is told to skip keeping it when
	 * useRecycleBin is false.
	 */
	private boolean deleteLocalFile(boolean useRecycleBin) {
		closePlayer("Episode.deleteLocalFile called");
		if(data.url != null && data.downloaded > 0) {
			RecycleBin bin = podcast.getService().getRecycleBin();
			bin.add(this, !useRecycleBin);
		}
		return true;
	}
	
	public void resetListened() {
		this.data.listened=0;
		save();
		notifyOfUpdate();
	}
	
	/**
	 * Has no effect on a complete episode, so a finished download is never re-marked.
	 */
	public void markForDownload(boolean auto) {
		if(!isDownloadComplete()) {
			if(auto)
				setStatus(STATUS_NEW);
			else
				setStatus(STATUS_NOAUTO_DL);
		}
	}
	
	/**
	 * Clears retry failures, removes the episode from every playlist queue and cancels any
	 * download; with keepFile false the file is deleted through the recycle bin. The status
	 * becomes STATUS_NEW or STATUS_NOAUTO_DL by auto, and true is always returned.
	 */
	public boolean resetDownload(boolean auto, boolean resetListened, boolean keepFile, boolean recycle, boolean notify) {
		setRetrySucceeded();
		podcast.getService().getPodcastManager().dequeueFromAll(this, "Episode.resetDownload");
		Download current = download;
		// The field is cleared before cancelling so that downloadEnded, which compares against
		// this field, ignores the cancelled download.
		download=null;
		if(current != null) {
			try { current.setCancelled(); }
			catch (Exception e) {}
		}
		if(!keepFile)
			deleteLocalFile(recycle);
		download=null;
		if(auto)
			setStatus(STATUS_NEW);
		else
			setStatus(STATUS_NOAUTO_DL);
		if(resetListened)
			this.data.listened=0;
		save();
		if(notify)
			notifyOfUpdate();
		return true;
	}
	
	private void closePlayer(String reason) {
		if(isLastPlayed()) {
			try {
				podcast.getService().getPlayerManager().closeCurrent(reason);
			} catch (Throwable t) {}
		}
	}
	
	public boolean doDelete(boolean completely, boolean redraw) {
		return doDelete(completely, redraw, false);
	}
	
	/**
	 * Any exception is wrapped in a RuntimeException with its text, so callers see a single
	 * failure type.
	 */
	public boolean doDelete(boolean completely, boolean redraw, boolean recycle) {
		try {
			closePlayer("doDelete called in Episode");
			podcast.getService().getPodcastManager().dequeueFromAll(this, "Episode.doDelete");
			setPreserved(false);
			if(isLastPlayed())
				podcast.getService().getSettings().setLastPlayed(null);
			if(download != null) {
				download.setCancelled();
				podcast.getService().getDownloadQueue().removeDownload(download);
			}
			// Waits up to 100 passes of 100 ms, about ten seconds, while the download is still the
			// queue's current one or the episode is still last played, so the file is not deleted
			// while in use.
			int count = 0;
			while((count++) < 100 && ((download != null && download.equals(podcast.getService().getDownloadQueue().getCurrentDownload()))
					|| isLastPlayed()))
			{
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}
			if(deleteLocalFile(recycle)) {
				if(completely) {
					// The permanent-deleted bit is set before the store delete so that later save
					// calls skip writing the record back.
					setStatus(STATUS_PERM_DELETED);
					BBDataStoreOS store = podcast.getService().getPlatform().getDataStore();
					store.deleteEpisode(this.id);
					podcast.setEpisodeDeleted(this, true, true);
					store.save();
				} else {
					setStatus(STATUS_DELETED);
					podcast.setEpisodeDeleted(this, true, false);
					save();
				}
				return true;
			} else {
				if(redraw)
					notifyListeners(false);
				return false;
			}
		} catch (Exception e) {
			throw new RuntimeException(SU.concat("Exception deleting episode", SU.exceptionToString("", e)));
		}
	}
	
	public boolean inRecycleBin() {
		return podcast.getService().getRecycleBin().has(this);
	}

	/**
	 * Complete when downloaded reaches size, partial when some bytes exist, otherwise the given
	 * default; a size of 0 with 0 bytes also counts as complete.
	 */
	private void recalcStatus(int def) {
		if(this.data.downloaded >= data.size) {
			setStatus(STATUS_COMPLETE);
		} else {
			if(data.downloaded > 0) {
				setStatus(STATUS_PARTIAL);
			} else {
				setStatus(def);
			}
		}
	}
	
	public void undelete() {
			if(inRecycleBin()) {
				podcast.getService().getRecycleBin().remove(this);
				recalcStatus(STATUS_NOAUTO_DL);
				save();
				notifyOfUpdate();
			}
	}
	
	public long getListened() { return data.listened; }
		
	/**
	 * The duration string is rebuilt from the new value so that any text from the feed is
	 * replaced.
	 */
	public void updateDuration(long duration) { 
		data.durationLong=duration;
		data.durationString=null;
		data.durationString=Utilities.elapsedTimeToString(data.durationLong);
	}
		
	/**
	 * Returns -1 when parsing fails or yields 0, so a bad date is stored as -1 rather than as the
	 * epoch.
	 */
	private long convertPubDate(String pubDate) {
		try {
			long myDate=HttpDateParser.parse(pubDate);
			if(myDate != 0) return myDate;
		} catch (Exception e) {}

		return -1;
	}
	
	public String getPubDate() { 
		return DeviceUtil.dateMillisToString(data.pubDate);
	}
	
	public long getPubDateLong() {
		return data.pubDate;
	}
	
	public void setPubDate(String pubDate) { data.pubDate=convertPubDate(pubDate); }
	
	public boolean isDownloadComplete() { return (data.status&STATUS_COMPLETE)!=0; }
	
	/**
	 * Scheduled means not deleted and the no-auto-download bit clear; STATUS_NEW, 0, satisfies
	 * this.
	 */
	public boolean willDownload() { return !isDeleted() && (data.status&STATUS_NOAUTO_DL)==0; }
	
	public int getIcon1() { return 0; }
	
	public int getIcon2() { return 0; }
	
	
	public String getStatusLeft() { 
		return isDownloadComplete()?
				Utilities.elapsedTimeToString(data.listened):
				Utilities.bytesToString(data.downloaded); 
	}
	
	/**
	 * For a complete episode with a known duration and some listening, shows the remaining time, a
	 * slash and the total, for example 60 minutes with 10 heard gives the 50-minute value then the
	 * 60-minute one; otherwise the size.
	 */
	public String getStatusRight() {
		if(isDownloadComplete()) {
			if(data.durationLong!=0) {
				StringBuilder b = SU.getBuffer();
				if(data.listened != 0) {
					b.append(Utilities.elapsedTimeToString(data.durationLong-data.listened));
					b.append("/");
				}
				b.append(data.durationString==null?
						Utilities.elapsedTimeToString(data.durationLong):
						data.durationString);
				String rval = b.toString();
				SU.returnBuffer(b);
				return rval;
			} else
				return data.durationString!=null?
						data.durationString:
						Utilities.bytesToString(data.size);
		} else 
			return Utilities.bytesToString(data.size);
		
	}
	
	/**
	 * True only for an episode that is deleted, not preserved, not complete and not scheduled, and
	 * whose podcast got a new episode more than one day after lastSawDate was recorded.
	 */
	public boolean shouldPermanentlyDelete() {
		if(lastSawDate == 0) {
			lastSawDate = System.currentTimeMillis();
			return false;
		}
		return
		isPreserved()?false:(
		isDownloadComplete()?false:
		(willDownload()?false:
		(!isDeleted()?false:
		getPodcast().getLastNewEpisodeTime()-(PERM_DELETE_TIME) > lastSawDate)));
	}
	
	public void setSawLastUpdate() {
		lastSawDate=System.currentTimeMillis();
	}
	
	/**
	 * Sorts ascending either by position in the feed or by the stored order field, chosen at
	 * construction.
	 */
	private static class EpComparator implements Comparator {
		private boolean onFeedOrder = false;
		public EpComparator() {
			
		}
		public EpComparator(boolean onFeedOrder) {
			this.onFeedOrder = onFeedOrder;
		}
		public int compare(Object o1, Object o2) {
			int order1, order2;
			if(onFeedOrder) {
				order1 = ((Episode) o1).feedOrder;
				order2 = ((Episode) o2).feedOrder;
			} else {
				order1 = ((Episode) o1).data.order;
				order2 = ((Episode) o2).data.order;
			}
			return order1<order2?-1:(order1>order2?1:0);
		}
	}
	
	public static Comparator getComparator() {
		return getComparator(false);
	}
	
	public static Comparator getComparator(boolean feedOrder) {
		return new EpComparator(feedOrder);
	}
	
	public void downloadManagerChangedState() {}
	
	/**
	 * With a context and a full or partial download, the user chooses whether to discard the file;
	 * discarding also resets listening. Without a context, a cancelled or permanently failed
	 * download or a missing one is reset keeping the file; otherwise, for example during an active
	 * download, nothing happens.
	 */
	public void reDownload(final Context context) {
		setRetrySucceeded();
		// Runs after the reset, which clears the download field, so getDownload here builds a
		// fresh download to append; if the podcast is over its keep limit the episode is preserved
		// and a help dialog is shown.
		final Runnable postRunner = new Runnable() {
			public void run() {
				Download d = getDownload();
				if(d!=null) {
					podcast.getService().getDownloadQueue().appendDownload(d);
					if(podcast.overToKeep()) {
						setPreserved(true);
						HelpBox.displayHelpDialog(d.getService().getServiceContext(), d.getService(), 3, true);
					}
				}
			}
		};
		Download d = getDownload();
		boolean isFinished = isDownloadComplete();
		if(context!=null&&isFinished) {
			XScreenManager.askYesNo(
					context, 
					"This episode has a full download, discard it?", 
					false, 
					new Utilities.NewThreadRunnable() {
						public void run2() {
							resetDownload(true, true, false, false, true);
							postRunner.run();
						}
					},
					new Utilities.NewThreadRunnable() {
						public void run2() {
							resetDownload(true, false, true, false, true);
							postRunner.run();
						}
					}
			);
		} else if(context!=null&&data.downloaded>0) {
			XScreenManager.askYesNo(
					context, 
					"This episode has a partial download, discard it?", 
					false, 
					new Utilities.NewThreadRunnable() {
						public void run2() {
							resetDownload(true, true, false, false, true);
							postRunner.run();
						}
					},
					new Utilities.NewThreadRunnable() {
						public void run2() {
							resetDownload(true, false, true, false, true);
							postRunner.run();
						}
					}
			);
		} else if(d!=null&&(d.isCancelled()||d.isPermFailed())) {
			new Utilities.NewThreadRunnable() {
				public void run2() {
					resetDownload(true, true, true, false, true);
					postRunner.run();
				}
			}.run();
		} else if(d==null) {
			new Utilities.NewThreadRunnable() {
				public void run2() {
					resetDownload(true, true, true, false, true);
					postRunner.run();
				}
			}.run();
		}
	}
	
	public void infoToLog(Log l) {
		l.log("Episode: ", getTitle());
		l.log("Path: ", getFilename());
		PFile p=null;
		try {
			p=getFile(); 
			if(p.exists())
				l.log("Size: ", String.valueOf(p.length()));
			else
				l.log("Size: Missing file");
		} catch (Exception e) { 
			l.log("Size: ", e.toString()); 
		} finally { Utilities.close(p); }
		l.log("URL: ", data.url);
	}
	public int getIntId() { 
		return data.id;
	}
	public long getDuration() {
		return data.durationLong;
	}
	
	public void setListened(long listened) {
		data.listened = listened;
	}
	
	/**
	 * Returns true to abort; a known response length under 20,000 bytes aborts only when the
	 * download's own recorded length is also under that size.
	 */
	public boolean abortDownload(Download d, String contentType, HttpRequest req) {
		long contentLength = req.getResponseLength();
		if(contentLength != -1 && contentLength < MIN_DOWNLOAD_SIZE && d.getLength() < MIN_DOWNLOAD_SIZE) {
			d.log("Content length is less than 20k, probably not a media file, aborting");
			return true;
		}
		String extn = Utilities.getExtension(req.getPath(), "", true);
		
		int mediaType = MediaFile.getMediaType(contentType, extn, false);
		if(mediaType == 1) {
			d.log(contentType, " is not a valid media format, aborting");
			return true;
		} else {
			int allowedTypes = podcast.getAllowedDownloadTypes();
			// when unknown types are not allowed, the media type must be one of the allowed ones
			if((allowedTypes & 4) == 0) {
				// Maps mediaType 8 to allowed-type bit 1 and mediaType 4 to bit 2; any other type
				// maps to 0 and is always rejected here, for example allowed types 1 with
				// mediaType 4 gives bit 2 and aborts.
				int type = 0;
				if(mediaType == 8) type |= 1;
				if(mediaType == 4) type |= 2;
				if((allowedTypes & type) == 0) {
					d.log("Media type (", String.valueOf(type), " not allowed for this podcast, only: ", String.valueOf(allowedTypes));
					return true;
				}
			}
		}
		
		return false;
	}
	public int getAllowedTransportTypes() {
		return podcast.getAllowedTransportTypes(2);
	}
	
	public String getHumanDescription() {
		return SU.concat("Episode of ", getPodcast().getDisplayTitle());
	}
	
	protected void notifyOfUpdate() {
		super.notifyOfUpdate();
		podcast.everythingChanged(this);
	}
	
	public boolean getDeleteAfterListening() {
		return podcast.getDeleteAfterListening();
	}
	
	/**
	 * One converter is shared by all episodes through a weak reference, so it can be reclaimed
	 * when memory is short and is rebuilt on next use.
	 */
	private static WeakReference htmlConverter = null;
	
	/**
	 * Runs the HTML check over the subtitle, summary and title, replacing each with plain text
	 * where it looks like markup.
	 */
	public void fixDescriptions() {
		data.subtitle = fixDescription(data.subtitle);
		data.summary = fixDescription(data.summary);
		data.title = fixDescription(data.title);
	}
	private static String fixDescription(String input) {
		// HTML conversion runs only when both angle brackets appear, or an &amp; or &nbsp; entity
		// does. Other text is returned untouched.
		if(input == null) return input;
		else if(
			(input.indexOf('<') != -1 && input.indexOf('>') != -1)
			|| (input.indexOf("&amp;") != -1)
			|| (input.indexOf("&nbsp;") != -1)
		) return convertHtml(input);
		else return input;
	}
	
	/**
	 * A conversion error returns the input unchanged, so a bad fragment never loses the original
	 * text.
	 */
	private static String convertHtml(String input) {
		if(input == null) return input;
		HTMLToTextConverter converter = null;
		if(htmlConverter != null) {
			converter = (HTMLToTextConverter) htmlConverter.get();
		}
		if(converter == null) {
			converter = new HTMLToTextConverter();
			htmlConverter = new WeakReference(converter);
		}
		try {
			return converter.convert(input);
		} catch (Exception e) {
			return input;
		}
	}
	
	public String toString() {
		return getTitle();
	}
}
