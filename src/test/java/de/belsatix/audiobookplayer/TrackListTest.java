/*
 * Tests the track list screen opened from the main player's track info: a pager with one list per
 * folder, folder buttons, the long-press menu, tapping a track, and edit mode with move, drag,
 * sort and delete. start writes folder Alpha with three 3-second MP3s and Beta with one, then
 * starts the player; each test reaches the screen through ListScreens.next and checks both the
 * shown ListView and what runner.playback reports. Lists fill from a read on another thread, so
 * shownList waits for rows, and runner.pump lets the service catch up before state checks.
 */
package de.belsatix.audiobookplayer;

import static de.belsatix.audiobookplayer.ListScreens.choose;
import static de.belsatix.audiobookplayer.ListScreens.confirm;
import static de.belsatix.audiobookplayer.ListScreens.longPress;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.belsatix.audiobookplayer.playback.PlaybackService;
import de.belsatix.mortplayer.TrackInfo;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	AppRunner runner;
	File books;

	/**
	 * Runs after every test, passed or failed, to close the screens ListScreens opened.
	 */
	@After
	public void close() throws Exception {
		ListScreens.closeAll(runner);
	}

	MainPlayer start() throws Exception {
		books = tmp.newFolder("books");
		for (String file : new String[] {"01", "02", "03"}) {
			// Titles "Alpha 01" to "Alpha 03", artist X, album equal to the folder name.
			TestAudio.mp3(new File(books, "Alpha/" + file + ".mp3"), "Alpha " + file, "X", "Alpha", 3);
		}
		TestAudio.mp3(new File(books, "Beta/01.mp3"), "Beta 01", "X", "Beta", 3);
		runner = new AppRunner().withBooks(books);
		return runner.startPlayer();
	}

	/** The list of the page the pager shows, once its files are read. */
	ListView shownList(TrackList screen) {
		return shownList(screen, runner);
	}

	/**
	 * Waits up to 5 seconds for the current page's adapter to hold a row; the result of the wait
	 * is ignored, so an empty list fails later in the caller's own assertion.
	 */
	static ListView shownList(TrackList screen, AppRunner runner) {
		ViewPager pager = screen.findViewById(R.id.listPager);
		TrackList.ListPagerAdapter pages = (TrackList.ListPagerAdapter) pager.getAdapter();
		ListView list = pages.getViewForPage(pager.getCurrentItem()).findViewById(R.id.list);
		runner.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000);
		return list;
	}

	/**
	 * File names only, in adapter order, e.g. [01.mp3, 02.mp3, 03.mp3].
	 */
	static List<String> files(ListView list) {
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			files.add(((TrackInfo) list.getAdapter().getItem(i)).getFile());
		}
		return files;
	}

	static void tap(ListView list, int pos) {
		// Clicks a freshly built row view, with the position also serving as the row id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	@Test
	public void pagesButtonsMenuAndTap() throws Exception {
		MainPlayer player = start();
		player.findViewById(R.id.trackInfo).performClick();
		TrackList screen = ListScreens.next(player, TrackList.class, runner);
		TextView folder = screen.findViewById(R.id.currentFolderName);
		assertEquals("[01.mp3, 02.mp3, 03.mp3]", files(shownList(screen)).toString());
		assertEquals("Alpha", folder.getText().toString());

		// folderNext and folderPrev switch the shown folder name between Alpha and Beta; with the
		// playlist view on, the folder title is hidden and folderNext lands on Alpha.
		screen.findViewById(R.id.folderNext).performClick();
		assertEquals("Beta", folder.getText().toString());
		screen.findViewById(R.id.folderPrev).performClick();
		screen.findViewById(R.id.playlist).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.folderTitle).getVisibility());
		screen.findViewById(R.id.folderNext).performClick();
		assertEquals("Alpha", folder.getText().toString());
		screen.findViewById(R.id.folderSelection).performClick();
		assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("forTrackList", false));

		ListView list = shownList(screen);
		// Row 2 is 03.mp3: "Add to playlist" puts one file in the playlist, and "Send" starts a
		// chooser whose stream is the file URI of Alpha/03.mp3.
		longPress(list, 2);
		choose("Add to playlist");
		assertEquals(1, runner.playback.getFilesOfPlaylist().size());
		longPress(list, 2);
		choose("Send");
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file://" + books + "/Alpha/03.mp3", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// deleting the playing track: gone from disk and list, and playback moves on
		screen.findViewById(R.id.play).performClick();
		runner.pump();
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		assertEquals("01.mp3", runner.playback.getTrackInfo().getFile());
		// the playing track's row keeps showing the state when it is drawn again
		ImageView button = list.getAdapter().getView(0, null, list).findViewById(R.id.selectTrack);
		assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
		longPress(list, 0);
		choose("Delete");
		confirm();
		ListView shown = list;
		// After the delete the list is read again with two rows; playback moves on to 02.mp3.
		runner.waitUntil(() -> shown.getAdapter().getCount() == 2, 5000);
		assertFalse(new File(books, "Alpha/01.mp3").exists());
		assertEquals("[02.mp3, 03.mp3]", files(shownList(screen)).toString());
		assertPlays("02.mp3");

		// a tap selects the track keeping the playing state and closes the list
		tap(shownList(screen), 1);
		assertTrue(screen.isFinishing());
		assertEquals("03.mp3", runner.playback.getTrackInfo().getFile());
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
	}

	@Test
	public void pagesListTheirTracksWhenTheServiceHasNoCurrentTrack() throws Exception {
		MainPlayer player = start();
		// The service answers null for the current track, yet the first page must still list
		// Alpha's three files.
		ListScreens.answerNull(runner, "getTrackInfo");
		player.findViewById(R.id.trackInfo).performClick();
		TrackList screen = ListScreens.next(player, TrackList.class, runner);
		assertEquals("[01.mp3, 02.mp3, 03.mp3]", files(shownList(screen)).toString());
	}

	/** Drags row from by its grab handle and drops it on row to. */
	static void drag(ListView list, int from, int to) {
		// Rows are children by visible position, so both must be on screen; the press lands on the
		// grabber's centre and the release, 10 ms later with no move in between, on the target
		// row's vertical centre.
		View row = list.getChildAt(from - list.getFirstVisiblePosition());
		View grabber = row.findViewById(R.id.grabber);
		float x = row.getLeft() + grabber.getLeft() + grabber.getWidth() / 2f;
		float y = row.getTop() + grabber.getTop() + grabber.getHeight() / 2f;
		View target = list.getChildAt(to - list.getFirstVisiblePosition());
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, target.getTop() + target.getHeight() / 2f, 0));
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void editModeReordersSortsAndDeletes() throws Exception {
		MainPlayer player = start();
		player.findViewById(R.id.trackInfo).performClick();
		TrackList screen = ListScreens.next(player, TrackList.class, runner);
		// Alpha's folder id, used to read the order the service keeps for that folder.
		long alpha = runner.playback.getCurrentFolderPid();
		screen.findViewById(R.id.edit).performClick();
		runner.pump();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.editControls).getVisibility());
		ListView list = shownList(screen);

		// select 01, move it down and up again; the service keeps each order
		tap(list, 0);
		screen.findViewById(R.id.down).performClick();
		assertEquals("[02.mp3, 01.mp3, 03.mp3]", files(list).toString());
		assertEquals("[02.mp3, 01.mp3, 03.mp3]", names(runner.playback.getFilesOfFolderWithoutTags(alpha)));
		screen.findViewById(R.id.up).performClick();
		runner.pump();

		// drag 02 onto row 0: playback goes on from 01 to 03
		drag(list, 1, 0);
		assertEquals("[02.mp3, 01.mp3, 03.mp3]", names(runner.playback.getFilesOfFolderWithoutTags(alpha)));
		assertEquals("01.mp3", runner.playback.getTrackInfo().getFile());
		runner.playback.gotoNextTrack();
		assertEquals("03.mp3", runner.playback.getTrackInfo().getFile());

		// sort by file name, then reset
		screen.findViewById(R.id.sort).performClick();
		choose("File name");
		runner.pump();
		assertEquals("[01.mp3, 02.mp3, 03.mp3]", names(runner.playback.getFilesOfFolderWithoutTags(alpha)));
		screen.findViewById(R.id.sort).performClick();
		choose("Reset");
		// The condition is never true, so this is a plain 500 ms wait for the list to be read
		// again.
		runner.waitUntil(() -> false, 500); // the list is read again on a thread
		assertEquals("[01.mp3, 02.mp3, 03.mp3]", files(shownList(screen)).toString());

		// delete the selected files, among them the playing one
		screen.findViewById(R.id.play).performClick();
		tap(list, 0);
		tap(list, 2);
		screen.findViewById(R.id.delete).performClick();
		confirm();
		runner.pump();
		assertFalse(new File(books, "Alpha/01.mp3").exists());
		assertFalse(new File(books, "Alpha/03.mp3").exists());
		assertEquals("[02.mp3]", names(runner.playback.getFilesOfFolderWithoutTags(alpha)));
		assertPlays("02.mp3");
	}

	/** The file is the current one and its position moves on. */
	void assertPlays(String file) throws Exception {
		// Two pumps must move the position forward, showing playback really runs and not just a
		// state value.
		assertEquals(file, runner.playback.getTrackInfo().getFile());
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		int before = runner.playback.getCurrentPosition();
		runner.pump();
		runner.pump();
		assertTrue("stands at " + before, runner.playback.getCurrentPosition() > before);
	}

	static String names(List<TrackInfo> tracks) {
		// Same as files(), but for a track list returned by the service.
		List<String> names = new ArrayList<String>();
		for (TrackInfo track : tracks) {
			names.add(track.getFile());
		}
		return names.toString();
	}
}
