/*
 * Drives the track search screen under Robolectric: each test writes MP3 books into a temporary
 * folder, starts the player through AppRunner, opens search from the menu and reads the query
 * field, the message and the grouped result list. The first test covers rejected queries, a
 * listing grouped by book and three actions on a match; the second searches while no track is
 * current.
 */
package de.belsatix.audiobookplayer;

import static de.belsatix.audiobookplayer.ListScreens.choose;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackSearchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by each test so that close can hand it to ListScreens.closeAll, which JUnit runs even
	 * after a failed test.
	 */
	AppRunner runner;

	@After
	public void close() throws Exception {
		ListScreens.closeAll(runner);
	}

	@Test
	public void searchListsMatchesByBookAndActsOnThem() throws Exception {
		File books = tmp.newFolder("books");
		for (int i = 1; i <= 50; i++) {
			// Fifty files whose names contain long, together with short.mp3 below, put 51 files in
			// the Many book.
			TestAudio.mp3(new File(books, String.format("Many/long %02d.mp3", i)), null, null, null, 1);
		}
		TestAudio.mp3(new File(books, "Many/short.mp3"), null, null, null, 1);
		TestAudio.mp3(new File(books, "Alpha/Chapter 1.mp3"), "One", "X", "Alpha", 2);
		TestAudio.mp3(new File(books, "Beta/Chapter 2.mp3"), "Two", "X", "Beta", 2);
		runner = new AppRunner().withBooks(books);
		MainPlayer player = runner.startPlayer();
		shadowOf(player).clickMenuItem(R.id.opt_search);
		TrackSearch screen = ListScreens.next(player, TrackSearch.class, runner);
		EditText text = screen.findViewById(R.id.fileSearch);
		TextView message = screen.findViewById(android.R.id.empty);
		ExpandableListView list = screen.findViewById(android.R.id.list);

		// Each query hides the list and sets a message that starts with the given text: two
		// letters are too short, and Many reaches all 51 files of its book, while long below lists
		// its 50 in one group.
		String[][] cases = {{"ch", "Too short"}, {"nothing", "No match"}, {"Many", "Too many"}};
		for (String[] c : cases) {
			text.setText(c[0]);
			screen.findViewById(R.id.search).performClick();
			assertTrue(c[0], message.getText().toString().startsWith(c[1]));
			assertEquals(View.GONE, list.getVisibility());
		}
		text.setText("long");
		screen.findViewById(R.id.search).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(50, list.getExpandableListAdapter().getChildrenCount(0));

		// two books, one match each; the long-press menu adds one to the playlist
		text.setText("chapter");
		screen.findViewById(R.id.search).performClick();
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		assertEquals(2, groups.getGroupCount());
		// Group 1, child 0 is Beta's Chapter 2; the row is built with a null convertView so its
		// views can be clicked directly.
		View row = groups.getChildView(1, 0, true, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		choose("Add to playlist");
		// The regex strips everything up to the last slash, so only the file name is compared.
		assertEquals("Chapter 2.mp3", runner.playback.getFilesOfPlaylist().get(0).getFile().replaceAll(".*/", ""));

		// its button makes the track current; the row's bar spans the track
		row.findViewById(R.id.selectTrack).performClick();
		// The child view is fetched again after the click so that its bar shows the new current
		// track.
		ProgressBar bar = groups.getChildView(1, 0, true, null, list).findViewById(R.id.position);
		assertEquals("Chapter 2.mp3", runner.playback.getTrackInfo().getFile());
		assertEquals(runner.playback.getTrackLength(), bar.getMax());
		assertEquals(runner.playback.getCurrentPosition(), bar.getProgress());

		// a tap selects the track and closes the search
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		assertTrue(screen.isFinishing());
		assertEquals("Chapter 2.mp3", runner.playback.getTrackInfo().getFile());
	}

	@Test
	public void searchOpensWhenTheServiceHasNoCurrentTrack() throws Exception {
		File books = tmp.newFolder("books");
		TestAudio.mp3(new File(books, "Alpha/Chapter 1.mp3"), "One", "X", "Alpha", 2);
		runner = new AppRunner().withBooks(books);
		MainPlayer player = runner.startPlayer();
		// Makes getTrackInfo answer null from here on, so the search screen opens with no current
		// track.
		ListScreens.answerNull(runner, "getTrackInfo");
		shadowOf(player).clickMenuItem(R.id.opt_search);
		TrackSearch screen = ListScreens.next(player, TrackSearch.class, runner);
		((EditText) screen.findViewById(R.id.fileSearch)).setText("chapter");
		screen.findViewById(R.id.search).performClick();
		assertEquals(1, ((ExpandableListView) screen.findViewById(android.R.id.list)).getExpandableListAdapter().getGroupCount());
	}
}
