package de.belsatix.audiobookplayer.playback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable alarm record, one row of the alarms table: type 0 is the one-time alarm, 1 to 7 the
 * weekdays (Sunday = 1); time is minutes after midnight, date the next time in ms or -1.
 */
public class AlarmClockInfo implements Parcelable {
	protected int type;
	protected int time;
	protected long date;
	protected boolean active;

	public AlarmClockInfo()
	{

	}

	public AlarmClockInfo(Parcel in) {
		readFromParcel(in);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int describeContents() {
		return 0;
	}

	public void readFromParcel(Parcel in) {
		type=in.readInt();
		time=in.readInt();
		date=in.readLong();
		active=(in.readInt()==1);
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeInt(time);
		dest.writeLong(date);
		dest.writeInt(active?1:0);
	}

	public static final Parcelable.Creator<AlarmClockInfo> CREATOR = new Parcelable.Creator<AlarmClockInfo>() {
		public AlarmClockInfo createFromParcel(Parcel in) {
			return new AlarmClockInfo(in);
		}

		public AlarmClockInfo[] newArray(int size) {
			return new AlarmClockInfo[size];
		}
	};
}
