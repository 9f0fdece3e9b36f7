/*
 * Turns alarm entries into list rows that show a name, a time, a next date and an on/off button.
 * getView writes each entry's type as text into the row's alarmId view. When the button is
 * pressed, myButtonListener reads that type back, finds the first matching position and stores it
 * in clickedItem. It then passes the press to the listener given by the activity, which reads the
 * position through getClickedItem.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belsatix.audiobookplayer.playback.AlarmClockInfo;
import de.belsatix.audiobookplayer.playback.IPlaybackService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmClockArrayAdapter extends ArrayAdapter<AlarmClockInfo> {
	Activity context;
	IPlaybackService iPlayback;
	List<AlarmClockInfo> items;
	String currentTheme;
	int clickedItem;
	View.OnClickListener itemButtonClickListener = null;
	/**
	 * The first item with a matching type wins; if none matches, clickedItem keeps its previous
	 * value.
	 */
	View.OnClickListener myButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LinearLayout row = (LinearLayout) v.getParent();
			TextView idView = (TextView) row.findViewById(R.id.alarmId);

			CharSequence idString = idView.getText();
			long id = Long.parseLong(idString.toString());
			for (int i = 0; i < AlarmClockArrayAdapter.this.getCount(); i++) {
				if (AlarmClockArrayAdapter.this.getItem(i).getType() == id) {
					AlarmClockArrayAdapter.this.clickedItem = i;
					break;
				}
			}
			itemButtonClickListener.onClick(row);
		}
	};

	/**
	 * items is the same list handed to ArrayAdapter, so clear and add on the adapter change what
	 * getView and getItemViewType read.
	 */
	public AlarmClockArrayAdapter(Activity context, IPlaybackService iPlayback, List<AlarmClockInfo> items, View.OnClickListener itemButtonClickListener, String currentTheme) {
		super(context, R.layout.alarmclockitem, items);
		this.context = context;
		this.iPlayback = iPlayback;
		this.items = items;
		this.currentTheme = currentTheme;
		this.itemButtonClickListener = itemButtonClickListener;
	}

	/**
	 * Three view types: 2 for types below -1 (the weekend row), otherwise 1 when active and 0 when
	 * not. getViewTypeCount must stay at 3 to cover them.
	 */
	@Override
	public int getItemViewType(int position) {
		AlarmClockInfo item = this.items.get(position);

		return item.getType() < -1 ? 2 : (item.isActive() ? 1 : 0);
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A recycled row view is reused as it is, and every field below is overwritten so none of
		// its old content remains.
		if (convertView != null) {
			view = convertView;
		} else {
			view = context.getLayoutInflater().inflate(R.layout.alarmclockitem, null);
		}

		AlarmClockInfo item = this.items.get(position);

		TextView id = (TextView) view.findViewById(R.id.alarmId);
		id.setText(Integer.toString(item.getType()));

		ImageView activeView = (ImageView) view.findViewById(R.id.active);
		if (item.isActive()) {
			activeView.setImageResource(R.drawable.alarm_on);
		} else {
			activeView.setImageResource(R.drawable.alarm_off);
		}

		activeView.setOnClickListener(myButtonListener);

		TextView alarmName = (TextView) view.findViewById(R.id.alarmName);
		switch (item.getType()) {
		case 0:
			alarmName.setText(R.string.oneTimeAlarm);
			activeView.setVisibility(View.VISIBLE);
			break;
		// Group rows hide the button, so their presses never reach myButtonListener.
		case -1:
			alarmName.setText(R.string.setAlarmForWorkingdays);
			activeView.setVisibility(View.INVISIBLE);
			break;
		case -2:
			alarmName.setText(R.string.setAlarmForWeekend);
			activeView.setVisibility(View.INVISIBLE);
			break;
		default:
			if (item.getType() >= Calendar.SUNDAY && item.getType() <= Calendar.SATURDAY) {
				alarmName.setText(DateUtils.getDayOfWeekString(item.getType(), DateUtils.LENGTH_LONG));
			} else {
				alarmName.setText("WTF? (internal error)");
			}
			activeView.setVisibility(View.VISIBLE);
			break;
		}

		TextView alarmTime = (TextView) view.findViewById(R.id.alarmTime);
		// Group rows and entries with time -1 show no time. Otherwise the minutes are set on
		// today's date and formatted in the user's time format: 450 becomes 7:30, shown for
		// example as 07:30 in 24-hour form.
		if (item.getTime() == -1 || item.getType() < 0) {
			alarmTime.setText("");
		} else {
			Date time = new Date(System.currentTimeMillis());
			time.setHours(item.getTime() / 60);
			time.setMinutes(item.getTime() % 60);

			alarmTime.setText(DateFormat.getTimeFormat(context).format(time));
		}

		TextView alarmNextDate = (TextView) view.findViewById(R.id.alarmNextDate);
		// -1 means no next date; any other value goes to the date formatter as epoch milliseconds.
		if (item.getDate() == -1) {
			alarmNextDate.setText("-");
		} else {
			alarmNextDate.setText(DateFormat.getDateFormat(context).format(item.getDate()));
		}

		return view;
	}

	/**
	 * @return the position of the item whose button was clicked
	 */
	public int getClickedItem() {
		return this.clickedItem;
	}

	public void setIPlayback(IPlaybackService iPlayback) {
		this.iPlayback = iPlayback;
	}
}
