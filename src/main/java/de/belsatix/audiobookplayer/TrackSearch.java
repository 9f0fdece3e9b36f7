/*
 * Searches audio files through the bound playback service (iPlayback) and shows the matches
 * grouped by folder in an expandable list, above a small now-playing panel. The editor action or
 * the search button calls updateTrackList, which queries searchFile and installs a new adapter. A
 * track click runs the preferred short action, while a long click or the row's menu button opens a
 * seven-item dialog whose index is dispatched in onSelDlgItemClick. The selection moves from
 * selectedFolderPid/selectedTrack into the menu* and delete* snapshots, and picking a track may
 * end the activity through finishWithResponse. Service callbacks refresh the panel through
 * handler, and timeUpdateRunnable reposts itself every 500 ms while playing.
 */
package de.belsatix.audiobookplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.belsatix.BitmapUtil;
import de.belsatix.audiobookplayer.playback.FolderManager;
import de.belsatix.audiobookplayer.playback.PlaybackService;
import de.belsatix.mortplayer.FolderInfo;
import de.belsatix.mortplayer.IOnTrackChanged;
import de.belsatix.mortplayer.TrackInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses iPlayback, handler, prefs and onTrackChanged from BaseSubActivity, and overrides its
 * playbackConnected and clearData hooks.
 */
public class TrackSearch extends BaseSubActivity {
	// Data
	private TrackInfo selectedTrack = null;
	/**
	 * Copied from the selection when the option dialog opens, so the dialog acts on the track it
	 * was opened for even if selectedTrack changes meanwhile.
	 */
	private TrackInfo menuTrack = null; // used for options contextmenu
	/**
	 * Set when the delete confirmation opens; the Yes handler reads it later, together with
	 * deleteFolderPid.
	 */
	private TrackInfo deleteTrack = null;
	/**
	 * A value of -1 means no folder is selected.
	 */
	private long selectedFolderPid = -1; // Selected folder for longclick on track
	private long menuFolderPid = -1; // used for options contextmenu
	private long deleteFolderPid = -1;

	// Layout
	private FolderArrayExpandableAdapter songList;
	/**
	 * Its adapter is replaced on every search and by clearData, so songList always names the
	 * adapter currently shown.
	 */
	private ExpandableListView list = null;

	private EditText searchText;
	private ImageButton searchBtn;
	/**
	 * Shown in place of the list for the too-short, no-match and too-many search messages.
	 */
	private TextView searchNoFiles;

	private ImageView currentCover;
	/**
	 * Stays disabled until playbackConnected finds a loaded file.
	 */
	private ImageView playBtn;

	private TextView trackFile;
	private TextView trackTitle;
	private TextView trackArtistAlbum;

	/**
	 * Max is the track length and progress is the current position, both read from the service.
	 */
	private ProgressBar position;

	// Listeners
	/** Click handler for playing/pausing/stopping the mediaplayer */
	protected View.OnClickListener onPlayClickListener = new View.OnClickListener() {
		// The same listener is bound to the cover and to the play button, so both behave alike;
		// pause is only sent once a file is loaded (state above STATE_NOFILE).
		public void onClick(View v) {
			try {
				if (iPlayback != null) {
					if (iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE)
						iPlayback.pause();
				}
			} catch (RemoteException e) {
				// A DeadObjectException means the service process is gone and is swallowed; any
				// other remote error is rethrown unchecked.
				if (!(e instanceof DeadObjectException))  // Ignore Crashes
					throw new RuntimeException("Error in pause", e);
			}
		}
	};

