/*
 * Holds the data for one menu entry built by MenuHelper: its R.id, three alternative icon
 * resources, its label, an optional summary, an action-bar flag and an int state. getImageResource
 * picks one icon using the icon-type constants below, so callers keep a single type and ask for
 * the matching drawable.
 */
package de.belsatix.audiobookplayer;

public class OwnMenuItem {
	private int menuId;
	private int imageResourceMenu;
	private int imageResourceActDark;
	private int imageResourceActLight;
	/**
	 * Icon types accepted by getImageResource; MenuHelper starts with MENU_ICON.
	 */
	public final static int MENU_ICON = 1;
	public final static int ACTION_ICON_DARK = 2;
	public final static int ACTION_ICON_LIGHT = 3;
	private String entry;
	private String summary;
	private boolean asAction;
	/**
	 * Starts at 0 and is only stored and returned here.
	 */
	private int state;

	/**
	 * The summary may be null, and MenuHelper passes null for entries without one. New items are
	 * not actions until setAsAction(true) is called.
	 */
	public OwnMenuItem(int menuId, int imageResourceMenu, int imageResourceActDark,
			int imageResourceActLight, String entry, String summary) {
		super();
		this.menuId = menuId;
		this.imageResourceMenu = imageResourceMenu;
		this.imageResourceActDark = imageResourceActDark;
		this.imageResourceActLight = imageResourceActLight;
		this.entry = entry;
		this.summary = summary;
		this.state = 0;
		this.asAction = false;
	}

	public int getMenuId() {
		return menuId;
	}

	public void setMenuId(int menuId) {
		this.menuId = menuId;
	}

	public int getImageResourceMenu() {
		return imageResourceMenu;
	}

	public void setImageResourceMenu(int imageResourceMenu) {
		this.imageResourceMenu = imageResourceMenu;
	}

	public int getImageResourceActDark() {
		return imageResourceActDark;
	}

	public void setImageResourceActDark(int imageResourceActDark) {
		this.imageResourceActDark = imageResourceActDark;
	}

	public int getImageResourceActLight() {
		return imageResourceActLight;
	}

	public void setImageResourceActLight(int imageResourceActLight) {
		this.imageResourceActLight = imageResourceActLight;
	}

	/**
	 * Maps the type to the matching stored resource. Any other value returns 0, which is not a
	 * valid resource id.
	 */
	public int getImageResource(int iconType ) {
		int resId;
		switch (iconType) {
			case MENU_ICON:resId = getImageResourceMenu();break;
			case ACTION_ICON_DARK:resId = getImageResourceActDark();break;
			case ACTION_ICON_LIGHT:resId = getImageResourceActLight();break;
			default:resId = 0;
		}
		return resId;
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public boolean isAsAction() {
		return asAction;
	}

	public void setAsAction(boolean asAction) {
		this.asAction = asAction;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
