package net.belrazo.podtrapper.media.ref;

import android.os.Parcel;
import android.os.Parcelable;

import net.belrazo.podtrapper.PodcastManager;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Podcast;

/** A parcelable reference to a podcast, by its id.
 */
public class PodcastRef implements Parcelable {
	/**
	 * Id of a podcast not yet saved; such a ref comes back as a fresh podcast.
	 */
	public static final int ID_NEW     = 0;
	/**
	 * Id of the default podcast, whose settings new podcasts start from.
	 */
	public static final int ID_DEFAULT = -1;

	private int id;

	public PodcastRef(Podcast p) {
		this(p.getId());
	}

	private PodcastRef(int id) {
		this.id = id;
	}

	/**
	 * The podcast with the stored id. Id 0 gives a new unsaved podcast built from the default
	 * podcast's settings, id -1 the default podcast; null when no podcast has the id.
	 */
	public Podcast getPodcast(PodcatcherService svc) {
		PodcastManager mgr = svc.getPodcastManager();
		if (id == ID_NEW) {
			return Podcast.getNewPodcast(svc, mgr.getDefaultPodcast());
		}
		return mgr.getPodcast(id);
	}

	public int describeContents() {
		return 0;
	}

	/** Write this object out to a parcel: the id alone.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
	}

	/** Parcelable interface for receiving this object.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Object createFromParcel(Parcel in) {
			return new PodcastRef(in.readInt());
		}

		public Object[] newArray(int size) {
			return new PodcastRef[size];
		}
	};
}
