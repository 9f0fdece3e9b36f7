/*
 * Lets the user reorder menu entries by dragging and switch each one on or off by tapping its
 * icon, saving both per menu type in shared preferences. updateList rebuilds the adapter from the
 * colon-separated "menuOrder<type>" and "menuActive<type>" strings, falling back to MenuHelper
 * defaults. It then appends any available items not yet stored. Each toggle or drop calls
 * saveCurrentMenu, which writes the adapter's current order and states back under the same keys; a
 * toggle also reloads the list afterwards. The theme is read from preferences and applied before
 * the layout is inflated, and it is passed to the adapter for the icon backgrounds.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MenuEditList extends Activity {
	private SharedPreferences prefs;
	private MenuHelper menuHelper;
	private MenuArrayAdapter menuList;
	private TouchListView listView;
	private int menuType;
	/** Flag as to whether this Activity is currently visible to the user on the screen */
	protected boolean activityIsVisible = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 0 means: keep the theme from the manifest
		int theme = 0;

		prefs = MainPreferences.getSharedPreferences(this);
		String currentTheme = prefs.getString("theme", "transbev");
		if (currentTheme.equals("transbev"))
			theme = R.style.Theme_TransBev;
		else if (currentTheme.equals("squarebev"))
			theme = R.style.Theme_SquareBev;
		else if (currentTheme.equals("squareflat"))
			theme = R.style.Theme_SquareFlat;
		else if (currentTheme.equals("glassy"))
			theme = R.style.Theme_Glassy;
		else if (currentTheme.equals("gray"))
			theme = R.style.Theme_Gray;
		else if (currentTheme.equals("white"))
			theme = R.style.Theme_White;
		else if (currentTheme.equals("transblack"))
			theme = R.style.Theme_TransparentBlack;
		else if (currentTheme.equals("transwhite"))
			theme = R.style.Theme_TransparentWhite;
		else if (currentTheme.equals("Android.Default"))
			theme = R.style.Theme_Android_Default;
		else if (currentTheme.equals("Android.Black"))
			theme = R.style.Theme_Android_Black;
		else if (currentTheme.equals("Android.Light"))
			theme = R.style.Theme_Android_Light;
		// setTheme runs before super.onCreate and setContentView so the style applies to the
		// inflated views. An unrecognised theme name leaves theme at 0 and keeps the manifest
		// theme.
		if (theme != 0)
			setTheme(theme);
		
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.menueditlist);
	    
	    // A missing intent or a missing extra both give menu type 1. The type becomes the suffix
	    // of the preference keys, so type 2 reads "menuOrder2" and "menuActive2".
	    if (getIntent() != null && getIntent().getIntExtra("menuType", 1) != 1)
		    menuType = getIntent().getIntExtra("menuType", 1);
	    else
	    	menuType = 1;
	    // The adapter starts empty, draggable and in list layout; updateList fills it.
	    menuList = new MenuArrayAdapter(this, new ArrayList<OwnMenuItem>(), itemButtonClickListener, true, "list", currentTheme);
	    menuHelper = new MenuHelper(this);
	
	    updateViewElements();
	    updateList();
	    
	    if (currentTheme.equals("white") || currentTheme.equals("Android.Light"))
	    	findViewById(R.id.background).setBackgroundColor(Color.LTGRAY);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	}

	/**
	 * Has to run again whenever the content view is reset, because that replaces the TouchListView
	 * instance.
	 */
	private void updateViewElements() {
	    // locate list
		listView = (TouchListView) findViewById(android.R.id.list);

		// set the custom array adapter as the ListView's adapter
		listView.setAdapter(menuList);	

		listView.setOnItemClickListener(onListClickListener);
	
		listView.setDropListener(onDropListener);
	}
	
	/** 
	 * reloads the layout so the system can put the right one for
	 * the current screen orientation configuration
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-inflating discards the old list view. updateViewElements then reattaches the adapter
		// and listeners, and updateList refills the entries.
		this.setContentView(R.layout.menueditlist);
	    super.onConfigurationChanged(newConfig);
        
		updateViewElements();
        
		updateList();

		String currentTheme = prefs.getString("theme", "transbev");
		if (currentTheme.equals("white") || currentTheme.equals("Android.Light"))
			findViewById(R.id.background).setBackgroundColor(Color.LTGRAY);
	}

	protected View.OnClickListener itemButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			OwnMenuItem item = menuList.getItem(menuList.getClickedItem());

			// In menu type 1, switching off the showPreferences or configuration entry is refused
			// unless the other one is still active, so one of them always remains switched on. For
			// example, if configuration is in state 2 and the user taps an active showPreferences,
			// a toast appears and nothing changes.
			if (menuType == 1 && 
					(item.getMenuId() == R.id.opt_showPreferences || item.getMenuId() == R.id.opt_configuration) &&
					item.getState() == 1) {
				// check if we are allowed to remove this item
				boolean foundShowPreferencesEntry = false;
				boolean foundConfigurationEntry = false;
				for (int i = 0; i < menuList.getCount(); i++) {
					OwnMenuItem itemFromList = menuList.getItem(i);
					if (itemFromList.getMenuId() == R.id.opt_showPreferences && itemFromList.getState() == 1) {
						foundShowPreferencesEntry = true;
					}
					if (itemFromList.getMenuId() == R.id.opt_configuration && itemFromList.getState() == 1) {
						foundConfigurationEntry = true;
					}
				}
				if ((item.getMenuId() == R.id.opt_showPreferences && !foundConfigurationEntry) ||
					(item.getMenuId() == R.id.opt_configuration && !foundShowPreferencesEntry)) {
					Toast toast = Toast.makeText(MenuEditList.this, R.string.menuPreferenceUnremovable, Toast.LENGTH_LONG);
			        toast.show();
					return;
				}
			}

			// Toggles between 1 (active) and 2 (inactive). The list is saved first, and updateList
			// then rebuilds it from the saved strings.
			item.setState(item.getState() == 1 ? 2 : 1);
			saveCurrentMenu();
			updateList();
		}
	};

	private TouchListView.DropListener onDropListener = 
	    new TouchListView.DropListener() {
	        // The item is removed and reinserted at position to, then the new order is saved. The
	        // list is not reloaded here, because the adapter already reflects the move.
	        public void drop(int from, int to) {
	    		OwnMenuItem item = menuList.getItem(from);

        		menuList.remove(item);
        		menuList.insert(item, to);
        		
        		saveCurrentMenu();
	        }
	    };
	    
	public AdapterView.OnItemClickListener onListClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			OwnMenuItem menuItem = menuList.getItem(position);
			// itemClickHandler only reloads the list from preferences, so tapping a row changes
			// nothing that is stored.
			itemClickHandler(menuItem);
		}
	};

	protected View.OnClickListener onSelectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Builds two parallel colon-separated strings in adapter order: identifiers and '1'/'0' flags.
	 * For example, A active and B inactive give "A:B" and "1:0". Any state other than 1 is saved
	 * as '0'.
	 */
	protected void saveCurrentMenu() {
		StringBuilder builder = new StringBuilder();
		StringBuilder builderActive = new StringBuilder();
		
		for (int i = 0; i < menuList.getCount(); i++) {
			if (i > 0) {
				builder.append(':');
				builderActive.append(':');
			}
			OwnMenuItem item = menuList.getItem(i);
			builder.append(menuHelper.getIdentifierForId(item.getMenuId()));
			builderActive.append(item.getState() == 1 ? '1' : '0');
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("menuOrder" + menuType, builder.toString());
		editor.putString("menuActive" + menuType, builderActive.toString());
		// commit stores both values before returning.
		editor.commit();
	}
	
	private void updateList() {
		List<String> availableItems = menuHelper.getAllAvailableItems(this);
		String[] menuEntries = prefs.getString("menuOrder" + menuType, MenuHelper.getDefaultEntries(menuType)).split(":");
		String[] menuActiveEntries = prefs.getString("menuActive" + menuType, MenuHelper.getDefaultActive(menuType)).split(":");
		
		// split drops trailing empty strings, so a length of 0 only happens for a stored string
		// made only of colons. In that case the global default entries and flags are used instead.
		if (menuEntries.length == 0 || menuActiveEntries.length == 0) {
			menuEntries = MenuHelper.DEFAULT_MENU_ENTRIES.split(":");
			menuActiveEntries = MenuHelper.DEFAULT_MENU_ACTIVE.split(":");
		}
		
		boolean fixedMenu = false;
		// A first entry of "fixed" marks the order as fixed; items appended later then start
		// inactive.
		if (menuEntries.length > 0 && menuEntries[0].equals("fixed"))
			fixedMenu = true;
		
		// Alle vorhandenen Menuepunkte hinzufügen - sortiert nach dem in der Prefs abgespeicherten Menu
		menuList.clear();
		
		for (int i=0; i < menuEntries.length; i++) {
			String identifier = menuEntries[i];
			// Only identifiers that are still available are used, and each one is removed from
			// availableItems. As a result, an identifier repeated in the stored order is added
			// once, and unknown identifiers are dropped.
			if (availableItems.contains(identifier)) {
				// Entfernen, es steht in der Liste bei menuList
				availableItems.remove(identifier);
				
				OwnMenuItem item = menuHelper.getMenuItem(identifier);
				if (item != null) {
					// Flags pair with the order by index, and any flag other than "1" means
					// inactive. Missing flags default to active, so order "A:B:C" with flags "1:0"
					// makes A active, B inactive and C active.
					if (i < menuActiveEntries.length) {
						item.setState(menuActiveEntries[i].equals("1") ? 1 : 2);
					}
					else
						item.setState(1);
					menuList.add(item);
				}
			}
		}

		// Neue Menuepunkte hinten anfügen
		Iterator<String> it = availableItems.iterator();
		// The items left here are those absent from the stored order; they are appended at the
		// end.
		while (it.hasNext()) {
			String identifier = it.next();
			OwnMenuItem menuItem = menuHelper.getMenuItem(identifier);
			if (menuItem != null) {
				menuItem.setState(fixedMenu ? 2 : 1);
				menuList.add(menuItem);
			}
		}
	}
	
	private void itemClickHandler(OwnMenuItem menuItem) {
		updateList();
	}
}