	/** Runnable to update the progressbar */
	protected Runnable timeUpdateRunnable = new Runnable() {
		// Reschedules itself only while the state is STATE_PLAYING, so updates stop on the first
		// tick after playback pauses or stops.
		public void run() {
			try {
				if (iPlayback != null)
					if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
						position.setProgress(iPlayback.getCurrentPosition());
						// Removing pending copies first keeps at most one instance queued, even
						// though several places post this runnable.
						handler.removeCallbacks(timeUpdateRunnable);
						handler.postDelayed(timeUpdateRunnable, 500);
					}
			} catch (RemoteException e) {
				// nothing yet
			}
		}
	};

	/** Listener for searches */
	private TextView.OnEditorActionListener onSearchActionListener = new TextView.OnEditorActionListener() {
		// Runs the search for any action id and consumes the event.
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			updateTrackList();
			return true;
		}
	};

	protected View.OnClickListener searchButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			updateTrackList();
		}
	};

	/**
	 * Relies on the adapter having recorded which row's button was pressed, through
	 * getClickedFolderPid and getClickedTrack.
	 */
	protected View.OnClickListener itemButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			selectedFolderPid = songList.getClickedFolderPid();
			selectedTrack = songList.getClickedTrack();
			try {
				// Pressing the button of the track that is already current sends pause instead of
				// restarting it.
				if (selectedTrack.getPid() == songList.getCurrentTrack()) {
					iPlayback.pause();
				} else {
					int selectedIndex = 
							iPlayback.getFileIndexInFolder(selectedFolderPid, selectedTrack.getFile());
					// Mode 2 is used when already playing and mode 1 otherwise, which keeps the
					// play state; the option dialog uses 2 for play now and 1 for select stopped.
					if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING)
						iPlayback.gotoTrack(selectedFolderPid, selectedIndex, 2);
					else
						iPlayback.gotoTrack(selectedFolderPid, selectedIndex, 1);
					// Updates the adapter's current-track highlight from the service, and
					// invalidateViews redraws the visible rows with it.
					songList.setCurrentTrack(iPlayback.getTrackInfo().getPid(), iPlayback.getCurrentPosition(),
							iPlayback.getTrackLength(), iPlayback.getCurrentState());
					list.invalidateViews();
				}
				// Starts or stops the progress ticker to match the state after the click.
				if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING)
					handler.postDelayed(timeUpdateRunnable, 500);
				else
					handler.removeCallbacks(timeUpdateRunnable);
			} catch (RemoteException e) {
			}
		}
	};

	/**
	 * Opens the option dialog for the row whose menu button was pressed, and does nothing when the
	 * adapter recorded no track.
	 */
	protected View.OnClickListener menuButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			selectedFolderPid = songList.getClickedFolderPid();
			selectedTrack = songList.getClickedTrack();
			if (selectedTrack != null)
				showOptionMenu(selectedFolderPid, selectedTrack);
		}
	};

	/** Listener for track clicks */
	private ExpandableListView.OnChildClickListener onListClickListener = new ExpandableListView.OnChildClickListener() {
		public boolean onChildClick(ExpandableListView l, View v, int groupPosition,
				int childPosition, long id) {
			// Takes the folder and track straight from the group and child positions rather than
			// from the adapter's clicked-row record.
			selectedFolderPid = songList.getGroupId(groupPosition);
			selectedTrack = (TrackInfo) songList.getChild(groupPosition, childPosition);
			shortClickAction();
			return true;
		}
	};

	public AdapterView.OnItemLongClickListener onListLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
			boolean result = true;
			// The adapter works out the track from the row view; when that yields none, false is
			// returned so the list handles the long click itself.
			songList.determineClickedTrack((LinearLayout)v);
			selectedFolderPid = songList.getClickedFolderPid();
			selectedTrack = songList.getClickedTrack();
			if (selectedTrack != null)
				showOptionMenu(selectedFolderPid, selectedTrack);
			else
				result = false;
			return result;
		}
	};

	/**
	 * The index "which" follows the item order in showOptionMenu: 0 play now, 1 select stopped, 2
	 * as next, 3 playlist add or remove, 4 delete, 5 send, 6 short-click default.
	 */
	public DialogInterface.OnClickListener onSelDlgItemClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (menuTrack != null) {
				// The selection is restored from the menu snapshot because finishWithResponse and
				// deleteFile both read selectedFolderPid and selectedTrack.
				selectedFolderPid = menuFolderPid;
				selectedTrack = menuTrack;

				try {
					// The index is looked up once before the switch, even for cases that do not
					// use it.
					int selectedIndex = 
							iPlayback.getFileIndexInFolder(menuFolderPid, menuTrack.getFile());
					switch (which) {
					case 0: 
						iPlayback.gotoTrack(selectedFolderPid, selectedIndex, 2);
						// The response mode, 0 or 1, mirrors which gotoTrack mode was just sent.
						if (prefs.getBoolean("listsCloseAfterSelection", true))
							finishWithResponse(0);
						break;

					case 1: 
						iPlayback.gotoTrack(selectedFolderPid, selectedIndex, 1);
						if (prefs.getBoolean("listsCloseAfterSelection", true))
							finishWithResponse(1);
						break;


					case 2:
						// Queues the track to play after the current one, without leaving the
						// activity.
						iPlayback.setNextTrack(selectedFolderPid, selectedIndex);
						break;

					case 3:
						// If the track is in the playlist: remove it
						// Else: add to playlist
						if (selectedFolderPid == FolderManager.FOLDER_PID_PLAYLIST) {
							// Inside the playlist folder the index is a playlist position; the
							// size check skips out-of-range values, e.g. index 5 with 5 entries.
							int playlistSize = iPlayback.getFilesOfPlaylist().size();
							if (selectedIndex < playlistSize)
								iPlayback.removeFromPlaylist(selectedIndex);
						}
						else {
							// Outside the playlist, the folder info is passed together with the
							// track so the service can add it.
							FolderInfo fi = iPlayback.getFolderInfo(selectedFolderPid);
							iPlayback.addTrackToPlaylist(fi, selectedTrack);
						}
						break;

					case 4:
						// Delete file
						deleteFile();
						break;

					case 5:
						// send Email
						SendMp3Mail.mail(TrackSearch.this,
								iPlayback.getFolderInfo(selectedFolderPid).getFullPath() + "/" + selectedTrack.getFile(),
								selectedTrack.getTitle());
						break;

					case 6: 
					{
						// Shortclick - default
						CharSequence[] items = getResources().getTextArray(R.array.trackListClick);

						// Opens a second dialog whose choice is stored by onShortClickDefaultClick
						// as the preferred short-click action.
						AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(TrackSearch.this);
						dlgBuilder.setTitle(R.string.shortClickDefault);
						dlgBuilder.setItems(items, onShortClickDefaultClick);
						dlgBuilder.create().show();

						break;
					}

					// Any other index ends the activity with the index itself as mode.
					default:
						// Unknown Item. Shouldn't happen.
						finishWithResponse(which);
					break;
					}
				} catch (RemoteException e) {
				}
			}
		}

		// Confirms, then deletes the file at folder path + "/" + file name through the service and
		// reruns the search so the file drops out of the results.
		private void deleteFile() {
			deleteFolderPid = selectedFolderPid;
			deleteTrack = selectedTrack;
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(TrackSearch.this);
			dlgBuilder.setTitle(R.string.deleteFile);
			// The file name replaces the XXX placeholder in the confirmation text.
			dlgBuilder.setMessage(getString(R.string.deleteFileConfirm).replace("XXX", deleteTrack.getFile()));
			dlgBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					try {
						FolderInfo fi = iPlayback.getFolderInfo(deleteFolderPid);
						String path = fi.getFullPath();
						String file = deleteTrack.getFile();
						iPlayback.deleteFile(deleteFolderPid, path + "/" + file);
						updateTrackList();
					} catch (RemoteException e) {
						// ignore it
					}
				}
			});
			// No does nothing beyond closing the dialog.
			dlgBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dlgBuilder.create().show();
		}

		// The index is stored as a string because shortClickAction reads it back with
		// Integer.parseInt; the order of R.array.trackListClick must match cases 0 to 2 there.
		public DialogInterface.OnClickListener onShortClickDefaultClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Set preference
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("trackMenuShortAction", Integer.toString(which));
				// commit writes the preference synchronously, before the dialog closes.
				edit.commit();
			}
		};
	};

	/** Called when the playback service is connected */
	@Override
	public void playbackConnected() {
		// read current playlist and update status
		try {
			// With no service or no loaded file the activity closes itself, since the panel and
			// the track actions need a current file.
			if ((iPlayback != null) && (iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE)) {
				TrackInfo currentTrack = iPlayback.getTrackInfo();
				setCurrentTrack(currentTrack);
				updateTrackInfos();
				if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
					// Starts the progress ticker only while playing.
					handler.postDelayed(timeUpdateRunnable, 500);
				}
				// Playback control is enabled only once a file is known to be loaded.
				playBtn.setEnabled(true);
			}
			else
				// Service not or not still initialized -> 
				// can't do serious work here any more.
				finish();
		} catch (RemoteException e) {
		}
	}

	/** Read cover and update the track display */
	private void updateTrackInfos() {
		// Does nothing until the service reports itself initialized.
		try {
			if ((iPlayback != null) && (iPlayback.isInitialized())) {
				String currentCoverFile = iPlayback.getTrackCover();
				if (currentCoverFile != null) {
					try {
						// The cover is scaled to 100x100; any Throwable, including memory errors,
						// falls back to the default cover.
						Bitmap bitmap = BitmapUtil.loadResizedBitmap(currentCoverFile, 100, 100, true);
						currentCover.setImageBitmap(bitmap);
					} catch (Throwable e) {
						Log.e("MortPlayer Audio Books", "Error loading bitmap", e);
						currentCover.setImageResource(MainPlayer.getDefaultCoverResource(this));
					}
				} else {
					currentCover.setImageResource(MainPlayer.getDefaultCoverResource(this));
				}
				// Also refreshes the texts, the highlight and the progress bar for the new track.
				setCurrentTrack(iPlayback.getTrackInfo());
				if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
					handler.postDelayed(timeUpdateRunnable, 500);
				}
			}
		} catch (RemoteException e) {
		}
	}

	/** Set current track */
	protected void setCurrentTrack(TrackInfo ti) throws RemoteException {
		if (iPlayback != null) {
			FolderInfo fi = iPlayback.getCurrentFolderInfo();
			// When there is no current folder or track, or the folder's pid is negative, -1 is
			// passed instead of the track pid. The position is always passed as 0 here.
			if ((fi != null) && (fi.getPid() >= 0) && (ti != null))
				songList.setCurrentTrack(ti.getPid(), 0, 
						iPlayback.getTrackLength(), iPlayback.getCurrentState());
			else
				songList.setCurrentTrack(-1, 0,
						iPlayback.getTrackLength(), iPlayback.getCurrentState());
			// The same length value feeds both the adapter and the bar maximum, so progress values
			// are in the service's position units.
			position.setMax(iPlayback.getTrackLength());
			position.setProgress(iPlayback.getCurrentPosition());
			if (ti != null) {
				trackTitle.setText(ti.getTitle());
				// Show filename only if different from title
				if (!ti.getFile().equals(ti.getTitle())) {
					trackFile.setText(ti.getFile());
					trackFile.setVisibility(View.VISIBLE);
				}
				else {
					trackFile.setVisibility(View.GONE);
				}
				// Joins the non-blank parts with ", ": artist " Foo ", a blank album and track
				// number 3 give "Foo, #3"; track numbers of 0 or less are left out.
				StringBuilder trackArtistAlbumText = new StringBuilder();
				if ((ti.getArtist() != null) && (ti.getArtist().trim().length() > 0)) {
					trackArtistAlbumText.append(ti.getArtist().trim());
				}
				if ((ti.getAlbum() != null) && (ti.getAlbum().trim().length() > 0)) {
					if (trackArtistAlbumText.length() > 0)
						trackArtistAlbumText.append(", ");
					trackArtistAlbumText.append(ti.getAlbum().trim());
				}
				if (ti.getTrackNo() > 0) {
					if (trackArtistAlbumText.length() > 0)
						trackArtistAlbumText.append(", ");
					trackArtistAlbumText.append("#");
					trackArtistAlbumText.append(ti.getTrackNo());
				}
				trackArtistAlbum.setText(trackArtistAlbumText.toString());
			}
			else {
				trackTitle.setText("");
				trackArtistAlbum.setText("");
				trackFile.setVisibility(View.GONE);
			}
			// The icon and spoken description name the action a tap performs: pause while playing,
			// play otherwise.
			if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
				playBtn.setImageResource(R.drawable.pause_trans);
				playBtn.setContentDescription(getString(R.string.pause));
				currentCover.setContentDescription(getString(R.string.pause));
			} else {
				playBtn.setImageResource(R.drawable.play_trans);
				playBtn.setContentDescription(getString(R.string.play));
				currentCover.setContentDescription(getString(R.string.play));
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		// The service may call this off the UI thread, so the refresh is posted to handler and any
		// Throwable is caught inside the posted runnable.
		onTrackChanged = new IOnTrackChanged.Stub() {
			public void onTrackChanged() throws RemoteException {
				Runnable changeTrackDisplay = new Runnable() {
					public void run() {
						try {
							if (iPlayback != null) {
								updateTrackInfos();
							}
						}
						catch (Throwable t) {
							// Do not crash the UI Thread
						}
					}
				};
				handler.post(changeTrackDisplay);
			}
		};

		// The callback is created first, so it is already set when initialize() and
		// super.onCreate() run.
		initialize();
		super.onCreate(savedInstanceState);

		// Views are looked up only after super.onCreate has run.
		initElements();
	}

	/** Initialize layouts and listeners */
	private void initElements() {
		// Init song list
		setContentView(R.layout.tracksearch);
		// Starts with an empty adapter, so the list is blank until the first search.
		Map<FolderInfo, List<TrackInfo>> result = new HashMap<FolderInfo, List<TrackInfo>>();
		songList = new FolderArrayExpandableAdapter(this, result, 
				itemButtonClickListener, menuButtonClickListener);
		list = (ExpandableListView) findViewById(android.R.id.list);
		list.setAdapter(songList);
		list.setVisibility(View.VISIBLE);

		searchText = (EditText) findViewById(R.id.fileSearch);
		searchText.setOnEditorActionListener(onSearchActionListener);

		searchBtn = (ImageButton) findViewById(R.id.search);
		searchBtn.setOnClickListener(searchButtonClickListener);

		searchNoFiles = (TextView) findViewById(android.R.id.empty);
		searchNoFiles.setText("");
		searchNoFiles.setVisibility(View.GONE);

		selectedTrack = null;
		// The listeners above read prefs, so it must be set before any of them can fire.
		prefs = MainPreferences.getSharedPreferences(this);

		// Listener for a track click
		list.setOnChildClickListener(onListClickListener);
		// Listener for track longclick menu
		list.setOnItemLongClickListener(onListLongClickListener);

		currentCover = (ImageView) findViewById(R.id.cover);
		currentCover.setOnClickListener(onPlayClickListener);

		playBtn = (ImageView) findViewById(R.id.play);
		playBtn.setOnClickListener(onPlayClickListener);
		// Disabled until playbackConnected confirms that a file is loaded.
		playBtn.setEnabled(false);
		playBtn.setContentDescription(getString(R.string.play));
		currentCover.setContentDescription(getString(R.string.play));
		
		trackFile = (TextView) findViewById(R.id.trackFile);
		trackTitle = (TextView) findViewById(R.id.trackTitle);
		trackArtistAlbum = (TextView) findViewById(R.id.trackArtistAlbum);
		position = (ProgressBar) findViewById(R.id.position);

		// Ads are shown unless the showAds preference is false, and a request is made only when
		// they are shown.
		AdView ad = (AdView) findViewById(R.id.ad);
		boolean showAds = prefs.getBoolean("showAds", true);
		ad.setVisibility(showAds ? View.VISIBLE : View.GONE);

		if (showAds) {
			ad.loadAd(new AdRequest());
		}
	}

	/** Create and show Option Menu. */
	private void showOptionMenu(long folderPid, TrackInfo trackInfo) {
		// Reads selectedTrack and selectedFolderPid rather than its parameters; the callers pass
		// those same values, and folderPid only picks the playlist label.
		if (selectedTrack != null) {
			menuFolderPid = selectedFolderPid;
			menuTrack = selectedTrack;

			// The order of these items fixes the meaning of each index in onSelDlgItemClick.
			String[] items = {
					getString(R.string.playNow), 
					getString(R.string.selectStopped), 
					getString(R.string.asNext),
					folderPid == FolderManager.FOLDER_PID_PLAYLIST ? 
							getString(R.string.removeFromPlaylist) : 
								getString(R.string.addToPlaylist),
								getString(R.string.deleteFile),
								getString(R.string.sendFile),
					getString(R.string.shortClickDefault),
			};

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(TrackSearch.this);
			dlgBuilder.setTitle(trackInfo.getTitle());
			dlgBuilder.setItems(items, onSelDlgItemClick);
			dlgBuilder.create().show();
		}
	}

	/** Do default short click action depending on preference */
	private void shortClickAction() {
		if (selectedTrack != null) {
			// A missing preference reads as "0"; values other than 0, 1 and 2 do nothing.
			switch (Integer.parseInt(prefs.getString("trackMenuShortAction", "0"))) {
			case 0: // Continue playing
				try {
					int selectedIndex = 
							iPlayback.getFileIndexInFolder(selectedFolderPid, selectedTrack.getFile());
					if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING)
						iPlayback.gotoTrack(selectedFolderPid, selectedIndex, 2);
					else
						iPlayback.gotoTrack(selectedFolderPid, selectedIndex, 1);
				} catch (RemoteException e) {
				}
				// Here the close runs even if the remote call failed, and mode -1 tells the caller
				// to keep the play state.
				if (prefs.getBoolean("listsCloseAfterSelection", true))
					finishWithResponse(-1);
				break;
			case 1: // PlayNow
				try {
					int selectedIndex = 
							iPlayback.getFileIndexInFolder(selectedFolderPid, selectedTrack.getFile());
					iPlayback.gotoTrack(selectedFolderPid, selectedIndex, 2);
					if (prefs.getBoolean("listsCloseAfterSelection", true))
						finishWithResponse(0);
				} catch (RemoteException e) {
				}
				break;
			case 2: // Open Stopped
				try {
					int selectedIndex = 
							iPlayback.getFileIndexInFolder(selectedFolderPid, selectedTrack.getFile());
					iPlayback.gotoTrack(selectedFolderPid, selectedIndex, 1);
					if (prefs.getBoolean("listsCloseAfterSelection", true))
						finishWithResponse(1);
				} catch (RemoteException e) {
				}
				break;
			}
		}
	}

	/** Returns new track to the caller via Intent.
	 * 
	 * @param mode -1 (keep playing state), 0 (play now) or 1 (open stopped)
	 */
	private void finishWithResponse(int mode) {
		// Returns the full path, folder index and folder pid of the selection with the mode;
		// RESULT_OK is set only if every remote call succeeds, but the activity closes either way.
		try {
			Bundle response = new Bundle();
			int selectedIndex = 
					iPlayback.getFileIndexInFolder(selectedFolderPid, selectedTrack.getFile());
			// The path is built as the folder's full path + "/" + file name, the same form
			// deleteFile uses.
			response.putString("selFile", iPlayback.getFolderInfo(selectedFolderPid).getFullPath() 
					+ "/" + selectedTrack.getFile());
			response.putInt("selIndex", selectedIndex);
			response.putLong("selFolderPid", selectedFolderPid);
			response.putInt("mode", mode);
			Intent responseIntent = new Intent();
			responseIntent.putExtras(response);
			setResult(RESULT_OK, responseIntent);
		} catch (RemoteException e) {
			// Too bad. Nothing I can do
		}
		// Return to player
		finish();
	}

	/** Search files matching the entered text and show them grouped by folder.
	 */
	protected void updateTrackList() {
		// Any search clears the current selection first, so stale clicks cannot act on rows that
		// are no longer shown.
		try {
			selectedTrack = null;
			if (iPlayback != null) {
				// Fewer than three characters, such as "ab", only show the too-short message
				// without querying the service.
				if (searchText.getText().toString().length() >= 3) {
					Map<FolderInfo, List<TrackInfo>> result = 
							iPlayback.searchFile(0, 0, searchText.getText().toString());
					// Counts tracks across all folders: 30 in one folder and 25 in another make
					// 55, which is over the limit.
					int totalCount = 0;
					for (Map.Entry<FolderInfo, List<TrackInfo>> fi:result.entrySet()) {
						totalCount += fi.getValue().size();
					}
					songList = new FolderArrayExpandableAdapter(this, result, 
							itemButtonClickListener, menuButtonClickListener);
					// The new adapter is installed before the count checks; in the too-many and
					// no-match cases the list is just hidden.
					list.setAdapter(songList);
					// Limit number of results
					if (totalCount > 50) {
						result = new HashMap<FolderInfo, List<TrackInfo>>();
						searchNoFiles.setText(R.string.search_tooMany);
						list.setVisibility(View.GONE);
						searchNoFiles.setVisibility(View.VISIBLE);
						return;
					}
					else if (totalCount == 0) {
						list.setVisibility(View.GONE);
						searchNoFiles.setVisibility(View.VISIBLE);
						searchNoFiles.setText(R.string.search_none);
						return;
					}
					else {
						list.setVisibility(View.VISIBLE);
						searchNoFiles.setVisibility(View.GONE);			
						// Every group is expanded so the matches show without tapping the folder
						// headers.
						for(int i=0; i<songList.getGroupCount(); i++) 
							list.expandGroup(i);
					}
				}
				else {
					list.setVisibility(View.GONE);
					searchNoFiles.setVisibility(View.VISIBLE);
					searchNoFiles.setText(R.string.search_tooShort);
				}
			}
		} catch (RemoteException e) {
			Log.e("MortPlayer Audio Books", e.toString());
		}
	}

	/**
	 * Clear lists on unbind if not connected to any service any more.
	 */
	@Override
	public void clearData() {
		// An empty adapter replaces the results and the play button is disabled again until a
		// service reconnects.
		Map<FolderInfo, List<TrackInfo>> result = new HashMap<FolderInfo, List<TrackInfo>>();
		songList = new FolderArrayExpandableAdapter(this, result, 
				itemButtonClickListener, menuButtonClickListener);
		list.setAdapter(songList);
		playBtn.setEnabled(false);
	}

}
