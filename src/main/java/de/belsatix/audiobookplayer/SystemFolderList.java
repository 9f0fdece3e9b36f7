/*
 * A folder and file browser activity whose behaviour is chosen by the "mode" intent extra: picking
 * a folder, opening or saving playlists, adding audio files to the playlist, or importing and
 * exporting bookmark files. onCreate applies the theme, reads the "directory", "root" and
 * "disable" extras and sets up the widgets and the extension filter for the mode. onStart binds
 * the playback service, and the first listing is drawn by updateList from the connection callback,
 * which also re-enables the controls. Folder clicks change currentFolder and relist; file clicks
 * act per mode. onPause disables the controls and onStop unbinds and clears iPlayback.
 */
package de.belsatix.audiobookplayer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import de.belsatix.audiobookplayer.playback.FolderManager;
import de.belsatix.audiobookplayer.playback.IPlaybackService;
import de.belsatix.audiobookplayer.playback.PlaybackConnection;
import de.belsatix.audiobookplayer.playback.PlaybackService;
import de.belsatix.audiobookplayer.playback.PlaylistHelper;
import de.belsatix.mortplayer.FolderInfo;
import de.belsatix.mortplayer.TrackInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SystemFolderList extends ListActivity {
	/**
	 * Values of the int "mode" intent extra; each selects one of the cases in onCreate,
	 * onListItemClick and onSaveClickListener.
	 */
	public static final int MODE_ROOTSELECTION = 0;
	public static final int MODE_PLAYLIST_OPEN = 1;
	public static final int MODE_PLAYLIST_SAVE = 2;
	public static final int MODE_PLAYLIST_ADDFILES = 3;

	public static final int MODE_BOOKMARKS_OPEN = 10;
	public static final int MODE_BOOKMARKS_SAVE = 11;

	/**
	 * Set by the connection callback and cleared in onStop; most handlers call it without a null
	 * check, so they rely on the service being connected.
	 */
	private IPlaybackService iPlayback = null;
	/**
	 * Records whether this activity has told the service it is visible, so
	 * setHasVisibleActivity(true) and (false) are each sent once per visible period.
	 */
	protected boolean activityIsVisible = false;

	private int mode = MODE_ROOTSELECTION;

	/**
	 * Absolute path of the listed folder, kept without a trailing slash; "/" is the top, and
	 * parent navigation cuts it at the last '/'.
	 */
	private String currentFolder;

	private ImageButton toParentFolder;
	private ImageButton toRootFolder;
	private TextView currentFolderName;
	private Button selectCurrentFolder;
	private Button save;
	private Button addToPlaylist;
	private EditText filename;
	private Button selectAll;

	private SystemFolderArrayAdapter folderList;

	/**
	 * Optional folder from the "root" extra; when it is set, the root button jumps there and the
	 * parent, root and select buttons are disabled while it is shown.
	 */
	private String rootFolder;
	/**
	 * Paths relative to rootFolder (or full paths when there is no root) whose folder may not be
	 * selected.
	 */
	private List<String> disabledFolders;
	/**
	 * Folders offered in the root dialog when rootFolder is null; also passed to the service when
	 * a playlist is loaded.
	 */
	private List<String> rootFolders;

	/**
	 * Lowercase extensions including the dot; null means only folders are listed and
	 * finishWithResponse returns the folder rather than a file name.
	 */
	private List<String> allowedExtensions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the views are inflated
		// with it; an unknown value leaves the default theme.
		final SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
		String currentTheme = prefs.getString("theme", "transbev");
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
		} else if (currentTheme.equals("Android.Default") || currentTheme.equals("Android.Light")) {
			setTheme(R.style.Theme_Android_Default);
		} else if (currentTheme.equals("Android.Black")) {
			setTheme(R.style.Theme_Android_Black);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemfolderlist);

		mode = MODE_ROOTSELECTION;
		// Without a "mode" extra this is root selection. An unknown mode matches no case in the
		// switch below, so the layout defaults stay.
		if (getIntent() != null) mode = getIntent().getIntExtra("mode", MODE_ROOTSELECTION);

		currentFolderName = (TextView) findViewById(R.id.currentFolderName);
		toParentFolder = (ImageButton) findViewById(R.id.toParentFolder);
		toParentFolder.setOnClickListener(onParentClickListener);
		// Every action button starts disabled and is enabled by updateList, which first runs once
		// the service is connected.
		toParentFolder.setEnabled(false);

		toRootFolder = (ImageButton) findViewById(R.id.toRootFolder);
		toRootFolder.setOnClickListener(onRootClickListener);
		toRootFolder.setEnabled(false);

		selectCurrentFolder = (Button) findViewById(R.id.selectCurrentFolder);
		selectCurrentFolder.setOnClickListener(onSelectClickListener);
		selectCurrentFolder.setEnabled(false);

		save = (Button) findViewById(R.id.save);
		save.setOnClickListener(onSaveClickListener);
		save.setEnabled(false);

		addToPlaylist = (Button) findViewById(R.id.addToPlaylist);
		addToPlaylist.setOnClickListener(onAddToPlaylistClickListener);
		addToPlaylist.setEnabled(false);

		selectAll = (Button) findViewById(R.id.selectAll);
		selectAll.setOnClickListener(onSelectAllClickListener);
		selectAll.setEnabled(false);

		filename = (EditText) findViewById(R.id.filename);

		folderList = new SystemFolderArrayAdapter(this, new ArrayList<Object>(), mode);
		setListAdapter(folderList);

		// External storage is the default start folder; the "directory" and "root" extras are only
		// used if that path exists.
		currentFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
		allowedExtensions = null;

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("directory")) {
			File dir = new File(extras.getString("directory"));
			if (dir.exists()) currentFolder = extras.getString("directory");
		}

		rootFolder = null;
		if (extras != null && extras.containsKey("root")) {
			File dir = new File(extras.getString("root"));
			if (dir.exists()) rootFolder = extras.getString("root");
		}

		disabledFolders = null;
		if (extras != null && extras.containsKey("disable")) {
			disabledFolders = extras.getStringArrayList("disable");
		}

		initRootFolders();

		// Each mode shows its own buttons and areas and sets the file extensions that updateList
		// will list.
		switch (mode) {
		case MODE_ROOTSELECTION:
			selectCurrentFolder.setVisibility(View.VISIBLE);
			allowedExtensions = null;
			findViewById(R.id.folderNavigation).setVisibility(View.VISIBLE);
			findViewById(R.id.filenameArea).setVisibility(View.GONE);
			findViewById(R.id.actionButtonArea).setVisibility(View.GONE);
			findViewById(R.id.bookmarkImportHint).setVisibility(View.GONE);
			break;
		case MODE_PLAYLIST_OPEN:
		case MODE_BOOKMARKS_OPEN:
			save.setVisibility(View.VISIBLE);
			// Opening accepts more playlist formats than saving, which only writes ".m3u" or
			// ".m3u8".
			if (mode == MODE_PLAYLIST_OPEN) allowedExtensions = Arrays.asList(".m3u", ".m3u8", ".asx", ".pls");
			else allowedExtensions = Arrays.asList(".mpb");
			findViewById(R.id.folderNavigation).setVisibility(View.VISIBLE);
			findViewById(R.id.filenameArea).setVisibility(View.GONE);
			findViewById(R.id.actionButtonArea).setVisibility(View.GONE);
			findViewById(R.id.bookmarkImportHint).setVisibility(mode == MODE_BOOKMARKS_OPEN?View.VISIBLE:View.GONE);
			break;
		case MODE_PLAYLIST_SAVE:
		case MODE_BOOKMARKS_SAVE:
			save.setVisibility(View.VISIBLE);
			if (mode == MODE_PLAYLIST_SAVE) {
				allowedExtensions = Arrays.asList(".m3u", ".m3u8");
				save.setText(R.string.playlist_save);
			} else {
				allowedExtensions = Arrays.asList(".mpb");
				save.setText(R.string.bookmarkExport);
			}
			findViewById(R.id.folderNavigation).setVisibility(View.VISIBLE);
			findViewById(R.id.filenameArea).setVisibility(View.VISIBLE);
			findViewById(R.id.actionButtonArea).setVisibility(View.VISIBLE);
			findViewById(R.id.bookmarkImportHint).setVisibility(View.GONE);
			filename.setOnEditorActionListener(onSaveActionListener);
			break;
		case MODE_PLAYLIST_ADDFILES:
			addToPlaylist.setVisibility(View.VISIBLE);
			selectAll.setVisibility(View.VISIBLE);
			allowedExtensions = FolderManager.supportedExtensions;
			findViewById(R.id.folderNavigation).setVisibility(View.VISIBLE);
			findViewById(R.id.filenameArea).setVisibility(View.GONE);
			findViewById(R.id.actionButtonArea).setVisibility(View.GONE);
			findViewById(R.id.bookmarkImportHint).setVisibility(View.GONE);
			break;
		}
	}

	/*
	 * Check against all files in the playlist and mark them in the view
	 */
	private void markPlaylistFiles() {
		// Collects the file names of all tracks in the service playlist and hands them to the
		// adapter so it can mark them; on RemoteException the marks are left as they are.
		try {
			List<TrackInfo> plFiles = iPlayback.getFilesOfPlaylist();
			if (plFiles != null) {
				List<String> plFilenames = new ArrayList<String>();
				for (TrackInfo ti : plFiles) {
					plFilenames.add(ti.getFile());
				}
				folderList.addPlaylistFiles(plFilenames);
			}
		}
		catch (RemoteException e) {
		}
	}

	/*
	 * Connect callbacks of playback service
	 */
	private PlaybackConnection.OnPlaybackConnection onPlaybackConnected = new PlaybackConnection.OnPlaybackConnection() {

		@Override
		public void onPlaybackConnected(final IPlaybackService service) {
			// A null service closes the activity; otherwise visibility is registered here because
			// onResume usually runs before the asynchronous bind completes.
			iPlayback = service;
			try {
				if (iPlayback == null) {
					finish();
				}
				else {
					if (!activityIsVisible) {
						Log.d("MortPlayer Audio Books", "add activity SystemFolderList");
						iPlayback.setHasVisibleActivity(true);
						activityIsVisible = true;
					}
					updateList();
				}
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onPlaybackDisconnected() {
			// Losing the service closes the activity, since none of its actions work without it.
			if (!SystemFolderList.this.isFinishing()) SystemFolderList.this.finish();
		}
	};

	private PlaybackConnection playbackConnection = new PlaybackConnection(onPlaybackConnected);

	@Override
	public void onStart() {
		super.onStart();
		// If the service cannot be bound, nothing can be listed, so the activity closes.
		if (!bindService(new Intent(this, PlaybackService.class), playbackConnection, BIND_AUTO_CREATE)) {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// An uninitialized service closes the activity; a connected one gets the visibility
			// flag again after a pause.
			if (iPlayback != null && iPlayback.isInitialized()) {
				if (!activityIsVisible) {
					Log.d("MortPlayer Audio Books", "(re)add activity SystemFolderList");
					iPlayback.setHasVisibleActivity(true);
					activityIsVisible = true;
				}
			}
			else if (iPlayback != null && !iPlayback.isInitialized()){
				finish();
			}
		}
		catch (RemoteException e) {}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onPause() {
		// Mirrors onResume and the connection callback so the service's visible-activity count
		// stays balanced.
		if (iPlayback != null && activityIsVisible) {
			try {
				Log.d("MortPlayer Audio Books", "remove activity TrackList");
				iPlayback.setHasVisibleActivity(false);
				activityIsVisible = false;
			}
			catch (RemoteException e) {
			}
		}

		// disable controls that can't be used until the connection to the service is
		// established again
		selectCurrentFolder.setEnabled(false);
		save.setEnabled(false);
		addToPlaylist.setEnabled(false);
		selectAll.setEnabled(false);
		toRootFolder.setEnabled(false);
		toParentFolder.setEnabled(false);

		// Volume keys control music only while this activity is in the foreground.
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		super.onPause();
	}

	@Override
	public void onStop() {
		try {
			Log.d("MortPlayer Audio Books", "unbind service");
			// Any exception from unbinding is logged and ignored so onStop always completes.
			unbindService(playbackConnection);
		}
		catch (Exception e) {
			Log.e("MortPlayer Audio Books", "unbind failed");
		}
		iPlayback = null;
		super.onStop();
	}

	protected void updateList() {
		// Going up from a first-level folder yields an empty string, e.g. "/sdcard" cut at index 0
		// gives "", which is mapped back to "/".
		if (currentFolder.equals("")) currentFolder = "/";

		currentFolderName.setText(currentFolder);

		toParentFolder.setEnabled(!currentFolder.equals("/"));
		toRootFolder.setEnabled(true);
		selectCurrentFolder.setEnabled(!currentFolder.equals("/"));
		if (rootFolder != null && currentFolder.equals(rootFolder)) {
			toParentFolder.setEnabled(false);
			toRootFolder.setEnabled(false);
			selectCurrentFolder.setEnabled(false);
		}

		if (disabledFolders != null && disabledFolders.size() > 0) {
			String folder = currentFolder;
			// The current path is made relative to rootFolder before the lookup, e.g. root
			// "/mnt/sdcard/Books" and current "/mnt/sdcard/Books/Tolkien" give "Tolkien"; paths no
			// longer than root plus the slash are compared as full paths.
			if (rootFolder != null && folder.length() > (rootFolder.length() + 1)) folder = folder.substring(rootFolder.length() + 1);
			if (disabledFolders.contains(folder)) selectCurrentFolder.setEnabled(false);
		}

		save.setEnabled(true);
		addToPlaylist.setEnabled(true);
		selectAll.setEnabled(true);

		List<FolderInfo> folders = new ArrayList<FolderInfo>();
		List<TrackInfo> files = new ArrayList<TrackInfo>();

		// A pid of -1 means the folder is listed from the file system; only in add-files mode can
		// a folder the service already knows supply its own subfolders and tracks.
		long folderPid = -1;
		if (mode == MODE_PLAYLIST_ADDFILES && iPlayback != null) {
			try {
				FolderInfo rootFolderInfo = iPlayback.getRootFolderInfo();
				if (rootFolderInfo != null) folderList.setRootFolder(rootFolderInfo.getFullPath());

				FolderInfo fi = iPlayback.getFolderInfoByName(currentFolder);
				if (fi != null) folderPid = fi.getPid(); 
			} catch (RemoteException e) {
			}
		}

		if (folderPid == -1) {
			FileFilter dirFilter = new FileFilter() {

				@Override
				public boolean accept(File file) {
					// Hidden folders (leading dot) are never listed.
					return file.isDirectory() && !file.getName().startsWith(".");
				}
			};
	
			File[] subDirs = new File(currentFolder).listFiles(dirFilter);
			if (subDirs != null) {
				for (File dirEntry: subDirs) {
					String path = dirEntry.getAbsolutePath();
					String subPath = path.substring(path.lastIndexOf('/') + 1);
	
					FolderInfo subFi = new FolderInfo();
					subFi.setFullPath(path);
					subFi.setDisplayedPath(subPath);
					folders.add(subFi);
				}
			}
	
			if (allowedExtensions != null && allowedExtensions.size() > 0) {
				FileFilter fileFilter = new FileFilter() {
	
					@Override
					public boolean accept(File file) {
						// A file passes only if it is not hidden, has an extension and that
						// extension, lowercased, is in allowedExtensions, e.g. "List.M3U" becomes
						// ".m3u" and is accepted when opening playlists.
						if (!file.getName().startsWith(".")) {
							int extDot = file.getName().lastIndexOf('.');
							if (extDot != -1) {
								String extension = file.getName().substring(extDot).toLowerCase();
									return (allowedExtensions.contains(extension));
							}
						}
						return false;
					}
				};
	
				File[] subFiles = new File(currentFolder).listFiles(fileFilter);
				if (subFiles != null) {
					for (File fileEntry: subFiles) {
						// getName has no separator, so the title is the name up to the last dot,
						// e.g. "Chapter 1.mp3" gives "Chapter 1"; pid -1 marks tracks not known to
						// the service.
						String filename = fileEntry.getName();
						TrackInfo ti = new TrackInfo();
						ti.setFile(filename);
						ti.setPid(-1L);
						int lastPathSep = filename.lastIndexOf(File.separator); 
						if (lastPathSep != -1) {
							ti.setTitle(filename.substring(lastPathSep + 1, filename.lastIndexOf('.')));
						}
						else {
							ti.setTitle(filename.substring(0, filename.lastIndexOf('.')));
						}
						files.add(ti);
					}
				}
			}
		}
		else {
			try {
				// If either call fails the list keeps its empty default; null results are skipped
				// below.
				folders = iPlayback.getSubFolders(folderPid);
				files = iPlayback.getFilesOfFolder(folderPid);
			} catch (RemoteException e) {
			}
		}

		// The adapter is rebuilt in order: cleared, playlist marks refreshed, folder set, then
		// sorted folders followed by files sorted with the filename comparator.
		folderList.clear();

		markPlaylistFiles();

		folderList.setFolder(currentFolder);

		if (folders !=null && folders.size() > 0) {
			Collections.sort(folders);
			for (FolderInfo item : folders) {
				folderList.add(item);
			}
		}

		if (files !=null && files.size() > 0) {
			Collections.sort(files, new TrackInfo.SmartFilenameComparator());
			for (TrackInfo item : files) {
				folderList.add(item);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Folder items arrive either as FolderInfo with a full path or as a String name relative
		// to the current folder.
		Object item = folderList.getItem(position);
		if (item instanceof String || item instanceof FolderInfo) {
			if (item instanceof FolderInfo) {
				currentFolder = ((FolderInfo) item).getFullPath();
				selectAll.setText(R.string.selectAll);
			}
			else {
				String subFolder = (String) item;
				// At "/" the name is appended without an extra slash, so "/" plus "mnt" gives
				// "/mnt" and not "//mnt".
				if (currentFolder.equals("/")) currentFolder = "/" + subFolder;
				else currentFolder += ("/" + subFolder);
				selectAll.setText(R.string.selectAll);
			}
			// A directory is listed; a path that is a file ends the activity with the result built
			// by finishWithResponse.
			if (new File(currentFolder).isDirectory()) updateList();
			if (new File(currentFolder).isFile()) {
				finishWithResponse();
			}
		}
		else if (item instanceof TrackInfo) {
			switch (mode) {
				case MODE_PLAYLIST_OPEN:
					// The full path is built from the adapter's folder and the clicked name; the
					// activity finishes whether or not loading succeeded.
					filename.setText(((TrackInfo)item).getFile());
					try {
						String fileWithPath = folderList.folder + File.separator + filename.getText().toString();
						iPlayback.loadPlaylist(fileWithPath, rootFolders);
					}
					catch (RemoteException e) {
					}
					finish();
					break;
				case MODE_PLAYLIST_SAVE:
				case MODE_BOOKMARKS_SAVE:
					// In save modes tapping an existing file only copies its name into the field,
					// so pressing save then writes to that file.
					filename.setText(((TrackInfo)item).getFile());
					break;
				case MODE_PLAYLIST_ADDFILES:
					folderList.toggleSelected(item);
					// The button label tracks the selection state so the next select-all press
					// does the opposite.
					if (folderList.isAllSelected()) selectAll.setText(R.string.deselectAll); else selectAll.setText(R.string.selectAll);
					break;
				case MODE_BOOKMARKS_OPEN:
					filename.setText(((TrackInfo)item).getFile());
					try {
						String fileWithPath = folderList.folder + File.separator + filename.getText().toString();
						iPlayback.importBookmarks(fileWithPath);
						Toast.makeText(SystemFolderList.this, R.string.bookmarkImported, Toast.LENGTH_SHORT).show();
					} catch (RemoteException e) {
					}
					finish();
					break;
			}
		}
	}

	protected OnClickListener onSelectClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finishWithResponse();
		}
	};

	/**
	 * Any editor action runs the save handler and is reported as consumed.
	 */
	private OnEditorActionListener onSaveActionListener = new OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
			onSaveClickListener.onClick(view);
			return true;
		}
	};
	
	protected OnClickListener onSaveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Only the two save modes act on this button; a RemoteException is ignored and the
				// activity stays open.
				switch (mode) {
				case MODE_PLAYLIST_SAVE:
					savePlaylist();		
					break;
				case MODE_BOOKMARKS_SAVE:
					saveBookmarks();
					break;
				}
			} catch (RemoteException e) {
			}
		}
	};

	protected OnClickListener onSelectAllClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The current label decides the action: "select all" selects every track, otherwise
			// all are deselected; the label is then reset from the actual state.
			boolean selected = selectAll.getText().equals(getString(R.string.selectAll));
			folderList.toggleSelectedAll(selected);
			if (folderList.isAllSelected()) selectAll.setText(R.string.deselectAll); else selectAll.setText(R.string.selectAll);
		}
	};

	protected OnClickListener onAddToPlaylistClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// If any selected track is already in the playlist the user is asked first; otherwise
			// the tracks are added at once.
			if (folderList.areSelectedInPlaylist()) {
				// Show warning first
				new AlertDialog.Builder(SystemFolderList.this)
				.setMessage(R.string.addExistingToPlaylist)
				.setPositiveButton(R.string.yes, onAddToPlaylistQueryClickListener)
				.setNegativeButton(R.string.no, onAddToPlaylistQueryClickListener)
				.show();
			}
			else {
				addSelectedToPlaylist();
			}
		}
	};

	protected DialogInterface.OnClickListener onAddToPlaylistQueryClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				addSelectedToPlaylist();
			}
			else {
				// "No" drops the already-listed tracks from the selection without adding anything;
				// the rest stay selected for another press.
				folderList.deselectedFilesInPlaylist();
			}
		}
	};

	protected void addSelectedToPlaylist() {
		// Each selected track is added with the service's FolderInfo for the shown folder, or a
		// new one holding only the path when the service does not know it; a failing call skips
		// only that track.
		List<TrackInfo> selected = folderList.getSelectedTracks();
		for (Object item : selected) {
			if (item instanceof TrackInfo) {
				TrackInfo ti = (TrackInfo) item;
				FolderInfo fi = null;
				try {
					if (folderList.getFolder() != null) {
						fi = iPlayback.getFolderInfoByName(folderList.getFolder());
						if (fi == null) {
							fi = new FolderInfo();
							fi.setFullPath(folderList.getFolder());
						}
					}
					iPlayback.addTrackToPlaylist(fi, ti);
				} catch (RemoteException e) {
				}
			}
		}

		// The playlist marks are refreshed first so the following call can deselect exactly the
		// tracks that were just added.
		markPlaylistFiles();
		folderList.deselectedFilesInPlaylist();

		// The toast is shown whenever something was selected, even if some service calls failed.
		if (selected.size() > 0) Toast.makeText(this, R.string.addedToPlaylist, Toast.LENGTH_SHORT).show();
	}

	protected OnClickListener onRootClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With a fixed root the button jumps straight to it; without one the user picks from
			// rootFolders in a dialog.
			if (rootFolder != null) {
				currentFolder = rootFolder;
				selectAll.setText(R.string.selectAll);
				updateList();
			}
			else {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(SystemFolderList.this);
				dlgBuilder.setTitle(R.string.pref_mainFolderSel);
				dlgBuilder.setItems(rootFolders.toArray(new String[0]), onRootFolderSelDlgItemClick);
				dlgBuilder.create().show();
			}
		}
	};

	public DialogInterface.OnClickListener onRootFolderSelDlgItemClick = new DialogInterface.OnClickListener() {
		@Override public void onClick(DialogInterface dialog, int which) {
			currentFolder = rootFolders.get(which);
			selectAll.setText(R.string.selectAll);
			updateList();
		}
	};

	protected OnClickListener onParentClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cuts the path at its last '/', e.g. "/mnt/sdcard" becomes "/mnt"; the button is
			// disabled at "/" and at rootFolder, so the path always contains a slash here.
			currentFolder = currentFolder.substring(0, currentFolder.lastIndexOf('/'));
			selectAll.setText(R.string.selectAll);
			updateList();
		}
	};

	protected void initRootFolders(){
		rootFolders = PlaylistHelper.getRootFolders(this);
	}

	private void finishWithResponse() {
		Bundle response = new Bundle();
		// Folder-only modes return "selFolder" with the current path; the others return "selFile"
		// with the bare name from the text field.
		if (allowedExtensions == null) {
			response.putString("selFolder", currentFolder);
		} else {
			response.putString("selFile", filename.getText().toString());
		}
		Intent responseIntent = new Intent();
		responseIntent.putExtras(response);
		setResult(RESULT_OK, responseIntent);
		finish();
	}
	
	private void savePlaylist() throws RemoteException {
		String file = filename.getText().toString();
		// An empty name shows a message and keeps the activity open.
		if (file.length() == 0) {
			new DialogHelper().createMessageDialog(SystemFolderList.this, -1, -1, R.string.filenameRequired, null, true, null, null);
		}
		else {
			int extPos = file.lastIndexOf('.');
			// A name without a dot gets ".m3u8", e.g. "Evening" becomes "Evening.m3u8"; "My.list"
			// keeps its extension and is rejected below.
			if (extPos == -1) file = file.concat(".m3u8"); 
			if (file.toLowerCase().endsWith(".m3u8") || file.toLowerCase().endsWith(".m3u")) {
				String fileWithExt = folderList.folder + File.separator + file;
				// The activity only closes after the service call returns; a RemoteException
				// propagates to the click handler and leaves it open.
				iPlayback.savePlaylist(fileWithExt, 0);
				Toast.makeText(this, R.string.playlistSaved, Toast.LENGTH_SHORT).show();
				finish();
			}
			else {
				new DialogHelper().createMessageDialog(SystemFolderList.this, -1, -1, R.string.playlistUnsupportedFormat, null, true, null, null);
			}
		}
	}
	
	private void saveBookmarks() throws RemoteException {
		String file = filename.getText().toString();
		// ".mpb" is appended unless the name already ends with it in any case, e.g. "Books"
		// becomes "Books.mpb" and "b.MPB" stays unchanged.
		if (!file.toLowerCase().endsWith(".mpb")) file = file.concat(".mpb");
		String fileWithExt = folderList.folder + File.separator + file;
		iPlayback.exportBookmarks(fileWithExt);

		Toast.makeText(this, R.string.bookmarkExported, Toast.LENGTH_SHORT).show();
		finish();
	}
}
