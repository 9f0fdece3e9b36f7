/*
 * Shows and controls the main screen of an audio book player that does its playback in a separate
 * bound service. onStart starts and binds the service, and the connection callback posts
 * initializeRunnable. That runnable either asks the service to read the main folder, then polls
 * updateReadFolderRunnable until finalizeInitialization, or refreshes the views at once when the
 * service already has the folder loaded. The service reports track changes through a remote
 * callback that posts updateTrackInfos on the main handler, so views are only touched on the UI
 * thread. Shared preferences choose theme, layout, button images, background, gestures and menu
 * contents, and migrateOldPreferences rewrites old keys before any of them are read.
 */
package de.belsatix.audiobookplayer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.belsatix.Animations;
import de.belsatix.BitmapUtil;
import de.belsatix.LongPressImageButton;
import de.belsatix.ReportExceptionHandler;
import de.belsatix.audiobookplayer.playback.EffectsWrapper;
import de.belsatix.audiobookplayer.playback.FolderManager;
import de.belsatix.audiobookplayer.playback.IPlaybackService;
import de.belsatix.audiobookplayer.playback.Id3TagReader;
import de.belsatix.audiobookplayer.playback.PlaybackConnection;
import de.belsatix.audiobookplayer.playback.PlaybackService;
import de.belsatix.mortplayer.FolderInfo;
import de.belsatix.mortplayer.IOnTrackChanged;
import de.belsatix.mortplayer.RepeatMode;
import de.belsatix.mortplayer.ShuffleMode;
import de.belsatix.mortplayer.TrackInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Minimalistic, easy to use audio book player.
 */
public class MainPlayer extends Activity {
	/**
	 * Also serves as the log tag for every message here and as the tag of the alarm wake lock.
	 */
	public static final String APP_NAME = "MortPlayer Audio Books"; //$NON-NLS-1$
	
	private AlertDialog repeatSelDlg;
	
	// Activity requests
	protected static final int REQ_PREFS = 1;
	/**
	 * REQ_SETTIME and REQ_BOOKMARK results may arrive while the service is unbound;
	 * onActivityResult then parks them in delayedResult and delayedResultBundle.
	 */
	protected static final int REQ_FOLDERS = 2;
	protected static final int REQ_FILES = 3;
	protected static final int REQ_SETTIME = 4;
	protected static final int REQ_BOOKMARK = 5;
	protected static final int REQ_MAIN_FOLDER = 6;
	protected static final int REQ_EFFECTS = 7;
    
	// Own call backs
    protected Handler handler = new Handler();
	
	// Service related
    protected Intent playbackIntent = null;
	/**
	 * Remote handle to the playback service. It is null until onPlaybackConnected and again after
	 * onStop, exit or disconnect, so nearly every use checks it first.
	 */
	protected IPlaybackService iPlayback = null;
	/**
	 * True while this activity has told the service it is visible and has registered
	 * onTrackChanged. initializeRunnable and onPause change it inside a lock on the activity, so
	 * registration and removal each happen once per visible period.
	 */
	protected boolean activityIsVisible = false;
	/**
	 * Set when an alarm intent arrives before the service is ready; initializeRunnable or
	 * finalizeInitialization starts playback later and clears it.
	 */
	protected boolean alarm = false;
	
	/**
	 * Full wake lock taken when an alarm intent arrives so the screen turns on; releaseWakeLock
	 * drops it from onStop and from the stop button.
	 */
	protected PowerManager.WakeLock standbyWakeLock = null;
	
	/**
	 * Sort mode last sent to the service. updatePreferences compares the stored preference against
	 * it so the sort is only resent when it really changed.
	 */
	protected int trackSortMode = 0;
	/**
	 * Written as 1 or 2 by the next and previous buttons just before the service changes track.
	 * showNewCover and coverSwipeOutListener read it, and the listener resets it to 0 after the
	 * in-animation starts.
	 */
	protected int coverAnimation = 0;
	/**
	 * Cover path last passed to the view, compared in updateTrackInfos to decide whether a new
	 * image must be loaded. setDefaultCover and cleanDrawables reset it to null.
	 */
	protected String oldCover = null;
	/**
	 * Track path shown last; null makes the next updateTrackInfos treat the current track as a new
	 * file, which forces a cover refresh.
	 */
	protected String oldTrack = null;
	/**
	 * Cover chosen by updateTrackInfos and loaded by showNextCoverImage, either at once or after
	 * an out-animation ends.
	 */
	protected String nextCover = null;
	/**
	 * Folder id of the cover shown last; -1 means no folder has been shown yet, so the first cover
	 * never animates as a folder change.
	 */
	protected long oldFolderId = -1;
	/**
	 * File from a view intent that arrived before the service was bound; the init paths hand it to
	 * gotoFile and then clear it.
	 */
	protected String startFile = null;
	/**
	 * Set on every resume so initializeRunnable posts the startup dialogs once per resume; the
	 * runnable clears it right after deciding.
	 */
	protected boolean restarted = true;
	protected boolean coversFromParentFolders = false;

	/**
	 * Request code of an activity result that came in while unbound, replayed by
	 * initializeRunnable; -1 means nothing is waiting.
	 */
	protected int delayedResult = -1;
	protected Bundle delayedResultBundle = null;
	
	/**
	 * Cover animations built in findAndInitButtons; the out-animations share
	 * coverSwipeOutListener, which loads the next image and starts the matching in-animation.
	 */
	protected Animation swipeInFromRight;
    protected Animation swipeOutToLeft;
    protected Animation swipeInFromLeft;
    protected Animation swipeOutToRight;
    protected Animation fadeIn;
    protected Animation fadeOut;
    /**
     * These three are compared with fresh preference values in onResume to detect when initLayout
     * must rebuild the views.
     */
    protected String currentButtonImages;
    protected String currentLayout;
    protected String currentDockState;

    /**
     * Called when playback Service is connected (at bindService).
     */
    protected PlaybackConnection.OnPlaybackConnection onPlaybackConnected =
        new PlaybackConnection.OnPlaybackConnection() {

		// Runs when the bind completes. Init is posted rather than called so it runs on the main
		// handler after this callback has returned.
		public void onPlaybackConnected(IPlaybackService service) {
			Log.d(APP_NAME, "iPlayback connected"); //$NON-NLS-1$
			// keep service
			iPlayback = service;
			handler.post(initializeRunnable);
		}

		// A lost service ends an activity that is not already finishing; if it is finishing, only
		// the handle is cleared.
		public void onPlaybackDisconnected() {
			if(! isFinishing()){
				iPlayback = null;
				finish();
			} else {
				Log.d(APP_NAME, "Service disconnected, finishing"); //$NON-NLS-1$
				iPlayback =  null;
			}
		}
	};
	
	/**
	 * Initializes the activity with the playback service.
	 * This is posted after binding to the service and on resume.
	 */
	Runnable initializeRunnable = new Runnable(){
		// Does nothing while unbound; onPlaybackConnected and onResume post it again once a handle
		// exists. A RemoteException anywhere aborts the rest of the run silently.
		public void run(){
			if(iPlayback != null){
				Log.d(APP_NAME, "initialize"); //$NON-NLS-1$
				try{
					// save player and initialize activity
					SharedPreferences prefs = MainPreferences.getSharedPreferences(MainPlayer.this);
					// Registers for track callbacks only once even if this runnable is posted
					// repeatedly; onPause undoes it under the same lock.
					synchronized (MainPlayer.this) {
						if(!activityIsVisible){
							Log.d(APP_NAME, "add activity MainPlayer"); //$NON-NLS-1$
							iPlayback.setHasVisibleActivity(true);
							iPlayback.registerOnTrackChanged(onTrackChanged);
							activityIsVisible = true;
						}
					}
					
					// A null main folder means no folder has ever been chosen; the code below then
					// neither reads folders nor restores a track.
					String mainFolder = prefs.getString("main_folder", null); //$NON-NLS-1$
					// The dialogs are posted 50 ms later so they open after the current
					// initialization has finished its work on the main thread.
					if(restarted){
						Log.d(APP_NAME, "Post delayed dialogs"); //$NON-NLS-1$
						Runnable delayedDialogs = new Runnable(){
							public void run(){
								// Removes any other pending post of this same instance so the
								// dialogs cannot open twice.
								handler.removeCallbacks(this);
								Log.d(APP_NAME, "Delayed dialogs"); //$NON-NLS-1$

								SharedPreferences prefs = MainPreferences.getSharedPreferences(MainPlayer.this);
								String mainFolder = prefs.getString("main_folder", null); //$NON-NLS-1$
					
								// Start preferences if this is the first call
								if(mainFolder == null)
									showInitWizard();
								else {
									// The quick help is shown once, on the first start with a main
									// folder; later starts go to the changelog check instead.
									if (! prefs.getBoolean("quickHelpShown", false)){ //$NON-NLS-1$
										Log.d(APP_NAME, "show quick help (first start)"); //$NON-NLS-1$
										SharedPreferences.Editor edit = prefs.edit();
										edit.putBoolean("quickHelpShown", true); //$NON-NLS-1$
										edit.commit();
										QuickHelp qh = new QuickHelp(MainPlayer.this);
										qh.showQuickHelp(0);
									} else {
										// Check for a new version
										Log.d(APP_NAME, "show update information"); //$NON-NLS-1$
										// showUpdateInfo stores the installed version code and
										// shows the changelog only on an upgrade.
										showUpdateInfo();
									}
								}
                        
								// Error Report
								errorReport();
							}
						};
					
						// Error reporting runs inside the delayed runnable after the other
						// dialogs, so it is also checked only once per resume.
						handler.postDelayed(delayedDialogs,50);
					}
					// Cleared here, so posts that follow before the next onResume skip the startup
					// dialogs.
					restarted = false;
					
					// The preference is in seconds and the default of 86400 becomes 86400000 ms, a
					// day. A stored -2 becomes -2000, which turns off both the age check and the
					// remount check; other negative values turn off only the age check.
					long updateTimespan = Long.parseLong(prefs.getString("updateTimespan", "86400")); //$NON-NLS-1$ //$NON-NLS-2$
					updateTimespan *= 1000;
		            // A folder read is needed when the service is not initialized, has no playable
		            // file, or holds a root folder other than the configured main folder;
		            // otherwise the service-already-running branch below only refreshes the UI.
		            if(mainFolder != null && (iPlayback.isInitialized() == false || iPlayback.getCurrentState() == PlaybackService.STATE_NOFILE
		            		|| !iPlayback.getRootFolderInfo().getFullPath().equals(mainFolder))){
		            	// The service is already reading folders, for example because an earlier
		            	// activity instance asked it to, so the progress display is attached
		            	// instead of starting a second read.
		            	if(iPlayback.getCurrentState() == PlaybackService.STATE_SERVICE_INITIALIZING){
		            		// already reading, show progress
		                    prepareInitDisplay();

		                    // register callback for the running update
		                    handler.postDelayed(updateReadFolderRunnable, 50);
		            		// Returning here also skips the delayed-result switch, so a parked
		            		// time or bookmark result stays pending for a later run.
		            		return;
		            	}
		            	
	            		// Whether the service should also read tags, passed along to updateFolders
	            		// by the automatic update paths below.
	            		boolean readTags = prefs.getBoolean("readTagsOnUpdate", false); //$NON-NLS-1$
		            	// Without a file from an intent, the service is told to resume at the file
		            	// stored in recentFile, together with whether that file was in the
		            	// playlist.
		            	if(startFile == null){
		               		String recentFile = prefs.getString("recentFile", ""); //$NON-NLS-1$ //$NON-NLS-2$
		               		if(recentFile.length() > 0){
		               			boolean inPlaylist = prefs.getBoolean("recentInPlaylist", false); //$NON-NLS-1$
		               			iPlayback.setStartFile(recentFile, inPlaylist);
		               		}
		            	}
		            	// Every fresh read starts with repeat off, the play mode currently
		            	// selected in the spinner, and shuffle by folders only when that
		            	// preference is on.
		            	iPlayback.setRepeatMode(RepeatMode.OFF.ordinal());
		            	iPlayback.setPlayMode(playMode.getSelectedItemPosition());
		            	if(prefs.getBoolean("shuffleFolders", false)) //$NON-NLS-1$
		            		iPlayback.setShuffleMode(ShuffleMode.FOLDERS.ordinal());
		            	else 
		            		iPlayback.setShuffleMode(ShuffleMode.NONE.ordinal());
		            	// The sort mode preference is stored as a string, so it is parsed here and
		            	// remembered for updatePreferences.
		            	trackSortMode = Integer.parseInt(prefs.getString("trackSortMode", "0")); //$NON-NLS-1$ //$NON-NLS-2$
		            	iPlayback.setSortMode(trackSortMode);
		                // Changing the main folder while the service is already initialized
		                // discards the old folder data with UPDATE_CLEAR instead of verifying it.
		                if(iPlayback.isInitialized() && (iPlayback.getRootFolderInfo() == null 
		                		|| !iPlayback.getRootFolderInfo().getFullPath().equals(mainFolder))){
		                	// not updating files, but changing of main folder
		                	updateFolders(prefs.getString("main_folder", null), PlaybackService.UPDATE_CLEAR, readTags); //$NON-NLS-1$
		                } else if(updateTimespan >= 0 && iPlayback.getLastUpdateTime() < (System.currentTimeMillis() - updateTimespan ) 
		                		|| updateTimespan != -2000 && prefs.getBoolean("storageRemounted", false)){ //$NON-NLS-1$
		                	// A remount triggers one update; the flag is cleared so the next start
		                	// does not update again for the same remount.
		                	if(prefs.getBoolean("storageRemounted", false)){ //$NON-NLS-1$
		                		// remounted, do not ask again for the same usb access
		                		SharedPreferences.Editor edit = prefs.edit();
		                		edit.putBoolean("storageRemounted", false); //$NON-NLS-1$
		                		edit.commit();
		                	}				                
		                	// The user is asked only when the update-query preference is on and
		                	// external storage is neither mounted nor mounted read-only; otherwise
		                	// the update runs at once.
		                	if(prefs.getBoolean("updateQuery", false) //$NON-NLS-1$
		                			&& ! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
		                			&& ! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
				                // The dialog is not cancelable, so one of its two buttons always
				                // decides which update runs.
				                AlertDialog message = new AlertDialog.Builder(MainPlayer.this)
								.create();
	        		        	message.setTitle(getString(R.string.app_name));
	        		        	message.setMessage(getString(R.string.updateFolderQuery));
	        		        	message.setCancelable(false);
	        		        	message.setButton(getString(R.string.yes),
	        		        			new DialogInterface.OnClickListener() {
											// Yes runs the full update: UPDATE_VERIFY normally,
											// UPDATE_RELOAD when a tag rescan is pending or old
											// tags must be purged.
											public void onClick(DialogInterface dialog,int which) {
							            		SharedPreferences prefs = MainPreferences.getSharedPreferences(MainPlayer.this);
							            		// A pending update_tags flag is consumed here, so
							            		// the reload it asks for happens only once.
							            		int mode = PlaybackService.UPDATE_VERIFY;
							            		if(prefs.getBoolean("update_tags", false)){ //$NON-NLS-1$
							            			mode = PlaybackService.UPDATE_RELOAD;
							            			SharedPreferences.Editor edit = prefs.edit();
							            			edit.putBoolean("update_tags", false); //$NON-NLS-1$
							            			edit.commit();
							            		}
							            		
							            		// Purging old tags needs the folder data rebuilt, so
							            		// it upgrades the mode to UPDATE_RELOAD as well.
							            		if(prefs.getBoolean("purgeTagsOnUpdate", false)){ //$NON-NLS-1$
							            			mode = PlaybackService.UPDATE_RELOAD;
							            		}
							            		boolean readTags = prefs.getBoolean("readTagsOnUpdate", false); //$NON-NLS-1$
							            		updateFolders(prefs.getString("main_folder", null),mode, readTags); //$NON-NLS-1$
											}
	        		        			});
	        		         	message.setButton2(getString(R.string.no),
		        		        		new DialogInterface.OnClickListener() {
											// No still reads the folder data with
											// UPDATE_READ_UPD_TIME instead of verifying it.
											public void onClick(DialogInterface dialog,int which) {
							            		SharedPreferences prefs = MainPreferences.getSharedPreferences(MainPlayer.this);
							            		boolean readTags = prefs.getBoolean("readTagsOnUpdate", false); //$NON-NLS-1$
							            		updateFolders(prefs.getString("main_folder", null), PlaybackService.UPDATE_READ_UPD_TIME, readTags); //$NON-NLS-1$
											}
	        		            });
	                    	message.show();
		                	} else {
		                		// Same mode choice as the dialog's yes button, run at once because
		                		// no question is needed.
		                		int mode = PlaybackService.UPDATE_VERIFY;
		                		if(prefs.getBoolean("update_tags", false)){ //$NON-NLS-1$
		                			mode = PlaybackService.UPDATE_RELOAD;
		                			SharedPreferences.Editor edit = prefs.edit();
		                			edit.putBoolean("update_tags", false); //$NON-NLS-1$
		                			edit.commit();
		                		}
		                		if(prefs.getBoolean("purgeTagsOnUpdate", false)){ //$NON-NLS-1$
		                			mode = PlaybackService.UPDATE_RELOAD;
		                		}
		                		updateFolders(mainFolder,mode, readTags);
		                	}
		                } else {
		                	// The data is recent enough, so the service only reads it; a pending
		                	// tag rescan still upgrades this to UPDATE_RELOAD and tags are not
		                	// read.
		                	int mode = PlaybackService.UPDATE_READ;
		                	if(prefs.getBoolean("update_tags", false)){ //$NON-NLS-1$
		                		mode = PlaybackService.UPDATE_RELOAD;
		                		SharedPreferences.Editor edit = prefs.edit();
		                		edit.putBoolean("update_tags", false); //$NON-NLS-1$
		                		edit.commit();
		                	}
		                	updateFolders(mainFolder, mode, false);
		                }
					} else {
						// The service already holds the configured folder, so settings are pushed
						// again and the UI is filled from the current state.
						Log.d(APP_NAME, "service already running"); //$NON-NLS-1$
						trackSortMode = Integer.parseInt(prefs.getString("trackSortMode", "0")); //$NON-NLS-1$ //$NON-NLS-2$
						iPlayback.setSortMode(trackSortMode);
						// Sent on every init so encoding preference changes made elsewhere reach
						// the service.
						iPlayback.updateEncodings();
						if(startFile != null){
							Log.d(APP_NAME, "start file is set: " + startFile); //$NON-NLS-1$
							// A file handed in by a view intent before binding is played now and
							// then forgotten, so a later resume does not jump there again.
							iPlayback.gotoFile(startFile, 1);
							startFile = null;
						}
						// An alarm that arrived before the service was ready is carried out here.
						if(alarm){
							Log.d(APP_NAME, "alarm!"); //$NON-NLS-1$
							setAlarmVolume();
							// With no playable file the service plays its default alarm sound;
							// otherwise it continues the audio book.
							if (iPlayback.getCurrentState() <= PlaybackService.STATE_NOFILE) {
								iPlayback.playDefaultAlarm();
							} else {
								iPlayback.play();
							}
							// The next alarm is scheduled right after this one fires.
							iPlayback.scheduleNextAlarm();
							alarm = false;
						}
						Log.d(APP_NAME, "update UI to current track"); //$NON-NLS-1$
						// initButtons must run first so the controls match the service state
						// before the track details fill in.
						initButtons();
						updateTrackInfos();
					}
				
					// Results that came back while the service was unbound are applied now and
					// then cleared.
					switch(delayedResult){
					case REQ_SETTIME:
						gotoSelectedPosition(delayedResultBundle);
						break;
					case REQ_BOOKMARK:
						gotoSelectedBookmark(delayedResultBundle);
						break;
					}
					delayedResult = -1;
					delayedResultBundle = null;
				} catch(RemoteException e){
					// ignore
				}
			}
		}
	};
	
