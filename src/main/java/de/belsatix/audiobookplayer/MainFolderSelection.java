/*
 * Builds and shows a dialog for choosing the main audiobook folder. The candidates are each
 * storage root except "/", each followed by its readable subfolders named in
 * defaultPathNamesAudioBooks, then the saved main_folder if it still exists and is not listed,
 * then the "other" label last. Picking a path saves it as main_folder and calls the callback;
 * picking the "other" label opens SystemFolderList for a result under the callback's result id.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import de.belsatix.audiobookplayer.playback.PlaylistHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainFolderSelection {

	protected String[] mainFolderItems;
	protected OnFolderSelected callback;
	protected Activity context;
	protected SharedPreferences prefs;

	public MainFolderSelection(Activity ctx, SharedPreferences prefs,
			OnFolderSelected callback) {
		this.context = ctx;
		this.prefs = prefs;
		this.callback = callback;
		// The returned list is discarded here; each later call rebuilds it.
		getDefaultMainFolders();
	}

	public List<String> getDefaultMainFolders() {
		List<String> rootFolders = PlaylistHelper.getRootFolders(context);
		String[] defFolders = context.getString(R.string.defaultPathNamesAudioBooks).split(
				",");
		List<String> folders = new ArrayList<String>();
		for (String rootPath : rootFolders) {
			if (!rootPath.equals("/")) {
				folders.add(rootPath);
				for (String subFolder : defFolders) {
					File folderFile = new File(rootPath + "/"
							+ subFolder);
					if (folderFile.canRead() && folderFile.isDirectory())
						folders.add(rootPath + "/" + subFolder);
				}
			}
		}
		// A previously saved folder is kept selectable even when it is not under a default
		// location.
		String oldPath = prefs.getString("main_folder",
				null);
		if ((oldPath != null) && (!folders.contains(oldPath))
				&& (new File(oldPath).exists()))
			folders.add(oldPath);
		folders.add(context.getString(R.string.otherMainFolder));
		return folders;
	}

	/**
	 * With more than two entries the second is returned; for example ["/sdcard",
	 * "/sdcard/Audiobooks", other] gives "/sdcard/Audiobooks". With no roots the list holds only
	 * the "other" label, which is then returned.
	 */
	public String getDefaultMainFolder() {
		List<String> folders = getDefaultMainFolders();
		return (folders.size() > 2) ? folders.get(1) : folders.get(0);
	}

	public void showMainFolderSelection() {
		List<String> mainFolderList = getDefaultMainFolders();
		// Kept in a field so the click index maps back to exactly the list shown.
		this.mainFolderItems = mainFolderList.toArray(new String[0]);
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(
				this.context);
		dlgBuilder.setTitle(R.string.pref_mainFolderSel);
		dlgBuilder.setItems(mainFolderItems, onMainFolderSelDlgItemClick);
		AlertDialog dlg = dlgBuilder.create();
		dlg.show();
	}

	public DialogInterface.OnClickListener onMainFolderSelDlgItemClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The "other" entry is recognised only by not starting with '/', so that label must
			// never begin with a slash.
			if (!mainFolderItems[which].startsWith("/")) {
				Intent folderSelection = new Intent(context,
						SystemFolderList.class);
				folderSelection.putExtra("mode", SystemFolderList.MODE_ROOTSELECTION);
				// The browser starts at the saved main folder, or at the first list entry when
				// none is saved.
				folderSelection.putExtra("directory",
						prefs.getString("main_folder", mainFolderItems[0]));
				context.startActivityForResult(folderSelection,
						callback.getResultId());
			} else {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("main_folder", mainFolderItems[which]);
				// Committed synchronously before the callback so the callback already reads the
				// new value.
				edit.commit();
				callback.onFolderSelected();
			}
		}
	};

	public interface OnFolderSelected {
		public void onFolderSelected();

		public int getResultId();
	}
}
