/*
 * Checks the playlist feature twice: through the screens, by adding a folder's files, saving,
 * removing, clearing, reloading and playing from the playlist, and by calling PlaylistHelper
 * directly to read and write .m3u8 and .pls files and convert paths. The screen test goes from the
 * player's menu to TrackList and into SystemFolderList in its three modes, checking the service's
 * playlist after each step. ListScreens closes every open screen after each test.
 */
package de.belsatix.audiobookplayer;

import static de.belsatix.audiobookplayer.ListScreens.choose;
import static de.belsatix.audiobookplayer.ListScreens.confirm;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.belsatix.audiobookplayer.playback.PlaylistHelper;
import de.belsatix.mortplayer.FolderInfo;
import de.belsatix.mortplayer.TrackInfo;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set only by the screen test; close passes it to ListScreens.closeAll.
	 */
	AppRunner runner;

	@After
	public void close() throws Exception {
		ListScreens.closeAll(runner);
	}

	/** Taps the row of the SystemFolderList whose folder or file name is name. */
	static void tapEntry(SystemFolderList screen, String name) {
		// Rows hold a TrackInfo, matched by file, or a FolderInfo, matched by displayed path; the
		// first match is clicked with no row view, and a missing name fails the test.
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			String entry = item instanceof TrackInfo ? ((TrackInfo) item).getFile() : ((FolderInfo) item).getDisplayedPath();
			if (entry.equals(name)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		fail(name + " not listed");
	}

	@Test
	public void addSaveRemoveClearLoadAndPlay() throws Exception {
		File books = tmp.newFolder("books");
		for (String file : new String[] {"01", "02"}) {
			// Two 3-second files in Alpha and one in Beta.
			TestAudio.mp3(new File(books, "Alpha/" + file + ".mp3"), "Alpha " + file, "X", "Alpha", 3);
		}
		TestAudio.mp3(new File(books, "Beta/01.mp3"), "Beta 01", "X", "Beta", 3);
		runner = new AppRunner().withBooks(books);
		MainPlayer player = runner.startPlayer();
		// The playlist menu item starts TrackList; its intent is taken and the screen built by
		// hand through ListScreens.
		shadowOf(player).clickMenuItem(R.id.opt_playlist);
		Intent intent = shadowOf(player).getNextStartedActivity();
		ActivityController<TrackList> controller = ListScreens.show(Robolectric.buildActivity(TrackList.class, intent), runner);
		TrackList screen = controller.get();

		// add all files of Alpha through SystemFolderList in mode 3
		screen.findViewById(R.id.add).performClick();
		SystemFolderList files = ListScreens.next(screen, SystemFolderList.class, runner);
		tapEntry(files, "Alpha");
		files.findViewById(R.id.selectAll).performClick();
		files.findViewById(R.id.addToPlaylist).performClick();
		// Both Alpha files must now be in the service's playlist.
		assertEquals(2, runner.playback.getFilesOfPlaylist().size());
		// Pausing and resuming the screen, as on coming back from the file screen, before the next
		// step.
		controller.pause().resume();
		runner.pump();

		// save as .m3u8 (mode 2)
		screen.findViewById(R.id.editMenu).performClick();
		choose("Save playlist");
		SystemFolderList save = ListScreens.next(screen, SystemFolderList.class, runner);
		((EditText) save.findViewById(R.id.filename)).setText("mine");
		save.findViewById(R.id.save).performClick();
		// The playlist lands in the books root under the typed name with .m3u8; its two entries
		// must make three lines.
		File saved = new File(books, "mine.m3u8");
		List<String> lines = Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8);
		assertEquals(3, lines.size());

		// remove the first entry, then clear the rest (confirmed)
		ListView list = TrackListTest.shownList(screen, runner);
		// Tapping row 0 marks it, so remove leaves one entry; clearing needs the confirm dialog.
		TrackListTest.tap(list, 0);
		screen.findViewById(R.id.remove).performClick();
		assertEquals(1, runner.playback.getFilesOfPlaylist().size());
		screen.findViewById(R.id.clearPlaylist).performClick();
		confirm();
		runner.pump();
		assertEquals(0, runner.playback.getFilesOfPlaylist().size());

		// load it again (mode 1) and play its second file from the playlist page
		screen.findViewById(R.id.editMenu).performClick();
		choose("Load playlist");
		SystemFolderList load = ListScreens.next(screen, SystemFolderList.class, runner);
		tapEntry(load, "mine.m3u8");
		runner.pump();
		// Loading the saved file must restore both entries.
		assertEquals(2, runner.playback.getFilesOfPlaylist().size());
		controller.pause().resume();
		runner.pump();
		// After endEdit, tapping row 1 must play that entry, Alpha's second file, with -3 as the
		// current folder pid.
		screen.findViewById(R.id.endEdit).performClick();
		list = TrackListTest.shownList(screen, runner);
		TrackListTest.tap(list, 1);
		assertEquals(-3L, runner.playback.getCurrentFolderPid());
		assertEquals(new File(books, "Alpha/02.mp3").getAbsolutePath(), runner.playback.getTrackPath());
	}

	@Test
	public void readsAndWritesPlaylistFiles() throws Exception {
		File m3u = tmp.newFile("a.m3u8");
		PlaylistHelper.writeM3U8(m3u, Arrays.asList("/x/Ä 1.mp3", "rel/2.mp3"));
		// Written by writeM3U8 and read back with ISO-8859-1 passed in, both entries must come
		// back, the non-ASCII name unchanged.
		assertEquals(Arrays.asList("/x/Ä 1.mp3", "rel/2.mp3"), PlaylistHelper.loadM3U(m3u, "ISO-8859-1"));

		File pls = tmp.newFile("b.pls");
		try (FileOutputStream out = new FileOutputStream(pls)) {
			// Entries out of order and mixed with title and count lines: loadPlaylist must return
			// only the file paths, ordered by their number.
			out.write("[playlist]\nFile2=b.mp3\nTitle2=B\nFile1=a.mp3\nNumberOfEntries=2\n".getBytes("ISO-8859-1"));
		}
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), PlaylistHelper.loadPlaylist(pls, "ISO-8859-1"));
		// A .txt file gives null rather than a list.
		assertNull(PlaylistHelper.loadPlaylist(tmp.newFile("c.txt"), "UTF-8"));

		// From a list in /sd/books, /sd/music/x.mp3 becomes one level up then music, written with
		// backslashes; makePathAbsolute turns the forward-slash form back into the full path.
		assertEquals("..\\music\\x.mp3", PlaylistHelper.makePathRelative("/sd/books/a.m3u", "/sd/music/x.mp3"));
		assertEquals("/sd/music/x.mp3", PlaylistHelper.makePathAbsolute("/sd/books/a.m3u", "../music/x.mp3"));
	}
}
