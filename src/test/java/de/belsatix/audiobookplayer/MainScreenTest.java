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

	private AppRunner books(String... titles) throws Exception {
		File root = tmp.newFolder("books");
		for (int i = 0; i < titles.length; i++) {
			TestAudio.mp3(new File(root, titles[i].split("/")[0] + "/0" + i + ".mp3"), titles[i].split("/")[1], "Author", "Album " + i, 5);
		}
		return new AppRunner().withBooks(root);
	}

	private void click(AppRunner runner, MainPlayer player, int id) {
		player.findViewById(id).performClick();
		runner.pump();
	}

	@Test
	public void buttonsTimesAndKeysOnTheMainScreen() throws Exception {
		AppRunner runner = books("Book A/First", "Book A/Second", "Book B/Third");
		MainPlayer player = runner.startPlayer();
		String screen = AppRunner.screenText(player);
		String first = runner.playback.getTrackInfo().getTitle();
		assertTrue(screen, screen.contains("Book A\n" + first + "\nAuthor\nAlbum ") && screen.contains(" 0:00\n0:04"));

		click(runner, player, R.id.playPause);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		click(runner, player, R.id.trackNext);
		assertTrue(runner.waitUntil(() -> !AppRunner.screenText(player).contains(first), 3000));
		click(runner, player, R.id.folderNext);
		assertTrue(runner.waitUntil(() -> AppRunner.screenText(player).contains("Book B\nThird"), 3000));
		click(runner, player, R.id.folderPrev);
		assertTrue(runner.waitUntil(() -> AppRunner.screenText(player).contains("Book A"), 3000));

		// a tap on the time shows the remaining time
		click(runner, player, R.id.currentTime);
		assertTrue(((TextView) player.findViewById(R.id.currentTime)).getText().toString().startsWith("-"));

		// the set-time button pauses; the time chosen resumes playback
		click(runner, player, R.id.playPause);
		if (runner.playback.getCurrentState() != PlaybackService.STATE_PLAYING) {
			click(runner, player, R.id.playPause);
		}
		click(runner, player, R.id.setTimeBig);
		ShadowActivity.IntentForResult picker = shadowOf(player).getNextStartedActivityForResult();
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
		Intent chosen = new Intent().putExtra("position", 2).putExtra("wasPlaying", picker.intent.getBooleanExtra("wasPlaying", false));
		shadowOf(player).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
		runner.pump();
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());

		// the pause key pauses, and leaves a paused book paused
		player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
		player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());

		click(runner, player, R.id.stop);
		assertEquals(PlaybackService.STATE_STOPPED, runner.playback.getCurrentState());
	}

	@Test
	public void fileOpenedWhileTheScanRunsIsSelected() throws Exception {
		AppRunner runner = books("Book A/First", "Book B/Second");
		MainPlayer player = runner.startPlayer();
		File wanted = new File(MainPreferences.getSharedPreferences(player).getString("main_folder", null), "Book B/01.mp3");

		// a rescan starts; the file arrives before the scan thread has begun
		Lock lock = PlaybackService.lock;
		lock.lock();
		try {
			player.updateFolderInfos(false, false);
			runner.pump();
			player.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(wanted)));
		} finally {
			lock.unlock();
		}
		assertTrue(runner.waitUntil(() -> runner.isScanDone(), 10000));
		assertEquals(wanted.getPath(), runner.playback.getTrackPath());
	}
}
