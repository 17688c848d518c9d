package net.belrazo.podtrapper.media.ref;

import android.os.Parcel;
import android.os.Parcelable;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Folder;

/** A parcelable reference to a folder, by its path ("root" or null for the list of roots).
 */
public class FolderRef implements Parcelable {

	private String path;

	public FolderRef(Folder f) {
		this(f.getPath());
	}

	private FolderRef(String path) {
		this.path = path;
	}

	/**
	 * A folder for the stored path; folders are plain views of a path, so a new one is made.
	 */
	public Folder getFolder(PodcatcherService svc) {
		return new Folder(svc, path);
	}

	public int describeContents() {
		return 0;
	}

	/** Write this object out to a parcel: the path alone, which may be null.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
	}

	/** Parcelable interface for receiving this object.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Object createFromParcel(Parcel in) {
			return new FolderRef(in.readString());
		}

		public Object[] newArray(int size) {
			return new FolderRef[size];
		}
	};
}
