package net.belrazo.podtrapper.media.ref;

import android.os.Parcel;
import android.os.Parcelable;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Playlist;

/** A parcelable reference to a playlist, by its id. Also sent as an array of refs.
 */
public class PlaylistRef implements Parcelable {

	private int id;

	public PlaylistRef(Playlist p) {
		this(p.getId());
	}

	private PlaylistRef(int id) {
		this.id = id;
	}

	/**
	 * The manager's playlist with the stored id, or null when there is none.
	 */
	public Playlist getPlaylist(PodcatcherService svc) {
		return svc.getPodcastManager().getPlaylist(id);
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
			return new PlaylistRef(in.readInt());
		}

		/** Allocate an array to store a bunch of serialized objects like this.
		 */
		public Object[] newArray(int size) {
			return new PlaylistRef[size];
		}
	};
}
