/*
 * Binds a list of FolderInfo entries to rows of R.layout.folderitem. Each row shows the folder
 * name and its parent path, a cover fetched through the playback service and drawn by an
 * ImageLoader, and, while a selection is active, a green or red cover background. Clicks on a
 * row's cover or menu button pass through findClickedItem, which reads the pid written into the
 * row, sets clickedItem to the matching position, and forwards the row view to the caller's
 * listener. The caller then reads getClickedItem. clear and destroy flush the image cache and stop
 * the loader thread.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belsatix.ImageLoader;
import de.belsatix.audiobookplayer.playback.FolderManager;
import de.belsatix.audiobookplayer.playback.IPlaybackService;
import de.belsatix.mortplayer.FolderInfo;

import java.util.ArrayList;
import java.util.List;

public class FolderArrayAdapter extends ArrayAdapter<FolderInfo> {
	Activity context;
	List<FolderInfo> items;
	/**
	 * Pids whose cover gets a green background; other rows get red. Null or empty means no tint at
	 * all. setSelectedFolders replaces the list reference and does not copy it.
	 */
	List<Long> selectedFolderPids = new ArrayList<Long>();
	View.OnClickListener itemButtonClickListener = null;
	View.OnClickListener menuButtonClickListener = null;
	String currentTheme;
	/**
	 * Position of the last clicked row, or -1 when its pid matched no item. findClickedItem sets
	 * it before either listener is called.
	 */
	int clickedItem;
	boolean showEmbeddedCovers = true;
	boolean showOptionMenu = true;
	ImageLoader imageLoader = null;
	IPlaybackService iPlayback;
	
	public FolderArrayAdapter(Activity context, IPlaybackService iPlayback, List<FolderInfo> items, View.OnClickListener itemButtonClickListener, View.OnClickListener menuButtonClickListener, String currentTheme) {
		super(context, R.layout.folderitem, items);
		this.context = context;
		this.iPlayback = iPlayback;
		this.items = items;
		this.currentTheme = currentTheme;
		this.itemButtonClickListener  = itemButtonClickListener;
		this.menuButtonClickListener  = menuButtonClickListener;
		SharedPreferences sp = MainPreferences.getSharedPreferences(context);
		this.showEmbeddedCovers = sp.getBoolean("showFirstEmbeddedCover", true);
		// The menu button shows only when the caller passed a menu listener and the
		// "hideContextMenu" preference is false.
		this.showOptionMenu = menuButtonClickListener != null && !sp.getBoolean("hideContextMenu", false);
		// The cover edge is 75 dp on large or bigger screens and 50 dp otherwise, converted to
		// pixels. At density 2.0 that gives 150 or 100 px.
		int size = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics()) : (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
		imageLoader = new ImageLoader(context, R.drawable.folder, size, size);
	}
	
	public void setSelectedFolders(List<Long> folderPids) {
		selectedFolderPids = folderPids;
	}
	
	/**
	 * Selected rows return type 1 and all others 0, so ListView recycles the two kinds separately.
	 * Positions past the end count as 0.
	 */
	public int getItemViewType(int position) {
		if (position < items.size()) {
			FolderInfo fi = items.get(position);
			if (selectedFolderPids != null && selectedFolderPids.contains(fi.getPid()))
				return 1;
		}
		return 0;
	}
	
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Recycles convertView when one is given. A position beyond items.size() returns the view
	 * without filling it.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		if (convertView != null) {
			itemView = convertView;
		} else {
			LayoutInflater inflater = context.getLayoutInflater();
			itemView = inflater.inflate(R.layout.folderitem, null);
		}
		if (position < items.size()) {
			FolderInfo item = items.get(position);
			((TextView)itemView.findViewById(R.id.folderPid)).setText(Long.toString(item.getPid()));
			// Splits at the last slash. "Books/Author/Title" gives name "Title" and info
			// "Books/Author". A path without a slash fills only the name and hides the info line.
			if (item.getDisplayedPath().indexOf('/') != -1) {
				int slashIndex = item.getDisplayedPath().lastIndexOf('/');
				String s = item.getDisplayedPath().substring(slashIndex + 1);
				((TextView)itemView.findViewById(R.id.folderName)).setText(s);
				s = item.getDisplayedPath().substring(0, slashIndex);
				((TextView)itemView.findViewById(R.id.folderInfo)).setText(s);
				itemView.findViewById(R.id.folderInfo).setVisibility(View.VISIBLE);
			} else {
				((TextView)itemView.findViewById(R.id.folderName)).setText(item.getDisplayedPath());
				itemView.findViewById(R.id.folderInfo).setVisibility(View.GONE);
			}
			
			// set Cover
			String cover = null;
			// A RemoteException leaves cover null, so the row falls back to a built-in icon.
			try {
				if (iPlayback != null)
					cover = iPlayback.getFolderCover(item.getFullPath(), showEmbeddedCovers);
			} catch (RemoteException e) {
			}
			ImageView coverImage = (ImageView) itemView.findViewById(R.id.cover);
			if (cover != null) {
				coverImage
					.setTag(cover);
				imageLoader.displayImage(cover, context, coverImage);
			} else {
				coverImage.setTag("nocover");
				// The playlist pseudo-folder gets the playlist icon instead of the folder icon.
				if (item.getPid() == FolderManager.FOLDER_PID_PLAYLIST)
					coverImage.setImageResource(R.drawable.playlist_big);
				else
					coverImage.setImageResource(R.drawable.folder);
			}
			
			// Cleared first because a recycled row may still carry the tint of the item it showed
			// before.
			coverImage.setBackgroundDrawable(null);
			// The tint applies only to rows with a non-negative pid while the selection is
			// non-empty. The theme name picks the square-bevelled, square-flat or default
			// drawable.
			if (item.getPid() >= 0 && selectedFolderPids != null && selectedFolderPids.size() > 0) {
				if (selectedFolderPids.contains(item.getPid()))
					if (currentTheme.equals("transbev") || currentTheme.equals("squarebev"))
						coverImage.setBackgroundResource(R.drawable.btn_squarebev_green);
					else if (currentTheme.equals("squareflat"))
						coverImage.setBackgroundResource(R.drawable.btn_squareflat_green);
					else
						coverImage.setBackgroundResource(R.drawable.btn_green);
				else
					if (currentTheme.equals("transbev") || currentTheme.equals("squarebev"))
						coverImage.setBackgroundResource(R.drawable.btn_squarebev_red);
					else if (currentTheme.equals("squareflat"))
						coverImage.setBackgroundResource(R.drawable.btn_squareflat_red);
					else
						coverImage.setBackgroundResource(R.drawable.btn_red);
			}
			
			coverImage.setOnClickListener(myButtonListener);
			ImageView menuButton = (ImageView)itemView.findViewById(R.id.optionMenu);
			// Rows with a negative pid never show the menu button, whatever the preference says.
			menuButton.setVisibility(showOptionMenu && item.getPid() >= 0 ? View.VISIBLE : View.GONE);
			((ImageView)itemView.findViewById(R.id.optionMenu)).setOnClickListener(myMenuButtonListener);
			
			if (item.getHasPlayableFilesInSubfolders()) {
				((ImageView)itemView.findViewById(R.id.hasSubfolders)).setVisibility(View.VISIBLE);
			} else {
				((ImageView)itemView.findViewById(R.id.hasSubfolders)).setVisibility(View.GONE);
			}
			// The row is disabled when neither it nor its subfolders hold playable files, and
			// enabled again otherwise, since rows are recycled.
			itemView.setEnabled(item.getPlayableFiles() != 0 || item.getHasPlayableFilesInSubfolders());
		}
		return itemView;
	}
	
	/**
	 * Forwards the row, which is the cover's parent, rather than the clicked image, and only when
	 * a matching pid was found.
	 */
	View.OnClickListener myButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// determine the item that was clicked and send this to the listener
			LinearLayout row = findClickedItem(v);
			if (clickedItem != -1)
				itemButtonClickListener.onClick(row);
		}
	};
	View.OnClickListener myMenuButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// determine the item that was clicked and send this to the listener
			LinearLayout row = findClickedItem(v);
			if (clickedItem != -1)
				menuButtonClickListener.onClick(row);
		}
	};
	
	/**
	 * Expects v's parent to be the row LinearLayout containing folderPid. The scan takes the first
	 * matching pid. If no pid matches, clickedItem is -1.
	 */
	private LinearLayout findClickedItem(View v) {
		// determine the item that was clicked
		LinearLayout row = (LinearLayout) v.getParent();
		TextView pidView = (TextView)row.findViewById(R.id.folderPid);
		CharSequence pidText = pidView.getText();
		// The text is the pid that getView wrote; a non-numeric text would make parseLong throw.
		long pid = Long.parseLong(pidText.toString());
		clickedItem = -1;
		// Linear scan, and the first equal pid wins.
		for (int i = 0; i < this.getCount(); i++) {
			FolderInfo fi = this.getItem(i);
			if (fi.getPid() == pid) {
				clickedItem = i;
				break;
			}
		}
		return row;
	}
	
	public int getClickedItem() {
		return clickedItem;
	}

	public List<Long> getSelectedFolderPids() {
		return selectedFolderPids;
	}
	
	public void setIPlayback(IPlaybackService iPlayback) {
		this.iPlayback = iPlayback;
	}
	
	/**
	 * Flushes the cache and stops the loader thread before the items are removed.
	 */
	@Override
	public void clear() {
		// flush image cache
		imageLoader.clearCache();
		imageLoader.stopThread();
		super.clear();
	}
	
	/**
	 * Releases the image loader without touching the adapter's items.
	 */
	public void destroy() {
		// flush image cache
		imageLoader.clearCache();
		imageLoader.stopThread();
	}
}
