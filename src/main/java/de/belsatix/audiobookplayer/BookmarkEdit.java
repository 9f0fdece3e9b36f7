/*
 * Screen for creating or editing a bookmark. Three pickers set a time, and the name field defaults
 * to the file name followed by that time. OK sends pid, name, file and position in milliseconds to
 * the playback service, so it stays disabled until the connection arrives. Launch extras set the
 * picker ranges and start values: filename is required, and pid, length, position, bookmarkName
 * and wasPlaying are optional. After recreation the same state is read back from the saved bundle.
 * While the name still equals the generated one, moving a picker regenerates it; a name typed by
 * the user is kept.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.belsatix.NumberPicker;
import de.belsatix.audiobookplayer.playback.IPlaybackService;
import de.belsatix.audiobookplayer.playback.PlaybackConnection;
import de.belsatix.audiobookplayer.playback.PlaybackService;

public class BookmarkEdit extends Activity {
	NumberPicker hour;
	NumberPicker minute;
	NumberPicker second;
	TextView filenameView;
	Button ok;
	EditText bookmarkName;

	String filename;
	String generatedName;

	private IPlaybackService iPlayback = null;
	protected boolean activityIsVisible = false;

	boolean wasPlaying = false;
	/**
	 * Last valid position in ms. 0 means no length is known, so only the pickers' ranges limit the
	 * input.
	 */
	int max = -1;
	/**
	 * Bookmark id passed to updateBookmark; -1 unless the extras or the saved bundle supply one.
	 */
	long pid = -1;

	private PlaybackConnection.OnPlaybackConnection onPlaybackConnected = new PlaybackConnection.OnPlaybackConnection() {
		public void onPlaybackConnected(IPlaybackService service) {
			iPlayback = service;
			// Saving goes through the service, so OK is enabled only now.
			ok.setEnabled(true);
		}

		@Override
		public void onPlaybackDisconnected() {
			if (!isFinishing()) {
				finish();
			}
		}
	};

	private PlaybackConnection playbackConnection = new PlaybackConnection(onPlaybackConnected);

	View.OnClickListener okClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int message = 0;

			// Picker values are converted to ms; for example, 1:02:05 gives 3725 s, which is
			// 3725000 ms. That value is checked against max before saving.
			int pos = (hour.getCurrent() * 3600 + minute.getCurrent() * 60 + second.getCurrent()) * 1000;
			// With max 0 any position passes this check.
			if (max > 0 && pos > max) {
				message = R.string.posAfterLength;
			} else {
				if (bookmarkName.getText().length() == 0) {
					message = R.string.bookmark_noName;
				} else {
					try {
						// A nonzero result is used as a string resource for the error dialog. 0
						// closes the screen; a RemoteException shows that nothing was saved.
						message = iPlayback.updateBookmark(pid, bookmarkName.getText().toString(), filename, pos);
					} catch (RemoteException e) {
						message = R.string.bookmark_notSaved;
					}
				}
			}
			// Any nonzero message keeps the screen open and shows a dialog whose button only
			// dismisses it.
			if (message != 0) {
				AlertDialog messageDlg = new AlertDialog.Builder(BookmarkEdit.this).create();
				messageDlg.setTitle(getString(R.string.trackTimePicker));
				messageDlg.setMessage(getString(message));
				messageDlg.setCancelable(true);
				messageDlg.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				messageDlg.show();
			} else {
				finish();
			}
		}
	};

	NumberPicker.OnChangedListener onTimeChangeListener = new NumberPicker.OnChangedListener() {

		@Override
		public void onChanged(NumberPicker view, int oldValue, int newValue) {
			// The previous generated name is kept so the field is replaced only if it still shows
			// that name unchanged.
			String oldGenName = generatedName;
			generateName();

			if (bookmarkName.getText().toString().equals(oldGenName)) {
				bookmarkName.setText(generatedName);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_edit);

		hour = (NumberPicker) findViewById(R.id.hour);
		minute = (NumberPicker) findViewById(R.id.minute);
		second = (NumberPicker) findViewById(R.id.second);
		filenameView = (TextView) findViewById(R.id.filename);
		bookmarkName = (EditText) findViewById(R.id.bookmarkName);
		ok = (Button) findViewById(R.id.ok);
		ok.setEnabled(false);

		// A saved bundle takes priority over the launch extras.
		if (savedInstanceState != null) {
			restoreSavedInstance(savedInstanceState);
		} else {
			// Without a file name nothing can be saved, so the screen closes without binding.
			if (getIntent().getExtras() == null || getIntent().getExtras().containsKey("filename") == false) {
				finish();
			} else {
				Bundle extras = getIntent().getExtras();

				if (extras.containsKey("pid")) {
					pid  = extras.getLong("pid");
				}

				minute.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
				second.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

				if (extras.containsKey("length") && extras.getInt("length") > 0) {
					// max is one less than the given length in ms. Below an hour the hour picker is
					// hidden and minutes are limited to max / 60000. For example, length 1500000
					// gives max 1499999 and minutes 0..24.
					max = extras.getInt("length") - 1;
					wasPlaying = extras.getBoolean("wasPlaying");
					if (max < 60 * 60 * 1000) {
						hour.setVisibility(View.GONE);
						findViewById(R.id.hour_sep).setVisibility(View.GONE);
						minute.setRange(0, max / 60000);
					} else {
						// At an hour or more, the hour range ends at the whole hours of max; for
						// example, max 5399999 gives 0..1.
						hour.setRange(0, max / 3600000);
						minute.setRange(0, 59);
					}
				} else {
					// Without a usable length, max 0 turns off the length check on OK.
					max = 0;
					hour.setRange(0, 99);
					minute.setRange(0, 59);
				}
				second.setRange(0, 59);

				if (extras.containsKey("position")) {
					// The position arrives in ms and is split into hours, minutes and seconds; for
					// example, 3725000 sets 1, 2 and 5.
					int pos = extras.getInt("position") / 1000;

					hour.setCurrent(pos / 3600);
					pos %= 3600;
					minute.setCurrent(pos / 60);
					pos %= 60;
					second.setCurrent(pos);
				} else {
					hour.setCurrent(0);
					minute.setCurrent(0);
					second.setCurrent(0);
				}

				hour.setOnChangeListener(onTimeChangeListener);
				minute.setOnChangeListener(onTimeChangeListener);
				second.setOnChangeListener(onTimeChangeListener);

				filename = extras.getString("filename");
				filenameView.setText(filename.substring(filename.lastIndexOf('/') + 1));

				// Runs after the file name view is filled, because generateName reads it. The
				// result is also what onTimeChangeListener compares against.
				generateName();
				if (extras.containsKey("bookmarkName")) {
					bookmarkName.setText(extras.getString("bookmarkName"));
				} else
					bookmarkName.setText(generatedName);

				ok.setOnClickListener(okClickListener);

				bindService(new Intent(BookmarkEdit.this, PlaybackService.class), playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Rebuilds the same state as onCreate from the bundle written by onSaveInstanceState. It also
	 * restores generatedName so later picker moves still recognize an unedited name.
	 */
	private void restoreSavedInstance(Bundle savedInstanceState) {
		pid = savedInstanceState.getLong("pid");

		max = savedInstanceState.getInt("max");
		wasPlaying = savedInstanceState.getBoolean("wasPlaying");

		minute.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		second.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

		hour.setCurrent(savedInstanceState.getInt("hour"));
		minute.setCurrent(savedInstanceState.getInt("minute"));
		second.setCurrent(savedInstanceState.getInt("second"));

		// Hidden for a saved hour of 0; the block below hides the hour picker anyway when max is
		// under an hour.
		hour.setVisibility(hour.getCurrent() == 0 ? View.GONE : View.VISIBLE);

		if (max > 0) {
			if (max < 60 * 60 * 1000) {
				hour.setVisibility(View.GONE);
				findViewById(R.id.hour_sep).setVisibility(View.GONE);
				minute.setRange(0, max / 60000);
			} else {
				hour.setRange(0, max / 3600000);
				minute.setRange(0, 59);
			}
		} else {
			max = 0;
			hour.setRange(0, 99);
			minute.setRange(0, 59);
		}
		second.setRange(0, 59);

		hour.setOnChangeListener(onTimeChangeListener);
		minute.setOnChangeListener(onTimeChangeListener);
		second.setOnChangeListener(onTimeChangeListener);

		filename = savedInstanceState.getString("filename");
		filenameView.setText(filename.substring(filename.lastIndexOf('/') + 1));

		generatedName = savedInstanceState.getString("generatedName");
		bookmarkName.setText(savedInstanceState.getString("bookmarkName"));

		ok.setOnClickListener(okClickListener);

		bindService(new Intent(BookmarkEdit.this, PlaybackService.class), playbackConnection,
				Context.BIND_AUTO_CREATE);
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		hour.clearFocus();
		minute.clearFocus();
		second.clearFocus();

		savedInstanceState.putString("bookmarkName", bookmarkName.getText().toString());
		savedInstanceState.putString("filename", filename);
		savedInstanceState.putString("generatedName", generatedName);

		savedInstanceState.putInt("hour", hour.getCurrent());
		savedInstanceState.putInt("minute", minute.getCurrent());
		savedInstanceState.putInt("second", second.getCurrent());
		savedInstanceState.putBoolean("wasPlaying", wasPlaying);
		savedInstanceState.putInt("max", max);

		savedInstanceState.putLong("pid", pid);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// With a live connection, a resume only announces visibility again. Otherwise a bind
			// is requested, since onStop clears iPlayback.
			if (iPlayback != null && iPlayback.isInitialized()) {
				if (activityIsVisible == false) {
					Log.d(getString(R.string.app_name), "(re)add activity TrackList");
					iPlayback.setHasVisibleActivity(true);
					activityIsVisible = true;
				}
			} else {
				bindService(new Intent(BookmarkEdit.this, PlaybackService.class), playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
		} catch (RemoteException e) {
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onPause() {
		try {

			// Removal happens only if this screen announced itself, keeping announcements and
			// removals paired.
			if (iPlayback != null && activityIsVisible) {
				Log.d(getString(R.string.app_name), "remove activity TrackList");
				iPlayback.setHasVisibleActivity(false);
				activityIsVisible = false;
			}
		} catch (RemoteException e) {
		}
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		super.onPause();
	}

	@Override
	public void onStop() {
		// Unbinds also before the connection arrived. Clearing iPlayback makes onResume bind again.
		try {
			unbindService(playbackConnection);
		} catch (IllegalArgumentException e) {
			// not bound, e.g. closed at once for a missing file name
		}
		iPlayback = null;
		super.onStop();
	}

	/**
	 * Builds the file base name plus the time, with hours shown only when nonzero. For example,
	 * book.mp3 at hour 0, minute 4, second 7 gives "book.mp3 - 4:07".
	 */
	private void generateName() {
		StringBuilder sb = new StringBuilder();

		sb.append(filenameView.getText());
		sb.append(" - ");

		String time;
		if (hour.getCurrent() == 0) {
			time = String.format("%d:%02d", minute.getCurrent(), second.getCurrent());
			sb.append(time);
		} else {
			time = String.format("%d:%02d:%02d", hour.getCurrent(), minute.getCurrent(), second.getCurrent());
			sb.append(time);
		}

		generatedName = sb.toString();
	}
}
