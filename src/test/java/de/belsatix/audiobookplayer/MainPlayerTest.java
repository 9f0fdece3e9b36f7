/*
 * Checks that the player, started on one book folder of two tagged tracks, shows the book's name
 * and the first track's title.
 */
package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startShowsFirstBookAndTrack() throws Exception {
		File books = tmp.newFolder("books");
		// There are two tracks so that seeing "Loomings" shows the first track was picked, not
		// just any track.
		TestAudio.mp3(new File(books, "Moby Dick/01.mp3"), "Loomings", "Herman Melville", "Moby Dick", 5);
		TestAudio.mp3(new File(books, "Moby Dick/02.mp3"), "The Carpet-Bag", "Herman Melville", "Moby Dick", 5);

		AppRunner runner = new AppRunner().withBooks(books);
		MainPlayer player = runner.startPlayer();

		String screen = AppRunner.screenText(player);
		assertTrue(screen, screen.contains("Moby Dick"));
		assertTrue(screen, screen.contains("Loomings"));
	}
}
