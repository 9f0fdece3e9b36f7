/*
 * Drives MainPlayer in Robolectric through the dialogs the app shows at start and from its menus:
 * quick help on a first start, the changelog after a version change, the donate offer, the crash
 * report offer on the start after a crash, and every help entry. Each test builds an AppRunner
 * over a temporary folder holding one tagged MP3 (withBook), starts the player through
 * SettingsTest.startPlayer and reads the newest dialog from ShadowAlertDialog. Tests that are not
 * about quick help set quickHelpShown first, so the start skips it. After each button click the
 * main looper is idled, so the click's effect is in place before the next assertion.
 */
package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.belsatix.audiobookplayer.playback.PlaybackService;

@RunWith(RobolectricTestRunner.class)
public class StartDialogsTest {
	/**
	 * A fresh folder for each test, removed afterwards, so books and files written by one test
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by withBook; prefs(), string() and stringId() all read runner.app, so withBook must run
	 * before any of them.
	 */
	AppRunner runner;

	/**
	 * One book folder with a single track of about 5 seconds, tagged with title, artist and album.
	 */
	AppRunner withBook() throws Exception {
		File books = tmp.newFolder("books");
		TestAudio.mp3(new File(books, "Moby Dick/01.mp3"), "Loomings", "Herman Melville", "Moby Dick", 5);
		runner = new AppRunner().withBooks(books);
		return runner;
	}

	SharedPreferences prefs() {
		return MainPreferences.getSharedPreferences(runner.app);
	}

	String string(int id) {
		return runner.app.getString(id);
	}

	/**
	 * Robolectric keeps the last AlertDialog created even after it is dismissed, which is why
	 * tests use isShowing or assertSame to show that no new dialog appeared.
	 */
	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling runs whatever the click posted to the main looper, such as the next quick help page
	 * or a started activity.
	 */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a DialogHelper dialog: title and the info text of its view. */
	static String helperText(AlertDialog dialog) {
		// Title and the R.id.textView text joined by ": ", the same shape the quick help
		// assertions build from string ids.
		return shadowOf(dialog).getTitle() + ": " + ((TextView) dialog.findViewById(R.id.textView)).getText();
	}

