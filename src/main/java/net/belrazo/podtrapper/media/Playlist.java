/*
 * Holds an ordered queue of playable items backed by a persisted record that stores the name,
 * flags, sort settings and item keys. load reads that record from the platform data store and
 * turns each stored key back into a Playable, and save writes the queue back as episode ids or
 * media filenames. Each mutator changes the queue while holding this object's monitor, then
 * notifies listeners and schedules a deferred save. Sort settings are kept in the record as a
 * comma-separated string and cached after first use. Static helpers supply a name comparator and a
 * dialog for picking a playlist.
 */
package net.belrazo.podtrapper.media;

import android.content.Context;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.bb.beans.PlaylistBeanV1;
import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;
import net.belrazo.podtrapper.player.PlaylistListener;
import net.belrazo.util.DelayedRunner;
import net.belrazo.util.SU;
import net.belrazo.util.SynchronizedQueue;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.crypto.RandomSource;
import net.rim.device.api.util.Comparator;
import net.rim.device.api.util.IntIntHashtable;
import net.rim.device.api.util.ListenerUtilities;
import net.rim.device.api.util.StringUtilities;

public class Playlist
{
	private PodcatcherService service;
	/**
	 * Zero means no id has been assigned yet; save then takes the next id from settings before
	 * writing.
	 */
	private int id = 0;
	
	/**
	 * Deferred writer: its run calls save, and saveLater schedules it with runLater(3) so the
	 * store is not written on every change.
	 */
	private DelayedRunner saver = new DelayedRunner(){public void run() {save();}};
	/**
	 * Listener array maintained through ListenerUtilities; it is null until the first listener is
	 * added.
	 */
	Object[] playlistListeners = null;
	
	private PlaylistBeanV1 data = new PlaylistBeanV1();
	/**
	 * Live play queue of Playable objects in play order; getFirst reads index 0 and enqueue
	 * appends at the end.
	 */
	private SynchronizedQueue items = new SynchronizedQueue();

	
    public Playlist(PodcatcherService service)
	{
    	this.service = service;
	}

    /**
     * Returns false when the store has no record for the id, leaving the queue and record
     * untouched but keeping the new id. Stored entries are walked from last to first and
     * unshifted, so the stored order is kept. For example, stored [A,B,C] unshifts C, then B, then
     * A, giving A,B,C. Entries that settings cannot resolve to a Playable are dropped. Items
     * already queued are not removed; the loaded items go in front of them.
     */
    public boolean load(int id)
    {
    	boolean rval = false;
    	this.id = id;
    	
        BBDataStoreOS store = service.getPlatform().getDataStore();
        PlaylistBeanV1 pl = store.getPlaylist(this.id);
        
        if (pl != null)
        {
        	data = null;
        	data = pl;
        	synchronized (this)
        	{
	            if (data.items != null)
	            	for (int j = data.items.size() - 1; j >= 0; j--)
	            	{
	            		Object use = data.items.elementAt(j);
	            		Playable p = service.getSettings().getPlayableFromObject(use);
	            		if (p != null)
	            			items.unshift(p);
	            	}
        	}
        	
        	rval = true;
        }
        
        return rval;
    }
    
    /**
     * Only Episode and MediaFile entries are written, as Integer ids and filename strings, which
     * are the two forms load resolves back. Any other Playable is left out of the record. Holding
     * the monitor keeps mutators from changing the queue while it is copied.
     */
    public synchronized void save()
    {
    	if (id == 0)
    		id = service.getSettings().getNextPodcastId();
    	
    	data.id = id;
    	
    	Vector all = items.getAll();
        int size = all.size();
        data.items = null;
        data.items = new Vector(all.size());
        
        for (int i = 0; i < size; i++)
        {
        	Object o = all.elementAt(i);
        	
        	if (o instanceof Episode)
        	{
        		data.items.addElement(new Integer(((Episode)o).getId()));
        	}
        	else if (o instanceof MediaFile)
        	{
        		data.items.addElement(((MediaFile)o).getFilename());
        	}
        }
        
        BBDataStoreOS store = service.getPlatform().getDataStore();
        store.setPlaylist(data);
        store.save();
    }
    
