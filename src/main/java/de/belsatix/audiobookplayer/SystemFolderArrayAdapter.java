/*
 * Adapts a mixed list of tracks, folders and plain path strings for an Android list, giving each
 * item one of three row types and filling a track row or a folder row for it. Track rows show a
 * title, an artist/album/number line and an icon chosen by the mode: a playlist or bookmark icon
 * in those modes, otherwise a marker for selected, already in the playlist, or neither. Selection
 * is kept as bare file names, while playlist entries are paths built from the current folder plus
 * that name, so the folder must be set for the two sets to match. Folder rows get their cover
 * through Id3TagReader, using the root folder and the "coverFromParent" preference.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.belsatix.BitmapUtil;
import de.belsatix.ImageLoader;
import de.belsatix.audiobookplayer.playback.Id3TagReader;
import de.belsatix.mortplayer.FolderInfo;
import de.belsatix.mortplayer.TrackInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SystemFolderArrayAdapter extends ArrayAdapter<Object> {
	List<Object> items;

	Activity context;
	
	int mode;
	
	int clickedItem;
	
	/**
	 * When non-null, this is joined to a track's file name with File.separator to form the path
	 * stored in playlistFiles.
	 */
	String folder = null;
	int currentState = -1;

	int coverSize;

	/**
	 * Holds TrackInfo.getFile() values, not folder-prefixed paths.
	 */
	private Set<String> selectedFiles;
	private Set<String> playlistFiles;
	
	private ImageLoader imageLoader = null;
	
	private boolean coversFromParentFolders;
	private String rootFolder;
	
	public SystemFolderArrayAdapter(Activity context,
			List<Object> items, int mode) {
		super(context, R.layout.trackitem, items);
		this.context = context;
		this.items = items;
		this.mode = mode;
		this.selectedFiles = new HashSet<String>();
		this.playlistFiles = new HashSet<String>();
		
		this.coversFromParentFolders = MainPreferences.getSharedPreferences(context).getBoolean("coverFromParent", false);
		this.rootFolder = null;
		
		// Large and xlarge screens get 75dp covers and smaller screens 50dp; applyDimension turns
		// dp into pixels, so 50dp at density 2.0 gives 100px.
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
			coverSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics());
		else
			coverSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
		
		// The folder drawable is the loader's placeholder and every cover is requested at
		// coverSize square.
		imageLoader = new ImageLoader(context, R.drawable.folder, coverSize, coverSize);
	}

	/**
	 * Returns 1 for TrackInfo, 2 for FolderInfo and 0 for anything else; each value must stay
	 * below getViewTypeCount() so the list hands back a recycled view of the matching layout.
	 */
	public int getItemViewType(int position)
	{
		int type = 0;
		Object item = items.get(position);

        if(item instanceof TrackInfo)
            type = 1;
        else if(item instanceof FolderInfo)
        	type = 2;
		
		return type;
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = null;
		
		Object item = items.get(position);

		int type = getItemViewType(position);
        
		if (convertView != null)
			view = convertView;
		else
		{
			switch(type)
			{
			case 1:
				view = context.getLayoutInflater().inflate(R.layout.trackitem, null);
				break;
			case 2:
				view = context.getLayoutInflater().inflate(R.layout.folderitem, null);
				break;
			// Type 0 items are path strings, so they reuse the folder layout.
			default:
				view = context.getLayoutInflater().inflate(R.layout.folderitem, null);
			}
		}

		switch(type)
		{
		case 1:
			fillTrackView(view, (TrackInfo)item);
			break;
		case 2:
			fillFolderView(view, (FolderInfo)item);
			break;
		default:
			fillFolderView(view, item.toString());
		}
		
		return view;
	}

	/**
	 * The file name line appears only when it differs from the title; a recycled row is hidden
	 * again when they are equal.
	 */
	private void fillTrackView(View view, TrackInfo item) {
		
		// file
		if (! item.getFile().equals(item.getTitle()))
		{
			((TextView)view.findViewById(R.id.trackFile)).setText(item.getFile());
			((TextView)view.findViewById(R.id.trackFile)).setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView)view.findViewById(R.id.trackFile)).setVisibility(View.GONE);
		}
		
		// id
		((TextView)view.findViewById(R.id.trackId)).setText(Long.toString(item.getPid()));
		
		// title
		((TextView)view
				.findViewById(R.id.trackTitle))
				.setText(item.getTitle());

		// Joins the trimmed non-blank artist, the album and a positive track number with ", ";
		// artist "A", no album and track 3 give "A, #3".
		StringBuilder sb = new StringBuilder();
		// artist
		if (item.getArtist() != null && item.getArtist().trim().length() > 0)
			sb.append(item.getArtist().trim());

		// album
		if (item.getAlbum() != null && item.getAlbum().trim().length() > 0)
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(item.getAlbum().trim());
		}
		
		// trackNo
		if (item.getTrackNo() > 0)
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append("#");
			sb.append(item.getTrackNo());
		}
		((TextView)view.findViewById(R.id.trackArtistAlbum)).setText(sb.toString());

		ImageView button = (ImageView)view.findViewById(R.id.selectTrack);
		
		button.setVisibility(View.VISIBLE);
		if (mode == SystemFolderList.MODE_PLAYLIST_OPEN || mode == SystemFolderList.MODE_PLAYLIST_SAVE)
		{
			button.setImageResource(R.drawable.playlist);
		}
		else if (mode == SystemFolderList.MODE_BOOKMARKS_OPEN || mode == SystemFolderList.MODE_BOOKMARKS_SAVE)
		{
			button.setImageResource(R.drawable.bookmarks);
		}
		else
		{
			// A selected file shows the green icon even when it is also in the playlist.
			if (this.selectedFiles.contains(item.getFile()))
			{
				button.setImageResource(R.drawable.ti_title_green);				
			}
			else 
			{
				// Builds the same path form stored in playlistFiles; folder "/sdcard/Books" and
				// file "a.mp3" give "/sdcard/Books/a.mp3".
				String file = null;
				if (this.folder == null)
					file = item.getFile();
				else
					file = this.folder + File.separator + item.getFile();
			
				if (this.playlistFiles.contains(file))
					button.setImageResource(R.drawable.ti_title);
				else
					button.setImageResource(R.drawable.btn_trans_disabled);
			}
		}
		// Keeps the icon from taking clicks of its own.
		button.setClickable(false);

		((ImageView)view.findViewById(R.id.optionMenu)).setVisibility(View.GONE);
		view.findViewById(R.id.grabber).setVisibility(View.GONE);
	}

	private void fillFolderView(View view, FolderInfo item) {
		((TextView)view.findViewById(R.id.folderPid)).setText(Long.toString(item.getPid()));
		// Splits at the last '/': "Books/Author/Title" shows "Title" with "Books/Author" beneath
		// it; a path without a slash hides the second line.
		if (item.getDisplayedPath().indexOf('/') != -1)
		{
			int split = item.getDisplayedPath().lastIndexOf('/');
			String name = item.getDisplayedPath().substring(split+1);
			((TextView)view.findViewById(R.id.folderName)).setText(name);
			name = item.getDisplayedPath().substring(0, split);
			((TextView)view.findViewById(R.id.folderInfo)).setText(name);
			view.findViewById(R.id.folderInfo).setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView)view.findViewById(R.id.folderName)).setText(item.getDisplayedPath());
			view.findViewById(R.id.folderInfo).setVisibility(View.GONE);
		}
		
		String album_art = Id3TagReader.getCoverForPath(item.getFullPath(), null, this.rootFolder, this.coversFromParentFolders);
		ImageView iv = (ImageView)view.findViewById(R.id.cover);
		if (album_art != null)
		{
			// The view's tag records the cover path, or "nocover" when the default folder icon is
			// shown.
			iv.setTag(album_art);
			imageLoader.displayImage(album_art, context, iv);
		}
		else
		{
			iv.setTag("nocover");
			iv.setImageResource(R.drawable.folder);
		}

		((ImageView)view.findViewById(R.id.hasSubfolders)).setVisibility(View.GONE);
		((ImageView)view.findViewById(R.id.optionMenu)).setVisibility(View.GONE);
	}

	/**
	 * Rows for plain path strings show a pid of -1 and load the cover directly rather than through
	 * imageLoader.
	 */
	private void fillFolderView(View view, String item) {
		((TextView)view.findViewById(R.id.folderPid)).setText("-1");
		if (item.indexOf('/') != -1)
		{
			int split = item.lastIndexOf('/');
			String name = item.substring(split+1);
			((TextView)view.findViewById(R.id.folderName)).setText(name);
			name = item.substring(0, split);
			((TextView)view.findViewById(R.id.folderInfo)).setText(name);
			view.findViewById(R.id.folderInfo).setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView)view.findViewById(R.id.folderName)).setText(item);
			view.findViewById(R.id.folderInfo).setVisibility(View.GONE);
		}

		String album_art = Id3TagReader.getCoverForPath(item, null, this.rootFolder, this.coversFromParentFolders);
		ImageView iv = (ImageView)view.findViewById(R.id.cover);
		if (album_art != null)
		{
			try
			{
				// Uses a fixed 50 by 50 size, not coverSize; any Throwable, including running out
				// of memory, falls back to the folder icon.
				Bitmap bmp = BitmapUtil.loadResizedBitmap(album_art, 50, 50, true);
				iv.setImageBitmap(bmp);			
			} 
			catch (Throwable e) 
			{
				Log.e("MortPlayer Audio Books", "Error loading bitmap", e);
				iv.setImageResource(R.drawable.folder);
			}
		}
		else
		{
			iv.setImageResource(R.drawable.folder);
		}

		((ImageView)view.findViewById(R.id.hasSubfolders)).setVisibility(View.GONE);
		((ImageView)view.findViewById(R.id.optionMenu)).setVisibility(View.GONE);
	}	
	
	public int getClickedItem()
	{
		return this.clickedItem;
	}
	
	public void setFolder(String folder)
	{
		this.folder = folder;
	}
	
	public String getFolder()
	{
		return this.folder;
	}
	
	/**
	 * Only TrackInfo items change the selection, but the list is invalidated for any item.
	 */
	public void addSelected(Object item)
	{
		if (item instanceof TrackInfo)
		{
			String file = ((TrackInfo)item).getFile();
			this.selectedFiles.add(file);			
		}
		this.notifyDataSetInvalidated();
	}

	public void removeSelected(Object item)
	{
		if (item instanceof TrackInfo)
		{
			String file = ((TrackInfo)item).getFile();
			this.selectedFiles.remove(file);			
		}
		this.notifyDataSetInvalidated();
	}

	public void toggleSelected(Object item)
	{
		if (item instanceof TrackInfo)
		{
			String file = ((TrackInfo)item).getFile();
			if (this.selectedFiles.contains(file))
				this.selectedFiles.remove(file);
			else
				this.selectedFiles.add(file);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Clears first, so false deselects everything and true selects every track in items.
	 */
	public void toggleSelectedAll(boolean status)
	{
		this.selectedFiles.clear();
		
		for (Object item : this.items)
		{
			if (item instanceof TrackInfo)
			{
				String file = ((TrackInfo)item).getFile();
				if (status)
					this.selectedFiles.add(file);
			}
		}
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Yields false when the list holds no tracks; with two tracks of which one is selected it
	 * stops at the unselected one and returns false.
	 */
	public boolean isAllSelected()
	{
		boolean selected = false;

		for (Object item : this.items)
		{
			if (item instanceof TrackInfo)
			{
				selected = true;
				String file = ((TrackInfo)item).getFile();
				if (! this.selectedFiles.contains(file))
				{
					selected = false;
					break;
				}
			}
		}

		return selected;
	}
	
	/**
	 * Tracks come back in list order, with other item kinds skipped.
	 */
	public List<TrackInfo> getSelectedTracks()
	{
		List<TrackInfo> result = new ArrayList<TrackInfo>();
		
		for (Object item : this.items)
		{
			if (item instanceof TrackInfo)
			{
				String file = ((TrackInfo)item).getFile();
				if (this.selectedFiles.contains(file))
					result.add(((TrackInfo)item));
			}
		}
		
		return result;
	}
	
	/**
	 * Paths are expected in the folder-plus-name form that fillTrackView builds.
	 */
	public void addPlaylistFile(String file)
	{
		this.playlistFiles.add(file);
		this.notifyDataSetInvalidated();
	}

	public void addPlaylistFiles(List<String> files)
	{
		this.playlistFiles.addAll(files);
		this.notifyDataSetInvalidated();
	}
	
	/**
	 * Each selected name gets the folder prefix when one is set, and the loop stops at the first
	 * name found in playlistFiles.
	 */
	public boolean areSelectedInPlaylist()
	{
		boolean elementFound = false;

		Set<String> selected = new HashSet<String>(this.selectedFiles);
		for(String file : selected)
		{
			if (this.folder != null)
				file = this.folder + File.separator + file;
			if (this.playlistFiles.contains(file))
			{
				elementFound = true;
				break;
			}
		}
		
		return elementFound;
	}
	
	/**
	 * Strips the folder and separator from playlist paths to recover bare names and drops them
	 * from the selection; with folder "/x", "/x/a.mp3" deselects "a.mp3". With no folder set
	 * nothing is removed.
	 */
	public void deselectedFilesInPlaylist()
	{
		for (String file : this.playlistFiles)
		{
			if (folder != null && file.startsWith(folder + File.separator))
			{
				String name = file.substring(folder.length() + 1);
				if (this.selectedFiles.contains(name))
					this.selectedFiles.remove(name);
			}
		}
		
		this.notifyDataSetChanged();
	}

	/**
	 * Empties both sets along with the items; folder and rootFolder are kept.
	 */
	public void clear()
	{
		super.clear();
		this.selectedFiles.clear();
		this.playlistFiles.clear();
	}
	
	public String getRootFolder() {
		return rootFolder;
	}

	/**
	 * Passed to getCoverForPath for every folder row, so it should be set before rows are drawn.
	 */
	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}
}
