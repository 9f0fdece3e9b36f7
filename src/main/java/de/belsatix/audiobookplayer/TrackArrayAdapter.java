/*
 * Binds a list of TrackInfo entries to rows of the trackitem layout, showing either the playback
 * state of the current track or, in edit mode, a multi-selection that is kept as pids rather than
 * positions. Each row stores its track pid and folder pid as text. The two click listeners read
 * that pid back, find the list position and store it in clickedItem, then pass the row to the
 * caller's listeners. setCurrentTrack re-inserts the old and new current items so their rows are
 * rebuilt with the right view type. setCurrentState changes the icon of the remembered current row
 * directly, without a rebind.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belsatix.audiobookplayer.playback.PlaybackService;
import de.belsatix.mortplayer.TrackInfo;

import java.util.ArrayList;
import java.util.List;

public class TrackArrayAdapter extends ArrayAdapter<TrackInfo> {
	Activity context;
	List<TrackInfo> items;
	View.OnClickListener buttonListener;
	View.OnClickListener menuButtonClickListener = null;
	/**
	 * Position of the row last clicked. If the clicked pid is not found in the list, the previous
	 * value is kept.
	 */
	int clickedItem;
	/**
	 * Holds pids, so a selection follows its tracks when rows move. Only getSelected and
	 * setSelected translate between pids and positions.
	 */
	List<Long> selectedPids;
	long folderPid = -1;
	long currentTrack = -1;
	int trackLength = -1;
	View currentTrackView = null;
	int currentState = -1;
	boolean showOptionMenu = true;
	boolean editMode = false;
	View.OnClickListener selectionChangedListener; // listener that is informed when selection changes


	public TrackArrayAdapter(Activity context,
			List<TrackInfo> items,
			View.OnClickListener buttonListener,
			View.OnClickListener menuButtonClickListener,
			boolean editMode) {
		super(context, R.layout.trackitem, items);
		this.context = context;
		this.items = items;
		this.buttonListener = buttonListener;
		this.menuButtonClickListener = menuButtonClickListener;
		this.editMode = editMode;
		selectedPids = new ArrayList<Long>();
		selectionChangedListener = null;
		SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
		// The option-menu button is shown only if a listener was passed and the "hideContextMenu"
		// preference is not set. This also keeps the menu listener from being reached when it is
		// null.
		showOptionMenu = (menuButtonClickListener != null) && !prefs.getBoolean("hideContextMenu", false);
	}

	public void toggleSelection(long id) {
		// Boxed so that contains and remove compare pids by value. remove(Object) deletes one
		// matching entry.
		Long pid = Long.valueOf(id);
		if (selectedPids.contains(pid))
			selectedPids.remove(pid);
		else
			selectedPids.add(pid);
		notifyDataSetChanged();
	}

	@Override
    public int getItemViewType(int position) {
		TrackInfo item = items.get(position);
		// The current track gets its own view type, so ListView recycles its row in a separate
		// pool from ordinary rows.
		return item.getPid() == currentTrack ? 1 : 0;
    }

	@Override
    public int getViewTypeCount() {
		return 2;
    }

	View.OnClickListener myButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Assumes the clicked button is a direct child of the row LinearLayout that holds the
			// trackId TextView.
			LinearLayout row = (LinearLayout) v.getParent();
			CharSequence id = ((TextView) row.findViewById(R.id.trackId)).getText();
			long clickedTrackId = Long.parseLong(id.toString());

			// find the clicked item position
			for (int i=0; i<getCount(); ++i) {
				TrackInfo item = getItem(i);
				if (item.getPid().longValue() == clickedTrackId) {
					clickedItem = i;
					break;
				}
			}
			// In edit mode a click toggles the selection and informs the optional selection
			// listener. Otherwise the row goes to the caller's listener.
			if (editMode) {
				toggleSelection(clickedTrackId);
				if(selectionChangedListener != null)
					selectionChangedListener.onClick(row);
			} else
				buttonListener.onClick(row);
		}
	};

	View.OnClickListener myMenuButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LinearLayout row = (LinearLayout) v.getParent();
			CharSequence id = ((TextView) row.findViewById(R.id.trackId)).getText();
			long clickedTrackId = Long.parseLong(id.toString());

			// find the clicked item position
			for (int i=0; i<getCount(); ++i) {
				TrackInfo item = getItem(i);
				if (item.getPid().longValue() == clickedTrackId) {
					clickedItem = i;
					break;
				}
			}
			// Reached only through a visible menu button, which requires showOptionMenu and
			// therefore a non-null listener.
			menuButtonClickListener.onClick(row);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder = null;
		TrackInfo item = items.get(position);
		if (rowView != null) {
			// A recycled row carries its ViewHolder as its tag, so no child lookups are needed.
			viewHolder = (ViewHolder) rowView.getTag();
		}
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.trackitem, null);
			// configure view holder
			viewHolder = new ViewHolder(rowView);
			viewHolder.selectTrack.setOnClickListener(myButtonListener);
			viewHolder.optionMenu.setOnClickListener(myMenuButtonListener);
			rowView.setTag(viewHolder);
		}

		//fill data
		if (!item.getFile().equals(item.getTitle())) {
			viewHolder.trackFile.setText(item.getFile());
			viewHolder.trackFile.setVisibility(View.VISIBLE);
		} else
			viewHolder.trackFile.setVisibility(View.GONE);
		// Written into each row so that listeners receiving the row can read the folder pid from
		// it.
		viewHolder.folderPid.setText(Long.toString(getFolderPid()));
		viewHolder.trackId.setText(Long.toString(item.getPid()));
		viewHolder.trackTitle.setText(item.getTitle());

		// Joins the non-blank parts with ", ". For example, artist " A ", an empty album and track
		// 5 give "A, #5". A track number of 0 or less is left out.
		StringBuilder buffer = new StringBuilder();

		if (item.getArtist() != null && item.getArtist().trim().length() > 0)
			buffer.append(item.getArtist().trim());

		if (item.getAlbum() != null && item.getAlbum().trim().length() > 0) {
			if (buffer.length() > 0)
				buffer.append(", ");
			buffer.append(item.getAlbum().trim());
		}
		if (item.getTrackNo() > 0) {
			if (buffer.length() > 0)
				buffer.append(", ");
			buffer.append("#").append(item.getTrackNo());
		}
		viewHolder.trackArtistAlbum.setText(buffer.toString());
		// The drag grabber appears only in edit mode, and the option menu only outside it.
		viewHolder.grabber.setVisibility(editMode ? View.VISIBLE : View.GONE);
		viewHolder.optionMenu.setVisibility(showOptionMenu && !editMode ? View.VISIBLE : View.GONE);
		
		// In edit mode the button shows whether the track is selected, and the playback icons are
		// not drawn.
		if (editMode) {
			if (selectedPids.contains(item.getPid()))
				viewHolder.selectTrack.setImageResource(R.drawable.ti_title_green_big);
			else
				viewHolder.selectTrack.setImageResource(R.drawable.btn_trans_disabled);
		} else
			if (item.getPid() == currentTrack) {
				// Remembered so that setCurrentState can swap the icon later without rebinding the
				// list.
				currentTrackView = rowView;
				// The same icons as setCurrentState, so a redrawn row keeps showing the state.
				switch (currentState) {
				case PlaybackService.STATE_PLAYING:
					viewHolder.selectTrack.setImageResource(R.drawable.play);
					break;
				case PlaybackService.STATE_PAUSED:
					viewHolder.selectTrack.setImageResource(R.drawable.pause);
					break;
				default:
					viewHolder.selectTrack.setImageResource(R.drawable.stop);
					break;
				}
			} else
				viewHolder.selectTrack.setImageResource(R.drawable.ti_title_big);

		return rowView;
	}

	public int getClickedItem() {
		return clickedItem;
	}

	public long getCurrentTrack() {
		return currentTrack;
	}

	public void setCurrentTrack(long currentTrack, int trackLength, int state) {
		TrackInfo prevTrackInfo = null;
		TrackInfo currTrackInfo = null;
		int prevTrackPos = -1;
		int currTrackPos = -1;
		// A single pass finds the positions of both the previous and the new current track.
		for (int i=0; i<getCount(); ++i) {
			TrackInfo ti = getItem(i);
			if (ti.getPid() == this.currentTrack) {
				prevTrackInfo = ti;
				prevTrackPos = i;
			}
			if (ti.getPid() == currentTrack) {
				currTrackInfo = ti;
				currTrackPos = i;
			}
		}
		// Removing and re-inserting at the same index changes nothing in the list but notifies it,
		// so these rows are bound again and their view type is re-checked.
		if (prevTrackInfo != null) {
			remove(prevTrackInfo);
			insert(prevTrackInfo, prevTrackPos);
		}
		if (currTrackInfo != null) {
			remove(currTrackInfo);
			insert(currTrackInfo, currTrackPos);
		}
		// Cleared because the old row may now show a different item. getView sets it again when
		// the new current row is bound.
		currentTrackView = null;
		this.currentTrack = currentTrack;
		this.currentState = state;
		this.trackLength = trackLength;
	}

	public View getCurrentTrackView() {
		return currentTrackView;
	}

	public void setCurrentState(int state) {
		currentState = state;
		// If the current row has not been bound yet, only the state is stored, and getView applies
		// it when it draws that row.
		if (currentTrackView != null) {
			ImageView button = (ImageView) currentTrackView.findViewById(R.id.selectTrack);
			switch (state) {
			case PlaybackService.STATE_PLAYING:
				button.setImageResource(R.drawable.play);
				break;
			case PlaybackService.STATE_PAUSED:
				button.setImageResource(R.drawable.pause);
				break;
			default:
				button.setImageResource(R.drawable.stop);
				break;
			}
		}
	}

	public long getFolderPid() {
		return folderPid;
	}

	public void setFolderPid(long folderPid) {
		this.folderPid = folderPid;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		notifyDataSetChanged();
	}

	public List<Integer> getSelected() {
		List<Integer> selected = new ArrayList<Integer>();
		// Positions are returned in ascending list order. Selected pids that are no longer in the
		// list are skipped.
		for (int i=0; i<items.size(); ++i)
			if (selectedPids.contains(items.get(i).getPid()))
				selected.add(i);
		return selected;
	}

	public List<TrackInfo> getSelectedItems() {
		List<TrackInfo> selItems = new ArrayList<TrackInfo>();
		// The result follows the order of selectedPids, not list order. A pid with no matching
		// item adds nothing.
		for (Long pid:selectedPids) {
			for (TrackInfo ti:items)
				if (ti.getPid().equals(pid)) {
					selItems.add(ti);
					break;
				}
		}
		return selItems;
	}

	// scans selectedPids and than every item in the list to find 
	// the index of the selected item with the smallest index
	public Integer getMinSelIndex() {
		// Returns null when nothing is selected. For example, selected positions [2, 5] give 2.
		Integer min = null;
		for (Integer pos:getSelected())
			if ((null==min) || (pos.compareTo(min)<0))
				min = pos;
		return min;
	}

	// scans selectedPids and than every item in the list to find 
	// the index of the selected item with the largest index
	public Integer getMaxSelIndex() {
		// Returns null when nothing is selected. For example, selected positions [2, 5] give 5.
		Integer max = null;
		for (Integer pos:getSelected())
			if ((null==max) || (pos.compareTo(max)>0))
				max = pos;
		return max;
	}

	// selects the items at the given positions, positions outside the list are ignored
	public void setSelected(List<Integer> selected) {
		selectedPids.clear();
		for (Integer pos:selected)
			if ((pos >=0) && (pos < items.size()))
				selectedPids.add(items.get(pos.intValue()).getPid());
		notifyDataSetChanged();
	}

	public List<Long> getSelectedPids() {
		return selectedPids;
	}

	public void setSelectedPids(List<Long> selectedPids) {
		// The caller's list is stored as given, not copied, so later toggles change that same
		// list.
		this.selectedPids = selectedPids;
		notifyDataSetChanged();
	}

	public boolean hasSelectedItems() {
		return selectedPids.size() > 0;
	}

	public void setSelectionChangedListener(View.OnClickListener selectionChangedListener)
	{
		this.selectionChangedListener = selectionChangedListener;
	}

	public List<TrackInfo> getItems() {
		return items;
	}

	@Override
	public void clear() {
		super.clear();
		// The selection is cleared together with the items, so no pids of removed tracks remain.
		selectedPids.clear();
	}

	/**
	 * Caches a row's child views, so findViewById runs only once for each inflated row.
	 */
	protected class ViewHolder
	{
		public TextView trackFile;
		public TextView folderPid;
		public TextView trackId;
		public TextView trackTitle;
		public TextView trackArtistAlbum;
		public ImageView selectTrack;
		public ImageView grabber;
		public ImageView optionMenu;

		public ViewHolder(View view)
		{
			trackFile = (TextView) view.findViewById(R.id.trackFile);
			folderPid = (TextView) view.findViewById(R.id.folderPid);
			trackId = (TextView) view.findViewById(R.id.trackId);
			trackTitle = (TextView) view.findViewById(R.id.trackTitle);
			trackArtistAlbum = (TextView) view.findViewById(R.id.trackArtistAlbum);
			selectTrack = (ImageView) view.findViewById(R.id.selectTrack);
			grabber = (ImageView) view.findViewById(R.id.grabber);
			optionMenu = (ImageView) view.findViewById(R.id.optionMenu);
		}
	};
}
