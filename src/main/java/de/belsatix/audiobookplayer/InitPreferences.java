/*
 * Reduced settings screen built on MainPreferences that loads init_preferences with only the
 * main-folder and widget entries and adds no headers. On resume, on API 11 and later,
 * registerListeners replays a change event for each listed key through the shared listener and
 * then registers it for later changes.
 */
package de.belsatix.audiobookplayer;

import android.content.SharedPreferences;
import android.os.Build;

import java.util.List;

public class InitPreferences extends MainPreferences {
    @Override
    public void onBuildHeaders(List target) {
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Below API 11 no listener is registered here.
    	if (Build.VERSION.SDK_INT>=11) {
	    	this.registerListeners(this.onSharedPreferenceListener);
	    	this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this.onSharedPreferenceListener);
		}
    }

    @Override
    public void initialize() {
    	addPreferencesFromResource(R.xml.init_preferences);
    	// mainFolderPref is kept in the inherited field so the shared main-folder click handler
    	// works on this screen too.
    	mainFolderPref = findPreference("main_folder");
    	mainFolderPref.setOnPreferenceClickListener(onMainFolderClickListener);
		findPreference("widget").setOnPreferenceClickListener(new WidgetListener(this));
    }

    @Override
	public void registerListeners(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceListener) {
    	// Calls the listener once per key with the current preferences, in the order listed, so it
    	// acts on values already stored before any change happens; keys missing from this screen
    	// still get their callback.
    	SharedPreferences pref = getSharedPreferences(this);
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "main_folder");
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "updateTimespan");
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "sleepOffset");
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "layout_portrait");
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "layout_landscape");
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "layoutCar_portrait");
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "layoutCar_landscape");
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "theme");
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "trackSortMode");
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "keyguardLayout");
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "keyguardTheme");
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "autoBookmarkRewind");
    	onSharedPreferenceListener.onSharedPreferenceChanged(pref, "seekTimespan");
    	this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(onSharedPreferenceListener);	
	}    
	
	
}
