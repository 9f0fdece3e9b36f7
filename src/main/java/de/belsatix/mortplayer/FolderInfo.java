/*
 * Holds one folder's data for listing and passes it between processes as a Parcelable.
 * writeToParcel and readFromParcel must keep the same field order, because the values are read
 * back by position only. A null parentFolder travels as -1 and a null uuid as two zero longs.
 * compareTo puts folders with playable content before those without, then orders by full path
 * ignoring case.
 */
package de.belsatix.mortplayer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class FolderInfo implements Parcelable, Comparable<FolderInfo> {
	protected long pid;
	protected String fullPath;
	protected String displayedPath;
	protected String coverFile;
	protected int playableFiles = 0;
	protected boolean hasPlayableFilesInSubfolders = false;
	protected boolean hasSubfolders = false;
	/**
	 * A null value means no parent folder.
	 */
	protected Long parentFolder = null;
	protected UUID uuid = null;
	protected boolean hasMissingTags = false;
	
	public FolderInfo()
	{
		
	}

	public FolderInfo(Parcel in) {
		readFromParcel(in);
	}

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
		// The displayed name is the last path segment with underscores turned into spaces, e.g.
		// "/books/My_Book" gives "My Book"; with no '/', lastIndexOf gives -1, so the whole string
		// is kept. A null path throws NullPointerException.
		int startPos = fullPath.lastIndexOf( '/' ) + 1;
		this.displayedPath = fullPath.substring(startPos).replace('_', ' ');
	}

	public String getFullPath() {
		return fullPath;
	}

	public String getDisplayedPath() {
		return displayedPath;
	}

	public void setDisplayedPath(String displayedPath) {
		this.displayedPath = displayedPath;
	}

	public Long getParentFolder() {
		return parentFolder;
	}

	public void setParentFolder(Long parentFolder) {
		this.parentFolder = parentFolder;
	}

	public void setPlayableFiles(int playableFiles) {
		this.playableFiles = playableFiles;
	}

	public int getPlayableFiles() {
		return playableFiles;
	}
	
	public boolean getHasPlayableFilesInSubfolders() {
		return hasPlayableFilesInSubfolders;
	}

	public void setHasPlayableFilesInSubfolders(boolean hasPlayableFilesInSubfolders) {
		this.hasPlayableFilesInSubfolders = hasPlayableFilesInSubfolders;
	}

	public String getCoverFile() {
		return coverFile;
	}


	public void setCoverFile(String coverFile) {
		this.coverFile = coverFile;
	}

	public boolean isHasSubfolders() {
		return hasSubfolders;
	}

	public void setHasSubfolders(boolean hasSubfolders) {
		this.hasSubfolders = hasSubfolders;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid ) {
		this.uuid = uuid ;
	}

	public boolean isHasMissingTags() {
		return hasMissingTags;
	}

	public void setHasMissingTags(boolean hasMissingTags) {
		this.hasMissingTags = hasMissingTags;
	}

	@Override
	public String toString() {
		// A pipe-separated debug string that leaves out coverFile, parentFolder, hasSubfolders and
		// hasMissingTags.
		return this.pid + "|" + this.fullPath + "|" + this.displayedPath + "|" + this.playableFiles + "|" + this.hasPlayableFilesInSubfolders + "|" + this.uuid;
	}

	public int describeContents() {
		return 0;
	}

	public void readFromParcel(Parcel in) {
		pid=in.readLong();
		fullPath=in.readString();
		displayedPath=in.readString();
		playableFiles=in.readInt();
		hasPlayableFilesInSubfolders=(in.readInt()==1);
		// A read value of -1 is turned back into null, reversing the sentinel written for a
		// missing parent.
		parentFolder=in.readLong();
		if( parentFolder == -1 )
			parentFolder = null;
		coverFile=in.readString();
		hasSubfolders=(in.readInt()==1);
		long most=in.readLong();
		long least=in.readLong();
		if( most == 0 && least == 0 )
			uuid = null;
		else
			uuid = new UUID( most, least );
		hasMissingTags=(in.readInt()==1);
	}

	/**
	 * Any change to the order or types here must be repeated in readFromParcel, or every later
	 * field is read wrongly.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(pid);
		dest.writeString(fullPath);
		dest.writeString(displayedPath);
		dest.writeInt(playableFiles);
		dest.writeInt(hasPlayableFilesInSubfolders?1:0);
		dest.writeLong(parentFolder==null?-1:parentFolder);
		dest.writeString(coverFile);
		dest.writeInt(hasSubfolders?1:0);
		// Two zero longs stand for a missing uuid, and readFromParcel maps them back to null.
		if( uuid == null )
		{
			dest.writeLong(0L);
			dest.writeLong(0L);
		}
		else
		{
			dest.writeLong(uuid.getMostSignificantBits());
			dest.writeLong(uuid.getLeastSignificantBits());
		}
		dest.writeInt(hasMissingTags?1:0);	
	}
	
	/**
	 * Android requires this static CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<FolderInfo> CREATOR = new Parcelable.Creator<FolderInfo>() {
		public FolderInfo createFromParcel(Parcel in) {
			return new FolderInfo(in);
		}

		public FolderInfo[] newArray(int size) {
			return new FolderInfo[size];
		}
	};

	@Override
	public int compareTo(FolderInfo another) {
		// folders containing playable files first, then by path
		boolean thisHasFiles = this.hasPlayableFilesInSubfolders || this.playableFiles > 0;
		// A folder counts as having content if it has its own playable files or subfolders with
		// them; e.g. one with 3 files sorts before an empty one whatever their paths.
		boolean anotherHasFiles = another.hasPlayableFilesInSubfolders || another.playableFiles > 0;
		if( thisHasFiles != anotherHasFiles )
			return thisHasFiles?-1:1;
		// Throws NullPointerException if either fullPath is null.
		return this.getFullPath().compareToIgnoreCase(another.getFullPath());
	}
}
