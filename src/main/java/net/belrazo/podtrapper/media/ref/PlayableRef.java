/*
 * Holds a small parcelable handle to something playable: either an episode by numeric id or a
 * media file by filename, marked by a type tag. Only the field that matches the tag is set and
 * written to a parcel, and CREATOR reads the values back in the same order: the type int first,
 * then the id or the path. The Playable itself is looked up later through the service's podcast
 * manager, so the reference stores no episode or file object.
 */
package net.belrazo.podtrapper.media.ref;

import android.os.Parcel;
import android.os.Parcelable;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.media.Playable;

/** A serializable reference to either an episode or a file.
 */
public class PlayableRef implements Parcelable {
	public static final int TYPE_EPISODE = 1;
	public static final int TYPE_FILE    = 2;
	
	private int    type; 
	private int    id;
	private String path;
	
	public PlayableRef(Episode e) {
		type = TYPE_EPISODE;
		id = e.getId();
	}
	
	public PlayableRef(MediaFile f) {
		type = TYPE_FILE;
		path = f.getFilename();
	}
	
	private PlayableRef(int type, int id, String path) {
		this.type = type;
		this.id = id;
		this.path = path;
	}
	
	/**
	 * Returns null for a file reference; otherwise looks the stored id up through the podcast
	 * manager.
	 */
	public Episode getEpisode(PodcatcherService svc) {
		if (type != TYPE_EPISODE) {
			return null;
		}
		return svc.getPodcastManager().findEpisode(id);
	}	

	public MediaFile getMediaFile(PodcatcherService svc) {
		if (type != TYPE_FILE) {
			return null;
		}
		return (MediaFile)svc.getPodcastManager().findFile(path);
	}
	
	public Playable getPlayable(PodcatcherService svc) {
		Playable playable = null;
		
		switch (type) {
		case TYPE_EPISODE:
			playable = getEpisode(svc);
			break;
			
		case TYPE_FILE:
			playable = getMediaFile(svc);
			break;
		}
		
		return playable;
	}
	

    public int describeContents() {
    	return 0;
    }

    /** Write this object out to a parcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
    	// The tag goes first so that createFromParcel knows whether an int id or a string path
    	// follows; the unused field is never written.
    	dest.writeInt(type);
    	
    	switch (type) {
    	case TYPE_EPISODE:
    		dest.writeInt(id);
    		break;
    		
    	case TYPE_FILE:
    		dest.writeString(path);
    		break;
    	}
    }
    
    /** Parcelable interface for receiving this object.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    	/** Reconstruct an object written with writeToParcel() above.
    	 */
        public Object createFromParcel(Parcel in) {
        	PlayableRef ref = null;
        	
        	int type = in.readInt();
        	
        	// An unrecognized tag yields null instead of an exception.
        	switch (type) {
        	case TYPE_EPISODE:
        		ref = new PlayableRef(type, in.readInt(), null);
        		break;
        		
        	case TYPE_FILE:
        		ref = new PlayableRef(type, 0, in.readString());
        		break;
        	}
            return ref;
        }

        /** Allocate an array to store a bunch of serialized objects like this.
         */
        public Object[] newArray(int size) {
            return new PlayableRef[size];
        }
    };
}
