/*
 * Lists the bookmarks that the bound playback service returns, filtered by a spinner choice and a
 * search text, and hands the chosen bookmark's filename and position back to the caller as the
 * activity result. The list is filled only once the service is connected: playbackConnected
 * enables search and calls updateList, and after that spinner changes, text changes, deletions and
 * returns from the edit screen each call updateList again. A tap returns the bookmark at once. A
 * long tap or a row's menu button stores the bookmark in selBookmarkInfo and opens an option
 * dialog whose entries map back to actions through currentOptions.
 */
package de.belsatix.audiobookplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import de.belsatix.audiobookplayer.playback.BookmarkInfo;
import de.belsatix.audiobookplayer.playback.PlaybackService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to show a List of all available Bookmarks.
 *
 */
public class BookmarkList extends BaseSubActivity {
	private EditText searchText;
	private ListView listView;
	private BookmarkArrayAdapter bookmarkList;
	private Spinner bookmarkSelection;
	private ImageButton menuButton;
	/**
	 * The bookmark most recently tapped, long-tapped or opened by its menu button; the option
	 * dialog, delete confirmation, edit intent and finishWithResponse all read it, so each acts on
	 * the latest choice.
	 */
	private BookmarkInfo selBookmarkInfo = null;
	/**
	 * String resource ids kept in the same order as the option dialog's labels, so the tapped
	 * index can be mapped back to an action; rebuilt on every showOptionMenu call because edit and
	 * delete appear only for type 1.
	 */
	private List<Integer> currentOptions = new ArrayList<Integer>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		initialize();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarklist);
		initializeBackground();
		bookmarkSelection = (Spinner) findViewById(R.id.bookmarkSelection);
		bookmarkSelection.setOnItemSelectedListener(onBookmarkSelectionListener);
		menuButton = (ImageButton) findViewById(R.id.contextMenu);
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		listView = (ListView) findViewById(android.R.id.list);
		searchText = (EditText) findViewById(R.id.bookmarkSearch);
		searchText.addTextChangedListener(searchTextChangedListener);
		// Stays disabled until playbackConnected, which enables it only when the service reports a
		// file loaded.
		searchText.setEnabled(false);
		bookmarkList = new BookmarkArrayAdapter(this, new ArrayList<BookmarkInfo>(), onMenuClickListener);
		listView.setAdapter(bookmarkList);
		listView.setOnItemClickListener(onListClickListener);
		listView.setOnItemLongClickListener(onListLongClickListener);
		// Setting the text and the selection here can fire the two listeners below, which query
		// only if iPlayback is already set.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("searchString")) {
				searchText.setText(savedInstanceState.getString("searchString"));
			}
			if (savedInstanceState.containsKey("selection")) {
				bookmarkSelection.setSelection(savedInstanceState.getInt("selection"));
			}
		}
	}
	
	public AdapterView.OnItemSelectedListener onBookmarkSelectionListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The spinner may report its first selection before the service is bound;
			// playbackConnected fills the list then.
			if (iPlayback != null)
				updateList(searchText.getText().toString());
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	public AdapterView.OnItemClickListener onListClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			selBookmarkInfo = bookmarkList.getItem(position);
			finishWithResponse();
		}
	};
	
	public AdapterView.OnItemLongClickListener onListLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
			selBookmarkInfo = bookmarkList.getItem(pos);
			showOptionMenu();
			return true;
		}
	};
	
	protected View.OnClickListener onMenuClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// The adapter receives this listener at construction; the row is found through its
			// getClickedItem index.
			selBookmarkInfo = bookmarkList.getItem(bookmarkList.getClickedItem());
			showOptionMenu();
		}
	};
	
	TextWatcher searchTextChangedListener = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (iPlayback != null)
				updateList(s.toString());
		}
	};
	
	/**
	 * Builds the labels and currentOptions in step: a type 1 bookmark gets goto, edit, delete and
	 * delete-for-file (index 3 is delete-for-file), any other type gets goto and delete-for-file
	 * (index 1).
	 */
	private void showOptionMenu() {
		List<String> items = new ArrayList<String>();
		currentOptions.clear();
		items.add(getString(R.string.bookmark_goto));
		currentOptions.add(R.string.bookmark_goto);
		// type 1: user bookmark
		if(selBookmarkInfo.getType() == 1) {
			items.add(getString(R.string.bookmark_optEdit));
			currentOptions.add(R.string.bookmark_optEdit);
			items.add(getString(R.string.bookmark_optDelete));
			currentOptions.add(R.string.bookmark_optDelete);
		}
		items.add(getString(R.string.bookmark_optDeleteForFile));
		currentOptions.add(R.string.bookmark_optDeleteForFile);
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		if (selBookmarkInfo.getType() == 1) {
			dlgBuilder.setTitle(selBookmarkInfo.getName());
		} else {
			// get filename only
			String baseName = selBookmarkInfo.getFilename().substring(selBookmarkInfo.getFilename().lastIndexOf(File.separator) +1);
			dlgBuilder.setTitle(baseName);
		}
		dlgBuilder.setItems(items.toArray(new String[items.size()]), onSelDlgItemClick);
		dlgBuilder.create().show();
	}
	
	public DialogInterface.OnClickListener onSelDlgItemClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Dispatching on the resource id instead of the position keeps actions right when the
			// edit and delete entries are left out.
			int option = currentOptions.get(which);
			switch (option) {
				// go to selected bookmark
				case R.string.bookmark_goto:
					finishWithResponse();
					break;
	
				// edit selected bookmark
				case R.string.bookmark_optEdit:
					Intent intent = new Intent(BookmarkList.this, BookmarkEdit.class);
					intent.putExtra("pid", selBookmarkInfo.getPid());
					intent.putExtra("bookmarkName", selBookmarkInfo.getName());
					intent.putExtra("filename", selBookmarkInfo.getFilename());
					intent.putExtra("length", selBookmarkInfo.getLength());
					intent.putExtra("position", selBookmarkInfo.getPosition());
					intent.putExtra("wasPlaying", false);
					// onActivityResult ignores the request and result codes and only re-reads the
					// list, so a cancelled edit also reloads it.
					startActivityForResult(intent, 1);
					break;
					
				case R.string.bookmark_optDelete:
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(BookmarkList.this);
					dlgBuilder.setTitle(selBookmarkInfo.getName());
					dlgBuilder.setMessage(R.string.bookmark_confDelete);
					// Only a positive button is set, so dismissing the confirmation deletes
					// nothing.
					dlgBuilder.setPositiveButton(R.string.yes, onDeleteListener);
					dlgBuilder.create().show();
					break;

				case R.string.bookmark_optDeleteForFile:
					// The dialog's constructor presets file to the playing track; overwriting it
					// makes delete-for-file target the chosen bookmark's file, and
					// afterDeleteListener reloads the list after OK.
					BookmarkTypeSelDialog typeSelDialog = new BookmarkTypeSelDialog(BookmarkList.this, R.string.bookmarkDeleteFile, iPlayback);
					typeSelDialog.file = selBookmarkInfo.getFilename();
					typeSelDialog.setOkListener(afterDeleteListener);
					typeSelDialog.show();
					break;
				}
			}
	};
	
	private DialogInterface.OnClickListener onDeleteListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// delete the bookmark
			try {
				// A RemoteException from the removal skips the reload, so the list keeps showing
				// the old entries.
				iPlayback.removeBookmark(selBookmarkInfo.getPid());
				updateList(searchText.getText().toString());
			}
			catch (RemoteException e) {
				Log.e(getString(R.string.app_name), e.toString());
			}
		}
	};
	
	private View.OnClickListener afterDeleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// re-read bookmarks (not delayed)
			updateList(searchText.getText().toString());
		}
	};
	
	@Override
	public void playbackConnected() {
		bookmarkList.clear();
		// show bookmarks of the current track.
		try {
			// Closes the activity when there is no service or its state is at or below
			// STATE_NOFILE.
			if (iPlayback == null || iPlayback.getCurrentState() <= PlaybackService.STATE_NOFILE) {
				finish();
			} else {
				// enable search
				searchText.setEnabled(true);
				// activityIsVisible ensures the service is told about the visible activity only
				// once.
				if (!activityIsVisible) {
					if (BuildConfig.DEBUG)
						Log.d(getString(R.string.app_name), "add activity TrackList");
					iPlayback.setHasVisibleActivity(true);
					activityIsVisible = true;
				}
				// The first fill passes a null filter, whatever the search field holds at that
				// moment.
				updateList(null);
			}
		} catch (RemoteException e) {
			Log.e(getString(R.string.app_name), e.toString());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (iPlayback != null) {
			updateList(searchText.getText().toString());
		}
	}
	
	/*
	 * finish with return data
	 */
	private void finishWithResponse() {
		// The result carries only the filename and position, under the keys "filename" and
		// "position".
		Bundle response = new Bundle();
		response.putString("filename", selBookmarkInfo.getFilename());
		response.putInt("position", selBookmarkInfo.getPosition());
		Intent responseIntent = new Intent();
		responseIntent.putExtras(response);
		setResult(RESULT_OK, responseIntent);
		finish();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys match the ones onCreate reads back.
		savedInstanceState.putString("searchString", searchText.getText().toString());
		savedInstanceState.putInt("selection", bookmarkSelection.getSelectedItemPosition());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Spinner position picks the query: 1 reads the current file's bookmarks, 2 the unfiltered
	 * history, 3 the unfinished files sorted by filename, and any other position all bookmarks
	 * sorted by name. filter may be null, as from playbackConnected.
	 */
	protected void updateList(final String filter) {
		try {
			List<BookmarkInfo> bookmarks;
			// history needs no filter
			if (bookmarkSelection.getSelectedItemPosition() == 2) {
				findViewById(R.id.bookmarkSearchView).setVisibility(View.GONE);
			} else {
				findViewById(R.id.bookmarkSearchView).setVisibility(View.VISIBLE);
			}
			// Cleared before the query; if the service call throws, the list stays empty and the
			// empty view is not updated.
			bookmarkList.clear();					
			switch (bookmarkSelection.getSelectedItemPosition()) {
			case 1: // this file
				bookmarks = iPlayback.readCurrentFileBookmarks(filter, "name");
				break;
			case 2: // history
				bookmarks = iPlayback.readHistoryBookmarks();
				// rename auto generated bookmarks for the user
				for (BookmarkInfo bookmark : bookmarks) {
					// Turns the internal names of automatic bookmarks into localized text; any
					// other name is left as it is.
					if (bookmark.getName().equals("seekBefore")) {
						bookmark.setName(getString(R.string.abm_seekBefore));
					} else if (bookmark.getName().equals("seekAfter")) {
						bookmark.setName(getString(R.string.abm_seekAfter));
					} else if (bookmark.getName().equals("sleepTimerStop")) {
						bookmark.setName(getString(R.string.abm_sleepTimerStop));
					} else if (bookmark.getName().equals("sleepTimerStopAfterTrack")) {
						bookmark.setName(getString(R.string.abm_sleepTimerStopAfterTrack));
					} else if (bookmark.getName().equals("sleepTimerStart")) {
						bookmark.setName(getString(R.string.abm_sleepTimerStart));
					} else if (bookmark.getName().equals("leftToOtherTrack")) {
						bookmark.setName(getString(R.string.abm_leftToOtherTrack));
					} else if (bookmark.getName().equals("play")) {
						bookmark.setName(getString(R.string.abm_play));
					} else if (bookmark.getName().equals("pause")) {
						bookmark.setName(getString(R.string.abm_pause));
					} else if (bookmark.getName().equals("stop")) {
						bookmark.setName(getString(R.string.abm_stop));
					} else if (bookmark.getName().equals("call")) {
						bookmark.setName(getString(R.string.abm_call));
					}
				}
				break;
			case 3: // unfinished files
				bookmarks = iPlayback.readAutoBookmarksForUnfinished(filter, "filename");
				// set names to file names
				for (BookmarkInfo bookmark : bookmarks) {
					// Unfinished-file entries show the file's base name, cut the same way as the
					// dialog title.
					bookmark.setName(bookmark.getFilename().substring(bookmark.getFilename().lastIndexOf(File.separator) +1));
				}
				break;
			default: // all
				bookmarks = iPlayback.readBookmarks(filter, "name");
			}
			// fill the list
			for (BookmarkInfo info : bookmarks) {
				bookmarkList.add(info);
			}
			// check if list is empty
			if (bookmarkList.getCount() == 0) {
				listView.setVisibility(View.GONE);
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				findViewById(android.R.id.empty).setVisibility(View.GONE);
			}
		} catch (RemoteException e) {
			Log.e(getString(R.string.app_name), e.toString());
		}
	}
	
	/* 
	 * clear the data, in case playback is stopped
	 * 
	 * (non-Javadoc)
	 * @see de.belsatix.audiobookplayer.BaseSubActivity#clearData()
	 */
	@Override
	public void clearData() {
		// Only empties the adapter; the spinner selection and search text are kept.
		bookmarkList.clear();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bookmarks_options, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.opt_bookmarkDeleteAll:
			// No file is set, so this dialog takes its delete-all branch; afterDeleteListener
			// reloads the list after OK.
			BookmarkTypeSelDialog dlg = new BookmarkTypeSelDialog(this, R.string.bookmarkDeleteAll, iPlayback);
			dlg.setOkListener(afterDeleteListener);
			dlg.show();
			break;
		case R.id.opt_bookmarkExport:
			intent = new Intent(this, SystemFolderList.class);
			// mode 11: bookmark export
			intent.putExtra("mode", SystemFolderList.MODE_BOOKMARKS_SAVE);
			try {
				// If the service call throws, the directory extra is simply left out.
				intent.putExtra("directory", iPlayback.getRootFolderInfo().getFullPath());
			} catch (RemoteException e) {
				// no playback -> keep default directory
			}
			startActivity(intent);
			break;
		case R.id.opt_bookmarkImport:
			intent = new Intent(this, SystemFolderList.class);
			// mode 10: bookmark import
			intent.putExtra("mode", SystemFolderList.MODE_BOOKMARKS_OPEN);
			try {
				intent.putExtra("directory", iPlayback.getRootFolderInfo().getFullPath());
			} catch (RemoteException e) {
				// no playback -> keep default directory
			}
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Returns true only for the three handled items; any other item goes to the superclass.
		return true;
	}
}
