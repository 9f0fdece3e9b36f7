/*
 * Builds the help screen from help_preferences and attaches a click listener to each topic entry.
 * Most entries get a SetInfoListener that opens an OK dialog built from a title and a text string
 * resource; the quick-help entry instead starts QuickHelp at its first page. Nothing is stored
 * between clicks; each click builds a fresh dialog.
 */
package de.belsatix.audiobookplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class HelpPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.help_preferences);
		// Each key must exist in help_preferences, since findPreference returns null for an
		// unknown key and setting the listener would then throw.
		findPreference("help_about").setOnPreferenceClickListener(new SetInfoListener(R.string.about, R.string.helpText));
		findPreference("help_changelog").setOnPreferenceClickListener(new SetInfoListener(R.string.changelog, R.string.changelogText));
		findPreference("help_quickHelp").setOnPreferenceClickListener(new QuickHelpListener());
		
		findPreference("help_gen_stopPause").setOnPreferenceClickListener(new SetInfoListener(R.string.help_gen_stopPauseTitle, R.string.help_gen_stopPause));
		findPreference("help_gen_lockscreen").setOnPreferenceClickListener(new SetInfoListener(R.string.help_gen_lockscreenTitle, R.string.help_gen_lockscreen));
		findPreference("help_gen_modes").setOnPreferenceClickListener(new SetInfoListener(R.string.help_gen_modesTitle, R.string.help_gen_modes));
		findPreference("help_gen_playModes").setOnPreferenceClickListener(new SetInfoListener(R.string.help_gen_playModesTitle, R.string.help_gen_playModes));

		findPreference("help_gen_openFolder").setOnPreferenceClickListener(new SetInfoListener(R.string.help_gen_openFolderTitle, R.string.help_gen_openFolder));
		findPreference("help_gen_folderSelection").setOnPreferenceClickListener(new SetInfoListener(R.string.help_gen_folderSelectionTitle, R.string.help_gen_folderSelection));
		findPreference("help_gen_openTrack").setOnPreferenceClickListener(new SetInfoListener(R.string.help_gen_openTrackTitle, R.string.help_gen_openTrack));
		findPreference("help_gen_playlistEdit").setOnPreferenceClickListener(new SetInfoListener(R.string.help_gen_playlistEditTitle, R.string.help_gen_playlistEdit));
		findPreference("help_gen_menus").setOnPreferenceClickListener(new SetInfoListener(R.string.help_gen_menusTitle, R.string.help_gen_menus));

		findPreference("help_faq_covers").setOnPreferenceClickListener(new SetInfoListener(R.string.help_faq_coversTitle, R.string.help_faq_covers));
		findPreference("help_faq_notification").setOnPreferenceClickListener(new SetInfoListener(R.string.help_faq_notificationTitle, R.string.help_faq_notification));
		findPreference("help_faq_fileFormats").setOnPreferenceClickListener(new SetInfoListener(R.string.help_faq_fileFormatsTitle, R.string.help_faq_fileFormats));
		findPreference("help_faq_equalizer").setOnPreferenceClickListener(new SetInfoListener(R.string.help_faq_equalizerTitle, R.string.help_faq_equalizer));
		findPreference("help_faq_performance").setOnPreferenceClickListener(new SetInfoListener(R.string.help_faq_performanceTitle, R.string.help_faq_performance));
		findPreference("help_faq_gapless").setOnPreferenceClickListener(new SetInfoListener(R.string.help_faq_gaplessTitle, R.string.help_faq_gapless));
		findPreference("help_faq_alternatives").setOnPreferenceClickListener(new SetInfoListener(R.string.help_faq_alternativesTitle, R.string.help_faq_alternatives));
		findPreference("help_faq_running").setOnPreferenceClickListener(new SetInfoListener(R.string.help_faq_runningTitle, R.string.help_faq_running));
		findPreference("help_faq_sleeptimer").setOnPreferenceClickListener(new SetInfoListener(R.string.help_faq_sleeptimerTitle, R.string.help_faq_sleeptimer));
		findPreference("help_faq_onePlaylist").setOnPreferenceClickListener(new SetInfoListener(R.string.help_faq_onePlaylistTitle, R.string.help_faq_onePlaylist));


	}
	
	/**
	 * Gives callers the default shared preferences for the given context.
	 */
	public static final SharedPreferences getSharedPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * Holds a title and a text string resource id, captured at construction and read on every
	 * click.
	 */
	public class SetInfoListener implements Preference.OnPreferenceClickListener {
		protected int title;
		protected int text;
		
		public SetInfoListener(int title, int text) {
			this.title = title;
			this.text = text;
		}
		
		public boolean onPreferenceClick(Preference preference) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(HelpPreferences.this);
			// The OK handler is empty; pressing it just closes the dialog.
			dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {} } );
			// For the app_name title the version name is appended, cut at its first '-', so
			// "2.1-beta" becomes "2.1"; if the package cannot be found the bare app name is used.
			if (this.title==R.string.app_name) {
				try {
					String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; 
					if (version.indexOf('-')>-1) version = version.substring(0,version.indexOf('-'));
					dlgBuilder.setTitle(getString(R.string.app_name) + " " + version);
				} catch (PackageManager.NameNotFoundException e) {
					dlgBuilder.setTitle(getString(R.string.app_name));
				}
			} else dlgBuilder.setTitle(title);
			dlgBuilder.setMessage(text);
			dlgBuilder.setCancelable(true);
			AlertDialog dlg = dlgBuilder.create();
			dlg.show();
			// Returning false leaves the click unconsumed, so the preference's default handling
			// still runs.
			return false;
		}
		
	}
	
	public class QuickHelpListener implements Preference.OnPreferenceClickListener {
		
		public QuickHelpListener() {}
		
		public boolean onPreferenceClick(Preference preference) {
			QuickHelp qh = new QuickHelp(HelpPreferences.this);
			// Page 0 starts the quick help at its beginning.
			qh.showQuickHelp(0);
			return false;
		}
		
	}
	
}
