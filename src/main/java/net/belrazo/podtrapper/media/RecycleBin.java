/*
 * Keeps up to three deleted episodes so their files stay on storage until they are pushed out or
 * the bin is emptied. Each entry is a RecycledItem holding a type, a delete time, an episode id
 * and a podcast id. The list is persisted in settings as hexadecimal fields separated by tabs,
 * with entries separated by newlines. add either deletes a file at once or appends the entry and
 * evicts the oldest ones, and performDelete does the actual file removal. Each change rewrites the
 * settings string and refreshes the list element shown for the bin.
 */
package net.belrazo.podtrapper.media;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.ui.EnhancedItem;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.util.Utilities;

/**
 * Stores last few deleted episodes, and allows them to be un-deleted
 *
 */
public class RecycleBin implements EnhancedItemContainer
{
	public static final char FIELD_SEP = '\t';
	public static final char ITEM_SEP = '\n';
	/**
	 * Capacity of the bin; add evicts from the front once this is exceeded.
	 */
	private static final int MAX_RECYCLED = 3;
	private PodcatcherService service;
	/**
	 * RecycledItem entries, oldest first, so index 0 is evicted first.
	 */
	private Vector items = new Vector();
	private EnhancedItem enhancedItem;
	
	private RecycleBin(PodcatcherService service)
	{
		this.service = service;
		load();
	}
	
	public static RecycleBin createInstance(PodcatcherService service)
	{
		return new RecycleBin(service);
	}
	
	private synchronized void save()
	{
		StringBuffer b = new StringBuffer();
		
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				b.append(ITEM_SEP);
			
			RecycledItem item = (RecycledItem)items.elementAt(i);
			item.toString(b);
		}
		
