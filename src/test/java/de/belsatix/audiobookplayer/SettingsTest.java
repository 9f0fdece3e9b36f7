package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.belsatix.ColorPickerDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Starts the player as AppRunner.startPlayer does, keeping its controller for the way back. */
	static ActivityController<MainPlayer> startPlayer(AppRunner runner) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(runner.app, MainPlayer.class);
		ActivityController<MainPlayer> controller = Robolectric.buildActivity(MainPlayer.class, launcher).setup();
		runner.waitUntil(runner::isScanDone, 20000);
		return controller;
	}

	/** The settings menu item of the player, then the header list it starts. */
	static MainPreferences openSettings(ActivityController<MainPlayer> player) {
		shadowOf(player.get()).clickMenuItem(R.id.opt_showPreferences);
		Intent intent = shadowOf(player.get()).getNextStartedActivity();
		assertEquals(MainPreferences.class.getName(), intent.getComponent().getClassName());
		player.pause().stop();
		return Robolectric.buildActivity(MainPreferences.class, intent).setup().get();
	}

	/** Goes back to the header list and taps the header of a section, which shows it in place. */
	static PreferenceFragment openSection(MainPreferences headers, String section) {
		if (!headers.getFragmentManager().getFragments().isEmpty()) {
			headers.onBackPressed();
		}
		ListView list = headers.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) list.getAdapter().getItem(i);
			if (section.equals(header.fragmentArguments.getString("section"))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
			}
		}
		throw new AssertionError("no header " + section);
	}

	/** Taps the row of a preference in the section's list. */
	static Preference tap(PreferenceFragment fragment, String key) {
		Preference pref = fragment.findPreference(key);
		PreferenceScreen screen = fragment.getPreferenceScreen();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == pref) {
				list.performItemClick(screen.getRootAdapter().getView(i, null, list), i, i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return pref;
			}
		}
		throw new AssertionError("not shown: " + key);
	}

	/** Taps a list setting and picks the entry with the given value in its dialog. */
	static ListPreference choose(PreferenceFragment fragment, String key, String value) {
		ListPreference pref = (ListPreference) tap(fragment, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(pref.findIndexOfValue(value));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return pref;
	}

	static String summary(PreferenceFragment fragment, String key) {
		return String.valueOf(fragment.findPreference(key).getSummary());
	}

	static int imageOf(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void settingsShowTheirValuesAndTakeEffectOnReturn() throws Exception {
		File books = tmp.newFolder("books");
		TestAudio.mp3(new File(books, "Moby Dick/01.mp3"), "Loomings", "Herman Melville", "Moby Dick", 60);
		AppRunner runner = new AppRunner().withBooks(books);
		ActivityController<MainPlayer> player = startPlayer(runner);
		MainPreferences headers = openSettings(player);
		assertEquals(15, headers.getListView().getAdapter().getCount());

		PreferenceFragment display = openSection(headers, "display");
		assertTrue(summary(display, "theme"), summary(display, "theme").startsWith("Transparent beveled"));
		assertTrue(summary(display, "theme"), choose(display, "theme", "white").getSummary().toString().startsWith("White"));
		assertEquals("Black", choose(display, "buttonImages", "black").getSummary());
		PreferenceFragment audiobook = openSection(headers, "audiobook");
		choose(audiobook, "seekTimespan", "30");
		assertEquals("30", MainPreferences.getSharedPreferences(runner.app).getString("seekTimespan", null));

		player.restart();
		shadowOf(player.get()).receiveResult(new Intent(player.get(), MainPreferences.class), Activity.RESULT_CANCELED, null);
		player.resume();
		runner.waitUntil(() -> player.get().findViewById(R.id.ffwd).isEnabled(), 5000);
		MainPlayer screen = player.get();
		assertEquals(R.style.Theme_White, screen.getThemeResId());
		assertEquals(R.drawable.ffwd_inv, imageOf((ImageButton) screen.findViewById(R.id.ffwd)));
		screen.findViewById(R.id.ffwd).performClick();
		runner.pump();
		assertEquals(30000, runner.playback.getCurrentPosition());
	}
}
