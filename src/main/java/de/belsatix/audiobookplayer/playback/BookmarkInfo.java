/*
 * Holds the fields of one bookmark row and carries them between processes as a Parcelable:
 * writeToParcel flattens them, and CREATOR rebuilds an instance through the Parcel constructor and
 * readFromParcel.
 */
package de.belsatix.audiobookplayer.playback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable bookmark record, one row of the bookmarks table. Type 0 is the saved position of a
 * file, type 1 a user bookmark, types 10 to 20 history entries.
 */
public class BookmarkInfo implements Parcelable {
	protected long pid;
	protected String name;
	protected String filename;
	protected int position;
	protected int length;
	protected long createtime;
	protected int type;

	/**
	 * Leaves every field at its Java default, 0 or null, for callers that fill it through the
	 * setters.
	 */
	public BookmarkInfo()
	{

	}

	public BookmarkInfo(Parcel in) {
		readFromParcel(in);
	}

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: long, two strings, two ints, long, int.
	 * Changing one side without the other shifts every later field.
	 */
	public void readFromParcel(Parcel in) {
		pid=in.readLong();
		name=in.readString();
		filename=in.readString();
		position=in.readInt();
		length=in.readInt();
		createtime=in.readLong();
		type=in.readInt();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(pid);
		// Parcel writes a null string as null and reads it back as null, so an unset name or
		// filename survives the round trip.
		dest.writeString(name);
		dest.writeString(filename);
		dest.writeInt(position);
		dest.writeInt(length);
		dest.writeLong(createtime);
		dest.writeInt(type);
	}

	public static final Parcelable.Creator<BookmarkInfo> CREATOR = new Parcelable.Creator<BookmarkInfo>() {
		public BookmarkInfo createFromParcel(Parcel in) {
			return new BookmarkInfo(in);
		}

		public BookmarkInfo[] newArray(int size) {
			return new BookmarkInfo[size];
		}
	};
}