    /**
     * Collects podcasts whose auto-add list contains this playlist, matched through equals, which
     * compares ids. The list is walked backwards, so the result is in reverse manager order.
     */
    public Vector getSourcePodcasts()
    {
    	Vector sources = new Vector();
    	Vector podcasts = service.getPodcastManager().getPodcasts();
    	
    	for (int i = podcasts.size() - 1; i >= 0; i--)
    	{
    		Podcast p = (Podcast)podcasts.elementAt(i);
    		if (p.getAutoAddToPlaylists().contains(this))
    			sources.addElement(p);
    	}
    	
    	return sources;
    }
    
    /**
     * Bit masks within the record's flags1 field, read and written through Utilities.
     */
    private static final long FLAG_RESET_LISTENED = 1;
    private static final long FLAG_REPEAT = 2;
    
    public boolean getRepeat()
    {
    	return Utilities.getFlag(data.flags1, FLAG_REPEAT);
    }
    
    public void setRepeat(boolean value)
    {
    	data.flags1 = Utilities.setFlags(data.flags1, FLAG_REPEAT, value);
    }
    
    public boolean getResetListened()
    {
    	return Utilities.getFlag(data.flags1, FLAG_RESET_LISTENED);
    }
    
    public void setResetListened(boolean value)
    {
    	data.flags1 = Utilities.setFlags(data.flags1, FLAG_RESET_LISTENED, value);
    }
    
    public boolean hasPlayable(Playable e)
    {
    	synchronized (this)
    	{
    		return items.hasItem(e);
    	}
    }
    
    /**
     * The index refers to positions before the item is removed. When the item sat earlier than the
     * target, removing it shifts the target down one place, so index - 1 is used. For example,
     * moving A to 3 in [A,B,C,D] gives [B,C,D], then insert at 2 gives [B,C,A,D], so A lands just
     * before D. An item not already queued is inserted at index. Locks are taken in the same order
     * as in enqueue, this first and then the queue monitor.
     */
    public void move(Playable e, int index)
	{
		synchronized (this)
		{
			synchronized (items.getMonitor())
			{
				int prevIndex = items.indexOf(e);
				items.removeItem(e);
				
				if (prevIndex == -1)
				{
					items.insertItem(e, index);
				}
				else if (prevIndex < index)
				{
					items.insertItem(e, index - 1);
				}
				else
				{
					items.insertItem(e, index);
				}
			}
		}
		
		sendPlaylistUpdatedEvent();
		saveLater();
	}
	

    public void enqueue(Playable e)
    {
    	enqueue(e, null);
    }
    
    public void enqueue(Playable e, Comparator comp)
    {
    	Vector list = new Vector(1);
    	list.addElement(e);
    	enqueue(list, comp);
    }
    
    /**
     * The save is scheduled through sendPlaylistUpdatedEvent rather than directly.
     */
    public void resort(Comparator comp)
    {
    	synchronized(this)
    	{
    		items.sort(comp);
    	}
    	
    	sendPlaylistUpdatedEvent();
    }
    
    public void enqueue(Vector toAdd)
    {
    	enqueue(toAdd, null);
    }
    