	/**
	 * Polls the service every 100 ms while it reads folders, showing the folder and the file
	 * currently being read, and calls finalizeInitialization once the service leaves the
	 * initializing state.
	 */
	Runnable updateReadFolderRunnable = new Runnable(){
		public void run(){
			if (iPlayback != null) {
				try {
					if (iPlayback.getCurrentState() == PlaybackService.STATE_SERVICE_INITIALIZING) {
						// The first element is the folder being read and the second the file whose
						// tags are being read; either may be null.
						String[] parts = iPlayback.getCurrentlyReadFile();
						if(parts != null){
							if(parts[0] != null)
								folderName.setText(parts[0]);
							else
								folderName.setText(""); //$NON-NLS-1$
							// A file name means tags are being read, so the message changes and
							// also says a tap cancels.
							if(parts[1] != null){
					        	String text = getText(R.string.readingTags) + "\n" + getText(R.string.tapToCancel); //$NON-NLS-1$
								((TextView)findViewById(R.id.noFoldersMessage)).setText(text);
								trackTitle.setText(parts[1]);
							} else
								trackTitle.setText(""); //$NON-NLS-1$
							trackAlbum.setText(""); //$NON-NLS-1$
							trackArtist.setText(""); //$NON-NLS-1$
							if(trackTitle2 != null)
								trackTitle2.setText(""); //$NON-NLS-1$
							if(trackArtist2 != null)
								trackArtist2.setText(""); //$NON-NLS-1$
						}
			    		// re-post
			    		handler.removeCallbacks(updateReadFolderRunnable);
			    		// Re-posts itself; the removeCallbacks above keeps at most one pending
			    		// poll.
			    		handler.postDelayed(updateReadFolderRunnable, 100);
					} else {
						// done, update UI
						finalizeInitialization();
					}
				} catch (RemoteException e) {
					// ignore
				}
			}
		}
	};
	
	/**
	 * Posted from the service callback and from the delete dialog. Any error is swallowed so a
	 * late refresh cannot crash the activity.
	 */
	Runnable updateTrackInfos = new Runnable(){
		public void run() {
			// Update display
			try {
				if (iPlayback != null)
					updateTrackInfos();
			} catch (Throwable e) {
				// ignore
			}
		}
	};
	
	/**
	 * Callback of the playback service for track changes
	 */
	protected IOnTrackChanged onTrackChanged = new IOnTrackChanged.Stub(){
		// Runs on a binder thread, so the refresh is posted to the UI handler. Removing the
		// pending post first collapses bursts of track changes into one refresh.
		public void onTrackChanged() throws RemoteException {
	        handler.removeCallbacks(updateTrackInfos);
			handler.post(updateTrackInfos);
		}
	};
    
	/** 
	 * Provide methods to communicate with the service
	 */
	protected PlaybackConnection playbackConnection = new PlaybackConnection(onPlaybackConnected);
    
    /**
     * Refreshes the elapsed time every 500 ms while playing and stops rescheduling itself as soon
     * as the service reports another state; updateTrackInfos restarts it.
     */
    protected Runnable timeUpdateRunnable = new Runnable(){
		public void run(){
			try{
				if(iPlayback != null && iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING){
					showCurrentTime();
					// Reschedule
					handler.removeCallbacks(timeUpdateRunnable);
					handler.postDelayed(timeUpdateRunnable, 500);
				}
			}catch(RemoteException e){
			}
		}
    };
    
    /**
     * Non-null exactly while the receiver is registered; findAndInitButtons, onResume and onPause
     * use this to register and unregister once.
     */
    TimeChangeReceiver timeChangeReceiver = null;
    
	/**
	 * Refreshes the clock every 5 seconds besides the time broadcasts, and keeps re-posting itself
	 * until onPause or a layout without a clock removes it.
	 */
	protected Runnable timeChangeRunnable = new Runnable(){
		public void run(){
			updateTime();
			handler.removeCallbacks(timeChangeRunnable);
			handler.postDelayed(timeChangeRunnable, 5000);
		}
    };

    /**
     * Views ending in 2 are extra copies that only some layouts contain; they stay null otherwise
     * and every use checks for that.
     */
    protected TextView currentTime;
    protected TextView totalTime;
    protected TextView currentTime2;
    protected TextView totalTime2;
	protected SeekBar seekTime;
    protected TextView trackArtist;
    protected TextView trackAlbum;
    protected TextView trackTitle;
    protected TextView trackArtist2;
    protected TextView trackTitle2;
	protected TextView folderName;
	protected TextView folderName2;
	protected TextView clockText;
	protected TextView dateText;
	protected ImageButton alarmBtn;
	protected TextView alarmTime;
	protected ImageButton sleepBtn;
	protected TextView sleepTime;
	protected View coverView;
	protected ImageButton menuButton;
	protected View folderInfo;
	protected View trackInfo;
	protected View albumInfo;
	protected ImageButton coverImage;
	protected ImageButton playBtn;
	protected ImageButton stopBtn;
	protected ImageButton folderNextBtn;
	protected ImageButton folderPrevBtn;
	protected ImageButton trackNextBtn;
	protected ImageButton trackPrevBtn;
	protected LongPressImageButton ffwdBtn;
	protected LongPressImageButton rewindBtn;
	protected ImageButton addBookmark;
	protected ImageButton bookmarks;
	protected Spinner playMode;
	protected ImageButton setTime;
	/**
	 * Skip length of a rewind or fast forward step, in seconds.
	 */
	protected int seekTimespan;
	/**
	 * Length of the current track in ms, also used as the seek bar maximum and for the
	 * remaining-time display.
	 */
	protected int trackLength;
	/**
	 * Direction of a long-press seek: -1 rewind, 1 fast forward, 0 none; seekRunnable keeps going
	 * while it is not 0.
	 */
	protected short seekType;
	/**
	 * Toggled by tapping a time view and saved in preferences; when set, the current time shows
	 * the remaining time with a leading minus.
	 */
	protected boolean showRemainingTime;
	protected boolean hideAreaBackground;
	protected boolean hideStatusBar;
	/**
	 * Theme name read from preferences; onResume compares it to detect a theme change that needs a
	 * full rebuild.
	 */
	protected String currentTheme;
	
    /**
     * Preference migration must come first because it can rewrite the theme, and the theme must be
     * set before super.onCreate builds the window, otherwise it would not apply.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Initialize Preferences
		migrateOldPreferences();
		
		// initializes the theme
		initTheme();

		super.onCreate(savedInstanceState);

		// The handler is given the file name stack.trace; errorReport casts the default handler
		// back to this type and the No button of its dialog deletes that file.
		Thread.setDefaultUncaughtExceptionHandler(new ReportExceptionHandler(
				getApplicationContext(), "stack.trace", true)); //$NON-NLS-1$
		
		// The activity is not registered with the service yet; initializeRunnable sets this once
		// it registers.
		activityIsVisible = false;

		initLayout();
		// Controls stay disabled until the service reports playable files.
		setAllButtonsClickable(false);

		// The launching intent goes through the same path as later intents, so a file or alarm can
		// start the player.
		if(getIntent() != null)
			onNewIntent(getIntent());

		Log.d(APP_NAME, "Main activity created"); //$NON-NLS-1$
    }
    
    /**
     * Builds the view tree from preferences: orientation, status bar, layout variant for the
     * current dock state and orientation, then the shared view setup in findAndInitButtons.
     * onCreate, onResume on layout or theme change, and onConfigurationChanged all call it.
     */
    protected void initLayout(){
		SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
        
		// Orientation settings
		String reqOrientation = prefs.getString("orientation", "system"); //$NON-NLS-1$ //$NON-NLS-2$
		// Any value other than the four listed, including the default system, leaves the
		// orientation unspecified.
		if(reqOrientation.equals("portrait")) //$NON-NLS-1$
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(reqOrientation.equals("landscape")) //$NON-NLS-1$
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if(reqOrientation.equals("sensor")) //$NON-NLS-1$
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else if(reqOrientation.equals("nosensor")) //$NON-NLS-1$
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Stored in the field so onResume can tell when this setting has changed.
        hideStatusBar = prefs.getBoolean("hideStatusBar", false); //$NON-NLS-1$

		if(hideStatusBar){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// On API level 11 and above the action bar is hidden or shown together with the status
		// bar; the call is made through reflection and any failure is ignored.
		if(Build.VERSION.SDK_INT >= 11){
			ActionBar ab = getActionBar();
			if(ab != null){
				try {
					Method m = ab.getClass()
							.getMethod(hideStatusBar ? "hide" : "show"); //$NON-NLS-1$ //$NON-NLS-2$
					m.invoke(ab);
				} catch (Exception e) {
					// ignore
				} 	
			}
		}

        Log.d(APP_NAME, "init layout"); //$NON-NLS-1$
      
        // Layout preferences are stored per orientation using this suffix.
        String orientation = "";  //$NON-NLS-1$
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			orientation = "_landscape"; //$NON-NLS-1$
		else
			orientation = "_portrait"; //$NON-NLS-1$
		// A dock-specific layout wins: in a car dock in landscape the key layoutCar_landscape is
		// tried first, then layout_landscape, then the value default.
		currentLayout = prefs.getString("layout" + currentDockState + orientation, ""); //$NON-NLS-1$ //$NON-NLS-2$
		if(currentLayout.equals("")) //$NON-NLS-1$
			currentLayout = prefs.getString("layout" + orientation, "default"); //$NON-NLS-1$ //$NON-NLS-2$
		Log.d(APP_NAME, "layout: " + currentLayout); //$NON-NLS-1$
		
        // set the layout
		if(currentLayout.equals("car")) //$NON-NLS-1$
	        setContentView(R.layout.main_car);
		else if(currentLayout.equals("bigcover")) //$NON-NLS-1$
	        setContentView(R.layout.main_bigcover);
		else if(currentLayout.equals("dock")) //$NON-NLS-1$
	        setContentView(R.layout.main_dock);
		else if(currentLayout.equals("dockdrawer")) //$NON-NLS-1$
	        setContentView(R.layout.main_dockdrawer);
		else if(currentLayout.equals("drawer")) //$NON-NLS-1$
	        setContentView(R.layout.main_drawer);
		else
	        setContentView(R.layout.main);
		
		// Button theme settings
		currentButtonImages = prefs.getString("buttonImages", "white"); //$NON-NLS-1$ //$NON-NLS-2$
		// The menu button and background choices go to findAndInitButtons.
		boolean hideMenuButton = prefs.getBoolean("hideMenuButton", false); //$NON-NLS-1$
		boolean hideAreaBackground = prefs.getBoolean("hideAreaBackground", false); //$NON-NLS-1$

		findAndInitButtons(prefs, hideMenuButton, hideAreaBackground);

		Log.d(APP_NAME, "init layout end"); //$NON-NLS-1$
    }
    
    /**
     * Reads the configuration's uiMode field through reflection and masks it to the mode type: a
     * car dock gives Car, a desk dock gives Desk, and normal, any other type or a failed lookup
     * gives the empty string. The result becomes part of the layout preference key.
     */
    protected String getDockState() {
    	String dockState = ""; //$NON-NLS-1$
    	try {
    		Field uiModeField = Configuration.class.getField("uiMode"); //$NON-NLS-1$
    		if(uiModeField != null){
	    		int uiMode = uiModeField.getInt(getResources().getConfiguration()) & Configuration.UI_MODE_TYPE_MASK;
		    	switch (uiMode) {
		     	case Configuration.UI_MODE_TYPE_CAR: dockState = "Car"; //$NON-NLS-1$
		    	break;
		       	case Configuration.UI_MODE_TYPE_DESK: dockState = "Desk"; //$NON-NLS-1$
		    	break;
		        case Configuration.UI_MODE_TYPE_NORMAL: dockState = ""; //$NON-NLS-1$
			    break;
			    }
    		}
    	} catch (Exception e) {
    		// ignore if not able to get config
    	}
		return dockState;
    }

	/**
	 * Looks up every view of the current layout, attaches the listeners and applies button images
	 * and background settings. Views such as alarm, sleep, clock, date and the 2-suffixed texts
	 * are optional and may be null; the main controls are used without checks, so every layout
	 * must provide them.
	 */
	protected void findAndInitButtons(SharedPreferences prefs,
			boolean hideMenuButton, boolean hideAreaBackground) {
		coverView = findViewById(R.id.coverView);
		coverImage = (ImageButton) findViewById(R.id.coverImage);
		coverImage.setOnClickListener(onCoverClickListener);
		// The cover and track info are made clickable later by setAllButtonsClickable once files
		// exist.
		coverImage.setClickable(false);
		coverImage.setContentDescription(getString(R.string.cover));
		folderName = (TextView) findViewById(R.id.folderName);
		folderInfo = findViewById(R.id.folderInfo);
		trackInfo = findViewById(R.id.trackInfo);
		trackInfo.setOnClickListener(onTrackClickListener);
		trackInfo.setClickable(false);
		alarmBtn = (ImageButton) findViewById(R.id.alarm);
		// Alarm and sleep buttons exist only in some layouts.
		if(alarmBtn != null){
			alarmBtn.setOnClickListener(onAlarmClickListener);
			alarmBtn.setContentDescription(this.getString(R.string.pref_setAlarm));
		}
		sleepBtn = (ImageButton) findViewById(R.id.sleep);
		if(sleepBtn != null){
			sleepBtn.setOnClickListener(onSleepClickListener);
			sleepBtn.setContentDescription(this.getString(R.string.sleep));
		}
		// The alarm and sleep time labels start hidden; updateTrackInfos shows them when a timer
		// is set.
		alarmTime = (TextView) findViewById(R.id.alarmTime);
		if(alarmTime != null)
			alarmTime.setVisibility(View.GONE);
		sleepTime = (TextView) findViewById(R.id.sleepTime);
		if(sleepTime != null)
			sleepTime.setVisibility(View.GONE);
		
		clockText = (TextView) findViewById(R.id.clock);
		dateText = (TextView) findViewById(R.id.date);
		// A layout without clock and date has no use for time updates, so a receiver left from the
		// previous layout is unregistered.
		if(clockText == null && dateText == null){
			if(timeChangeReceiver != null){
				handler.removeCallbacks(timeChangeRunnable);
				unregisterReceiver(timeChangeReceiver);
				timeChangeReceiver = null;
			}
		} else {
			// Shows the time at once, then the receiver and the 5-second runnable keep it current.
			updateTime();
			if(timeChangeReceiver == null){
				timeChangeReceiver = new TimeChangeReceiver();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_TIME_TICK);
				intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
				intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				intentFilter.addAction(Intent.ACTION_DOCK_EVENT);
				registerReceiver(timeChangeReceiver, intentFilter);
				handler.postDelayed(timeChangeRunnable, 5000);
			}
		}
		
		// The menu button uses the view id trackList in the layouts.
		menuButton = (ImageButton) findViewById(R.id.trackList);
		menuButton.setOnClickListener(onMenuClickListener);
		menuButton.setEnabled(true);
		menuButton.setContentDescription(getString(R.string.menu));
		if (hideMenuButton) {
			menuButton.setVisibility(View.GONE);
		} else {
			menuButton.setVisibility(View.VISIBLE);
		}

		// Background drawables get their callbacks cleared before being dropped so they no longer
		// reference the old views.
		if (hideAreaBackground) {
			if(coverView.getBackground() != null)
				coverView.getBackground().setCallback(null);
			coverView.setBackgroundDrawable(null);
			if(trackInfo.getBackground() != null)
				trackInfo.getBackground().setCallback(null);
			// The track info keeps a transparent background resource instead of none.
			trackInfo.setBackgroundResource(R.drawable.area_back_trans);
			View trackInfoArea = findViewById(R.id.trackInfoArea);
			if (trackInfoArea != null){
				if(trackInfoArea.getBackground() != null)
					trackInfoArea.getBackground().setCallback(null);
				trackInfoArea.setBackgroundResource(R.drawable.area_back_trans);
			}
			
			// Each call is a no-op for an area the current layout lacks.
			hideArea(R.id.seekView);
			hideArea(R.id.clockInfo);
			hideArea(R.id.drawerBack);
			hideArea(R.id.areaButtons1);
			hideArea(R.id.areaButtons2);
			hideArea(R.id.areaButtons3);

			if(clockText != null)
				clockText.setBackgroundDrawable(null);
			if(dateText != null)
				dateText.setBackgroundDrawable(null);
		}
		trackArtist = (TextView) findViewById(R.id.trackArtist);
        trackAlbum = (TextView) findViewById(R.id.trackAlbum);
        trackTitle = (TextView) findViewById(R.id.trackTitle);
        // Texts below controls (minimalistic layout)
		trackArtist2 = (TextView) findViewById(R.id.trackArtist2);
		trackTitle2 = (TextView) findViewById(R.id.trackTitle2);
		folderName2 = (TextView) findViewById(R.id.folderName2);
        // Control
        currentTime = (TextView) findViewById(R.id.currentTime);
        // Tapping either time view toggles between elapsed and remaining time.
        currentTime.setOnClickListener(onToggleTimeDisplayClickListener);
        totalTime = (TextView) findViewById(R.id.totalTime);
        totalTime.setOnClickListener(onToggleTimeDisplayClickListener);
		seekTime = (SeekBar) findViewById(R.id.seekTime);
		seekTime.setOnSeekBarChangeListener(onSeekTimeChangeListener);
        // Time displays below controls (minimalistic layout)
        currentTime2 = (TextView) findViewById(R.id.currentTime2);
        if(currentTime2 != null)
        	currentTime2.setOnClickListener(onToggleTimeDisplayClickListener);
        totalTime2 = (TextView) findViewById(R.id.totalTime2);
        if(totalTime2 != null)
        	totalTime2.setOnClickListener(onToggleTimeDisplayClickListener);
        // Find control buttons
        boolean setTimeBig = true;
		// Layouts contain either a big or a small set-time button; the big one is looked for first
		// and the flag picks matching images below.
		setTime = (ImageButton) findViewById(R.id.setTimeBig);
		if(setTime == null){
			setTime = (ImageButton) findViewById(R.id.setTimeSmall);
			setTimeBig = false;
		}
		setTime.setOnClickListener(onSetTimeClickListener);
        setTime.setContentDescription(this.getString(R.string.trackTimePicker));
		addBookmark = (ImageButton) findViewById(R.id.addBookmark);
		addBookmark.setOnClickListener(onAddBookmarkClickListener);
        addBookmark.setContentDescription(getString(R.string.bookmark_add));
        bookmarks = (ImageButton) findViewById(R.id.bookmarks);
        bookmarks.setOnClickListener(onBookmarksClickListener);
        bookmarks.setContentDescription(getString(R.string.bookmark_list));
        playBtn = (ImageButton) findViewById(R.id.playPause);
		playBtn.setOnClickListener(onPlayClickListener);
		playBtn.setEnabled(false);
        trackNextBtn = (ImageButton) findViewById(R.id.trackNext);
        trackNextBtn.setOnClickListener(onTrackNextClickListener);
        trackNextBtn.setEnabled(false);
        trackNextBtn.setContentDescription(getString(R.string.nextTrack));
        trackPrevBtn = (ImageButton) findViewById(R.id.trackPrev);
        trackPrevBtn.setOnClickListener(onTrackPrevClickListener);
        trackPrevBtn.setEnabled(false);
        trackPrevBtn.setContentDescription(getString(R.string.prevTrack));
        
        stopBtn = (ImageButton) findViewById(R.id.stop);
        stopBtn.setOnClickListener(onStopClickListener);
        stopBtn.setEnabled(false);
        stopBtn.setContentDescription(getString(R.string.stop));
        folderNextBtn = (ImageButton) findViewById(R.id.folderNext);
        folderNextBtn.setOnClickListener(onFolderNextClickListener);
        folderNextBtn.setEnabled(false);
        folderNextBtn.setContentDescription(getString(R.string.nextFolder));
        
        folderPrevBtn = (ImageButton) findViewById(R.id.folderPrev);
        folderPrevBtn.setOnClickListener(onFolderPrevClickListener);
        folderPrevBtn.setEnabled(false);
        folderPrevBtn.setContentDescription(getString(R.string.prevFolder));
        rewindBtn = (LongPressImageButton) findViewById(R.id.rewind);
        rewindBtn.setOnClickListener(onRewindClickListener);
        rewindBtn.setOnLongClickListener(onRewindLongClickListener);
        rewindBtn.setOnCancelLongClickListener(onCancelSeekLongClickListener);
        rewindBtn.setContentDescription(getString(R.string.action_rewind));
        rewindBtn.setEnabled(false);
        ffwdBtn = (LongPressImageButton) findViewById(R.id.ffwd);
        ffwdBtn.setOnClickListener(onFfwdClickListener);
        ffwdBtn.setOnLongClickListener(onFfwdLongClickListener);
        ffwdBtn.setOnCancelLongClickListener(onCancelSeekLongClickListener);
        ffwdBtn.setContentDescription(getString(R.string.action_ffwd));
        ffwdBtn.setEnabled(false);
        
        // Seek time
        seekTimespan = Integer.parseInt(prefs.getString("seekTimespan", "10")); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Define spinner adapter
        PlayModeArrayAdapter adapter = new PlayModeArrayAdapter(this, Arrays.asList(
      		  getResources().getStringArray(R.array.playModes)));
        // The spinner entries come from the playModes array, and the index selected becomes the
        // service's play mode.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        playMode = (Spinner) findViewById(R.id.playMode);
        playMode.setAdapter(adapter);
        playMode.setOnItemSelectedListener(onPlayModeSelectedListener);
        
        // Restores the last chosen play mode, stored as a string, default index 2. setSelection
        // can fire onPlayModeSelectedListener, which writes it back.
        int defPlayMode = Integer.valueOf(prefs.getString("defPlayMode", "2")); //$NON-NLS-1$ //$NON-NLS-2$
    	playMode.setSelection(defPlayMode);
        showRemainingTime = prefs.getBoolean("showRemainingTime", false); //$NON-NLS-1$
        
		// Kept for startService in onStart and stopService on exit or back.
		playbackIntent = new Intent(this, PlaybackService.class);
		
		swipeInFromRight = Animations.swipeInFromRightAnimation();
		swipeInFromLeft = Animations.swipeInFromLeftAnimation();
		swipeOutToLeft = Animations.swipeOutToLeftAnimation();
		swipeOutToRight = Animations.swipeOutToRightAnimation();
		
		fadeIn = Animations.fadeInAnimation(200);
		fadeOut = Animations.fadeOutAnimation(200);
		
		// Every out-animation ends in coverSwipeOutListener, which loads nextCover and starts the
		// matching in-animation.
		swipeOutToLeft.setAnimationListener(coverSwipeOutListener);
		swipeOutToRight.setAnimationListener(coverSwipeOutListener);
		fadeOut.setAnimationListener(coverSwipeOutListener);
		
		// set theme for buttons
		if("black".equals(currentButtonImages)){ //$NON-NLS-1$
	        // Button image set black uses the inverted drawables; any other value uses the normal
	        // ones.
	        playBtn.setImageResource(R.drawable.play_inv);
	        stopBtn.setImageResource(R.drawable.stop_inv);
	        trackPrevBtn.setImageResource(R.drawable.track_prev_inv);
	        trackNextBtn.setImageResource(R.drawable.track_next_inv);
	        folderPrevBtn.setImageResource(R.drawable.folder_prev_inv);
	        folderNextBtn.setImageResource(R.drawable.folder_next_inv);
	        rewindBtn.setImageResource(R.drawable.rewind_inv);
	        ffwdBtn.setImageResource(R.drawable.ffwd_inv);
	        addBookmark.setImageResource(R.drawable.bookmark_new_inv);
	        bookmarks.setImageResource(R.drawable.bookmarks_inv);
	    	setTime.setImageResource(setTimeBig ? R.drawable.set_time_big_inv : R.drawable.set_time_small_inv);
		} else {
	        playBtn.setImageResource(R.drawable.play);
	        stopBtn.setImageResource(R.drawable.stop);
	        trackPrevBtn.setImageResource(R.drawable.track_prev);
	        trackNextBtn.setImageResource(R.drawable.track_next);
	        folderPrevBtn.setImageResource(R.drawable.folder_prev);
	        folderNextBtn.setImageResource(R.drawable.folder_next);
	        rewindBtn.setImageResource(R.drawable.rewind);
	        ffwdBtn.setImageResource(R.drawable.ffwd);
	        addBookmark.setImageResource(R.drawable.bookmark_new);
	        bookmarks.setImageResource(R.drawable.bookmarks);
	    	setTime.setImageResource(setTimeBig ? R.drawable.set_time_big : R.drawable.set_time_small);
		}
		// Read again in updatePreferences; showNextCoverImage passes it to the cover search in
		// folders.
		coversFromParentFolders = prefs.getBoolean("coverFromParent", false); //$NON-NLS-1$

		Log.d(APP_NAME, "init layout end"); //$NON-NLS-1$
	}
	
