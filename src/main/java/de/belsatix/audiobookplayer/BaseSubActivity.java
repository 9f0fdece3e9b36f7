/*
 * Base for screens that depend on the playback service. initialize applies the stored orientation,
 * theme and status-bar preferences; the theme only takes effect if it runs before the content view
 * is set. onStart binds to the service and onStop unbinds. When the connection arrives, the screen
 * tells the service it is visible and registers the track listener. It then calls
 * playbackConnected on the handler's thread and runs any work queued by runNowOrAfterConnection.
 * The activityIsVisible flag is shared by the connection callback, onResume and onPause so
 * visibility announcements and removals stay paired. If a running service is required and its
 * state is not above STATE_NOFILE, the screen closes.
 */
package de.belsatix.audiobookplayer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import de.belsatix.audiobookplayer.playback.IPlaybackService;
import de.belsatix.audiobookplayer.playback.PlaybackConnection;
import de.belsatix.audiobookplayer.playback.PlaybackService;
import de.belsatix.mortplayer.IOnTrackChanged;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseSubActivity extends Activity {
	/**
	 * Null until the connection arrives and again after onStop or a disconnect;
	 * runNowOrAfterConnection uses this to decide whether to queue.
	 */
	protected IPlaybackService iPlayback = null;
	/**
	 * True while this screen has announced itself visible to the service; guards against a second
	 * announcement or removal of visibility and the track listener.
	 */
	protected boolean activityIsVisible = false;
	protected Handler handler = new Handler();
	/**
	 * Optional track listener; when non-null it is registered with the service while visible and
	 * removed in onPause.
	 */
	protected IOnTrackChanged onTrackChanged = null;
	/**
	 * Work queued while disconnected; it runs after playbackConnected in the posted task and is
	 * then cleared.
	 */
	protected List<Runnable> runAfterConnection = new ArrayList<Runnable>();
	protected SharedPreferences prefs;
	protected String currentTheme;

	protected PlaybackConnection.OnPlaybackConnection onPlaybackConnected = new PlaybackConnection.OnPlaybackConnection() {
		public void onPlaybackConnected(IPlaybackService service) {
			iPlayback = service;
			try {
				// Continues only if no running service is required or the service state is above
				// STATE_NOFILE; otherwise the screen closes.
				if (!isRunningServiceRequired() || (iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE)) {
					// Skipped when onResume already announced visibility, so the service does not
					// receive a second add.
					if (activityIsVisible == false) {
						Log.d("MortPlayer Audio Books", "add sub activity");
						iPlayback.setHasVisibleActivity(true);
						if(onTrackChanged != null)
								iPlayback.registerOnTrackChanged(onTrackChanged);

						activityIsVisible = true;
					}

					// Posted so playbackConnected and the queued runnables run after this callback
					// returns, on the handler's thread. The null check skips them if onStop
					// cleared the service in the meantime.
					handler.post(new Runnable() {
						public void run() {
							if (iPlayback != null) {
								playbackConnected();
								for (Runnable runnable : runAfterConnection) {
									runnable.run();
								}
								// Cleared after running so each queued runnable runs only once.
								runAfterConnection.clear();
							}
						}
					});
				} else {
					finish();
				}
			} catch (RemoteException e) {
				Log.e("MortPlayer Audio Books", e.toString());
			}
		}

		@Override
		public void onPlaybackDisconnected() {
			// Only a disconnect that does not come from closing the screen clears the service and
			// finishes.
			if (!isFinishing()) {
				iPlayback = null;
				finish();
			}
		}
	};

	protected PlaybackConnection playbackConnection = new PlaybackConnection(onPlaybackConnected);

	public void initialize() {

		prefs = MainPreferences.getSharedPreferences(this);

		// Unknown or missing values fall back to an unspecified orientation.
		String orientation = prefs.getString("orientation", "system");
		if (orientation.equals("portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation.equals("landscape")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation.equals("sensor")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (orientation.equals("nosensor")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// Unknown names set no theme, which leaves the activity's default theme. The name is kept
		// in currentTheme for initializeBackground.
		currentTheme = prefs.getString("theme", "transbev");
		if (currentTheme.equals("transbev")) {
			setTheme(R.style.Theme_TransBev);
		} else if (currentTheme.equals("squarebev")) {
			setTheme(R.style.Theme_SquareBev);
		} else if (currentTheme.equals("squareflat")) {
			setTheme(R.style.Theme_SquareFlat);
		} else if (currentTheme.equals("glassy")) {
			setTheme(R.style.Theme_Glassy);
		} else if (currentTheme.equals("gray")) {
			setTheme(R.style.Theme_Gray);
		} else if (currentTheme.equals("white")) {
			setTheme(R.style.Theme_White);
		} else if (currentTheme.equals("transblack")) {
			setTheme(R.style.Theme_TransparentBlack);
		} else if (currentTheme.equals("transwhite")) {
			setTheme(R.style.Theme_TransparentWhite);
		} else if (currentTheme.equals("Android.Default")) {
			setTheme(R.style.Theme_Android_Default);
		} else if (currentTheme.equals("Android.Black")) {
			setTheme(R.style.Theme_Android_Black);
		} else if (currentTheme.equals("Android.Light")) {
			setTheme(R.style.Theme_Android_Light);
		}

		// The same preference also hides or shows the action bar below.
		boolean hideStatusBar = prefs.getBoolean("hideStatusBar", false);
		if (hideStatusBar) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The action bar methods are called through reflection and any exception is swallowed, so
		// a failure leaves the bar as it was.
		if (Build.VERSION.SDK_INT >= 11) {
			Method method;
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				try {
					if (hideStatusBar)
						method = actionBar.getClass().getMethod("hide");
					else
						method = actionBar.getClass().getMethod("show");
					method.invoke(actionBar);

					// Shows the up arrow, which onOptionsItemSelected handles as a return to
					// MainPlayer.
					method = actionBar.getClass().getMethod("setDisplayHomeAsUpEnabled", boolean.class);
					method.invoke(actionBar, true);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Override to return false to keep the screen open when the service state is at or below
	 * STATE_NOFILE.
	 */
	protected boolean isRunningServiceRequired() {
		return true;
	}

	/**
	 * Requires initialize to have run first, because currentTheme is null before it. Light themes
	 * get a light gray background on the view with id background, if the layout has one.
	 */
	public void initializeBackground() {
		if (currentTheme.equals("white") || currentTheme.equals("Android.Light")) {
			View background = findViewById(R.id.background);
			if (background != null) {
				background.setBackgroundColor(Color.LTGRAY);
			}
		}
	}

	/**
	 * Runs the runnable immediately if the service is connected, otherwise
	 * queues it to run after the service is connected.
	 * @param r runnable
	 */
	public void runNowOrAfterConnection(Runnable r) {
		if (iPlayback == null)
			runAfterConnection.add(r);
		else
			r.run();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Subclass data is reset before binding so playbackConnected fills it anew.
		clearData();

		// If binding fails, the screen closes at once.
		if (!bindService(new Intent(BaseSubActivity.this, PlaybackService.class), playbackConnection,
				Context.BIND_AUTO_CREATE)) {
			finish();
		}
	}
	
	abstract public void clearData();
	
	@Override
	public void onResume() {
		super.onResume();

		try {
			// Covers a resume after onPause without onStop, when the connection is still held;
			// data is refreshed without waiting for a new connection.
			if (iPlayback != null && iPlayback.isInitialized()) {

				if (activityIsVisible == false) {
					Log.d("MortPlayer Audio Books", "(re)add sub activity");
					iPlayback.setHasVisibleActivity(true);
					if(onTrackChanged != null)
						iPlayback.registerOnTrackChanged(onTrackChanged);

					activityIsVisible = true;
				}
				
				clearData();
				playbackConnected();
			} else if (iPlayback != null && iPlayback.isInitialized() == false) {
				finish();
			}
		} catch (RemoteException e) {
		}

		// Volume keys control music volume while the screen is shown; onPause restores the
		// default.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onPause() {
		try {

			if (iPlayback != null && activityIsVisible) {
				Log.d("MortPlayer Audio Books", "remove sub activity");
				iPlayback.setHasVisibleActivity(false);
				if(onTrackChanged != null)
					iPlayback.removeOnTrackChanged(onTrackChanged);

				activityIsVisible = false;
			}
		} catch (RemoteException e) {
		}
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		super.onPause();
	}

	public void onStop() {
		try {
			Log.d("MortPlayer Audio Books", "unbind service");
			// Exceptions such as unbinding when not bound are only logged.
			unbindService(playbackConnection);
		} catch (Exception e) {
			Log.e("MortPlayer Audio Books", "unbind failed");
		}
		// Cleared so onResume and runNowOrAfterConnection treat the service as absent until the
		// next onStart binds again.
		iPlayback = null;
		super.onStop();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainPlayer.class);
			// CLEAR_TOP returns to an existing MainPlayer on the back stack and closes the screens
			// above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Called on the handler's thread after each connection, and from onResume while still
	 * connected; implementations read the service through iPlayback.
	 */
	abstract public void playbackConnected();
	
}
