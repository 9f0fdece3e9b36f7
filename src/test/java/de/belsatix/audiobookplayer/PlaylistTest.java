package de.belsatix.audiobookplayer;

import static de.belsatix.audiobookplayer.ListScreens.choose;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.belsatix.audiobookplayer.playback.PlaylistHelper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	AppRunner runner;

	/** Stops playback: the service keeps its state in a static field, which the next test's start would find. */
	@After
	public void stopPlayback() throws Exception {
		if (runner != null) {
			runner.playback.stop();
		}
	}


	@Test
	public void readsAndWritesPlaylistFiles() throws Exception {
		File m3u = tmp.newFile("a.m3u8");
		PlaylistHelper.writeM3U8(m3u, Arrays.asList("/x/Ä 1.mp3", "rel/2.mp3"));
		assertEquals(Arrays.asList("/x/Ä 1.mp3", "rel/2.mp3"), PlaylistHelper.loadM3U(m3u, "ISO-8859-1"));

		File pls = tmp.newFile("b.pls");
		try (FileOutputStream out = new FileOutputStream(pls)) {
			out.write("[playlist]\nFile2=b.mp3\nTitle2=B\nFile1=a.mp3\nNumberOfEntries=2\n".getBytes("ISO-8859-1"));
		}
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), PlaylistHelper.loadPlaylist(pls, "ISO-8859-1"));
		assertNull(PlaylistHelper.loadPlaylist(tmp.newFile("c.txt"), "UTF-8"));

		assertEquals("..\\music\\x.mp3", PlaylistHelper.makePathRelative("/sd/books/a.m3u", "/sd/music/x.mp3"));
		assertEquals("/sd/music/x.mp3", PlaylistHelper.makePathAbsolute("/sd/books/a.m3u", "../music/x.mp3"));
	}
}
