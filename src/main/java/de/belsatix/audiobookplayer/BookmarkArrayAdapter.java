/*
 * Binds bookmark entries to list rows showing the name, the file's base name and the position as
 * h:mm:ss or m:ss. Each row keeps its pid in a text view. Tapping the row's menu icon looks up
 * that pid among the adapter's items, records the index in clickedItem and passes the row to the
 * caller's listener, which can then call getClickedItem. The menu icon is hidden when the
 * hideContextMenu preference is set.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belsatix.audiobookplayer.playback.BookmarkInfo;

import java.util.List;

public class BookmarkArrayAdapter extends ArrayAdapter<BookmarkInfo> {
	Activity context;
	List<BookmarkInfo> items;
	boolean showOptionMenu = true;
	View.OnClickListener menuButtonListener;
	/**
	 * Index of the row whose menu was last tapped, or -1 if its pid matched no item.
	 */
	int clickedItem;
	
	View.OnClickListener myMenuButtonListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Expects the icon's direct parent to be the row layout holding the pid view.
			LinearLayout row = (LinearLayout)v.getParent();
			TextView pidView = (TextView)row.findViewById(R.id.pid);
			CharSequence pidText = pidView.getText();
			long id = Long.parseLong(pidText.toString());
			
			clickedItem = -1;
			for(int i = 0; i < getCount(); i++) {
				if(getItem(i).getPid() == id) {
					clickedItem= i;
					break;
				}
			}
			// The caller's listener runs only when a matching item was found.
			if(clickedItem != -1)
				menuButtonListener.onClick(row);
		}
	};

	public BookmarkArrayAdapter(Activity context, List<BookmarkInfo> items, View.OnClickListener onMenuClickListener) {
		super(context, R.layout.bookmarkitem, items);
		this.context = context;
		this.items = items;
		this.menuButtonListener = onMenuClickListener;
	
		SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
		showOptionMenu = !prefs.getBoolean("hideContextMenu", false);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		// Recycled rows are reused; every field is rewritten below so no stale values remain.
		if (convertView != null) {
			view = convertView;
		} else {
			view = context.getLayoutInflater().inflate(R.layout.bookmarkitem, null);
		}

		BookmarkInfo item = items.get(position);
		
		((TextView)view.findViewById(R.id.pid)).setText(Long.toString(item.getPid()));
		((TextView)view.findViewById(R.id.bookmarkName)).setText(item.getName());
		((TextView)view.findViewById(R.id.bookmarkFile)).setText(item.getFilename().substring(item.getFilename().lastIndexOf('/')+1));
		
		// Position is in milliseconds. For example, 3725000 gives 3725 s, which is 1 h, 2 min, 5 s
		// and is shown as 1:02:05; 125000 is shown as 2:05.
		int seconds = (item.getPosition() / 1000);
		int hours = seconds / 3600;
		seconds %= 3600;
		int minutes = seconds / 60;
		seconds %= 60;
		String time;
		if(hours > 0) {
			time = String.format("%d:%02d:%02d", hours, minutes, seconds);
			((TextView)view.findViewById(R.id.bookmarkPosition)).setText(time);
		} else {
			time = String.format("%d:%02d", minutes, seconds);
			((TextView)view.findViewById(R.id.bookmarkPosition)).setText(time);
		}
		((ImageView)view.findViewById(R.id.optionMenu)).setOnClickListener(myMenuButtonListener);
		((ImageView)view.findViewById(R.id.optionMenu)).setVisibility(showOptionMenu ? View.VISIBLE : View.GONE);

		view.setEnabled(true);

		return view;
	}
	
	public int getClickedItem() {
		return clickedItem;
	}

}
