/*
 * Exercises the main player screen through Robolectric against the playback service that AppRunner
 * provides. Each test builds one folder tree of books and starts the player. It then drives
 * buttons, keys, menus, dialogs and the menu editor, and reads the outcome from the service's
 * state and track or from the screen text. Two tests hold PlaybackService.lock, which the folder
 * scan needs before it can begin. This lets them act on the screen or look at it while a rescan is
 * pending, and then release the lock so the scan can finish.
 */
package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.locks.Lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import de.belsatix.audiobookplayer.playback.PlaybackService;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each "Folder/Title" entry becomes a 5-second track named Folder/0i.mp3 with the album "Album
	 * i", where i counts from 0. For example, "Book B/Third" at index 2 gives Book B/02.mp3 in
	 * "Album 2". The fixed folder name allows only one call per test.
	 */
	private AppRunner books(String... titles) throws Exception {
		File root = tmp.newFolder("books");
		for (int i = 0; i < titles.length; i++) {
			TestAudio.mp3(new File(root, titles[i].split("/")[0] + "/0" + i + ".mp3"), titles[i].split("/")[1], "Author", "Album " + i, 5);
		}
		return new AppRunner().withBooks(root);
	}

	/**
	 * Pumps after the click so that the work it posts has run before the test checks it.
	 */
	private void click(AppRunner runner, MainPlayer player, int id) {
		player.findViewById(id).performClick();
		runner.pump();
	}

	@Test
	public void buttonsTimesAndKeysOnTheMainScreen() throws Exception {
		AppRunner runner = books("Book A/First", "Book A/Second", "Book B/Third");
		MainPlayer player = runner.startPlayer();
		String screen = AppRunner.screenText(player);
		// The title is read from the service so the check does not depend on which track the
		// player picked first.
		String first = runner.playback.getTrackInfo().getTitle();
		// The screen lists folder, title, author and album in that order, followed by the times of
		// a fresh 5-second track.
		assertTrue(screen, screen.contains("Book A\n" + first + "\nAuthor\nAlbum ") && screen.contains(" 0:00\n0:04"));

		click(runner, player, R.id.playPause);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		click(runner, player, R.id.trackNext);
		// waitUntil returns whether the condition came true in time, so a timeout fails the
		// assertion.
		assertTrue(runner.waitUntil(() -> !AppRunner.screenText(player).contains(first), 3000));
		click(runner, player, R.id.folderNext);
		assertTrue(runner.waitUntil(() -> AppRunner.screenText(player).contains("Book B\nThird"), 3000));
		click(runner, player, R.id.folderPrev);
		assertTrue(runner.waitUntil(() -> AppRunner.screenText(player).contains("Book A"), 3000));

		// a tap on the time shows the remaining time
		click(runner, player, R.id.currentTime);
		// The remaining time is shown with a leading minus.
		assertTrue(((TextView) player.findViewById(R.id.currentTime)).getText().toString().startsWith("-"));

		// the set-time button pauses; the time chosen resumes playback
		click(runner, player, R.id.playPause);
		// The press above may have paused playback. This press restores playing, so the set-time
		// button can be seen to pause it.
		if (runner.playback.getCurrentState() != PlaybackService.STATE_PLAYING) {
			click(runner, player, R.id.playPause);
		}
		click(runner, player, R.id.setTimeBig);
		// The picker is only started here. Its answer is delivered by hand below.
		ShadowActivity.IntentForResult picker = shadowOf(player).getNextStartedActivityForResult();
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
		// Mimics the picker's answer: a chosen position, plus the wasPlaying flag copied from its
		// request, which lets the player resume.
		Intent chosen = new Intent().putExtra("position", 2).putExtra("wasPlaying", picker.intent.getBooleanExtra("wasPlaying", false));
		shadowOf(player).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
		runner.pump();
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());

		// the pause key pauses, and leaves a paused book paused
		player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
		// A second press of the pause key is not a toggle, so the book stays paused.
		player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());

		click(runner, player, R.id.stop);
		assertEquals(PlaybackService.STATE_STOPPED, runner.playback.getCurrentState());
	}

	@Test
	public void fileOpenedWhileTheScanRunsIsSelected() throws Exception {
		AppRunner runner = books("Book A/First", "Book B/Second");
		MainPlayer player = runner.startPlayer();
		// The file to open, located under the main folder that the setup stored.
		File wanted = new File(MainPreferences.getSharedPreferences(player).getString("main_folder", null), "Book B/01.mp3");

		// a rescan starts; the file arrives before the scan thread has begun
		Lock lock = PlaybackService.lock;
		// Held so that the scan started below cannot begin until the new intent has arrived.
		lock.lock();
		try {
			player.updateFolderInfos(false, false);
			runner.pump();
			player.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(wanted)));
		} finally {
			// Released in finally so that a failing step cannot leave the scan blocked.
			lock.unlock();
		}
		// Allows up to ten seconds for the released scan to finish.
		assertTrue(runner.waitUntil(() -> runner.isScanDone(), 10000));
		// After the scan, the file that was opened is still the current track.
		assertEquals(wanted.getPath(), runner.playback.getTrackPath());
	}

	@Test
	public void eachLayoutShowsTheBook() throws Exception {
		AppRunner runner = books("Book A/First", "Book B/Third");
		// Starts with the car layout, whose screen has the clock view checked below.
		MainPreferences.getSharedPreferences(runner.app).edit().putString("layout_portrait", "car").commit();
		MainPlayer player = runner.startPlayer();
		assertNotNull(player.findViewById(R.id.clock));
		for (String layout : new String[] {"bigcover", "dock", "dockdrawer", "drawer", "default"}) {
			MainPreferences.getSharedPreferences(runner.app).edit().putString("layout_portrait", layout).commit();
			// A fresh activity is built after each change of the setting, reusing the player's
			// intent.
			MainPlayer next = org.robolectric.Robolectric.buildActivity(MainPlayer.class, player.getIntent()).setup().get();
			runner.pump();
			assertTrue(layout, ((TextView) next.findViewById(R.id.folderName)).getText().toString().startsWith("Book"));
			assertNotNull(layout, next.findViewById(R.id.playPause));
		}
	}

	@Test
	public void sleepTimerAndRescanFromTheMenu() throws Exception {
		AppRunner runner = books("Book A/First", ".hidden/Secret", "Book B/Third");
		MainPlayer player = runner.startPlayer();
		// The dot-named folder is expected to be left out, so three folders give a count of two.
		assertEquals(2, runner.playback.getFolderCount());

		shadowOf(player).clickMenuItem(R.id.opt_sleep);
		runner.pump();
		AlertDialog sleep = ShadowAlertDialog.getLatestAlertDialog();
		// plus5 raises the timespan shown in the dialog, which then contains 20.
		sleep.findViewById(R.id.plus5).performClick();
		assertTrue(((TextView) sleep.findViewById(R.id.sleepTimespan)).getText().toString().contains("20"));
		sleep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runner.pump();
		// The timer is compared as a wall-clock time in milliseconds. Using 19 minutes leaves
		// slack for the time the steps take.
		assertTrue(runner.playback.getSleepTimer() > System.currentTimeMillis() + 19 * 60000);
		shadowOf(player).clickMenuItem(R.id.opt_sleep);
		runner.pump();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		runner.pump();
		// The negative button cancels the timer, which the service then reports as -1.
		assertEquals(-1, runner.playback.getSleepTimer());

		shadowOf(player).clickMenuItem(R.id.opt_reloadFolders);
		runner.pump();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) update.findViewById(R.id.readTags)).setChecked(true);
		// while the scan runs (held here before it begins), the main screen shows its progress
		PlaybackService.lock.lock();
		try {
			// OK starts the rescan with tag reading on, and the scan then waits for the lock held
			// here.
			update.findViewById(R.id.ok).performClick();
			runner.pump();
			assertEquals(PlaybackService.STATE_SERVICE_INITIALIZING, runner.playback.getCurrentState());
			assertTrue(AppRunner.screenText(player).contains(player.getString(R.string.readFolders)));
			assertFalse(player.findViewById(R.id.playPause).isEnabled());
		} finally {
			PlaybackService.lock.unlock();
		}
		// Once the lock is released, the scan finishes and the first book comes back on screen.
		assertTrue(runner.waitUntil(() -> runner.isScanDone(), 10000));
		assertTrue(runner.waitUntil(() -> AppRunner.screenText(player).contains("Book A"), 3000));
	}

	@Test
	public void ownMenuAndMenuEditor() throws Exception {
		AppRunner runner = books("Book A/First");
		MainPlayer player = runner.startPlayer();
		// With the default style, the trackList button opens the app's own menu as a dialog with a
		// gallery.
		click(runner, player, R.id.trackList);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.AdapterView<?> gallery = (android.widget.AdapterView<?>) menu.findViewById(R.id.gallery);
		assertEquals(android.view.View.VISIBLE, gallery.getVisibility());
		MenuHelper helper = new MenuHelper(player);
		OwnMenuItem first = (OwnMenuItem) gallery.getAdapter().getItem(0);
		// By default, "delete" is the first entry of this menu.
		assertEquals("delete", helper.getIdentifierForId(first.getMenuId()));

		// the editor moves "delete" behind "send"; the menu follows
		Intent edit = new Intent(player, MenuEditList.class).putExtra("menuType", 2);
		// The activity is only created, because the drop listener is called directly and no layout
		// is needed.
		MenuEditList editor = org.robolectric.Robolectric.buildActivity(MenuEditList.class, edit).create().get();
		com.commonsware.cwac.tlv.TouchListView list = (com.commonsware.cwac.tlv.TouchListView) editor.findViewById(android.R.id.list);
		// The private dropListener is reached by reflection, and drop(0, 1) acts like dragging row
		// 0 onto row 1.
		java.lang.reflect.Field drop = com.commonsware.cwac.tlv.TouchListView.class.getDeclaredField("dropListener");
		drop.setAccessible(true);
		((com.commonsware.cwac.tlv.TouchListView.DropListener) drop.get(list)).drop(0, 1);
		// The order is saved as colon-separated identifiers.
		assertTrue(MainPreferences.getSharedPreferences(player).getString("menuOrder2", "").startsWith("send:delete"));
		// The open dialog is closed so that reopening the menu reads the new order.
		menu.cancel();
		click(runner, player, R.id.trackList);
		gallery = (android.widget.AdapterView<?>) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gallery);
		assertEquals("send", helper.getIdentifierForId(((OwnMenuItem) gallery.getAdapter().getItem(0)).getMenuId()));
	}

	@Test
	public void listAndSystemMenuStylesAndSwitchingAnEntryOff() throws Exception {
		AppRunner runner = books("Book A/First");
		MainPlayer player = runner.startPlayer();
		MenuHelper helper = new MenuHelper(player);
		android.content.SharedPreferences prefs = MainPreferences.getSharedPreferences(player);

		// the editor of the button menu switches "delete" off and the "navigation" sub-menu on
		MenuEditList editor = org.robolectric.Robolectric.buildActivity(MenuEditList.class,
				new Intent(player, MenuEditList.class).putExtra("menuType", 2)).setup().get();
		android.widget.ListView rows = (android.widget.ListView) editor.findViewById(android.R.id.list);
		for (int id : new int[] {R.id.opt_delete, R.id.opt_navigation}) {
			// Tapping a row's cover view toggles that entry's active flag: "delete" goes off and
			// "navigation" goes on.
			row(rows, id).findViewById(R.id.cover).performClick();
			runner.pump();
		}
		// menuOrder2 and menuActive2 are parallel colon lists, so an entry's flag sits at that
		// entry's index in the order.
		java.util.List<String> order = java.util.Arrays.asList(prefs.getString("menuOrder2", "").split(":"));
		String[] active = prefs.getString("menuActive2", "").split(":");
		assertEquals("0", active[order.indexOf("delete")]);
		assertEquals("1", active[order.indexOf("navigation")]);

		// "list" style: the button menu shows MenuHelper's entries without "delete"; "navigation" opens its sub-menu
		prefs.edit().putString("menuStyle_portrait", "list").commit();
		click(runner, player, R.id.trackList);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListView list = (android.widget.ListView) menu.findViewById(R.id.list);
		assertEquals(android.view.View.GONE, menu.findViewById(R.id.gallery).getVisibility());
		// "delete" is missing because it was switched off above, and "navigation" is present
		// because it was switched on.
		assertEquals("[send, sleep, deleteFileBookmarks, effects, showPreferences, entries, navigation]", entries(helper, list).toString());
		android.view.View navigation = row(list, R.id.opt_navigation);
		// Clicking the navigation row at its list position opens its sub-menu as a new dialog.
		list.performItemClick(navigation, list.getPositionForView(navigation), 0);
		runner.pump();
		list = (android.widget.ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
		assertEquals("[folderList, trackList, playlist, search]", entries(helper, list).toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// "system" style: the button opens the options menu (menu 1); a sub-menu entry opens its sub-menu
		prefs.edit().putString("menuStyle_portrait", "system").commit();
		click(runner, player, R.id.trackList);
		// With the "system" style, the button opens the options menu, which AppRunner hands back.
		android.view.Menu options = AppRunner.shownOptionsMenu(player);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < options.size(); i++)
			shown.append(options.getItem(i).getTitle()).append(options.getItem(i).hasSubMenu() ? "+, " : ", ");
		// A "+" marks entries that have a sub-menu.
		assertEquals("Navigation+, Current track+, Configuration+, Reload folders, Help, Exit, Folders, Tracks, Search, ", shown.toString());
		// Item 0 is Navigation, whose sub-menu appears as a dialog.
		options.performIdentifierAction(options.getItem(0).getItemId(), 0);
		runner.pump();
		AlertDialog sub = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Navigation", shadowOf(sub).getTitle());
		assertEquals(4, sub.getListView().getAdapter().getCount());
		// Row 3 of the four is search, matching the order the list style showed, so TrackSearch
		// starts.
		shadowOf(sub).clickOnItem(3);
		runner.pump();
		assertEquals(TrackSearch.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Finds the laid-out row whose folderPid text holds the menu id. Rows that are not children of
	 * the list, such as those out of view, are not found.
	 */
	private static android.view.View row(android.widget.ListView list, int menuId) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.folderPid)).getText().toString().equals("" + menuId))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + menuId);
	}

	/**
	 * Maps each adapter entry to its MenuHelper identifier, in list order.
	 */
	private static java.util.List<String> entries(MenuHelper helper, android.widget.ListView list) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(helper.getIdentifierForId(((OwnMenuItem) list.getAdapter().getItem(i)).getMenuId()));
		return names;
	}
}
