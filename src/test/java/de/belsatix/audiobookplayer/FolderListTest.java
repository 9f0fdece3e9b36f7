/*
 * Exercises the folder list: it is opened from the player's cover, moves through the tree, the
 * flat list and the gallery, and uses the long-press menu. A tap on a folder picks that book for
 * playback. The library has two folders at the root: Alpha holds two tracks, while Series has no
 * files of its own and holds the subfolder Part 1. Rows are found by their displayed path through
 * row, which fails with every path it saw when one is missing; tap clicks the found row. The
 * screens opened through ListScreens are closed after each test.
 */
package de.belsatix.audiobookplayer;

import static de.belsatix.audiobookplayer.ListScreens.choose;
import static de.belsatix.audiobookplayer.ListScreens.longPress;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.belsatix.audiobookplayer.playback.PlaybackService;
import de.belsatix.mortplayer.FolderInfo;
import de.belsatix.mortplayer.TrackInfo;

@RunWith(RobolectricTestRunner.class)
public class FolderListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	AppRunner runner;

	@After
	public void close() throws Exception {
		ListScreens.closeAll(runner);
	}

	private File books() throws Exception {
		File books = tmp.newFolder("books");
		TestAudio.mp3(new File(books, "Alpha/01.mp3"), "A one", "X", "Alpha", 3);
		TestAudio.mp3(new File(books, "Alpha/02.mp3"), "A two", "X", "Alpha", 3);
		TestAudio.mp3(new File(books, "Series/Part 1/01.mp3"), "P one", "X", "Part 1", 3);
		return books;
	}

	private static int row(AdapterView<?> list, String path) {
		Adapter adapter = list.getAdapter();
		// Collects the paths seen so far, so a failure names what the list actually showed.
		String listed = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			listed += ((FolderInfo) adapter.getItem(i)).getDisplayedPath() + ";";
			if (((FolderInfo) adapter.getItem(i)).getDisplayedPath().equals(path)) {
				return i;
			}
		}
		fail(path + " not in " + listed);
		// Never reached after fail, but the method must still return a value.
		return -1;
	}

	private static void tap(AdapterView<?> list, String path) {
		int pos = row(list, path);
		list.performItemClick(null, pos, pos);
	}

	@Test
	public void browsesTreeAndFlatListAndPicksBook() throws Exception {
		runner = new AppRunner().withBooks(books());
		MainPlayer player = runner.startPlayer();
		player.findViewById(R.id.coverImage).performClick();
		FolderList screen = ListScreens.next(player, FolderList.class, runner);
		ListView list = screen.findViewById(android.R.id.list);
		SharedPreferences prefs = MainPreferences.getSharedPreferences(screen);

		// a folder without files of its own: the long press opens the selection menu and is taken
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "Series"), 0));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// the tree: into Series, up to the root again
		tap(list, "Series");
		// row fails when the path is missing, so this checks that Part 1 is shown inside Series.
		row(list, "Part 1");
		screen.findViewById(R.id.toRootFolder).performClick();
		row(list, "Alpha");

		// the flat list, then the gallery; both are saved
		screen.findViewById(R.id.toFlatView).performClick();
		// The default true makes this fail if the mode was never saved.
		assertFalse(prefs.getBoolean("folders_hierarchical", true));
		// The flat list names a nested folder by its path from the root.
		row(list, "Series/Part 1");
		screen.findViewById(R.id.toggleGallery2).performClick();
		assertTrue(prefs.getBoolean("folders_gallery", false));
		AdapterView<?> gallery = screen.findViewById(R.id.gallery);
		row(gallery, "Series/Part 1");
		// A second click turns the gallery off again so the long presses below act on the list.
		screen.findViewById(R.id.toggleGallery2).performClick();

		// long-press menu: add to playlist, add to selection, then play now from the mini player
		longPress(list, row(list, "Series/Part 1"));
		choose("Add to playlist");
		assertEquals(1, runner.playback.getFilesOfPlaylist().size());
		longPress(list, row(list, "Series/Part 1"));
		choose("Add folder to selection");
		assertEquals(1, runner.playback.getSelectedFoldersPidOnly().size());
		longPress(list, row(list, "Series/Part 1"));
		choose("Clear");
		// Clear empties the folder selection again.
		assertEquals(0, runner.playback.getSelectedFoldersPidOnly().size());

		screen.findViewById(R.id.play).performClick();
		runner.pump();
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());

		// a tap keeps the playing state, closes the list, and the player shows the book
		tap(list, "Series/Part 1");
		runner.pump();
		assertTrue(screen.isFinishing());
		// The current folder is compared as an absolute path under the temporary root.
		assertEquals(new File(tmp.getRoot(), "books/Series/Part 1").getAbsolutePath(), runner.playback.getCurrentFolderPath());
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		assertTrue(AppRunner.screenText(player).contains("P one"));
	}

	@Test
	public void withoutCurrentFolderTheListOpensAtTheRoot() throws Exception {
		runner = new AppRunner().withBooks(books());
		MainPlayer player = runner.startPlayer();
		// With no current folder known, the list must still open, at the root.
		ListScreens.answerNull(runner, "getCurrentFolderInfo");
		player.findViewById(R.id.coverImage).performClick();
		FolderList screen = ListScreens.next(player, FolderList.class, runner);
		assertFalse(screen.isFinishing());
		ListView list = screen.findViewById(android.R.id.list);
		row(list, "Alpha");
		row(list, "Series");
	}

	@Test
	public void reusedRowsOfEmptyFoldersAreEnabledAgain() throws Exception {
		runner = new AppRunner().withBooks(books());
		MainPlayer player = runner.startPlayer();
		long alpha = runner.playback.findFolder(new File(tmp.getRoot(), "books/Alpha").getAbsolutePath());
		List<String> files = new ArrayList<String>(Arrays.asList("01.mp3", "02.mp3"));
		// Deleting both tracks leaves Alpha with no playable files.
		runner.playback.deleteFiles(alpha, files);
		runner.pump();
		player.findViewById(R.id.coverImage).performClick();
		FolderList screen = ListScreens.next(player, FolderList.class, runner);
		ListView list = screen.findViewById(android.R.id.list);
		// Returns to the root so that Alpha and Series are both rows of this list.
		screen.findViewById(R.id.toRootFolder).performClick();

		View emptyRow = list.getAdapter().getView(row(list, "Alpha"), null, list);
		assertFalse(emptyRow.isEnabled());
		// The disabled row is handed back as the recycled view, so the adapter must enable it
		// again for Series.
		assertTrue(list.getAdapter().getView(row(list, "Series"), emptyRow, list).isEnabled());

		// the same for the search's groups
		FolderInfo empty = new FolderInfo();
		empty.setPid(1L);
		empty.setFullPath("/a");
		empty.setDisplayedPath("a");
		FolderInfo full = new FolderInfo();
		full.setPid(2L);
		full.setFullPath("/b");
		full.setDisplayedPath("b");
		// Only full has a playable file; empty keeps none, so its group row is drawn disabled.
		full.setPlayableFiles(1);
		Map<FolderInfo, List<TrackInfo>> groups = new HashMap<FolderInfo, List<TrackInfo>>();
		groups.put(empty, new ArrayList<TrackInfo>());
		groups.put(full, new ArrayList<TrackInfo>());
		FolderArrayExpandableAdapter search = new FolderArrayExpandableAdapter(screen, groups, null, null);
		emptyRow = search.getGroupView(1, false, null, list);
		assertFalse(emptyRow.isEnabled());
		// The disabled group view is reused for the full folder and must come back enabled.
		assertTrue(search.getGroupView(0, false, emptyRow, list).isEnabled());
	}
}
