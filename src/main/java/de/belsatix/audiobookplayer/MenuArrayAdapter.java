/*
 * Binds menu entries to row views, either list rows or gallery tiles, and turns a tap on an
 * entry's icon into a call to an outer click listener. getView fills each row with the entry's id,
 * title, optional summary and icon, and tints the icon background by the entry's state and the
 * current theme. The row stores the menu id as text in its folderPid view. The icon's click
 * handler reads that id back, finds the matching position, stores it in clickedItem and only then
 * calls the outer listener, which reads it through getClickedItem.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MenuArrayAdapter extends ArrayAdapter<OwnMenuItem> {
	/**
	 * "list" selects the list row layout; any other value uses the gallery tile layout.
	 */
	private final String menuLayout;
	private Activity context;
	private List<OwnMenuItem> items;
	private View.OnClickListener buttonClickListener;
	private boolean draggable;
	private String currentTheme;
	/**
	 * Set only in the constructor, to MENU_ICON, and passed to getImageResource to pick the icon
	 * variant.
	 */
	private int iconStyle;
	/** Position des Elements, bei dem der Button betätigt wurde, der den Click-Handler ausgelöst hat */
	private int clickedItem;
	
	public MenuArrayAdapter(Activity context, ArrayList<OwnMenuItem> items, View.OnClickListener buttonClickListener, boolean draggable, String menuLayout, String currentTheme) {
		super (context, R.layout.menugalleryitem, items);
		this.context = context;
		this.items = items;
		this.buttonClickListener = buttonClickListener;
		this.draggable = draggable;
		this.menuLayout = menuLayout;
		this.currentTheme = currentTheme;
		this.iconStyle = OwnMenuItem.MENU_ICON;
	}

	/**
	 * With a single view type, any recycled row can be reused for any position. getView therefore
	 * resets summary visibility, icon background and grabber visibility on every call, so no stale
	 * values remain.
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OwnMenuItem item = items.get(position);
		View rowView = convertView;
		
		if (rowView == null) {
			if (menuLayout.equals("list"))
				rowView = this.context.getLayoutInflater().inflate(R.layout.folderitem, null);
			else
				rowView = this.context.getLayoutInflater().inflate(R.layout.menugalleryitem, null);
		}
    	((TextView) rowView.findViewById(R.id.folderPid)).setText(Long.toString(item.getMenuId()));
    	((TextView) rowView.findViewById(R.id.folderName)).setText(item.getEntry());
    	// A null or empty summary hides the view with GONE so that it takes no space, and a
    	// recycled row's old summary is never shown.
    	if (item.getSummary() != null && item.getSummary().length() > 0) {
    		((TextView) rowView.findViewById(R.id.folderInfo)).setText(item.getSummary());
    		rowView.findViewById(R.id.folderInfo).setVisibility(View.VISIBLE);
    	}
    	else
    		rowView.findViewById(R.id.folderInfo).setVisibility(View.GONE);
    	
    	ImageView iv = (ImageView) rowView.findViewById(R.id.cover);
    	iv.setImageResource(item.getImageResource(this.iconStyle));
    	
        // State 1 gets a green background, state 2 red, and any other state the default. For
        // example, theme "squareflat" with state 2 gives btn_squareflat_red. "transbev" shares the
        // squarebev green and red but falls through to btn_black_enabled in the default case.
        switch (item.getState()) {
    		case 1:
    			if (currentTheme.equals("transbev") || currentTheme.equals("squarebev"))
    				iv.setBackgroundResource(R.drawable.btn_squarebev_green);
    			else if (currentTheme.equals("squareflat"))
    				iv.setBackgroundResource(R.drawable.btn_squareflat_green);
    			else
    				iv.setBackgroundResource(R.drawable.btn_green);
        		break;
    		case 2:
    			if (currentTheme.equals("transbev") || currentTheme.equals("squarebev"))
    				iv.setBackgroundResource(R.drawable.btn_squarebev_red);
    			else if (currentTheme.equals("squareflat"))
    				iv.setBackgroundResource(R.drawable.btn_squareflat_red);
        		else
        			iv.setBackgroundResource(R.drawable.btn_red);
        		break;
    		default:
    			if (currentTheme.equals("squarebev"))
	    			iv.setBackgroundResource(R.drawable.btn_squarebev_default);
    			else if (currentTheme.equals("squareflat"))
	    			iv.setBackgroundResource(R.drawable.btn_squareflat_default);
    			else
    				iv.setBackgroundResource(R.drawable.btn_black_enabled);
        		break;
        }
		
        if (buttonClickListener != null) {
    		iv.setOnClickListener(myButtonListener);
        }
        
        // Draggable lists show the grabber image in the hasSubfolders slot as a drag handle.
        // Otherwise the slot is hidden and the title is forced to white.
        if (!draggable) {
			((ImageView) rowView.findViewById(R.id.hasSubfolders)).setVisibility(View.GONE);
	    	((TextView) rowView.findViewById(R.id.folderName)).setTextColor(Color.WHITE);
        }
        else {
			((ImageView) rowView.findViewById(R.id.hasSubfolders)).setVisibility(View.VISIBLE);
			((ImageView) rowView.findViewById(R.id.hasSubfolders)).setImageResource(R.drawable.grabber);
        }
    	
    	// Optionsmenü deaktivieren
    	View v = rowView.findViewById(R.id.optionMenu);
    	if (v != null)
    		v.setVisibility(View.GONE);
    	
    	return rowView;
	}

	/**
	 * Requires the icon's parent to be a LinearLayout that also contains folderPid. The id text
	 * written in getView is parsed back to a long, so the text "42" gives id 42.
	 */
	View.OnClickListener myButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			OwnMenuItem item;
			LinearLayout llButton = (LinearLayout) v.getParent();
			CharSequence idString = ((TextView) llButton.findViewById(R.id.folderPid)).getText();
			long id = Long.parseLong(idString.toString());
			
			// Ermitteln, welches Element bearbeitet wurde
			for (int i = 0; i < getCount(); i++) {
				item = getItem(i);
				if (item.getMenuId() == id) {
					clickedItem = i;
					break;
				}
			}
			
			// The parent layout is passed on rather than the icon. clickedItem is already set at
			// this point, so the listener can read it.
			buttonClickListener.onClick(llButton);
		}
	};
	
	/**
	 * Meaningful only after an icon click; before the first click it holds the field default of 0.
	 */
	public int getClickedItem() {
		return clickedItem;
	}
}