		service.getSettings().setRecycleBin(b.toString());
		updateItem();
	}
	
	private synchronized void load()
	{
		String recycleString = service.getSettings().getRecycleBin();
		
		if (recycleString.length() == 0)
			return;
		
		Vector itemStrings = Utilities.splitOnChar(recycleString, ITEM_SEP);
		
		for (int i = 0; i < itemStrings.size(); i++)
		{
			String itemString = (String)itemStrings.elementAt(i);
			
			// Blank pieces, such as one left by a trailing separator, are skipped.
			if (itemString == null || itemString.length() <= 0)
				continue;
			
			RecycledItem item = RecycledItem.fromString(service, itemString);
			items.addElement(item);
		}
	}
	
	public int count()
	{
		return items.size();
	}
	
	/**
	 * Acts only once the list element exists; it sets the subtitle to the entry count, for example
	 * "2 items", and fires a podcast list update.
	 */
	private void updateItem()
	{
		if (enhancedItem != null)
		{
			enhancedItem.getSubtitle();
			
			enhancedItem.setSubtitle(items.size() + " items");
			
			enhancedItem.redraw();
			service.getPodcastManager().firePodcastListUpdatedEvent();
			
		}
	}
	
	public EnhancedItemBase getEnhancedListElement()
	{
		if (enhancedItem == null)
		{
			enhancedItem = new EnhancedItem(this);
			enhancedItem.setTitle("Recently Deleted");
			updateItem();
		}
		
		return enhancedItem;
	}

	public String getTitle()
	{
		return "Recently Deleted";
	}
	
	public synchronized boolean has(Episode e)
	{
		boolean found = false;
		
		for (int i = 0; i < items.size(); i++)
		{
			RecycledItem item = (RecycledItem)items.elementAt(i);
			if (item.matchesEpisode(e))
			{
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	public synchronized void add(Episode e)
	{
		add(e, false);
	}
	
	/**
	 * A null episode is ignored. With skipBin set, or when there is no current file while storage
	 * is available, the file is deleted and nothing is stored. Otherwise the entry is appended and
	 * the oldest entries are deleted until at most three remain. For example, adding D to A,B,C
	 * gives A,B,C,D, then A is removed and its file deleted, leaving B,C,D.
	 */
	public synchronized void add(Episode e, boolean skipBin)
	{
		if (e == null)
			return;
		
		RecycledItem newItem = new RecycledItem(e);
		String filename = service.getPodcastManager().getCurrentFilename(e);
		
		//delete right away when skipping the bin, or when there is no file
		//to keep while storage is available
		if (skipBin || (filename == null && service.isStorageAvailable()))
		{
			newItem.performDelete(service);
		}
		else
		{
			if (items.size() < MAX_RECYCLED)
			{
				items.addElement(newItem);
			}
			else
			{
				items.addElement(newItem);
				
				while (items.size() > MAX_RECYCLED)
				{
					RecycledItem first = (RecycledItem)items.elementAt(0);
					items.removeElementAt(0);
					first.performDelete(service);
				}
			}
			
			save();
		}
	}
	
	/**
	 * Removes only the first matching entry and saves only when one was found.
	 */
	public synchronized void remove(Episode e)
	{
		for (int i = 0; i < items.size(); i++)
		{
			RecycledItem item = (RecycledItem)items.elementAt(i);
			if (item.matchesEpisode(e))
			{
				items.removeElementAt(i);
				save();
				break;
			}
		}
	}
	
	/**
	 * Resolves each entry to its episode through the podcast manager by episode id, in bin order.
	 */
	public Vector getAll()
	{
		Vector output = new Vector();
		
		for (int i = 0; i < items.size(); i++)
		{
			RecycledItem item = (RecycledItem)items.elementAt(i);
			Playable p = item.getPlayable(service);
			output.addElement(p);
		}
		
		return output;
	}
	
	public synchronized void empty()
	{
		for (int i = 0; i < items.size(); i++)
		{
			RecycledItem item = (RecycledItem)items.elementAt(i);
			item.performDelete(service);
		}
		
		items.removeAllElements();
		save();
	}
	
	public static class RecycledItem
	{
		/**
		 * Zero marks an episode entry, the only kind the public constructor creates.
		 */
		public int type = 0; //if this is zero, it's an episode
		public long deleteTime;
		public int episodeId;
		public int podcastId;
		
		private RecycledItem()
		{
		}
		
		public RecycledItem(Episode e)
		{
			type = 0;
			deleteTime = System.currentTimeMillis();
			episodeId = e.getId();
			podcastId = e.getPodcast().getId();
		}
		
		public boolean matchesEpisode(Episode e)
		{
			return episodeId == e.getId() && podcastId == e.getPodcast().getId();
		}

		/**
		 * Appends the four fields in hexadecimal; for example, type 0, episode 26 and podcast 5
		 * give "0", the delete time, "1a" and "5", separated by tabs.
		 */
		public void toString(StringBuffer b)
		{
			b.append(Integer.toHexString(type));
			b.append(FIELD_SEP);
			b.append(Long.toString(deleteTime, 16));
			b.append(FIELD_SEP);
			b.append(Integer.toHexString(episodeId));
			b.append(FIELD_SEP);
			b.append(Integer.toHexString(podcastId));
		}
		
		/**
		 * Expects exactly three tab separators. If one is missing, substring or parseInt throws,
		 * and the exception propagates out of load.
		 */
		public static RecycledItem fromString(PodcatcherService service, String text)
		{
			RecycledItem item = new RecycledItem();
			
			//find the separators between the four fields
			int idx1 = text.indexOf(FIELD_SEP);
			int idx2 = text.indexOf(FIELD_SEP, idx1 + 1);
			int idx3 = text.indexOf(FIELD_SEP, idx2 + 1);
			
			item.type = Integer.parseInt(text.substring(0, idx1), 16);
			item.deleteTime = Long.parseLong(text.substring(idx1 + 1, idx2), 16);
			item.episodeId = Integer.parseInt(text.substring(idx2 + 1, idx3), 16);
			item.podcastId = Integer.parseInt(text.substring(idx3 + 1), 16);
			
			return item;
		}
		
		private Episode getEpisode(PodcatcherService service)
		{
			return service.getPodcastManager().findEpisode(episodeId);
		}
		
		public Playable getPlayable(PodcatcherService service)
		{
			return getEpisode(service);
		}
		
		/**
		 * Returns true only when a current file existed and deleting it succeeded. In that case
		 * the episode is told the file is gone and a storage-space update is sent, and any failure
		 * of that update is ignored. Errors while deleting are logged and give false. With no
		 * file, the episode is still notified. The file handle is closed in every path.
		 */
		public boolean performDelete(PodcatcherService service)
		{
			String filename = service.getPodcastManager().getCurrentFilename(episodeId, podcastId);
			Episode e = service.getPodcastManager().findEpisode(episodeId);
			
			if (filename != null)
			{
				PFile p = null;
				
				try
				{
					p = service.getPlatform().getFile(filename);
					boolean rval = p.delete();
					
					if (rval)
					{
						if (e != null)
						{
							e.notifyFileDeleted();
						}
						
						try
						{
							service.getDownloadQueue().fireSpaceUpdatedMessage(p.usedSize(), p.totalSize());
						}
						catch (Exception ex)
						{
						}
					}
						
					return rval;
				}
				catch (Exception ex)
				{
					service.log().log("Error deleting file: ", filename);
					service.log().log(ex);
				}
				finally
				{
					Utilities.close(p);
				}
			}
			else if (e != null)
			{
				e.notifyFileDeleted();
			}
			
			return false;
		}
		
	}
}
