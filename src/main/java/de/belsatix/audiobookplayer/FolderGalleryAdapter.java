/*
 * Binds a list of FolderInfo entries to gallery cells, each showing the folder's last path segment
 * as its name, the rest of the path as info text, a cover image and an option-menu button. Covers
 * come from the playback service for each cell and are drawn through an ImageLoader whose image
 * size is fixed once in the constructor; a fallback drawable is used when no cover comes back.
 * setSelectedFolders supplies pids whose covers get a green background, while every other
 * non-negative pid gets red. A menu click is traced back to its item through the pid text stored
 * in the cell, kept in clickedItem for getClickedItem, then forwarded to the caller's listener.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.belsatix.ImageLoader;
import de.belsatix.audiobookplayer.playback.FolderManager;
import de.belsatix.audiobookplayer.playback.IPlaybackService;
import de.belsatix.mortplayer.FolderInfo;

import java.util.List;

public class FolderGalleryAdapter extends ArrayAdapter<FolderInfo> {
	List<FolderInfo> items;
	/**
	 * Null or empty means no selection highlighting is drawn at all.
	 */
	List<Long> selectedFolderPids = null;
	Activity context;
	IPlaybackService iPlayback;
	boolean showEmbeddedCovers = true;
	String defaultCover;
	String currentTheme;
	boolean showOptionMenu = true;
	View.OnClickListener menuButtonClickListener = null;
	/**
	 * Index of the item whose menu was last clicked, or -1 when the click could not be matched to
	 * an item.
	 */
	int clickedItem;
	ImageLoader imageLoader = null;

	public FolderGalleryAdapter(Activity context, IPlaybackService iPlayback,
			List<FolderInfo> items, View.OnClickListener onMenuClickListener,
			String currentTheme) {
		super(context, R.layout.folderitem, items);
		this.context = context;
		this.iPlayback = iPlayback;
		this.items = items;
		this.currentTheme = currentTheme;
		this.menuButtonClickListener = onMenuClickListener;
		SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
		defaultCover = prefs.getString("cover", "questionmark");
		showEmbeddedCovers = prefs.getBoolean("showFirstEmbeddedCover", true);
		// The button is shown only when a listener exists and hideContextMenu is off, so a visible
		// button always has a listener to forward to.
		this.showOptionMenu = (onMenuClickListener != null)
				&& (!prefs.getBoolean("hideContextMenu", false));

		// detect image size
		int imageSize = 0;
		// Large and xlarge screens get 300 dp square images, others 130 dp; applyDimension scales
		// by density, so at density 2.0 that is 600 or 260 pixels.
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			imageSize = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources()
							.getDisplayMetrics());
		} else {
			imageSize = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 130, context.getResources()
							.getDisplayMetrics());
		}
		this.imageLoader = new ImageLoader(context,
				MainPlayer.getDefaultCoverResource(context), imageSize,
				imageSize);
	}

	public void setSelectedFolders(List<Long> folderPids) {
		selectedFolderPids = folderPids;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view=null;
		// Recycled views keep whatever the previous item set, so every field below is overwritten
		// on each call.
		if (convertView != null) view = convertView;
		else {
			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.foldergalleryitem, null);
		}
		// Positions past the end of items return the view without binding any data.
		if (position < items.size()) {
			// The pid written into folderPid is what findClickedItem later parses to find this
			// item again.
			FolderInfo item = items.get(position);
			((TextView) view.findViewById(R.id.folderPid)).setText(Long
					.toString(item.getPid()));
			// Splits at the last '/': "Books/Author/Title" gives name "Title" and info
			// "Books/Author", while "/Title" gives name "Title" and empty info.
			if (item.getDisplayedPath().indexOf('/') != -1) {
				int index = item.getDisplayedPath().lastIndexOf('/');
				String folderName = item.getDisplayedPath().substring(index + 1);
				((TextView) view.findViewById(R.id.folderName))
						.setText(folderName);
				String pathName = item.getDisplayedPath().substring(0, index);
				((TextView) view.findViewById(R.id.folderInfo))
						.setText(pathName);
			} else {
				((TextView) view.findViewById(R.id.folderName)).setText(item
						.getDisplayedPath());
				((TextView) view.findViewById(R.id.folderInfo)).setText("");
			}
			String cover = null;
			// A null service or a RemoteException both leave cover null, so the fallback image
			// below is shown.
			try {
				if (iPlayback != null)
					cover = iPlayback.getFolderCover(item.getFullPath(),
							this.showEmbeddedCovers);
			} catch (RemoteException e) {
			}

			ImageView coverView = (ImageView) view.findViewById(R.id.cover);
			if (cover != null) {
				coverView.setTag(cover);
				this.imageLoader.displayImage(cover, context, coverView);
			} else {
				coverView.setTag("nocover");
				// pid -3 marks the playlist folder
				if (item.getPid() == FolderManager.FOLDER_PID_PLAYLIST)
					coverView.setImageResource(R.drawable.playlist_big);
				else
					coverView.setImageResource(MainPlayer
							.getDefaultCoverResource(context));
			}

			((ImageView) view.findViewById(R.id.optionMenu)).setVisibility((this.showOptionMenu && (item.getPid() >= 0) ? View.VISIBLE : View.GONE));
			((ImageView) view.findViewById(R.id.optionMenu)).setOnClickListener(myMenuButtonListener);
			if (item.getHasPlayableFilesInSubfolders()) {
				((ImageView) view.findViewById(R.id.hasSubfolders)).setVisibility(View.VISIBLE);
			} else {
				((ImageView) view.findViewById(R.id.hasSubfolders)).setVisibility(View.GONE);
			}
			
			// Cleared first because a recycled view may still carry the previous item's green or
			// red background.
			coverView.setBackgroundDrawable(null);
			// Negative pids are never highlighted; the theme only chooses which green or red
			// drawable is used.
			if ((item.getPid() >= 0) && (this.selectedFolderPids != null) && (this.selectedFolderPids.size() > 0)) {
				if (this.selectedFolderPids.contains(item.getPid())) {
					if (this.currentTheme.equals("transbev") || this.currentTheme.equals("squarebev"))
						coverView.setBackgroundResource(R.drawable.btn_squarebev_green);
					else if (this.currentTheme.equals("squareflat"))
						coverView.setBackgroundResource(R.drawable.btn_squareflat_green);
					else
						coverView.setBackgroundResource(R.drawable.btn_green);
				} else {
					if (this.currentTheme.equals("transbev") || this.currentTheme.equals("squarebev"))
						coverView.setBackgroundResource(R.drawable.btn_squarebev_red);
					else if (this.currentTheme.equals("squareflat"))
						coverView.setBackgroundResource(R.drawable.btn_squareflat_red);
					else
						coverView.setBackgroundResource(R.drawable.btn_red);
				}
			}
			// A folder with no playable files of its own and none in subfolders is shown disabled.
			if ((item.getPlayableFiles() == 0) && (!item.getHasPlayableFilesInSubfolders()))
				view.setEnabled(false);
			else
				view.setEnabled(true);
		}
		return view;

	}

	public void setIPlayback(IPlaybackService iPlayback) {
		this.iPlayback = iPlayback;

	}

	/**
	 * Walks up from the clicked view through its parents until one contains a folderPid view,
	 * parses that pid and searches the adapter items linearly for it. Returns that ancestor even
	 * when no item matches; clickedItem is -1 both then and when no folderPid view is found.
	 */
	private View findClickedItem(View v) {
		View p = v;
		long pid;
		TextView textview = null;
		while (p != null) {
			textview = (TextView) p.findViewById(R.id.folderPid);
			if (textview != null)
				break;
			p = (View) p.getParent();
		}
		if (textview != null) {
			String pidstring = textview.getText().toString();
			pid = Long.parseLong(pidstring);
			clickedItem = -1;
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).getPid() == pid) {
					clickedItem = i;
					return p;
				}
			}
		} else
			clickedItem = -1;
		return p;
	}

	public int getClickedItem() {
		return clickedItem;
	}

	/**
	 * One listener shared by all cells; it passes the enclosing cell view, not the button, to the
	 * caller's listener.
	 */
	View.OnClickListener myMenuButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			View p = findClickedItem(v);
			if (clickedItem != -1)
				menuButtonClickListener.onClick(p);
		}
	};

	/**
	 * Stops the loader and drops its cache before the adapter's items are removed.
	 */
	public void clear() {
		this.imageLoader.clearCache();
		this.imageLoader.stopThread();
		super.clear();
	}

	/**
	 * Releases the image loader while keeping the adapter's items.
	 */
	public void destroy() {
		this.imageLoader.clearCache();
		this.imageLoader.stopThread();
	}

}
