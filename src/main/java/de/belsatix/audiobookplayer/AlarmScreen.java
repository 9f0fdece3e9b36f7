/*
 * Runs the player screen in alarm mode. On creation it keeps the screen on, shows the screen over
 * the lock screen, takes a full wake lock, disables the keyguard and sets the inherited alarm flag
 * before MainPlayer's setup runs. initLayout loads the alarm layout with three extra buttons
 * (exit, go to main player, snooze). These start disabled and are then switched by
 * setAllButtonsClickable. Exit and go-to-main-player ask the service to schedule the next alarm
 * before leaving. The keyguard lock is released in onPause and taken again in onResume.
 */
package de.belsatix.audiobookplayer;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import de.belsatix.audiobookplayer.playback.PlaybackService;

public class AlarmScreen extends MainPlayer {

	protected KeyguardManager keyguardManager;
	protected KeyguardManager.KeyguardLock keyguardLock = null;

	protected Button exit;
	protected Button toMainPlayer;
	protected Button snooze;

	/**
	 * Stops everything: schedules the next alarm, cleans up, unbinds and stops the service, then
	 * closes the screen. Any failure is only logged, and iPlayback is cleared in every case.
	 */
	protected View.OnClickListener onExitListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d("MortPlayer Audio Books", "exit alarm, stop service"); //$NON-NLS-1$
			try {
				releaseWakeLock();
				iPlayback.scheduleNextAlarm();
				iPlayback.cleanup();
				unbindService(playbackConnection);
				stopService(playbackIntent);
				finish();
			} catch (Throwable e) {
				Log.e("MortPlayer Audio Books", "error stopping/unbinding service", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Log.d("MortPlayer Audio Books", "iPlayback reset"); //$NON-NLS-1$ //$NON-NLS-2$
			iPlayback = null;
		}
	};

	/**
	 * Opens the normal player in a new task; the next alarm is scheduled first, and a
	 * RemoteException there does not stop the switch.
	 */
	protected View.OnClickListener onMainPlayerListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				iPlayback.scheduleNextAlarm();
			} catch (RemoteException e) {
			}
			Intent intent = new Intent(getApplicationContext(), MainPlayer.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AlarmScreen.this.startActivity(intent);
			finish();
		}
	};

	/**
	 * Releases the wake lock, pauses only if playing, then lets the service snooze; the alarm
	 * screen itself stays open.
	 */
	protected View.OnClickListener onSnoozeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				releaseWakeLock();
				// state 2: playing
				if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
					iPlayback.pause();
				}
				iPlayback.snooze();
			} catch (RemoteException e) {
			}
		}
	};

	/**
	 * Window flags, the wake lock and alarm are all set before super.onCreate, so the inherited
	 * setup already runs with them in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
		standbyWakeLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MortPlayer Audio Books"); //$NON-NLS-1$
		standbyWakeLock.acquire();
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if (keyguardLock == null) {
			keyguardLock = keyguardManager.newKeyguardLock("MortPlayerAlarm");
			keyguardLock.disableKeyguard();
		}
		alarm = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		// onPause re-enables the keyguard and drops the lock, so the lock is taken again each time
		// the screen comes back to the front.
		if (keyguardLock == null) {
			keyguardLock = keyguardManager.newKeyguardLock("MortPlayerAlarm");
			keyguardLock.disableKeyguard();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (isFinishing()) {
			try {
				SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
				// When the screen is finishing and stopServiceWithBack is set, the next alarm is
				// scheduled.
				if (iPlayback != null && isFinishing()) {
					if (prefs.getBoolean("stopServiceWithBack", false)) { //$NON-NLS-1$
						iPlayback.scheduleNextAlarm();
					}
				}
			} catch (RemoteException e) {
			}
		}
		super.onPause();
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}

	@Override
	protected void initLayout() {
		SharedPreferences prefs = MainPreferences.getSharedPreferences(this);

		String reqOrientation = prefs.getString("alarmOrientation", "system");
		if (reqOrientation.equals("portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (reqOrientation.equals("landscape")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (reqOrientation.equals("sensor")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (reqOrientation.equals("nosensor")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		Log.d("MortPlayer Audio Books", "init layout"); //$NON-NLS-1$ //$NON-NLS-2$

		String orientation = ""; //$NON-NLS-1$
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = "_landscape"; //$NON-NLS-1$
		} else {
			orientation = "_portrait"; //$NON-NLS-1$
		}
		// The preference key follows the current orientation, either layout_landscape or
		// layout_portrait, with "default" as the fallback.
		this.currentLayout = prefs.getString("layout" + orientation, "default"); //$NON-NLS-1$ //$NON-NLS-2$
		Log.d("MortPlayer Audio Books", "layout: " + this.currentLayout); //$NON-NLS-1$ //$NON-NLS-2$

		this.setContentView(R.layout.alarm);

		this.currentButtonImages = prefs.getString("alarmButtonImages", "white");
		this.findAndInitButtons(prefs, true, prefs.getBoolean("alarmHideAreaBackground", false));
		this.coverImage.setClickable(false);

		this.exit = (Button) this.findViewById(R.id.exitAlarm);
		this.exit.setOnClickListener(this.onExitListener);
		// All three alarm buttons start disabled; setAllButtonsClickable enables them when the
		// player allows clicks.
		this.exit.setEnabled(false);
		this.toMainPlayer = (Button) this.findViewById(R.id.toMainPlayer);
		this.toMainPlayer.setOnClickListener(this.onMainPlayerListener);
		this.toMainPlayer.setEnabled(false);
		this.snooze = (Button) this.findViewById(R.id.snooze);
		this.snooze.setOnClickListener(this.onSnoozeListener);
		this.snooze.setEnabled(false);

		Log.d("MortPlayer Audio Books", "init layout end"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected boolean isWallpaper() {
		return true;
	}

	@Override
	protected void initTheme() {
		Log.d("MortPlayer Audio Books", "init theme"); //$NON-NLS-1$ //$NON-NLS-2$
		SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
		this.currentTheme = prefs.getString("alarmTheme", "transbev"); //$NON-NLS-1$
		this.setCurrentTheme();
	}

	@Override
	protected void setAllButtonsClickable(boolean clickable) {
		Log.d("MortPlayer Audio Books", "set buttons clickable " + clickable); //$NON-NLS-1$ //$NON-NLS-2$
		super.setAllButtonsClickable(clickable);

		//assume that those were initialized before
		this.exit.setEnabled(clickable);
		this.toMainPlayer.setEnabled(clickable);
		this.snooze.setEnabled(clickable);
		this.coverImage.setClickable(false);
		this.trackInfo.setClickable(false);
		this.menuButton.setClickable(false);
	}

	@Override
	protected void updateTrackInfos() {
		super.updateTrackInfos();
	}

	/**
	 * The alarm screen has no options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press of the camera key (repeat count 0) acts like the play button; the event
		// is still passed on to the player's own key handling.
		if (keyCode == KeyEvent.KEYCODE_CAMERA && event.getRepeatCount() == 0) {
			onPlayClickListener.onClick(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
}
