/*
 * Provides the player's settings screen: it loads one preference XML, shown either as a flat list
 * below API 11 or as headers from API 11 on, and keeps each item's summary in step with the stored
 * value. Below API 11, initialize wires click listeners that open folder selection, the alarm
 * screen, the menu editor, an image picker, colour pickers, info dialogs or the widget settings,
 * and onResume fills the summaries of a fixed key list through registerListeners before
 * subscribing to changes, which onPause undoes. Summaries come from handlePreferenceListener,
 * which maps a stored value back to its display label with findListValue and, for the background
 * type, shows or hides the image and colour entries. Picked images return through onActivityResult
 * by request code and are turned into file paths by getRealPathFromURI. All reads and writes go to
 * the default shared preferences returned by getSharedPreferences.
 */
package de.belsatix.audiobookplayer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;

import de.belsatix.ColorPickerDialog;

import java.lang.reflect.Method;
import java.util.List;

public class MainPreferences extends PreferenceActivity {
	/**
	 * These references are filled by setPreferenceListeners and stay null until it runs or when
	 * the XML lacks the key. Holding them matters because the background_type branch removes items
	 * from their category, after which findPreference can no longer reach them, and
	 * onActivityResult writes summaries through them.
	 */
	public Preference mainFolderPref;
	public Preference setAlarmPref;
	public Preference menuDeviceButtonPref;
	public Preference menuScreenButtonPref;
	public Preference backgroundImagePortrait;
	public Preference backgroundImageLandscape;
	public Preference backgroundColor;
	public Preference notificationTitleColor;
	public Preference notificationMoreTextColor;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle icicle) {
		// Orientation and theme are applied before super.onCreate so the first layout already uses
		// them. The default "system" and any value not matched below end up as
		// SCREEN_ORIENTATION_UNSPECIFIED.
		SharedPreferences prefs = getSharedPreferences(this);
		String orientation = prefs.getString("orientation", "system");
		if (orientation.equals("portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation.equals("landscape")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation.equals("sensor")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (orientation.equals("nosensor")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// sync theme with main screen 
		String currentTheme = prefs.getString("theme", "transbev");				
		// Only the three named themes select the white preference style; the default "transbev"
		// and every other value fall to Theme_Preferences.
		if (currentTheme.equals("white") || currentTheme.equals("transblack") || currentTheme.equals("Android.Light")) //$NON-NLS-1$
			setTheme(R.style.Theme_Preferences_White);
		else
			setTheme(R.style.Theme_Preferences);

		//check for sdk >= 11
		if(Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				// Both calls go through reflection, and any exception is swallowed, which leaves
				// the action bar as the platform set it. Enabling home-as-up makes the bar send
				// android.R.id.home, which onOptionsItemSelected turns into a return to the
				// player.
				try {
					//use reflection (to have compatibility with sdk<11)
					Method method = actionBar.getClass().getMethod("show"); //$NON-NLS-1$
					method.invoke(actionBar);
					method = actionBar.getClass().getMethod("setDisplayHomeAsUpEnabled", boolean.class); //$NON-NLS-1$
					method.invoke(actionBar, true);
				} catch (Exception ex) {
				}        		
			}	        
		}

		// Must follow setTheme and setRequestedOrientation, and initialize must follow it, because
		// addPreferencesFromResource needs the activity already created.
		super.onCreate(icicle);
		initialize();
	}

	@Override
	public void onBuildHeaders(List target) {
		// From API 11 the platform calls this to build the header list from the same XML that
		// initialize loads as a flat list on older versions.
		loadHeadersFromResource(R.xml.main_preferences, target);
	}

	protected void initialize() {
		// Set specified content to this activity
		if(Build.VERSION.SDK_INT < 11)
		{
			// The hierarchy has to exist before setPreferenceListeners runs, since it looks every
			// item up by key; on API 11 and later neither step runs here, so no click listeners
			// are attached by this class.
			addPreferencesFromResource(R.xml.main_preferences);
			setPreferenceListeners(getPreferenceManager());
		}
	}

	/**
	 * Opens the folder chooser with the shared settings and the onFolderSelected callback.
	 * Returning false leaves the click to the preference's default handling as well.
	 */
	Preference.OnPreferenceClickListener onMainFolderClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			MainFolderSelection sel = new MainFolderSelection(MainPreferences.this, MainPreferences.getSharedPreferences(MainPreferences.this), onFolderSelected);
			sel.showMainFolderSelection();
			return false;
		}
	};

	Preference.OnPreferenceClickListener onSetAlarmListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// The alarm settings are a separate activity, so this listener only launches it and
			// stores nothing itself.
			Intent intent = new Intent(MainPreferences.this, AlarmClock.class);
			startActivity(intent);
			return false;
		}
	};

	Preference.OnPreferenceClickListener onSetWidgetListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			PackageManager packageManager = getPackageManager();
			Intent intent = new Intent("de.belsatix.playerwidgets.WidgetPreferences"); //$NON-NLS-1$
			// With MATCH_DEFAULT_ONLY the list is empty when nothing installed answers this
			// action; in that case a store page is opened in a viewer instead of the settings
			// activity.
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() > 0) {
				startActivity(intent);
			} else {
				Uri uri = Uri.parse("https://market.android.com/details?id=de.belsatix.playerwidgets"); //$NON-NLS-1$
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			return false;
		}
	};

	Preference.OnPreferenceClickListener onEditMenuListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(MainPreferences.this, MenuEditList.class);
			// One listener serves both menu entries; the extra tells MenuEditList which menu to
			// edit: 2 for the on-screen button key, 1 for anything else, which here is the device
			// button.
			if (preference.getKey().equals("menuScreenButton")) //$NON-NLS-1$
				intent.putExtra("menuType", 2); //$NON-NLS-1$
			else
				intent.putExtra("menuType", 1); //$NON-NLS-1$
			startActivity(intent);
			return false;
		}
	};

	Preference.OnPreferenceClickListener onBackgroundImageClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*"); //$NON-NLS-1$
			// The request code encodes the target: 1 for the portrait key, 2 for any other key,
			// i.e. landscape. onActivityResult switches on these numbers, so the two must stay in
			// sync.
			startActivityForResult(intent, preference.getKey().equals("background_portrait") ? 1 : 2); //$NON-NLS-1$
			return false;
		}
	};

	Preference.OnPreferenceClickListener onBackgroundColorClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			SharedPreferences pref = getSharedPreferences(MainPreferences.this);
			// The dialog receives the key to report back, the stored colour (0 when unset) and the
			// same 0 as a default. The callback writes the chosen colour under the reported key
			// and commits synchronously, so the main screen reads it on its next load.
			ColorPickerDialog cpd = new ColorPickerDialog(MainPreferences.this, new ColorPickerDialog.OnColorChangedListener() {
				public void colorChanged(String key, int color) {
					SharedPreferences.Editor edit = getSharedPreferences(MainPreferences.this).edit();
					edit.putInt(key, color);
					edit.commit();
				}
			}, "background_color", pref.getInt("background_color", 0), 0); //$NON-NLS-1$ //$NON-NLS-2$
			cpd.show();
			return false;
		}
	};

	Preference.OnPreferenceClickListener onNotificationTitleColorClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			SharedPreferences pref = getSharedPreferences(MainPreferences.this);
			// Same pattern as the background colour, with 0x777777 used both when nothing is
			// stored and as the dialog's default value.
			ColorPickerDialog cpd = new ColorPickerDialog(MainPreferences.this, new ColorPickerDialog.OnColorChangedListener() {
				public void colorChanged(String key, int color) {
					SharedPreferences.Editor edit = getSharedPreferences(MainPreferences.this).edit();
					edit.putInt(key, color);
					edit.commit();
				}
			}, "notificationTitleColor", pref.getInt("notificationTitleColor", 0x777777), 0x777777); //$NON-NLS-1$ //$NON-NLS-2$
			cpd.show();
			return false;
		}
	};

	Preference.OnPreferenceClickListener onNotificationMoreTextColorClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			SharedPreferences pref = getSharedPreferences(MainPreferences.this);
			// Same pattern again, with 0x888888 as the fallback and default, stored under
			// notificationMoreTextColor.
			ColorPickerDialog cpd = new ColorPickerDialog(MainPreferences.this, new ColorPickerDialog.OnColorChangedListener() {
				public void colorChanged(String key, int color) {
					SharedPreferences.Editor edit = getSharedPreferences(MainPreferences.this).edit();
					edit.putInt(key, color);
					edit.commit();
				}
			}, "notificationMoreTextColor", pref.getInt("notificationMoreTextColor", 0x888888), 0x888888); //$NON-NLS-1$ //$NON-NLS-2$
			cpd.show();
			return false;
		}
	};

	public void setPreferenceListeners(PreferenceManager preferenceManager) {
		// Each lookup is null-checked so an XML without that key just skips the listener. The
		// found items are kept in fields for later use by other methods.
		mainFolderPref = preferenceManager.findPreference("main_folder"); //$NON-NLS-1$
		if (mainFolderPref != null)
			mainFolderPref.setOnPreferenceClickListener(onMainFolderClickListener);

		setAlarmPref = preferenceManager.findPreference("setAlarm"); //$NON-NLS-1$
		if (setAlarmPref != null)
			setAlarmPref.setOnPreferenceClickListener(onSetAlarmListener);

		menuDeviceButtonPref = preferenceManager.findPreference("menuDeviceButton"); //$NON-NLS-1$
		if (menuDeviceButtonPref != null)
			menuDeviceButtonPref.setOnPreferenceClickListener(onEditMenuListener);

		menuScreenButtonPref = preferenceManager.findPreference("menuScreenButton"); //$NON-NLS-1$
		if (menuScreenButtonPref != null)
			menuScreenButtonPref.setOnPreferenceClickListener(onEditMenuListener);

		// Both image entries share one listener, which tells them apart by key when choosing the
		// request code.
		backgroundImagePortrait = preferenceManager.findPreference("background_portrait"); //$NON-NLS-1$
		if (backgroundImagePortrait != null)
			backgroundImagePortrait.setOnPreferenceClickListener(onBackgroundImageClickListener);

		backgroundImageLandscape = preferenceManager.findPreference("background_landscape"); //$NON-NLS-1$
		if (backgroundImageLandscape != null)
			backgroundImageLandscape.setOnPreferenceClickListener(onBackgroundImageClickListener);

		backgroundColor = preferenceManager.findPreference("background_color"); //$NON-NLS-1$
		if (backgroundColor != null)
			backgroundColor.setOnPreferenceClickListener(onBackgroundColorClickListener);

		notificationTitleColor = preferenceManager.findPreference("notificationTitleColor"); //$NON-NLS-1$
		if (notificationTitleColor != null)
			notificationTitleColor.setOnPreferenceClickListener(onNotificationTitleColorClickListener);

		notificationMoreTextColor = preferenceManager.findPreference("notificationMoreTextColor"); //$NON-NLS-1$
		if (notificationMoreTextColor != null)
			notificationMoreTextColor.setOnPreferenceClickListener(onNotificationMoreTextColorClickListener);

		// The widget entry is only looked up to attach the listener; no field keeps it.
		Preference widget = preferenceManager.findPreference("widget"); //$NON-NLS-1$
		if (widget != null)
			widget.setOnPreferenceClickListener(onSetWidgetListener);

		// Each help entry gets its own SetInfoListener bound to a title and a message string id;
		// nothing is stored in the settings.
		Preference helpTimeouts = preferenceManager.findPreference("help_timeouts"); //$NON-NLS-1$
		if (helpTimeouts != null)
			helpTimeouts.setOnPreferenceClickListener(new SetInfoListener(this, R.string.pref_helpTimeouts, R.string.pref_helpTimeoutsInfo));

		Preference helpHeadsetPlay = preferenceManager.findPreference("help_headsetVsPlay"); //$NON-NLS-1$
		if (helpHeadsetPlay != null)
			helpHeadsetPlay.setOnPreferenceClickListener(new SetInfoListener(this, R.string.help_headsetVsPlay, R.string.help_headsetVsPlayInfo));
	}

	public SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Keys without an item in the current hierarchy are ignored, including the background
			// image entries while the background type keeps them hidden.
			Preference pref = findPreference(key);
			if (pref != null)
				handlePreferenceListener(sharedPreferences, getPreferenceManager(), key, pref);
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Set up a listener for preference changes
		if(Build.VERSION.SDK_INT < 11)
		{
			// The listener is called once per known key first, so summaries show current values on
			// every resume; only then is it registered for later changes. Both steps run below API
			// 11 only, where getPreferenceScreen returns the screen built in initialize.
			registerListeners(onSharedPreferenceListener);
			getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(onSharedPreferenceListener);
		}
	}

	public void registerListeners(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceListener) {
		SharedPreferences pref = getSharedPreferences(this);
		// The listener is invoked directly with the settings object, exactly as a real change
		// would invoke it, so each key here receives the summary that handlePreferenceListener
		// builds for it. A key left out of this list shows its XML summary until it is changed.
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "main_folder"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "playlistEncoding"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "tagEncodingID3v1"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "tagEncodingID3v2"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "updateTimespan"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "startVolume"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "sleepOffset"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "wakelock"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "swipeLeftRightAction"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "swipeUpDownAction"); //$NON-NLS-1$
		// background_type runs before the two image keys: when it removes those items, their calls
		// just below find no preference and are skipped.
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "background_type"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "background_portrait"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "background_landscape"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "orientation"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "layout_portrait"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "layout_landscape"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "layoutCar_portrait"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "layoutCar_landscape"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "layoutDesk_portrait"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "layoutDesk_landscape"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "theme"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "cover"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "buttonImages"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "menuStyle_portrait"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "menuStyle_landscape"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "listsMenuLongClick"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "trackSortMode"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "folderMenuShortAction"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "trackMenuShortAction"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "keyguardOrientation"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "keyguardLayout"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "keyguardTheme"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "keyguardButtonImages"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "pauseTimeout"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "serviceTimeout"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "headsetMultiPressTimeout"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "headsetLongPressTimeout"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "headsetPlay"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "headsetPlay2x"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "headsetPlay3x"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "headsetPlay4x"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "headsetPlay5x"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "headsetPlayLong"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "headsetNext"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "headsetNextLong"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "headsetPrev"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "headsetPrevLong"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "alarmSnoozeTime"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "alarmVolume"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "alarmOrientation"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "alarmTheme"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "alarmButtonImages"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "autoBookmarkDifference"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "autoBookmarkRewind"); //$NON-NLS-1$
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "seekTimespan"); //$NON-NLS-1$
	}

	/**
	 * Unregistration mirrors onResume and likewise applies only below API 11.
	 */
	@Override
	public void onPause() {
		// Unregister the preference change listener
		if(Build.VERSION.SDK_INT < 11)
			getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceListener);
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 carries a folder from the selection flow, whose result id is 0; 1 and 2 are
		// the portrait and landscape image pickers. A null intent, for example after a cancel,
		// changes nothing.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (data != null) {
				SharedPreferences.Editor edit = getSharedPreferences(this).edit();
				// The folder path is read from the "selFolder" extra; the summary here is the bare
				// path, while handlePreferenceListener adds a label in front of it.
				String folder = data.getExtras().getString("selFolder"); //$NON-NLS-1$
				edit.putString("main_folder", folder); //$NON-NLS-1$
				edit.commit();
				mainFolderPref.setSummary(folder);
			}
			break;
		case 1:
			if (data != null) {
				SharedPreferences.Editor edit = getSharedPreferences(this).edit();
				// The path can be null when the URI cannot be resolved; putString with null
				// removes the key, and the summary is then cleared.
				String imagePath = getRealPathFromURI(data.getData());
				edit.putString("background_portrait", imagePath); //$NON-NLS-1$
				edit.commit();
				backgroundImagePortrait.setSummary(imagePath);
			}
			break;
		case 2:
			if (data != null) {
				SharedPreferences.Editor edit = getSharedPreferences(this).edit();
				String imagePath = getRealPathFromURI(data.getData());
				edit.putString("background_landscape", imagePath); //$NON-NLS-1$
				edit.commit();
				backgroundImageLandscape.setSummary(imagePath);
			}
			break;
		}
	}

	/**
	 * Returns null for a null URI, a URI without a scheme, or any scheme other than "file" or
	 * "content". A file URI yields its path directly. A content URI yields the MediaStore DATA
	 * column of the first row, or null when there is none.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String result = null;
		if (contentUri == null || contentUri.getScheme() == null) {
			result = null;
		} else if (contentUri.getScheme().equals("file")) { //$NON-NLS-1$
			result = contentUri.getPath();
		} else if (contentUri.getScheme().equals("content")) { //$NON-NLS-1$
			String[] proj = { MediaStore.Images.Media.DATA };
			// managedQuery lets the activity manage the cursor's lifecycle, so it is not closed
			// here.
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
			// A provider without the column or without rows gives no path.
			if (cursor != null) {
				int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				// Example: a provider without the DATA column returns index -1 and an empty result
				// returns false from moveToFirst; either way result stays null.
				if (column_index != -1 && cursor.moveToFirst()) {
					result = cursor.getString(column_index);
				}
			}
		}
		return result;
	}

	/**
	 * The callback does nothing on selection; getResultId returns 0, the same request code that
	 * onActivityResult handles for a chosen folder.
	 */
	MainFolderSelection.OnFolderSelected onFolderSelected = new MainFolderSelection.OnFolderSelected() {
		public void onFolderSelected() {
		}

		public int getResultId() {
			return 0;
		}
	};

	// update the summary of a preference to show its current value
	public void handlePreferenceListener(final SharedPreferences sharedPreferences, PreferenceManager preferenceManager, String key, Preference pref) {
		// Unset gives the "none" text; otherwise the label text, a space and the path, e.g. label
		// text + " " + "/sdcard/Books".
		if (key.equals("main_folder")) { //$NON-NLS-1$
			new MainFolderSelection(this, getSharedPreferences(this), onFolderSelected);
			String current = sharedPreferences.getString(key, null);
			if (current == null)
				pref.setSummary(getString(R.string.pref_mainFolderNone));
			else
				pref.setSummary(getString(R.string.pref_mainFolderSum) + " " + current); //$NON-NLS-1$
		} else if (key.equals("playlistEncoding") || key.equals("tagEncodingID3v1")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Both keys share one label/value pair of arrays. The default "" shows an empty
			// summary unless some value in the charsets array equals "".
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.charsetNames);
			CharSequence[] values = res.getTextArray(R.array.charsets);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("tagEncodingID3v2")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.charsetNamesIDV2);
			CharSequence[] values = res.getTextArray(R.array.charsetsIDV2);
			// ID3v2 uses its own smaller array pair and falls back to ISO-8859-1 when nothing is
			// stored.
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "ISO-8859-1")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("updateTimespan")) { //$NON-NLS-1$
			// Unset counts as "86400". "0" shows the every-start text and skips the lookup
			// entirely.
			String current = sharedPreferences.getString(key, "86400"); //$NON-NLS-1$
			if (current.equals("0")) //$NON-NLS-1$
				pref.setSummary(R.string.pref_updateTimespanSumEveryStart);
			else {
				Resources res = getResources();
				CharSequence[] strings = res.getTextArray(R.array.updateTimespans);
				CharSequence[] values = res.getTextArray(R.array.updateTimespanValues);
				CharSequence currVal = findListValue(strings, values, current);
				// A value starting with "-" shows its list label alone; any other value is placed
				// into the template's "???" placeholder, e.g. label "1 day" yields the template
				// with "???" replaced by "1 day".
				if (!current.startsWith("-")) //$NON-NLS-1$
					currVal = getString(R.string.pref_updateTimespanSum).replace("???", currVal); //$NON-NLS-1$
				pref.setSummary(currVal);
			}
		} else if (key.equals("sleepOffset")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.sleepOffsets);
			CharSequence[] values = res.getTextArray(R.array.sleepOffsetValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "15")); //$NON-NLS-1$
			// The sleep offset label is followed by a space and a fixed suffix string, so an empty
			// lookup still shows the suffix.
			currVal += " " + res.getText(R.string.pref_sleepOffsetSum); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("wakelock")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.wakelocks);
			CharSequence[] values = res.getTextArray(R.array.wakelockValues);
			// Wakelock and both swipe keys use plain label lookups; the two swipe keys share the
			// swipeLeftRight arrays.
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "15")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("swipeLeftRightAction")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.swipeLeftRight);
			CharSequence[] values = res.getTextArray(R.array.swipeLeftRightValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "15")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("swipeUpDownAction")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.swipeLeftRight);
			CharSequence[] values = res.getTextArray(R.array.swipeLeftRightValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "15")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("background_type")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.backgroundTypes);
			CharSequence[] values = res.getTextArray(R.array.backgroundTypeValues);
			String selVal = sharedPreferences.getString(key, "none"); //$NON-NLS-1$
			CharSequence currVal = findListValue(strings, values, selVal);
			pref.setSummary(currVal);
			// "image" shows both image entries and "color" the colour entry; any other value,
			// including the default "none", removes all three from the catDisplay category.
			// Nothing happens when the category is missing.
			PreferenceCategory category = (PreferenceCategory)preferenceManager.findPreference("catDisplay"); //$NON-NLS-1$
			if (category != null) {
				// addPreference needs the fields set by setPreferenceListeners; without them the
				// removed items could not be brought back.
				if (selVal.equals("image")) { //$NON-NLS-1$
					category.addPreference(backgroundImagePortrait);
					category.addPreference(backgroundImageLandscape);
				} else {
					category.removePreference(backgroundImagePortrait);
					category.removePreference(backgroundImageLandscape);
				}
				if (selVal.equals("color")) { //$NON-NLS-1$
					category.addPreference(backgroundColor);
				} else {
					category.removePreference(backgroundColor);
				}
			}
		} else if (key.equals("orientation") || key.equals("keyguardOrientation") || key.equals("alarmOrientation")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.orientationNames);
			CharSequence[] values = res.getTextArray(R.array.orientation);
			// Main, lock-screen and alarm orientation share one list and the same "system" default
			// that onCreate uses.
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "system")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("background_portrait") || key.equals("background_landscape")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (pref != null) {
				// The image entries show the stored path as is, or no summary when unset.
				CharSequence currVal = sharedPreferences.getString(key, null);
				pref.setSummary(currVal);
			}
		} else if (key.equals("layout_portrait") || key.equals("layout_landscape")) { //$NON-NLS-1$ //$NON-NLS-2$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.layoutNames);
			CharSequence[] values = res.getTextArray(R.array.layouts);
			// Main layouts and dock layouts (car and desk) use separate lists, both defaulting to
			// "default".
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "default")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("layoutCar_portrait") || key.equals("layoutCar_landscape") //$NON-NLS-1$ //$NON-NLS-2$
				|| key.equals("layoutDesk_portrait") || key.equals("layoutDesk_landscape")) { //$NON-NLS-1$ //$NON-NLS-2$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.layoutNamesDock);
			CharSequence[] values = res.getTextArray(R.array.layoutsDock);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "default")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("keyguardLayout")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.keyguardLayoutNames);
			CharSequence[] values = res.getTextArray(R.array.keyguardLayouts);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "drawer")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("theme") || key.equals("keyguardTheme") || key.equals("alarmTheme")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.themeNames);
			CharSequence[] values = res.getTextArray(R.array.themes);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "default")); //$NON-NLS-1$
			// Only the main theme gets the extra note appended; the keyguard and alarm themes show
			// the plain label.
			if (key.equals("theme")) //$NON-NLS-1$
				currVal += " " + getString(R.string.pref_themeSum); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("buttonImages") || key.equals("keyguardButtonImages") || key.equals("alarmButtonImages")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.buttonImagesNames);
			CharSequence[] values = res.getTextArray(R.array.buttonImages);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "white")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("cover")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.covers);
			CharSequence[] values = res.getTextArray(R.array.coverValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "questionmark")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.startsWith("menuStyle")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.menuStyles);
			CharSequence[] values = res.getTextArray(R.array.menuStyleValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "gallery")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("trackSortMode")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.sortModeSums);
			CharSequence[] values = res.getTextArray(R.array.sortModeValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "0")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("trackMenuShortAction")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.trackListClick);
			CharSequence[] values = res.getTextArray(R.array.trackListClickValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "0")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("folderMenuShortAction")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.folderListClick);
			CharSequence[] values = res.getTextArray(R.array.folderListClickValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "0")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("pauseTimeout") || key.equals("serviceTimeout")) { //$NON-NLS-1$ //$NON-NLS-2$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.pauseTimeouts);
			CharSequence[] values = res.getTextArray(R.array.pauseTimeoutValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "60")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("headsetMultiPressTimeout")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.headsetTimeouts);
			CharSequence[] values = res.getTextArray(R.array.headsetTimeoutValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "600")); //$NON-NLS-1$
			// The resource string acts as a format template that receives the label, e.g. a label
			// "600 ms" is substituted where the template's specifier sits.
			currVal = String.format(getString(R.string.pref_headsetMultiPressTimeoutSum), currVal);
			pref.setSummary(currVal);
		} else if (key.equals("headsetLongPressTimeout")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.headsetTimeouts);
			CharSequence[] values = res.getTextArray(R.array.headsetTimeoutValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "1000")); //$NON-NLS-1$
			currVal = String.format(getString(R.string.pref_headsetLongPressTimeoutSum), currVal);
			pref.setSummary(currVal);
		} else if ((key.startsWith("headsetPlay") || key.startsWith("headsetNext") || key.startsWith("headsetPrev")) && !key.endsWith("Multi")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.headsetActions);
			CharSequence[] values = res.getTextArray(R.array.headsetActionValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "play")); //$NON-NLS-1$
			// Only the long press on the play key gets an extra explanatory suffix.
			if (key.equals("headsetPlayLong")) //$NON-NLS-1$
				currVal += " " + getString(R.string.pref_headsetPlayLongSum); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("alarmSnoozeTime")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.snoozeTimes);
			CharSequence[] values = res.getTextArray(R.array.snoozeTimeValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "300")); //$NON-NLS-1$
			pref.setSummary(currVal);
		} else if (key.equals("alarmVolume") || key.equals("startVolume")) { //$NON-NLS-1$ //$NON-NLS-2$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.volumes);
			CharSequence[] values = res.getTextArray(R.array.volumeValues);
			// Both volume keys default to "-1". On SDK 14 and later a label like "50%" becomes
			// "50%%"; below 14 it is shown unchanged.
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "-1")); //$NON-NLS-1$
			// escape percent signs in the summary on SDK 14+
			if (Build.VERSION.SDK_INT >= 14)
				currVal = currVal.toString().replace("%", "%%"); //$NON-NLS-1$ //$NON-NLS-2$
			pref.setSummary(currVal);
		} else if (key.equals("autoBookmarkDifference")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.autoBookmarkTimespans);
			CharSequence[] values = res.getTextArray(R.array.autoBookmarkTimespanValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "0")); //$NON-NLS-1$
			// The three timespan keys share one list, each putting the label into its own
			// template's "???" placeholder; an unknown value leaves the placeholder replaced by an
			// empty string.
			String summary = getString(R.string.pref_autoBookmarkDifferenceSum).replace("???", currVal); //$NON-NLS-1$
			pref.setSummary(summary);
		} else if (key.equals("autoBookmarkRewind")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.autoBookmarkTimespans);
			CharSequence[] values = res.getTextArray(R.array.autoBookmarkTimespanValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "0")); //$NON-NLS-1$
			String summary = getString(R.string.pref_autoBookmarkRewindSum).replace("???", currVal); //$NON-NLS-1$
			pref.setSummary(summary);
		} else if (key.equals("seekTimespan")) { //$NON-NLS-1$
			Resources res = getResources();
			CharSequence[] strings = res.getTextArray(R.array.autoBookmarkTimespans);
			CharSequence[] values = res.getTextArray(R.array.autoBookmarkTimespanValues);
			CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "0")); //$NON-NLS-1$
			String summary = getString(R.string.pref_seekTimespanSum).replace("???", currVal); //$NON-NLS-1$
			pref.setSummary(summary);
		}
	}

	/**
	 * Maps a stored value to its display label by position: values[i] matching current returns
	 * strings[i]. Example: strings {"A","B"}, values {"a","b"}, current "b" gives "B", current "c"
	 * gives "". The first match wins, and values must have at least as many entries as strings.
	 */
	private CharSequence findListValue(CharSequence[] strings, CharSequence[] values, String current) {
		CharSequence value = ""; //$NON-NLS-1$
		for (int i = 0; i < strings.length; i++) {
			if (values[i].equals(current)) {
				value = strings[i];
				break;
			}
		}
		return value;
	}

	/**
	 * Every read and write in this class goes through here, so all listeners and pickers share the
	 * app's default preference file.
	 */
	public final static SharedPreferences getSharedPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP brings back an existing player activity in this task and finishes the
			// screens above it, instead of stacking a new player on top of settings.
			Intent intent = new Intent(this, MainPlayer.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	// open an alert dialog to show info text
	public static class SetInfoListener implements Preference.OnPreferenceClickListener {
		/**
		 * title and text are string resource ids passed straight to the dialog builder.
		 */
		protected Context context;
		protected int title;
		protected int text;
		
		public SetInfoListener(Context context, int title, int text) {
			this.context = context;
			this.title = title;
			this.text = text;
		}

		public boolean onPreferenceClick(Preference preference) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
			// The OK button needs no action: pressing it closes the dialog, and setCancelable lets
			// Back close it too.
			dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dlgBuilder.setTitle(title);
			dlgBuilder.setMessage(text);
			dlgBuilder.setCancelable(true);
			AlertDialog dlg = dlgBuilder.create();
			dlg.show();
			// Returns false, like the other listeners, so the click is not marked as consumed.
			return false;
		}
	}
	
	// start or link to widget
	public static class WidgetListener implements Preference.OnPreferenceClickListener {
        /**
         * Holds the context used to query the package manager and start activities, since this
         * static class has no activity of its own.
         */
        protected Context context;
        
        public WidgetListener(Context context) {
        	this.context = context;
        }
        
        public boolean onPreferenceClick(Preference preference) {
            // Builds an explicit launcher intent for the widget settings component; the flags
            // start it in its own task or reuse an existing one.
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.setComponent(new ComponentName("de.belsatix.playerwidgets", "de.belsatix.playerwidgets.WidgetPreferences")); //$NON-NLS-1$ //$NON-NLS-2$
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            // An empty query result means the component is not installed, so a store page is
            // opened instead, as in onSetWidgetListener.
            if (list.size() > 0) {
                context.startActivity(i);
            } else {
                Uri uri = Uri.parse("https://market.android.com/details?id=de.belsatix.playerwidgets"); //$NON-NLS-1$
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            return false;
        }
	}
}
