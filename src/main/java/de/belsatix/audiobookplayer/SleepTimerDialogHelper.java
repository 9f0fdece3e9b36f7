/*
 * Builds a sleep-timer dialog and holds its state. createDialog seeds the minutes and end time
 * either from an existing end time or from the sleepOffset preference. The ±1 and ±5 buttons
 * adjust the minutes and recompute the end time, and OK or Stop report back through
 * OnClickInterface. After either button the view references are dropped, but active, trackFinish,
 * timespan and time stay readable through the getters, which is how the callback reads the result.
 */
package de.belsatix.audiobookplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

public class SleepTimerDialogHelper {
	/**
	 * Called for both OK and Stop; the receiver tells them apart through isActive.
	 */
	public interface OnClickInterface {
		void onOkClick(SleepTimerDialogHelper dialog);
	}

	protected AlertDialog dialogInstance = null;

	protected Context context = null;
	protected View layout = null;

	protected TextView activeView;
	private boolean active;
	private boolean trackFinish;
	private int timespan;
	private long time;
	protected CheckBox trackFinishView;
	protected ImageButton minus5, minus1, plus1, plus5;
	protected TextView timespanView;
	protected TextView timeView;
	private OnClickInterface onClickInterface;

	protected DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// OK always activates the timer and takes the checkbox state; the null check covers
			// views already released by cleanup.
			active = true;

			if (trackFinishView != null) {
				trackFinish = trackFinishView.isChecked();
			}
			
			if (onClickInterface != null)
				onClickInterface.onOkClick(SleepTimerDialogHelper.this);
			
			cleanup(dialog);
		}
	};

	protected DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Stop clears both flags but keeps time and timespan as they were.
			active = false;
			trackFinish = false;
			if (onClickInterface != null)
				onClickInterface.onOkClick(SleepTimerDialogHelper.this);
			cleanup(dialog);
		}
	};

	public class OnTimeChangeListener implements View.OnClickListener {
		private final int diff;
		public OnTimeChangeListener(int diff) {
			this.diff = diff;
		}
		
		@Override
		public void onClick(View v) {
			// Keeps timespan within 1 to 1440 minutes, then recomputes the end time from now.
			// Example: 3 minus 5 gives -2, clamped to 1; 1438 plus 5 gives 1443, clamped to 1440.
			timespan += diff;
			
			if (timespan > 24*60)
				timespan = 24*60;
			
			if (timespan < 1)
				timespan = 1;
			
			calcTimeFromTimespan();
			displayTime();
		}
	}

	public AlertDialog createDialog(Context context,
			OnClickInterface onClickInterface, long time, boolean trackFinish) {
		
		this.context = context;
		this.onClickInterface = onClickInterface;

		SharedPreferences preferences = MainPreferences
				.getSharedPreferences(context);

		// Setup initial
		if (time != -1) {
			active = true;
			this.time = time;
			// Integer division truncates, so an end time 90.5 minutes away gives 90; this path
			// keeps the given end time rather than recomputing it.
			this.timespan = (int) ((time - System.currentTimeMillis()) / (60 * 1000));
		} else {
			active = false;
			// The preference is stored as a string; a non-numeric value makes parseInt throw
			// NumberFormatException.
			timespan = Integer.parseInt(preferences.getString("sleepOffset",
					"15"));
			calcTimeFromTimespan();
		}

		// Create Dialog

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layout = mInflater.inflate(R.layout.sleeptimer, null);
		trackFinishView = (CheckBox) layout.findViewById(R.id.sleepTrackFinish);
		timeView = (TextView) layout.findViewById(R.id.sleepTime);
		timespanView = (TextView) layout.findViewById(R.id.sleepTimespan);
		activeView = (TextView) layout.findViewById(R.id.sleepActive);

		plus5 = (ImageButton) layout.findViewById(R.id.plus5);
		minus5 = (ImageButton) layout.findViewById(R.id.minus5);
		plus1 = (ImageButton) layout.findViewById(R.id.plus1);
		minus1 = (ImageButton) layout.findViewById(R.id.minus1);
		
		minus5.setOnClickListener(new OnTimeChangeListener(-5));
		minus1.setOnClickListener(new OnTimeChangeListener(-1));
		plus1.setOnClickListener(new OnTimeChangeListener(+1));
		plus5.setOnClickListener(new OnTimeChangeListener(+5));

		// Setup dialog
		activeView.setText(active ? R.string.yes : R.string.no);
		trackFinishView.setChecked(trackFinish);
		displayTime();

		// Buttons
		builder.setTitle(R.string.sleep);
		builder.setView(layout);
		builder.setPositiveButton(R.string.sleepSet, onOkClickListener);
		// The Stop button is offered only when a timer was already running.
		if (active)
			builder.setNegativeButton(R.string.sleepStop, onCancelClickListener);

		dialogInstance = builder.create();
		return dialogInstance;
	}

	private void displayTime() {
		timeView.setText(DateFormat.getTimeFormat(context).format(time));
		StringBuilder diff = new StringBuilder();
		// Example: 135 minutes shows "2 hours, 15 minutes", using the words from string resources;
		// 45 minutes leaves out the hour part.
		if (timespan / 60 > 0) {
			diff.append(timespan / 60);
			diff.append(' ');
			diff.append(context.getString(R.string.sleepHours));
			diff.append(", ");
		}
		diff.append(timespan % 60);
		diff.append(' ');
		diff.append(context.getString(R.string.sleepMinutes));
		timespanView.setText(diff.toString());
	}

	private void calcTimeFromTimespan() {
		// Clamped values give at most 1440 × 60 × 1000 = 86,400,000 ms, which fits in the int
		// product before it is added to the long clock value.
		time = System.currentTimeMillis() + timespan * 60 * 1000;
	}


	private void cleanup(DialogInterface dialog) {
		dialog.dismiss();
		// Instanzen loeschen
		dialogInstance = null;
		layout = null;
		onClickInterface = null;
		trackFinishView = null;
		minus1 = plus1 = minus5 = plus5 = null;
		activeView = timespanView = timeView = null;
	}

	public void cancel() {
		// Does nothing once a button has run cleanup, since dialogInstance is null then.
		if (dialogInstance != null) {
			dialogInstance.cancel();
			dialogInstance = null;
			layout = null;
			onClickInterface = null;
			trackFinishView = null;
			minus1 = plus1 = minus5 = plus5 = null;
			activeView = timespanView = timeView = null;
		}
	}

	public boolean isActive() {
		return active;
	}
	
	public boolean isTrackFinish() {
		return trackFinish;
	}
	
	public int getTimespan() {
		return timespan;
	}
	
	public long getTime() {
		return time;
	}
}
