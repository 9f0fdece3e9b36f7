/*
 * Shows one section of the settings screen, chosen by the "section" argument, and passes
 * preference changes on to the hosting MainPreferences activity. onCreate loads the matching XML
 * resource and then hands the preference manager and the change listener to the activity. onStart
 * and onStop register and unregister that same listener with the fragment's shared preferences.
 * The fragment must be hosted by a MainPreferences activity, because both onCreate and the
 * listener cast getActivity() to it.
 */
package de.belsatix.audiobookplayer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class MainPreferenceFragment extends PreferenceFragment {

    /**
     * The listener looks the changed key up in this fragment's own hierarchy. Keys of preferences
     * that are not shown in this section make findPreference return null and are ignored, so the
     * activity only handles preferences present here.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        	Preference pref;
        	pref = findPreference(key);
        	if (pref != null) {
        		((MainPreferences) getActivity()).handlePreferenceListener(sharedPreferences, getPreferenceManager(), key, pref);
        	}
		}
    	
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        String prefSection = (String) getArguments().get("section");
        // equals is called on the argument value, so a missing "section" argument throws here. A
        // section name that matches no branch loads no resource and leaves the screen empty.
        if (prefSection.equals("reading"))
        		addPreferencesFromResource(R.xml.main_preferences_reading);
        else if (prefSection.equals("init"))
        		addPreferencesFromResource(R.xml.main_preferences_init);
        else if (prefSection.equals("display"))
    		addPreferencesFromResource(R.xml.main_preferences_display);
        else if (prefSection.equals("menu"))
    		addPreferencesFromResource(R.xml.main_preferences_menu);
        else if (prefSection.equals("audiobook"))
    		addPreferencesFromResource(R.xml.main_preferences_audiobook);
        else if (prefSection.equals("swipe"))
    		addPreferencesFromResource(R.xml.main_preferences_swipe);
        else if (prefSection.equals("lists"))
    		addPreferencesFromResource(R.xml.main_preferences_lists);
        else if (prefSection.equals("playback"))
    		addPreferencesFromResource(R.xml.main_preferences_playback);
        else if (prefSection.equals("energy"))
    		addPreferencesFromResource(R.xml.main_preferences_energy);
        else if (prefSection.equals("keyguard"))
    		addPreferencesFromResource(R.xml.main_preferences_keyguard);
        else if (prefSection.equals("alarm"))
    		addPreferencesFromResource(R.xml.main_preferences_alarm);
        else if (prefSection.equals("headset"))
    		addPreferencesFromResource(R.xml.main_preferences_headset);
        else if (prefSection.equals("dock"))
    		addPreferencesFromResource(R.xml.main_preferences_dock);
        else if (prefSection.equals("notification"))
    		addPreferencesFromResource(R.xml.main_preferences_notification);
        else if (prefSection.equals("widget"))
    		addPreferencesFromResource(R.xml.main_preferences_widget);
		
        // These calls come after addPreferencesFromResource, so the preference manager already
        // holds this section's preferences when the activity attaches its listeners.
        MainPreferences prefActivity = (MainPreferences) getActivity();
        prefActivity.setPreferenceListeners(getPreferenceManager());
		prefActivity.registerListeners(onSharedPreferenceListener);
	}
    
    @Override
    public void onStart() {
        super.onStart();
        // Register the listener for preference changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(onSharedPreferenceListener);        
    }

    @Override
    public void onStop() {
        // Unregister the listener for preference changes
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(onSharedPreferenceListener);        
        // Unregistering mirrors the registration in onStart, so the listener does not stay
        // attached to the shared preferences after the fragment stops.
        super.onStop();
    }
}
