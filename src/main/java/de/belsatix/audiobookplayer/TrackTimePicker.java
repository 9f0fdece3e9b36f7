/*
 * An activity for choosing a playback position in whole seconds using hour, minute and second
 * pickers. The activity returns the choice as an OK result. initTimePicker reads the launching
 * intent's "length", "wasPlaying" and "position" extras into the picker ranges, the starting
 * values and the fields. The OK listener then combines the three pickers into seconds and compares
 * the result with max. If the position is in range, it finishes with "position" and an unchanged
 * "wasPlaying". Otherwise it shows an alert and keeps the activity open.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.belsatix.NumberPicker;

public class TrackTimePicker extends Activity {

	NumberPicker hour;
	NumberPicker minute;
	NumberPicker second;
	Button ok;
	
	boolean wasPlaying = false;
	/**
	 * The last selectable second. It stays -1 only until initTimePicker sets it to length minus
	 * one, or to Integer.MAX_VALUE when no length is passed.
	 */
	int max = -1;
	
	View.OnClickListener okClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// For example, 1 hour, 2 minutes and 3 seconds give 3600 + 120 + 3 = 3723.
			int newPos = hour.getCurrent()*60*60 + minute.getCurrent()*60 + second.getCurrent();
			// max itself is accepted. With a length of 600, 9:59 (599) passes and 10:00 is
			// rejected.
			if(newPos <= max) {
				Bundle response = new Bundle();
				response.putInt("position", newPos);
				response.putBoolean("wasPlaying", wasPlaying);
				Intent responseIntent = new Intent();
				responseIntent.putExtras(response);
				setResult(Activity.RESULT_OK,responseIntent);
				finish();
			}
			else {
				AlertDialog message = new AlertDialog.Builder(TrackTimePicker.this).create();
				message.setTitle(getString(R.string.trackTimePicker));
				message.setMessage(getString(R.string.posAfterLength));
				message.setCancelable(true);
				// The empty handler leaves the pickers as they were, so the user can correct the
				// value and press OK again.
				message.setButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}} );
				message.show();
			}
		}};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timepicker);
        initTimePicker();
    }
	
    private void initTimePicker() {
        hour = (NumberPicker) findViewById(R.id.hour);
        minute = (NumberPicker) findViewById(R.id.minute);
        second = (NumberPicker) findViewById(R.id.second);
        ok = (Button) findViewById(R.id.ok);
        minute.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
        second.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("length")) {
        	// One is subtracted so that the last selectable second is still inside the track.
        	max = getIntent().getExtras().getInt("length")-1;
        	wasPlaying = getIntent().getExtras().getBoolean("wasPlaying");
        	
        	// For tracks under an hour the hour picker and its separator are hidden, and the
        	// minutes are capped. For example, max 2999 allows minutes 0 to 49.
        	if(max < 3600) {
        		hour.setVisibility(View.GONE);
        		findViewById(R.id.hour_sep).setVisibility(View.GONE);
        		minute.setRange(0, max/60);
        	}
        	else {
        		// For example, max 7199 allows hours 0 to 1. The minutes then use their full
        		// range.
        		hour.setRange(0, max/3600);
        		minute.setRange(0, 59);
        	}
        	
        } 
        else {
        	// Without a length any position the pickers allow is taken.
        	max = Integer.MAX_VALUE;
        	hour.setRange(0, 99);
            minute.setRange(0, 59);
        }
        // Seconds always run from 0 to 59, so a position past the end within the last minute is
        // caught by the check in the OK listener instead.
        second.setRange(0, 59);
        
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("position")) {
        	// The position is split into h/m/s. For example, 3723 gives hour 1, leaving 123, which
        	// gives minute 2 and second 3.
        	int pos = getIntent().getExtras().getInt("position");
        	hour.setCurrent(pos / 3600);
        	pos %= 3600;
        	minute.setCurrent(pos / 60);
        	pos %=60;
        	second.setCurrent(pos);
        	
        } 
        else {
        	hour.setCurrent(0);
            minute.setCurrent(0);
            second.setCurrent(0);
        }
        ok.setOnClickListener(okClickListener);
    }
}
