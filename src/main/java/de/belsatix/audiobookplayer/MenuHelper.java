/*
 * Builds the app's option menus and list menus from colon-separated identifier strings that the
 * user can edit. A string such as DEFAULT_MENU_ENTRIES names entries in order, and a matching
 * string of "0"/"1" flags turns each one on or off. getIdForIdentifier and getMenuItem turn an
 * identifier into an R.id and then into an OwnMenuItem with its label, summary and icons.
 * addVisibleMenuItems checks the listed entries against getAllAvailableItems and the suppressed
 * identifiers, then fills either an ArrayAdapter or an Android Menu. In a Menu, four entries
 * expand into submenus one level deep through addMenuItem, and iconType picks which of each item's
 * three icons is shown.
 */
package de.belsatix.audiobookplayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ArrayAdapter;

import de.belsatix.audiobookplayer.playback.EffectsWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MenuHelper {
	/**
	 * Picks which icon of each OwnMenuItem addMenuItem shows: OwnMenuItem.MENU_ICON,
	 * ACTION_ICON_DARK or ACTION_ICON_LIGHT, where any other value yields resource 0.
	 */
	protected int iconType = OwnMenuItem.MENU_ICON;
	/**
	 * Default order of the main menu. A leading "fixed" token stops addVisibleMenuItems from
	 * appending available items the list does not name, and its flag in DEFAULT_MENU_ACTIVE is
	 * "0", so the token itself is never shown.
	 */
	public static String DEFAULT_MENU_ENTRIES = "fixed:navigation:currentTrack:configuration:reloadFolders:help:exit";
	/**
	 * One flag per entry above, by position; "1" shows the entry.
	 */
	public static String DEFAULT_MENU_ACTIVE = "0:1:1:1:1:1:1";
	/**
	 * Defaults for the second menu, returned by getDefaultEntries and getDefaultActive when their
	 * menu argument is 2.
	 */
	public static String DEFAULT_MENU_BTN_ENTRIES = "fixed:trackList:search:delete:send:sleep:effects:showPreferences:entries";
	public static String DEFAULT_MENU_BTN_ACTIVE = "0:1:1:1:1:1:1:1:1";
	static {
		// Runs once when the class loads. On API level 11 and above, both default sets are
		// replaced: folderList, trackList and search move into the main menu, and
		// deleteFileBookmarks joins the second menu, with each flag string kept the same length as
		// its entry string.
		if (Build.VERSION.SDK_INT >= 11) {
			DEFAULT_MENU_ENTRIES = "fixed:navigation:currentTrack:configuration:reloadFolders:help:exit:folderList:trackList:search";
			DEFAULT_MENU_ACTIVE = "0:1:1:1:1:1:1:1:1:1";
			DEFAULT_MENU_BTN_ENTRIES = "fixed:delete:send:sleep:deleteFileBookmarks:effects:showPreferences:entries";
			DEFAULT_MENU_BTN_ACTIVE = "0:1:1:1:1:1:1:1";
		}
	}
	/**
	 * Used for the string lookups in getMenuItem and the package query in isIntentAvailable.
	 */
	protected Context context;
	public MenuHelper(Context context) {
		super();
		this.context = context;
	}

	public int getIconType() {
		return iconType;
	}

	public void setIconType(int iconType) {
		this.iconType = iconType;
	}

	/**
	 * Builds a new OwnMenuItem for an options-menu R.id, with its three icons, its label and an
	 * optional summary. Ids not handled here yield null, which both addVisibleMenuItems overloads
	 * skip.
	 */
	public OwnMenuItem getMenuItem(int id) {
		OwnMenuItem ownMenuItem = null;
		switch (id) {
			case R.id.opt_navigation:ownMenuItem = new OwnMenuItem(R.id.opt_navigation, R.drawable.ic_menu_navigation, R.drawable.ic_action_navigation_dark, R.drawable.ic_action_navigation_light, context.getString(R.string.menu_navigation),context.getString(R.string.menu_navigationSum));break;
			case R.id.opt_currentTrack:ownMenuItem = new OwnMenuItem(R.id.opt_currentTrack, R.drawable.ic_menu_audio, R.drawable.ic_action_audio_dark, R.drawable.ic_action_audio_light, context.getString(R.string.menu_currentTrack),context.getString(R.string.menu_currentTrackSum));break;
			case R.id.opt_configuration:ownMenuItem = new OwnMenuItem(R.id.opt_configuration, R.drawable.ic_menu_settings, R.drawable.ic_action_settings_dark, R.drawable.ic_action_settings_light, context.getString(R.string.menu_configuration),context.getString(R.string.menu_configurationSum));break;
			// Sleep, folderList, trackList and alarm are flagged as actions, so addMenuItem asks
			// for them to be shown in the action bar when there is room.
			case R.id.opt_sleep:ownMenuItem = new OwnMenuItem(R.id.opt_sleep, R.drawable.ic_menu_clock, R.drawable.ic_action_clock_dark, R.drawable.ic_action_clock_light, context.getString(R.string.sleep),context.getString(R.string.sleepMenuSum));ownMenuItem.setAsAction(true);break;
			case R.id.opt_reloadFolders:ownMenuItem = new OwnMenuItem(R.id.opt_reloadFolders, R.drawable.ic_menu_reload, R.drawable.ic_action_reload_dark, R.drawable.ic_action_reload_light, context.getString(R.string.reloadFolders),context.getString(R.string.reloadFoldersMenuSum));break;
			case R.id.opt_search:ownMenuItem = new OwnMenuItem(R.id.opt_search, R.drawable.ic_menu_search, R.drawable.ic_action_search_dark, R.drawable.ic_action_search_light, context.getString(R.string.trackSearch),context.getString(R.string.trackSearchMenuSum));break;
			case R.id.opt_playlist:ownMenuItem = new OwnMenuItem(R.id.opt_playlist, R.drawable.ic_menu_playlist, R.drawable.ic_action_playlist_dark, R.drawable.ic_action_playlist_light, context.getString(R.string.playlist),context.getString(R.string.playlistMenuSum));break;
			case R.id.opt_showPreferences:ownMenuItem = new OwnMenuItem(R.id.opt_showPreferences, R.drawable.ic_menu_settings, R.drawable.ic_action_settings_dark, R.drawable.ic_action_settings_light, context.getString(R.string.pref_title),null);break;
			case R.id.opt_exit:ownMenuItem = new OwnMenuItem(R.id.opt_exit, R.drawable.ic_menu_exit, R.drawable.ic_action_exit_dark, R.drawable.ic_action_exit_light, context.getString(R.string.exit),null);break;
			case R.id.opt_folderList:ownMenuItem = new OwnMenuItem(R.id.opt_folderList, R.drawable.ic_menu_folders, R.drawable.ic_action_folders_dark, R.drawable.ic_action_folders_light, context.getString(R.string.folderList),context.getString(R.string.folderListMenuSum));ownMenuItem.setAsAction(true);break;
			case R.id.opt_trackList:ownMenuItem = new OwnMenuItem(R.id.opt_trackList, R.drawable.ic_menu_tracks, R.drawable.ic_action_tracks_dark, R.drawable.ic_action_tracks_light, context.getString(R.string.trackList),context.getString(R.string.trackListMenuSum));ownMenuItem.setAsAction(true);break;
			case R.id.opt_delete:ownMenuItem = new OwnMenuItem(R.id.opt_delete, R.drawable.ic_menu_delete, R.drawable.ic_action_delete_dark, R.drawable.ic_action_delete_light, context.getString(R.string.deleteFile),null);break;
			case R.id.opt_send:ownMenuItem = new OwnMenuItem(R.id.opt_send, R.drawable.ic_menu_share, R.drawable.ic_action_share_dark, R.drawable.ic_action_share_light, context.getString(R.string.sendFile),context.getString(R.string.sendFileMenuSum));break;
			case R.id.opt_deleteFileBookmarks:ownMenuItem = new OwnMenuItem(R.id.opt_deleteFileBookmarks, R.drawable.ic_menu_bookmark_remove, R.drawable.ic_action_bookmarks_remove_dark, R.drawable.ic_action_bookmarks_remove_light, context.getString(R.string.bookmarkDeleteFile),null);break;
			case R.id.opt_alarm:ownMenuItem = new OwnMenuItem(R.id.opt_alarm, R.drawable.ic_menu_alarm, R.drawable.ic_action_alarm_dark, R.drawable.ic_action_alarm_light, context.getString(R.string.alarmClock),context.getString(R.string.pref_setAlarm));ownMenuItem.setAsAction(true);break;
			case R.id.opt_entries:ownMenuItem = new OwnMenuItem(R.id.opt_entries, R.drawable.ic_menu_menu, R.drawable.ic_action_menu_dark, R.drawable.ic_action_menu_light, context.getString(R.string.menuEditEntries),null);break;
			case R.id.opt_effects:ownMenuItem = new OwnMenuItem(R.id.opt_effects, R.drawable.ic_menu_equalizer, R.drawable.ic_action_equalizer_dark, R.drawable.ic_action_equalizer_light, context.getString(R.string.effectsEdit),null);break;
			case R.id.opt_helpMenu:ownMenuItem = new OwnMenuItem(R.id.opt_helpMenu, R.drawable.ic_menu_help, R.drawable.ic_action_help_dark, R.drawable.ic_action_help_light, context.getString(R.string.help),null);break;
			case R.id.opt_about:ownMenuItem = new OwnMenuItem(R.id.opt_about, R.drawable.ic_menu_info, R.drawable.ic_action_info_dark, R.drawable.ic_action_info_light, context.getString(R.string.about),null);break;
			case R.id.opt_help:ownMenuItem = new OwnMenuItem(R.id.opt_help, R.drawable.ic_menu_help, R.drawable.ic_action_help_dark, R.drawable.ic_action_help_light, context.getString(R.string.help),null);break;
			// The donate label depends on whether an activity answers the given action, so each
			// build of this item runs a PackageManager query through isIntentAvailable.
			case R.id.opt_changelog:ownMenuItem = new OwnMenuItem(R.id.opt_changelog, R.drawable.ic_menu_info, R.drawable.ic_action_info_dark, R.drawable.ic_action_info_light, context.getString(R.string.changelog),null);break;
			case R.id.opt_donate:ownMenuItem = new OwnMenuItem(R.id.opt_donate, R.drawable.ic_menu_info, R.drawable.ic_action_info_dark, R.drawable.ic_action_info_light, context.getString(isIntentAvailable("de.belsatix.donate.Main")?R.string.thanks:R.string.donate),null);break;
		}
		return ownMenuItem;
	}

	/**
	 * Maps the stored identifier to its id first. An unknown identifier such as "fixed" gives -1,
	 * which matches no case, so null is returned.
	 */
	public OwnMenuItem getMenuItem(String identifier) {
		int id = getIdForIdentifier(identifier);
		return getMenuItem(id);
	}

	/**
	 * Converts the string form used in the saved menu strings. The identifier must not be null,
	 * because equals is called on it. Unknown strings return -1, and getIdentifierForId is the
	 * reverse mapping for the same 22 entries.
	 */
	public int getIdForIdentifier(String identifier) {
		int id = -1;

		if (identifier.equals("navigation")) {
			id = R.id.opt_navigation;
		} else if (identifier.equals("currentTrack")) {
			id = R.id.opt_currentTrack;
		} else if (identifier.equals("configuration")) {
			id = R.id.opt_configuration;
		} else if (identifier.equals("folderList")) {
			id = R.id.opt_folderList;
		} else if (identifier.equals("trackList")) {
			id = R.id.opt_trackList;
		} else if (identifier.equals("playlist")) {
			id = R.id.opt_playlist;
		} else if (identifier.equals("search")) {
			id = R.id.opt_search;
		} else if (identifier.equals("reloadFolders")) {
			id = R.id.opt_reloadFolders;
		} else if (identifier.equals("sleep")) {
			id = R.id.opt_sleep;
		} else if (identifier.equals("alarm")) {
			id = R.id.opt_alarm;
		} else if (identifier.equals("delete")) {
			id = R.id.opt_delete;
		} else if (identifier.equals("send")) {
			id = R.id.opt_send;
		} else if (identifier.equals("deleteFileBookmarks")) {
			id = R.id.opt_deleteFileBookmarks;
		} else if (identifier.equals("showPreferences")) {
			id = R.id.opt_showPreferences;
		} else if (identifier.equals("entries")) {
			id = R.id.opt_entries;
		} else if (identifier.equals("effects")) {
			id = R.id.opt_effects;
		} else if (identifier.equals("helpMenu")) {
			id = R.id.opt_helpMenu;
		} else if (identifier.equals("about")) {
			id = R.id.opt_about;
		} else if (identifier.equals("help")) {
			id = R.id.opt_help;
		} else if (identifier.equals("changelog")) {
			id = R.id.opt_changelog;
		} else if (identifier.equals("donate")) {
			id = R.id.opt_donate;
		} else if (identifier.equals("exit")) {
			id = R.id.opt_exit;
		}

		return id;
	}

	/**
	 * Fills a list adapter in the user's order. If either array is empty, both are replaced by the
	 * main-menu defaults, so a partial setting cannot pair entries with the wrong flags. An entry
	 * is added only when its flag is "1" (or it has no flag), it is not suppressed, and it is
	 * still in availableItems.
	 */
	public void addVisibleMenuItems(Context context, ArrayAdapter<OwnMenuItem> adapter, String[] menuEntriesString, String[] menuEntriesActive, List<String> suppressedItems) {
		List<String> availableItems = getAllAvailableItems(context);
		String identifier;
		boolean active, fixed = false;
		if (menuEntriesString.length == 0 || menuEntriesActive.length == 0) {
			menuEntriesString = DEFAULT_MENU_ENTRIES.split(":");
			menuEntriesActive = DEFAULT_MENU_ACTIVE.split(":");
		}
		// A leading "fixed" turns off the final pass that appends everything the list does not
		// name.
		if (menuEntriesString.length > 0 && menuEntriesString[0].equals("fixed"))
			fixed = true;
		for (int i = 0; i < menuEntriesString.length; i++) {
			identifier = menuEntriesString[i];

			// Flags past the end of the active array count as on. For example, entries
			// {"search","exit"} with flags {"1"} show both.
			if (i < menuEntriesActive.length) {
				active = menuEntriesActive[i].equals("1");
			} else {
				active = true;
			}

			if (active && !suppressedItems.contains(identifier) && availableItems.contains(identifier)) {
				OwnMenuItem menuItem;
				menuItem = getMenuItem(identifier);
				if (menuItem != null)
					adapter.add(menuItem);
			}
			// The identifier is removed whether or not it was shown. A disabled entry therefore
			// does not come back in the unlisted pass, and a repeated identifier is added only
			// once, because its second check against availableItems fails.
			availableItems.remove(identifier);
		}
		// Without "fixed", items the list never named are appended in getAllAvailableItems order.
		// For example, a saved list that lacks "alarm" still gets alarm at the end.
		if (!fixed) {
			for (String unlisted: availableItems) {
				OwnMenuItem menuItem;
				menuItem = getMenuItem(unlisted);
				if (menuItem != null)
					adapter.add(menuItem);
			}
		}
	}

	/**
	 * Uses the same selection rules as the adapter overload, but adds to an Android Menu and
	 * expands submenu entries through addMenuItem. A new availableItems list is built on each
	 * call, so a submenu's children are checked apart from the parent level.
	 */
	public void addVisibleMenuItems(Context context, Menu menu, String[] menuEntriesString, String[] menuEntriesActive, List<String> suppressedItems) {
		String identifier;
		boolean active, fixed= false;
		List<String> availableItems = getAllAvailableItems(context);
		if (menuEntriesString.length == 0 || menuEntriesActive.length == 0) {
			menuEntriesString = DEFAULT_MENU_ENTRIES.split(":");
			menuEntriesActive = DEFAULT_MENU_ACTIVE.split(":");
		}
		if (menuEntriesString.length > 0 && menuEntriesString[0].equals("fixed"))
			fixed = true;
		// Counts every item handed to addMenuItem, submenus included, and is passed as the order
		// of plain items so they keep list order. A recursive call for a submenu starts its own
		// count at 0.
		int menuIndex = 0;
		for (int i = 0; i < menuEntriesString.length; i++) {
			identifier = menuEntriesString[i];

			if (i < menuEntriesActive.length) {
				active = menuEntriesActive[i].equals("1");
			} else {
				active = true;
			}

			if (active && !suppressedItems.contains(identifier) && availableItems.contains(identifier)) {
                OwnMenuItem menuItem = getMenuItem(identifier);
                if (menuItem != null) {
                    addMenuItem(context, menu, menuIndex, menuItem, suppressedItems);
                    menuIndex++;
                }
			}
			availableItems.remove(identifier);
		}
		if (!fixed) {
			for (String unlisted : availableItems) {
				OwnMenuItem menuItem = getMenuItem(unlisted);
				if (menuItem != null) {
					addMenuItem(context, menu, menuIndex, menuItem, suppressedItems);
					menuIndex++;
				}
			}
		}
	}

	/**
	 * Navigation, current track, configuration and help become submenus filled by a recursive
	 * call. The child lists start with "fixed" and hold no submenu identifiers, so nesting is one
	 * level deep. The order argument is used only for plain items; submenus are added
	 * without it.
	 */
	private void addMenuItem(Context context, Menu menu, int order, OwnMenuItem item, List<String> suppressedItems) {
		MenuItem mitem;
		SubMenu subMenu;
		switch(item.getMenuId()) {

			case R.id.opt_navigation:
				 subMenu = menu.addSubMenu(item.getEntry());
				 subMenu.setIcon(item.getImageResource(iconType));
				// Navigation has five entries but only four flags, so "search", past the end of
				// the flag array, is treated as active.
				addVisibleMenuItems(context, subMenu, new String[] {"fixed", "folderList", "trackList", "playlist", "search"}, new String[] {"0", "1", "1", "1"}, suppressedItems);
				break;
			case R.id.opt_currentTrack:
				 subMenu = menu.addSubMenu(item.getEntry());
				 subMenu.setIcon(item.getImageResource(iconType));
				// Likewise, "deleteFileBookmarks" has no flag here and is shown unless it is
				// suppressed or unavailable.
				addVisibleMenuItems(context, subMenu, new String[] {"fixed", "delete", "send", "deleteFileBookmarks"}, new String[] {"0", "1", "1"}, suppressedItems);
				break;
			case R.id.opt_configuration:
				subMenu = menu.addSubMenu(item.getEntry());
				subMenu.setIcon(item.getImageResource(iconType));
				addVisibleMenuItems(context, subMenu, new String[] {"fixed", "effects", "sleep", "alarm", "showPreferences", "entries"}, new String[] {"0", "1", "1", "1", "1", "1"}, suppressedItems);
				break;
			case R.id.opt_helpMenu:
				subMenu = menu.addSubMenu(item.getEntry());
				subMenu.setIcon(item.getImageResource(iconType));
				addVisibleMenuItems(context, subMenu, new String[] {"fixed", "about", "help", "changelog", "donate"}, new String[] {"0", "1", "1", "1", "1"}, suppressedItems);
				break;
			default:
				// Plain items go into group 0 under their own R.id, so a selected MenuItem carries
				// the same id that getMenuItem and getIdentifierForId use.
				mitem = menu.add(0, item.getMenuId(), order, item.getEntry());
				if(item.isAsAction()){
					// setShowAsAction is called via reflection so this also runs on API levels that lack it
					try { 
						Method mSetShowAsAction = MenuItem.class.getMethod("setShowAsAction", Integer.TYPE); 
						if (mSetShowAsAction != null) { 
							// Asks for action-bar placement when there is space, with the label
							// shown as well.
							mSetShowAsAction.invoke(mitem, MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
						} 
					} catch (Exception e) { 
					} 
					
				}
				// The icon is chosen by iconType; an unrecognised type gives 0.
				mitem.setIcon(item.getImageResource(iconType));
		}
	}

	/**
	 * Returns a new mutable list on each call, since both addVisibleMenuItems overloads remove
	 * entries from it. Its order is the order in which unlisted items are appended.
	 */
	public List<String> getAllAvailableItems(Context context) {
		List<String> availableItems = new ArrayList<String>();
		availableItems.add("navigation");
		availableItems.add("currentTrack");
		availableItems.add("configuration");
		availableItems.add("folderList");
		availableItems.add("trackList");
		availableItems.add("playlist");
		availableItems.add("search");
		availableItems.add("reloadFolders");
		// Effects is offered only when EffectsWrapper reports support for this context; otherwise
		// it is filtered out of every menu, even if a saved list names it.
		if (EffectsWrapper.getInstance().isSupported(context)) {
			availableItems.add("effects");
		}
		availableItems.add("sleep");
		availableItems.add("alarm");
		availableItems.add("delete");
		availableItems.add("send");
		availableItems.add("deleteFileBookmarks");
		availableItems.add("showPreferences");
		availableItems.add("entries");
		availableItems.add("helpMenu");
		availableItems.add("about");
		availableItems.add("help");
		availableItems.add("changelog");
		availableItems.add("donate");
		availableItems.add("exit");
		return availableItems;
	}

	/**
	 * Reverse of getIdForIdentifier; ids outside the 22 known entries give null.
	 */
	public String getIdentifierForId(int id) {
		String identifier = null;
		switch (id) {
			case R.id.opt_navigation:identifier = "navigation";break;
			case R.id.opt_currentTrack:identifier = "currentTrack";break;
			case R.id.opt_configuration:identifier = "configuration";break;
			case R.id.opt_sleep:identifier = "sleep";break;
			case R.id.opt_reloadFolders:identifier = "reloadFolders";break;
			case R.id.opt_search:identifier = "search";break;
			case R.id.opt_playlist:identifier = "playlist";break;
			case R.id.opt_showPreferences:identifier = "showPreferences";break;
			case R.id.opt_exit:identifier = "exit";break;
			case R.id.opt_folderList:identifier = "folderList";break;
			case R.id.opt_trackList:identifier = "trackList";break;
			case R.id.opt_delete:identifier = "delete";break;
			case R.id.opt_send:identifier = "send";break;
			case R.id.opt_deleteFileBookmarks:identifier = "deleteFileBookmarks";break;
			case R.id.opt_alarm:identifier = "alarm";break;
			case R.id.opt_entries:identifier = "entries";break;
			case R.id.opt_effects:identifier = "effects";break;
			case R.id.opt_helpMenu:identifier = "helpMenu";break;
			case R.id.opt_about:identifier = "about";break;
			case R.id.opt_help:identifier = "help";break;
			case R.id.opt_changelog:identifier = "changelog";break;
			case R.id.opt_donate:identifier = "donate";break;
		}
		return identifier;
	}

	/**
	 * Returns true when at least one activity matches an Intent with this action under
	 * MATCH_DEFAULT_ONLY. It is used to choose the donate label.
	 */
	public boolean isIntentAvailable(String action) {
		Log.d("MortPlayer Audio Books", "check for intent "+action);
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Menu number 2 selects the second menu's defaults; any other value, including 0 or 1, falls
	 * back to the main menu.
	 */
	public static String getDefaultEntries(int menu) {
		if (menu == 2) {
			return DEFAULT_MENU_BTN_ENTRIES;
		} else {
			return DEFAULT_MENU_ENTRIES;
		}
	}
	/**
	 * Returns the flag string that matches getDefaultEntries for the same menu number, so the two
	 * split into arrays of equal length.
	 */
	public static String getDefaultActive(int menu) {
		if (menu == 2) {
			return DEFAULT_MENU_BTN_ACTIVE;
		} else {
			return DEFAULT_MENU_ACTIVE;
		}
	}
}
