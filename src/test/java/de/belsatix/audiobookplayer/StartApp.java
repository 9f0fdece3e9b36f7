package de.belsatix.audiobookplayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (see README): runs MainPlayer in Robolectric over the folder of audio files
 * given as -Dbooks=DIR, prints what the main screen shows and writes its screenshot to -Dshot
 * (default target/mainplayer.png). Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		String books = System.getProperty("books");
		if (books == null || !new File(books).isDirectory()) {
			throw new IllegalArgumentException("Give a folder of audio files: -Dbooks=DIR");
		}
		AppRunner runner = new AppRunner().withBooks(new File(books).getAbsoluteFile());
		MainPlayer player = runner.startPlayer();
		File shot = new File(System.getProperty("shot", "target/mainplayer.png")).getAbsoluteFile();
		AppRunner.screenshot(player, shot);
		System.out.println("=== main screen ===");
		System.out.print(AppRunner.screenText(player));
		System.out.println("=== screenshot: " + shot + " ===");
	}
}
