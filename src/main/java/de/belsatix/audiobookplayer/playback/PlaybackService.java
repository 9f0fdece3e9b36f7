/*
 * Runs audiobook playback in the background: one MediaPlayer plays the track that a FolderManager
 * selects, and widgets, headset buttons, phone calls, sleep timers and alarms all drive it.
 * Requests arrive through start intents handled by handleStart, through the mBinder stub (full
 * interface) and the mBaseBinder stub, which forwards each of its methods to mBinder, and through
 * listeners and Handler runnables. All of these share the static state field and the static
 * ReentrantLock, which most paths take before reading or changing the shared fields. A track
 * change goes from FolderManager navigation into updateCurrentFile, which prepares the player,
 * restores the auto-bookmark position and finds a cover. It then reaches broadcastTrackChange,
 * which informs callbacks, the notification, the widget and the remote control. initialize must
 * run before most operations; folder scans run on a FolderUpdateThread under the initializing
 * state; cleanup releases everything that initialize set up.
 */
package de.belsatix.audiobookplayer.playback;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.aocate.media.MediaPlayer;

import de.belsatix.BitmapUtil;
import de.belsatix.ReportExceptionHandler;
import de.belsatix.audiobookplayer.MainPlayer;
import de.belsatix.audiobookplayer.MainPreferences;
import de.belsatix.audiobookplayer.R;
import de.belsatix.mortplayer.FolderInfo;
import de.belsatix.mortplayer.IBasePlaybackService;
import de.belsatix.mortplayer.IOnFolderLoadFinished;
import de.belsatix.mortplayer.IOnTrackChanged;
import de.belsatix.mortplayer.PlayMode;
import de.belsatix.mortplayer.RepeatMode;
import de.belsatix.mortplayer.ShuffleMode;
import de.belsatix.mortplayer.TrackInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PlaybackService extends Service {

	/**
	 * Scans the folders on a separate thread and then picks the track to open: a file passed to
	 * gotoFile before any files were known, else the saved start file, else the playlist or the
	 * first folder. The whole scan runs under the shared lock, so every locked binder call waits
	 * until it ends. updateFolderInfos sets STATE_SERVICE_INITIALIZING before starting the thread,
	 * and each branch of run sets the final state itself.
	 */
	protected class FolderUpdateThread extends Thread {
		String mainFolder;
		int mode;
		boolean readTags;
		/**
		 * When null, run ends with a general track-change broadcast instead of this one-shot
		 * callback.
		 */
		IOnFolderLoadFinished onFolderLoadFinished;

		public FolderUpdateThread( String mainFolder, int mode,
				boolean updateTags, IOnFolderLoadFinished callback ) {
			this.mainFolder = mainFolder;
			this.mode = mode;
			this.readTags = updateTags;
			this.onFolderLoadFinished = callback;
		}

		@Override
		public void run() {
			Log.d( "MortPlayer Audio Books", "update runnable thread" );

			// The lock is taken before the scan and released only in the finally block, so the
			// folder data, currFile and state change together as seen by other threads.
			lock.lock();
			try {
				try {

					// mode is one of the UPDATE_* constants, passed through unchanged from
					// updateFolderInfos or from the init start intent.
					folderManager.initFolderInfos( mainFolder, mode );

					// invokedFile is set by gotoFile when it is called while state is at or below
					// STATE_NOFILE, so a file opened before the scan is picked up here once the
					// folders are known.
					if ( invokedFile == null ) {
						if ( folderManager.getFolderCount() > 0 ) {
							Log.d( getString( R.string.app_name ), "search start file" );
							searchStartFile();
							// searchStartFile sets startFile to null when it cannot find the file,
							// so this branch covers both "no start file given" and "start file not
							// found" and falls back to a default track.
							if ( startFile == null
									&& folderManager.getFolderCount() > 0 ) {
								try {
									if ( startFileInPlaylist
											&& folderManager
													.getFilesOfPlaylist()
													.size() > 0 ) {
										// Pid -3 is the playlist pseudo-folder, the same value
										// gotoFile and recentInPlaylist use. Mode 1 leaves the
										// track stopped, as the first-folder fallback does.
										mBinder.gotoFolder( FolderManager.FOLDER_PID_PLAYLIST, 1 );
									} else {
										Log.d( "MortPlayer Audio Books",
												"go to first folder" );
										// gotoFirstFolder calls updateCurrentFile(true), so this
										// path already broadcasts once before the final broadcast
										// at the end of run.
										mBinder.gotoFirstFolder();
									}
								} catch ( RemoteException e ) {
								}
							}
							if ( readTags )
								folderManager.readAllMissingTags();
							// Prepares the chosen track without a broadcast; listeners are
							// informed once, at the end of run. startFile is then cleared so that
							// a later scan without setStartFile does not jump back to it.
							updateCurrentFile( false );
							startFile = null;
							// Forced here because updateCurrentFile only turns STATE_NOFILE into
							// STATE_STOPPED; while the state is still STATE_SERVICE_INITIALIZING
							// it would stay there and getState, isInitialized and
							// updateFolderInfos would keep treating the service as scanning.
							state = STATE_STOPPED;
						} else {
							Log.d( "MortPlayer Audio Books", "no files found" );
							// With no folders the track path is presumably null, and
							// updateCurrentFile then clears the cover and position fields and sets
							// STATE_NOFILE; the next line sets it again regardless.
							updateCurrentFile( false );
							startFile = null;
							state = STATE_NOFILE;
						}
					} else {
						// The initializing state ends first, so gotoFile opens the file.
						state = STATE_STOPPED;
						try {
							// Mode 1 is neither 2 nor -1, so gotoFile opens the file and
							// broadcasts but does not start playback. invokedFile is cleared only
							// when the call returns without a RemoteException.
							mBinder.gotoFile( invokedFile, 1 );
							invokedFile = null;
						} catch ( RemoteException e ) {
						}
						if ( folderManager.getFolderCount() > 0 ) {
							if ( readTags )
								folderManager.readAllMissingTags();
						} else {
							Log.d( "MortPlayer Audio Books", "no files found" );
							// The file was handled, but with no folders known the service reports
							// that nothing is playable.
							state = STATE_NOFILE;
						}
					}

					try {
						// autoPlay comes from a widget "play" or a headset button pressed while
						// the service was not running; it is cleared before posting, so one
						// request starts playback at most once.
						if ( autoPlay
								&& mBinder.getFolderCount() > 0 ) {
							Log.d( "MortPlayer Audio Books",
									"autoPlay and folders exist" );
							autoPlay = false;
							// play is posted to the service handler 150 ms later rather than
							// called on this thread; play takes the same lock, which this thread
							// holds until run returns.
							handler.postDelayed(
									new Runnable() {
										public void run() {
											try {
												Log.d( "MortPlayer Audio Books",
														"start autoPlay" );
												mBinder.play();
											} catch ( RemoteException e ) {
											}
										}
									}, 150 );
						}
					} catch ( RemoteException e ) {
					}

					// A caller-supplied callback is notified alone; without one, every registered
					// track-change listener hears about the new folder data.
					if ( onFolderLoadFinished != null ) {
						Log.d( "MortPlayer Audio Books",
								"folder loading finished" );
						broadcastOnFolderLoadFinished( onFolderLoadFinished );
					} else {
						Log.d( "MortPlayer Audio Books",
								"folder loading finished - broadcast track change" );
						broadcastTrackChange();
					}

				} catch ( Error e ) {
					// Errors and runtime exceptions are recorded and rethrown only while
					// isInitialized is true; when it is false they are swallowed and the thread
					// ends quietly, still releasing the lock in the finally block.
					if ( isInitialized ) {
						ReportExceptionHandler.writeServiceTrace( PlaybackService.this,
								e );
						throw e;
					}
				} catch ( RuntimeException e ) {
					if ( isInitialized ) {
						ReportExceptionHandler.writeServiceTrace( PlaybackService.this,
								e );
						throw e;
					}
				}
				Log.d( "MortPlayer Audio Books",
						"update runnable thread finished" );
			} catch ( WindowManager.BadTokenException e ) {
				// Caught outside the inner try, so it ends the thread with a log entry; the
				// finally block still unlocks.
				Log.e( "MortPlayer Audio Books",
						"error in update runnable thread", e );
				return;
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Finds startFile in the freshly scanned data. With startFileInPlaylist the playlist is
		 * searched by full path first; otherwise, or when that fails, the path is split at the
		 * last '/', e.g. "/books/A/01.mp3" into folder "/books/A" and name "01.mp3", and the name
		 * is matched in that folder. A start file with no '/' that is not in the playlist is left
		 * set and nothing is selected.
		 */
		private void searchStartFile() {
			if ( startFile != null ) {
				boolean found = false;
				if ( startFileInPlaylist ) {
					List<TrackInfo> files = folderManager.getFilesOfPlaylist();
					for ( int i = 0; i < files.size(); i++ ) {
						// Playlist entries are compared with the full path, while folder entries
						// below are compared with the bare file name; the same split appears in
						// gotoFile.
						if ( startFile.equals( files.get( i ).getFile() ) ) {
							Log.d( "MortPlayer Audio Books", "go to "
									+ startFile + " in playlist" );
							folderManager.gotoFolder( FolderManager.FOLDER_PID_PLAYLIST );
							folderManager.gotoTrack( i );
							found = true;
							break;
						}
					}
				}
				if ( !found && startFile.lastIndexOf( '/' ) != -1 ) {
					String folder = startFile.substring( 0, startFile
							.lastIndexOf( '/' ) );
					String fileWithoutPath = startFile.substring( startFile
							.lastIndexOf( '/' ) + 1 );
					Log.d( "MortPlayer Audio Books", "look for folder "
							+ folder );
					// findFolder returns -1 when the folder is not in the scanned data; the start
					// file is then dropped.
					long folderPid = folderManager.findFolder( folder );
					if ( folderPid != -1 ) {
						Log.d( "MortPlayer Audio Books", "go to " + folder );
						folderManager.gotoFolder( folderPid );
						Log.d( "MortPlayer Audio Books", "look for "
								+ fileWithoutPath );
						List<TrackInfo> files = folderManager.getCurrentFiles();
						for ( int i = 0; i < files.size(); i++ ) {
							if ( fileWithoutPath.equals( files.get( i )
									.getFile() ) ) {
								Log.d( "MortPlayer Audio Books", "go to "
										+ fileWithoutPath );
								folderManager.gotoTrack( i );
								found = true;
								break;
							}
						}
						// The folder was found but the file was not; the folder stays selected,
						// and clearing startFile makes the caller pick a default track anyway.
						if ( !found ) {
							Log.d( "MortPlayer Audio Books",
									"start track not found" );
							startFile = null;
						}
					} else {
						Log.d( "MortPlayer Audio Books",
								"start track not found" );
						startFile = null;
					}
				}
			}
		}

	}

	/**
	 * Pauses playback when a call rings or is answered and resumes it when the phone returns to
	 * idle, but only if the call caused the pause. It is registered in initialize and unregistered
	 * in cleanup.
	 */
	protected class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged( int phoneState, String incomingNumber ) {
			switch ( phoneState ) {
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Only a playing track is paused; a track that was already paused keeps callPause
				// false, so the end of the call leaves it paused.
				if ( state == STATE_PLAYING ) {
					lock.lock();
					try {
						// Call received, pause playback
						mp.pause();
						if ( audioFocusHelper != null )
							audioFocusHelper.abortFocusPause();

						// position is read after the pause; autoBookmarkAndRewind then saves the
						// bookmark and moves position back by the rewind setting, so the history
						// entry and lastStartPos use the rewound value.
						position = mp.getCurrentPosition();
						autoBookmarkAndRewind( true, true );
						folderManager.createHistoryBookmark( currFile, "call",
								position, currTrackLength );

						lastStartPos = position;
						seekPos = -1;
						state = STATE_PAUSED;
						// Any pause, play, stop or a headset unplug clears this flag, so a user
						// action during the call cancels the automatic resume.
						callPause = true;
						broadcastTrackChange();

						// The paused track needs no wake lock; acquireWakeLock takes it again on
						// resume.
						releaseWakeLock();
					} finally {
						lock.unlock();
					}
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// Resumes only if the call paused playback and nothing has started, stopped or
				// changed the track since.
				if ( callPause && state == STATE_PAUSED ) {
					// Call finished
					lock.lock();
					try {
						// The player restarts from the rewound spot to which autoBookmarkAndRewind
						// seeked when the call began.
						mp.start();
						if ( audioFocusHelper != null )
							audioFocusHelper.abortFocusPause();

						state = STATE_PLAYING;
						// Restarts the auto bookmark loop, which ended with the pause.
						handler.removeCallbacks( autoBookmarkRunnable );
						handler.post( autoBookmarkRunnable );
						broadcastTrackChange();
						callPause = false;
						// Also re-registers the remote control through checkHeadsetButtonHandling.
						acquireWakeLock();
					} finally {
						lock.unlock();
					}
				}
				break;
			}
		}
	}

	/**
	 * Created on the thread that creates the service, so every posted runnable (timers, bookmarks,
	 * sleep warnings) runs on that thread and must take the lock itself.
	 */
	private final Handler handler = new Handler();
	private MyPhoneStateListener phoneStateListener = null;

	/**
	 * Set at the start of initialize and cleared in cleanup; many binder methods call initialize
	 * when it is false.
	 */
	private boolean isInitialized = false;

	/** Objekt, das die wichtigen Funktionen der Wiedergabe bereitstellt */
	private MediaPlayer mp = null;
	private FolderManager folderManager = null;
	private AudioFocusHelper audioFocusHelper = null;
	/**
	 * partialWakeLock is created in initialize; standbyWakeLock comes from createWakelock and
	 * stays null unless the "wakelock" preference is "full" or "dim".
	 */
	private PowerManager.WakeLock partialWakeLock = null,
			standbyWakeLock = null;
	/**
	 * Non-null while the keyguard is disabled; releaseWakeLock, updateWakelock and cleanup
	 * re-enable it and clear the field.
	 */
	private KeyguardManager.KeyguardLock keyguardLock = null;
	private HeadsetBroadcastReceiver headsetBroadcastReceiver;

	/** wurde die Wiedergabe wegen eines Anrufs pausiert? */
	private boolean callPause = false;

	private ScreenOffBroadcastReceiver screenOffBroadcastReceiver;
	private OpenWatchBroadcastReceiver openWatchBroadcastReceiver;
	private RemoteControlWrapper remoteControlWrapper;
	/**
	 * Set only by the stopForOtherService intent; it makes cleanup skip the broadcast that blanks
	 * the widget.
	 */
	private boolean stopForOtherService = false;

	/** Wieviele Aktivitäten sind sichtbar? */
	private int visibleActivities = 0;
	/**
	 * Static so isPlayerVisible can be read without a binder. True while an activity is visible or
	 * the playback notification is shown; checkHeadsetButtonHandling opens or closes the remote
	 * control according to it.
	 */
	private static boolean playerIsVisible = false;
	/** soll nach der Initialisierung gleich die Wiedergabe
	 * gestartet werden? */
	private boolean autoPlay = false;

	/** wird gerade der Wecker abgespielt? */
	private boolean playingAlarm = false;

	/** Wie oft wurde auf den Kopfhörer gedrückt? (für Multi-Button) */
	private int headsetClickCount = 0;

	/** Aktueller Stand der Wiedergabe, Wert von STATE_* */
	private static int state = PlaybackService.STATE_SERVICE_STOPPED;

	/** Position beim letzten Start oder Seek */
	private int lastStartPos = 0;
	/** Letzter Stand für das automatische Lesezeichen */
	private int lastAutobookmarkPos = 0;
	/** Position des letzten Seeks, -1 wenn keiner */
	private int seekPos = -1;
	/**
	 * Both values are in seconds (default 10) and are multiplied by 1000 wherever they are
	 * compared with millisecond positions.
	 */
	private int autoBookmarkRewind = 10, autoBookmarkDifference = 10;
	/**
	 * Chooses between the two rewind rules in autoBookmarkAndRewind.
	 */
	private boolean autoBookmarkRewindLastOnly = false;
	private boolean coversFromParentFolders = false;

	/** aktuelle Position in Millisekunden */
	private int position = 0;

	/** Sleep Zeitpunkt (absolute Systemzeit in ms) */
	private long sleepTime = -1;
	/** Warten, bis das aktuelle Lied fertig ist */
	private boolean sleepTrackFinish = false;
	/** nach dem aktuellen Lied stoppen */
	private boolean sleepLastTrack = false;

	/** vom Aufrufer übergebener Name der Datei, mit der gestartet
	 * werden soll. Kann Pfad enthalten.
	 */
	private String startFile = null;
	/**
	 * When true, searchStartFile looks for startFile among the playlist entries first.
	 */
	private boolean startFileInPlaylist = false;
	/**
	 * Holds a path passed to gotoFile before any files were known; FolderUpdateThread opens it
	 * after the scan and clears it.
	 */
	private String invokedFile = null;
	/** aktuelle Datei */
	private String currFile = null;
	/** Cover der Datei */
	private String currCoverFile = null;
	/** Länge in Millisekunden */
	private int currTrackLength = 0;
	/** wird die Notification angezeigt? */
	private boolean notificationVisible = false;
	/** ist die aktuelle Datei ok? */
	private boolean validFile = false;
	/**
	 * Created lazily by initialize or registerOnTrackChanged; cleanup kills and nulls it, and
	 * while it is null broadcastTrackChange returns without doing anything.
	 */
	private RemoteCallbackList<IOnTrackChanged> onTrackChangedCallbacks = null;
	/**
	 * Non-null only while a stop-service alarm is pending; cancelStopServiceTimeout cancels and
	 * clears it.
	 */
	private PendingIntent stopServicePendingIntent = null;
	/**
	 * Fires the ALARM activity action; scheduleNextAlarm and snooze cancel and reset it with
	 * AlarmManager.
	 */
	private PendingIntent alarmPendingIntent = null;

	/**
	 * Static and reentrant, so the static getState can use it and a locked method can call other
	 * locked methods on the same thread, e.g. pauseInternal calling play.
	 */
	public static Lock lock = new ReentrantLock();

	/**
	 * Marks a running folder scan; readers such as getState and isInitialized return early on this
	 * value without locking because the scanning thread holds the lock.
	 */
	public static final int STATE_SERVICE_INITIALIZING = -2;
	/**
	 * The values are ordered: below STATE_NOFILE the service is stopped or scanning, STATE_NOFILE
	 * means initialized without a track, and anything above STATE_NOFILE means a track is
	 * selected.
	 */
	public static final int STATE_SERVICE_STOPPED = -1, STATE_NOFILE = 0,
			STATE_STOPPED = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_PAUSED = 3; // pausiert

	/**
	 * Scan modes handed to FolderManager.initFolderInfos; handleStart and
	 * initServiceWithoutActivity use UPDATE_READ and UPDATE_VERIFY.
	 */
	public static final int UPDATE_READ = 0;
	public static final int UPDATE_READ_UPD_TIME = 1;
	public static final int UPDATE_VERIFY = 2;
	public static final int UPDATE_RELOAD = 3;
	public static final int UPDATE_CLEAR = 4;

	/**
	 * Broadcast action carrying track title, album, artist, cover and state to the widgets.
	 */
	public static final String WIDGET_UPDATE = "de.belsatix.playerwidgets.WIDGET_UPDATE";

	/**
	 * Only logs; everything else is set up lazily by initialize on bind, on a visible activity or
	 * when a start intent needs the service.
	 */
	@Override
	public void onCreate() {
		Log.d( "MortPlayer Audio Books", "create service" );
	}

	/**
	 * Sets up the service once: the callback list, the player with its focus helper and effects
	 * session, the FolderManager, the alarm intent, the phone listener, the bookmark preferences,
	 * the broadcast receivers and the wake locks. Under the lock a second call returns at once,
	 * and cleanup undoes every step.
	 */
	private void initialize() {
		lock.lock();
		try {

			if ( isInitialized ) {
				Log.d( "MortPlayer Audio Books", "already initialized" );
				return;
			}
			Log.i( "MortPlayer Audio Books", "initialize MortPlayer service" );

			// Set before the remaining setup, so calls made later in this method on the same
			// thread that check the flag do not start a second initialization.
			isInitialized = true;
			if ( onTrackChangedCallbacks == null )
				onTrackChangedCallbacks = new RemoteCallbackList<IOnTrackChanged>();

			// A fresh start counts no visible activities; setHasVisibleActivity increments from
			// here.
			visibleActivities = 0;
			playerIsVisible = false;

			SharedPreferences prefs = MainPreferences
					.getSharedPreferences( getApplicationContext() );

			// The second argument selects the player implementation: true only when
			// isPrestoLibraryInstalled reports true and the prestoEnabled preference (default
			// true) is set. setPrestoEnabled rebuilds the player when that preference changes.
			mp = new MediaPlayer(
					this,
					MediaPlayer.isPrestoLibraryInstalled( this )
							&& prefs.getBoolean( "prestoEnabled", true ) );
			// On versions before FROYO no focus helper exists, which is why every use of
			// audioFocusHelper checks for null.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
				audioFocusHelper = new AudioFocusHelper( this, mBinder, mp );

			// The effects session is bound to this player instance; cleanup and setPrestoEnabled
			// close it before releasing the player.
			EffectsWrapper.getInstance().openEffectsSession( this, mp );

			folderManager = new FolderManager( this );

			alarmPendingIntent = PendingIntent.getActivity( this, 0,
					new Intent( "de.belsatix.audiobookplayer.ALARM" ),
					PendingIntent.FLAG_UPDATE_CURRENT );

			remoteControlWrapper = RemoteControlWrapper.getInstance();

			// Completion decides whether the next track plays; setPrestoEnabled attaches a new
			// listener to each new player.
			mp.setOnCompletionListener( new OnCompletionListener() );
			phoneStateListener = new MyPhoneStateListener();
			TelephonyManager telManager = (TelephonyManager) getSystemService(
					TELEPHONY_SERVICE );
			// From here on, call-state changes reach MyPhoneStateListener; cleanup passes
			// LISTEN_NONE to stop them.
			telManager.listen( phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE );

			// The preferences are stored as strings; a value that is not a whole number makes
			// Integer.valueOf throw here.
			this.autoBookmarkDifference = Integer.valueOf(
					prefs.getString( "autoBookmarkDifference", "10" ) );
			this.autoBookmarkRewind = Integer
					.valueOf( prefs.getString( "autoBookmarkRewind", "10" ) );
			this.autoBookmarkRewindLastOnly = prefs
					.getBoolean( "autoBookmarkRewindLastOnly", false );
			this.coversFromParentFolders = prefs
					.getBoolean( "coverFromParent", false );

			// Headset plug events go to this receiver until cleanup unregisters it.
			headsetBroadcastReceiver = new HeadsetBroadcastReceiver();
			IntentFilter headsetFilter = new IntentFilter();
			headsetFilter.addAction( AudioManager.ACTION_HEADSET_PLUG );
			registerReceiver( headsetBroadcastReceiver, headsetFilter );
			registerReceiver( null, headsetFilter );

			// Created here but registered only while playing, by registerScreenOff in
			// playInternal, and unregistered on stop and at the end of the last track.
			screenOffBroadcastReceiver = new ScreenOffBroadcastReceiver();

			// One receiver instance is registered for three separate button actions; the single
			// unregisterReceiver call in cleanup removes all three.
			openWatchBroadcastReceiver = new OpenWatchBroadcastReceiver();
			IntentFilter forwardFilter = new IntentFilter();
			forwardFilter.addAction( "com.smartmadsoft.openwatch.command.BUTTON_FF" );
			registerReceiver( openWatchBroadcastReceiver, forwardFilter );
			IntentFilter rewindFilter = new IntentFilter();
			rewindFilter.addAction( "com.smartmadsoft.openwatch.command.BUTTON_RW" );
			registerReceiver( openWatchBroadcastReceiver, rewindFilter );
			IntentFilter playPauseFilter = new IntentFilter();
			playPauseFilter.addAction( "com.smartmadsoft.openwatch.command.BUTTON_PLAYPAUSE" );
			registerReceiver( openWatchBroadcastReceiver, playPauseFilter );

			PowerManager pm = (PowerManager) getSystemService(
					POWER_SERVICE );
			// The partial wake lock always exists after initialize; acquireWakeLock and
			// releaseWakeLock use it without a null check.
			partialWakeLock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "MortPlayer Audio Books" );
			createWakelock();

			try {
				// Resets the sleep fields; any exception is ignored because a failing reset must
				// not stop initialization.
				mBinder.cancelSleepTimer();
			} catch ( Exception e ) {
			}

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Builds standbyWakeLock from the "wakelock" preference: "full" gives FULL_WAKE_LOCK, "dim"
	 * gives SCREEN_DIM_WAKE_LOCK, anything else leaves it null. The previous lock is not released
	 * here; updateWakelock releases it before calling.
	 */
	private void createWakelock() {
		SharedPreferences prefs = MainPreferences
				.getSharedPreferences( this );
		PowerManager pm = (PowerManager) getSystemService(
				POWER_SERVICE );
		String wakeLockType = prefs.getString( "wakelock", "partial" );
		if ( wakeLockType.equals( "full" ) ) {
			standbyWakeLock = pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, "MortPlayer Audio Books" );
		} else if ( wakeLockType.equals( "dim" ) ) {
			standbyWakeLock = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK,
					"MortPlayer Audio Books" );
		} else { // none or partial
			standbyWakeLock = null;
		}
	}

	private void registerRemoteControl() {
		remoteControlWrapper.open( this );
	}

	private void unregisterRemoteControl() {
		remoteControlWrapper.close();
	}

	/**
	 * START_NOT_STICKY: once the process is killed the system does not recreate the service on its
	 * own.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		Log.d( "MortPlayer Audio Books", "onStartCommand (2.x)" );
		handleStart( intent, startId );

		return START_NOT_STICKY;
	}

	/**
	 * Dispatches a start intent on the first extra present, in this order: widget, headsetPlug,
	 * button, stopForOtherService, storageMounted, init, boot, cleanup; an intent with none of
	 * them does nothing. RemoteExceptions from the binder calls are swallowed at the end.
	 */
	public void handleStart( Intent intent, int startId ) {
		Log.d( "MortPlayer Audio Books", "start service" );
		// A null intent arrives when the system restarts the service; an uninitialized service
		// then stops itself.
		if ( intent == null ) {
			Log.d( "MortPlayer Audio Books", "service restarted" );
			if ( !isInitialized )
				stopSelf();
		} else
			try {
				SharedPreferences prefs = MainPreferences
						.getSharedPreferences( this );

				if ( intent.hasExtra( "widget" ) ) {
					// widget button was tapped
					String action = intent.getStringExtra( "widget" );
					if ( action.equals( "play" ) ) {
						Log.d( "MortPlayer Audio Books", "widget-play" );
						// state is tested first, so folderManager, which is null before initialize
						// and after cleanup, is only touched once the service is running.
						if ( state == STATE_SERVICE_STOPPED
								|| !folderManager.isInitialized() ) {
							autoPlay = true;
							initServiceWithoutActivity();
						} else {
							// pause acts as a toggle: pauseInternal pauses a playing track and
							// calls play otherwise.
							mBinder.pause();
						}
					} else if ( action.equals( "init" ) ) {
						Log.d( "MortPlayer Audio Books", "widget-init" );
						if ( state == STATE_SERVICE_STOPPED
								|| !folderManager.isInitialized() ) {
							autoPlay = false;
							initServiceWithoutActivity();
						} else {
							broadcastWidgetUpdate();
						}
					} else if ( action.equals( "check" ) ) {
						// "check" lets a widget find out whether the service is alive: a running
						// service announces itself and refreshes the widget, a stopped one cleans
						// up and ends.
						Log.d( "MortPlayer Audio Books", "check" );
						if ( state != STATE_SERVICE_STOPPED ) {
							Log.d( "MortPlayer Audio Books",
									"check: service running" );
							Intent initIntent = new Intent(
									"de.belsatix.mortplayer.SERVICE_INIT" );
							initIntent.putExtra( "service",
									"de.belsatix.audiobookplayer" );
							sendBroadcast( initIntent );
							broadcastWidgetUpdate();
						} else {
							Log.d( "MortPlayer Audio Books",
									"check: service stopped" );
							cleanup();
							stopSelf();
						}
					} else if ( action.equals( "stop" ) ) {
						Log.d( "MortPlayer Audio Books", "stop from popup" );
						mBinder.stop();
					}

				} else if ( intent.hasExtra( "headsetPlug" ) ) {
					// Headset plug event received
					int headsetState = intent.getIntExtra( "headsetPlug", 1 );
					// A missing headsetPlug extra reads as 1, i.e. plugged; only 0 means the
					// headset was removed.
					if ( headsetState == 0 && state == STATE_PLAYING ) {
						// Headset removed, pause playback
						Log.d( "MortPlayer Audio Books",
								"pause for removed headset" );
						// Pausing also clears callPause inside pauseInternal, so the end of a call
						// does not resume playback.
						mBinder.pause();
						callPause = false;
					} else if ( headsetState == 0 && callPause ) {
						// Headset removed during call
						// remove pause after call
						Log.d( "MortPlayer Audio Books",
								"removed headset during call" );
						callPause = false;
					} else if ( headsetState != 0 && state == STATE_PAUSED
							&& prefs
									.getBoolean(
											"continueAfterHeadsetPlugged",
											true ) ) {
						// Playback resumes on plug-in only when no call is active; during a call
						// the track stays paused.
						TelephonyManager telManager = (TelephonyManager) getSystemService(
								TELEPHONY_SERVICE );
						int callState = telManager.getCallState();
						if ( callState == TelephonyManager.CALL_STATE_IDLE ) {
							Log.d( "MortPlayer Audio Books",
									"continue for plugged headset" );
							mBinder.pause();
						}
					}
					// A plug event can start the service just to deliver the intent; without
					// initialization it stops again.
					if ( !isInitialized ) {
						// Service was not initialized
						Log.d( "MortPlayer Audio Books",
								"headset plugged, but service stopped" );
						stopSelf();
					}
				} else if ( intent.hasExtra( "button" ) ) {
					// hardware button pressed
					String action = intent.getStringExtra( "button" );
					// STATE_SERVICE_INITIALIZING is below this bound as well, so a press during a
					// folder scan takes the start-up branch below.
					if ( state > STATE_SERVICE_STOPPED
							&& folderManager.isInitialized() ) {
						// "pressed" only cancels a pending multi-press timer; the count is
						// evaluated when the timer finally runs.
						if ( action.equals( "pressed" ) ) {
							handler.removeCallbacks( headsetTimer );
						} else if ( action.equals( "headset" ) ) {
							// evtl. Multi-Press
							lock.lock();
							try {
								handler.removeCallbacks( headsetTimer );
								// Each click restarts the timer with headsetMultiPressTimeout ms
								// (default 600). Example: two clicks 400 ms apart give a count of
								// 2 when the timer fires, which headsetTimer maps to the
								// headsetPlay2x action, "next" by default.
								headsetClickCount++;
								Log.d( "MortPlayer Audio Books",
										"headset clicked, click count: "
												+ headsetClickCount );
								handler.removeCallbacks( headsetTimer );
								handler.postDelayed( headsetTimer,
										Integer.parseInt( prefs.getString(
												"headsetMultiPressTimeout",
												"600" ) ) );
							} finally {
								lock.unlock();
							}
						} else {
							// Any other action is a direct command, so a half-finished multi-press
							// is discarded first.
							handler.removeCallbacks( headsetTimer );
							headsetClickCount = 0;
							executeButtonAction( action );
						}
					} else {
						Log.d( "MortPlayer Audio Books",
								"start player by headset button" );
						// Only play-type buttons request automatic playback after start-up; other
						// buttons just start the player.
						if ( action.equals( "play" )
								|| action.equals( "headset" ) )
							autoPlay = true;

						PowerManager pm = (PowerManager) getSystemService(
								POWER_SERVICE );
						// With the screen on the player activity is opened; with it off the
						// service initializes itself without any activity.
						if ( pm.isScreenOn() ) {
							Log.d( "MortPlayer Audio Books",
									"screen is on, start main player" );
							Intent mpIntent = new Intent( PlaybackService.this,
									MainPlayer.class );
							// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
							// Service context.
							mpIntent.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK );
							startActivity( mpIntent );
						} else {
							Log.d( "MortPlayer Audio Books",
									"screen is off, init service without activity" );
							initServiceWithoutActivity();
						}
					}
				} else if ( intent.hasExtra( "stopForOtherService" ) ) {

					Log.d( "MortPlayer Audio Books",
							"stop for other service" );
					// Marks the stop so cleanup leaves the widget untouched.
					stopForOtherService = true;
					cleanup();
					stopSelf();

				} else if ( intent.hasExtra( "storageMounted" )
						&& state >= STATE_NOFILE ) {
					// Reached only when state is at least STATE_NOFILE, so not during a scan or
					// before initialize.
					if ( !intent.getBooleanExtra( "storageMounted",
							false ) ) {
						// storage was unmounted
						// stop if playing
						lock.lock();
						try {
							// Stops only when a track is selected and the root folder path no
							// longer exists; currFile is cleared and the state drops to
							// STATE_NOFILE.
							if ( state > STATE_NOFILE
									&& !new File(
											folderManager.getRootFolder()
													.getFullPath() ).exists() ) {
								mBinder.stop();
								currFile = null;
								state = STATE_NOFILE;
								broadcastTrackChange();
							}
						} finally {
							lock.unlock();
						}
					} else {
						// storage was mounted
						// reload if activity is active or no folders were found
						// yet
						if ( visibleActivities > 0 || state == STATE_NOFILE ) {
							lock.lock();
							try {
								// The recent file becomes the start file, so the rescan returns to
								// the track that was selected before the storage went away.
								String mainFolder = prefs
										.getString( "main_folder",
												null );
								if ( mainFolder != null ) {
									String recentFile = prefs
											.getString( "recentFile",
													"" );
									boolean recentInPlaylist = prefs
											.getBoolean(
													"recentInPlaylist",
													false );
									if ( recentFile.length() > 0 )
										mBinder.setStartFile( recentFile,
												recentInPlaylist );
									boolean readTags = prefs
											.getBoolean(
													"readTagsOnUpdate",
													false );
									// The lock is still held here; the scan thread started by
									// updateFolderInfos waits for it until this branch returns.
									mBinder.updateFolderInfos(
											mainFolder,
											UPDATE_READ, readTags,
											null );
								}
							} finally {
								lock.unlock();
							}
						}
					}
				} else if ( intent.hasExtra( "init" ) ) {
					// ohne Activity im Hintergrund aktualisieren
					String mainFolder = intent.getStringExtra( "mainFolder" );
					// A missing mode reads as 0, which is UPDATE_READ.
					int mode = intent.getIntExtra( "mode", 0 );
					boolean updateTags = intent.getBooleanExtra( "readTags",
							false );
					mBinder.updateFolderInfos( mainFolder, mode, updateTags,
							null );
				} else if ( intent.hasExtra( "boot" ) ) {
					// Wecker nach Neustart neu setzen
					Log.d( "MortPlayer Audio Books", "schedule alarms" );
					// scheduleNextAlarm works without initialization by using a temporary
					// FolderManager.
					mBinder.scheduleNextAlarm();
					// wenn noch keine Aktivität angezeigt, Dienst beenden
					if ( visibleActivities == 0 && state <= STATE_NOFILE ) {
						// Reached when no activity is visible and nothing is selected (state at or
						// below STATE_NOFILE, which includes scanning and service-stopped).
						cleanup();
						stopSelf();
					}

				} else if ( intent.hasExtra( "cleanup" ) ) {
					// Dienst wird nicht mehr gebraucht,
					// wenn keine Aktivität aktiv ist, Dienst beenden

					Log.d(
							getString( R.string.app_name ),
							"cleanup" );
					// With no visible activity the service shuts down completely; otherwise only a
					// playing track is stopped and the service stays up for the activity.
					if ( visibleActivities == 0 ) {
						cleanup();
						stopSelf();
					} else {
						if ( state == STATE_PLAYING ) {
							mBinder.stop();
						}
						Log.d( "MortPlayer Audio Books",
								"visible activities, no cleanup" );
					}
				}
			} catch ( RemoteException e ) {
			}
	}

	/**
	 * Maps a button action name to a player command; "play" and "pause" both toggle, "playForce"
	 * and "pauseForce" act only from the matching states, and unknown names do nothing.
	 */
	protected void executeButtonAction( String action ) throws RemoteException {
		Log.d( "MortPlayer Audio Books", "execute button action: " + action );
		if ( action.equals( "play" ) || action.equals( "pause" ) ) {
			mBinder.pause();
		} else if ( action.equals( "playForce" ) ) {
			// playForce starts from stopped or paused only, so it never pauses a playing track;
			// pauseForce is its mirror.
			if ( state == STATE_STOPPED || state == STATE_PAUSED )
				mBinder.pause();
		} else if ( action.equals( "pauseForce" ) ) {
			if ( state == STATE_PLAYING )
				mBinder.pause();
		} else if ( action.equals( "stop" ) ) {
			mBinder.stop();
		} else if ( action.equals( "next" ) ) {
			mBinder.gotoNextTrack();
		} else if ( action.equals( "nextFolder" ) ) {
			mBinder.gotoNextFolder();
		} else if ( action.equals( "prev" ) ) {
			mBinder.gotoPrevTrack();
		} else if ( action.equals( "prevFolder" ) ) {
			mBinder.gotoPrevFolder();
		} else if ( action.equals( "rew" ) || action.equals( "rewind" ) ) {
			rewind();
		} else if ( action.equals( "ffwd" ) ) {
			fastForward();
		}
	}

	/**
	 * Fires after the multi-press timeout and turns the click count into an action: 1 to 5 clicks
	 * read headsetPlay, headsetPlay2x to headsetPlay5x (defaults play, next, prev, nextFolder,
	 * prevFolder). A count of 0 or more than 5 does nothing, and the count is reset either way.
	 */
	public Runnable headsetTimer = new Runnable() {
		@Override
		public void run() {
			lock.lock();
			try {
				try {
					Log.d( "MortPlayer Audio Books",
							"headset timeout, click count: "
									+ headsetClickCount );
					String action = null;
					SharedPreferences prefs = MainPreferences
							.getSharedPreferences( PlaybackService.this );
					switch ( headsetClickCount ) {
					case 0:
						break;
					case 1:
						action = prefs.getString( "headsetPlay", "play" );
						break;
					case 2:
						action = prefs.getString( "headsetPlay2x", "next" );
						break;
					case 3:
						action = prefs.getString( "headsetPlay3x", "prev" );
						break;
					case 4:
						action = prefs.getString( "headsetPlay4x", "nextFolder" );
						break;
					case 5:
						action = prefs.getString( "headsetPlay5x", "prevFolder" );
						break;
					}
					if ( action != null ) {
						executeButtonAction( action );
					}
				} catch ( RemoteException e ) {
				}
				// Reset outside the inner try, so a failing action does not carry its clicks over
				// into the next press.
				headsetClickCount = 0;
			} finally {
				lock.unlock();
			}

		}

	};
	/**
	 * Stops a track that has stayed paused for the pauseTimeout; if play or stop ran in the
	 * meantime the state check makes it do nothing.
	 */
	public Runnable stopPauseRunnable = new Runnable() {
		@Override
		public void run() {
			lock.lock();
			try {
				if ( state == STATE_PAUSED && mp != null
						&& folderManager != null ) {
					Log.w( "MortPlayer Audio Books", "pause timed out" );
					try {
						mBinder.stop();
					} catch ( RemoteException e ) {
					}
				}
			} finally {
				lock.unlock();
			}
		}
	};

	/**
	 * Posted one second after the last activity disappears; shows or removes the notification and,
	 * when the track is stopped, arms the service stop alarm.
	 */
	protected Runnable updateNotificationRunnable = new Runnable() {
		public void run() {
			lock.lock();
			try {
				updateNotification();
				if ( state == STATE_STOPPED )
					setStopServiceTimout();
			} finally {
				lock.unlock();
			}
		}
	};

	/**
	 * Cancels a pending stop alarm and returns the AlarmManager so setStopServiceTimout can reuse
	 * it.
	 */
	private AlarmManager cancelStopServiceTimeout() {
		AlarmManager am = (AlarmManager) getSystemService( ALARM_SERVICE );
		if ( stopServicePendingIntent != null ) {
			am.cancel( stopServicePendingIntent );
			stopServicePendingIntent = null;
		}
		return am;
	}

	/**
	 * Reads serviceTimeout in seconds (default 1800) and converts it to ms, e.g. "60" gives 60000;
	 * values above 2147483 seconds overflow the int.
	 */
	private void setStopServiceTimout() {
		int timeout = Integer
				.parseInt( MainPreferences
						.getSharedPreferences( this )
						.getString( "serviceTimeout",
								"1800" ) ) * 1000; // in ms
		if ( timeout >= 0 ) { // 0=nach 10 Sekunden beenden, negativ=nie beenden
			if ( timeout == 0 )
				timeout = 10000;
			Log.d( "MortPlayer Audio Books", "Set stop service timer in "
					+ timeout + " ms" );

			AlarmManager am = cancelStopServiceTimeout();
			Intent stopServiceIntent = new Intent(
					"de.belsatix.audiobookplayer.SERVICE_STOP" );
			stopServicePendingIntent = PendingIntent.getBroadcast(
					this, 0, stopServiceIntent,
					PendingIntent.FLAG_UPDATE_CURRENT );
			// ELAPSED_REALTIME does not wake the device; the SERVICE_STOP broadcast fires at the
			// first wake after the deadline.
			am.set( AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + timeout, stopServicePendingIntent );
		}
	}

	/**
	 * Jumps seekTimespan seconds (default 10) forward only when more than seekTimespan+1 seconds
	 * remain. Example with 10 and a 300000 ms track: at 288000 it seeks to 298000, at 289000 the
	 * test 289000 < 289000 fails and nothing happens.
	 */
	private void fastForward() throws RemoteException {
		lock.lock();
		try {
			int seekTimespan = Integer
					.parseInt( MainPreferences
							.getSharedPreferences( getApplicationContext() )
							.getString( "seekTimespan", "10" ) );
			int pos = mBinder.getCurrentPosition();
			if ( pos < mBinder.getTrackLength()
					- ( seekTimespan + 1 ) * 1000 ) {
				mBinder.seek( pos + seekTimespan * 1000 );
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Jumps back seekTimespan seconds only when the position is past that span; at 8000 ms with 10
	 * seconds it does nothing rather than going to 0.
	 */
	private void rewind() throws RemoteException {
		lock.lock();
		try {
			int seekTimespan = Integer
					.parseInt( MainPreferences
							.getSharedPreferences( getApplicationContext() )
							.getString( "seekTimespan", "10" ) );
			int pos = mBinder.getCurrentPosition();
			if ( pos > seekTimespan * 1000 ) {
				mBinder.seek( pos - seekTimespan * 1000 );
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Starts the service for a widget or button without any activity: it initializes, applies the
	 * start volume, restores the recent file and the default modes, and begins a folder scan, or
	 * reports STATE_NOFILE when no main folder is set.
	 */
	private void initServiceWithoutActivity() throws RemoteException {
		lock.lock();
		try {
			if ( !isInitialized )
				initialize();

			SharedPreferences prefs = MainPreferences
					.getSharedPreferences( getApplicationContext() );
			// startVolume is a percentage; -1 leaves the volume alone.
			int startVolume = Integer.parseInt( prefs.getString( "startVolume",
					"-1" ) );
			if ( startVolume != -1 ) {
				AudioManager am = (AudioManager) getSystemService( AUDIO_SERVICE );
				int max = am.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
				// Integer arithmetic rounds down: a maximum of 15 at 40 percent gives 15*40/100 =
				// 6.
				int vol = max * startVolume / 100;
				am.setStreamVolume( AudioManager.STREAM_MUSIC, vol, 0 );
			}

			String recentFile = prefs.getString( "recentFile", "" );
			boolean recentInPlaylist = prefs.getBoolean( "recentInPlaylist",
					false );
			Log.d( "MortPlayer Audio Books", "recent file: " + recentFile );
			// An empty recentFile leaves startFile unchanged, so the scan picks a default track.
			if ( recentFile.length() > 0 )
				mBinder.setStartFile( recentFile, recentInPlaylist );

			// Each mode string is parsed and matched by enum ordinal in the binder setters; an
			// ordinal with no matching value is ignored there.
			int repeat = Integer.valueOf( prefs.getString( "defRepeatMode",
					"1" ) );
			mBinder.setRepeatMode( repeat );
			int playMode = Integer.valueOf( prefs.getString( "defPlayMode",
					"2" ) );
			mBinder.setPlayMode( playMode );
			int shuffle = Integer.valueOf( prefs.getString( "defShuffleMode",
					"0" ) );
			mBinder.setShuffleMode( shuffle );

			int sort = Integer.valueOf( prefs.getString( "trackSortMode",
					"0" ) );
			mBinder.setSortMode( sort );

			String mainFolder = prefs.getString( "main_folder", null );
			if ( mainFolder != null ) {
				// updateTimespan is in seconds (default 86400); multiplied by 1000, a stored "-2"
				// becomes -2000.
				long timespan = 1000 * Long.parseLong( prefs.getString(
						"updateTimespan", "86400" ) );
				boolean readTags = prefs.getBoolean( "readTagsOnUpdate", false );
				// A plain read happens when the timespan is -2 or no remount was flagged; only a
				// flagged remount with any other timespan triggers the verifying scan, and the
				// flag is cleared before it starts.
				if ( timespan == -2000
						|| !prefs.getBoolean( "storageRemounted",
								false ) ) {
					// Verzeichnisse nur lesen
					mBinder.updateFolderInfos( mainFolder, UPDATE_READ,
							readTags, null );
				} else { // Speicher wurde neu eingebunden, Verzeichnisse prüfen
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean( "storageRemounted", false );
					edit.commit();
					mBinder.updateFolderInfos( mainFolder, UPDATE_VERIFY,
							readTags, null );
				}
			} else {
				// Without a main folder no scan starts, so the state is set here directly and the
				// widget is told.
				state = STATE_NOFILE;
				broadcastWidgetUpdate();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Updates current filename, track length and cover.
	 */
	public void updateCurrentFile( boolean withBroadcast ) {
		// Does its work only when the alarm is playing or the track path of FolderManager differs
		// from currFile; an unchanged path keeps the prepared player, currFile and positions as
		// they are, and only the optional broadcast happens.
		lock.lock();
		try {
			// Before initialize there is no player or folder manager to read from.
			if ( !isInitialized )
				return;
			// The alarm player is already prepared and looping, so only its duration is read.
			if ( playingAlarm ) { // Wecker klingelt
				currTrackLength = mp.getDuration();
			}

			else if ( currFile == null
					|| !currFile.equals( folderManager.getTrackPath() ) ) {
				try {
					// The player is reset before a new data source; an IllegalStateException from
					// a player in an unexpected state is ignored.
					EffectsWrapper.getInstance().resetMediaPlayer( this, mp );
				} catch ( IllegalStateException e1 ) {
				}
				validFile = false;

				SharedPreferences prefs = MainPreferences
						.getSharedPreferences( this );

				// Tries at most 10 tracks. Each failure resets the player and advances with
				// gotoNextTrackAutoNext, so a run of unreadable files is skipped; if the advance
				// leaves the same path, that file is retried until the limit.
				for ( int i = 0; i < 10 && !validFile; i++ ) {
					currFile = folderManager.getTrackPath();
					if ( currFile != null ) {
						try {
							mp.setDataSource( currFile );
							mp.prepare();
							currTrackLength = mp.getDuration();
							// Only playing or paused keeps the player prepared; in other states it
							// is prepared just to read the duration and then reset, and
							// playInternal prepares it again from STATE_STOPPED.
							// OnCompletionListener calls this while still playing, so the next
							// track stays ready for mp.start.
							if ( state != STATE_PLAYING && state != STATE_PAUSED ) {
								Log.d( "MortPlayer Audio Books",
										"not playing, reset" );
								EffectsWrapper.getInstance().resetMediaPlayer( this, mp );
							}
							validFile = true;
						} catch ( Exception e1 ) {
							EffectsWrapper.getInstance().resetMediaPlayer( this, mp );
							this.folderManager.gotoNextTrackAutoNext();
							Log.e( "MortPlayer Audio Books",
									"Error initializing track",
									e1 );
						}
					}
				}

				// After 10 failures no playable file is selected: length 0 and stopped.
				if ( !validFile ) {
					currTrackLength = 0;
					state = STATE_STOPPED;
				}

				// A null track path means there is nothing to play; positions and cover are
				// cleared.
				if ( currFile == null ) {
					currCoverFile = null;
					lastStartPos = 0;
					position = 0;
					seekPos = -1;
					state = STATE_NOFILE;
					Log.d( "MortPlayer Audio Books", "no file found" );
				} else {
					// The recent file is remembered for the next start, except for the folder with
					// pid FOLDER_PID_TEMP; recentPos is reset to 0.
					if ( folderManager.getCurrentFolderInfo() != null
							&& folderManager.getCurrentFolderInfo().getPid() != FolderManager.FOLDER_PID_TEMP ) {
						SharedPreferences.Editor prefEdit = prefs.edit();
						prefEdit.putString( "recentFile", currFile );
						prefEdit.putBoolean( "recentInPlaylist",
								folderManager.getCurrentFolderInfo()
										.getPid() == FolderManager.FOLDER_PID_PLAYLIST );
						prefEdit.putInt( "recentPos", 0 );
						prefEdit.commit();
					}
					// Resumes slightly before the saved position: a bookmark at 95000 ms with a 10
					// s rewind gives 85000, and anything below 0 becomes 0.
					lastAutobookmarkPos = folderManager.getAutoBookmarkPosition();
					position = lastAutobookmarkPos
							- autoBookmarkRewind * 1000;
					if ( position < 0 )
						position = 0;
					lastStartPos = position;
					seekPos = -1;
					// Only STATE_NOFILE is raised to STATE_STOPPED; playing, paused and
					// initializing are kept.
					if ( state == STATE_NOFILE ) {
						state = STATE_STOPPED;
						Log.d( "MortPlayer Audio Books", "found file, stopped" );
					}

					currCoverFile = null;
					TrackInfo ti = folderManager.getTrackInfo();
					try {
						// A null TrackInfo throws inside this try and is only logged, leaving
						// currCoverFile null for the folder lookup below.
						if ( ti.isHasCover() ) {
							Id3TagReader reader = new Id3TagReader(
									PlaybackService.this, false );
							reader.parse( currFile );

							// extract cover into separate file
							if ( reader.getCoverFormat() != null ) {
								// An embedded image is written to "tmpcover" plus its format in
								// the directory from getMortPlayerDirectory, deleting an older
								// copy first, so each new track overwrites the previous cover of
								// that format.
								if ( !reader.getCoverFormat().equals(
										"internal" ) ) {
									Log.d( "MortPlayer Audio Books",
											"Found ID3 cover" );
									folderManager.createMortPlayerDirectory();
									String coverFilename = "tmpcover"
											+ reader.getCoverFormat();
									StringBuilder sb = new StringBuilder();
									sb.append(folderManager
										.getMortPlayerDirectory());
									if ( !getFilesDir()
											.getAbsolutePath().endsWith( "/" ) ) {
										sb.append( '/' );
									}
									sb.append(coverFilename);
									currCoverFile = sb.toString();
									File oldCoverFile = new File(
											currCoverFile );
									if ( oldCoverFile.exists() ) {
										oldCoverFile.delete();
									}
									FileOutputStream fos = new FileOutputStream(
											currCoverFile );
									try {
										fos.write( reader.getCoverData() );
										fos.flush();
									} finally {
										fos.close();
									}
								} else {
									// An "internal" cover becomes "<albumId>.int", a marker that
									// updateNotification parses back into an album id.
									currCoverFile = String
											.format(
													"%d.int",
													Id3TagReader.getAlbumIdFromCoverData( reader
															.getCoverData() ) );
								}
							}
						}
					} catch ( Exception e1 ) {
						Log.e( "MortPlayer Audio Books",
								"Error reading tags", e1 );
					}

					// if no ID3 cover, try other cover files in folder
					if ( currCoverFile == null
							&& folderManager.getCurrentFolderInfo() != null ) {
						// Playlist entries hold full paths, so their directory and name are split
						// at the last separator; folder entries hold bare names and use the
						// current folder's path. A path ending in a separator gets no cover.
						String trackFile = null;
						if ( folderManager.getTrackInfo() != null )
							trackFile = folderManager.getTrackInfo().getFile();
						if ( folderManager.getCurrentFolderInfo().getPid() == FolderManager.FOLDER_PID_PLAYLIST ) {
							int lastSeparator = trackFile
									.lastIndexOf( File.separatorChar );
							if ( lastSeparator != -1
									&& lastSeparator < trackFile.length() - 1 )
								currCoverFile = Id3TagReader.getCoverForPath(
										trackFile
												.substring( 0, lastSeparator ),
										trackFile
												.substring( lastSeparator + 1 ),
										folderManager.getRootFolder()
												.getFullPath(),
										coversFromParentFolders );
						} else {
							currCoverFile = Id3TagReader.getCoverForPath(
									folderManager.getCurrentFolderInfo()
											.getFullPath(),
									trackFile, folderManager.getRootFolder()
											.getFullPath(),
									coversFromParentFolders );
						}
					}
					// Posted instead of called, so it runs on the handler thread after this method
					// has released the lock.
					Runnable getNextTrackInfo = new Runnable() {
						@Override
						public void run() {
							try {
								mBinder.getNextTrackInfo();
							} catch ( Throwable e ) {
							}
						}
					};
					handler.post( getNextTrackInfo );
					broadcastOpenWatch();
				}
			}
			// Callers that broadcast later themselves pass false to avoid a second round of
			// notifications.
			if ( withBroadcast ) {
				broadcastTrackChange();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Sends a track change to every registered callback, then refreshes the notification (only
	 * when no activity is visible; otherwise it removes it), the widget and the remote control
	 * state and metadata. Once cleanup has nulled the callback list, it returns without doing
	 * anything.
	 */
	private void broadcastTrackChange() {
		lock.lock();
		try {
			if ( onTrackChangedCallbacks == null )
				return;

			// beginBroadcast and finishBroadcast must pair; a RemoteException from one callback is
			// logged and the others still run.
			int cbCount = onTrackChangedCallbacks.beginBroadcast();
			for ( int i = 0; i < cbCount; i++ ) {
				try {
					onTrackChangedCallbacks.getBroadcastItem( i )
							.onTrackChanged();
				} catch ( RemoteException e ) {
					Log.e( "MortPlayer Audio Books",
							"Error during track change broadcast", e );
				}
			}
			onTrackChangedCallbacks.finishBroadcast();

			if ( visibleActivities == 0 )
				updateNotification();
			else
				stopForegroundCompat();

			broadcastWidgetUpdate();

			// The remote control gets the alarm title, the current track's tags and cover, or
			// empty metadata when no track is selected.
			remoteControlWrapper.setPlaybackState( state );
			if ( playingAlarm )
				remoteControlWrapper.setMetadata( "", "",
						getString( R.string.alarmClock ), 0, 0, 0, null );
			else if ( state > STATE_NOFILE && folderManager != null
					&& folderManager.getTrackInfo() != null ) {
				TrackInfo ti = folderManager.getTrackInfo();
				remoteControlWrapper.setMetadata( ti.getArtist(),
						ti.getAlbum(),
						ti.getTitle(), ti.getCdNo(),
						ti.getTrackNo(), currTrackLength, currCoverFile );
			} else
				remoteControlWrapper.setMetadata( "", "", "", 0, 0, 0, null );
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Sends WIDGET_UPDATE with title, album, artist, cover and state; fileName and folderPath are
	 * added only when a real track is selected.
	 */
	private void broadcastWidgetUpdate() {
		lock.lock();
		try {
			Intent intent = new Intent( WIDGET_UPDATE );
			if ( playingAlarm ) {
				intent.putExtra( "trackTitle",
						getString( R.string.alarmClock ) );
				intent.putExtra( "trackAlbum", "" );
				intent.putExtra( "trackArtist", "" );
			} else if ( state > STATE_NOFILE && folderManager != null
					&& folderManager.getTrackInfo() != null ) {
				intent.putExtra( "trackTitle", folderManager.getTrackInfo()
						.getTitle() );
				intent.putExtra( "trackAlbum", folderManager.getTrackInfo()
						.getAlbum() );
				intent.putExtra( "trackArtist", folderManager.getTrackInfo()
						.getArtist() );
				intent.putExtra( "fileName", folderManager.getTrackInfo()
						.getFile() );
				intent.putExtra( "folderPath",
						folderManager.getCurrentFolderPath() );
			} else {
				intent.putExtra( "trackTitle", "" );
				intent.putExtra( "trackAlbum", "" );
				intent.putExtra( "trackArtist", "" );
			}
			intent.putExtra( "cover", currCoverFile );
			intent.putExtra( "state", state );
			sendBroadcast( intent );
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Sends two text lines for external displays: the artist or an empty string, and the title, or
	 * the file name when the title is empty or null. It takes no lock itself; its callers hold it.
	 */
	private void broadcastOpenWatch() {
		TrackInfo ti = folderManager.getTrackInfo();
		if ( ti != null ) {
			Intent intent = new Intent(
					"com.smartmadsoft.openwatch.action.TEXT" );
			if ( ti.getArtist() != null && ti.getArtist().length() > 0 )
				intent.putExtra( "line1", ti.getArtist() );
			else
				intent.putExtra( "line1", "" );
			if ( ti.getTitle() != null && ti.getTitle().length() > 0 )
				intent.putExtra( "line2", ti.getTitle() );
			else
				intent.putExtra( "line2", ti.getFile() );
			sendBroadcast( intent );
		}
	}

	private void broadcastOnFolderLoadFinished( IOnFolderLoadFinished callback ) {
		lock.lock();
		try {
			if ( callback != null ) {
				// A temporary RemoteCallbackList wraps the single callback so it can be called
				// through the list's broadcast methods; it is unregistered right after.
				RemoteCallbackList<IOnFolderLoadFinished> onFolderLoadFinishedCallbacks = new RemoteCallbackList<IOnFolderLoadFinished>();
				onFolderLoadFinishedCallbacks.register( callback );
				int cbCount = onFolderLoadFinishedCallbacks.beginBroadcast();
				for ( int i = 0; i < cbCount; i++ ) {
					try {
						onFolderLoadFinishedCallbacks.getBroadcastItem( i )
								.onFolderLoadFinished();
					} catch ( RemoteException e ) {
						Log.e( "MortPlayer Audio Books",
								"Error during track change broadcast", e );
					}
				}
				onFolderLoadFinishedCallbacks.finishBroadcast();
				onFolderLoadFinishedCallbacks.unregister( callback );
			}
			// The widget is refreshed even when no callback was passed.
			broadcastWidgetUpdate();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The action string selects which stub the client gets: the exact PlaybackService action
	 * returns mBaseBinder, any other action mBinder; both paths call initialize first.
	 */
	@Override
	public IBinder onBind( Intent intent ) {
		Binder binder;
		initialize();
		if ( "de.belsatix.audiobookplayer.PlaybackService"
				.equals( intent.getAction() ) )
			binder = mBaseBinder;
		else {
			initialize();
			binder = this.mBinder;
		}
		return binder;
	}

	public boolean onUnbind( Intent intent ) {
		return super.onUnbind( intent );
	}

	/**
	 * Does nothing; memory pressure does not change playback.
	 */
	@Override
	public void onLowMemory() {
	}

	/**
	 * The system destroying the service goes through the same teardown as an explicit cleanup.
	 */
	@Override
	public void onDestroy() {
		Log.d( "MortPlayer Audio Books", "onDestroy" );
		cleanup();
	}

	/**
	 * Tears down what initialize built: saves the recent file and a final bookmark, releases the
	 * player, receivers, callbacks, timers and wake locks, blanks the widget and sets
	 * STATE_SERVICE_STOPPED. autoPlay is cleared even when nothing else needs doing.
	 */
	public void cleanup() {
		this.autoPlay = false;

		if ( !isInitialized )
			return;

		// Called before taking the lock: a FolderUpdateThread holds the lock for its whole scan,
		// so locking first would make this wait for the scan.
		if ( folderManager != null && !folderManager.isInitialized() )
			folderManager.abortInit();

		lock.lock();
		try {
			// Checked again under the lock because another thread may have finished a cleanup in
			// the meantime.
			if ( !isInitialized ) {
				Log.i( "MortPlayer Audio Books",
						"no clean up necessary, MortPlayer service wasn't initialized" );
				return;
			}

			// Removes every registered callback; with the list null, later broadcastTrackChange
			// calls return at once.
			onTrackChangedCallbacks.kill();
			onTrackChangedCallbacks = null;

			Log.i( "MortPlayer Audio Books", "clean up MortPlayer service" );

			isInitialized = false;

			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered, which is normal for the screen-off receiver when nothing is playing.
				unregisterReceiver( headsetBroadcastReceiver );
			} catch ( IllegalArgumentException e ) {
			} // wenn nicht registriert

			headsetBroadcastReceiver = null;

			try {
				unregisterReceiver( screenOffBroadcastReceiver );
			} catch ( IllegalArgumentException e ) {
			} // wenn nicht registriert

			screenOffBroadcastReceiver = null;

			try {
				unregisterReceiver( openWatchBroadcastReceiver );
			} catch ( IllegalArgumentException e ) {
			} // wenn nicht registriert

			openWatchBroadcastReceiver = null;

			try {
				// Resets the sleep fields; its broadcast does nothing since the callback list is
				// already gone.
				mBinder.cancelSleepTimer();
			} catch ( Exception e ) {
			}

			TelephonyManager telManager = (TelephonyManager) getSystemService(
					TELEPHONY_SERVICE );
			telManager.listen( phoneStateListener,
					PhoneStateListener.LISTEN_NONE );

			// Every pending runnable is removed so none of them runs against the released player
			// or the nulled folder manager.
			try {
				// Alle Callbacks löschen
				handler.removeCallbacks( updateNotificationRunnable );
				handler.removeCallbacks( this.onSleepWarn10SecondsRunnable );
				handler.removeCallbacks( this.onSleepWarnMinuteRunnable );
				handler.removeCallbacks( this.onSleepRunnable );
				handler.removeCallbacks( headsetTimer );
				handler.removeCallbacks( stopPauseRunnable );
				handler.removeCallbacks( autoBookmarkRunnable );
			} catch ( Throwable e ) {
			}

			// Stores the recent file while a track is selected; for a playing or paused track the
			// position is read now for the bookmark written below.
			if ( state > STATE_NOFILE && folderManager != null
					&& folderManager.getCurrentFolderInfo() != null ) {
				SharedPreferences prefs = MainPreferences
						.getSharedPreferences( this );
				SharedPreferences.Editor prefEdit = prefs.edit();
				prefEdit.putString( "recentFile", currFile );
				prefEdit.putBoolean( "recentInPlaylist",
						folderManager.getCurrentFolderInfo()
								.getPid() == FolderManager.FOLDER_PID_PLAYLIST );
				if ( state == STATE_PLAYING || state == STATE_PAUSED ) {
					try {
						position = mp.getCurrentPosition();
					} catch ( IllegalStateException e ) {
					}
				}
				prefEdit.commit();
			}

			// A playing or paused track gets its auto-bookmark and a "stop" history entry before
			// the player stops.
			if ( mp.isPlaying() || state == STATE_PAUSED ) {
				try {
					folderManager.updateAutoBookmark( currFile, position,
							currTrackLength );
					folderManager.createHistoryBookmark( currFile, "stop",
							position, currTrackLength );
					mp.stop();
				} catch ( IllegalStateException e ) {
				}
			}

			// The effects session is closed while the player still exists, before release.
			EffectsWrapper.getInstance().closeEffectsSession( this, mp );
			if ( audioFocusHelper != null ) {
				audioFocusHelper.abandonFocus();
				audioFocusHelper = null;
			}
			if ( remoteControlWrapper != null ) {
				remoteControlWrapper.close();
				remoteControlWrapper = null;
			}
			mp.release();
			mp = null;

			visibleActivities = 0;
			playerIsVisible = false;
			stopForegroundCompat();

			SharedPreferences prefs = MainPreferences
					.getSharedPreferences( this );
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean( "useHeadsetTmp", false );
			edit.commit();

			// Blanks the widget unless another service takes over or the service never ran.
			if ( !stopForOtherService && state != STATE_SERVICE_STOPPED ) {
				// clear widget display
				Intent intent = new Intent( WIDGET_UPDATE );
				intent.putExtra( "trackTitle", "" );
				intent.putExtra( "trackAlbum", "" );
				intent.putExtra( "trackArtist", "" );
				intent.putExtra( "cover", (String) null );
				intent.putExtra( "state", STATE_SERVICE_STOPPED );
				sendBroadcast( intent );
			}

			// From here getState reports stopped, and the widget, button and storage paths treat
			// the service as not running.
			state = STATE_SERVICE_STOPPED;
			visibleActivities = 0;
			playerIsVisible = false;

			folderManager.close();
			folderManager = null;

			// Each lock is released only if held, and the keyguard is enabled again, so nothing
			// stays locked after the service ends.
			if ( partialWakeLock != null && partialWakeLock.isHeld() )
				partialWakeLock.release();
			partialWakeLock = null;

			if ( standbyWakeLock != null && standbyWakeLock.isHeld() )
				standbyWakeLock.release();
			standbyWakeLock = null;

			if ( keyguardLock != null )
				keyguardLock.reenableKeyguard();
			keyguardLock = null;

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Shows the ongoing playback notification for a playing or paused track and removes it in
	 * every other state. It always stops the foreground first, because startForegroundCompat
	 * ignores calls while a notification is visible.
	 */
	private void updateNotification() {
		stopForegroundCompat();

		if ( state == STATE_PLAYING || state == STATE_PAUSED ) {
			Log.d( "MortPlayer Audio Books", "playing/paused, show notification" );
			playerIsVisible = true;

			SharedPreferences prefs = MainPreferences
					.getSharedPreferences( this );

			Intent intent;
			// With noRemote set, tapping the notification opens MainPlayer directly; otherwise it
			// starts the info action.
			if ( prefs.getBoolean( "noRemote", false ) )
				intent = new Intent( PlaybackService.this, MainPlayer.class );
			else
				intent = new Intent(
						"de.belsatix.audiobookplayer.notification.info" );
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, intent, 0 );

			String info = "", artist = "", title = "", album = "";
			if ( playingAlarm )
				title = getString( R.string.alarmClock );
			else {
				TrackInfo ti = folderManager.getTrackInfo();
				if ( ti != null ) {
					artist = ti.getArtist();
					title = ti.getTitle();
					album = ti.getAlbum();
				}
			}
			// The second line is "Artist / Album" for a non-empty artist, empty for an empty
			// artist, and the album alone when the artist is null.
			if ( artist != null ) {
				if ( artist.length() > 0 )
					info = artist + " / " + album;
				else
					info = artist;
			} else {
				if ( album != null ) {
					info = album;
				}
			}

			RemoteViews notificationView = new RemoteViews(
					getPackageName(), R.layout.notification );

			// show cover image
			if ( currCoverFile != null && new File( currCoverFile ).exists() ) {
				// Loads the cover at 60x60; if that fails for a cover inside the app's files
				// directory, the folder image is tried instead, and the default cover is used when
				// both fail or anything throws.
				try {
					Bitmap bitmap = BitmapUtil.loadResizedBitmap( currCoverFile,
							60, 60, true );
					if ( bitmap == null
							&& currCoverFile.startsWith( this.getFilesDir()
									.getAbsolutePath() ) ) {
						// if we get no bitmap from the internal temp cover,
						// search for folder image
						String trackFile = null;
						if ( folderManager.getTrackInfo() != null )
							trackFile = folderManager.getTrackInfo().getFile();
						String folderImg = Id3TagReader.getCoverForPath(
								folderManager.getCurrentFolderPath(),
								trackFile,
								folderManager.getRootFolder().getFullPath(),
								this.coversFromParentFolders );
						if ( folderImg != null )
							bitmap = BitmapUtil.loadResizedBitmap(
									folderImg, 60, 60, true );
					}
					if ( bitmap != null )
						notificationView.setImageViewBitmap(
								R.id.coverImage, bitmap );
					else
						// no bitmap loaded
						notificationView.setImageViewResource(
								R.id.coverImage,
								MainPlayer.getDefaultCoverResource( this ) );
				} catch ( Throwable e ) {
					Log.e( "MortPlayer Audio Books", "Error loading bitmap",
							e );
					notificationView.setImageViewResource( R.id.coverImage,
							MainPlayer.getDefaultCoverResource( this ) );
				}
			} else if ( currCoverFile != null && currCoverFile.endsWith( ".int" ) ) {
				// The ".int" marker from updateCurrentFile is parsed up to the first '.', e.g.
				// "42.int" gives album 42; the library bitmap is scaled to 60x60 and the original
				// recycled. With no bitmap the layout keeps its own image.
				long albumId = Long.parseLong( currCoverFile.substring( 0,
						currCoverFile.indexOf( '.' ) ) );
				Bitmap oriBitmap = Id3TagReader.getBitmapFromLibrary( this,
						albumId );
				if ( oriBitmap != null ) {
					Bitmap bitmap = Bitmap.createScaledBitmap( oriBitmap, 60,
							60, false );
					oriBitmap.recycle();
					notificationView.setImageViewBitmap( R.id.coverImage,
							bitmap );
				}
			} else {
				notificationView.setImageViewResource( R.id.coverImage,
						MainPlayer.getDefaultCoverResource( this ) );
			}
			// play/pause button
			if ( state == STATE_PLAYING ) {
				notificationView.setImageViewResource( R.id.playTrans,
						R.drawable.pause );
			} else {
				notificationView.setImageViewResource( R.id.playTrans,
						R.drawable.play );
			}
			notificationView.setTextViewText( R.id.trackTitle, title );
			notificationView.setTextViewText( R.id.trackArtistAlbum, info );
			// The colors are stored as ints, with grey defaults when custom colors are enabled but
			// none were chosen.
			if ( prefs.getBoolean( "notificationCustomColors", false ) ) {
				notificationView.setTextColor( R.id.trackTitle, prefs
						.getInt( "notificationTitleColor", 0x777777 ) );
				notificationView.setTextColor( R.id.trackArtistAlbum, prefs
						.getInt( "notificationMoreTextColor", 0x888888 ) );
			}

			// Tapping the cover or the button sends the PLAYPAUSE broadcast.
			Intent playbackIntent = new Intent(
					"de.belsatix.audiobookplayer.PLAYPAUSE" );
			PendingIntent playPendInt = PendingIntent
					.getBroadcast(
							this, 0, playbackIntent, PendingIntent.FLAG_UPDATE_CURRENT );
			notificationView
					.setOnClickPendingIntent( R.id.coverImage, playPendInt );
			notificationView
					.setOnClickPendingIntent( R.id.playTrans, playPendInt );

			// The ticker text is "Title - Artist", or just the title when there is no artist.
			if ( artist != null && artist.length() > 0 )
				info = title + " - " + artist;
			else
				info = title;

			Notification notification = new Notification(
					R.drawable.ic_stat_icon, info, 0 );
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.contentView = notificationView;
			notification.contentIntent = pendingIntent;

			// Id 1 is the only notification this service uses in the foreground.
			startForegroundCompat( notification );
		}
	}

	/** do bookmark (if difference is reached) and rewind */
	protected void autoBookmarkAndRewind( boolean forceSave, boolean withRewind ) {
		// Writes the auto-bookmark whenever position is past lastAutobookmarkPos or more than
		// autoBookmarkDifference seconds past lastStartPos. lastAutobookmarkPos itself is not
		// changed here.
		if ( ( forceSave && position > lastAutobookmarkPos )
				|| position > lastStartPos + autoBookmarkDifference
						* 1000
				|| position > lastAutobookmarkPos ) { // autobookmark
			folderManager.updateAutoBookmark( currFile, position,
					currTrackLength );
		}
		// A rewind of 0 disables rewinding; the bookmark above is still written.
		if ( withRewind && autoBookmarkRewind != 0 ) {
			// Last-only rule, with lastAutobookmarkPos 60000 and 10 s: position 45000 is not past
			// 50000 and stays; 65000 becomes 50000; 80000 is past 70000 and becomes 70000. So the
			// rewind never goes below ten seconds before the last bookmark.
			if ( autoBookmarkRewindLastOnly ) {
				if ( position > lastAutobookmarkPos - autoBookmarkRewind
						* 1000 ) {
					if ( position > lastAutobookmarkPos + autoBookmarkRewind
							* 1000 )
						position -= autoBookmarkRewind * 1000;
					else
						position = lastAutobookmarkPos - autoBookmarkRewind
								* 1000;
					if ( position < 0 )
						position = 0;
					mp.seekTo( position );
				}
			} else {
				// Plain rule: always 10 s back, e.g. 65000 becomes 55000, clamped at 0, and the
				// player seeks there.
				position -= autoBookmarkRewind * 1000;
				if ( position < 0 )
					position = 0;
				mp.seekTo( position );
			}
		}
	}

	/**
	 * Only the first call starts the foreground; updateNotification calls stopForegroundCompat
	 * first so new content can replace the old.
	 */
	void startForegroundCompat( Notification notification ) {
		if ( !notificationVisible ) {
			playerIsVisible = true;
			startForeground( 1, notification );
			notificationVisible = true;
		}
	}

	/**
	 * stopForeground(true) also removes the notification; playerIsVisible stays true while an
	 * activity is visible.
	 */
	void stopForegroundCompat() {
		if ( notificationVisible ) {
			if ( visibleActivities == 0 )
				playerIsVisible = false;
			stopForeground( true );
			notificationVisible = false;
		}
	}

	/**
	 * Held while playing: the partial lock always, the screen lock when configured, and a disabled
	 * keyguard when the disableKeyguard preference is set and none is held yet. It ends by
	 * re-checking the remote control registration.
	 */
	private void acquireWakeLock() {
		if ( !partialWakeLock.isHeld() )
			partialWakeLock.acquire();
		if ( standbyWakeLock != null && !standbyWakeLock.isHeld() ) {
			standbyWakeLock.acquire();
		}
		SharedPreferences prefs = MainPreferences
				.getSharedPreferences(this);

		if(  this.keyguardLock==null
		&& prefs.getBoolean( "disableKeyguard", false ) ) {
				try {
					Log.i( "MP", "disable keyguard" );
					KeyguardManager keyguardManager = (KeyguardManager) getSystemService(
							KEYGUARD_SERVICE );
					keyguardLock = keyguardManager
							.newKeyguardLock( "keyguard" );
					keyguardLock.disableKeyguard();
				} catch ( Exception e ) {
					Log.e( "MortPlayer Audio Books",
							"unable to get keyguard lock", e );
				}
			}
		checkHeadsetButtonHandling();
	}

	/**
	 * Registered on each playback start; stop and the end of the last track unregister it again.
	 */
	private void registerScreenOff() {
		IntentFilter screenOffFilter = new IntentFilter();
		screenOffFilter.addAction( Intent.ACTION_SCREEN_OFF );
		registerReceiver( screenOffBroadcastReceiver, screenOffFilter );
	}

	/**
	 * Releases what acquireWakeLock took. The keyguard stays disabled only for a paused track with
	 * both keyguardPopup and disableKeyguard set; in any other case it is enabled again and the
	 * field cleared.
	 */
	private void releaseWakeLock() {
		if ( partialWakeLock.isHeld() )
			partialWakeLock.release();
		if ( standbyWakeLock != null && standbyWakeLock.isHeld() )
			standbyWakeLock.release();
		if ( keyguardLock != null ) {
			SharedPreferences prefs = MainPreferences
					.getSharedPreferences(this);
			if (state != STATE_PAUSED || !prefs.getBoolean( "keyguardPopup", false )
					|| !prefs.getBoolean( "disableKeyguard", false )) {
				keyguardLock.reenableKeyguard();
				keyguardLock=null;
			}
		}

		checkHeadsetButtonHandling();
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
	 * expected here.
	 */
	private void unregisterScreenOff() {
		try {
			unregisterReceiver( screenOffBroadcastReceiver );
		} catch ( IllegalArgumentException e ) {
		} // ignore, not registered
	}

	/**
	 * increments or decrements reference counter for visible activities
	 */
	public void setHasVisibleActivity( boolean hasActivity ) {
		// Keeps a count of visible activities, clamped at 0. A pending notification update is
		// cancelled first, so a quick hide and show posts nothing. At 0 the notification is
		// updated one second later; above 0 the stop timer and the notification are removed.
		handler.removeCallbacks( updateNotificationRunnable );
		if ( hasActivity && !isInitialized ) {
			initialize();
		}
		if ( hasActivity ) {
			visibleActivities++;
		} else {
			visibleActivities--;
		}
		Log.d( "MortPlayer Audio Books", "Visible activities: "
				+ visibleActivities );
		// A spare decrement, e.g. after cleanup reset the count, must not drive it negative.
		if ( visibleActivities < 0 )
			visibleActivities = 0;
		if ( visibleActivities == 0 ) {
			// With no activity left the player counts as visible only while a notification will be
			// shown, i.e. while playing or paused.
			if ( state != STATE_PLAYING && state != STATE_PAUSED ) {
				playerIsVisible = false;
			} else
				playerIsVisible = true;
			// kurze Verzögerung der Notification-Aktualisierung
			handler.postDelayed( updateNotificationRunnable, 1000 );
		} else {
			playerIsVisible = true;
			cancelStopServiceTimeout(); // Wenn eine Aktivität sichtbar, evtl.
										// gesetztes Event löschen
			stopForegroundCompat();
		}

		// The remote control follows playerIsVisible, which was just recomputed.
		checkHeadsetButtonHandling();
	}

	/**
	 * The remote control is open exactly while playerIsVisible is true; each call re-applies that.
	 */
	private void checkHeadsetButtonHandling() {
		if ( playerIsVisible )
			registerRemoteControl();
		else
			unregisterRemoteControl();

	}

	/**
	 * Static read of the state for code without a binder. The initializing value is returned
	 * without locking, because the scanning thread holds the lock and a caller would otherwise
	 * block until the scan ends.
	 */
	public static int getState() {
		int result = STATE_SERVICE_INITIALIZING;
		if ( state != STATE_SERVICE_INITIALIZING ) {
			lock.lock();
			try {
				result = state;
			} finally {
				lock.unlock();
			}
		}
		return result;
	}

	/**
	 * Read without the lock; it may lag a change made on another thread by a moment.
	 */
	public static boolean isPlayerVisible() {
		return playerIsVisible;
	}

	/**
	 * Shown one minute before the sleep time, only while playing and only when the timer stops
	 * playback immediately rather than at track end.
	 */
	protected Runnable onSleepWarnMinuteRunnable = new Runnable() {
		@Override
		public void run() {
			lock.lock();
			try {
				handler.removeCallbacks( this );
				Log.d( "MortPlayer Audio Books", "Sleep - first warning" );
				if ( state == STATE_PLAYING
						&& !sleepTrackFinish )
					Toast.makeText( PlaybackService.this,
							R.string.sleepWarn1, Toast.LENGTH_SHORT ).show();
			} finally {
				lock.unlock();
			}
		}
	};
	/**
	 * Second warning ten seconds before the sleep time, with the same conditions as the first.
	 */
	protected Runnable onSleepWarn10SecondsRunnable = new Runnable() {
		@Override
		public void run() {
			lock.lock();
			try {
				handler.removeCallbacks( this );
				Log.d( "MortPlayer Audio Books", "Sleep - 2nd warning" );
				if ( state == STATE_PLAYING
						&& !sleepTrackFinish )
					Toast.makeText( PlaybackService.this,
							R.string.sleepWarn2, Toast.LENGTH_SHORT ).show();
			} finally {
				lock.unlock();
			}
		}
	};
	/**
	 * Runs at the sleep time. A playing track is either stopped now with a "sleepTimerStop"
	 * history entry, or, when the timer waits for the track end, marked with sleepLastTrack so
	 * OnCompletionListener stops after this track. sleepTime is cleared in both cases, even when
	 * nothing was playing.
	 */
	protected Runnable onSleepRunnable = new Runnable() {
		@Override
		public void run() {
			lock.lock();
			try {

				try {
					handler.removeCallbacks( this );
					Log.d( "MortPlayer Audio Books", "Sleep reached" );
					if ( state == STATE_PLAYING ) {
						if ( !sleepTrackFinish ) {
							folderManager.createHistoryBookmark( currFile,
									"sleepTimerStop",
									mBinder.getCurrentPosition(), currTrackLength );
							Log.d( "MortPlayer Audio Books", "Is playing, go to sleep" );
							mBinder.stop();
						} else {
							folderManager.createHistoryBookmark( currFile,
									"sleepTimerStopAfterTrack",
									mBinder.getCurrentPosition(), currTrackLength );
							Toast
									.makeText(
											PlaybackService.this,
											R.string.sleepWarnTrackFinish,
											Toast.LENGTH_LONG ).show();
							// OnCompletionListener reads this flag and stops instead of moving to
							// the next track.
							sleepLastTrack = true;
						}
					}
					sleepTime = -1;
				} catch ( RemoteException e ) {
				}
				broadcastTrackChange();

			} finally {
				lock.unlock();
			}
		}
	};

	/**
	 * Handles the end of a track while playing: the finished track's auto-bookmark is removed and
	 * FolderManager moves on; the next track plays unless the move reports false or the sleep
	 * timer asked to stop after this track.
	 */
	public class OnCompletionListener implements
			MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion( MediaPlayer mp ) {
			lock.lock();
			try {
				Log.d( "MortPlayer Audio Books", "Track finished" );
				// A completion in any other state is ignored.
				if ( state == STATE_PLAYING ) {
					Log.d( "MortPlayer Audio Books", "Go to next track" );
					folderManager.removeAutoBookmark( currFile, true );
					boolean hasNextTrack = folderManager.gotoNextTrackAutoNext();
					if ( !sleepLastTrack && hasNextTrack ) {
						// updateCurrentFile keeps currFile when the path repeats, so the positions
						// are reset here instead.
						if ( currFile.equals( folderManager
								.getTrackPath() ) ) {
							position = 0;
							lastStartPos = 0;
							seekPos = -1;
						}
						// The state is still STATE_PLAYING, so updateCurrentFile keeps the new
						// track prepared and mp.start can follow directly.
						updateCurrentFile( false );
						folderManager.createHistoryBookmark( currFile, "play",
								position, currTrackLength );
						mp.start();
						Log.d( getString( R.string.app_name ), "playing next track" );
						broadcastTrackChange();
					} else {
						// Stopping branch: the sleep flags and callPause are cleared, the player
						// is reset and the state becomes stopped before the track data is
						// refreshed.
						Log.d( "MortPlayer Audio Books",
								"Sleep mode, don't play next track!" );
						handler.removeCallbacks( autoBookmarkRunnable );
						callPause = false;
						sleepTrackFinish = false;
						sleepLastTrack = false;
						state = STATE_STOPPED;
						Log.d( "MortPlayer Audio Books", "stopped (last track)" );
						position = 0;

						EffectsWrapper.getInstance().resetMediaPlayer( PlaybackService.this, mp );
						updateCurrentFile( true );
						// Called after updateCurrentFile has selected the file for the stopped
						// state.
						folderManager.updateRecentFileForFolder();

						releaseWakeLock();
						unregisterScreenOff();

						broadcastTrackChange();
					}
				}

			} finally {
				lock.unlock();
			}
		}

	}

	/**
	 * Runs every second while playing and saves the auto-bookmark each time the position has moved
	 * more than autoBookmarkDifference seconds past lastStartPos. Example with 10: after a seek to
	 * 60000, the check at 70500 saves 70500 and moves lastStartPos there, so the next save needs
	 * more than 80500.
	 */
	private Runnable autoBookmarkRunnable = new Runnable() {
		public void run() {
			lock.lock();
			try {
				// Removing itself first keeps at most one copy queued, even when seek, play or the
				// call listener post it again.
				handler.removeCallbacks( autoBookmarkRunnable );
				try {
					int pos = mBinder.getCurrentPosition();
					if ( pos > lastStartPos
							+ ( autoBookmarkDifference * 1000 ) ) {
						folderManager.updateAutoBookmark( currFile,
								pos, currTrackLength );
						// seek sets seekPos equal to lastStartPos, so the first save after a seek
						// also records "seekBefore" and "seekAfter" history entries and then
						// clears seekPos.
						if ( seekPos == lastStartPos ) {
							folderManager.createHistoryBookmark( currFile,
									"seekBefore", seekPos,
									currTrackLength );
							folderManager.createHistoryBookmark( currFile,
									"seekAfter", position,
									currTrackLength );
							seekPos = -1;
						}

						lastAutobookmarkPos = pos;
						lastStartPos = pos;
					}
				} catch ( RemoteException e ) { // ignore
				}
				// The loop ends by itself once the state leaves STATE_PLAYING; play, seek and the
				// call resume post it again.
				if ( state == STATE_PLAYING )
					handler.postDelayed( autoBookmarkRunnable,
							1000 );
			} finally {
				lock.unlock();
			}
		}
	};

	/**
	 * Each method forwards to mBinder, so locking, state checks and side effects are those of the
	 * full stub.
	 */
	private final IBasePlaybackService.Stub mBaseBinder = new IBasePlaybackService.Stub() {

		@Override
		public void cancelSleepTimer() throws RemoteException {
			mBinder.cancelSleepTimer();
		}

		@Override
		public List<TrackInfo> getCurrentFiles() throws RemoteException {
			return mBinder.getCurrentFiles();
		}

		@Override
		public String getCurrentFolderPath() throws RemoteException {
			return mBinder.getCurrentFolderPath();
		}

		@Override
		public int getCurrentPosition() throws RemoteException {
			return mBinder.getCurrentPosition();
		}

		@Override
		public int getCurrentState() throws RemoteException {
			return mBinder.getCurrentState();
		}

		@Override
		public int getFolderCount() throws RemoteException {
			return mBinder.getFolderCount();
		}

		@Override
		public TrackInfo getNextTrackInfo() throws RemoteException {
			return mBinder.getNextTrackInfo();
		}

		@Override
		public int getPlayMode() throws RemoteException {
			return mBinder.getPlayMode();
		}

		@Override
		public int getRepeatMode() throws RemoteException {
			return mBinder.getRepeatMode();
		}

		@Override
		public int getShuffleMode() throws RemoteException {
			return mBinder.getShuffleMode();
		}

		@Override
		public long getSleepTimer() throws RemoteException {
			return mBinder.getSleepTimer();
		}

		@Override
		public boolean getSleepTimerTrackFinish() throws RemoteException {
			return mBinder.getSleepTimerTrackFinish();
		}

		@Override
		public String getTrackCover() throws RemoteException {
			return mBinder.getTrackCover();
		}

		@Override
		public TrackInfo getTrackInfo() throws RemoteException {
			return mBinder.getTrackInfo();
		}

		@Override
		public int getTrackLength() throws RemoteException {
			return mBinder.getTrackLength();
		}

		@Override
		public String getTrackPath() throws RemoteException {
			return mBinder.getTrackPath();
		}

		@Override
		public void gotoNextFolder() throws RemoteException {
			mBinder.gotoNextFolder();
		}

		@Override
		public void gotoNextTrack() throws RemoteException {
			mBinder.gotoNextTrack();
		}

		@Override
		public void gotoPrevFolder() throws RemoteException {
			mBinder.gotoPrevFolder();
		}

		@Override
		public void gotoPrevTrack() throws RemoteException {
			mBinder.gotoPrevTrack();
		}

		@Override
		public boolean isInitialized() throws RemoteException {
			return mBinder.isInitialized();
		}

		@Override
		public void pause() throws RemoteException {
			mBinder.pause();
		}

		@Override
		public void play() throws RemoteException {
			mBinder.play();
		}

		@Override
		public void registerOnTrackChanged( IOnTrackChanged callback )
				throws RemoteException {
			mBinder.registerOnTrackChanged( callback );
		}

		@Override
		public void removeOnTrackChanged( IOnTrackChanged callback )
				throws RemoteException {
			mBinder.removeOnTrackChanged( callback );
		}

		@Override
		public void seek( int position ) throws RemoteException {
			mBinder.seek( position );
		}

		@Override
		public void setHasVisibleActivity( boolean hasActivity )
				throws RemoteException {
			mBinder.setHasVisibleActivity( hasActivity );

		}

		@Override
		public void setPlayMode( int mode ) throws RemoteException {
			mBinder.setPlayMode( mode );
		}

		@Override
		public void setRepeatMode( int mode ) throws RemoteException {
			mBinder.setRepeatMode( mode );
		}

		@Override
		public void setShuffleMode( int mode ) throws RemoteException {
			mBinder.setShuffleMode( mode );
		}

		@Override
		public void setSleepTimer( long time, boolean trackFinish )
				throws RemoteException {
			mBinder.setSleepTimer( time, trackFinish );
		}

		@Override
		public void stop() throws RemoteException {
			mBinder.stop();
		}

	};

	/**
	 * Implements the full service interface; each method keeps the shared rules: take the lock,
	 * check isInitialized or the state, and broadcast after a change.
	 */
	private final IPlaybackService.Stub mBinder = new IPlaybackService.Stub() {

		// Target position for adjustPositionRunnable, set in playInternal before each start.
		protected int adjustPosition = 0; // position for correction after start
		// Runs 750 ms after a start and seeks again if the player is still before the requested
		// position. Example: asked for 120000 but reporting 500, it seeks to 120000; a player
		// already past the target is left alone.
		protected Runnable adjustPositionRunnable = new Runnable() {
			public void run() {
				lock.lock();
				try {
					Log.d( "MortPlayer Audio Books", "check if position is at least "
							+ adjustPosition );
					if ( state == STATE_PLAYING
							&& mp != null
							&& mp.isPlaying()
							&& mp.getCurrentPosition() < adjustPosition ) {
						mp.seekTo( adjustPosition );
					}
				} finally {
					lock.unlock();
				}

			}
		};

		@Override
		public void registerOnTrackChanged( IOnTrackChanged callback )
				throws RemoteException {
			lock.lock();
			try {
				// Recreates the list that cleanup nulled, so a client that registers after a
				// cleanup is still called.
				if ( onTrackChangedCallbacks == null )
					onTrackChangedCallbacks = new RemoteCallbackList<IOnTrackChanged>();
				if ( onTrackChangedCallbacks != null )
					onTrackChangedCallbacks.register( callback );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void removeOnTrackChanged( IOnTrackChanged callback )
				throws RemoteException {
			lock.lock();
			try {
				if ( onTrackChangedCallbacks != null )
					onTrackChangedCallbacks.unregister( callback );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void setHasVisibleActivity( boolean hasActivity )
				throws RemoteException {
			lock.lock();
			try {
				// Initializes here as well, under the lock, before delegating to the outer method.
				if ( !isInitialized )
					initialize();

				PlaybackService.this.setHasVisibleActivity( hasActivity );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public boolean isInitialized() throws RemoteException {
			boolean result = false;
			// Scanning returns false without locking; after that the answer is true only when
			// state is at least STATE_NOFILE and FolderManager reports initialized.
			if ( state != STATE_SERVICE_INITIALIZING ) {
				lock.lock();
				try {
					if ( state >= STATE_NOFILE )
						result = folderManager.isInitialized();
				} finally {
					lock.unlock();
				}
			}
			return result;
		}

		// Stores the file for the next FolderUpdateThread; it must be called before
		// updateFolderInfos to take effect.
		@Override
		public void setStartFile( String startFile, boolean inPlaylist )
				throws RemoteException {
			lock.lock();
			try {
				Log.d( "MortPlayer Audio Books", "start file: " + startFile );
				PlaybackService.this.startFile = startFile;
				PlaybackService.this.startFileInPlaylist = inPlaylist;
			} finally {
				lock.unlock();
			}
		}

		// Starts a rescan of mainFolder: the current track is stopped with a bookmark, currFile
		// and cover are cleared, the state becomes initializing and a SERVICE_INIT broadcast goes
		// out; then a new FolderUpdateThread runs the scan.
		@Override
		public void updateFolderInfos( String mainFolder, int mode,
				boolean updateTags, IOnFolderLoadFinished callback )
				throws RemoteException {

			// A scan already running makes this call a no-op.
			if ( state == STATE_SERVICE_INITIALIZING )
				return;
			lock.lock();
			try {
				if ( !isInitialized )
					initialize();
				// Alarm times are recomputed on every rescan.
				scheduleNextAlarm();

				if ( state == STATE_PLAYING || state == STATE_PAUSED ) {
					stopOldTrack();
				}
				// Clearing currFile makes the next updateCurrentFile prepare the chosen track even
				// if its path has not changed.
				currFile = null;
				currCoverFile = null;

				state = STATE_SERVICE_INITIALIZING;
				Log.d( "MortPlayer Audio Books", "broadcast SERVICE_INIT" );
				Intent intent = new Intent( "de.belsatix.mortplayer.SERVICE_INIT" );
				intent.putExtra( "service", "de.belsatix.audiobookplayer" );
				sendBroadcast( intent );
				broadcastWidgetUpdate();

			} finally {
				lock.unlock();
			}
			// Started after the lock is released; the thread takes it itself, and waits longer if
			// the caller still holds it.
			new FolderUpdateThread( mainFolder, mode, updateTags,
					callback ).start();

		}

		// Takes no lock, so progress can be read while the scan thread holds it.
		@Override
		public String getCurrentlyReadDirectory() throws RemoteException {
			if ( folderManager == null )
				return null;
			return folderManager.getCurrentlyReadDirectory();
		}

		@Override
		public String[] getCurrentlyReadFile() throws RemoteException {
			if ( folderManager == null )
				return null;
			return folderManager.getCurrentlyReadFile();
		}

		// Reads the tags on the caller's thread under the lock, then calls the one-shot callback.
		@Override
		public void readAllMissingTags( IOnFolderLoadFinished callback )
				throws RemoteException {
			lock.lock();
			try {
				if ( folderManager != null ) {
					folderManager.readAllMissingTags();
					broadcastOnFolderLoadFinished( callback );
				}
			} finally {
				lock.unlock();
			}
		}

		// No stopOldTrack here; the new track is loaded and broadcast.
		@Override
		public void gotoFirstFolder() throws RemoteException {
			lock.lock();
			try {
				folderManager.gotoFirstFolder();
				updateCurrentFile( true );
			} finally {
				lock.unlock();
			}
		}

		// Null while no track is selected or the service is scanning or stopped.
		@Override
		public FolderInfo getRootFolderInfo() throws RemoteException {
			FolderInfo result =null;
			if ( state <= STATE_NOFILE )
				result= null;
			else {
				lock.lock();
				try {
					result= folderManager.getRootFolder();
				} finally {
					lock.unlock();
				}
			}
			return result;
		}

		@Override
		public int getFolderCount() throws RemoteException {
			lock.lock();
			try {
				return folderManager.getFolderCount();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public List<FolderInfo> getFoldersWithFiles()
				throws RemoteException {
			List<FolderInfo> result;
			lock.lock();
			try {
				result = folderManager
						.getFoldersWithFiles();
				// Callers get an empty list instead of null.
				if ( result == null ) {
					result = new ArrayList<FolderInfo>();
				}
			} finally {
				lock.unlock();
			}
			return result;
		}

		@Override
		public long findFolder( String folder ) throws RemoteException {
			lock.lock();
			try {
				return folderManager.findFolder( folder );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public FolderInfo getFolderInfo( long pid ) throws RemoteException {
			lock.lock();
			try {
				return folderManager
						.getFolderInfoById( pid );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public FolderInfo getFolderInfoByName( String filename )
				throws RemoteException {
			lock.lock();
			try {
				return folderManager.getFolderInfo( filename );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public String getFolderCover( String folder, boolean embedded )
				throws RemoteException {
			String cover;
			lock.lock();
			try {
				cover = null;
				// Null, "/" or any one-character folder gives no cover. Otherwise an image in the
				// folder is preferred, searched in parent folders only when the root is known and
				// coverFromParent is set; an embedded cover is used only when embedded is true.
				if ( folder != null && !folder.equals( File.separator )
						&& folder != null && folder.length() > 1 ) {
					// prefer cover in folder
					if ( folderManager != null
							&& folderManager.getRootFolder() != null )
						cover = Id3TagReader.getCoverForPath( folder,
								null, folderManager.getRootFolder()
										.getFullPath(),
								coversFromParentFolders );
					else
						cover = Id3TagReader.getCoverForPath( folder,
								null, null, false );
					// if no cover found, search first internal
					if ( cover == null
							&& embedded
							&& folderManager != null )
						cover = folderManager
								.getFirstCoverFile( folder, false );
				}
			} finally {
				lock.unlock();
			}
			return cover;
		}

		@Override
		public List<FolderInfo> getSubFolders( long pid )
				throws RemoteException {
			List<FolderInfo> result;
			lock.lock();
			try {
				result = folderManager.getSubFolders( pid );
				// An empty list is turned into null, the opposite of getFoldersWithFiles.
				if ( result != null && result.size() == 0 )
					result = null;
			} finally {
				lock.unlock();
			}
			return result;
		}

		@Override
		public long getNextFolderId( long currentPid ) throws RemoteException {
			long res;
			lock.lock();
			try {
				res = folderManager.getNextFolderId( currentPid );
			} catch ( Error e ) {
				// This catch pattern, repeated in many binder methods, writes the error to the
				// service trace and rethrows it unchanged.
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
			return res;
		}

		@Override
		public long getPrevFolderId( long currentPid ) throws RemoteException {
			lock.lock();
			try {
				return folderManager
						.getPrevFolderId( currentPid );
			} finally {
				lock.unlock();
			}
		}

		// null is passed as the second argument, while getFilesOfFolderWithoutTags passes false.
		@Override
		public List<TrackInfo> getFilesOfFolder( long pid )
				throws RemoteException {
			lock.lock();
			try {
				return folderManager.getFilesOfFolder(
						pid, null );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public List<TrackInfo> getFilesOfFolderWithoutTags(
				long pid ) throws RemoteException {
			lock.lock();
			try {
				return folderManager.getFilesOfFolder(
						pid, false );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public int getFileIndexInFolder( long folderPid,
				String filename ) {
			lock.lock();
			try {
				return folderManager.getFileIndexInFolder( folderPid, filename );
			} finally {
				lock.unlock();
			}
		}

		// Deleting the current file (compared ignoring case) stops it first with a bookmark. With
		// no folder holding files afterwards the state drops to STATE_NOFILE; otherwise the track
		// now selected is loaded, and playback restarts only if the deleted file was playing.
		@Override
		public void deleteFile( long folderPid, String filename )
				throws RemoteException {
			lock.lock();
			try {
				int oldState = -1;
				if ( currFile != null
						&& currFile.equalsIgnoreCase( filename ) ) {
					oldState = stopOldTrack();
				}
				List<String> files = new ArrayList<String>();
				files.add( filename );

				folderManager.deleteFiles( folderPid, files );

				if ( folderManager.getFoldersWithFiles().size() == 0 ) {
					state = STATE_NOFILE;
					currFile = null;
					broadcastTrackChange();
				} else {
					updateCurrentFile( false );
					// oldState stays -1 when another file was deleted, so that case loads the
					// track without a broadcast.
					if ( oldState != -1 ) {
						if ( oldState == STATE_PLAYING )
							play();
						else
							broadcastTrackChange();
					}
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void deleteFiles( long folderPid, List<String> files )
				throws RemoteException {
			lock.lock();
			try {
				int oldState = -1;
				// Same flow as deleteFile for a list; the current file is stopped if any entry
				// matches it.
				for ( String file : files ) {
					if ( currFile != null
							&& currFile.equalsIgnoreCase( file ) ) {
						oldState = stopOldTrack();
					}
				}

				folderManager.deleteFiles( folderPid, files );

				if ( folderManager.getFoldersWithFiles().size() == 0 ) {
					state = STATE_NOFILE;
					currFile = null;
					broadcastTrackChange();
				} else {
					updateCurrentFile( false );
					if ( oldState != -1 ) {
						if ( oldState == STATE_PLAYING )
							play();
						else
							broadcastTrackChange();
					}
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public String getCurrentFolderPath() throws RemoteException {
			lock.lock();
			try {
				return folderManager.getCurrentFolderPath();
			} finally {
				lock.unlock();
			}
		}

		// -1 when there is no folder manager or no current folder.
		@Override
		public long getCurrentFolderPid() throws RemoteException {
			lock.lock();
			try {
				if ( folderManager == null
						|| folderManager.getCurrentFolderInfo() == null )
					return -1L;
				else
					return folderManager.getCurrentFolderInfo()
							.getPid();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public FolderInfo getCurrentFolderInfo() throws RemoteException {
			lock.lock();
			try {
				return folderManager
						.getCurrentFolderInfo();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public List<TrackInfo> getCurrentFiles() throws RemoteException {
			lock.lock();
			try {
				return folderManager.getCurrentFiles();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public TrackInfo getTrackInfo() throws RemoteException {
			lock.lock();
			try {
				// While the alarm plays, clients get a synthetic TrackInfo with only the alarm
				// title.
				if ( playingAlarm ) {
					TrackInfo info = new TrackInfo();
					info.setAlbum( "" );
					info.setArtist( "" );
					info.setTitle( getString( R.string.alarmClock ) );
					return info;
				} else
					return state > STATE_NOFILE ? folderManager
							.getTrackInfo() : null;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public String getTrackPath() throws RemoteException {
			lock.lock();
			try {
				return state > STATE_NOFILE ? folderManager
						.getTrackPath() : null;
			} finally {
				lock.unlock();
			}
		}

		// The value is a file path, an "<id>.int" marker or null, as set in updateCurrentFile.
		@Override
		public String getTrackCover() throws RemoteException {
			lock.lock();
			try {
				return state > STATE_NOFILE ? currCoverFile : null;
			} finally {
				lock.unlock();
			}
		}

		// Also called from the runnable that updateCurrentFile posts.
		@Override
		public synchronized TrackInfo getNextTrackInfo() throws RemoteException {
			lock.lock();
			try {
				return state > STATE_NOFILE ? folderManager
						.getNextTrackInfo() : null;
			} finally {
				lock.unlock();
			}
		}

		// updateCurrentFile reloads only if FolderManager's current track path changed.
		@Override
		public void setNextTrack( long folderPid, int trackIndex )
				throws RemoteException {
			lock.lock();
			try {
				folderManager.setNextTrack( folderPid, trackIndex );
				updateCurrentFile( true );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void gotoNextFolder() throws RemoteException {
			lock.lock();
			try {
				// Ignored unless initialized and a track is selected.
				if ( !isInitialized || state < STATE_STOPPED )
					return;
				int oldState = stopOldTrack();
				boolean ok = folderManager.gotoNextFolder( false );
				updateCurrentFile( false );
				// The track is stopped in every case; playing resumes only when the move succeeded
				// and the old track was playing.
				if ( !ok || oldState != STATE_PLAYING ) {
					broadcastTrackChange();
				} else {
					play();
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void gotoPrevFolder() throws RemoteException {
			lock.lock();
			try {
				if ( !isInitialized || state < STATE_STOPPED )
					return;
				int oldState = stopOldTrack();
				boolean ok = folderManager.gotoPrevFolder( false );
				updateCurrentFile( false );
				if ( !ok || oldState != STATE_PLAYING ) {
					broadcastTrackChange();
				} else {
					play();
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		// mode 2 always plays, -1 plays only if the old track was playing, and any other value
		// (such as 1) leaves the new track stopped; gotoTrack, gotoFile and gotoBookmark use the
		// same rule.
		@Override
		public void gotoFolder( long pid, int mode ) throws RemoteException {
			lock.lock();
			try {
				if ( !isInitialized )
					return;
				int oldState = stopOldTrack();
				folderManager.gotoFolder( pid );
				updateCurrentFile( false );
				if ( mode == 2 || mode == -1 && oldState == STATE_PLAYING ) {
					play();
				} else {
					broadcastTrackChange();
				}
			} finally {
				lock.unlock();
			}
		}

		// A paused track is stopped too; only a playing one is resumed on the new track.
		@Override
		public void gotoNextTrack() throws RemoteException {
			lock.lock();
			try {
				if ( !isInitialized || state < STATE_STOPPED )
					return;
				int oldState = stopOldTrack();
				folderManager.gotoNextTrack();

				updateCurrentFile( false );
				if ( oldState != STATE_PLAYING ) {
					broadcastTrackChange();
				} else {
					play();
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void gotoPrevTrack() throws RemoteException {
			lock.lock();
			try {
				if ( !isInitialized || state < STATE_STOPPED )
					return;
				int oldState = stopOldTrack();
				folderManager.gotoPrevTrack();

				updateCurrentFile( false );
				if ( oldState != STATE_PLAYING ) {
					broadcastTrackChange();
				} else {
					play();
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void gotoTrack( long folder, int index, int mode )
				throws RemoteException {
			lock.lock();
			try {
				// Ignored while no track is selected or the folder manager is gone.
				if ( state <= STATE_NOFILE || folderManager == null )
					return;
				int oldState = stopOldTrack();
				// The folder changes only when the pid differs from the current one.
				if ( folder != folderManager.getCurrentFolderInfo()
						.getPid() )
					folderManager.gotoFolder( folder );
				folderManager.gotoTrack( index );
				updateCurrentFile( false );
				if ( mode == 2 || mode == -1 && oldState == STATE_PLAYING ) {
					play();
				} else {
					broadcastTrackChange();
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		/*
		 * Opens the file with the given absolute path. Puts the
		 * file on the playlist if its folder is unknown.
		 */
		@Override
		public void gotoFile( String filename, int mode )
				throws RemoteException {
			// Only with a selected track is the file opened now; otherwise it is stored in
			// invokedFile for the next scan.
			lock.lock();
			try {
				if ( state > STATE_NOFILE ) {
					// split filename
					int extDot = filename.lastIndexOf( '.' );
					int posSlash = filename.lastIndexOf( '/' );
					// The path must have a '/' before its last '.': "/a/b.mp3" passes, "/a.b/c" is
					// rejected because its last '.' comes before the last '/'.
					if ( extDot == -1 || posSlash == -1
							|| posSlash >= extDot ) {
						// cancel if no dir or file path
						return;
					}

					// The extension is lowercased before the lookup, so ".MP3" matches ".mp3".
					String ext = filename.substring( extDot ).toLowerCase();
					if ( FolderManager.supportedExtensions.contains(ext) ) {
						int oldState = stopOldTrack();
						String folder = filename.substring( 0, posSlash );
						String file = filename.substring( posSlash + 1 );
						long folderPid = -1;
						List<TrackInfo> files = folderManager
								.getFilesOfPlaylist();
						// A file already in the playlist opens in the playlist rather than in its
						// folder.
						for ( TrackInfo plFile : files ) {
							if ( plFile.getFile().equals( filename ) ) {
								folderPid = FolderManager.FOLDER_PID_PLAYLIST;
								break;
							}
						}

						if ( folderPid == -1 && state > STATE_NOFILE )
							folderPid = folderManager.findFolder( folder );
						// A file from an unknown folder is added to the playlist and opened there.
						if ( folderPid == -1 ) {
							// folder nicht in Datenbank
							// auf Wiedergabeliste hinzufügen
							List<String> list = new ArrayList<String>();
							list.add( filename );
							folderManager.addFilesToPlaylist( list );
							if ( folderManager
									.getFilesOfPlaylist().size() > 0 ) {
								folderPid = FolderManager.FOLDER_PID_PLAYLIST;
							}
						}
						if ( folderPid != -1 ) {
							folderManager.gotoFolder( folderPid );
							List<TrackInfo> filesInFolder = folderManager
									.getCurrentFiles();
							// Folder entries match the bare name and playlist entries the full
							// path, both ignoring case; with no match the folder's current track
							// stays selected.
							for ( int i = 0; i < filesInFolder.size(); i++ ) {
								// nicht mit equals, da Gross-/Kleinschreibung egal!!!
								if ( folderPid != FolderManager.FOLDER_PID_PLAYLIST
										&& filesInFolder.get( i ).getFile()
												.equalsIgnoreCase( file )
										|| folderPid == FolderManager.FOLDER_PID_PLAYLIST
										&& filesInFolder.get( i ).getFile()
												.equalsIgnoreCase( filename ) ) {
									folderManager.gotoTrack( i );
									break;
								}
							}

							updateCurrentFile( false );
							if ( mode == 2 || mode == -1
									&& oldState == STATE_PLAYING ) {
								play();
							} else {
								broadcastTrackChange();
							}
						} else {
							broadcastTrackChange();
						}
					} else if ( ext.equals( ".m3u" ) || ext.equals( ".m3u8" ) ) {
						// playlist importieren
						int oldState = stopOldTrack();
						// An M3U or M3U8 file is loaded as the playlist; the playlist folder opens
						// only when it is not empty.
						folderManager.loadPlaylist( filename,
								PlaylistHelper.getRootFolders( PlaybackService.this ) );
						if ( folderManager
								.getFilesOfPlaylist().size() > 0 ) {
							folderManager.gotoFolder( FolderManager.FOLDER_PID_PLAYLIST );
							if ( mode == 2 || mode == -1
									&& oldState == STATE_PLAYING ) {
								play();
							} else {
								broadcastTrackChange();
							}
						} else {
							broadcastTrackChange();
						}
					}
				} else {
					// Any other extension falls through without stopping or broadcasting.
					invokedFile = filename;
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		// Stops a playing or paused track before another one is selected and returns the state it
		// had, so callers can resume playback. In any other state it only returns the state.
		private int stopOldTrack() {
			int oldState = state;
			if ( state == STATE_PLAYING || state == STATE_PAUSED ) {
				// bei anderem Lied stoppen
				sleepTrackFinish = false;
				// The stop-after-track flags are cleared; a scheduled sleep time itself stays set.
				sleepLastTrack = false;
				oldState = state;
				state = STATE_STOPPED;
				Log.d( "MortPlayer Audio Books", "stopped old track" );
				if ( oldState == STATE_PAUSED )
					handler.removeCallbacks( stopPauseRunnable );
				try {
					// Uses the position field as last stored by getCurrentPosition, pause or seek,
					// not a fresh player reading.
					folderManager.updateAutoBookmark( currFile, position,
							currTrackLength );
					folderManager.createHistoryBookmark( currFile,
							"leftToOtherTrack", position, currTrackLength );
					mp.stop();
				} catch ( IllegalStateException e ) {
					Log.d( getString( R.string.app_name ),
							"error stopping playback", e );
				}
				if ( audioFocusHelper != null )
					audioFocusHelper.abortFocusPause();

				// The player is reset so that the next updateCurrentFile or playInternal can set a
				// new data source.
				EffectsWrapper.getInstance().resetMediaPlayer( PlaybackService.this, mp );
			}
			return oldState;
		}

		// Same early return as getState: scanning is reported without waiting for the scan's lock.
		@Override
		public int getCurrentState() throws RemoteException {
			if ( state == STATE_SERVICE_INITIALIZING )
				return STATE_SERVICE_INITIALIZING;
			else {
				lock.lock();
				try {
					return state;
				} finally {
					lock.unlock();
				}
			}
		}

		@Override
		public int getCurrentPosition() throws RemoteException {
			lock.lock();
			try {
				// Refreshed from the player only while playing or paused; otherwise the stored
				// value is returned, e.g. the rewound bookmark position of a stopped track.
				if ( state == STATE_PLAYING || state == STATE_PAUSED ) {
					try {
						position = mp.getCurrentPosition();
					} catch ( IllegalStateException e ) {
					}
				}
				return position;
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		// play records a "play" history entry and a new lastStartPos; playAfterOtherFocus does
		// neither.
		@Override
		public void play() throws RemoteException {
			playInternal( false );
		}

		@Override
		public void playAfterOtherFocus() throws RemoteException {
			playInternal( true );
		}

		// Starts the current track: from STATE_STOPPED the player is prepared again, from
		// STATE_PAUSED it is resumed, then it seeks to position and starts, arms the position
		// check, the bookmark loop and the wake locks. Any failure resets the player to stopped. A
		// broadcast is sent even when nothing changed.
		public void playInternal( boolean forOtherFocus )
				throws RemoteException {
			lock.lock();
			try {
				if ( currFile != null && mp != null) {
					// An invalid file only shows a toast with the file name in place of "XXX"; the
					// start is still attempted.
					if ( !validFile ) {
						Toast.makeText( PlaybackService.this,
								getString( R.string.invalidFile ).replace(
										"XXX",
										currFile.substring( currFile
												.lastIndexOf( '/' ) + 1 ) ),
								Toast.LENGTH_SHORT ).show();
					}

					// Any explicit play cancels the automatic resume after a call.
					callPause = false;

					if ( state != STATE_PLAYING ) {
						if ( currFile != null ) { // file found

							if ( !mp.isPlaying() ) {
								try {
									// A stopped player was reset by updateCurrentFile or
									// stopOldTrack, so it needs its data source and prepare again;
									// the stop-service alarm is cancelled because playback
									// resumes.
									if ( state == STATE_STOPPED ) {
										cancelStopServiceTimeout();
										folderManager.setStartFile();
										mp.setDataSource( currFile );
										mp.prepare();
									}
									// A paused player is still prepared; only the pause timeout
									// needs cancelling.
									if ( state == STATE_PAUSED )
										handler.removeCallbacks( stopPauseRunnable );

									// The player is started and paused at zero volume, so the seek
									// is issued on a player that has already started; full volume
									// is restored before the audible start.
									mp.setVolume( 0.0f, 0.0f );
									mp.start();
									mp.pause();
									mp.setVolume( 1.0f, 1.0f );
									mp.seekTo( position );

									mp.start();
									if ( audioFocusHelper != null )
										audioFocusHelper.abortFocusPause();

									// Position nach kurzer Zeit prüfen und
									// ggf. auf die gewünschte Position setzen
									adjustPosition = position;

									// The check runs 750 ms after the start with the position
									// requested here.
									handler.postDelayed(
											adjustPositionRunnable, 750 );

									state = STATE_PLAYING;
									Log.d( "MortPlayer Audio Books",
											"started playing" );

									// A start after regaining audio focus keeps the old
									// lastStartPos and adds no history entry.
									if ( !forOtherFocus ) {
										folderManager.createHistoryBookmark(
												currFile, "play", position,
												currTrackLength );
										lastStartPos = position;
									}

									// automatisches Lesezeichen regelmäßig
									// speichern
									handler.removeCallbacks(
											autoBookmarkRunnable );
									// The loop is removed first so exactly one copy is queued.
									handler.post( autoBookmarkRunnable );

									acquireWakeLock();
									registerScreenOff();

								} catch ( Exception e ) {
									// On any failure the player is reset and the state set to
									// stopped, so the next play prepares it from scratch.
									EffectsWrapper.getInstance().resetMediaPlayer( PlaybackService.this, mp );
									state = STATE_STOPPED;
									Log
											.e( "MortPlayer Audio Books",
													"error starting playback",
													e );
								}
							}
						}
					}
				}
				// Sent on every path, even when the track was already playing or no file exists.
				broadcastTrackChange();
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void pause() throws RemoteException {
			pauseInternal( false );
		}

		@Override
		public void pauseForOtherFocus() throws RemoteException {
			pauseInternal( true );
		}

		// Toggles: a playing track is paused, anything else goes to play. A pause stores the
		// position, writes the history entry (except on focus loss), saves the bookmark and
		// rewinds (no rewind on focus loss), stops the bookmark loop, releases the wake locks and
		// arms the pause timeout.
		public void pauseInternal( boolean forOtherFocus )
				throws RemoteException {
			lock.lock();
			try {
				if ( currFile != null ) {
					callPause = false;

					if ( state == STATE_PLAYING ) {
						handler.removeCallbacks(
								adjustPositionRunnable );
						mp.pause();
						if ( audioFocusHelper != null )
							audioFocusHelper.abortFocusPause();

						state = STATE_PAUSED;
						Log.d( "MortPlayer Audio Books", "paused" );

						// Read after the pause, so it is where the player actually stopped.
						position = mp.getCurrentPosition();
						if ( !forOtherFocus ) {
							folderManager.createHistoryBookmark( currFile,
									"pause", position, currTrackLength );
						}
						// forceSave is true, and rewinding is skipped on focus loss so a short
						// interruption does not move the listener back.
						autoBookmarkAndRewind( true, !forOtherFocus );

						lastStartPos = position;
						seekPos = -1;

						handler.removeCallbacks( autoBookmarkRunnable );
						releaseWakeLock();

						broadcastTrackChange();
						broadcastOpenWatch();

						// pauseTimeout is in seconds (default 1800, i.e. 30 minutes). 0 stops as
						// soon as the lock is released, and a negative value never stops the
						// paused track.
						int timeout = Integer.parseInt( MainPreferences
								.getSharedPreferences( PlaybackService.this )
								.getString(
										"pauseTimeout",
										"1800" ) ) * 1000;
						if ( timeout > 0 ) {
							handler.postDelayed( stopPauseRunnable, timeout );
						} else if ( timeout == 0 ) {
							// do immediate stop to free resources
							handler.post( stopPauseRunnable );
						}
					} else {
						play();
					}
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		/**
		 * bookmark, if necessary, and stop playback
		 */
		@Override
		public void stop() throws RemoteException {
			// Acts only on a playing or paused track; the state becomes STATE_STOPPED, or
			// STATE_NOFILE when no folders exist. A paused player is not playing, so its bookmark
			// is the one pause already wrote. With no visible activity the service stop alarm is
			// armed afterwards.
			lock.lock();
			try {
				if ( state == STATE_PLAYING || state == STATE_PAUSED ) {
					callPause = false;
					sleepTrackFinish = false;
					sleepLastTrack = false;
					playingAlarm = false;

					// The state changes before the player stops, so callbacks that run meanwhile
					// already see the stopped state.
					if ( folderManager.getFolderCount() > 0 )
						state = STATE_STOPPED;
					else
						state = STATE_NOFILE;
					handler.removeCallbacks( adjustPositionRunnable );
					handler.removeCallbacks( stopPauseRunnable );
					// Only a player that is really playing gives a meaningful position for the
					// history entry and the bookmark.
					if ( mp.isPlaying() ) {
						try {
							position = mp.getCurrentPosition();
							folderManager.createHistoryBookmark( currFile,
									"stop", position, currTrackLength );
							autoBookmarkAndRewind( true, true );
							lastStartPos = position;
							seekPos = -1;
							mp.stop();
						} catch ( IllegalStateException e ) {
							Log
									.e( "MortPlayer Audio Books",
											"Error in stop()", e );
						}
					}
					// The alarm ends here too, since playingAlarm was cleared above.
					if ( audioFocusHelper != null )
						audioFocusHelper.abortFocusPause();

					EffectsWrapper.getInstance().resetMediaPlayer( PlaybackService.this, mp );
					handler.removeCallbacks( autoBookmarkRunnable );
					releaseWakeLock();
					unregisterScreenOff();

					broadcastTrackChange();

					// With an activity visible the service stays up without a timer.
					if ( visibleActivities == 0 )
						setStopServiceTimout();
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void seek( int position ) throws RemoteException {
			lock.lock();
			try {
				// Allowed whenever a track may be selected: while stopped it only stores the
				// position that the next play seeks to.
				if ( state != STATE_NOFILE ) {
					// Before jumping, the current spot is bookmarked if playback has moved far
					// enough past lastStartPos, so listening before the seek is not lost.
					int currPos = mBinder.getCurrentPosition();
					if ( ( currPos > lastStartPos
							+ ( autoBookmarkDifference * 1000 ) ) ) {
						folderManager.updateAutoBookmark( currFile, currPos,
								currTrackLength );
					}
					// Setting seekPos equal to lastStartPos marks a pending seek for
					// autoBookmarkRunnable's history entries.
					PlaybackService.this.position = position;
					lastStartPos = position;
					seekPos = position;

					// Only a prepared player (playing or paused) is moved now; the bookmark loop
					// restarts from the new spot.
					if ( state == STATE_PLAYING || state == STATE_PAUSED ) {
						try {
							mp.seekTo( position );
							handler.removeCallbacks( autoBookmarkRunnable );
							handler.post( autoBookmarkRunnable );
						} catch ( IllegalStateException e ) {
						}
					}
					broadcastTrackChange();
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		// 0 while nothing is selected; otherwise the duration read in updateCurrentFile.
		@Override
		public int getTrackLength() throws RemoteException {
			lock.lock();
			try {
				return state == STATE_NOFILE ? 0 : currTrackLength;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void setRepeatMode( int mode ) throws RemoteException {
			lock.lock();
			try {
				if ( !isInitialized )
					initialize();
				// The int is matched against the enum ordinals; a value with no match changes
				// nothing and sends no broadcast. setShuffleMode and setPlayMode follow the same
				// scheme.
				for ( RepeatMode rm : RepeatMode.values() ) {
					if ( rm.ordinal() == mode ) {
						folderManager.setRepeatMode( rm );
						// No broadcast while the service is stopped, since there are no listeners
						// to inform.
						if ( state != STATE_SERVICE_STOPPED )
							broadcastTrackChange();
						break;
					}
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void setShuffleMode( int mode ) throws RemoteException {
			lock.lock();
			try {
				if ( !isInitialized )
					initialize();
				for ( ShuffleMode sm : ShuffleMode.values() ) {
					if ( sm.ordinal() == mode ) {
						folderManager.setShuffleMode( sm );
						if ( state != STATE_SERVICE_STOPPED )
							broadcastTrackChange();
						break;
					}
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void setPlayMode( int mode ) throws RemoteException {
			lock.lock();
			try {
				if ( !isInitialized )
					initialize();
				for ( PlayMode pm : PlayMode.values() ) {
					if ( pm.ordinal() == mode ) {
						folderManager.setPlayMode( pm );
						if ( state != STATE_SERVICE_STOPPED )
							broadcastTrackChange();
						break;
					}
				}
			} catch ( Error e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} catch ( RuntimeException e ) {
				ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
				throw e;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public int getRepeatMode() throws RemoteException {
			lock.lock();
			try {
				return folderManager.getRepeatMode().ordinal();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public int getShuffleMode() throws RemoteException {
			lock.lock();
			try {
				return folderManager.getShuffleMode().ordinal();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public int getPlayMode() throws RemoteException {
			lock.lock();
			try {
				return folderManager.getPlayMode().ordinal();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public long getLastUpdateTime() throws RemoteException {
			lock.lock();
			try {
				return folderManager.getLastUpdateTime();
			} finally {
				lock.unlock();
			}
		}

		// Converts an absolute wall-clock time in ms into a delay from now. A time already past
		// gives a negative delay, so only the sleep runnable is posted and it runs as soon as
		// possible.
		@Override
		public void setSleepTimer( long time, boolean trackFinish )
				throws RemoteException {
			lock.lock();
			try {
				if ( !isInitialized )
					initialize();

				cancelSleepTimer();
				// Computed after cancelSleepTimer, which also resets the stop-after-track flags.
				long offset = time - System.currentTimeMillis();

				setSleepTimespan( offset, trackFinish );
			} finally {
				lock.unlock();
			}
		}

		// Posts the sleep runnables for a delay in ms: the minute warning only for delays over
		// 60000, the ten-second warning only over 10000. Example: 90000 gives warnings at 30000
		// and 80000 and the stop at 90000.
		public void setSleepTimespan( long offset, boolean trackFinish )
				throws RemoteException {
			lock.lock();
			try {
				if ( !isInitialized )
					initialize();

				cancelSleepTimer();
				Log.d( "MortPlayer Audio Books", "Set sleep timer in "
						+ offset + " ms" );

				if ( offset > 60000 ) // mehr als 1 Minute
					handler.postDelayed( onSleepWarnMinuteRunnable, offset
							- 60000 );
				if ( offset > 10000 ) // mehr als 10 Sekunden
					handler.postDelayed( onSleepWarn10SecondsRunnable, offset
							- 10000 );
				handler.postDelayed( onSleepRunnable, offset );

				// Stored as an absolute wall-clock time; getSleepTimer returns it and -1 means no
				// timer.
				sleepTime = System.currentTimeMillis() + offset;
				sleepTrackFinish = trackFinish;
				sleepLastTrack = false;
				broadcastTrackChange();

				// The timer start is recorded in the history only for a playing track.
				if ( state == STATE_PLAYING )
					folderManager.createHistoryBookmark( currFile,
							"sleepTimerStart", mBinder.getCurrentPosition(),
							currTrackLength );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void cancelSleepTimer() throws RemoteException {
			lock.lock();
			try {
				// The runnables are removed only when a timer was set; the flags are reset and a
				// broadcast is sent in every case.
				if ( sleepTime != -1 ) {
					Log.d( "MortPlayer Audio Books", "Cancel sleep timer" );
					handler.removeCallbacks( onSleepWarnMinuteRunnable );
					handler.removeCallbacks( onSleepWarn10SecondsRunnable );
					handler.removeCallbacks( onSleepRunnable );
				}
				sleepTime = -1;
				sleepTrackFinish = false;
				sleepLastTrack = false;
				broadcastTrackChange();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public long getSleepTimer() throws RemoteException {
			lock.lock();
			try {
				return sleepTime;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public boolean getSleepTimerTrackFinish() throws RemoteException {
			lock.lock();
			try {
				return sleepTrackFinish;
			} finally {
				lock.unlock();
			}
		}

		// Applies a changed wake-lock or keyguard preference: the old screen lock is released, a
		// keyguard lock is re-enabled if playback holds the partial lock, the screen lock is
		// rebuilt, and while playing the new one is acquired and the keyguard disabled again if
		// configured.
		@Override
		public void updateWakelock() {
			lock.lock();
			try {
				if ( !isInitialized )
					initialize();
				try {
					
					if ( standbyWakeLock != null
							&& standbyWakeLock.isHeld() )
						standbyWakeLock.release();

					if ( keyguardLock != null
							&& partialWakeLock.isHeld() ) {
						Log.i( "MP", "reenable keyguard" );
						keyguardLock.reenableKeyguard();
						keyguardLock = null;
					}
					createWakelock();
					// A held partial lock means playback is running, so the new screen lock and
					// keyguard setting take effect at once; otherwise acquireWakeLock applies them
					// at the next start.
					if ( partialWakeLock != null && partialWakeLock.isHeld() ) {
						if ( standbyWakeLock != null )
							standbyWakeLock.acquire();

						if ( MainPreferences
								.getSharedPreferences( PlaybackService.this ).getBoolean(
										"disableKeyguard", false ) ) {
							try {
								Log.i( "MP", "disable keyguard" );
								KeyguardManager keyguardManager = (KeyguardManager) getSystemService(
										KEYGUARD_SERVICE );
								keyguardLock = keyguardManager
										.newKeyguardLock(
												"keyguard" );
								keyguardLock.disableKeyguard();
							} catch ( Exception e ) {
								Log.e( "MortPlayer Audio Books",
										"unable to get keyguard lock", e );
							}
						}
					}
				} catch ( Error e ) {
					ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
					throw e;
				} catch ( RuntimeException e ) {
					ReportExceptionHandler.writeServiceTrace( PlaybackService.this, e );
					throw e;
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public Map searchFile( long mainFolder, int searchType,
				String searchString ) throws RemoteException {
			lock.lock();
			try {
				return folderManager.searchFile(
						mainFolder, searchType, searchString );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void setSortMode( int mode ) throws RemoteException {
			lock.lock();
			try {
				if ( !isInitialized )
					initialize();

				// updateCurrentFile reloads only if the sort changed FolderManager's current track
				// path.
				folderManager.setSorting( mode );
				if ( state != STATE_SERVICE_STOPPED )
					updateCurrentFile( true );
			} finally {
				lock.unlock();
			}
		}

		// No lock here; the outer cleanup takes it itself.
		@Override
		public void cleanup() throws RemoteException {
			Log.d( "MortPlayer Audio Books", "cleanup invoked by app" );
			PlaybackService.this.cleanup();
		}

		@Override
		public void clearSelectedFolders() throws RemoteException {
			lock.lock();
			try {
				folderManager.clearSelectedFolders();
			} finally {
				lock.unlock();
			}

		}

		// After a selection change playback moves to the first selected folder when the current
		// folder is no longer selected.
		@Override
		public void selectFolderWithChildren( long folderPid )
				throws RemoteException {
			lock.lock();
			try {
				folderManager.selectFolderWithChildren( folderPid );
				gotoFirstSelectedFolder();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void deselectFolderWithChildren( long folderPid )
				throws RemoteException {
			lock.lock();
			try {
				folderManager.deselectFolderWithChildren( folderPid );
				gotoFirstSelectedFolder();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void deselectFolder( long folderPid )
				throws RemoteException {
			lock.lock();
			try {
				folderManager.deselectFolder( folderPid );
				gotoFirstSelectedFolder();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void selectFolder( long folderPid )
				throws RemoteException {
			lock.lock();
			try {
				folderManager.selectFolder( folderPid );
				gotoFirstSelectedFolder();
			} finally {
				lock.unlock();
			}
		}

		// Acts only when something is selected and the current folder is not part of it; it then
		// opens the first selected pid and resumes only if the old track was playing.
		private void gotoFirstSelectedFolder() throws RemoteException {
			if ( folderManager.getSelectedFolderPids( false ).size() > 0
					&& !folderManager
							.getSelectedFolderPids( false ).contains(
									this.getCurrentFolderInfo().getPid() ) ) {
				long pid = folderManager
						.getSelectedFolderPids( false ).get( 0 );
				int oldState = stopOldTrack();
				folderManager.gotoFolder( pid );
				updateCurrentFile( false );
				if ( oldState == STATE_PLAYING ) {
					play();
				} else {
					broadcastTrackChange();
				}
			}
		}

		// true and false are passed to the same getSelectedFolders method for the two variants.
		@Override
		public List<FolderInfo> getSelectedFolders()
				throws RemoteException {
			lock.lock();
			try {
				return folderManager.getSelectedFolders( true );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public List<FolderInfo> getSelectedFoldersPidOnly()
				throws RemoteException {
			lock.lock();
			try {
				return folderManager.getSelectedFolders( false );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void abortInit() throws RemoteException {
			lock.lock();
			try {
				folderManager.abortInit();
			} finally {
				lock.unlock();
			}
		}

		// Reads the tags synchronously under the lock, then calls the one-shot callback through a
		// temporary list, as broadcastOnFolderLoadFinished does.
		@Override
		public void readTagsOfTracks( long folderPid, List<TrackInfo> files,
				IOnTagReadFinished callback ) throws RemoteException {
			lock.lock();
			try {
				folderManager.readTagsOfFiles( folderPid, files );
				if ( callback != null ) {
					RemoteCallbackList<IOnTagReadFinished> onTagReadFinishedCallbacks = new RemoteCallbackList<IOnTagReadFinished>();
					onTagReadFinishedCallbacks.register( callback );
					int cbCount = onTagReadFinishedCallbacks.beginBroadcast();
					for ( int i = 0; i < cbCount; i++ ) {
						try {
							onTagReadFinishedCallbacks.getBroadcastItem( i )
									.onTagReadFinished();
						} catch ( RemoteException e ) {
							Log.e( "MortPlayer Audio Books",
									"Error during track change broadcast", e );
						}
					}
					onTagReadFinishedCallbacks.finishBroadcast();
					onTagReadFinishedCallbacks.unregister( callback );
				}
			} finally {
				lock.unlock();
			}
		}

		// Takes no lock; initialize creates the folder manager it reads from.
		@Override
		public List<AlarmClockInfo> getAlarmClockInfos()
				throws RemoteException {
			if ( !isInitialized )
				initialize();
			return folderManager.getAlarmClockInfos();
		}

		@Override
		public void scheduleNextAlarm() throws RemoteException {
			boolean usesTemporaryFolderManager = false;
			// Without initialization a temporary FolderManager is put in the field just for this
			// call and closed and nulled at the end.
			if ( !isInitialized ) {
				folderManager = new FolderManager( PlaybackService.this );
				usesTemporaryFolderManager = true;
			}

			long alarmTime = folderManager.getNextAlarm();
			AlarmManager am = (AlarmManager) getSystemService( ALARM_SERVICE );
			// The previous alarm is always cancelled; -1 means no alarm is due and none is set.
			// RTC_WAKEUP wakes the device at that wall-clock time.
			am.cancel( alarmPendingIntent );
			if ( alarmTime != -1 )
				am.set( AlarmManager.RTC_WAKEUP, alarmTime,
						alarmPendingIntent );
			// Before initialize the callback list is null, so this broadcast returns at once.
			broadcastTrackChange();
			if ( usesTemporaryFolderManager ) {
				folderManager.close();
				folderManager = null;
			}
		}

		@Override
		public long getNextAlarm() throws RemoteException {
			return folderManager.getNextAlarm();
		}

		@Override
		public void setAlarmClockInfo( AlarmClockInfo info )
				throws RemoteException {
			folderManager.setAlarmClockInfo( info );
		}

		// Replaces the pending alarm with one alarmSnoozeTime seconds from now (default 300).
		@Override
		public void snooze() throws RemoteException {
			AlarmManager am = (AlarmManager) getSystemService( ALARM_SERVICE );
			am.cancel( alarmPendingIntent );
			long timeout = Integer
					.parseInt( MainPreferences
							.getSharedPreferences( PlaybackService.this )
							.getString( "alarmSnoozeTime", "300" ) );
			Time currTime = new Time();
			currTime.setToNow();
			currTime.second += timeout;
			// normalize carries the added seconds into minutes and hours: 14:58:30 plus 300
			// seconds gives 15:03:30.
			currTime.normalize( false );
			am.set( AlarmManager.RTC_WAKEUP, currTime.toMillis( false ),
					alarmPendingIntent );
		}

		// Plays the device's default alarm sound in a loop in place of the current track; when no
		// default exists a fixed path is used. Failure leaves STATE_NOFILE with a reset player;
		// only stop clears playingAlarm.
		@Override
		public void playDefaultAlarm() throws RemoteException {
			Uri alert = RingtoneManager
					.getDefaultUri( RingtoneManager.TYPE_ALARM );
			if ( alert == null ) {
				alert = new Uri.Builder().encodedPath(
						"/mnt/sdcard/01sepiaparadies.mp3" ).build();
			}
			lock.lock();
			try {
				// A playing or paused track is bookmarked and its player reset first.
				stopOldTrack();
				mp.setDataSource( PlaybackService.this, alert );
				mp.setLooping( true );
				mp.prepare();
				mp.start();
				state = STATE_PLAYING;
				playingAlarm = true;
				// currFile holds the sound's path, and updateCurrentFile, seeing playingAlarm,
				// only reads the duration and broadcasts.
				currFile = alert.getPath();
				updateCurrentFile( true );
			} catch ( Exception e ) {
				state = STATE_NOFILE;
				EffectsWrapper.getInstance().resetMediaPlayer( PlaybackService.this, mp );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public boolean isEffectsSupported() throws RemoteException {
			return EffectsWrapper.getInstance().isSupported(
					PlaybackService.this );
		}

		@Override
		public List<BookmarkInfo> readBookmarks( String filter,
				String order ) throws RemoteException {
			lock.lock();
			try {
				return folderManager.readBookmarks( filter, order );
			} finally {
				lock.unlock();
			}

		}

		@Override
		public List<BookmarkInfo> readCurrentFileBookmarks(
				String filter, String order ) throws RemoteException {
			lock.lock();
			try {
				return folderManager.readBookmarksForTrack( currFile, filter, order );
			} finally {
				lock.unlock();
			}
		}

		// Reads history entries for currFile, with "type" as the second argument.
		@Override
		public List<BookmarkInfo> readHistoryBookmarks()
				throws RemoteException {
			lock.lock();
			try {
				return folderManager.readHistoryBookmarksForTrack(
						currFile, "type" );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public List<BookmarkInfo> readAutoBookmarksForUnfinished(
				String filter, String order ) throws RemoteException {
			lock.lock();
			try {
				return folderManager.readAutoBookmarksForUnfinished( filter, order );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void removeBookmark( long pid )
				throws RemoteException {
			lock.lock();
			try {
				folderManager.removeBookmark( pid );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void removeAllBookmarks( boolean user, boolean lastPos,
				boolean history ) throws RemoteException {
			lock.lock();
			try {
				folderManager.removeAllBookmarks( user, lastPos, history );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void removeFileBookmarks( String filename, boolean user,
				boolean lastPos, boolean history ) throws RemoteException {
			lock.lock();
			try {
				folderManager.removeFileBookmarks( filename,
						user, lastPos, history );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public int updateBookmark( long pid, String label,
				String filename, int position ) throws RemoteException {
			lock.lock();
			try {
				return folderManager.updateBookmark( pid, label, filename, position );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void gotoBookmark( String filename, int position, int mode )
				throws RemoteException {
			// Ignored when no track is selected; the lock is taken only after this check.
			if ( state != STATE_NOFILE ) {
				lock.lock();
				try {
					int oldState = stopOldTrack();
					boolean found = false;
					// The path is split at its last '/'; a filename without any '/' makes
					// substring throw.
					String path = filename.substring( 0, filename
							.lastIndexOf( '/' ) );
					String file = filename
							.substring( filename.lastIndexOf( '/' ) + 1 );
					long folderPid = folderManager
							.findFolder( path );
					if ( folderPid != -1 ) {
						folderManager.gotoFolder( folderPid );
						List<TrackInfo> files = folderManager
								.getCurrentFiles();
						for ( int i = 0; i < files.size(); i++ ) {
							// Names are compared case-sensitively here, unlike in gotoFile.
							if ( file.equals( files.get( i ).getFile() ) ) {
								found = true;
								folderManager.gotoTrack( i );
								break;
							}
						}
					}

					updateCurrentFile( false );
					if ( found ) {
						PlaybackService.this.position = position;
						// After stopOldTrack the state is no longer playing or paused, so the
						// stored position is normally what play seeks to.
						if ( state == STATE_PLAYING || state == STATE_PAUSED ) {
							mp.seekTo( position );
						}
					}
					// A missing bookmark file never plays; the old track stays stopped and a
					// broadcast reports it.
					if ( found
							&& ( mode == 2 || mode == -1
									&& oldState == STATE_PLAYING ) ) {
						play();
					} else {
						broadcastTrackChange();
					}
				} finally {
					lock.unlock();
				}
			}
		}

		@Override
		public void exportBookmarks( String filename )
				throws RemoteException {
			lock.lock();
			try {
				folderManager.exportBookmarks( filename );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void importBookmarks( String filename )
				throws RemoteException {
			lock.lock();
			try {
				folderManager.importBookmarks( filename );
			} finally {
				lock.unlock();
			}
		}

		// Besides the encodings, this re-reads the bookmark and cover preferences that initialize
		// loaded, so changed settings take effect without a restart.
		@Override
		public void updateEncodings() throws RemoteException {
			lock.lock();
			try {
				if ( folderManager != null )
					folderManager.updateEncodings( true );
				SharedPreferences prefs = MainPreferences
						.getSharedPreferences( getApplicationContext() );
				autoBookmarkDifference = Integer.valueOf( prefs.getString(
						"autoBookmarkDifference", "10" ) );
				autoBookmarkRewind = Integer.valueOf( prefs.getString(
						"autoBookmarkRewind", "10" ) );
				autoBookmarkRewindLastOnly = prefs.getBoolean(
						"autoBookmarkRewindLastOnly", false );
				coversFromParentFolders = prefs.getBoolean( "coverFromParent",
						false );
			} finally {
				lock.unlock();
			}
		}

		// updateCurrentFile loads a new track only if the new list changed the current path; a
		// broadcast goes out either way.
		@Override
		public void setFilesOfFolder( long pid, List<TrackInfo> tracks )
				throws RemoteException {
			lock.lock();
			try {
				if ( folderManager != null ) {
					folderManager.setFilesOfFolder( pid, tracks, true );
					updateCurrentFile( true );
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void sortFilesOfFolder( long pid, int sortMode,
				List<TrackInfo> tracks ) throws RemoteException {
			lock.lock();
			try {
				if ( folderManager != null )
					folderManager.sortFilesOfFolder( pid, sortMode, tracks );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void resetFilesOfFolder( long pid, List<TrackInfo> tracks )
				throws RemoteException {
			lock.lock();
			try {
				if( folderManager != null )
				folderManager.resetFilesOfFolder( pid, tracks );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void addTrackToPlaylist(FolderInfo folder, TrackInfo track)
				throws RemoteException {
			lock.lock();
			try {
				if ( folderManager != null )
					folderManager.addTrackToPlaylist( folder, track );
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void clearPlaylist() throws RemoteException {
			lock.lock();
			try {
				if ( folderManager != null
						&& folderManager
								.getCurrentFolderInfo() != null ) {
					int oldState = -1;
					// The current track is stopped only when it belongs to the playlist being
					// cleared, and then another track is loaded and broadcast.
					if ( folderManager
							.getCurrentFolderInfo().getPid() == FolderManager.FOLDER_PID_PLAYLIST )
						oldState = stopOldTrack();
					folderManager.clearPlaylist();
					if ( oldState != -1 ) {
						updateCurrentFile( true );
						broadcastTrackChange();
					}
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public List<TrackInfo> getFilesOfPlaylist()
				throws RemoteException {
			lock.lock();
			try {
				if ( folderManager == null )
					return null;
				else
					return folderManager.getFilesOfPlaylist();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void removeFromPlaylist( int index )
				throws RemoteException {
			lock.lock();
			try {
				if ( folderManager != null ) {
					boolean update = folderManager
							.removeFromPlaylist( index, true );
					// When FolderManager reports that the current track changed, the old one is
					// stopped and the new one loaded; playback resumes only when it was playing
					// and the current folder is still the playlist.
					if ( update ) {
						int oldState = stopOldTrack();
						updateCurrentFile( true );
						if ( oldState != -1 ) {
							updateCurrentFile( true );
							if ( oldState == STATE_PLAYING
									&& folderManager
											.getCurrentFolderInfo() != null
									&& folderManager
											.getCurrentFolderInfo().getPid() == FolderManager.FOLDER_PID_PLAYLIST )
								play();
							else
								broadcastTrackChange();
						}
					} else {
						broadcastTrackChange();
					}
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void savePlaylist( String filename, int pathType )
				throws RemoteException {
			lock.lock();
			try {
				if ( folderManager != null ) {
					folderManager.savePlaylist( filename, pathType );
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void loadPlaylist( String filename, List<String> rootFolders )
				throws RemoteException {
			lock.lock();
			try {
				if ( folderManager != null ) {
					folderManager.loadPlaylist( filename, rootFolders );
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public List<String> getPlaylistFiles() throws RemoteException {
			lock.lock();
			try {
				if ( folderManager != null ) {
					return folderManager.getPlaylistFiles();
				}
			} finally {
				lock.unlock();
			}
			return new ArrayList<String>();
		}

		// Checks whether the library is installed on every call.
		@Override
		public boolean isPrestoAvailable() throws RemoteException {
			return MediaPlayer.isPrestoLibraryInstalled( PlaybackService.this );
		}

		@Override
		public boolean isPrestoEnabled() throws RemoteException {
			boolean result;
			if ( !this.isPrestoAvailable() ) {
				result = false;
			} else {
				SharedPreferences prefs = MainPreferences
						.getSharedPreferences( getApplicationContext() );
				result = prefs.getBoolean( "prestoEnabled", true );
			}
			return result;
		}

		// Rebuilds the player only when the preference really changes: the position is saved, the
		// effects session closed, the player released and replaced, and the effects session and
		// completion listener attached to the new one.
		@Override
		public void setPrestoEnabled( boolean enabled ) throws RemoteException {
			SharedPreferences prefs = MainPreferences
					.getSharedPreferences( getApplicationContext() );
			boolean wasEnabled = prefs.getBoolean( "prestoEnabled", true );
			if ( wasEnabled != enabled ) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean( "prestoEnabled", enabled );
				edit.commit();
				lock.lock();
				try {
					if ( mp != null ) {
						// Read before release, since the new player starts at its beginning.
						int pos = mp.getCurrentPosition();
						EffectsWrapper.getInstance().closeEffectsSession( PlaybackService.this, mp );
						mp.release();
						mp = new MediaPlayer( PlaybackService.this, enabled );
						EffectsWrapper.getInstance().openEffectsSession( PlaybackService.this, mp );
						// The new player has no completion listener until this call.
						mp.setOnCompletionListener( new OnCompletionListener() );
						// Only a playing or paused track holds a prepared player. A stopped one is
						// prepared again by play().
						if ( currFile != null
								&& ( state == STATE_PLAYING || state == STATE_PAUSED ) ) {
							try {
								mp.setDataSource( currFile );
								mp.prepare();
								mp.seekTo( pos );
								if ( state == STATE_PLAYING )
									mp.start();
							} catch ( Exception e ) {
							}
						}
					}
				} finally {
					lock.unlock();
				}
			}
		}
	};
}
