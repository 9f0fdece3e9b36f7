/*
 * Shows the audio tracks of the playback service in a swipeable pager and lets the user play,
 * select, reorder, sort, delete and send them. Page 0 is always the playlist, and page n is folder
 * n-1 of the list the service returns from getFoldersWithFiles. After the service connects,
 * playbackConnected builds the pager through updateTrackLists; each page view is filled by an
 * UpdateListThread, which reads files off the UI thread and posts a DisplayListRunnable to
 * handler. folderPid, currentPage, songList and currentList follow the visible page. Most handlers
 * first check songList.getFolderPid() == folderPid, so input that reaches a list from another
 * folder is dropped.
 */
package de.belsatix.audiobookplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.belsatix.BitmapUtil;
import de.belsatix.audiobookplayer.playback.FolderManager;
import de.belsatix.audiobookplayer.playback.PlaybackService;
import de.belsatix.mortplayer.FolderInfo;
import de.belsatix.mortplayer.IOnTrackChanged;
import de.belsatix.mortplayer.TrackInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the view references and the selection state that the listener fields below share; the
 * listeners are fields so they can be handed to views and adapters when those are created.
 */
public class TrackList extends BaseSubActivity {
	private ImageButton folderSelBtn;
	private ImageButton folderNextBtn;
	private ImageButton folderPrevBtn;
	private ImageButton playlistBtn;
	private TouchListView currentList;
	private TrackArrayAdapter songList;
	private ProgressBar position;
	private TextView currentFolderName;
	private TextView trackFile;
	private TextView trackTitle;
	private TextView trackArtistAlbum;
	private ImageView currentCover;
	private ImageView playBtn;
	private ViewPager pager;
	private ImageButton upBtn;
	private ImageButton downBtn;
	private ImageButton sortBtn;
	private ImageButton delBtn;
	private ImageButton addBtn;
	private ImageButton removeBtn;
	private ImageButton clearBtn;
	private ImageButton editMenuBtn;
	private ImageButton editBtn;
	private ImageButton endEditBtn;
	/**
	 * Read from the "useFolderSort" preference (default true) and passed to every
	 * TrackArrayAdapter this class creates.
	 */
	private boolean withSorting;

	/**
	 * Index of the page last passed to updatePageInfo: 0 is the playlist, n > 0 is folders[n-1];
	 * the next and previous folder buttons count from it.
	 */
	private int currentPage;
	/**
	 * Pid of the folder on the visible page, or -1 before one is known; it is set from the intent,
	 * from updatePageInfo, from onActivityResult and from the service.
	 */
	private long folderPid;

	/**
	 * selectedTrack and selectedIndex are the last clicked row; menuTrack and menuIndex copy them
	 * when a dialog opens, so a click made while the dialog is up cannot change what the dialog
	 * acts on.
	 */
	private TrackInfo selectedTrack = null;
	private TrackInfo menuTrack = null;
	/**
	 * Track picked for single-file deletion, kept so the confirmation button deletes the file
	 * named in its message.
	 */
	private TrackInfo deleteTrack = null;
	private int selectedIndex = -1;
	private int menuIndex = -1;
	/**
	 * Set from the "fromFolderList" intent extra; it hides the folder-switching and
	 * folder-selection buttons.
	 */
	private boolean fromFolderList = false;
	private boolean swipeGesture = false;
	/**
	 * True while the edit controls (select, move, delete) replace the playback controls; the
	 * "playlist" intent extra starts in this mode.
	 */
	private boolean editMode = false;

	/**
	 * If no folder was given, adopts the service's current folder; on RemoteException it stays -1,
	 * which getPageOfFolderId maps to the playlist page. updateTrackLists must run before
	 * updateTrackInfos, because setCurrentTrack dereferences the pager adapter that
	 * updateTrackLists creates.
	 */
	@Override
	public void playbackConnected() {
		try {
			if (folderPid == -1)
				folderPid = iPlayback.getCurrentFolderPid();
		} catch (RemoteException e) {
			folderPid = -1L;
		}
		playBtn.setEnabled(true);
		updateTrackLists();
		updateTrackInfos();
	}

	/**
	 * Disables the controls that need the service.
	 */
	@Override
	public void clearData() {
		folderNextBtn.setEnabled(false);
		folderPrevBtn.setEnabled(false);
		playBtn.setEnabled(false);
	}

