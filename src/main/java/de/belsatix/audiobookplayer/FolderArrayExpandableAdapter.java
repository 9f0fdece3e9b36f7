/*
 * Shows folders as expandable groups and their tracks as children, built from a map from each
 * FolderInfo to its track list. The group order is a sorted copy of the map's keys, taken once at
 * construction. Group rows reuse the folder layout with an indent and decode their cover
 * synchronously. Child rows are inflated anew on every bind. setCurrentTrack records the playing
 * track; getChildView marks its row and remembers it as currentTrackView, so setTrackPosition can
 * move that row's progress bar without a rebind. Clicks on a track's buttons go through
 * determineClickedTrack, which resolves the track and its folder before the clicked view is
 * forwarded.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.belsatix.BitmapUtil;
import de.belsatix.audiobookplayer.playback.Id3TagReader;
import de.belsatix.audiobookplayer.playback.PlaybackService;
import de.belsatix.mortplayer.FolderInfo;
import de.belsatix.mortplayer.TrackInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FolderArrayExpandableAdapter extends BaseExpandableListAdapter {
	LayoutInflater inflater;
	Activity context;
	List<FolderInfo> folders;
	/**
	 * Every key must map to a non-null list, since getChildrenCount and determineClickedTrack
	 * dereference it directly.
	 */
	Map<FolderInfo, List<TrackInfo>> tracks;
	/**
	 * Set to -1 when the last click matched no track.
	 */
	long clickedFolderPid;
	TrackInfo clickedTrack;
	View.OnClickListener buttonListener = null;
	View.OnClickListener menuButtonClickListener = null;
	
	/**
	 * -1 means no current track; getChildView compares it with each track pid.
	 */
	long currentTrack = -1;
	int trackLength = -1;
	int trackPosition = 0;
	/**
	 * The row last bound for the current track. It is null after setCurrentTrack until
	 * getChildView binds that track again.
	 */
	View currentTrackView = null;
	// playback state of the current track
	int currentState = -1;
	private boolean showOptionMenu;
	private boolean coversFromParentFolders;
	int coverSize;
	
	public FolderArrayExpandableAdapter(
			Activity context, Map<FolderInfo, List<TrackInfo>> items, 
			View.OnClickListener buttonListener,
			View.OnClickListener menuButtonClickListener) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.tracks = items;
		folders = new ArrayList<FolderInfo>();
		// A snapshot of the keys: folders added to the map later never appear as groups.
		folders.addAll(tracks.keySet());
		// Requires FolderInfo to be Comparable, and uses its natural order.
		Collections.sort(folders);
		this.buttonListener = buttonListener;
		this.menuButtonClickListener  = menuButtonClickListener;
		SharedPreferences sp = MainPreferences.getSharedPreferences(context);
		showOptionMenu = menuButtonClickListener != null && !sp.getBoolean("hideContextMenu", false);
		coversFromParentFolders = sp.getBoolean("coverFromParent", false);
		// Same sizing as the flat adapter: 75 dp on large screens, 50 dp otherwise, in pixels.
		coverSize = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics()) : (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return tracks.get(folders.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are track pids, and hasStableIds promises they identify rows.
		return ((TrackInfo) getChild(groupPosition, childPosition)).getPid();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TrackInfo child = (TrackInfo) getChild(groupPosition, childPosition);
		View itemView = null;
		// convertView is ignored, so no current-track marking or progress can leak from a recycled
		// row.
		itemView = inflater.inflate(R.layout.trackitem, parent, false);
		// The file name line appears only when it differs from the title.
		if (!child.getFile().equals(child.getTitle())) {
			((TextView)itemView.findViewById(R.id.trackFile)).setText(child.getFile());
			((TextView)itemView.findViewById(R.id.trackFile)).setVisibility(View.VISIBLE);
		} else {
			((TextView)itemView.findViewById(R.id.trackFile)).setVisibility(View.GONE);
		}
		((TextView)itemView.findViewById(R.id.trackId)).setText(Long.toString(child.getPid()));
		((TextView)itemView.findViewById(R.id.trackTitle)).setText(child.getTitle());
		// Joins the non-blank parts with ", ". For example, artist "A", album "B" and track 3 give
		// "A, B, #3"; a blank artist, album "B" and track 0 give "B".
		StringBuilder artistAlbum = new StringBuilder();
		if (child.getArtist() != null && child.getArtist().trim().length() > 0) {
			artistAlbum.append(child.getArtist().trim());
		}
		if (child.getAlbum() != null && child.getAlbum().trim().length() > 0) {
			if (artistAlbum.length() > 0)
				artistAlbum.append(", ");
			artistAlbum.append(child.getAlbum().trim());
		}
		
		if (child.getTrackNo() > 0) {
			if (artistAlbum.length() > 0)
				artistAlbum.append(", ");
			artistAlbum.append("#");
			artistAlbum.append(child.getTrackNo());
		}
		((TextView)itemView.findViewById(R.id.trackArtistAlbum)).setText(artistAlbum.toString());
		
		ImageView selectButton = (ImageView) itemView.findViewById(R.id.selectTrack);
		selectButton.setOnClickListener(myButtonListener);
		// Only the current track's row gets the progress bar values and the green icon. Every
		// state branch sets the same drawable.
		if (child.getPid() == currentTrack) {
			currentTrackView = itemView;
			((ProgressBar)itemView.findViewById(R.id.position)).setMax(trackLength);
			((ProgressBar)itemView.findViewById(R.id.position)).setProgress(trackPosition);
			switch (currentState) {
			case PlaybackService.STATE_PLAYING:
				selectButton.setImageResource(R.drawable.ti_title_green);
				break;
			case PlaybackService.STATE_PAUSED:
				selectButton.setImageResource(R.drawable.ti_title_green);
				break;
			default:
				selectButton.setImageResource(R.drawable.ti_title_green);
				break;
			}
		}
		itemView.findViewById(R.id.optionMenu).setVisibility(showOptionMenu ? View.VISIBLE : View.GONE);
		((ImageView)itemView.findViewById(R.id.optionMenu)).setOnClickListener(myMenuButtonListener);
		
		return itemView;
	}
	
	/**
	 * Unlike the flat adapter, this forwards the clicked view v, not the row.
	 */
	View.OnClickListener myButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// determine the item that was clicked and send this to the listener
			LinearLayout row = (LinearLayout) v.getParent();
			determineClickedTrack(row);
			if (clickedTrack != null)
				buttonListener.onClick(v);
		}
	};
	View.OnClickListener myMenuButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// determine the item that was clicked and send this to the listener
			LinearLayout row = (LinearLayout) v.getParent();
			determineClickedTrack(row);
			if (clickedTrack != null)
				menuButtonClickListener.onClick(v);
		}
	};

	@Override
	public int getChildrenCount(int groupPosition) {
		return tracks.get(folders.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return folders.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return folders.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return folders.get(groupPosition).getPid();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view;
		if (convertView != null)
			view = convertView;
		else {
			// Indents only newly inflated views by 40 dp, rounded. At density 1.5 that is 60.5,
			// which becomes 60 px. Recycled views keep their padding.
			view = inflater.inflate(R.layout.folderitem, parent, false);
			// shift folder contents
            final float scale = context.getResources().getDisplayMetrics().density;
            int padding = (int) (40 * scale + 0.5f);
			view.setPadding(padding, 0, 0, 0);
		}
		
		FolderInfo group = (FolderInfo) getGroup(groupPosition);
		if (group.getDisplayedPath().indexOf('/') != -1) {
			int slashIndex = group.getDisplayedPath().lastIndexOf('/');
			String s = group.getDisplayedPath().substring(slashIndex + 1);
			((TextView)view.findViewById(R.id.folderName)).setText(s);
			s = group.getDisplayedPath().substring(0, slashIndex);
			((TextView)view.findViewById(R.id.folderInfo)).setText(s);
			view.findViewById(R.id.folderInfo).setVisibility(View.VISIBLE);
		} else {
			((TextView)view.findViewById(R.id.folderName)).setText(group.getDisplayedPath());
			view.findViewById(R.id.folderInfo).setVisibility(View.GONE);
		}
		// Group rows never show the option menu.
		view.findViewById(R.id.optionMenu).setVisibility(View.GONE);
		
		// set cover
		String cover = Id3TagReader.getCoverForPath(group.getFullPath(), null, null, coversFromParentFolders);
		if (cover != null) {
			try {
				Bitmap bm = BitmapUtil.loadResizedBitmap(cover, coverSize, coverSize, true);
				((ImageView) view.findViewById(R.id.cover)).setImageBitmap(bm);
			} catch (Throwable e) {
				Log.e("MortPlayer Audio Books", "Error loading bitmap", e);
				((ImageView) view.findViewById(R.id.cover)).setImageResource(R.drawable.folder);
			}
		} else {
			((ImageView) view.findViewById(R.id.cover)).setImageResource(R.drawable.folder);
		}
		((ImageView)view.findViewById(R.id.hasSubfolders)).setVisibility(View.GONE);
		// Disabled when neither the folder nor its subfolders have playable files.
		view.setEnabled(group.getPlayableFiles() != 0 || group.getHasPlayableFilesInSubfolders());
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public long getClickedFolderPid() {
		return clickedFolderPid;
	}

	public TrackInfo getClickedTrack() {
		return clickedTrack;
	}
	
	public long getCurrentTrack() {
		return currentTrack;
	}

	public View getCurrentTrackView() {
		return currentTrackView;
	}
	
	public void setCurrentTrackView(View view) {
		currentTrackView = view;
	}
	
	public int getCurrentState() {
		return currentState;
	}

	public int getTrackPosition() {
		return trackPosition;
	}
	
	/**
	 * Updates only the remembered row. If that row is not bound yet, the value is kept for the
	 * next getChildView.
	 */
	public void setTrackPosition(int trackPos) {
		trackPosition = trackPos;
		if (currentTrackView != null) {
			((ProgressBar)currentTrackView.findViewById(R.id.position)).setProgress(trackPos);
		}
	}
	
	/**
	 * Drops the remembered row because it may belong to the previous track. getChildView re-marks
	 * the row when it rebinds the new track.
	 */
	public void setCurrentTrack(long currentTrack, int trackPosition, int trackLength, int state) {
		this.currentTrackView = null;
		this.currentTrack = currentTrack;
		this.currentState = state;
		this.trackPosition = trackPosition;
		this.trackLength = trackLength;
	}

	/**
	 * Scans every folder. The break leaves only the inner loop, so if a pid occurs in several
	 * folders the last match wins. Rows without a trackId view, such as group rows, leave both
	 * clickedTrack and clickedFolderPid cleared.
	 */
	public void determineClickedTrack(LinearLayout row) {
		// determine the item that was clicked
		clickedTrack = null;
		clickedFolderPid = -1;
		if (row != null && (TextView)row.findViewById(R.id.trackId) != null) {
			TextView trackIdView = (TextView)row.findViewById(R.id.trackId);
			CharSequence trackIdText = trackIdView.getText();
			long trackId = Long.parseLong(trackIdText.toString());
			for (FolderInfo fi : folders) {
				List<TrackInfo> tis = tracks.get(fi);
				for (TrackInfo ti : tis) {
					if (ti.getPid() == trackId) {
						clickedFolderPid = fi.getPid();
						clickedTrack = ti;
						break;
					}
				}
			}
		}
	}
}