    /**
     * Returns true only when at least one item was added. With no comparator and auto-sort on, the
     * cached or stored sort settings are used. Non-Playable entries are skipped. Any item whose
     * int id is already queued, or was added earlier in the same batch, is also skipped. An item
     * is queued only if it is not finished listening after the optional reset. An episode is sent
     * to re-download only when it is neither downloaded nor scheduled to download.
     */
    public boolean enqueue(Vector toAdd, Comparator comp)
    {
    	boolean changed = false;
    	boolean resetListened = getResetListened();
    	
    	if (comp == null && getAutoSort())
    		comp = PlaylistSortSettings.getDefault(this);
    	
    	// Only key presence matters here; the stored value 1 is never read.
    	IntIntHashtable existsHash = new IntIntHashtable();
    	
    	synchronized (this)
    	{
    		synchronized (items.getMonitor())
    		{
		    	Vector current = items.getAll();
		    	
		    	for (int i = current.size() - 1; i >= 0; i--)
		    	{
		    		Playable p = (Playable)current.elementAt(i);
		    		existsHash.put(p.getIntId(), 1);
		    	}
		    	
		        int size = toAdd.size();
		        
		        for (int i = 0; i < size; i++)
		        {
		        	Object o = toAdd.elementAt(i);
		        	if (!(o instanceof Playable))
		        		continue;
		        	
		        	Playable p = (Playable)o;
		        	
		        	//if the item exists already in the playlist, never add it
		        	if (existsHash.containsKey(p.getIntId()))
		        		continue;
		        	
		        	//if the item is listened, and reset listened is on, reset it!
		        	if (p.isFinishedListening() && resetListened)
		        	{
						p.resetListened();
						p.save();
		        	}
		        	
		        	//if the item isn't listened and isn't already being re-downloaded
		        	//re-download it
		        	if (!p.isFinishedListening())
		        	{
		        		if (p instanceof Episode)
		        		{
		        			Episode e = (Episode)p;
		        			
		        			if (!e.isDownloadComplete() && !e.willDownload())
		        				e.reDownload(null);
		        		}
		        		
		    			items.push(p);
		    			// Recording the id here lets duplicates inside toAdd be skipped as well.
		    			existsHash.put(p.getIntId(), 1);
		    			changed = true;
		        	}
		        }
		        
		        if (changed && comp != null)
		        	resort(comp);
    		}
    	}
    	
    	if (changed)
    	{
    		saveLater();
        	sendPlaylistUpdatedEvent();
    	}
    	
    	return changed;
    }
    
    private void saveLater()
    {
    	saver.runLater(3);
    }
    
    /**
     * Returns the count reported by removeItem, and does nothing further when that count is zero.
     * With honorRepeat and repeat on, the item is reset and passed back through enqueue, so it
     * returns at the end or at its sorted place.
     */
    public int dequeue(Playable e, boolean honorRepeat, String reason)
    {
    	int removed = 0;
    	
		synchronized (this)
		{
			removed = items.removeItem(e);
		}
		
		if (removed > 0)
		{
			service.log().log("Removed item ", e.toString(), " from playlist: ", reason);
			
	    	if (honorRepeat && getRepeat())
	    	{
	    		e.resetListened();
	    		enqueue(e);
	    		e.save();
	    	}
	    	
			sendPlaylistUpdatedEvent();
	    	saveLater();
		}
    	
    	return removed;
    }
    
    public int dequeue(Playable e, String reason)
    {
    	return dequeue(e, false, reason);
    }
    
    public Playable getFirst()
    {
    	Playable first = null;
    	
    	synchronized (this)
    	{
    		first = (Playable)items.elementAt(0);
    	}
    	
    	return first;
    }
    
    /**
     * The save is scheduled by the update event.
     */
    public void unshift(Playable e)
    {
    	synchronized (this)
		{
    		synchronized (this)
    		{
    			items.unshift(e);
    		}
    		
    		sendPlaylistUpdatedEvent();
		}
    }

    public void push(Playable e)
    {
    	synchronized (this)
		{
    		items.push(e);
		}
    	
    	sendPlaylistUpdatedEvent();
    }
    
    /**
     * The new listener is called straight away, so it starts from the current contents.
     */
    public void addPlaylistListener(PlaylistListener l)
    {
    	playlistListeners = ListenerUtilities.addListener(playlistListeners, l);
    	
    	//set up the listener with values
		l.playlistUpdated(this);
    }
    
    public void removePlaylistListener(PlaylistListener l)
    {
    	playlistListeners = ListenerUtilities.removeListener(playlistListeners, l);
    }
    
