package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LibraryScanTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstStartChoosesMainFolderThroughInitPreferences() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		TestAudio.mp3(new File(root, "Emma/01.mp3"), "Chapter One", "Jane Austen", "Emma", 3);
		AppRunner.registerMedia(root);
		AppRunner runner = new AppRunner();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(runner.app, MainPlayer.class);
		MainPlayer player = Robolectric.buildActivity(MainPlayer.class, launcher).setup().get();
		runner.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);

		// the wizard's "Next" opens InitPreferences
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runner.pump();
		ShadowActivity.IntentForResult initPrefs = shadowOf(player).getNextStartedActivityForResult();
		assertEquals(InitPreferences.class.getName(), initPrefs.intent.getComponent().getClassName());
		InitPreferences prefs = Robolectric.buildActivity(InitPreferences.class, initPrefs.intent).setup().get();
		Preference mainFolder = prefs.findPreference("main_folder");

		// "other" opens the system folder list in mode 0
		mainFolder.getOnPreferenceClickListener().onPreferenceClick(mainFolder);
		AlertDialog roots = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(roots).clickOnItem(roots.getListView().getCount() - 1);
		runner.pump();
		Intent other = shadowOf(prefs).getNextStartedActivity();
		assertEquals(SystemFolderList.class.getName(), other.getComponent().getClassName());
		assertEquals(0, other.getIntExtra("mode", -1));

		// the first root entry becomes the main folder; back in the player it is scanned
		mainFolder.getOnPreferenceClickListener().onPreferenceClick(mainFolder);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		runner.pump();
		assertEquals(root.getAbsolutePath(), MainPreferences.getSharedPreferences(prefs).getString("main_folder", null));
		prefs.finish();
		shadowOf(player).receiveResult(initPrefs.intent, Activity.RESULT_OK, null);
		runner.waitUntil(() -> AppRunner.screenText(player).contains("Chapter One"), 20000);
		String screen = AppRunner.screenText(player);
		assertTrue(screen, screen.contains("Emma") && screen.contains("Chapter One"));
	}
}
