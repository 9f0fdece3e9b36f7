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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.belsatix.audiobookplayer.playback.PlaybackService;
import de.belsatix.mortplayer.TrackInfo;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	AppRunner runner;
	File books;

	/** Stops playback: the service keeps its state in a static field, which the next test's start would find. */
	@After
	public void stopPlayback() throws Exception {
		if (runner != null) {
			runner.playback.stop();
		}
	}

	MainPlayer start() throws Exception {
		books = tmp.newFolder("books");
		for (String file : new String[] {"01", "02", "03"}) {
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

	static ListView shownList(TrackList screen, AppRunner runner) {
		ViewPager pager = screen.findViewById(R.id.listPager);
		TrackList.ListPagerAdapter pages = (TrackList.ListPagerAdapter) pager.getAdapter();
		ListView list = pages.getViewForPage(pager.getCurrentItem()).findViewById(R.id.list);
		runner.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000);
		return list;
	}

	static List<String> files(ListView list) {
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			files.add(((TrackInfo) list.getAdapter().getItem(i)).getFile());
		}
		return files;
	}

	static void tap(ListView list, int pos) {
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
		longPress(list, 0);
		choose("Delete");
		confirm();
		ListView shown = list;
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

	/** The file is the current one and its position moves on. */
	void assertPlays(String file) throws Exception {
		assertEquals(file, runner.playback.getTrackInfo().getFile());
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		int before = runner.playback.getCurrentPosition();
		runner.pump();
		runner.pump();
		assertTrue("stands at " + before, runner.playback.getCurrentPosition() > before);
	}

}