	/**
	 * Removes the background of an optional area, detaching the old drawable first; does nothing
	 * if the layout lacks the view.
	 */
	private void hideArea(int id){
		View view = findViewById(id);
		if(view != null){
			if(view.getBackground() != null)
				view.getBackground().setCallback(null);
			view.setBackgroundDrawable(null);
		}
	}
    
    /**
     * True when the background type preference is wallpaper; theme choice and loadBackgroundImage
     * depend on it.
     */
    protected boolean isWallpaper(){
		return MainPreferences.getSharedPreferences(this).getString("background_type", "none") //$NON-NLS-1$ //$NON-NLS-2$
				.equals("wallpaper"); //$NON-NLS-1$
    }

    /**
     * Receives time tick, time change, time zone change and dock broadcasts and posts a clock
     * refresh to the main handler.
     */
    protected class TimeChangeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					updateTime();
				}
			});
		}
    }
    
	/**
	 * Set and initialize the app theme.
	 */
	protected void initTheme() {
		// The default theme name is transbev, also the default onResume compares against.
		Log.d(APP_NAME, "init theme"); //$NON-NLS-1$
		currentTheme = MainPreferences.getSharedPreferences(this).getString("theme", //$NON-NLS-1$
				"transbev"); //$NON-NLS-1$
		setCurrentTheme();
	}

	/**
	 * Sets the theme, using the wallpaper variant if the wallpaper is shown as background.
	 */
	protected void setCurrentTheme() {
		// With the wallpaper background each theme name maps to its wallpaper variant, and unknown
		// names fall back to the plain Android wallpaper theme. A VerifyError from that attempt
		// falls through to the normal theme list, where an unknown name sets no theme at all.
		if (isWallpaper()) {
			try {
				if (currentTheme.equals("transbev")) //$NON-NLS-1$
						setTheme(R.style.Theme_TransBevWallpaper);
				else if (currentTheme.equals("squarebev")) //$NON-NLS-1$
						setTheme(R.style.Theme_SquareBevWallpaper);
				else if (currentTheme.equals("squareflat")) //$NON-NLS-1$
						setTheme(R.style.Theme_SquareFlatWallpaper);
				else if (currentTheme.equals("glassy")) //$NON-NLS-1$
						setTheme(R.style.Theme_GlassyWallpaper);
				else if (currentTheme.equals("gray")) //$NON-NLS-1$
						setTheme(R.style.Theme_GrayWallpaper);
				else if (currentTheme.equals("white")) //$NON-NLS-1$
						setTheme(R.style.Theme_WhiteWallpaper);
				else if (currentTheme.equals("transblack")) //$NON-NLS-1$
						setTheme(R.style.Theme_TransparentBlackWallpaper);
				else if (currentTheme.equals("transwhite")) //$NON-NLS-1$
						setTheme(R.style.Theme_TransparentWhiteWallpaper);
				else if (currentTheme.equals("Android.Light")) //$NON-NLS-1$
				        setTheme(R.style.Theme_Wallpaper_Android_Light);
				else
					setTheme(R.style.Theme_Wallpaper_Android);
				// The wallpaper variant is set, so the normal theme list below must not override
				// it.
				return;
			} catch (VerifyError e) {
			}
		}
		if (currentTheme.equals("transbev")) //$NON-NLS-1$
        	setTheme(R.style.Theme_TransBev);
		else if (currentTheme.equals("squarebev")) //$NON-NLS-1$
        	setTheme(R.style.Theme_SquareBev);
		else if (currentTheme.equals("squareflat")) //$NON-NLS-1$
        	setTheme(R.style.Theme_SquareFlat);
		else if (currentTheme.equals("glassy")) //$NON-NLS-1$
        	setTheme(R.style.Theme_Glassy);
		else if (currentTheme.equals("gray")) //$NON-NLS-1$
        	setTheme(R.style.Theme_Gray);
		else if (currentTheme.equals("white")) //$NON-NLS-1$
        	setTheme(R.style.Theme_White);
		else if (currentTheme.equals("transblack")) //$NON-NLS-1$
        	setTheme(R.style.Theme_TransparentBlack);
		else if (currentTheme.equals("transwhite")) //$NON-NLS-1$
        	setTheme(R.style.Theme_TransparentWhite);
		else if (currentTheme.equals("Android.Default")) //$NON-NLS-1$
        	setTheme(R.style.Theme_Android_Default);
		else if (currentTheme.equals("Android.Black")) //$NON-NLS-1$
        	setTheme(R.style.Theme_Android_Black);
		else if (currentTheme.equals("Android.Light")) //$NON-NLS-1$
        	setTheme(R.style.Theme_Android_Light);
	}
    
    /**
     * Called when the activity is launched by an intent (e.g. ACTION_VIEW).
     */
	@Override
	public void onNewIntent(Intent intent) {
		// Handles view intents for file and content URIs and the alarm action. A resolved path is
		// played at once when the service is bound, otherwise it is stored in startFile for the
		// init code.
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getScheme() != null) {
				if (intent.getScheme().equals("file")){ //$NON-NLS-1$
					// Start playing received file
					Uri uri = intent.getData();
					String path = uri.getPath();
					Log.d(APP_NAME, "Invoked by file " + path); //$NON-NLS-1$
					try {
						if(iPlayback != null)
							iPlayback.gotoFile(path, 1);
						else
							startFile = path;
					} catch (RemoteException e) {
						// ignore
					}
				} else if (intent.getScheme().equals("content")){ //$NON-NLS-1$
					// Start playing received content
					Uri uri = intent.getData();
					String path = null;
					try {
						// A content URI is resolved to a file path through the media store's DATA
						// column. Any failure, such as no matching row, leaves path null and the
						// intent is dropped.
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(uri, proj, null, null, null);
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						path = cursor.getString(column_index);
					} catch (Exception e) {
						// ignore
					}
					// Only a resolved path can be played.
					if (path != null){
						try {
							if(iPlayback != null)
								iPlayback.gotoFile(path, 1);
							else
								startFile = path;
						} catch (RemoteException e) {
							// ignore
						}
					}
				}
			}

			// The alarm action is checked separately, so it is handled regardless of scheme.
			if (intent.getAction().equals("de.belsatix.audiobookplayer.ALARM")) { //$NON-NLS-1$
				try{
					// The screen wake lock is taken once and kept until releaseWakeLock.
					if(standbyWakeLock == null){
						// switch on screen at alarm
						standbyWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(
								PowerManager.FULL_WAKE_LOCK, APP_NAME);
						standbyWakeLock.acquire();
					}
					// With an initialized service the alarm plays now and the next one is
					// scheduled; otherwise the alarm flag defers both to initialization.
					if (iPlayback != null && iPlayback.isInitialized()) {
						setAlarmVolume();
						if (iPlayback.getCurrentState() <= PlaybackService.STATE_NOFILE) {
							iPlayback.playDefaultAlarm();
						} else {
							iPlayback.play();
						}
						iPlayback.scheduleNextAlarm();
					} else {
						alarm = true;
					}
				} catch(RemoteException e){
					// ignore
				}
			}
		}
	}
    
    /**
     * Starting the service before binding keeps it running after onStop unbinds, so playback
     * survives while the activity is hidden.
     */
    @Override
	public void onStart() {
    	Log.d(APP_NAME, "Start main activity"); //$NON-NLS-1$
		Log.d(APP_NAME, "super.onStart()"); //$NON-NLS-1$
    	super.onStart();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		loadBackgroundImage();

		// Start service if not already running
    	startService(playbackIntent);
        // Without a binding the activity cannot work, so it closes when the bind request fails.
        if(! bindService(new Intent(this, PlaybackService.class), playbackConnection, Context.BIND_AUTO_CREATE)){
        	// finish if error occurred
        	finish();
        }
    }
    
    /**
     * Rebuilds what changed in the preferences while the activity was hidden, resets the UI to
     * disabled controls and a default cover, and posts initialization if the service is still
     * bound; otherwise the pending bind posts it.
     */
    @Override
    public void onResume(){
    	Log.d(APP_NAME, "Resume main activity"); //$NON-NLS-1$
    	super.onResume();
		// Lets the next initializeRunnable show the startup dialogs.
		restarted = true;
		SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
		
		String orientation;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			orientation = "_landscape"; //$NON-NLS-1$
		else
			orientation = "_portrait"; //$NON-NLS-1$
		// Refreshes the dock state so the layout key below matches the current dock.
		currentDockState  = getDockState();
		String newLayout = prefs.getString("layout" + currentDockState + orientation, ""); //$NON-NLS-1$ //$NON-NLS-2$
		if(newLayout.equals("")) //$NON-NLS-1$
			newLayout = prefs.getString("layout" + orientation, "default"); //$NON-NLS-1$ //$NON-NLS-2$

    	// A theme change needs the full sequence of theme, layout and background.
    	if (! currentTheme.equals(prefs.getString("theme", "transbev"))) { //$NON-NLS-1$ //$NON-NLS-2$
    		// theme has changed, update
    		initTheme();
    		initLayout();
    		loadBackgroundImage();
    	} else if(! currentLayout.equals(newLayout) ||
    			hideAreaBackground != prefs.getBoolean("hideAreaBackground",false) || //$NON-NLS-1$
    			hideStatusBar != prefs.getBoolean("hideStatusBar",false) || //$NON-NLS-1$
    			! currentButtonImages.equals(prefs.getString("buttonImages","white"))) //$NON-NLS-1$ //$NON-NLS-2$
    	{
    		// layout has changed, update
    		initLayout();
    		loadBackgroundImage();
    	} else if(clockText != null || dateText != null){
    		// restart time display
    		updateTime();
			// Same receiver setup as in findAndInitButtons, needed here because onPause
			// unregistered it and no layout rebuild happened.
			if(timeChangeReceiver == null){
				timeChangeReceiver = new TimeChangeReceiver();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_TIME_TICK);
				intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
				intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				intentFilter.addAction(Intent.ACTION_DOCK_EVENT);
				registerReceiver(timeChangeReceiver, intentFilter);
				handler.postDelayed(timeChangeRunnable, 5000);
			}
    	}
		// Controls are disabled until initialization confirms playable files.
		setAllButtonsClickable(false);
		// Clearing oldTrack makes the next update treat the current track as new, so the cover is
		// loaded again.
		oldTrack = null;
    	setDefaultCover();
		// If the service is still bound the init is posted now; otherwise onPlaybackConnected
		// posts it after the bind.
		if(iPlayback != null){
			Log.d(APP_NAME, "service already bound, initialize"); //$NON-NLS-1$
			handler.post(initializeRunnable);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    /**
     * With a wallpaper nothing is set here. An image background loads a per-orientation file
     * scaled to the screen, and a color background replaces any drawable with the stored color.
     */
    protected void loadBackgroundImage(){
    	// show background if selected
		if(! isWallpaper()){
			SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
			String orientation = ""; //$NON-NLS-1$
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				orientation = "_landscape"; //$NON-NLS-1$
			else
				orientation = "_portrait"; //$NON-NLS-1$

			String backgroundType = prefs.getString("background_type","none"); //$NON-NLS-1$ //$NON-NLS-2$
			if(backgroundType.equals("image")){ //$NON-NLS-1$
				Log.d(APP_NAME, "load background image"); //$NON-NLS-1$
				
				// The image path preference is kept per orientation, for example
				// background_portrait; a null or empty value leaves the background as it is.
				String bgImage = prefs.getString("background" + orientation, null); //$NON-NLS-1$
				if(bgImage != null && bgImage.length() > 0){
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					
					try{
						// The bitmap is loaded scaled to the screen size in pixels.
						Bitmap bitmap = BitmapUtil.loadResizedBitmap(bgImage, dm.widthPixels, dm.heightPixels, true);
						findViewById(R.id.mainView).setBackgroundDrawable(new BitmapDrawable(bitmap));
						Log.d(APP_NAME, "background image loaded"); //$NON-NLS-1$
					} catch (Throwable e){
						Log.e(APP_NAME, "Error loading bitmap", e); //$NON-NLS-1$
						// error loading background
						if(findViewById(R.id.mainView).getBackground() != null)
							findViewById(R.id.mainView).getBackground().setCallback(null);
						findViewById(R.id.mainView).setBackgroundDrawable(null);
					}
				}
			} else if(backgroundType.equals("color")){ //$NON-NLS-1$
				// A missing color defaults to 0.
				int color = prefs.getInt("background_color", 0); //$NON-NLS-1$
				findViewById(R.id.mainView).setBackgroundDrawable(null);
				findViewById(R.id.mainView).setBackgroundColor(color);
			}
		}
    }
    
	/**
	 * Refreshes the controls, then opens the folder picker. A selection posts initializeRunnable,
	 * which reads the new folder.
	 */
	public void showMainFolderSelection(){
		MainFolderSelection.OnFolderSelected onFolderSelected = new MainFolderSelection.OnFolderSelected() {
			@Override
			public void onFolderSelected() {
				// Postpone ...
				if(iPlayback != null)
					handler.post(initializeRunnable);
			}
			
			@Override
			public int getResultId() {
				return REQ_MAIN_FOLDER;
			}
		};
		
        initButtons();
        updateTrackInfos();

        MainFolderSelection sel = new MainFolderSelection(this, MainPreferences.getSharedPreferences(this), onFolderSelected);
        sel.showMainFolderSelection();
	}
	
	/**
	 * Upgrades preferences written by older app versions. lastUpdateInfo holds the version code
	 * stored by showUpdateInfo, and 0 means a first installation with nothing to migrate. Each
	 * block runs when the stored code is below its threshold: a stored 70 runs the blocks for 75,
	 * 71, 79, 86, 87 and 20004 but not those for 28 and 60.
	 */
	public void migrateOldPreferences(){
		SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
		int versionCode = prefs.getInt("lastUpdateInfo", 0); //$NON-NLS-1$
		if (versionCode > 0) {
			if (versionCode < 28) {
				SharedPreferences.Editor edit = prefs.edit();
				// The old boolean image flag becomes the background type image or none.
				edit.putString("background_type", prefs.getBoolean("background_useImage", false) ? "image" : "none"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				edit.commit();
			}
			if (versionCode < 75) {
				// 	rescan of file encoding
				SharedPreferences.Editor edit = prefs.edit();
				// Sets the flag that makes the next folder update rescan tags.
				edit.putBoolean("update_tags", true); //$NON-NLS-1$
				edit.commit();
			}
			if (versionCode < 60){
				// replace former default themes
				String oldTheme = prefs.getString("theme", "default"); //$NON-NLS-1$ //$NON-NLS-2$
				SharedPreferences.Editor edit = prefs.edit();
				if(oldTheme.equals("default")) //$NON-NLS-1$
					edit.putString("theme", "squarebev"); //$NON-NLS-1$ //$NON-NLS-2$
				if(oldTheme.equals("oldDefault")) //$NON-NLS-1$
					edit.putString("theme", "gray"); //$NON-NLS-1$ //$NON-NLS-2$
				edit.commit();
			}
			if (versionCode < 71){
				// A stored timeout of 0 is rewritten to -1.
				if(prefs.getString("pauseTimeout", "1800").equals("0")){ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// correct pause timeout 0 to never
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("pauseTimeout", "-1"); //$NON-NLS-1$ //$NON-NLS-2$
					edit.commit();
				}
			}
			if (versionCode < 79){
				// clear former menu layouts
				SharedPreferences.Editor edit = prefs.edit();
				edit.remove("menuOrder1"); //$NON-NLS-1$
				edit.remove("menuActive1"); //$NON-NLS-1$
				edit.commit();
			}
			if(versionCode < 86){
				// The single old rewind flag is replaced by four explicit headset button
				// assignments and then removed.
				if(prefs.getBoolean("headsetButtonRewind", false)){ //$NON-NLS-1$
					// correct inverted headset button preference
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("headsetNext", "ffwd"); //$NON-NLS-1$ //$NON-NLS-2$
					edit.putString("headsetPrev", "rewind"); //$NON-NLS-1$ //$NON-NLS-2$
					edit.putString("headsetNextLong", "next"); //$NON-NLS-1$ //$NON-NLS-2$
					edit.putString("headsetPrevLong", "prev"); //$NON-NLS-1$ //$NON-NLS-2$
					edit.remove("headsetButtonRewind"); //$NON-NLS-1$
					edit.commit();
				}
			}
			if(versionCode < 87){
				// do not show quick help on upgrade
				SharedPreferences.Editor edit = prefs.edit();
				// Upgraders already know the app, so the first-start quick help is marked as
				// shown.
				edit.putBoolean("quickHelpShown", true); //$NON-NLS-1$
				edit.commit();
			}
			if(versionCode < 20004){
				String menuLayoutPort = prefs.getString("menuStyle_portrait", "gallery"); //$NON-NLS-1$ //$NON-NLS-2$
				String menuLayoutLand = prefs.getString("menuStyle_landscape", "gallery"); //$NON-NLS-1$ //$NON-NLS-2$

				SharedPreferences.Editor edit = prefs.edit();
				// Resets the theme, and a system menu style becomes gallery in both orientations.
				edit.putString("theme", "squarebev"); //$NON-NLS-1$ //$NON-NLS-2$
				if(menuLayoutPort.equals("system")) //$NON-NLS-1$
					edit.putString("menuStyle_portrait", "gallery"); //$NON-NLS-1$ //$NON-NLS-2$
				if(menuLayoutLand.equals("system")) //$NON-NLS-1$
					edit.putString("menuStyle_landscape", "gallery"); //$NON-NLS-1$ //$NON-NLS-2$
				edit.commit();
			}
		}
		
		// Ads are turned off once an activity for the donation action is installed; this only runs
		// while showAds is still true.
		if(prefs.getBoolean("showAds", true)){ //$NON-NLS-1$
			if (isIntentAvailable("de.belsatix.donate.Main")) { //$NON-NLS-1$
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("showAds", false); //$NON-NLS-1$
				edit.commit();
			}
		}
	}
	
	/**
	 * Shown when no main folder is set. The next button and the final callback argument both open
	 * InitPreferences with REQ_PREFS, whose result runs updatePreferences.
	 */
	public void showInitWizard() {
		DialogHelper dh = new DialogHelper();
		
		DialogHelper.OnClickInterface initPrefClickInterface = new DialogHelper.OnClickInterface() {
			@Override
			public void onClick() {
				Intent intent = new Intent(MainPlayer.this, InitPreferences.class);
				startActivityForResult(intent, REQ_PREFS);
			}
		};

		// Built without a check box or a neutral button, as the placeholder arguments state.
		dh.createDialog(
				this,
				R.string.initInfoTitle,
				-1,
				R.string.initInfoAudioBooks,
				null, // no check box
				true,
 
				R.string.wizNext,
				initPrefClickInterface,
				-1, // no neutral button
				null,
				initPrefClickInterface);
	}
    
	/**
	 * Stores the installed version code as lastUpdateInfo whenever it is newer, and shows the
	 * changelog only when an earlier code was stored, so a fresh install sees nothing. A missing
	 * package name is ignored.
	 */
	public void showUpdateInfo() {
		try {
			SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			int lastUpdateInfo = prefs.getInt("lastUpdateInfo", 0); //$NON-NLS-1$
			if (versionCode > lastUpdateInfo) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("lastUpdateInfo", versionCode); //$NON-NLS-1$
				edit.commit();
				// show changes only at upgrade, no at first installation
				if(lastUpdateInfo > 0){
					AlertDialog message = new AlertDialog.Builder(this).create();
					message.setMessage(getString(R.string.changelogText));
					message.setCancelable(true);
					message.setCancelable(true);
					addInfoButtons(message, lastUpdateInfo==0);
					message.show();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
	}
    
	/**
	 * The cast relies on onCreate having set the default handler. If a report file exists, Yes
	 * mails it and No deletes stack.trace; the dialog cannot be cancelled.
	 */
	public void errorReport() {
		ReportExceptionHandler reh = (ReportExceptionHandler) Thread
				.getDefaultUncaughtExceptionHandler();
		if (reh.errorReportExists()) {
			AlertDialog message = new AlertDialog.Builder(this).create();
			message.setTitle(R.string.errorReport);
			message.setMessage(getString(R.string.errorReportInfo));
			message.setCancelable(false);
			message.setButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ReportExceptionHandler reh = (ReportExceptionHandler) Thread
									.getDefaultUncaughtExceptionHandler();
							reh.mailErrorReport(getString(R.string.app_name));
						}
					});
			message.setButton2(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteFile("stack.trace"); //$NON-NLS-1$
						}
					});
			message.show();
		}
	}

	/**
	 * Handles configuration changes that do not restart the activity. Leaving a car or desk dock
	 * can shut the player down when the matching exit preference is set; otherwise all views are
	 * rebuilt for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    	String newDockState = getDockState();
    	// The sleep timer dialog belongs to the old views, so it is closed before they are
    	// replaced.
    	sleepTimerDialogHelper.cancel();
    	
		// Only the change from a dock state to none counts, and never for LockScreen.
		if (!(this instanceof LockScreen) && !currentDockState.equals("") && newDockState.equals("")) {
			SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
			if ((currentDockState.equals("Car") && prefs.getBoolean("exitUndockCar", false)) || //$NON-NLS-1$ //$NON-NLS-2$
				(currentDockState.equals("Desk") && prefs.getBoolean("exitUndockDesk", false))){ //$NON-NLS-1$ //$NON-NLS-2$
				// undocked from car or desk, so consider exiting player
		        try{
		        	// The same shutdown order as the exit menu: hide the activity from the
		        	// service, stop playback, schedule the next alarm, clean up, unbind and stop
		        	// the service.
		        	iPlayback.setHasVisibleActivity(false);
		        	iPlayback.stop();
		        	iPlayback.scheduleNextAlarm();
		        	iPlayback.cleanup();
		        	unbindService(playbackConnection);
		        	stopService(playbackIntent);
					// exit current activity
					iPlayback = null;
					finish();
					return;
		        }catch(Throwable e){
		        	Log.e(APP_NAME, "error stopping/unbinding service", e); //$NON-NLS-1$
		        	return;
		        }
			}
		}
		
		// The rebuild clears old drawables first so the old views release their bitmaps before new
		// ones load.
		currentDockState = newDockState;
		cleanDrawables();
		initTheme();
		initLayout();
		loadBackgroundImage();
		setDefaultCover();
		// Without a service the controls stay in the disabled state set by findAndInitButtons.
		if(iPlayback != null){
	        invalidateMenu();
			updateTrackInfos();
			initButtons();
		}
	}
	
	/**
	 * Stops all periodic work and the clock receiver, closes the dialogs the activity owns and
	 * unregisters from the service, so nothing touches views while the activity is in the
	 * background.
	 */
	@Override
	public void onPause() {
		Log.d(APP_NAME, "main activity left"); //$NON-NLS-1$
		// A pending init must not run after the activity is paused.
		handler.removeCallbacks(initializeRunnable);
		handler.removeCallbacks(timeUpdateRunnable);
		// The volume keys return to their default stream while the activity is not in front.
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		
		// The receiver is registered again by onResume.
		if(timeChangeReceiver != null){
			unregisterReceiver(timeChangeReceiver);
			timeChangeReceiver = null;
		}
		handler.removeCallbacks(timeChangeRunnable);

		// remove dialogs
		if (menuSelDlg != null) {
			// Each dialog is cancelled and forgotten so a later resume starts clean.
			menuSelDlg.cancel();
			menuSelDlg = null;
		}
		if (folderupdateDlg != null) {
			folderupdateDlg.cancel();
			folderupdateDlg = null;
		}
		if (repeatSelDlg != null) {
			repeatSelDlg.cancel();
			repeatSelDlg = null;
		}
		// Closed here because the service handle it uses is dropped in onStop.
		sleepTimerDialogHelper.cancel();
		
		// unregister from service
		synchronized (MainPlayer.this) {
			try {
				// Tells the service the activity is hidden and removes the track callback,
				// mirroring the registration in initializeRunnable under the same lock.
				if (iPlayback != null && activityIsVisible) {
					Log.d(APP_NAME, "remove activity MainPlayer"); //$NON-NLS-1$
					iPlayback.setHasVisibleActivity(false);
					iPlayback.removeOnTrackChanged(onTrackChanged);
					activityIsVisible = false;
				}
			} catch (RemoteException e) {
				// ignore
			}
		}
		super.onPause();
	}
    
    /**
     * Releases the alarm wake lock and bitmaps, then unbinds. The service keeps running unless the
     * activity is finishing and stopServiceWithBack is set.
     */
    @Override
    public void onStop(){
		releaseWakeLock();
		cleanDrawables();
		oldTrack = null;
		handler.removeCallbacks(timeUpdateRunnable);
		// unbind
		try{
			Log.d(APP_NAME, "unbind service"); //$NON-NLS-1$
			// Unbinding when no bind is active throws, so the failure is only logged.
			unbindService(playbackConnection);
    	} catch(Exception e){
    		Log.e(APP_NAME, "unbind failed"); //$NON-NLS-1$
    	}
    	SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
		// Only an activity that is really closing may stop the service, and only if the user chose
		// that.
		if(isFinishing()){
	    	if(prefs.getBoolean("stopServiceWithBack", false)){ //$NON-NLS-1$
	    		// end service together with application
	    		stopService(playbackIntent);
	    	}
		}
		// The handle is dropped; onStart binds again and onPlaybackConnected restores it.
		iPlayback = null;
		super.onStop();
	}
	
	/**
	 * Detaches and drops the background and cover drawables so their bitmaps can be freed, and
	 * resets the cover tracking so the next update loads a new image without a folder animation.
	 */
	protected void cleanDrawables(){
		if(findViewById(R.id.mainView).getBackground() != null){
			findViewById(R.id.mainView).getBackground().setCallback(null);
			findViewById(R.id.mainView).setBackgroundDrawable(null);
		}
		if(coverImage.getDrawable() != null){
			coverImage.getDrawable().setCallback(null);
			coverImage.setImageDrawable(null);
		}
		oldCover = null;
		oldFolderId= -1;
	}

    @Override
    public void onDestroy(){
    	super.onDestroy();
    }
    
	/**
	 * Applies results from preferences, the time picker, the bookmark list and the main folder
	 * picker; other request codes need no action here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQ_PREFS:
			updatePreferences();
			break;
		case REQ_SETTIME:
			if(data != null && data.getExtras() != null){
				// Results are delivered before onResume and onStop dropped the handle, so they are
				// usually parked here and replayed by initializeRunnable.
				if(iPlayback == null){
					// apply when the service is connected
					delayedResult = REQ_SETTIME;
					delayedResultBundle = data.getExtras();
				} else {
					gotoSelectedPosition(data.getExtras());
				}
			}
			break;
		case REQ_BOOKMARK:
			if(data != null && data.getExtras() != null){
				if(iPlayback == null){
					// apply when the service is connected
					delayedResult = REQ_BOOKMARK;
					delayedResultBundle = data.getExtras();
				} else {
					gotoSelectedBookmark(data.getExtras());
				}
			}
			break;
		case REQ_MAIN_FOLDER:
			if(data != null){
				SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
				SharedPreferences.Editor edit = prefs.edit();
				// The selected folder is stored as the main folder; the next init sees the change
				// and rereads folders.
				String selFolder = data.getExtras().getString("selFolder"); //$NON-NLS-1$
				edit.putString("main_folder", selFolder); //$NON-NLS-1$
				edit.commit();
			
				if(iPlayback != null){
					handler.post(initializeRunnable);
				}
			}
			break;
		}
	}
  
	/**
	 * Fills the system options menu from the stored order and active flags for menu 1, leaving out
	 * items that need files or an initialized service.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SharedPreferences prefs = MainPreferences.getSharedPreferences(this);

		MenuHelper menuHelper = new MenuHelper(this);
		// From API level 11 on the action icons must contrast with the theme: the white,
		// transblack and Android.Light themes get dark icons, all others light ones.
		if(Build.VERSION.SDK_INT >= 11){
			if(currentTheme.equals("white") || currentTheme.equals("transblack") //$NON-NLS-1$ //$NON-NLS-2$
					|| currentTheme.equals("Android.Light")){ //$NON-NLS-1$
				menuHelper.setIconType(OwnMenuItem.ACTION_ICON_DARK);
			} else {
				menuHelper.setIconType(OwnMenuItem.ACTION_ICON_LIGHT);
			}
		}
		// Both preferences are colon-separated lists matched by position.
		String[] order = prefs.getString("menuOrder1", MenuHelper.getDefaultEntries(1)).split(":"); //$NON-NLS-1$ //$NON-NLS-2$
		String[] active = prefs.getString("menuActive1", MenuHelper.getDefaultActive(1)).split(":"); //$NON-NLS-1$ //$NON-NLS-2$
		
		List<String> suppressed = getSuppressedMenuItems();
		
		// fill the created menu
		menu.clear();
		menuHelper.addVisibleMenuItems(this, menu, order, active, suppressed);

		return true;
	}

	/**
	 * Returns the menu keys to hide. The service state at or above STATE_NOFILE means initialized,
	 * above it means files exist: a service with no files hides all file items but keeps
	 * reloadFolders, and an unbound service hides reloadFolders too.
	 */
	private List<String> getSuppressedMenuItems() {
		List<String> suppressed = new ArrayList<String>();
		boolean filesExist = false;
		boolean initialized = false;
		try{
			if(iPlayback != null && iPlayback.getCurrentState() >= PlaybackService.STATE_NOFILE){
				initialized = true;
				if(iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE)
					filesExist = true;
			}
		} catch(RemoteException e){
			// ignore
		}
		
		if(! filesExist){
			suppressed.add("navigation"); //$NON-NLS-1$
			suppressed.add("currentTrack"); //$NON-NLS-1$
			suppressed.add("folderList"); //$NON-NLS-1$
			suppressed.add("trackList"); //$NON-NLS-1$
			suppressed.add("playlist"); //$NON-NLS-1$
			suppressed.add("search"); //$NON-NLS-1$
			suppressed.add("delete"); //$NON-NLS-1$
			suppressed.add("send"); //$NON-NLS-1$
			suppressed.add("deleteFileBookmarks"); //$NON-NLS-1$
		}

		if (!initialized) {
			suppressed.add("reloadFolders"); //$NON-NLS-1$
		}
		return suppressed;
	}

	/**
	 * Resets the submenu return so the next menu starts at the main level.
	 */
	@Override
	public void onOptionsMenuClosed (Menu menu) {
		// always default to main menu
		lastShownMenuType = 1;
	}
	
	/**
	 * Menu that a cancelled submenu returns to: 1 main, 2 the own top menu, other values from the
	 * default branch of showOwnMenu, and -1 after the menu key closed a dialog.
	 */
	private int lastShownMenuType = 1;
	
	private AlertDialog menuSelDlg = null;
	/**
	 * Cancelling a submenu reopens the menu stored in lastShownMenuType; submenus 3 to 6 do not
	 * change that field, so it still names their parent.
	 */
	public DialogInterface.OnCancelListener onSubMenuCancelListener = new DialogInterface.OnCancelListener(){
		public void onCancel(final DialogInterface dialog) {
			menuSelDlg = null;
			if(lastShownMenuType != 1)
				// back to main menu
				showOwnMenu(lastShownMenuType);
			else 
				lastShownMenuType = 1;
		}
	};

	/**
	 * Cancelling a top-level menu dialog goes back to the main level.
	 */
	public DialogInterface.OnCancelListener onMenuCancelListener = new DialogInterface.OnCancelListener(){
		public void onCancel(final DialogInterface dialog) {
			lastShownMenuType = 1;
		}
	};

	/**
	 * The menu item id is read from a hidden text view in the row, not from the adapter position.
	 */
	public AdapterView.OnItemClickListener onMenuItemClick = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			TextView tv = (TextView) v.findViewById(R.id.folderPid);
			CharSequence idString =  tv.getText();
			int itemId = Integer.parseInt(idString.toString());
			
			// save last selected menu type
			int tempMenuType = lastShownMenuType;
			// avoid return to a submenu while dismissing the menu dialog
			lastShownMenuType = 1;
			// The listener is removed first, so closing this dialog does not reopen a menu while
			// the chosen item runs.
			if (menuSelDlg != null) {
				menuSelDlg.setOnCancelListener(null);
				menuSelDlg.cancel();
				menuSelDlg = null;
			}
			// Restoring the type lets a submenu opened by the item return to this menu later.
			lastShownMenuType = tempMenuType;
			executeMenuItem(itemId);
		}
	};

	/**
	 * Shows the app's own menu dialog in a list or gallery style chosen per orientation. Types 3
	 * to 6 are fixed submenus and any other type is read from preferences. With two or more items
	 * a dialog opens, one item runs at once, and none opens the menu entry editor.
	 */
	private void showOwnMenu(int menuType) {
		SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
		
		String orientation = ""; //$NON-NLS-1$
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			orientation = "_landscape"; //$NON-NLS-1$
		else
			orientation = "_portrait"; //$NON-NLS-1$

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.Theme_BlackDialog));
		dlgBuilder.setCancelable(true);

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.menulist, null);

		String menuLayout = prefs.getString("menuStyle" + orientation, "gallery"); //$NON-NLS-1$ //$NON-NLS-2$

		// The list and gallery views share a layout; the unused one is hidden.
		AdapterView<MenuArrayAdapter> list;
		if (menuLayout.equals("list")) { //$NON-NLS-1$
			list = (AdapterView<MenuArrayAdapter>)view.findViewById(R.id.list);
			view.findViewById(R.id.gallery).setVisibility(View.GONE);
			view.findViewById(R.id.list).setVisibility(View.VISIBLE);
		} else {
			list = (AdapterView<MenuArrayAdapter>)view.findViewById(R.id.gallery);
			view.findViewById(R.id.list).setVisibility(View.GONE);
			view.findViewById(R.id.gallery).setVisibility(View.VISIBLE);
		}
		MenuArrayAdapter adapter = new MenuArrayAdapter(this, new ArrayList<>(),
				null, false, menuLayout, currentTheme);
		list.setAdapter(adapter);
		list.setOnItemClickListener(onMenuItemClick);
		
		dlgBuilder.setView(view);

		// initialize according to the menu type
		String[] order, active;
		MenuHelper menuHelper = new MenuHelper(this);
		// Types 3, 4, 5 and 6 are the navigation, current track, configuration and help submenus,
		// defined here instead of in preferences.
		switch (menuType) {
		case 3:
			order = new String[] { "fixed", "folderList", "trackList", "playlist", "search" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			active = new String[] { "0", "1", "1", "1" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			dlgBuilder.setOnCancelListener(onSubMenuCancelListener);
			break;
		case 4:
			order = new String[] { "fixed", "delete", "send", "deleteFileBookmarks" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			active = new String[] { "0", "1", "1", "1" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			dlgBuilder.setOnCancelListener(onSubMenuCancelListener);
			break;
		case 5:
			order = new String[] { "fixed", "effects", "sleep", "alarm", "showPreferences", "entries" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			active = new String[] { "0", "1", "1", "1", "1", "1", "1" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			dlgBuilder.setOnCancelListener(onSubMenuCancelListener);
			break;
		case 6:
			order = new String[] { "fixed", "about", "help", "changelog", "donate" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			active = new String[] { "0", "1", "1", "1", "1" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			dlgBuilder.setOnCancelListener(onSubMenuCancelListener);
			break;
		default:
			// A stored menu becomes the place cancelled submenus return to.
			lastShownMenuType = menuType;
			order = prefs.getString("menuOrder" + menuType, MenuHelper.getDefaultEntries(menuType)).split(":"); //$NON-NLS-1$ //$NON-NLS-2$
			active = prefs.getString("menuActive" + menuType, MenuHelper.getDefaultActive(menuType)).split(":"); //$NON-NLS-1$ //$NON-NLS-2$
			dlgBuilder.setOnCancelListener(onMenuCancelListener);
			break;
		}

		List<String> suppressed = getSuppressedMenuItems();
		
		menuHelper.setIconType(OwnMenuItem.MENU_ICON);
		menuHelper.addVisibleMenuItems(this, adapter, order, active, suppressed);

		// The suppressed items have already been removed, so the count reflects what can actually
		// be used.
		if (adapter.getCount() > 1) {
			// show dialog if there are more than one menu item
			menuSelDlg = dlgBuilder.create();
			menuSelDlg.setOnKeyListener(new DialogInterface.OnKeyListener(){
				public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent keyEvent) {
					// A fresh press of the menu key closes the dialog; -1 stops the cancel
					// listener from reopening a menu.
					if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN
							&& keyEvent.getRepeatCount() == 0
							&& keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) {
						// close menu when the menu button is pushed
						lastShownMenuType = -1;
						if (menuSelDlg != null) {
							menuSelDlg.cancel();
						}
						return true;
					}
					return false;
				}
			});
			menuSelDlg.show();
		} else if (adapter.getCount() == 1) {
			// execute if only one item, do not show dialog
			int id = adapter.getItem(0).getMenuId();
			// Opening a submenu directly must not remember the current menu as its parent.
			if (id == R.id.opt_navigation || id == R.id.opt_currentTrack || id == R.id.opt_configuration){
				// don't return to previously opened menu, in this case,
				// return to main menu
				lastShownMenuType = 1;
			}
			executeMenuItem(adapter.getItem(0).getMenuId());
		} else {
			// go directly to the edit of menu entries, no item active 
			executeMenuItem(R.id.opt_entries);
		}
	}

	/**
	 * Unknown items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return executeMenuItem(item.getItemId()) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Runs a menu action by id and returns true when the id was handled. Many actions check the
	 * service state themselves and quietly do nothing when no files exist.
	 */
	private boolean executeMenuItem(int id) {
		boolean result = false;
		switch (id) {
		// The home button of the action bar opens the same about dialog.
		case android.R.id.home:
		case R.id.opt_about:
			AlertDialog message = new AlertDialog.Builder(this).create();
			try {
				String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; 
				// Any text from the first '-' on is dropped from the version name shown in the
				// title.
				if(version.indexOf('-') > -1)
					version = version.substring(0, version.indexOf('-'));
				message.setTitle(getString(R.string.app_name) + ' ' + version);
			} catch (PackageManager.NameNotFoundException e) {
				message.setTitle(getString(R.string.app_name));
			}
			message.setIcon(R.drawable.icon);
			message.setMessage(getString(R.string.helpText));
			message.setCancelable(true);
			addInfoButtons(message, true);
			message.show();
			result = true;
			break;
		case R.id.opt_navigation:
			showOwnMenu(3);
			result = true;
			break;
		case R.id.opt_currentTrack:
			showOwnMenu(4);
			result = true;
			break;
		case R.id.opt_configuration:
			showOwnMenu(5);
			result = true;
			break;
		case R.id.opt_helpMenu:
			showOwnMenu(6);
			result = true;
			break;
		// The catch also covers an unbound service, whose null handle throws here.
		case R.id.opt_sleep:
	        try {
				AlertDialog dlg = sleepTimerDialogHelper.createDialog(this, onSleepTimerUpdate, 
						iPlayback.getSleepTimer(), iPlayback.getSleepTimerTrackFinish());
				dlg.show();
			} catch (Throwable e) {
				// ignore any error
			}
			result = true;
			break;
		case R.id.opt_reloadFolders:
			updateFolderInfosDialog();
			result = true;
			break;
		case R.id.opt_search:
			Intent intent = new Intent(this, TrackSearch.class);
			startActivityForResult(intent, REQ_FILES);
			result = true;
			break;
		case R.id.opt_playlist:
	        try {
				if (iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE) {
					intent = new Intent(this, TrackList.class);
					intent.putExtra("playlist", true); //$NON-NLS-1$
					startActivityForResult(intent, REQ_FILES);
					}
			} catch (RemoteException e) {
				// ignore
			}
			result = true;
			break;
		case R.id.opt_showPreferences:
			intent = new Intent(this, MainPreferences.class);
			startActivityForResult(intent, REQ_PREFS);
			result = true;
			break;
		// Shuts the whole player down: the next alarm is scheduled and the service cleaned up,
		// unbound and stopped before the activity finishes.
		case R.id.opt_exit:
			Log.d(APP_NAME, "exit player, stop service"); //$NON-NLS-1$
			try{
				iPlayback.scheduleNextAlarm();
				iPlayback.cleanup();
				unbindService(playbackConnection);
				stopService(playbackIntent);
				// exit current activity
				iPlayback = null;
				finish();
			}catch(Throwable e){
				Log.e(APP_NAME, "error stopping/unbinding service", e); //$NON-NLS-1$
			}
			// The handle is cleared again for the path where an exception skipped the assignment
			// inside the try.
			Log.d(APP_NAME, "iPlayback reset"); //$NON-NLS-1$
			iPlayback = null;
			result = true;
			break;
		case R.id.opt_folderList:
			try {
				if (iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE) {
					intent = new Intent(this, FolderList.class);
					startActivityForResult(intent, REQ_FOLDERS);
				}
			} catch (RemoteException e) {
				// ignore
			}
			result = true;
			break;
		case R.id.opt_trackList:
			try {
				if (iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE) {
		        	intent = new Intent(this, TrackList.class);
		        	startActivityForResult(intent, REQ_FILES);
		        }
			} catch (RemoteException e) {
				// ignore
			}
			result = true;
			break;
		case R.id.opt_delete:
			deleteFile();
			result = true;
			break;
		case R.id.opt_send:
			try {
				if (iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE
						&& iPlayback.getTrackInfo() != null){
					SendMp3Mail.mail(this,
							iPlayback.getTrackPath(),
							iPlayback.getTrackInfo().getTitle());
				}
			} catch (RemoteException e) {
				// ignore
			}
			result = true;
			break;
		case R.id.opt_deleteFileBookmarks:
			new BookmarkTypeSelDialog(this, R.string.bookmarkDeleteFile, iPlayback).show();
			result = true;
			break;
		case R.id.opt_alarm:
			intent = new Intent(this, AlarmClock.class);
			startActivity(intent);
			result = true;
			break;
		case R.id.opt_entries:
			intent = new Intent(this, MenuEditList.class);
			if(lastShownMenuType == -1)
				intent.putExtra("menuType", 1); //$NON-NLS-1$ 
			else
				intent.putExtra("menuType", lastShownMenuType); //$NON-NLS-1$
			startActivity(intent);
			result = true;
			break;
		case R.id.opt_effects:
			EffectsWrapper.getInstance().showEffectsControlPanel(this, REQ_EFFECTS);
			result = true;
			break;
		case R.id.opt_help:
			intent = new Intent(this, HelpPreferences.class);
			startActivity(intent);
			result = true;
			break;
		case R.id.opt_changelog:
			message = new AlertDialog.Builder(this).create();
			message.setTitle(getString(R.string.changelog));
			message.setIcon(R.drawable.icon);
			message.setMessage(getString(R.string.changelogText));
			message.setCancelable(true);
			addInfoButtons(message, false);
			message.show();
			result = true;
			break;
		case R.id.opt_donate:
			if(isIntentAvailable("de.belsatix.donate.Main")){ //$NON-NLS-1$
				intent = new Intent("de.belsatix.donate.Main");  //$NON-NLS-1$
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				showDonateDialog();
			}
			result = true;
			break;
		// Unknown ids return false and stop cancelled submenus from returning to an earlier menu.
		default:
			if (!(id == R.id.opt_navigation || id == R.id.opt_currentTrack || id == R.id.opt_configuration)){
				// if no submenu was clicked, do not return to previously opened menu
				lastShownMenuType = -1;
			}
		}
		return result;
	}

    /**
     * Confirmation handler that asks the service to delete a file in a folder and then refreshes
     * the display.
     */
    private class OnDeleteClickListener implements DialogInterface.OnClickListener {
        private final long pid;
        private final String file;

    	public OnDeleteClickListener(long pid, String file) {
    		this.pid = pid;
    		this.file = file;
    	}
    	public void onClick(DialogInterface dialog, int which) {
            try {
                iPlayback.deleteFile(pid, file);
                handler.post(updateTrackInfos);
            } catch (RemoteException e) {
                // ignore
            }
    	}
    }

	/**
	 * Asks before deleting the current track. The full path is the current folder path plus the
	 * separator and the file name, and the placeholder XXX in the confirmation text is replaced by
	 * the file name.
	 */
	private void deleteFile(){
		try {
			if (iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE
					&& iPlayback.getTrackInfo() != null){
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
				dlgBuilder.setTitle(R.string.deleteFile);
				FolderInfo fi = iPlayback.getCurrentFolderInfo();
				String path = fi.getFullPath();
				String file = iPlayback.getTrackInfo().getFile();
				dlgBuilder.setMessage(getString(R.string.deleteFileConfirm).replace("XXX", file)); //$NON-NLS-1$
				dlgBuilder.setPositiveButton(R.string.yes, new OnDeleteClickListener(fi.getPid(), path + File.separator + file));
				dlgBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
				dlgBuilder.create().show();
			}
		} catch (RemoteException e) {
			// ignore
		}
	}
	
	/**
	 * Gives an info dialog three buttons: OK, a help button, and either thanks, when an activity
	 * for the donation action is installed, or donate, which opens showDonateDialog.
	 */
	protected void addInfoButtons(AlertDialog message, boolean inInfo){
		message.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
			}
		});

		message.setButton2(getString(R.string.showHelp), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(MainPlayer.this, HelpPreferences.class);
				startActivity(intent);
			}
		});
        if(isIntentAvailable("de.belsatix.donate.Main")) //$NON-NLS-1$
			message.setButton3(getString(R.string.thanks), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					Intent intent = new Intent("de.belsatix.donate.Main");  //$NON-NLS-1$
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
        else {
        	message.setButton3(getString(R.string.donate), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog,int which) {
        			showDonateDialog();
        		}
        	});
		}
	}
	
	/**
	 * Each of the two buttons opens a web page through ACTION_VIEW; a missing handler or any other
	 * error is ignored.
	 */
	protected void showDonateDialog(){
		AlertDialog message = new AlertDialog.Builder(this).create();
		message.setTitle(getString(R.string.donate));
		message.setMessage(getString(R.string.donateInfo));
		message.setCancelable(true);
    	message.setButton(getString(R.string.paypal), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog,int which) {
    			try{
        			Uri uri = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"); //$NON-NLS-1$
        			startActivity(new Intent(Intent.ACTION_VIEW, uri));
    			} catch (Exception e){
    				// ignore
    			} 
    		}
    	});
    	message.setButton2(getString(R.string.market), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog,int which) {
    			try{
        			Uri uri = Uri.parse("https://market.android.com/details?id=de.belsatix.donate"); //$NON-NLS-1$
        			startActivity(new Intent(Intent.ACTION_VIEW, uri));
    			} catch (Exception e){
    				// ignore
    			} 
    		}
    	});
    	message.show();	
	}

	/**
	 * Rereads the main folder on request. The current track is stored as the start file and
	 * playback stops first, so the service can return to the same track after the update. With
	 * clear the folder data is reloaded, otherwise verified.
	 */
	protected void updateFolderInfos(boolean clear, boolean readTags){
		setAllButtonsClickable(false);
		if(iPlayback != null){
			SharedPreferences prefs = MainPreferences.getSharedPreferences(MainPlayer.this);
			String mainFolder = prefs.getString("main_folder", null); //$NON-NLS-1$

			try {
				if(iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE && iPlayback.getCurrentFolderInfo() != null){
					boolean inPlaylist = (iPlayback.getCurrentFolderInfo().getPid() == FolderManager.FOLDER_PID_PLAYLIST);
					iPlayback.setStartFile(iPlayback.getTrackPath(), inPlaylist);
					iPlayback.stop();
				}
				
				if(mainFolder != null){
					if(clear){
						updateFolders(prefs.getString("main_folder", null), //$NON-NLS-1$
								PlaybackService.UPDATE_RELOAD, readTags);
					} else {
						updateFolders(prefs.getString("main_folder", null), //$NON-NLS-1$
								PlaybackService.UPDATE_VERIFY, readTags);
					}
				} else {
					initButtons();
					updateTrackInfos();
				}
			} catch (RemoteException e) {
				Toast.makeText(MainPlayer.this, R.string.initError,
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
	}
	
	/**
	 * The folder update dialog, kept so its OK button and onPause can close it.
	 */
	AlertDialog folderupdateDlg = null;
	/**
	 * The check boxes are looked up through the OK button's parent, which holds them in the
	 * dialog's layout.
	 */
	View.OnClickListener onFolderUpdateClickListener = new View.OnClickListener(){
		public void onClick(View view) {
			View parent = (View) view.getParent();

			CheckBox purgeOldTags = (CheckBox) parent.findViewById(R.id.purgeOldTags);
			CheckBox readTags = (CheckBox) parent.findViewById(R.id.readTags);
			updateFolderInfos(purgeOldTags.isChecked(), readTags.isChecked());

			if(folderupdateDlg != null){
				folderupdateDlg.dismiss();
				folderupdateDlg = null;
			}
		}
	};
	
	/**
	 * Opens the folder update dialog with its boxes preset from the purge and read-tags
	 * preferences; without a main folder nothing is shown.
	 */
	protected void updateFolderInfosDialog(){
		SharedPreferences prefs = MainPreferences.getSharedPreferences(MainPlayer.this);
		String mainFolder = prefs.getString("main_folder", null); //$NON-NLS-1$

		// show update folder dialog
		if(mainFolder != null){
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(R.string.updateFolders);
			dlgBuilder.setCancelable(true);
			
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.folderupdate, null);
			CheckBox purgeOldTags = (CheckBox) view.findViewById(R.id.purgeOldTags);
			CheckBox readTags = (CheckBox) view.findViewById(R.id.readTags);
			Button ok = (Button) view.findViewById(R.id.ok);
			purgeOldTags.setChecked(prefs.getBoolean("purgeTagsOnUpdate", false)); //$NON-NLS-1$
			readTags.setChecked(prefs.getBoolean("readTagsOnUpdate", false)); //$NON-NLS-1$
			ok.setOnClickListener(onFolderUpdateClickListener);
			dlgBuilder.setView(view);
			
			dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					folderupdateDlg = null;
				}
			});
			folderupdateDlg = dlgBuilder.create();
			folderupdateDlg.show();
		}
	}
	
	/**
	 * Pushes changed preferences to the service after the preference screen returns. If the root
	 * folder still matches, only a changed sort mode is sent; a different main folder triggers a
	 * full reload, and no folder only refreshes the UI.
	 */
	protected void updatePreferences(){
		SharedPreferences prefs = MainPreferences.getSharedPreferences(MainPlayer.this);
		String mainFolder = prefs.getString("main_folder", null); //$NON-NLS-1$
		seekTimespan = Integer.parseInt(prefs.getString("seekTimespan", "10")); //$NON-NLS-1$ //$NON-NLS-2$
		coversFromParentFolders = prefs.getBoolean("coverFromParent", false); //$NON-NLS-1$
		try{
			if(iPlayback != null){
				iPlayback.updateWakelock();
				iPlayback.updateEncodings();
            	if(prefs.getBoolean("shuffleFolders", false)) //$NON-NLS-1$
            		iPlayback.setShuffleMode(ShuffleMode.FOLDERS.ordinal());
            	else 
            		iPlayback.setShuffleMode(ShuffleMode.NONE.ordinal());
				
                if(iPlayback.getRootFolderInfo() != null && iPlayback.getRootFolderInfo().getFullPath().equals(mainFolder)){
					if(Integer.parseInt(prefs.getString("trackSortMode", "0")) != trackSortMode){ //$NON-NLS-1$ //$NON-NLS-2$
						trackSortMode = Integer.parseInt(prefs.getString("trackSortMode", "0")); //$NON-NLS-1$ //$NON-NLS-2$
						iPlayback.setSortMode(trackSortMode);
					}
				} else if (mainFolder != null){
			    	updateFolderInfos(true, false);
				} else {
					// No folder specified, do not call any update
					initButtons();
					updateTrackInfos();
				}
			}
		}catch(RemoteException e){
			Log.e(APP_NAME, "Update root folder after preference change", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Starts a folder read in the service through a start intent carrying the folder, mode and tag
	 * flag, then starts polling the progress 50 ms later.
	 */
	protected void updateFolders(String mainFolder, int updateType, boolean readTags){
		Log.d(APP_NAME, "updateFolders(" + mainFolder + "," + updateType + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		prepareInitDisplay();

		// let the service read the folders
		Intent initIntent = new Intent(this, PlaybackService.class);
		initIntent.putExtra("init", "init"); //$NON-NLS-1$ //$NON-NLS-2$
		initIntent.putExtra("mainFolder", mainFolder); //$NON-NLS-1$
		initIntent.putExtra("mode", updateType); //$NON-NLS-1$
		initIntent.putExtra("readTags", readTags); //$NON-NLS-1$
		startService(initIntent);

		// show the progress of the update
		handler.postDelayed(updateReadFolderRunnable, 50);
	}
	
	/**
	 * Hides the cover, shows the reading folders message, clears the track texts and disables the
	 * controls while the service reads.
	 */
	protected void prepareInitDisplay(){
		coverImage.setVisibility(View.INVISIBLE);
		folderName.setVisibility(View.VISIBLE);
		findViewById(R.id.noFoldersMessage).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.noFoldersMessage)).setText(R.string.readFolders);
		((TextView)findViewById(R.id.noFoldersMessage)).setOnClickListener(null);
		trackTitle.setText(""); //$NON-NLS-1$
		trackArtist.setText(""); //$NON-NLS-1$
		trackAlbum.setText(""); //$NON-NLS-1$
		setAllButtonsClickable(false);
	}
	
	/**
	 * Enables or disables every control together; optional alarm and sleep buttons are skipped
	 * when the layout lacks them.
	 */
	protected void setAllButtonsClickable(boolean clickable){
        playBtn.setEnabled(clickable);
        playBtn.setClickable(clickable);
        stopBtn.setEnabled(clickable);
        stopBtn.setClickable(clickable);
        rewindBtn.setEnabled(clickable);
        rewindBtn.setClickable(clickable);
        rewindBtn.setLongClickable(clickable);
        ffwdBtn.setEnabled(clickable);
        ffwdBtn.setClickable(clickable);
        ffwdBtn.setLongClickable(clickable);
        trackNextBtn.setEnabled(clickable);
        trackNextBtn.setClickable(clickable);
        trackNextBtn.setLongClickable(clickable);
        trackPrevBtn.setEnabled(clickable);
        trackPrevBtn.setClickable(clickable);
        trackPrevBtn.setLongClickable(clickable);
        folderNextBtn.setEnabled(clickable);
        folderNextBtn.setClickable(clickable);
        folderPrevBtn.setEnabled(clickable);
        folderPrevBtn.setClickable(clickable);
        coverImage.setEnabled(clickable);
        coverImage.setClickable(clickable);
        trackInfo.setClickable(clickable);
        if(alarmBtn != null)
        	alarmBtn.setEnabled(clickable);
        if(sleepBtn != null)
        	sleepBtn.setEnabled(clickable);
        playMode.setEnabled(clickable);
        playMode.setClickable(clickable);
    	setTime.setEnabled(clickable);
    	setTime.setClickable(clickable);
    	addBookmark.setEnabled(clickable);
    	addBookmark.setClickable(clickable);
        bookmarks.setEnabled(clickable);
        bookmarks.setClickable(clickable);
	}
	
	/**
	 * Runs once the folder read ends: stops polling, sets the controls, plays any start file,
	 * applies the start volume and starts playback for autoplay or a pending alarm.
	 */
	private void finalizeInitialization(){
        handler.removeCallbacks(updateReadFolderRunnable);

        Log.d(APP_NAME, "init buttons"); //$NON-NLS-1$
        initButtons();
        
        try{
            if(iPlayback != null){
            	iPlayback.updateWakelock();
            	SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
			    if(startFile != null){
					iPlayback.gotoFile(startFile, 1);
					startFile = null;
				}
				// set the volume if necessary
				int volume = Integer.parseInt(prefs.getString("startVolume", "-1")); //$NON-NLS-1$ //$NON-NLS-2$
				// The start volume is a percentage of the stream maximum, and -1 leaves the volume
				// as it is. With a maximum of 15 and 50 the volume becomes 15 * 50 / 100 = 7.
				if(volume != -1){
					AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
					int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int vol = max * volume / 100; 
					am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
				}
			    // An alarm without files plays the default alarm sound; with files, both autoplay
			    // and the alarm start playback, then the next alarm is scheduled.
			    if(prefs.getBoolean("autoplay", false) || alarm){ //$NON-NLS-1$
			    	if(alarm){
			    		setAlarmVolume();
			    		if(iPlayback.getCurrentState() <= PlaybackService.STATE_NOFILE)
							iPlayback.playDefaultAlarm();
			    	}
			    	if(iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE)
			    		iPlayback.play();
			    	iPlayback.scheduleNextAlarm();
				    alarm = false;
			    }
			}
		} catch(RemoteException e){
			// ignore
		}
		Log.d(APP_NAME, "update track infos"); //$NON-NLS-1$
        updateTrackInfos();
	}
	
	/**
	 * Enables the controls only when the service is initialized and has playable files, and then
	 * shows the service's play mode. Otherwise the cover is hidden and a message explains why.
	 */
	protected void initButtons(){
		boolean enabled = false;
		try{
			if(iPlayback != null && iPlayback.isInitialized() && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE)
				enabled = true;
			Log.d(APP_NAME, "initButtons: " + enabled); //$NON-NLS-1$
			
			if(enabled){
				playMode.setSelection(iPlayback.getPlayMode());
			}
		} catch(RemoteException e){
			enabled = false;
		}
		if (enabled) {
			coverImage.setVisibility(View.VISIBLE);
			findViewById(R.id.noFoldersMessage).setVisibility(View.GONE);
		} else {
			coverImage.setVisibility(View.INVISIBLE);
			findViewById(R.id.noFoldersMessage).setVisibility(View.VISIBLE);
			
			SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
			// With a main folder the message depends on storage: mounted means no audio folders
			// were found, shared means storage is in USB use, and any other state means not
			// mounted.
			if(prefs.getString("main_folder", null) != null){ //$NON-NLS-1$
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					((TextView)findViewById(R.id.noFoldersMessage)).setText(R.string.noFolders);
				} else if(Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)){
					((TextView)findViewById(R.id.noFoldersMessage)).setText(R.string.usbAccess);
				} else {
					((TextView)findViewById(R.id.noFoldersMessage)).setText(R.string.notMounted);
				}
			} else {
				((TextView)findViewById(R.id.noFoldersMessage)).setText(R.string.noMainFolder);
			}
		}
		
		setAllButtonsClickable(enabled);
	}

	/**
	 * Refreshes everything shown for the current track: texts, cover with its animation, play
	 * button, times, alarm and sleep labels. While the service is still reading folders it starts
	 * the progress polling instead.
	 */
	protected void updateTrackInfos(){
		try {
			invalidateMenu();
			
			if(iPlayback != null && iPlayback.isInitialized()){
				// Read track infos
				boolean readingTags = false;
				TrackInfo info = iPlayback.getTrackInfo();
				if(info != null){ 
					trackAlbum.setText(info.getAlbum());
					trackArtist.setText(info.getArtist());
					trackTitle.setText(info.getTitle());
					if(trackArtist2 != null)
						trackArtist2.setText(trackArtist.getText());
					if(trackTitle2 != null)
						trackTitle2.setText(trackTitle.getText());
					FolderInfo fi = iPlayback.getCurrentFolderInfo();
					if(fi != null){
						folderName.setText(fi.getDisplayedPath());
						folderName.setVisibility(View.VISIBLE);
						if(folderName2 != null){
							folderName2.setText(folderName.getText());
							folderName2.setVisibility(View.VISIBLE);
						}
					} else {
						folderName.setText("");  //$NON-NLS-1$
						if(folderName2 != null){
							folderName2.setText(""); //$NON-NLS-1$
							folderName2.setVisibility(View.VISIBLE);
						}
					}
					
					// While tags are being read the service reports the reading-tags text as the
					// title, which keeps the cover and the controls unchanged and disabled.
					readingTags = info.getTitle().equals(getString(R.string.readingTags));
				} else {
					trackAlbum.setText(""); //$NON-NLS-1$
					trackArtist.setText(""); //$NON-NLS-1$
					trackTitle.setText(""); //$NON-NLS-1$
					folderName.setText(""); //$NON-NLS-1$
					if(trackArtist2 != null)
						trackArtist2.setText(""); //$NON-NLS-1$
					if(trackTitle2 != null)
						trackTitle2.setText(""); //$NON-NLS-1$
					if(folderName2 != null)
						folderName2.setText(""); //$NON-NLS-1$
				}
				if(! readingTags){
					// Cover path reported by the service, which may be null.
					String cover = iPlayback.getTrackCover();
					boolean isNewFile;
					// A null oldTrack or track path also counts as a new file.
					if(oldTrack == null || iPlayback.getTrackPath() == null || !iPlayback.getTrackPath().equals(oldTrack))
						isNewFile = true;
					else
						isNewFile = false;
					
					// A new image is needed when exactly one of the old and new covers is null,
					// when the path changed, or when the cover lies under the app's files
					// directory and a new file started, even with the same path.
					if (cover == null && oldCover != null || cover != null && oldCover == null
						|| cover != null && (! cover.equals(oldCover)
							|| (cover.startsWith(getFilesDir().getAbsolutePath()) && isNewFile))){
						// album IDs from the Android music DB (".int") are kept as they are
						if(cover != null && (cover.endsWith(".int") || (new File(cover)).exists())) //$NON-NLS-1$
							nextCover = cover;
						else
							nextCover = null;
						// A folder change after the first folder animates; a direction set by the
						// buttons is kept, otherwise it swipes left. Without a folder change no
						// animation is used.
						if(iPlayback.getCurrentFolderPid() != oldFolderId && oldFolderId != -1){
							if(coverAnimation == 0)
								coverAnimation = 1;
						} else {
							// folder not changed - no animation
							coverAnimation = 0;
						}
						showNewCover();
					} else if(iPlayback.getCurrentFolderPid() != oldFolderId && oldFolderId != -1) {
						// The same cover is shown again so the folder change still animates.
						nextCover = oldCover;
						// folder changed but cover not changed, keep the selected animation
						showNewCover();
					} else if(isNewFile) {
						// A new file with the same cover is shown again without animation.
						nextCover = oldCover;
						// no animation
						coverAnimation = 0;
						showNewCover();
					} else {
						// no animation
						coverAnimation = 0;
					}
					// Remembered for comparison on the next refresh.
					oldFolderId = iPlayback.getCurrentFolderPid();
	            	oldCover = cover;
				}
				
				// Controls stay disabled while tags are read.
				if (readingTags) {
					setAllButtonsClickable(false);
				} else {
					setAllButtonsClickable(true);
					
					// The play button shows the pause image while playing and the play image
					// otherwise, in the current image set.
					if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING){
		        		if("black".equals(currentButtonImages)) //$NON-NLS-1$
		        			playBtn.setImageResource(R.drawable.pause_inv);
		        		else
		        			playBtn.setImageResource(R.drawable.pause);
		        		playBtn.setContentDescription(getString(R.string.pause));
		        	} else {
		        		if("black".equals(currentButtonImages)) //$NON-NLS-1$
		        			playBtn.setImageResource(R.drawable.play_inv);
		        		else
		        			playBtn.setImageResource(R.drawable.play);
	        			playBtn.setContentDescription(getString(R.string.play));
		        	}
					
					/* Track length */
					oldTrack = iPlayback.getTrackPath();
					// Track length in ms also becomes the seek bar maximum.
					trackLength = iPlayback.getTrackLength();
					seekTime.setMax(trackLength);
					
					// Formats the length: 3725000 ms gives 3725 s, 1 hour, 125 s left, so 2
					// minutes and 5 seconds, shown as 1:02:05; a length under an hour is shown as
					// minutes:seconds.
					int lengthSecs = trackLength / 1000;
					int lengthHours = lengthSecs / 3600;
					lengthSecs = lengthSecs % 3600;
					int mins = lengthSecs / 60;
					int secs = lengthSecs % 60;
					if (lengthHours > 0)
						totalTime.setText(String.format("%d:%02d:%02d", lengthHours, mins, secs)); //$NON-NLS-1$
					else
						totalTime.setText(String.format("%d:%02d", mins, secs));					 //$NON-NLS-1$
					if(totalTime2 != null)
						totalTime2.setText(totalTime.getText());
					
					/* Current position */
					showCurrentTime();

					// update current time while playing
					if(iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING){
						// The repeating time update runs only while playing.
						handler.removeCallbacks(timeUpdateRunnable);
						handler.post(timeUpdateRunnable);
					} else {
						handler.removeCallbacks(timeUpdateRunnable);
					}

					// If the cover visibility no longer matches whether a file exists, initButtons
					// brings the controls back in line.
					int state = iPlayback.getCurrentState();
	    			if(state == PlaybackService.STATE_NOFILE && coverImage.getVisibility() == View.VISIBLE 
	    					|| state != PlaybackService.STATE_NOFILE && coverImage.getVisibility() != View.VISIBLE){
	    				initButtons();
	    			}
					
					if (state == PlaybackService.STATE_PLAYING || state == PlaybackService.STATE_PAUSED)
						stopBtn.setEnabled(true);
					else
						stopBtn.setEnabled(false);
				}
				/* Display alarm */
				if(alarmTime != null){
					// The alarm label shows only a future alarm: within 24 hours it shows the
					// time, later alarms get the abbreviated weekday and a comma in front. -1
					// means no alarm.
					long timestamp = iPlayback.getNextAlarm();
					long now = System.currentTimeMillis();
					if(timestamp != -1 && timestamp >= now){
						String alarmTimeText = DateFormat.getTimeFormat(this).format(new Date(timestamp));
						if(timestamp <= now + (24 * 3600 * 1000)){
							alarmTime.setText(alarmTimeText);
							alarmTime.setVisibility(View.VISIBLE);
						} else {
							String alarmDay = new SimpleDateFormat("EEE, ").format(new Date(timestamp)); //$NON-NLS-1$
							alarmTime.setText(alarmDay + alarmTimeText);
							alarmTime.setVisibility(View.VISIBLE);
						}
					} else {
						alarmTime.setVisibility(View.GONE);
					}
				}
				
				/* Display sleep timer alarm */
				if(sleepTime != null){
					// A future sleep time shows its clock time; without one, a sleep-at-track-end
					// setting shows its own text, and otherwise the label hides.
					long timestamp = iPlayback.getSleepTimer();
					if(timestamp != -1 && timestamp > System.currentTimeMillis()){
						String sleepTimeText = DateFormat.getTimeFormat(this).format(new Date(timestamp));
						sleepTime.setText(sleepTimeText);
						sleepTime.setVisibility(View.VISIBLE);
					} else {
						if(iPlayback.getSleepTimerTrackFinish()){
							sleepTime.setText(R.string.sleepTrackFinish);
							sleepTime.setVisibility(View.VISIBLE);
						} else {
							sleepTime.setVisibility(View.GONE);
						}
					}
				}
			} else if (iPlayback != null && iPlayback.getCurrentState() == PlaybackService.STATE_SERVICE_INITIALIZING) {
				// The service is still reading folders, so polling of the folder-read progress
				// starts. That poll calls finalizeInitialization once reading ends.
				handler.removeCallbacks(updateReadFolderRunnable);
				// The poll is restarted without duplicates; it calls finalizeInitialization when
				// the read ends.
				handler.post(updateReadFolderRunnable);
			}
		} catch (RemoteException e) {
			// ignore
		}
	}
	
	/**
	 * Both clock and date use the device's locale time and date formats; a missing view is
	 * skipped.
	 */
	protected void updateTime(){
		if(clockText != null)
			clockText.setText(DateFormat.getTimeFormat(this).format(new Date(System.currentTimeMillis())));
		if(dateText != null)
			dateText.setText(DateFormat.getDateFormat(this).format(new Date(System.currentTimeMillis())));
	}
	
	/**
	 * Moves the seek bar to the service position unless the user holds it, then shows elapsed or
	 * remaining time. For a 3725000 ms track at 600000 ms with remaining time on, the text is
	 * -0:52:05, since 3125 s are left.
	 */
	protected void showCurrentTime(){
		try {
			if(iPlayback != null){
				int pos = iPlayback.getCurrentPosition();
				if(! seekTime.isPressed())
					seekTime.setProgress(pos);
				
				if (showRemainingTime)
					pos = trackLength - pos;

				pos = pos / 1000;
				int hours = pos / 3600;
				pos = pos % 3600;
				int mins = pos / 60;
				int secs = pos % 60;
				
				// Whether hours appear depends on the track length, not the shown value, so the
				// format does not change during a track.
				int lengthHours = trackLength / (1000 * 3600);
				if (lengthHours > 0)
					currentTime.setText(String.format("%c%d:%02d:%02d", showRemainingTime ? '-' : ' ', //$NON-NLS-1$
							hours, mins, secs)); 
				else
					currentTime	.setText(String.format("%c%d:%02d", showRemainingTime ? '-' : ' ', //$NON-NLS-1$
							mins, secs));
				if(currentTime2 != null)
					currentTime2.setText(currentTime.getText());
			}
		} catch (RemoteException e) {
			// ignore
		}
	}
	
	// coverAnimation: 0 = fade, 1 = swipe to the left, 2 = swipe to the right
	protected void showNewCover() {
		// With no image in the view the next cover loads at once; otherwise the out-animation runs
		// first and its listener loads the next cover.
		if(coverImage.getDrawable() == null){
			showNextCoverImage();
		} else {
			switch(coverAnimation){
			case 0:
				coverImage.startAnimation(fadeOut);
				break;
			case 1:
				coverImage.startAnimation(swipeOutToLeft);
				break;
			case 2:
				coverImage.startAnimation(swipeOutToRight);
				break;
			}
		}
	}

	/**
	 * Loads nextCover into the view at 300 dp square, or 450 dp on large screens. A file path is
	 * loaded directly, a name ending in .int is an album id looked up in the media library, and
	 * anything else gives the default cover.
	 */
	protected void showNextCoverImage() {
		if(coverImage.getDrawable() != null)
			coverImage.getDrawable().setCallback(null);

		int size;
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
			size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 450f, getResources().getDisplayMetrics());
		else
			size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, getResources().getDisplayMetrics());
		
		if(nextCover != null && (new File(nextCover)).exists()){
			try{
				Bitmap bitmap = BitmapUtil.loadResizedBitmap(nextCover, size, size, true);
				// When a cover under the app's files directory cannot be decoded, an image is
				// searched in the track's folder, and in parent folders when that preference is
				// on.
				if(bitmap == null && nextCover.startsWith(getFilesDir().getAbsolutePath())){
					// read cover file from folder
					String file = null;
					if(iPlayback.getTrackInfo() != null)
						file = iPlayback.getTrackInfo().getFile();
					String folderImg = Id3TagReader.getCoverForPath(iPlayback.getCurrentFolderPath(),
							file, iPlayback.getRootFolderInfo().getFullPath(), coversFromParentFolders);
					if(folderImg != null)
						bitmap = BitmapUtil.loadResizedBitmap(folderImg, size, size, true);
				}
				// Any failure to get a bitmap falls back to the default cover.
				if(bitmap != null){
					coverImage.setImageBitmap(bitmap);
				} else {
					setDefaultCover();
				}
			} catch (Throwable e){
				Log.e(APP_NAME, "Error loading bitmap", e); //$NON-NLS-1$
				setDefaultCover();
			}
		} else if(nextCover != null && nextCover.endsWith(".int")){ //$NON-NLS-1$
			// album ID from Music Android DB
            long albumId = Long.parseLong(nextCover.substring(0, nextCover.indexOf('.')));
            // The number before the first dot is the album id; if the library has no image the
            // view keeps its current image.
            Bitmap oriBitmap = Id3TagReader.getBitmapFromLibrary(this, albumId);
            if(oriBitmap != null){
				// The library bitmap is scaled to the view size and the original recycled right
				// away to free its memory.
				Bitmap bitmap = Bitmap.createScaledBitmap(oriBitmap, size, size, false);
				oriBitmap.recycle();
    			coverImage.setImageBitmap(bitmap);
            }
		} else {
			setDefaultCover();
		}
	}
	
	/**
	 * Resetting oldCover lets the next update load a real cover again.
	 */
	private void setDefaultCover() {
		oldCover = null;
		coverImage.setImageResource(getDefaultCoverResource(this));
	}
	
	/**
	 * Maps the cover preference to a drawable: questionmark and android have big variants for
	 * large screens, icon uses the app icon, and any other value gives the remaining default
	 * cover.
	 */
	public static int getDefaultCoverResource(Context context){
		String cover = MainPreferences.getSharedPreferences(context).getString("cover", "questionmark"); //$NON-NLS-1$ //$NON-NLS-2$
		int resource;
		if(cover.equals("questionmark")){ //$NON-NLS-1$
			if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
				resource = R.drawable.nocover_qm_big;
			else
				resource = R.drawable.nocover_qm;
		} else if(cover.equals("android")){ //$NON-NLS-1$
			if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
				resource = R.drawable.nocover_android_big;
			else
				resource = R.drawable.nocover_android;
		} else if(cover.equals("icon")){ //$NON-NLS-1$
			resource = R.drawable.icon;
		} else {
			if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
				resource = R.drawable.nocover_morty_big;
			else
				resource = R.drawable.nocover_morty;
		}
		return resource;
	}

	/**
	 * Runs when an out-animation ends: loads the next image and plays the matching in-animation,
	 * swipe left continuing from the right and swipe right from the left.
	 */
	protected Animation.AnimationListener coverSwipeOutListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			showNextCoverImage();
			
			switch(coverAnimation){
			case 0:
				coverImage.startAnimation(fadeIn);
				break;
			case 1:
				coverImage.startAnimation(swipeInFromRight);
				break;
			case 2:
				coverImage.startAnimation(swipeInFromLeft);
				break;
			}
			
			// The direction applies to one change only; later changes fade unless set again.
			coverAnimation = 0;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};
	
	/**
	 * Opens the track search for REQ_FILES when files exist. It returns false so the system search
	 * does not open as well.
	 */
	@Override
	public boolean onSearchRequested(){
    	if(iPlayback != null){
    		try{
    			if(iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE){
					Intent intent = new Intent(this, TrackSearch.class);
					startActivityForResult(intent, REQ_FILES);
    			}
    		} catch(RemoteException e){
    			// ignore
    		}
    	}
		
		return false;
	}

	/**
	 * The picker returns the position in seconds, so it is multiplied by 1000 for the service. If
	 * playback was running before the picker and the service is paused now, pause is called once
	 * more.
	 */
	protected void gotoSelectedPosition(Bundle resultData) {
		if(resultData != null){			
			int pos = resultData.getInt("position"); //$NON-NLS-1$
			try {
				iPlayback.seek(pos * 1000);
				if (resultData.getBoolean("wasPlaying") //$NON-NLS-1$
						&& iPlayback.getCurrentState() == PlaybackService.STATE_PAUSED)
					iPlayback.pause();
			} catch (RemoteException e) {
				// ignore
			}
		}
	}

	/**
	 * Asks the service to jump to the bookmarked file and position.
	 */
	protected void gotoSelectedBookmark(Bundle resultData) {
		if(resultData != null){	
			String filename = resultData.getString("filename"); //$NON-NLS-1$
			int pos = resultData.getInt("position"); //$NON-NLS-1$
			try {
				iPlayback.gotoBookmark(filename, pos, 2);
			} catch (RemoteException e) {
				// ignore
			}
		}
	}
	
	/**
	 * Releases the lock only if still held and forgets it, so the next alarm takes a new one.
	 */
	public void releaseWakeLock() {
		if(standbyWakeLock != null){
			if(standbyWakeLock.isHeld()){
				standbyWakeLock.release();
			}
			standbyWakeLock = null;
		}
	}
	
	/**
	 * One helper creates the sleep timer dialog and lets onPause and onConfigurationChanged cancel
	 * it.
	 */
	SleepTimerDialogHelper sleepTimerDialogHelper = new SleepTimerDialogHelper();
	
	/**
	 * OK on the sleep dialog sets the timer with its time and track-end flag when active, or
	 * cancels it otherwise.
	 */
	private SleepTimerDialogHelper.OnClickInterface onSleepTimerUpdate = new SleepTimerDialogHelper.OnClickInterface(){
		@Override
		public void onOkClick(SleepTimerDialogHelper sender) {
			try {
				if(sender.isActive())
					iPlayback.setSleepTimer(sender.getTime(), sender.isTrackFinish());
				else
					iPlayback.cancelSleepTimer();
			} catch (RemoteException e) {
				// ignore
			}
		}
	};

    /**
     * Called when cover image is clicked
     */
    protected View.OnClickListener onCoverClickListener = new View.OnClickListener(){
        // Opens the folder list, only when the service has files.
        public void onClick(View v){
        	if(iPlayback != null){
        		try{
        			if(iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE){
	        			Intent intent = new Intent(MainPlayer.this, FolderList.class);
	        			startActivityForResult(intent, REQ_FOLDERS);
        			}
        		} catch(RemoteException e){
        			// ignore
        		}
        	}
        }
    };

    /**
     * Called when track info is clicked
     */
    protected View.OnClickListener onTrackClickListener = new View.OnClickListener(){
        // Opens the track list, only when the service has files.
        public void onClick(View v){
        	if(iPlayback != null){
        		try{
        			if(iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE){
						Intent intent = new Intent(MainPlayer.this, TrackList.class);
						startActivityForResult(intent, REQ_FILES);
        			}
        		} catch(RemoteException e){
        			// ignore
        		}
        	}
        }
    };
    
    /**
     * Called when the menu button is clicked
     */
    protected View.OnClickListener onMenuClickListener = new View.OnClickListener(){
        // The system menu style opens the options menu and sets the return level to 2; other
        // styles open the app's own menu dialog of type 2.
        public void onClick(View v){
			SharedPreferences prefs = MainPreferences.getSharedPreferences(MainPlayer.this);
			
			String orientation = ""; //$NON-NLS-1$
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				orientation = "_landscape"; //$NON-NLS-1$
			else
				orientation = "_portrait"; //$NON-NLS-1$
			if(prefs.getString("menuStyle" + orientation,"gallery").equals("system")){ //$NON-NLS-1$ //$NON-NLS-2$
				lastShownMenuType = 2;
		        openOptionsMenu();
			} else {
				showOwnMenu(2);
			}
        }
    };
    
    /**
     * Saves the new display choice right away and redraws the time without waiting for the next
     * update.
     */
    public View.OnClickListener onToggleTimeDisplayClickListener = new View.OnClickListener(){
        public void onClick(View v){
        	showRemainingTime = !showRemainingTime;
			SharedPreferences prefs = MainPreferences.getSharedPreferences(MainPlayer.this);
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.putBoolean("showRemainingTime", showRemainingTime); //$NON-NLS-1$
    		edit.commit();
    		showCurrentTime();
        }
    };
    
    /**
     * Called when alarm clock button is clicked
     */
    protected View.OnClickListener onAlarmClickListener = new View.OnClickListener(){
        // Opens the alarm clock screen while the service is bound.
        public void onClick(View v){
        	if(iPlayback != null){
        		Intent intent = new Intent(MainPlayer.this, AlarmClock.class);
				startActivity(intent);
        	}
        }
    };
    
   /**
     * Called when sleep timer button is clicked
     */
    protected View.OnClickListener onSleepClickListener = new View.OnClickListener(){
        // Opens the sleep timer dialog preset with the service's current timer; any error, such as
        // a lost service, is ignored.
        public void onClick(View v){
        	if(iPlayback != null){
        		try {
        			AlertDialog dlg = sleepTimerDialogHelper.createDialog(MainPlayer.this, onSleepTimerUpdate,
        					iPlayback.getSleepTimer(), iPlayback.getSleepTimerTrackFinish());
    				dlg.show();
				} catch (Throwable e) {
					// ignore any error
				}
        	}
        }
    };
    
    /**
     * Every progress change caused by the user seeks at once, so dragging seeks continuously;
     * changes made by showCurrentTime have fromUser false and do not seek. Touch start and end
     * reset moveType so a drag is not also taken as a swipe.
     */
    public SeekBar.OnSeekBarChangeListener onSeekTimeChangeListener = 
        new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
			moveType = 0;
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			moveType = 0;
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
        	try {
				if(fromUser && iPlayback != null)
					iPlayback.seek(progress);
			} catch (RemoteException e) {
				// ignore
			}
			
		}
	};
    
    /**
     * Called when set time button is clicked
     */
    protected View.OnClickListener onSetTimeClickListener = new View.OnClickListener(){
        // Opens the time picker with the length and position in seconds, passing whether playback
        // was running.
        public void onClick(View v){
        	if(iPlayback != null){
        		try {
        			Intent intent = new Intent(MainPlayer.this, TrackTimePicker.class);
            		intent.putExtra("length", iPlayback.getTrackLength() / 1000); //$NON-NLS-1$
                    intent.putExtra("position", iPlayback.getCurrentPosition() / 1000); //$NON-NLS-1$
	                // wasPlaying tells the result to resume; playback is paused before the picker opens.
	                intent.putExtra("wasPlaying", iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING); //$NON-NLS-1$
					// Pausing is done after the state was copied into the intent.
					if(iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING)
						iPlayback.pause();
					startActivityForResult(intent, REQ_SETTIME);
				} catch (RemoteException e) {
				    throw new RuntimeException("Error in stop", e); //$NON-NLS-1$
				}
        	}
        }
    };
    
    /**
     * Called when add bookmark button is clicked
     */
    protected View.OnClickListener onAddBookmarkClickListener = new View.OnClickListener(){
        // Opens the bookmark editor with length and position in ms, unlike the time picker's
        // seconds; a track without a path is ignored.
        public void onClick(View v){
        	if(iPlayback != null){
        		try {
					String file = iPlayback.getTrackPath();
					if (file != null && file.length() != 0) {
						boolean wasPlaying = false;
						if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING){
							wasPlaying = true;
						}
						Intent intent = new Intent(MainPlayer.this,
								BookmarkEdit.class);
						intent.putExtra("length", iPlayback.getTrackLength()); //$NON-NLS-1$
						intent.putExtra("position", iPlayback.getCurrentPosition()); //$NON-NLS-1$
						intent.putExtra("wasPlaying", wasPlaying); //$NON-NLS-1$
						intent.putExtra("filename", file); //$NON-NLS-1$
						startActivity(intent);
					}
				} catch (RemoteException e) {
				    throw new RuntimeException("Error in stop", e); //$NON-NLS-1$
				}
        	}
        }
    };
    
    /**
     * Called when bookmarks button is clicked
     */
    protected View.OnClickListener onBookmarksClickListener = new View.OnClickListener(){
        // Opens the bookmark list, passing whether playback is running; the chosen bookmark comes
        // back through REQ_BOOKMARK.
        public void onClick(View v){
        	if(iPlayback != null){
        		try {
        			Intent intent = new Intent(MainPlayer.this, BookmarkList.class);
        			boolean wasPlaying = false;
        			if(iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING){
        				wasPlaying = true;
        			}
                	intent.putExtra("wasPlaying", wasPlaying); //$NON-NLS-1$
					startActivityForResult(intent, REQ_BOOKMARK);
				} catch (RemoteException e) {
				    throw new RuntimeException("Error in stop", e); //$NON-NLS-1$
				}
        	}
        }
    };
    
    /**
     * Called when play button is clicked
     */
    protected View.OnClickListener onPlayClickListener = new View.OnClickListener(){
        // Calls the service's pause when files exist; updateTrackInfos later switches the button
        // image to match the new state.
        public void onClick(View v){
        	try {
    			if(iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE){
       				iPlayback.pause();
    			}
			} catch (RemoteException e) {
				// A dead service is ignored because the connection callback handles it; other
				// remote errors are rethrown.
				if (!(e instanceof DeadObjectException))
				    throw new RuntimeException("Error in pause", e); //$NON-NLS-1$
			}
        }
    };

    /**
     * Called when stop button is clicked
     */
    protected View.OnClickListener onStopClickListener = new View.OnClickListener(){
        // Stopping also releases the alarm wake lock, since the screen no longer needs to stay on.
        public void onClick(View v){
        	try {
        		if(iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE){
        			releaseWakeLock();
        			iPlayback.stop();
       			}
			} catch (RemoteException e) {
				if (!(e instanceof DeadObjectException))
				    throw new RuntimeException("Error in stop", e); //$NON-NLS-1$
			}
        }
    };
    
    /**
     * Called when folder next button is clicked
     */
    protected View.OnClickListener onFolderNextClickListener = new View.OnClickListener(){
        // The direction is set before the change so the resulting track callback swipes the cover
        // left.
        public void onClick(View v){
        	try {
        		if(iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE){
        			coverAnimation = 1;
        			iPlayback.gotoNextFolder();
        		}
			} catch (RemoteException e) {
				if (!(e instanceof DeadObjectException))
				    throw new RuntimeException("Error in next folder", e); //$NON-NLS-1$
			}
        }
    };

    /**
     * Called when folder previous button is clicked
     */
    protected View.OnClickListener onFolderPrevClickListener = new View.OnClickListener(){
        public void onClick(View v){
        	try {
        		if(iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE){
        			// Previous folder sets the right swipe.
        			coverAnimation = 2;
        			iPlayback.gotoPrevFolder();
        		}
			} catch (RemoteException e) {
				if (!(e instanceof DeadObjectException))
				    throw new RuntimeException("Error in prev. folder", e); //$NON-NLS-1$
			}
        }
    };
    
    /**
     * Called when track next button is clicked
     */
    protected View.OnClickListener onTrackNextClickListener = new View.OnClickListener(){
        public void onClick(View v){
        	try {
        		if(iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE){
        			coverAnimation = 1;
        			iPlayback.gotoNextTrack();
        		}
			} catch (RemoteException e) {
				if (!(e instanceof DeadObjectException))
				    throw new RuntimeException("Error in next track", e); //$NON-NLS-1$
			}
        }
    };

    /**
     * Called when track previous button is clicked
     */
    protected View.OnClickListener onTrackPrevClickListener = new View.OnClickListener(){
        public void onClick(View v){
        	try {
        		if(iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE){
        			coverAnimation = 2;
        			iPlayback.gotoPrevTrack();
        		}
			} catch (RemoteException e) {
				if (!(e instanceof DeadObjectException))
				    throw new RuntimeException("Error in prev. track", e); //$NON-NLS-1$
			}
        }
    };
    
    /**
     * Called when rewind is clicked
     */
    protected View.OnClickListener onRewindClickListener = new View.OnClickListener(){
        // Steps back by seekTimespan seconds only when the position is past one step: with 10
        // seconds, a position of 8000 ms does not move.
        public void onClick(View v){
        	if(iPlayback != null){
        		try{
        			int pos = iPlayback.getCurrentPosition();
        			if(pos > seekTimespan * 1000)
        				iPlayback.seek(pos - seekTimespan * 1000);
        		} catch(RemoteException e){
        			if (!(e instanceof DeadObjectException))
        			    throw new RuntimeException("Error in stop", e); //$NON-NLS-1$
        		}
        	}
        }
    };

    /**
     * Called when fast forward is clicked
     */
    protected View.OnClickListener onFfwdClickListener = new View.OnClickListener(){
        // Steps forward only when more than one step plus a second remains: with 10 seconds and a
        // 60000 ms track, positions from 49000 ms on do not move.
        public void onClick(View v){
        	if(iPlayback != null){
        		try{
        			int pos = iPlayback.getCurrentPosition();
        			if(pos < iPlayback.getTrackLength() - (seekTimespan + 1) * 1000)
        				iPlayback.seek(pos + seekTimespan * 1000);
        		} catch(RemoteException e){
        			if (!(e instanceof DeadObjectException))
        			    throw new RuntimeException("Error in stop", e); //$NON-NLS-1$
        		}
        	}
        }
    };
    
    /**
     * Repeats the rewind or fast forward step every 500 ms while seekType is not 0, with the same
     * bounds as single clicks; a lost service stops it silently.
     */
    protected Runnable seekRunnable = new Runnable(){
    	public void run(){
        	if(iPlayback != null){
        		try{
    	        	int pos = iPlayback.getCurrentPosition();
    				if(seekType == -1){
    	        		// rewind
    	    			if(pos > seekTimespan * 1000)
    	    				iPlayback.seek(pos - seekTimespan * 1000);
    	        		handler.postDelayed(seekRunnable, 500);
    	        	} else if(seekType == 1){
    	        		// fast forward
    	    			if(pos < iPlayback.getTrackLength() - (seekTimespan + 1) * 1000)
    	    				iPlayback.seek(pos + seekTimespan * 1000);
    	        		handler.postDelayed(seekRunnable, 500);
    	        	}
    			} catch(RemoteException e){
    				// ignore
    			}
    		}
    	}
    };
    
    /**
     * Called when rewind is long clicked
     */
    protected View.OnLongClickListener onRewindLongClickListener = new View.OnLongClickListener(){
		// Starting the repeated seek returns true so no normal click follows.
		public boolean onLongClick(View v) {
        	if(iPlayback != null){
            	seekType = -1;
            	handler.post(seekRunnable);
        	}
			return true;
		}
    };

    /**
     * Called when fast forward is long clicked
     */
    protected View.OnLongClickListener onFfwdLongClickListener = new View.OnLongClickListener(){
		public boolean onLongClick(View v) {
        	if(iPlayback != null){
            	seekType = 1;
            	handler.post(seekRunnable);
        	}
			return true;
		}
    };
    
    /**
     * Ends a long-press seek when the press ends.
     */
    protected LongPressImageButton.OnCancelLongClickListener onCancelSeekLongClickListener
			= new LongPressImageButton.OnCancelLongClickListener(){
		public void onCancelLongClick(View v) {
			seekType = 0;
			handler.removeCallbacks(seekRunnable);
		}
	};
	
	// Play mode selection
	protected AdapterView.OnItemSelectedListener onPlayModeSelectedListener
			= new AdapterView.OnItemSelectedListener(){
		// The selected index is saved as the default play mode and sent to the service.
		public void onItemSelected(AdapterView<?> parent, View item, int pos, long id) {
			SharedPreferences prefs = MainPreferences.getSharedPreferences(MainPlayer.this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("defPlayMode", Integer.toString(pos)); //$NON-NLS-1$
			editor.commit();
        	if(iPlayback != null){
        		try{
        			iPlayback.setPlayMode(pos);
        		}catch(Exception e){
        			Log.e(APP_NAME, "Error setting play mode", e); //$NON-NLS-1$
        		}
        	}
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	// moveType: 0 = none, 1 = on cover, 2 = outside of the cover
	byte moveType = 0;
	/**
	 * Start position and time of the current touch, used to classify the swipe on release.
	 */
	float downX, downY;
	long swipeStartTime;
	
	/**
	 * Detects quick swipes anywhere outside the seek bar and the slide handle and maps them to
	 * player actions; swipes that trigger an action are not passed on to the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = false;

		SharedPreferences prefs = MainPreferences.getSharedPreferences(MainPlayer.this);

		// On LockScreen, gestures need the keyguardAllowGestures preference.
		if(iPlayback != null && (! (this instanceof LockScreen) || prefs.getBoolean("keyguardAllowGestures", false))){ //$NON-NLS-1$
			int[] location = new int[2];
			
			// The same array first holds the seek bar position and then the cover view position.
			seekTime.getLocationOnScreen(location);

			int[] slideHandleLocation = new int[2];
			int slideHandleHeight = 0;
			View slideHandle = findViewById(R.id.slideHandleButton);
			if(slideHandle != null){
				slideHandle.getLocationOnScreen(slideHandleLocation);
				slideHandleHeight = slideHandle.getHeight();
			} else {
				// Without a slide handle its range becomes -1 to -1, which leaves every touch
				// outside of it.
				slideHandleLocation[0] = -1; 
				slideHandleLocation[1] = -1;
			}

			// gestures only outside of the seek bar and the slide handle
			if((event.getY() < location[1] || event.getY() > location[1] + seekTime.getHeight()) 
					&& (event.getY() < slideHandleLocation[1] || event.getY() > (slideHandleLocation[1] + slideHandleHeight))){
				coverView.getLocationOnScreen(location);

				// Remembers whether the touch started on the cover (1) or elsewhere (2), since the
				// position action treats them differently.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// New touches
					if (event.getY() >= location[1]
							&& event.getY() <= (location[1] + coverView.getHeight())
							&& event.getX() >= location[0]
							&& event.getX() <= (location[0] + coverView.getWidth())) {
						moveType = 1;
					} else {
						moveType = 2;
					}
					downX = event.getX();
					downY = event.getY();
					swipeStartTime = SystemClock.uptimeMillis();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					boolean upDown = false;
					String action = null;
					int direction = 0;
					
					// The swipe is vertical when the vertical travel is larger than the horizontal
					// one.
					if(Math.abs(downX - event.getX()) < Math.abs(downY - event.getY()))
						upDown = true;
					else
						upDown = false;
					
					// Releasing after a long-press seek only stops the seek and triggers no swipe
					// action.
					if (seekType != 0) {
						// stop a running long press seek
						seekType = 0;
						handler.removeCallbacks(seekRunnable);
					} else if ((SystemClock.uptimeMillis() - swipeStartTime) <= 1000) {
						// only quick swipes
						if (! upDown) {
							action = prefs.getString("swipeLeftRightAction", "position"); //$NON-NLS-1$ //$NON-NLS-2$
							// horizontal swipe
							float diff = downX - event.getX();
							// A swipe needs more than 50 pixels of travel within 1000 ms; with a
							// diff of -80 the direction is 1, and 30 gives none.
							if (diff < -50)
								direction = 1;
							else if (diff > 50)
								direction = -1;
							if(prefs.getBoolean("swipeLeftRightInvert", false)) //$NON-NLS-1$
								direction = -direction;
						} else {
							action = prefs.getString("swipeUpDownAction", "track"); //$NON-NLS-1$ //$NON-NLS-2$
							// vertical swipe
							float diff = downY - event.getY();
							if (diff < -50)
								direction = 1;
							else if (diff > 50)
								direction = -1;
							if(prefs.getBoolean("swipeUpDownInvert", false)) //$NON-NLS-1$
								direction = -direction;
						}
					}

					// Only a swipe with direction and an action counts as handled.
					if (direction != 0 && action != null) {
						handleSwipe(event, direction, location, action, upDown);
						handled = true;
					}

					moveType = 0;
				}
			} else {
				moveType = 0;
			}
        }

		if (! handled)
			handled = super.dispatchTouchEvent(event);
		return handled;        
    }

	/**
	 * Runs the configured action for a swipe. For position, a swipe that starts and ends on the
	 * cover changes folder, one that starts and ends outside it changes track, and mixed swipes do
	 * nothing. Track and folder use -1 for next and 1 for previous, and the remaining actions map
	 * -1 to the decreasing side.
	 */
	protected void handleSwipe(MotionEvent event, int direction, int[] location, String action, boolean upDown) {
		if (action.equals("position")) { //$NON-NLS-1$
			if (event.getY() >= location[1]
				&& event.getY() <= (location[1] + coverView.getHeight())
				&& event.getX() >= location[0]
				&& event.getX() <= (location[0] + coverView.getWidth())) {
				if (moveType == 1) {
					if (direction == -1) {
						onFolderPrevClickListener.onClick(null);
					} else {
						onFolderNextClickListener.onClick(null);
					}
				}
			} else {
				if (moveType == 2) {
					if (direction == -1) {
						onTrackPrevClickListener.onClick(null);
					} else {
						onTrackNextClickListener.onClick(null);
					}
				}
			}
		} else if(action.equals("position")){ //$NON-NLS-1$
			if (direction == -1) {
				onRewindClickListener.onClick(null);
			} else {
				onFfwdClickListener.onClick(null);
			}
		} else if(action.equals("track")){ //$NON-NLS-1$
			// Direction -1, from a left or upward swipe unless inverted, moves to the next track.
			if (direction == -1) {
				onTrackNextClickListener.onClick(null);
			} else {
				onTrackPrevClickListener.onClick(null);
			}
		} else if(action.equals("folder")){ //$NON-NLS-1$
			if (direction == -1) {
				onFolderNextClickListener.onClick(null);
			} else {
				onFolderPrevClickListener.onClick(null);
			}
		} else if(action.equals("volume")){ //$NON-NLS-1$
			AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
			// Vertical direction is flipped so an upward swipe, direction -1, raises the volume.
			if(upDown) direction = -direction;
			if (direction == -1) {
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			} else {
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
		} else if(action.equals("playPause")){ //$NON-NLS-1$
			// Direction -1 stops playback, and 1 uses the play button's action.
			if (direction == -1) {
				onStopClickListener.onClick(null);
			} else {
				onPlayClickListener.onClick(null);
			}
		} else if(action.equals("seek")){ //$NON-NLS-1$
			if (direction == -1) {
				onRewindClickListener.onClick(null);
			} else {
				onFfwdClickListener.onClick(null);
			}
		}
	}
	
	/**
	 * Uses the alarm volume, or the start volume when that is -1, as a percentage of the music
	 * stream maximum; -1 in both leaves the volume unchanged.
	 */
	private void setAlarmVolume() {
    	SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
    	int volume = Integer.parseInt(prefs.getString("alarmVolume", "-1")); //$NON-NLS-1$ //$NON-NLS-2$
		if(volume == -1)
			volume = Integer.parseInt(prefs.getString("startVolume", "-1")); //$NON-NLS-1$ //$NON-NLS-2$
		if(volume != -1){
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int vol = max * volume / 100; 
			am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
		}
	}
	
	/**
	 * True when at least one activity handles the action as a default intent.
	 */
	public boolean isIntentAvailable(String action) {
		Log.d(APP_NAME, "check for intent " + action); //$NON-NLS-1$
		final PackageManager packageManager = this.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(	intent, 
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
    /**
     * From API level 11 on, media play and thumb-right keys play, and media pause and start keys
     * pause; both are consumed even when nothing is played.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// handle these key codes only from API level 11
    	if(Build.VERSION.SDK_INT >= 11){
	        switch (keyCode) {
	        case KeyEvent.KEYCODE_MEDIA_PLAY:
	        case KeyEvent.KEYCODE_BUTTON_THUMBR:
				try {
	    			if(iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE){
	    				iPlayback.play();
	    			}
				} catch (RemoteException e) {
					// ignore
				}
				return true;
	        case KeyEvent.KEYCODE_MEDIA_PAUSE:
	        case KeyEvent.KEYCODE_BUTTON_START:
				try {
	    			if(iPlayback != null && iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING){
	    				iPlayback.pause();
	    			}
				} catch (RemoteException e) {
					// ignore
				}
	            return true;
	        }
    	}
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Calls invalidateOptionsMenu() by reflection on API level 11 and above.
	 */
    public void invalidateMenu(){
        if (Build.VERSION.SDK_INT >= 11) {
        	try {
	        	// updateTrackInfos calls this on every refresh, so the menu's suppressed items
	        	// follow the service state.
	        	Method mInvalidateOptionsMenu = Activity.class.getMethod("invalidateOptionsMenu"); //$NON-NLS-1$
	        	if (mInvalidateOptionsMenu != null) {
	        		mInvalidateOptionsMenu.invoke(this);
	        	}
        	} catch (Exception e) {
        		Log.e(APP_NAME, "Reflection error", e); //$NON-NLS-1$
        	}
        }
    }
}