    /**
     * The field is read once, so the loop works on a single array even if listeners are added or
     * removed meanwhile. Every notification also schedules a deferred save.
     */
    private void sendPlaylistUpdatedEvent()
    {
    	Object [] tmpL = playlistListeners;
		int count = 0;
		
		if (tmpL != null)
			count = tmpL.length;
		
		for (int i = 0; i < count; i++)
		{
			PlaylistListener l = (PlaylistListener) tmpL[i];
			l.playlistUpdated(this);
		}
		
		saveLater();
    }

	public void setName(String name)
	{
		data.name = name;
	}
	
	/**
	 * Orders playlists by name, ignoring case. Any argument that is not a Playlist compares as
	 * equal.
	 */
	public static Comparator getComparator()
	{
		return new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				int i = 0;
				
				if (!(o1 instanceof Playlist))
					i = 0;
				else
				{
					Playlist p1 = (Playlist)o1;
					
					if (!(o2 instanceof Playlist))
						i = 0;
					else
					{
						Playlist p2 = (Playlist)o2;
						i = StringUtilities.compareToIgnoreCase(p1.data.name, p2.data.name);
					}
				}
				
				return i;
			}
		};
	}
	
	/**
	 * Sets both the working id and the record id, which getId and equals read.
	 */
	public void setId(int i)
	{
		this.id = i;
		this.data.id = i;
	}
	
	public int getId()
	{
		return data.id;
	}
	
	public boolean equals(Object o)
	{
		boolean rval = false;
		
		if (o instanceof Playlist)
		{
			Playlist p = (Playlist)o;
			rval = (p.getId() == getId());
		}
		
		return rval;
	}

	public String getName()
	{
		return data.name;
	}
	
	/**
	 * Returns a snapshot array filled under the monitor, so callers may iterate it without
	 * locking.
	 */
	public Playable [] getItems()
	{
		synchronized (this)
		{
			Playable [] p = new Playable[items.size()];
			items.fillArray(p);
			return p;
		}
	}
	
	public void clear()
	{
		synchronized(this)
		{
			service.log().log("Playlist cleared");
			items.empty();
		}
		
		sendPlaylistUpdatedEvent();
		saveLater();
	}

	public boolean getAutoSort()
	{
		return data.autoSort;
	}

	public void setAutoSort(boolean playlistAutoSort)
	{
		data.autoSort = playlistAutoSort;
	}
	
	public static abstract interface PlaylistChoiceHandler
	{
		public abstract void playlistChosen(Playlist p);
	}
	
	/**
	 * Builds parallel name and value arrays, with a trailing Cancel entry whose value is -1. A
	 * playlist whose id is -1 is listed with value 0 so that it does not clash with Cancel, and
	 * the handler maps 0 back to getPlaylist(-1). For example, playlists with ids -1 and 7 give
	 * values [0, 7, -1].
	 */
	public static void choosePlaylist(Context context, final PodcatcherService service, String prompt, final PlaylistChoiceHandler handler)
	{
		Vector playlists = service.getPodcastManager().getPlaylists();

		int size = playlists.size();
		String names [] = new String[size + 1];
	    int values [] = new int[size + 1];
		
		//add a choice for each playlist
	    for (int i=0; i<size; i++)
		{
	        Playlist p = (Playlist)playlists.elementAt(i);
	        names[i] = p.getName();
	        values[i] = (p.getId() == -1) ? 0 : p.getId();
		}
	    
	    names[size] = "Cancel";
	    values[size] = -1;
		
		XScreenManager.askChoices(context, prompt, names, values, -1, new XScreenManager.DlgChoiceHandler()
		{
			public void handleChoice(Object name, int value)
			{
				if (value == -1)
				{
					//do nothing!
				}
				else if (value == 0)
				{
					handler.playlistChosen(service.getPodcastManager().getPlaylist(-1));
				}
				else
				{
					handler.playlistChosen(service.getPodcastManager().getPlaylist(value));
				}
				
			}
		});
		
	}
	
	/**
	 * Comparator over three sort levels, each a field and an order, with an option to put the last
	 * played item first.
	 */
	public static class PlaylistSortSettings implements Comparator
	{
		public static final int SORT_FIELD_PODCAST_NAME = 0;
		public static final int SORT_FIELD_EPISODE_DATE = 1;
		public static final int SORT_FIELD_RANDOM = 2;
		public static final int SORT_FIELD_PLAYBACK_PRIORITY = 3;
		public static final int SORT_FIELD_EPISODE_INDEX = 4;
		public static final int SORT_FIELD_EPISODE_INDEX_DELETED = 5;
		public static final int SORT_FIELD_LISTENED_PERCENT = 6;
		public static final int SORT_FIELD_SIZE = 7;
		public static final int SORT_FIELD_EPISODE_TITLE = 8;
		
		public static final int SORT_ORDER_ASCENDING = 0;
		public static final int SORT_ORDER_DESCENDING = 1;
		
		public int sortFields[] = new int[3];
		public int sortOrders[] = new int[3];
		
		public boolean lastPlayedFirst = true;
		
		public PlaylistSortSettings(int sort1, int order1, int sort2, int order2, int sort3, int order3, boolean lastPlayedFirst)
		{
			sortFields[0] = sort1;
			sortFields[1] = sort2;
			sortFields[2] = sort3;
			sortOrders[0] = order1;
			sortOrders[1] = order2;
			sortOrders[2] = order3;
			this.lastPlayedFirst = lastPlayedFirst;
		}
		
		/**
		 * Checks run in this order: the same object compares as 0; then, with lastPlayedFirst on,
		 * a last-played item comes first, and p1 wins when both are last played; then each level
		 * is tried until one is nonzero. Fields that read episode or podcast data give 0 unless
		 * both items are Episodes.
		 */
		public int compare(Object e1, Object e2)
		{
			Playable p1 = null;
			Playable p2 = null;
			Episode tmp1 = null;
			Episode tmp2 = null;
			
			//episode-only fields are compared only when both items are episodes
			boolean bothEpisodes = true;
			
			if (e1 instanceof Episode)
			{
				tmp1 = (Episode)e1;
				p1 = tmp1;
			}
			else
			{
				p1 = (Playable)e1;
				bothEpisodes = false;
			}
			
			if (e2 instanceof Episode)
			{
				tmp2 = (Episode)e2;
				p2 = tmp2;
			}
			else
			{
				p2 = (Playable)e2;
				bothEpisodes = false;
			}
			
			if (e1 == e2)
			{
				return 0;
			}
			
			// the last played item always goes first
			if (lastPlayedFirst)
			{
				if (p1 != null && p1.isLastPlayed())
					return -1;
				
				if (p2 != null && p2.isLastPlayed())
					return 1;
			}
			
			for (int i = 0; i < 3; i++)
			{
				int field = sortFields[i];
				int order = sortOrders[i];
				int rval = 0;
				
				Episode c1 = tmp1;
				Episode c2 = tmp2;
				Playable pp1 = p1;
				Playable pp2 = p2;
				
				// Descending order swaps the operands, so each case below only needs its ascending
				// form.
				if (order == SORT_ORDER_DESCENDING)
				{
					c1 = tmp2;
					c2 = tmp1;
					pp1 = p2;
					pp2 = p1;
				}
				
				switch (field)
				{
					case SORT_FIELD_PODCAST_NAME:
						if (!bothEpisodes)
							break;
						
						rval = StringUtilities.compareToIgnoreCase(c1.getPodcast().getTitle(),
								c2.getPodcast().getTitle());
					break;
					
					case SORT_FIELD_EPISODE_DATE:
						if (!bothEpisodes)
							break;
						
						long date1 = c1.getPubDateLong();
						long date2 = c2.getPubDateLong();
						
						if (date1 < date2)
							rval = -1;
						else if (date1 > date2)
							rval = 1;
						else
							rval = 0;
					break;
					
					case SORT_FIELD_RANDOM:
						rval = RandomSource.getInt() - RandomSource.getInt();
					break;
					
					case SORT_FIELD_PLAYBACK_PRIORITY:
						if (!bothEpisodes)
							break;
						
						rval = c1.getPodcast().getPlaybackPriority() - c2.getPodcast().getPlaybackPriority();
					break;
					
					case SORT_FIELD_EPISODE_INDEX:
						if (!bothEpisodes)
							break;
						
						rval = c1.getIndex(false) - c2.getIndex(false);
					break;
					
					case SORT_FIELD_EPISODE_INDEX_DELETED:
						if (!bothEpisodes)
							break;
						
						rval = c1.getIndex(true) - c2.getIndex(true);
					break;
					
					case SORT_FIELD_LISTENED_PERCENT:
						rval = pp1.getListenedPercent() - pp2.getListenedPercent();
					break;
					
					case SORT_FIELD_SIZE:
						// The size difference is a long, cast to int.
						rval = (int)(pp1.getSize() - pp2.getSize());
					break;
					
					case SORT_FIELD_EPISODE_TITLE:
						rval = StringUtilities.compareToIgnoreCase(pp1.getTitle(), pp2.getTitle());
					break;
				}
				
				if (rval != 0)
					return rval;
			}
			
			//all sort fields compared equal
			return 0;
		}
		
		/**
		 * Writes seven comma-separated numbers in the form field,order for each level, then 1 or 0
		 * for lastPlayedFirst. The defaults give "3,0,1,0,0,0,1". The object is cached on the
		 * playlist, which is then saved at once rather than deferred.
		 */
		public void save(Playlist p)
		{
			net.belrazo.util.StringBuilder buffer = SU.getBuffer();
			buffer.append(sortFields[0]);
			buffer.append(',');
			buffer.append(sortOrders[0]);
			buffer.append(',');
			buffer.append(sortFields[1]);
			buffer.append(',');
			buffer.append(sortOrders[1]);
			buffer.append(',');
			buffer.append(sortFields[2]);
			buffer.append(',');
			buffer.append(sortOrders[2]);
			buffer.append(',');
			buffer.append(lastPlayedFirst ? '1' : '0');
			
			p.data.sortSettings = buffer.toString();
			
			SU.returnBuffer(buffer);
			
			p.defaultSettings = this;
			p.save();
		}
		
		/**
		 * The result is cached per playlist after the first call. A null string, a missing part or
		 * a non-numeric part throws inside the try block. In that case the defaults are used:
		 * playback priority, then episode date, then podcast name, all ascending, with the last
		 * played item first.
		 */
		public static PlaylistSortSettings getDefault(Playlist p)
		{
			if (p.defaultSettings == null)
			{
				String val = p.data.sortSettings;
				if (val == null)
					val = "";
				
				Vector parts = Utilities.splitOnChar(val, ',');
				PlaylistSortSettings rval = null;
				
				try
				{
					int sortField1 = Integer.parseInt((String)parts.elementAt(0));
					int sortOrder1 = Integer.parseInt((String)parts.elementAt(1));
					int sortField2 = Integer.parseInt((String)parts.elementAt(2));
					int sortOrder2 = Integer.parseInt((String)parts.elementAt(3));
					int sortField3 = Integer.parseInt((String)parts.elementAt(4));
					int sortOrder3 = Integer.parseInt((String)parts.elementAt(5));
					boolean lastPlayedFirst = Integer.parseInt((String)parts.elementAt(6)) == 1;
					
					rval = new PlaylistSortSettings(sortField1, sortOrder1, sortField2, sortOrder2, sortField3, sortOrder3, lastPlayedFirst);
				}
				catch (Exception e)
				{
				}
				
				if (rval == null)
					rval = new PlaylistSortSettings(SORT_FIELD_PLAYBACK_PRIORITY, SORT_ORDER_ASCENDING, SORT_FIELD_EPISODE_DATE, SORT_ORDER_ASCENDING, SORT_FIELD_PODCAST_NAME, SORT_ORDER_ASCENDING, true);
				
				p.defaultSettings = rval;
			}
			
			return p.defaultSettings;
		}
	}
	
	/**
	 * Cache filled by getDefault or by PlaylistSortSettings.save.
	 */
	private PlaylistSortSettings defaultSettings;
}