	@Test
	public void firstStartShowsQuickHelpPageByPage() throws Exception {
		SettingsTest.startPlayer(withBook()).get();
		assertTrue(prefs().getBoolean("quickHelpShown", false));
		for (int page = 0; page < QuickHelp.quickHelpData.length; page++) {
			AlertDialog dialog = latest();
			assertEquals(string(QuickHelp.quickHelpData[page][2]) + ": " + string(QuickHelp.quickHelpData[page][0]), helperText(dialog));
			boolean last = page == QuickHelp.quickHelpData.length - 1;
			assertEquals(string(last ? R.string.wizFinish : R.string.wizNext), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
			click(dialog, AlertDialog.BUTTON_POSITIVE);
		}
		assertFalse(latest().isShowing());

		// the next start shows no quick help, and a first install records its version only
		SettingsTest.startPlayer(runner).get();
		assertFalse(latest().isShowing());
		assertEquals(20004, prefs().getInt("lastUpdateInfo", 0));
	}

	@Test
	public void updateShowsChangelogOnce() throws Exception {
		withBook();
		prefs().edit().putInt("lastUpdateInfo", 20004).putBoolean("quickHelpShown", true).commit();
		// the installed app is now a newer version
		shadowOf(runner.app.getPackageManager()).getInternalMutablePackageInfo(runner.app.getPackageName()).versionCode = 20005;
		SettingsTest.startPlayer(runner).get();
		AlertDialog changelog = latest();
		assertEquals(string(R.string.changelogText), shadowOf(changelog).getMessage());
		assertEquals(20005, prefs().getInt("lastUpdateInfo", 0));
		click(changelog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(HelpPreferences.class.getName(), shadowOf(runner.app).getNextStartedActivity().getComponent().getClassName());

		SettingsTest.startPlayer(runner).get();
		assertSame(changelog, latest());
	}

	@Test
	public void donateFromMenuOffersTwoLinks() throws Exception {
		prefs_quickHelpShown(withBook());
		MainPlayer player = SettingsTest.startPlayer(runner).get();
		// The menu opens a new donate dialog on each pass; the positive button must start a VIEW
		// intent for one payment site, the negative one for a link carrying id=de.belsatix.donate.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			shadowOf(player).clickMenuItem(R.id.opt_donate);
			AlertDialog donate = latest();
			assertEquals(string(R.string.donateInfo), shadowOf(donate).getMessage());
			click(donate, button);
			Intent link = shadowOf(player).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertTrue(link.getDataString(), link.getDataString().contains(button == AlertDialog.BUTTON_POSITIVE ? "paypal.com" : "id=de.belsatix.donate"));
		}
	}

	/**
	 * commit writes synchronously, so the flag is stored before startPlayer reads it.
	 */
	static void prefs_quickHelpShown(AppRunner runner) {
		MainPreferences.getSharedPreferences(runner.app).edit().putBoolean("quickHelpShown", true).commit();
	}

	@Test
	public void crashStopsPlaybackAndNextStartOffersTheReport() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> passedOn = new ArrayList<>();
		// Android's own handler, which the app's handler hands each crash on to
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
		try {
			prefs_quickHelpShown(withBook());
			MainPlayer player = SettingsTest.startPlayer(runner).get();
			player.findViewById(R.id.playPause).performClick();
			assertTrue(runner.waitUntil(() -> state() == PlaybackService.STATE_PLAYING, 5000));

			RuntimeException crash = new RuntimeException("boom");
			// Calling the handler directly stands for a crash without killing the test thread;
			// pump then lets the service reach STATE_STOPPED.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			runner.pump();
			assertEquals(PlaybackService.STATE_STOPPED, state());
			assertEquals(1, passedOn.size());
			assertSame(crash, passedOn.get(0));
			// stack.trace in the app's files folder must hold the exception line and an "SDK: "
			// line.
			String report = new String(Files.readAllBytes(runner.app.getFileStreamPath("stack.trace").toPath()), StandardCharsets.UTF_8);
			assertTrue(report, report.contains("java.lang.RuntimeException: boom") && report.contains("SDK: "));

			// The start after the crash offers the report; its positive button sends a chooser
			// wrapping a mail intent whose text holds the trace, and stack.trace is gone
			// afterwards.
			SettingsTest.startPlayer(runner).get();
			AlertDialog offer = latest();
			assertEquals(string(R.string.errorReportInfo), shadowOf(offer).getMessage());
			click(offer, AlertDialog.BUTTON_POSITIVE);
			Intent chooser = shadowOf(runner.app).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
			assertFalse(runner.app.getFileStreamPath("stack.trace").exists());
		} finally {
			// Restores the handler from before the test so later tests in the same JVM get the
			// usual one.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	int state() {
		// Turns any exception from the playback call into an AssertionError, so callers such as
		// the waitUntil lambda need not declare it.
		try {
			return runner.playback.getCurrentState();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void helpEntriesOpenTheirDialogs() throws Exception {
		prefs_quickHelpShown(withBook());
		MainPlayer player = SettingsTest.startPlayer(runner).get();
		shadowOf(player).clickMenuItem(R.id.opt_help);
		Intent intent = shadowOf(player).getNextStartedActivity();
		// The menu only starts an intent; Robolectric does not launch it, so HelpPreferences is
		// built here from that intent.
		HelpPreferences help = Robolectric.buildActivity(HelpPreferences.class, intent).setup().get();
		String[] keys = { "help_about", "help_changelog", "help_gen_stopPause", "help_gen_lockscreen", "help_gen_modes",
				"help_gen_playModes", "help_gen_openFolder", "help_gen_folderSelection", "help_gen_openTrack",
				"help_gen_playlistEdit", "help_gen_menus", "help_faq_covers", "help_faq_notification", "help_faq_fileFormats",
				"help_faq_equalizer", "help_faq_performance", "help_faq_gapless", "help_faq_alternatives", "help_faq_running",
				"help_faq_sleeptimer", "help_faq_onePlaylist" };
		for (String key : keys) {
			// Resource names follow from the key: help_about uses about/helpText, help_changelog
			// uses changelog/changelogText, any other key uses key+"Title" and the key itself,
			// e.g. help_faq_gapless gives help_faq_gaplessTitle and help_faq_gapless.
			String titleName = key.equals("help_about") ? "about" : key.equals("help_changelog") ? "changelog" : key + "Title";
			String textName = key.equals("help_about") ? "helpText" : key.equals("help_changelog") ? "changelogText" : key;
			tap(help, key);
			AlertDialog dialog = latest();
			assertEquals(key, string(stringId(titleName)), shadowOf(dialog).getTitle());
			assertEquals(key, string(stringId(textName)), shadowOf(dialog).getMessage());
		}
		// The quick help entry opens the DialogHelper dialog, here on its folder-skip page.
		tap(help, "help_quickHelp");
		assertEquals(string(R.string.quickHelpFolderSkipTitle) + ": " + string(R.string.quickHelpFolderSkip), helperText(latest()));
	}

	int stringId(String name) {
		// getIdentifier gives 0 for an unknown name, so string() then throws and the test fails on
		// a missing resource.
		return runner.app.getResources().getIdentifier(name, "string", runner.app.getPackageName());
	}

	/** Taps the row of a preference in the help list. */
	static void tap(PreferenceActivity activity, String key) {
		// Finds the row whose adapter item is the very Preference returned by findPreference,
		// clicks a view built for it and idles the looper; a key not in the list fails with
		// AssertionError.
		android.widget.ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == activity.findPreference(key)) {
				activity.getListView().performItemClick(adapter.getView(i, null, activity.getListView()), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("not shown: " + key);
	}
}