	/**
	 * Refreshes the header from the service: cover (scaled to 100 x 100, default cover on any
	 * error), track text and play state. While playing it also starts the progress timer. A
	 * RemoteException leaves the views unchanged.
	 */
	private void updateTrackInfos() {
		try {
			if (iPlayback != null && iPlayback.isInitialized()) {
				String currentCoverFile = iPlayback.getTrackCover();
				if (currentCoverFile != null) {
					try {
						Bitmap bitmap = BitmapUtil.loadResizedBitmap(currentCoverFile, 100, 100, true);
						currentCover.setImageBitmap(bitmap);
					} catch (Throwable e) { // Throwable, because OutOfMemoryError from BitmapFactory is no exception
						Log.e("MortPlayer Audio Books", "Error loading bitmap", e);
						setDefaultCover();
					}
				} else
					setDefaultCover();

				setCurrentTrack(iPlayback.getTrackInfo());

				// timeUpdateRunnable reschedules itself for as long as the state stays playing.
				if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING)
					handler.postDelayed(timeUpdateRunnable, 500);

			}
		} catch (RemoteException e) {
		}

	}

	/**
	 * The track-change callback is assigned before initialize() and super.onCreate, so it is
	 * already set while they run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		onTrackChanged = new IOnTrackChanged.Stub() {
			@Override
			public void onTrackChanged() throws RemoteException {
				// The callback arrives on a binder thread, so the refresh is posted to handler
				// instead of touching views there; any Throwable from the refresh is swallowed.
				Runnable updateTrackInfos = new Runnable() {
					@Override
					public void run() {
						try {
							if (iPlayback != null)
								updateTrackInfos();
						} catch (Throwable t) {
						}
					};
				};
				handler.post(updateTrackInfos);
			}
		};
		initialize();
		super.onCreate(savedInstanceState);
		// Builds the layout only after super.onCreate has run.
		initElements();
	}

	/**
	 * Makes page the active one. It takes folderPid and the title from the adapter's FolderInfo
	 * and points currentList and songList at that page's list. It then shows either the playlist
	 * buttons (add, remove, clear, menu) or the folder buttons (sort, delete). If the page view is
	 * not instantiated yet, songList keeps the previous page's adapter; its folder pid then
	 * differs from folderPid, and list handlers ignore input until the page loads.
	 */
	public void updatePageInfo(int page) {
		currentPage = page;

		ListPagerAdapter adapter = (ListPagerAdapter) pager.getAdapter();
		FolderInfo fi = adapter.getFolderInfoForPage(page);
		if (fi != null) {
			folderPid = fi.getPid();
			currentFolderName.setText(fi.getDisplayedPath());
			// The folder title row is hidden on the playlist page.
			findViewById(R.id.folderTitle).setVisibility(fi.getPid() == FolderManager.FOLDER_PID_PLAYLIST ? View.GONE : View.VISIBLE);
		}

		View pageView = adapter.getViewForPage(page);
		if (pageView != null) {
			currentList = (TouchListView) pageView.findViewById(R.id.list);
			if (currentList != null) {
				songList = (TrackArrayAdapter) currentList.getAdapter();

				// The selection is cleared because its index referred to the previous page's list.
				selectedIndex = -1;
				selectedTrack = null;

				if (folderPid == FolderManager.FOLDER_PID_PLAYLIST) {
					sortBtn.setVisibility(View.GONE);
					addBtn.setVisibility(View.VISIBLE);
					removeBtn.setVisibility(View.VISIBLE);
					clearBtn.setVisibility(View.VISIBLE);
					editMenuBtn.setVisibility(View.VISIBLE);
					delBtn.setVisibility(View.GONE);
				} else {
					sortBtn.setVisibility(View.VISIBLE);
					addBtn.setVisibility(View.GONE);
					removeBtn.setVisibility(View.GONE);
					clearBtn.setVisibility(View.GONE);
					editMenuBtn.setVisibility(View.GONE);
					delBtn.setVisibility(View.VISIBLE);
				}

				updateEditButtons();
			}
		}
	}

	/**
	 * Inflates the layout and binds every view field and listener. It runs from onCreate and again
	 * from onConfigurationChanged, so all view references are replaced each time.
	 */
	private void initElements() {
		setContentView(R.layout.tracklist);
		initializeBackground();

		pager = (ViewPager) findViewById(R.id.listPager);
		if (pager != null) {
			pager.setOnPageChangeListener(pageChangeListener);
		}

		// folderPid falls back to -1 unless the intent carries one; the "playlist" extra overrides
		// it. For example, folderPid=5 with playlist=true ends as FOLDER_PID_PLAYLIST, in edit
		// mode.
		folderPid = -1;
		if (getIntent() != null && getIntent().getLongExtra("folderPid", -1) != -1) {
			folderPid = getIntent().getLongExtra("folderPid", -1);
		}
		if (getIntent() != null && getIntent().getBooleanExtra("fromFolderList", false)) {
			fromFolderList = true;
		}
		if (getIntent() != null && getIntent().getBooleanExtra("playlist", false)) {
			folderPid = FolderManager.FOLDER_PID_PLAYLIST;
			editMode = true;
		}

		currentCover = (ImageView) findViewById(R.id.cover);
		currentCover.setOnClickListener(onPlayClickListener);

		currentFolderName = (TextView) findViewById(R.id.currentFolderName);
		folderSelBtn = (ImageButton) findViewById(R.id.folderSelection);
		// Tapping the path or the folder button opens folder selection only when this screen was
		// not opened from the folder list.
		if (!fromFolderList) {
			findViewById(R.id.currentPathInfo).setOnClickListener(onPathSelectionListener);
			folderSelBtn.setOnClickListener(onPathSelectionListener);
		} else
			folderSelBtn.setVisibility(View.GONE);
		folderSelBtn.setContentDescription(getString(R.string.folderList));
		withSorting = prefs.getBoolean("useFolderSort", true);

		folderNextBtn = (ImageButton) findViewById(R.id.folderNext);
		folderNextBtn.setOnClickListener(onFolderNextClickListener);
		folderNextBtn.setEnabled(false);
		folderNextBtn.setContentDescription(getString(R.string.nextFolder));

		folderPrevBtn = (ImageButton) findViewById(R.id.folderPrev);
		folderPrevBtn.setOnClickListener(onFolderPrevClickListener);
		folderPrevBtn.setEnabled(false);
		folderPrevBtn.setContentDescription(getString(R.string.prevFolder));

		// A "buttonImages" value of "black" selects the inverted folder arrows; any other value,
		// including the default "white", uses the normal ones.
		if ("black".equals(prefs.getString("buttonImages", "white"))) {
			folderPrevBtn.setImageResource(R.drawable.folder_prev_inv);
			folderNextBtn.setImageResource(R.drawable.folder_next_inv);
		} else {
			folderPrevBtn.setImageResource(R.drawable.folder_prev);
			folderNextBtn.setImageResource(R.drawable.folder_next);
		}

		playlistBtn = (ImageButton) findViewById(R.id.playlist);
		playlistBtn.setOnClickListener(onPlaylistClickListener);
		// Enabled later by updateTrackLists, once the service is known.
		playlistBtn.setEnabled(false);
		playlistBtn.setContentDescription(getString(R.string.playlist));

		if (fromFolderList) {
			folderNextBtn.setVisibility(View.GONE);
			folderPrevBtn.setVisibility(View.GONE);
			playlistBtn.setVisibility(View.GONE);
		}

		playBtn = (ImageView) findViewById(R.id.play);
		trackFile = (TextView) findViewById(R.id.trackFile);
		trackTitle = (TextView) findViewById(R.id.trackTitle);
		trackArtistAlbum = (TextView) findViewById(R.id.trackArtistAlbum);
		position = (ProgressBar) findViewById(R.id.position);
		editBtn = (ImageButton) findViewById(R.id.edit);
		endEditBtn = (ImageButton) findViewById(R.id.endEdit);

		playBtn.setOnClickListener(onPlayClickListener);
		playBtn.setEnabled(false);
		playBtn.setContentDescription(getString(R.string.play));
		currentCover.setContentDescription(getString(R.string.play));
		editBtn.setOnClickListener(onEditClickListener);
		editBtn.setContentDescription(getString(R.string.editTrackList));
		endEditBtn.setOnClickListener(onEditClickListener);
		endEditBtn.setContentDescription(getString(R.string.viewTrackList));

		upBtn = (ImageButton) findViewById(R.id.up);
		upBtn.setOnClickListener(onUpClickListener);
		upBtn.setContentDescription(getString(R.string.moveUp));
		downBtn = (ImageButton) findViewById(R.id.down);
		downBtn.setOnClickListener(onDownClickListener);
		downBtn.setContentDescription(getString(R.string.moveDown));
		sortBtn = (ImageButton) findViewById(R.id.sort);
		sortBtn.setOnClickListener(onSortClickListener);
		sortBtn.setContentDescription(getString(R.string.pref_trackSortMode));
		delBtn = (ImageButton) findViewById(R.id.delete);
		delBtn.setOnClickListener(onDeleteClickListener);
		delBtn.setContentDescription(getString(R.string.deleteFiles));
		addBtn = (ImageButton) findViewById(R.id.add);
		addBtn.setOnClickListener(onAddClickListener);
		addBtn.setContentDescription(getString(R.string.addToPlaylist));
		removeBtn = (ImageButton) findViewById(R.id.remove);
		removeBtn.setOnClickListener(onRemoveClickListener);
		removeBtn.setContentDescription(getString(R.string.removeFromPlaylist));
		clearBtn = (ImageButton) findViewById(R.id.clearPlaylist);
		clearBtn.setOnClickListener(onClearClickListener);
		clearBtn.setContentDescription(getString(R.string.playlistClear));
		editMenuBtn = (ImageButton) findViewById(R.id.editMenu);
		editMenuBtn.setOnClickListener(onEditMenuClickListener);
		editMenuBtn.setContentDescription(getString(R.string.menu));

		prefs = MainPreferences.getSharedPreferences(this);

		// Ads follow the "showAds" preference (default true), and a request is only made when the
		// ad view is visible.
		AdView ad = (AdView) findViewById(R.id.ad);
		boolean showAds = prefs.getBoolean("showAds", true);
		ad.setVisibility(showAds ? View.VISIBLE : View.GONE);
		if (showAds) {
			ad.loadAd(new AdRequest());
		}
	}

	/**
	 * Copies the selection into menuTrack and menuIndex, then offers seven actions. Their order
	 * must match the case numbers in onSelDlgItemClick. Item 3 reads "remove" on the playlist and
	 * "add" on a folder. Nothing opens without a selection or when the list is stale.
	 */
	private void showOptionMenu(int position) {
		if (selectedTrack != null && songList.getFolderPid() == folderPid) {
			menuTrack = selectedTrack;
			menuIndex = selectedIndex;
			String items[] = new String[7];
			items[0] = getString(R.string.playNow);
			items[1] = getString(R.string.selectStopped);
			items[2] = getString(R.string.asNext);
			items[3] = (songList.getFolderPid() == FolderManager.FOLDER_PID_PLAYLIST ? getString(R.string.removeFromPlaylist) : getString(R.string.addToPlaylist));
			items[4] = getString(R.string.deleteFile);
			items[5] = getString(R.string.sendFile);
			items[6] = getString(R.string.shortClickDefault);
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(songList.getItem(position).getTitle());
			dlgBuilder.setItems(items, onSelDlgItemClick);
			dlgBuilder.create().show();
		}
	}

	/**
	 * Returns the chosen track to the calling activity with RESULT_OK: the full path (folder path
	 * + "/" + file name), the index, the folder pid and the mode (-1 keep state, 0 play now, 1
	 * select stopped, as passed by callers). selectedTrack must be non-null. On RemoteException no
	 * result is set, but the activity still finishes.
	 */
	private void finishWithResponse(int mode) {
		try {
			Bundle response = new Bundle();
			response.putString("selFile", iPlayback.getFolderInfo(folderPid).getFullPath() + "/" + selectedTrack.getFile());
			response.putInt("selIndex", selectedIndex);
			response.putLong("selFolderPid", folderPid);
			response.putInt("mode", mode);
			Intent responseIntent = new Intent();
			responseIntent.putExtras(response);
			setResult(RESULT_OK, responseIntent);
		} catch (RemoteException e) {
		}
		finish();
	}

	/**
	 * Rebuilds the pager from the service. An existing adapter is reused and only a missing one is
	 * created. The target page is looked up, the adapter attached and the page selected; then
	 * every instantiated page reloads and the page info is refreshed.
	 */
	protected void updateTrackLists() {
		try {
			if (iPlayback == null)
				return;
			// Switching folders only makes sense with a second page to go to. Two folders enable
			// it, and so does one folder with a non-empty playlist; one folder with an empty
			// playlist disables it.
			boolean folderSwitch = (iPlayback.getFolderCount() > 1 || (iPlayback.getFolderCount() == 1 && iPlayback.getPlaylistFiles().size() > 0));
			folderNextBtn.setEnabled(folderSwitch);
			folderPrevBtn.setEnabled(folderSwitch);
			folderSelBtn.setEnabled(true);
			// The playlist button is disabled while the playlist itself is the folder.
			playlistBtn.setEnabled(folderPid == FolderManager.FOLDER_PID_PLAYLIST ? false : true);
			if (pager != null) {
				ListPagerAdapter pagerAdapter = (ListPagerAdapter) pager.getAdapter();
				if (pagerAdapter == null)
					pagerAdapter = new ListPagerAdapter();

				int newPage = pagerAdapter.getPageOfFolderId(folderPid);

				pager.setAdapter(pagerAdapter);
				pager.setCurrentItem(newPage);
				pagerAdapter.updateLists();
				updatePageInfo(newPage);
			}
			// Reapplies the current mode to the adapters of pages that were just instantiated.
			setEditMode(editMode);
		} catch (RemoteException e) {
			Log.e("MortPlayer Audio Books", e.toString());
		}
		updateEditButtons();
	}

	/**
	 * Reloads only the visible page, in the background, for example after a sort or deletion.
	 */
	private void updateCurrentTrackList() {
		ListPagerAdapter pagerAdapter = (ListPagerAdapter) pager.getAdapter();
		View currentView = pagerAdapter.getViewForPage(currentPage);
		long currentPid = pagerAdapter.getFolderInfoForPage(currentPage).getPid();
		new UpdateListThread(currentView, currentPid).start();
	}

	/**
	 * Stores the mode, pushes it to the adapter of every instantiated page and swaps the view and
	 * edit control bars.
	 */
	private void setEditMode(boolean editMode) {
		this.editMode = editMode;
		ListPagerAdapter adapter = (ListPagerAdapter) pager.getAdapter();
		adapter.updateEditMode();
		if (editMode) {
			findViewById(R.id.viewControls).setVisibility(View.GONE);
			findViewById(R.id.editControls).setVisibility(View.VISIBLE);
			updateEditButtons();
		} else {
			findViewById(R.id.viewControls).setVisibility(View.VISIBLE);
			findViewById(R.id.editControls).setVisibility(View.GONE);
		}
	}

	/**
	 * Tells every page adapter which track is current, sets the progress bar (max = track length,
	 * progress = position, both as the service reports them) and fills the header. ti may be null,
	 * which blanks the text.
	 */
	protected void setCurrentTrack(TrackInfo ti) throws RemoteException {
		if (iPlayback != null) {
			ListPagerAdapter adapter = (ListPagerAdapter) pager.getAdapter();
			adapter.updateCurrentTrack();

			position.setMax(iPlayback.getTrackLength());
			position.setProgress(iPlayback.getCurrentPosition());

			if (ti != null) {
				trackTitle.setText(ti.getTitle());
				// The file name line is shown only when it differs from the title.
				if (ti.getFile() != null && !ti.getFile().equals(ti.getTitle())) {
					trackFile.setText(ti.getFile());
					trackFile.setVisibility(View.VISIBLE);
				} else
					trackFile.setVisibility(View.GONE);

				// Joins the non-blank parts with ", ": artist "A", no album and track 3 gives "A,
				// #3"; with no parts at all the line is empty.
				StringBuilder sb = new StringBuilder();
				if (ti.getArtist() != null && ti.getArtist().trim().length() > 0)
					sb.append(ti.getArtist().trim());
				if (ti.getAlbum() != null && ti.getAlbum().trim().length() > 0) {
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(ti.getAlbum().trim());
				}
				if (ti.getTrackNo() > 0) {
					if (sb.length() > 0)
						sb.append(", ");
					sb.append("#");
					sb.append(ti.getTrackNo());
				}
				trackArtistAlbum.setText(sb.toString());
			} else {
				trackTitle.setText("");
				trackArtistAlbum.setText("");
				trackFile.setVisibility(View.GONE);
			}

			// The button shows pause while playing and play otherwise, and the cover's
			// accessibility text matches it.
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

	private void setDefaultCover() {
		currentCover.setImageResource(MainPlayer.getDefaultCoverResource(this));
	}

	/**
	 * Updates the progress bar every 500 ms while playing and stops rescheduling once playback is
	 * not playing. removeCallbacks before each repost keeps only one pending instance, even when
	 * several places post it.
	 */
	protected Runnable timeUpdateRunnable = new Runnable() {
		public void run() {
			try {
				if (iPlayback != null && iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
					position.setProgress(iPlayback.getCurrentPosition());
					handler.removeCallbacks(timeUpdateRunnable);
					handler.postDelayed(timeUpdateRunnable, 500);
				}
			} catch (RemoteException e) {
			}
		}
	};

	/**
	 * Handles the per-row play button. The row carries hidden folderPid and trackId texts, which
	 * must match the adapter's item at getClickedItem(), so a click on an outdated row does
	 * nothing. Clicking the track that is already current in the playing folder calls pause; any
	 * other track is selected with gotoTrack mode 2 while playing or mode 1 otherwise. The
	 * progress timer is then started or stopped to match the new state.
	 */
	protected View.OnClickListener itemButtonClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (!swipeGesture && songList.getFolderPid() == folderPid) { // still same folder?
				long clickedFolderPid = Long.parseLong(((TextView) view.findViewById(R.id.folderPid)).getText().toString());
				long clickedTrackId = Long.parseLong(((TextView) view.findViewById(R.id.trackId)).getText().toString());

				if (clickedFolderPid == songList.getFolderPid() && songList.getClickedItem() < songList.getCount() && songList.getItem(songList.getClickedItem()).getPid() == clickedTrackId) {
					selectedIndex = songList.getClickedItem();
					selectedTrack = songList.getItem(selectedIndex);

					try {
						if (iPlayback.getCurrentFolderPid() == folderPid && selectedTrack.getPid() == songList.getCurrentTrack()) {
							iPlayback.pause();
						} else {
							if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
								iPlayback.gotoTrack(folderPid, selectedIndex, 2);
							} else {
								iPlayback.gotoTrack(folderPid, selectedIndex, 1);
							}
							setCurrentTrack(iPlayback.getTrackInfo());
						}
						if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
							handler.postDelayed(timeUpdateRunnable, 500);
						} else {
							handler.removeCallbacks(timeUpdateRunnable);
						}
					} catch (RemoteException e) {
					}
				}
			}
		}
	};

	/**
	 * Opens the option dialog for the row's track, after the same row check as the play button.
	 */
	protected View.OnClickListener menuButtonClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (!swipeGesture && songList.getFolderPid() == folderPid) { // still same folder?
				long clickedFolderPid = Long.parseLong(((TextView) view.findViewById(R.id.folderPid)).getText().toString());
				long clickedTrackId = Long.parseLong(((TextView) view.findViewById(R.id.trackId)).getText().toString());

				if (clickedFolderPid == songList.getFolderPid() && songList.getClickedItem() < songList.getCount() && songList.getItem(songList.getClickedItem()).getPid() == clickedTrackId) {
					selectedIndex = songList.getClickedItem();
					selectedTrack = songList.getItem(selectedIndex);
					showOptionMenu(selectedIndex);
				}
			}
		}
	};

	/**
	 * Registered with every page adapter so the move and delete buttons follow the selection.
	 */
	private View.OnClickListener onSelectionChangedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateEditButtons();
		}
	};

	/**
	 * Finds the track by the trackId text in the clicked view's parent row, searching the list
	 * rather than trusting a position. It then jumps to that track, keeping the play state (mode 2
	 * while playing, 1 otherwise). The parent must be a LinearLayout.
	 */
	public void selectClickHandler(View v) {
		if (songList.getFolderPid() == folderPid) {
			CharSequence idString = ((TextView) ((LinearLayout) v.getParent()).findViewById(R.id.trackId)).getText();
			long id = Long.parseLong(idString.toString());
			for (int i = 0; i < songList.getCount(); i++) {
				if (songList.getItem(i).getPid() == id) {
					selectedIndex = i;
					selectedTrack = songList.getItem(i);

					try {
						if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
							iPlayback.gotoTrack(folderPid, selectedIndex, 2);
						} else {
							iPlayback.gotoTrack(folderPid, selectedIndex, 1);
						}
					} catch (RemoteException e) {
					}
				}
			}
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// After a swipe it updates the page state; if the new page shows the folder that is
		// playing, it scrolls the list to the current track.
		public void onPageSelected(int page) {
			updatePageInfo(page);
			try {
				long currentFolderPid = iPlayback.getCurrentFolderPid();

				if (currentFolderPid == folderPid && songList != null) {
					TrackInfo currentTrack = iPlayback.getTrackInfo();

					int pos = 0;
					for (TrackInfo ti : songList.getItems()) {
						if (ti.getPid().equals(currentTrack.getPid())) {
							currentList.setSelection(pos);
							break;
						}
						pos++;
					}
				}
			} catch (RemoteException e) {
			}
		}
	};

	/**
	 * Runs the action stored in the "trackMenuShortAction" preference, kept as a string: "0" keeps
	 * the play state, "1" plays now, "2" selects stopped. Any other value does nothing. With
	 * "listsCloseAfterSelection" (default true) the screen closes and reports mode -1, 0 or 1 to
	 * the caller.
	 */
	private void shortClickAction() {
		if (selectedTrack != null && iPlayback != null && songList.getFolderPid() == folderPid) {
			int listClickVal = Integer.parseInt(prefs.getString("trackMenuShortAction", "0"));
			switch (listClickVal) {
			case 0: // select, keeping the current play state
				try {
					if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
						iPlayback.gotoTrack(folderPid, selectedIndex, 2);
					} else {
						iPlayback.gotoTrack(folderPid, selectedIndex, 1);
					}
				} catch (RemoteException e) {
				}
				if (prefs.getBoolean("listsCloseAfterSelection", true)) {
					finishWithResponse(-1);
				}
				break;
			case 1: // play now
				try {
					iPlayback.gotoTrack(folderPid, selectedIndex, 2);
					if (prefs.getBoolean("listsCloseAfterSelection", true)) {
						finishWithResponse(0);
					}
				} catch (RemoteException e) {
				}
				break;
			case 2: // select stopped
				try {
					iPlayback.gotoTrack(folderPid, selectedIndex, 1);
					if (prefs.getBoolean("listsCloseAfterSelection", true)) {
						finishWithResponse(1);
					}
				} catch (RemoteException e) {
				}
				break;
			}
		}
	}

	/**
	 * Sends the adapter's current order to the service as the folder's file order; every reorder
	 * calls it.
	 */
	protected void saveFolderPlaylist() {
		List<TrackInfo> tracks = new ArrayList<TrackInfo>();
		for (int i = 0; i < songList.getCount(); i++) {
			tracks.add(songList.getItem(i));
		}
		try {
			iPlayback.setFilesOfFolder(folderPid, tracks);
		} catch (RemoteException e) {
		}
	}

	/**
	 * The row is checked by its hidden folder and track ids against the adapter's item at
	 * position. In edit mode a tap toggles that track's selection by pid; otherwise it runs the
	 * short-click action.
	 */
	public AdapterView.OnItemClickListener onListClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			if (!swipeGesture && songList.getFolderPid() == folderPid) { // still same folder?
				long clickedFolderPid = Long.parseLong(((TextView) view.findViewById(R.id.folderPid)).getText().toString());
				long clickedTrackId = Long.parseLong(((TextView) view.findViewById(R.id.trackId)).getText().toString());

				if (clickedFolderPid == songList.getFolderPid() && position < songList.getCount() && songList.getItem(position).getPid() == clickedTrackId) {
					selectedIndex = position;
					selectedTrack = songList.getItem(selectedIndex);
					if (editMode) {
						songList.toggleSelection(selectedTrack.getPid());
						updateEditButtons();
					} else {
						shortClickAction();
					}
				}
			}
		}
	};

	private TouchListView.DropListener onDropListener = new TouchListView.DropListener() {
		// Moves the dragged item by removing it and reinserting it. With 5 items, dragging from 1
		// to 4 leaves 4 items after removal; 4 is not below 4, so the item is appended last. The
		// new order is then saved.
		public void drop(int from, int to) {
			if (iPlayback != null && songList.getFolderPid() == folderPid && from < songList.getCount()) {
				TrackInfo item = songList.getItem(from);

				songList.remove(item);
				if (to < songList.getCount())
					songList.insert(item, to);
				else
					songList.add(item);
				saveFolderPlaylist();
				updateEditButtons();
			}
		}
	};

	public AdapterView.OnItemLongClickListener onListLongClickListener = new AdapterView.OnItemLongClickListener() {
		// A long press on a stale list is consumed (true) without doing anything. A position past
		// the end raises IndexOutOfBoundsException, which is caught so the method returns false.
		public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
			if (songList.getFolderPid() != folderPid)
				return true;
			if (!swipeGesture) {
				try {
					selectedIndex = pos;
					selectedTrack = songList.getItem(pos);
					showOptionMenu(pos);
					return true;
				} catch (IndexOutOfBoundsException e) {
				}
			}

			return false;
		}
	};

	public DialogInterface.OnClickListener onSelDlgItemClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Restores the selection copied when the dialog opened; the case numbers follow the
			// item order built in showOptionMenu.
			if (menuTrack != null && songList.getFolderPid() == folderPid) {
				selectedTrack = menuTrack;
				selectedIndex = menuIndex;
				switch (which) {
				case 0: // play now
					try {
						iPlayback.gotoTrack(folderPid, selectedIndex, 2);
						if (prefs.getBoolean("listsCloseAfterSelection", true)) {
							finishWithResponse(0);
						}
					} catch (RemoteException e) {
					}
					break;
				case 1: // select stopped
					try {
						iPlayback.gotoTrack(folderPid, selectedIndex, 1);
						if (prefs.getBoolean("listsCloseAfterSelection", true)) {
							finishWithResponse(1);
						}
					} catch (RemoteException e) {
					}
					break;
				case 2: // enqueue next
					try {
						iPlayback.setNextTrack(folderPid, selectedIndex);
					} catch (RemoteException e) {
					}
					break;
				// On the playlist, the index is removed only if it is below the service's playlist
				// size, and the page refreshes either way; on a folder, the track is added
				// together with its folder's info.
				case 3: // add to/remove from playlist
					try {
						if (folderPid == FolderManager.FOLDER_PID_PLAYLIST) {
							int filesInPlaylist = iPlayback.getFilesOfPlaylist().size();
							if (selectedIndex < filesInPlaylist) {
								iPlayback.removeFromPlaylist(selectedIndex);
							}
							updateAfterDeletion();
						} else {
							FolderInfo fi = iPlayback.getFolderInfo(folderPid);
							iPlayback.addTrackToPlaylist(fi, selectedTrack);
						}
					} catch (RemoteException e) {
					}
					break;
				case 4: // delete
					deleteFile();
					break;
				case 5: // send file
					try {
						SendMp3Mail.mail(TrackList.this, iPlayback.getFolderInfo(folderPid).getFullPath() + "/" + selectedTrack.getFile(), selectedTrack.getTitle());
					} catch (RemoteException e) {
					}
					break;
				case 6: // select short click action
					// Lets the user choose the short-click action; the chosen index is stored as a
					// string and read back by shortClickAction.
					CharSequence items[] = getResources().getTextArray(R.array.trackListClick);
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(TrackList.this);
					dlgBuilder.setTitle(R.string.shortClickDefault);
					dlgBuilder.setItems(items, onShortClickDefaultClick);
					dlgBuilder.create().show();
					break;

				default:
					finishWithResponse(which);
					break;
				}
			}
		}

		// Saves the chosen index of R.array.trackListClick; commit writes synchronously before the
		// dialog closes.
		public DialogInterface.OnClickListener onShortClickDefaultClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("trackMenuShortAction", Integer.toString(which));
				edit.commit();
			}
		};

		// Confirms, then deletes the track picked from the option dialog. "XXX" in the
		// confirmation text is replaced with the file name. After the service deletes the file,
		// updateAfterDeletion decides between reloading the page, switching folder or closing.
		private void deleteFile() {
			deleteTrack = selectedTrack;
			if (songList.getFolderPid() == folderPid) {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(TrackList.this);
				dlgBuilder.setTitle(R.string.deleteFile);
				dlgBuilder.setMessage(getString(R.string.deleteFileConfirm).replace("XXX", deleteTrack.getFile()));
				dlgBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Folder tracks hold bare names; the service compares full paths.
							String file = folderPid == FolderManager.FOLDER_PID_PLAYLIST ? deleteTrack.getFile() : iPlayback.getFolderInfo(folderPid).getFullPath() + "/" + deleteTrack.getFile();
							iPlayback.deleteFile(folderPid, file);
							updateAfterDeletion();
						} catch (RemoteException e) {
						}
					}
				});
				dlgBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dlgBuilder.create().show();
			}
		}
	};

	/**
	 * Item 0 resets the folder to its default order; items 1..n map to
	 * R.array.sortModeValues[which - 1], parsed as int. For example, which = 2 uses
	 * sortModeValues[1]. The list on screen is sent along, and the visible page reloads
	 * afterwards.
	 */
	public DialogInterface.OnClickListener onSortDlgItemClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (songList.getFolderPid() == folderPid) {
				List<TrackInfo> tracks = new ArrayList<TrackInfo>();
				for (int i = 0; i < songList.getCount(); i++) {
					tracks.add(songList.getItem(i));
				}

				if (which > 0) {
					String sortModesValues[] = getResources().getStringArray(R.array.sortModeValues);
					int sortMode = Integer.parseInt(sortModesValues[which - 1]);
					try {
						iPlayback.sortFilesOfFolder(folderPid, sortMode, tracks);
					} catch (RemoteException e) {
					}
				} else {
					try {
						iPlayback.resetFilesOfFolder(folderPid, tracks);
					} catch (RemoteException e) {
					}
				}

				updateCurrentTrackList();
			}
		}
	};

	/**
	 * Wraps around: with 4 pages (playlist + 3 folders), page 3 goes to page 0.
	 */
	protected View.OnClickListener onFolderNextClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (iPlayback != null) {
				int newPage = ((currentPage + 1) % pager.getAdapter().getCount());
				pager.setCurrentItem(newPage);
				updatePageInfo(newPage);
			}
		}
	};

	/**
	 * Wraps around backwards: page 0 goes to the last page, count - 1.
	 */
	protected View.OnClickListener onFolderPrevClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (iPlayback != null) {
				int prevPage = (currentPage - 1);
				if (prevPage == -1)
					prevPage = pager.getAdapter().getCount() - 1;
				pager.setCurrentItem(prevPage);
				updatePageInfo(prevPage);
			}
		}
	};

	/**
	 * Jumps to page 0, which is always the playlist.
	 */
	protected View.OnClickListener onPlaylistClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (iPlayback != null) {
				int newPage = 0;
				pager.setCurrentItem(newPage);
				updatePageInfo(newPage);
			}
		}
	};

	/**
	 * Opens folder selection; its result arrives in onActivityResult under request code 1.
	 */
	protected View.OnClickListener onPathSelectionListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(TrackList.this, FolderList.class);
			intent.putExtra("forTrackList", true);
			startActivityForResult(intent, 1);
		}
	};

	/**
	 * Toggles through pause only when the state is above STATE_NOFILE. A DeadObjectException is
	 * ignored; any other RemoteException is rethrown as a RuntimeException.
	 */
	protected View.OnClickListener onPlayClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (iPlayback != null) {
					if (iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE) {
						iPlayback.pause();
					}
				}
			} catch (RemoteException e) {
				if (!(e instanceof DeadObjectException))
					throw new RuntimeException("Error in pause", e);
			}
		}
	};

	/**
	 * Used by both the edit and end-edit buttons, so each press toggles the mode.
	 */
	protected View.OnClickListener onEditClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setEditMode(!editMode);
		}
	};

	/**
	 * A reset entry is added in front of the sort modes, which shifts every mode's index by one;
	 * onSortDlgItemClick subtracts that one again.
	 */
	protected View.OnClickListener onSortClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (songList.getFolderPid() == folderPid) {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(TrackList.this);
				dlgBuilder.setTitle(R.string.pref_trackSortMode);
				String[] sortModes = getResources().getStringArray(R.array.sortModes);
				CharSequence items[] = new CharSequence[sortModes.length + 1];
				items[0] = getString(R.string.sort_reset);
				for (int i = 0; i < sortModes.length; i++) {
					items[i + 1] = sortModes[i];
				}
				dlgBuilder.setItems(items, onSortDlgItemClick);
				dlgBuilder.create().show();
			}
		}
	};

	/**
	 * Moves each selected position up by one, walking getSelected() from its first entry to its
	 * last; the loop stops at the first position already at the top. The new order is saved, and
	 * the buttons update afterwards.
	 */
	protected View.OnClickListener onUpClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (songList.getFolderPid() == folderPid) {
				List<Integer> selected = songList.getSelected();
				for (int i = 0; i < selected.size(); i++) {
					int pos = selected.get(i);
					if (pos == 0)
						break;
					TrackInfo item = songList.getItem(pos);
					songList.remove(item);
					songList.insert(item, pos - 1);
				}
				saveFolderPlaylist();
				updateEditButtons();
			}
		}
	};

	/**
	 * Mirror of the up button: walks the selected positions from the last entry to the first and
	 * stops at the first one already at the bottom.
	 */
	protected View.OnClickListener onDownClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (songList.getFolderPid() == folderPid) {
				List<Integer> selected = songList.getSelected();
				for (int i = selected.size() - 1; i >= 0; i--) {
					int pos = selected.get(i);
					if (pos == songList.getCount() - 1)
						break;
					TrackInfo item = songList.getItem(pos);
					songList.remove(item);
					songList.insert(item, pos + 1);
				}
				saveFolderPlaylist();
				updateEditButtons();
			}
		}
	};

	/**
	 * Sort needs a list. Up and down need room at the ends: with 5 items and positions {0, 4}
	 * selected, both are disabled. Delete needs any selection.
	 */
	protected void updateEditButtons() {
		sortBtn.setEnabled(songList == null ? false : true);
		if (songList == null || !songList.hasSelectedItems()) {
			upBtn.setEnabled(false);
			downBtn.setEnabled(false);
			delBtn.setEnabled(false);
		} else {
			upBtn.setEnabled(songList.getMinSelIndex() > 0);
			downBtn.setEnabled(songList.getMaxSelIndex() < songList.getCount() - 1);
			delBtn.setEnabled(true);
		}
	}

	/**
	 * Confirms, then deletes every selected track as folder path + "/" + file name in one service
	 * call, and updates the screen the same way as a single deletion.
	 */
	public View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (songList.getFolderPid() == folderPid) {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(TrackList.this);
				dlgBuilder.setTitle(R.string.deleteFiles);
				dlgBuilder.setMessage(R.string.deleteFilesConfirm);
				dlgBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						List<String> files = new ArrayList<String>();
						try {
							String folderPath = iPlayback.getFolderInfo(folderPid).getFullPath();
							for (TrackInfo ti : songList.getSelectedItems()) {
								files.add(folderPath + "/" + ti.getFile());
							}
							iPlayback.deleteFiles(folderPid, files);
							updateAfterDeletion();
						} catch (RemoteException e) {
						}
					}
				});
				dlgBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dlgBuilder.create().show();
			}
		}
	};

	/**
	 * Opens the system folder browser at the service's root folder, in add-to-playlist mode; if
	 * the root lookup fails, it opens without a start directory.
	 */
	public View.OnClickListener onAddClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent folderSelection = new Intent(TrackList.this, SystemFolderList.class);
			folderSelection.putExtra("mode", SystemFolderList.MODE_PLAYLIST_ADDFILES);
			try {
				folderSelection.putExtra("directory", iPlayback.getRootFolderInfo().getFullPath());
			} catch (RemoteException e) {
			}
			TrackList.this.startActivity(folderSelection);
		}
	};

	/**
	 * Removes the selected playlist entries from the last entry to the first. With ascending
	 * indexes such as [1, 3], removing 3 first leaves index 1 pointing at the same track.
	 */
	public View.OnClickListener onRemoveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (songList.getFolderPid() == folderPid) {
				try {
					List<Integer> selIndexes = songList.getSelected();
					for (int i = selIndexes.size() - 1; i >= 0; i--) {
						iPlayback.removeFromPlaylist(selIndexes.get(i));
					}
					updateAfterDeletion();
				} catch (RemoteException e) {
				}
			}
		}
	};

	public View.OnClickListener onClearClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (songList.getFolderPid() == folderPid) {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(TrackList.this);
				dlgBuilder.setTitle(R.string.playlistClear);
				dlgBuilder.setMessage(R.string.playlistClearConfirm);
				dlgBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							iPlayback.clearPlaylist();
							updateAfterDeletion();
						} catch (RemoteException e) {
						}
					}
				});
				dlgBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dlgBuilder.create().show();
			}
		}
	};

	/**
	 * Shows the playlist menu; the three items map to cases 0 to 2 of onEditMenuSelDlgItemClick.
	 */
	public View.OnClickListener onEditMenuClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (songList.getFolderPid() == folderPid) {
				String items[] = { getString(R.string.playlist_load), getString(R.string.playlist_save), getString(R.string.pref_trackSortMode) };
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(TrackList.this);
				dlgBuilder.setTitle(R.string.playlist);
				dlgBuilder.setItems(items, onEditMenuSelDlgItemClick);
				dlgBuilder.create().show();
			}
		}
	};

	public DialogInterface.OnClickListener onEditMenuSelDlgItemClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (songList.getFolderPid() == folderPid) {
				selectedTrack = menuTrack;
				selectedIndex = menuIndex;
				switch (which) {
				// Cases 0 and 1 open the system folder browser at the root folder, in load or save
				// mode; case 2 reuses the sort button's dialog.
				case 0: // load playlist
					Intent folderSelection = new Intent(TrackList.this, SystemFolderList.class);
					folderSelection.putExtra("mode", SystemFolderList.MODE_PLAYLIST_OPEN);
					try {
						folderSelection.putExtra("directory", iPlayback.getRootFolderInfo().getFullPath());
					} catch (RemoteException e) {
					}
					TrackList.this.startActivity(folderSelection);
					break;
				case 1: // save playlist
					folderSelection = new Intent(TrackList.this, SystemFolderList.class);
					folderSelection.putExtra("mode", SystemFolderList.MODE_PLAYLIST_SAVE);
					try {
						folderSelection.putExtra("directory", iPlayback.getRootFolderInfo().getFullPath());
					} catch (RemoteException e) {
					}
					TrackList.this.startActivity(folderSelection);
					break;
				case 2: // sort
					onSortClickListener.onClick(sortBtn);
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * Pages: 0 is the playlist, page n is folders[n-1], so the count is folders.size() + 1.
	 * viewForPage maps each instantiated page to its view; the pager adds and removes those
	 * entries under a lock, and other code uses them for reloading, edit mode and current-track
	 * updates. If the constructor's service call fails, both fields stay null.
	 */
	public class ListPagerAdapter extends PagerAdapter {
		protected List<FolderInfo> folders;
		protected Map<Integer, View> viewForPage;

		public ListPagerAdapter() {
			try {
				folders = iPlayback.getFoldersWithFiles();
				viewForPage = new HashMap<Integer, View>();
			} catch (RemoteException e) {
			}
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
			synchronized (viewForPage) {
				viewForPage.remove(position);
			}
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return folders.size() + 1;
		}

		/**
		 * Returns null for a page that is not instantiated or was destroyed.
		 */
		public View getViewForPage(int page) {
			return viewForPage.get(page);
		}

		/**
		 * Page 0 asks the service for the playlist's FolderInfo; other pages read folders[page-1].
		 * Returns null on RemoteException.
		 */
		public FolderInfo getFolderInfoForPage(int page) {
			FolderInfo fi = null;
			try {
				if (page == 0)
					fi = iPlayback.getFolderInfo(FolderManager.FOLDER_PID_PLAYLIST);
				else
					fi = folders.get(page - 1);
			} catch (RemoteException e) {
			}
			return fi;
		}

		/**
		 * Inflates a page and fills it with folder index position - 1, so page 0 gets -1, the
		 * playlist.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			View view = getLayoutInflater().inflate(R.layout.tracklistpage, null);
			((ViewPager) collection).addView(view, 0);
			fillList(view, position - 1);
			synchronized (viewForPage) {
				viewForPage.put(position, view);
			}
			return view;
		}

		/**
		 * Shows "reading files" and hides the list, then attaches an empty adapter so that
		 * updatePageInfo finds an adapter at once. The real list is loaded by an UpdateListThread;
		 * a negative index means the playlist.
		 */
		protected void fillList(View view, int index) {
			TouchListView list = (TouchListView) view.findViewById(R.id.list);
			TextView emptyText = (TextView) findViewById(android.R.id.empty);
			emptyText.setText(R.string.readingFiles);
			emptyText.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			TrackArrayAdapter listAdapter = new TrackArrayAdapter(TrackList.this, new ArrayList<TrackInfo>(), itemButtonClickListener, menuButtonClickListener, withSorting);

			list.setAdapter(listAdapter);

			// page 0 is the playlist
			long pid = index >= 0 ? folders.get(index).getPid() : FolderManager.FOLDER_PID_PLAYLIST;
			new UpdateListThread(view, pid).start();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		/**
		 * Linear search for the folder's page: with folder pids [7, 9], id 9 gives page 2. An
		 * unknown pid, including -1, gives page 0, the playlist.
		 */
		public int getPageOfFolderId(long id) {
			int page = 0;
			for (int index = 0; index < folders.size(); index++) {
				if (folders.get(index).getPid() == id) {
					page = index + 1;
					break;
				}
			}
			return page;
		}

		/**
		 * Same lookup as getPageOfFolderId, matching the full path instead of the pid.
		 */
		public int getPageOfFolderName(String path) {
			int page = 0;
			for (int index = 0; index < folders.size(); index++) {
				if (folders.get(index).getFullPath().equals(path)) {
					page = index + 1;
					break;
				}
			}
			return page;
		}

		/**
		 * Refetches the folder list and restarts loading of every instantiated page. Page key k
		 * maps to folder index k - 1; a page whose index is now past the end is skipped. For
		 * example, with 2 folders, page 3 (index 2) is not reloaded.
		 */
		public void updateLists() {
			try {
				folders = iPlayback.getFoldersWithFiles();
			} catch (RemoteException e) {
			}
			for (Map.Entry<Integer, View> entry : viewForPage.entrySet()) {
				int index = entry.getKey() - 1;
				if (index < folders.size()) {
					long pid = index >= 0 ? folders.get(index).getPid() : FolderManager.FOLDER_PID_PLAYLIST;
					new UpdateListThread(entry.getValue(), pid).start();
				}
			}
		}

		/**
		 * Pushes the activity's current editMode to each instantiated page's adapter.
		 */
		public void updateEditMode() {
			for (Map.Entry<Integer, View> entry : viewForPage.entrySet()) {
				TouchListView list = (TouchListView) entry.getValue().findViewById(R.id.list);
				TrackArrayAdapter listAdapter = (TrackArrayAdapter) list.getAdapter();
				if (listAdapter != null)
					listAdapter.setEditMode(editMode);
			}
		}

		/**
		 * Only the adapter of the folder that is playing receives the current track pid; the
		 * others get -1. All of them get the service's track length and state.
		 */
		public void updateCurrentTrack() {
			try {
				FolderInfo fi = iPlayback.getCurrentFolderInfo();
				for (Map.Entry<Integer, View> entry : viewForPage.entrySet()) {
					TouchListView list = (TouchListView) entry.getValue().findViewById(R.id.list);
					TrackArrayAdapter listAdapter = (TrackArrayAdapter) list.getAdapter();
					if (listAdapter != null) {
						if (fi != null && fi.getPid() == listAdapter.getFolderPid()) {
							TrackInfo ti = iPlayback.getTrackInfo();
							listAdapter.setCurrentTrack(ti != null ? ti.getPid() : -1L, iPlayback.getTrackLength(), iPlayback.getCurrentState());
						} else {
							listAdapter.setCurrentTrack(-1L, iPlayback.getTrackLength(), iPlayback.getCurrentState());
						}
					}
				}
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Request code 1 is the folder selection started by onPathSelectionListener. If the service is
	 * not bound yet, the pid is only stored for later. playbackConnected keeps it, since it only
	 * replaces -1.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (data != null) {
				long pid = data.getExtras().getLong("selFolderPid");
				if (iPlayback == null)
					folderPid = pid;
				else {
					int newPage = ((ListPagerAdapter) pager.getAdapter()).getPageOfFolderId(pid);
					pager.setCurrentItem(newPage);
					updatePageInfo(newPage);
				}
			}
			break;
		}
	}

	/**
	 * The layout is rebuilt for the new configuration, which resets folderPid from the intent. If
	 * the service is bound, playbackConnected then fills the new, empty views.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initElements();
		if (iPlayback != null) {
			playbackConnected();
		}
	}

	/**
	 * Decides what to show after a deletion or playlist change. If the service has no file left,
	 * the screen closes. A folder that still has playable files is reloaded; otherwise the screen
	 * moves to the service's current folder and rebuilds all pages, or closes if there is none
	 * (-1). The playlist page is just reloaded.
	 */
	protected void updateAfterDeletion() throws RemoteException {
		if (iPlayback.getCurrentState() == PlaybackService.STATE_NOFILE) {
			finish();
		} else if (folderPid != FolderManager.FOLDER_PID_PLAYLIST) {
			FolderInfo fi = iPlayback.getFolderInfo(folderPid);
			if (fi != null && fi.getPlayableFiles() != 0) {
				updateCurrentTrackList();
			} else {
				folderPid = iPlayback.getCurrentFolderPid();
				if (folderPid == -1L) {
					finish();
				} else {
					updateTrackLists();
				}
			}
		} else {
			updateCurrentTrackList();
		}
	}

	/**
	 * Applies a file list to a page view; UpdateListThread posts it to handler. A null fileList
	 * shows "reading tags" in place of the list. Otherwise the list's adapter is refilled, or a
	 * new one created, and tagged with the folder pid and edit mode. The header is refreshed, the
	 * listeners are bound, and the list scrolls to the track that is playing if this folder is the
	 * playing one.
	 */
	protected class DisplayListRunnable implements Runnable {
		private final View view;
		private final long pid;
		private final List<TrackInfo> fileList;

		public DisplayListRunnable(View view, long pid, List<TrackInfo> fileList) {
			this.view = view;
			this.pid = pid;
			this.fileList = fileList;
		}

		public void run() {
			try {
				if (iPlayback != null) {
					TouchListView list = (TouchListView) view.findViewById(R.id.list);
					TextView empty = (TextView) view.findViewById(android.R.id.empty);
					// no file list yet: tags are still being read
					if (fileList == null) {
						list.setVisibility(View.GONE);
						empty.setVisibility(View.VISIBLE);
						empty.setText(R.string.readingTags);
					} else {
						TrackArrayAdapter listAdapter = (TrackArrayAdapter) list.getAdapter();
						list.setVisibility(View.VISIBLE);
						empty.setVisibility(View.GONE);
						long currentFolderPid = iPlayback.getCurrentFolderPid();
						TrackInfo currentTrack = iPlayback.getTrackInfo();
						if (listAdapter == null) {
							listAdapter = new TrackArrayAdapter(TrackList.this, new ArrayList<TrackInfo>(), itemButtonClickListener,
									menuButtonClickListener, withSorting);
						} else {
							listAdapter.clear();
						}
						listAdapter.setFolderPid(pid);
						listAdapter.setEditMode(editMode);
						int preselIndex = -1;
						if (currentTrack != null && currentTrack.getFile() != null) {
							setCurrentTrack(currentTrack);
						}
						for (TrackInfo ti : fileList) {
							listAdapter.add(ti);
							// preselIndex records the row of the track that is playing, but only
							// when this list is the playing folder.
							if (currentTrack != null && listAdapter.getFolderPid() == currentFolderPid && ti.getPid().equals(currentTrack.getPid())) {
								preselIndex = listAdapter.getCount() - 1;
							}
						}
						listAdapter.setSelectionChangedListener(onSelectionChangedListener);
						list.setAdapter(listAdapter);
						list.setDropListener(onDropListener);
						list.setOnItemClickListener(onListClickListener);
						list.setOnItemLongClickListener(onListLongClickListener);
						if (preselIndex != -1)
							list.setSelection(preselIndex);
					}
				}
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Loads one page's track list on a background thread. If the service returns no folder info or
	 * no file list, or any exception occurs, the activity finishes. If any track's getHasTags() is
	 * null, the page first shows "reading tags", then asks the service to read the tags before the
	 * list is posted.
	 */
	public class UpdateListThread extends Thread {
		private final View view;
		private final long pid;

		public UpdateListThread(View view, long pid) {
			this.view = view;
			this.pid = pid;
		}

		@Override
		public void run() {
			try {
				if (iPlayback != null) {
					List<TrackInfo> fileList = iPlayback.getFilesOfFolderWithoutTags(pid);
					FolderInfo folderInfo = iPlayback.getFolderInfo(pid);
					if (folderInfo == null || fileList == null) {
						finish();
						return;
					}
					boolean missingTags = false;
					for (TrackInfo ti : fileList) {
						if (ti.getHasTags() == null)
							missingTags = true;
					}
					if (missingTags) {
						handler.post(new DisplayListRunnable(view, pid, null));
						iPlayback.readTagsOfTracks(pid, fileList, null);
					}
					handler.post(new DisplayListRunnable(view, pid, fileList));
				}
			} catch (Exception e) {
				finish();
			}
		}
	}
}
