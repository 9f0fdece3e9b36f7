/*
 * Shows the alarm entries held by the playback service as a list and lets the user switch or edit
 * them. updateList reads the entries from iPlayback and builds the adapter rows, adding a
 * working-days row and a weekend row that edit several days at once. A row's button goes through
 * itemButtonClickListener, and a row tap goes through itemClickHandler to showEditDialog. Each
 * change is written back with setAlarmClockInfo, followed by scheduleNextAlarm, and the list is
 * then rebuilt. editDlg and editInfo carry the open dialog and its entry from showEditDialog to
 * its OK handler.
 */
package de.belsatix.audiobookplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TimePicker;

import de.belsatix.audiobookplayer.playback.AlarmClockInfo;
import de.belsatix.audiobookplayer.playback.PlaybackService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmClock extends BaseSubActivity {
	private ListView listView;
	private AlarmClockArrayAdapter alarmList;

	/**
	 * Flips the active flag of the entry whose row button was pressed; the adapter stores that
	 * position, read here through getClickedItem, before calling this listener. If a service call
	 * throws, the exception is swallowed and the list is not rebuilt.
	 */
	protected View.OnClickListener itemButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AlarmClockInfo selectedAlarmInfo = alarmList.getItem(alarmList.getClickedItem());

			if (selectedAlarmInfo != null) {
				selectedAlarmInfo.setActive(!selectedAlarmInfo.isActive());
				try {
					iPlayback.setAlarmClockInfo(selectedAlarmInfo);
					iPlayback.scheduleNextAlarm();
					updateList();
				} catch (RemoteException e) {
				}
			}
		}
	};

	/**
	 * A row tap opens the edit dialog for the entry at that adapter position, which may be a
	 * single entry or one of the two group rows.
	 */
	public AdapterView.OnItemClickListener onListClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			AlarmClockInfo alarmInfo = alarmList.getItem(position);
			AlarmClock.this.itemClickHandler(alarmInfo);
		}
	};

	/**
	 * The open edit dialog and the entry it edits, set together at the end of showEditDialog and
	 * read by its OK handler; editDlg is cleared on OK, on cancel and on a configuration change.
	 */
	AlertDialog editDlg = null;
	AlarmClockInfo editInfo = null;

	@Override
	public void playbackConnected() {
		try {
			// The list is filled only while the service reports a state above STATE_NOFILE;
			// otherwise the screen closes.
			if (iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE) {
				updateList();
			} else {
				finish();
			}
		} catch (RemoteException e) {
			Log.e("MortPlayer Audio Books", e.toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initialize();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarmclock);
		// The adapter starts empty and is filled by updateList once the service is connected.
		this.alarmList = new AlarmClockArrayAdapter(AlarmClock.this, iPlayback, new ArrayList<AlarmClockInfo>(), itemButtonClickListener, currentTheme);
		this.listView = (ListView) findViewById(android.R.id.list);
		this.listView.setAdapter(AlarmClock.this.alarmList);
		this.listView.setOnItemClickListener(this.onListClickListener);
	}
	
	/**
	 * Loads the layout again for the new configuration and attaches the same adapter, so the rows
	 * are kept; an open edit dialog is cancelled and forgotten, so the user has to open it again.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		setContentView(R.layout.alarmclock);
		super.onConfigurationChanged(newConfig);
		this.listView = (ListView) findViewById(android.R.id.list);
		this.listView.setAdapter(this.alarmList);
		this.listView.setOnItemClickListener(this.onListClickListener);
		try {
			if (iPlayback != null) {
				updateList();
			}
		} catch (RemoteException e) {
		}
		if (editDlg != null) {
			editDlg.cancel();
			editDlg = null;
		}
	}

	/**
	 * showEditDialog returns as soon as the dialog is shown, so this refresh runs before any edit;
	 * the OK handler refreshes again after saving.
	 */
	private void itemClickHandler(AlarmClockInfo alarmInfo) {
		try {
			showEditDialog(alarmInfo);
			updateList();
		} catch (RemoteException e) {
		}
	}
	
	private void showEditDialog(AlarmClockInfo alarmInfo) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(R.string.alarmClock);
		dlgBuilder.setCancelable(true);
		View view = LayoutInflater.from(this).inflate(R.layout.alarmclockedit, null);
		CheckBox enabled = (CheckBox) view.findViewById(R.id.alarmEnabled);
		TimePicker time = (TimePicker) view.findViewById(R.id.alarmTime);

		// types: -1 working days, -2 weekend, 0 one-time alarm, 1..7 single weekday
		switch (alarmInfo.getType()) {
		case -1:
			dlgBuilder.setTitle(R.string.alarmForWorkingdays);
			break;
		case -2:
			dlgBuilder.setTitle(R.string.alarmForWeekend);
			break;
		case 0:
			dlgBuilder.setTitle(R.string.oneTimeAlarm);
			break;
		default:
			// Calendar.SUNDAY to SATURDAY are 1 to 7, so a single-day type maps straight to its
			// weekday name.
			if (alarmInfo.getType() >= Calendar.SUNDAY && alarmInfo.getType() <= Calendar.SATURDAY) {
				dlgBuilder.setTitle(DateUtils.getDayOfWeekString(alarmInfo.getType(), DateUtils.LENGTH_LONG));
			} else {
				dlgBuilder.setTitle("WTF? (internal error)");
			}
		}

		enabled.setChecked(alarmInfo.isActive());
		// Times are minutes after midnight: 450 gives hour 7 and minute 30. For a group row this
		// is the earliest time of its days, set in updateList.
		time.setCurrentHour(alarmInfo.getTime() / 60);
		time.setCurrentMinute(alarmInfo.getTime() % 60);
		time.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
		// Any change of the time ticks the enabled box; the box is looked up from the picker's
		// parent, then from the grandparent if the parent does not hold it.
		time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				View parent = (View) view.getParent();
				CheckBox enabled = (CheckBox) parent.findViewById(R.id.alarmEnabled);

				if (enabled == null) {
					if (parent.getParent() != null) {
						parent = (View) parent.getParent();
						enabled = (CheckBox) parent.findViewById(R.id.alarmEnabled);
					}
				}

				if (enabled != null) {
					enabled.setChecked(true);
				}
			}
		});
		// Reads the values through editDlg rather than the outer locals; clearFocus comes first so
		// that a value still being typed into the picker is taken.
		dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (editDlg != null) {
					CheckBox enabled = (CheckBox) editDlg.findViewById(R.id.alarmEnabled);
					TimePicker time = (TimePicker) editDlg.findViewById(R.id.alarmTime);
					time.clearFocus();

					// Single entries (type 0 and up) are saved directly; setDate(-1) clears the
					// stored next date, which the adapter shows as "-".
					if (editInfo.getType() >= 0) {
						editInfo.setActive(enabled.isChecked());
						editInfo.setTime(time.getCurrentHour() * 60 + time.getCurrentMinute());
						editInfo.setDate(-1);

						try {
							iPlayback.setAlarmClockInfo(editInfo);
							iPlayback.scheduleNextAlarm();
						} catch (RemoteException e) {
						}
					} else if (editInfo.getType() == -1) {
						// Adapter positions 2 to 6 hold the entries grouped as working days (see
						// updateList), so all five get the same state and time, followed by a
						// single reschedule.
						for (int i = 2; i < 7; i++) {
							AlarmClockInfo info = alarmList.getItem(i);
							info.setActive(enabled.isChecked());
							info.setTime(time.getCurrentHour() * 60 + time.getCurrentMinute());
							info.setDate(-1);
							try {
								iPlayback.setAlarmClockInfo(info);
							} catch (RemoteException e) {
							}
						}
						try {
							iPlayback.scheduleNextAlarm();
						} catch (RemoteException e) {
						}
					} else if (editInfo.getType() == -2) {
						// Positions 8 and 9 hold the two entries grouped as the weekend.
						for (int i = 8; i < 10; i++) {
							AlarmClockInfo info = alarmList.getItem(i);
							info.setActive(enabled.isChecked());
							info.setTime(time.getCurrentHour() * 60 + time.getCurrentMinute());
							info.setDate(-1);
							try {
								iPlayback.setAlarmClockInfo(info);
							} catch (RemoteException e) {
							}
						}
						try {
							iPlayback.scheduleNextAlarm();
						} catch (RemoteException e) {
						}
					}

					if (editDlg != null) {
						editDlg.dismiss();
						editDlg = null;
					}
					try {
						updateList();
					} catch (RemoteException e) {
					}
				}
			}
		});
		dlgBuilder.setView(view);
		dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				editDlg = null;
			}
		});
		editInfo = alarmInfo;
		editDlg = dlgBuilder.create();
		editDlg.show();
	}
	
	/**
	 * Rebuilds the rows in a fixed order that the OK handler relies on: 0 service entry 0, 1
	 * working-days row, 2 to 6 service entries 2 to 6, 7 weekend row, 8 service entry 7, 9 service
	 * entry 1.
	 */
	protected void updateList() throws RemoteException {
		alarmList.clear();
		List<AlarmClockInfo> alarmInfos = iPlayback.getAlarmClockInfos();
		alarmList.add(alarmInfos.get(0));

		// Group rows are built here and are never sent to the service themselves. They stay
		// inactive and carry the earliest time of their days, so the edit dialog opens on that
		// time.
		AlarmClockInfo workdays = new AlarmClockInfo();
		workdays.setType(-1);
		workdays.setTime(-1);
		workdays.setDate(-1);
		workdays.setActive(false);
		alarmList.add(workdays);
		for (int i = 2; i <= 6; i++) {
			alarmList.add(alarmInfos.get(i));
			// Keeps the smallest time, with -1 meaning none yet: 420, 390, 450, 420, 420 give 390.
			if (workdays.getTime() == -1 || alarmInfos.get(i).getTime() < workdays.getTime()) {
				workdays.setTime(alarmInfos.get(i).getTime());
			}
		}

		AlarmClockInfo weekend = new AlarmClockInfo();
		weekend.setType(-2);
		weekend.setTime(-1);
		weekend.setDate(-1);
		weekend.setActive(false);
		alarmList.add(weekend);
		alarmList.add(alarmInfos.get(7));
		alarmList.add(alarmInfos.get(1));
		// The weekend row takes the earlier of entries 7 and 1; a tie takes entry 1's time, which
		// is the same value.
		if (alarmInfos.get(7).getTime() < alarmInfos.get(1).getTime()) {
			weekend.setTime(alarmInfos.get(7).getTime());
		} else {
			weekend.setTime(alarmInfos.get(1).getTime());
		}
	}

	@Override
	public void clearData() {
		// Empties the rows; updateList fills them again.
		alarmList.clear();
	}
}
