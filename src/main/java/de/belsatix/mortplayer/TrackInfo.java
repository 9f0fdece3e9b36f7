/*
 * Holds one audio track's file path, tag fields, cover and tag flags and file date, and carries
 * them between Android components through a Parcel. The nested comparators order track lists by
 * different keys, and most of them fall back to smartCompareStrings, which zero-pads each run of
 * digits so that "2" sorts before "10". writeToParcel and readFromParcel must keep the same field
 * order. cdNo and fileDate are read only while parcel data remains, and pid and hasTags are not
 * parceled.
 */
package de.belsatix.mortplayer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class TrackInfo implements Parcelable, Comparable<TrackInfo> {
	protected String file;
	/**
	 * Defaults to 1, which is also what readFromParcel restores when the parcel holds no CD
	 * number.
	 */
	protected int cdNo = 1;
	/**
	 * The comparators treat a value of 0 or less as having no track number.
	 */
	protected int trackNo = 0 ;
	protected String album;
	protected String artist;
	protected String title;
	protected boolean hasCover = false;
	/**
	 * TagComparator counts only the value 1 as tagged. Null and 0 are untagged, and other nonzero
	 * values count as tagged only when both sides are nonzero.
	 */
	protected Integer hasTags = null;
	protected Long pid; 
	protected long fileDate;
	
	
	public static class TrackNoComparator implements Comparator<TrackInfo> {
		@Override
		public int compare(TrackInfo lhs, TrackInfo rhs) {
			// Tracks with a positive track number sort ahead of tracks without one. Two numbered
			// tracks are ordered by CD and then by track, and two unnumbered tracks by title,
			// using the file when the title is empty.
			int result = 1;

			// compare trackno
			int l = lhs.getTrackNo();
			int r = rhs.getTrackNo();
			if (l>0 || r>0) {
				if (l>0&&r>0) {

					// compare CdNo
					int lc = lhs.getCdNo();
					int rc = rhs.getCdNo();
					if (lc!=rc) {
						// CD order takes priority over track order: CD 1 track 9 against CD 2
						// track 1 gives 1-2 = -1.
						return lc-rc;
					}

					// compare trackno
					return l-r;
				} else if (l>0) {
					return -1;
				} else {
					return 1;
				}
			} else {

				// compare title, or filename if the title is missing
				String ls,rs;
				ls = lhs.getTitle();
				rs = rhs.getTitle();

				if ((ls==null)||(ls.length()==0)) {
					ls = lhs.getFile();
				}

				if ((rs==null)||(rs.length()==0)) {
					rs = rhs.getFile();
				}
				result = TrackInfo.smartCompareStrings(ls, rs);
			}

			return result;
		}
	}
	public static class SmartFilenameComparator implements Comparator<TrackInfo> {
		@Override
		public int compare(TrackInfo lhs, TrackInfo rhs) {
			String l;
			String r;

			l = lhs.getFile();
			r = rhs.getFile();

			return TrackInfo.smartCompareStrings(l, r) ;
		}
	}
	public static class SmartComparator implements Comparator<TrackInfo> {
		@Override
		public int compare(TrackInfo lhs, TrackInfo rhs) {
			int result = -1;				// lhs before rhs
			int l, r;

			// Leading digits of each file give a position, or -1 when there are none.
			l = lhs.getPosFromFilename();
			r = rhs.getPosFromFilename();
			String ls;
			String rs;

			ls = lhs.getTitle();
			rs = rhs.getTitle();

			if ((ls == null) || (ls.length() == 0)) {
				ls = lhs.getFile();
			}

			// use the filename if the title is missing
			if ((rs == null) || (rs.length() == 0)) {
				rs = rhs.getFile();
			}

			// Equal positions, including both being -1, fall through to the track-number check, so
			// "03 a.mp3" and "03 b.mp3" are then ordered by tags or name.
			if (((l > 0) || (r > 0)) && (l != r)) {
				// fall-trough check if both have Nos and one is = the other
				if (l > 0 && r > 0) {
					// compare postion in Filename
					return l - r;
				} else if (l > 0) {
					return -1;
				} else {
					return 1;
				}
			}

			// compare trackno
			l = lhs.getTrackNo();
			r = rhs.getTrackNo();
			if (l>0 || r>0) {
				if (l>0&&r>0) {

					// compare CdNo
					int lc = lhs.getCdNo();
					int rc = rhs.getCdNo();
					if (lc!=rc) {
						return lc-rc;
					}

					// compare trackno
					return l-r;
				} else if (l>0) {
					return -1;
				} else {
					return 1;
				}
			}


			result = TrackInfo.smartCompareStrings(ls, rs);
			return result;
		}
	}

	public static class FilenameComparator implements Comparator<TrackInfo> {
		@Override
		public int compare(TrackInfo lhs, TrackInfo rhs) {
			// This is a plain case-insensitive comparison with no digit padding, so "10.mp3" sorts
			// before "2.mp3".
			return lhs.file.compareToIgnoreCase(rhs.file);
		}
	}
	
	public static class TagComparator implements Comparator<TrackInfo> {
		@Override
		public int compare(TrackInfo lhs, TrackInfo rhs) {
			int result;
			// A null TrackInfo sorts before any non-null one.
			if (lhs==null||rhs==null) {
				if (lhs==null&&rhs==null) {
					return 0;
				} else if (lhs==null) {
					return -1;
				} else if (rhs==null) {
					return 1;
				}
			}

			// Full tag ordering is used only when at least one side has the value 1 and both sides
			// are non-null and nonzero; otherwise the side with 1 goes first.
			if ( (lhs.getHasTags()!=null && lhs.getHasTags().intValue() == 1) || 
					(rhs.getHasTags() != null && rhs.getHasTags().intValue() == 1) ) {
				if (lhs.getHasTags()!=null && rhs.getHasTags()!=null && lhs.getHasTags().intValue()!=0 && rhs.getHasTags().intValue() != 0) {
					// compare artist if have tags
					String l,r;
					l = lhs.getArtist();
					r = rhs.getArtist();
					// A missing artist or album is compared as "", so it sorts before any named
					// one.
					if (l==null)
						l = "";
					if (r==null)
						r = "";
					result = l.compareToIgnoreCase(r);

					if (result==0) {
						// compare album if artists are equal
						l = lhs.getAlbum();
						r = rhs.getAlbum();
						if (l==null)
							l = "";
						if (r==null)
							r = "";
						result = l.compareToIgnoreCase(r);
					}

					// compare trackno if albums are equal
					if (result==0) {
						int ln = lhs.getTrackNo();
						int rn = rhs.getTrackNo();
						if (ln>0 || rn>0) {
							if (ln>0&&rn>0) {

								// compare CdNo
								int lc = lhs.getCdNo();
								int rc = rhs.getCdNo();
								if (lc!=rc) {
									result = lc-rc;
								} else {
									// compare trackno
									result = ln-rn;
								}
							} else if (ln>0) {
								result = -1;
							} else {
								result = 1;
							}
						}
					}

					// compare title, or filename if the title is missing
					if (result==0) {
						l = lhs.getTitle();
						r = rhs.getTitle();

						if ((l==null)||(l.length()==0)) {
							l = lhs.getFile();
						}

						if ((r==null)||(r.length()==0)) {
							r = rhs.getFile();
						}

						result = TrackInfo.smartCompareStrings(l, r);
					}
				} else {
					// compare tagged files first
					if (lhs.getHasTags()!=null && lhs.getHasTags().intValue()==1) {
						result = -1;
					} else {
						result = 1;
					}
				}
			} else {
				// compare smart
				String l = lhs.file;
				String r = rhs.file;

				result = TrackInfo.smartCompareStrings(l, r);

			}

			return result;
		}
		
	}

	protected static class FileDateComparator implements Comparator<TrackInfo> {
		protected boolean ascending = false;
		
		public FileDateComparator(boolean ascending) {
			this.ascending = ascending;
		}
		
		@Override
		public int compare(TrackInfo lhs, TrackInfo rhs) {
			// The result stays -1 when lhs should come first: in ascending mode that is the older
			// date, and in descending mode the newer one. Equal dates fall back to the smart
			// filename order.
			int result = -1;				// lhs before rhs	

			if (lhs.getFileDate()!=rhs.getFileDate()) {
				if (lhs.getFileDate()<rhs.getFileDate()) {
					if (!ascending) {
						result = 1;
					}
				} else {
					if (ascending) {
						result = 1;
					}
				}
			} else {
				result = TrackInfo.smartCompareStrings(lhs.getFile(), rhs.getFile());
			}
			return result;
		}
	}
	
	public static class FileDateAscComparator extends FileDateComparator implements Comparator<TrackInfo> {
		public FileDateAscComparator() {
			super(true);
		}
	}

	public static class FileDateDescComparator extends FileDateComparator implements Comparator<TrackInfo> {
		public FileDateDescComparator() {
			super(false);
		}
	}

	/**
	 * Each run of digits is left-padded with zeros to five characters, and longer runs are kept as
	 * they are. For example, "Track2b10" becomes "Track00002b00010".
	 */
	public static String formatStringForNumericCompare(String s) {
		StringBuilder result = new StringBuilder ();
		StringBuilder curNo = new StringBuilder();
		
		for(int i=0;i<s.length();i++) {
			if (s.charAt(i)>='0' && s.charAt(i)<='9') {
				curNo.append(s.charAt(i));
			} else {
				if (curNo.length()>0) {
					for(int fi=0;fi<5-curNo.length();fi++) {
						result.append('0');
					}
					result.append(curNo.toString());
					curNo.setLength(0);
				}
				result.append(s.charAt(i));
			}
		}
		// This flushes a digit run that ends the string, which the loop alone would drop.
		if (curNo.length()>0) {
			for(int fi=0;fi<5-curNo.length();fi++) {
				result.append('0');
			}
			result.append(curNo.toString());
			curNo.setLength(0);
		} 

		return result.toString();
	}

	public static int smartCompareStrings(String lhs,String rhs) {
		final String lhsPadded = formatStringForNumericCompare(lhs);
		final String rhsPadded = formatStringForNumericCompare(rhs);
		
		// The comparison is case-sensitive after padding, so "2" against "10" compares "00002"
		// with "00010" and gives a negative result.
		return lhsPadded.compareTo(rhsPadded);
	}
	
	/**
	 * Returns the start index of the trailing digit run shared by both strings when their prefixes
	 * before it are equal. For example, "Disc12" and "Disc7" both start their digits at index 4
	 * and return 4; every other case returns -1.
	 */
	public static int getSmartComparePostition(String l, String r) {
		int i, startLPos=-1, startRPos=-1;
		
		for (i=l.length()-1;i>=0;i--) {
			if (l.charAt(i)<'0' || l.charAt(i)>'9')
				break;
			startLPos = i;
		}
		
		// When l has no trailing digits, r is never scanned.
		if (startLPos>=0) {
			for (i=r.length()-1;i>=0;i--) {
				if (r.charAt(i)<'0' || r.charAt(i)>'9')
					break;
				startRPos = i;
			}

			if (startLPos==startRPos && l.substring(0, startLPos).equals(r.substring(0, startRPos))) {
				try {
					// The parsed values are discarded; these calls only reject digit runs too
					// large for an int, which then gives -1.
					Integer.parseInt(l.substring(startLPos, l.length()));
					Integer.parseInt(r.substring(startRPos, r.length()));
					return startLPos;
				}
				catch(java.lang.NumberFormatException nfe) {
				}
			}  
		}
		
		return -1;
	}
	
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public int getTrackNo() {
		return trackNo;
	}
	public void setTrackNo(Integer trackNo) {
		// A null value is stored as 0, which means no track number.
		this.trackNo = trackNo==null?0:trackNo.intValue();
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isHasCover() {
		return hasCover;
	}
	public void setHasCover(boolean hasCover) {
		this.hasCover = hasCover;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public void readFromParcel(Parcel in) {
		file = in.readString();
		trackNo = in.readInt();
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		hasCover = (in.readInt() == 1);
		// A parcel that ends after the cover flag still reads, leaving cdNo at 1 and fileDate at
		// 0.
		if (in.dataAvail()>0)
			cdNo = in.readInt();
		else
			cdNo = 1;
		if (in.dataAvail()>0)
			fileDate = in.readLong();
		else
			fileDate = 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(file);
		dest.writeInt(trackNo);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeInt(hasCover?1:0);
		dest.writeInt(cdNo);
		dest.writeLong(fileDate);
	}

	public TrackInfo(Parcel in) {
		readFromParcel(in);
	}

	public TrackInfo() {
		
	}
	
	/**
	 * Android requires this for unparceling; each object is rebuilt through the Parcel
	 * constructor.
	 */
	public static final Creator<TrackInfo> CREATOR = new Creator<TrackInfo>() {

		@Override
		public TrackInfo createFromParcel(Parcel in) {
			return new TrackInfo(in);
		}

		@Override
		public TrackInfo[] newArray(int size) {
			return new TrackInfo[size];
		}
	};

	public Integer getHasTags() {
		return hasTags;
	}

	public void setHasTags(Integer hasTags) {
		this.hasTags = hasTags;
	}

	public Long getPid() {
		return pid;
	}

	public void setPid(Long pid) {
		this.pid = pid;
	}

	public int getCdNo() {
		return cdNo;
	}

	public void setCdNo(int cdNo) {
		this.cdNo = cdNo;
	}

	public long getFileDate() {
		return fileDate;
	}

	public void setFileDate(long fileDate) {
		this.fileDate = fileDate;
	}
	
	public void setTrackNo(int trackNo) {
		this.trackNo = trackNo; 
	}

	/**
	 * tries to parse numeric positional characters from the Filename
	 * @return the leading number of the filename, or -1 if there is none
	 */
	public int getPosFromFilename() {
		// Digits are taken from the first character of file up to the first non-digit, so "07
		// Song.mp3" gives 7 and "/music/07.mp3" gives -1. A run too long for an int also gives -1.
		int result = -1;
		StringBuilder num = new StringBuilder();
		
		for(int i=0;i<file.length();i++) {
			if (file.charAt(i)>='0' && file.charAt(i)<='9') {
				num.append(file.charAt(i));
			} else {
				break;
			}
		}
		try {
			if (!num.toString().equals(""))
				result = Integer.parseInt(num.toString());
		}catch(NumberFormatException nfe) {
		}
		
		return result;
	}

	@Override
	public int compareTo(TrackInfo another) {
		// Ordering is by leading filename number first, then by track number, then by
		// case-sensitive file path. CD numbers are not considered here.
		int result = -1;
		
		int tPos = getPosFromFilename();
		int oPos = another.getPosFromFilename();

		if (tPos <= 0 && oPos <= 0) {
			// compare trackno
			tPos = getTrackNo();
			oPos = another.getTrackNo();
			if (tPos <= 0 && oPos <= 0) {
				result = file.compareTo(another.file);
			} else if (tPos > 0 && oPos > 0) {
				result = tPos - oPos;
			} else if (tPos <= 0) {
				// Only the case where this object lacks a number and the other has one returns 1.
				// The reverse case keeps the default -1.
				result = 1;
			}
		} else if (tPos > 0 && oPos > 0) {
			// compare postion in Filename
			result = tPos - oPos;
		} else if (tPos <= 0) {
			// If only one side has a filename position, track numbers are never consulted.
			result = 1;
		}
		return result;
	}

}
