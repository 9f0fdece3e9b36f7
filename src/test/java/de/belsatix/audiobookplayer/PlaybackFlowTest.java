package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.belsatix.audiobookplayer.playback.PlaybackService;

@RunWith(RobolectricTestRunner.class)
public class PlaybackFlowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Book folders of tagged MP3s, from "Folder/Title/seconds" entries. */
	private AppRunner books(String... tracks) throws Exception {
		File root = tmp.newFolder("books");
		for (int i = 0; i < tracks.length; i++) {
			String[] part = tracks[i].split("/");
			TestAudio.mp3(new File(root, part[0] + "/0" + (i + 1) + ".mp3"), part[1], "Author", part[0], Integer.parseInt(part[2]));
		}
		return new AppRunner().withBooks(root);
	}

	/** Lets the given time of playback pass on the main looper, where the player and the service's timers run. */
	private void play(AppRunner runner, long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		runner.pump();
	}

	private String title(AppRunner runner) throws Exception {
		return runner.playback.getTrackInfo().getTitle();
	}

	@Test
	public void finishedTrackGoesOnAndNewStartResumes() throws Exception {
		AppRunner runner = books("Book A/First/5", "Book A/Second/20", "Book B/Third/5");
		MainPreferences.getSharedPreferences(runner.app).edit().putString("autoBookmarkRewind", "2").commit();
		MainPlayer player = runner.startPlayer();
		assertEquals("First", title(runner));
		player.findViewById(R.id.playPause).performClick();
		play(runner, 6000);
		assertEquals("Second", title(runner));
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		play(runner, 8000);
		int stoppedAt = runner.playback.getCurrentPosition();
		player.findViewById(R.id.stop).performClick();
		runner.pump();

		// the service ends; a new start resumes the file, rewound by autoBookmarkRewind
		runner.service.onDestroy();
		AppRunner again = new AppRunner();
		MainPlayer restarted = again.startPlayer();
		assertEquals("Second", title(again));
		assertEquals(stoppedAt - 2000, again.playback.getCurrentPosition(), 50);

		// each folder keeps its last file
		restarted.findViewById(R.id.folderNext).performClick();
		again.pump();
		assertEquals("Third", title(again));
		restarted.findViewById(R.id.folderPrev).performClick();
		again.pump();
		assertEquals("Second", title(again));

		// in the "folder" play mode, the end of the folder's last track stops playback
		((Spinner) restarted.findViewById(R.id.playMode)).setSelection(1);
		restarted.findViewById(R.id.playPause).performClick();
		play(again, 14000);
		assertEquals(PlaybackService.STATE_STOPPED, again.playback.getCurrentState());
	}

	private void setSleepTimer(AppRunner runner, MainPlayer player, boolean endOfTrack) {
		shadowOf(player).clickMenuItem(R.id.opt_sleep);
		runner.pump();
		AlertDialog sleep = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) sleep.findViewById(R.id.sleepTrackFinish)).setChecked(endOfTrack);
		sleep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runner.pump();
	}

	@Test
	public void sleepTimerStopsNowOrAtTheEndOfTheTrack() throws Exception {
		AppRunner runner = books("Book A/Long/70", "Book A/Next/70");
		MainPreferences.getSharedPreferences(runner.app).edit().putString("sleepOffset", "1").commit();
		MainPlayer player = runner.startPlayer();
		player.findViewById(R.id.playPause).performClick();
		runner.pump();

		// "end of track" ticked: still playing when the minute is up, stopped where the track ends
		setSleepTimer(runner, player, true);
		play(runner, 61000);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		play(runner, 10000);
		assertEquals(PlaybackService.STATE_STOPPED, runner.playback.getCurrentState());
		assertEquals("Next", title(runner));

		// not ticked: playback stops when the minute is up
		player.findViewById(R.id.playPause).performClick();
		runner.pump();
		setSleepTimer(runner, player, false);
		play(runner, 59000);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		play(runner, 2000);
		assertEquals(PlaybackService.STATE_STOPPED, runner.playback.getCurrentState());
		assertEquals(-1, runner.playback.getSleepTimer());
	}

	private void swipe(AppRunner runner, MainPlayer player, float x1, float y1, float x2, float y2) {
		long now = SystemClock.uptimeMillis();
		player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
		player.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x2, y2, 0));
		runner.pump();
	}

	@Test
	public void swipesFollowTheirActionsAndInvertSettings() throws Exception {
		AppRunner runner = books("Book A/First/5", "Book A/Second/5", "Book B/Third/5");
		MainPlayer player = runner.startPlayer();
		int[] cover = new int[2];
		player.findViewById(R.id.coverView).getLocationOnScreen(cover);
		float coverY = cover[1] + player.findViewById(R.id.coverView).getHeight() / 2f;
		float belowCoverY = cover[1] + player.findViewById(R.id.coverView).getHeight() + 20;

		// "position": a swipe to the right beside the cover goes to the next track, on the cover to
		// the next folder, inverted to the previous folder
		swipe(runner, player, 60, belowCoverY, 260, belowCoverY);
		assertEquals("Second", title(runner));
		swipe(runner, player, 60, coverY, 260, coverY);
		assertEquals("Third", title(runner));
		MainPreferences.getSharedPreferences(player).edit().putBoolean("swipeLeftRightInvert", true).commit();
		swipe(runner, player, 60, coverY, 260, coverY);
		assertEquals("First", title(runner));

		// "track": a swipe up goes to the next track, inverted to the previous one
		swipe(runner, player, 160, coverY + 40, 160, coverY - 40);
		assertEquals("Second", title(runner));
		MainPreferences.getSharedPreferences(player).edit().putBoolean("swipeUpDownInvert", true).commit();
		swipe(runner, player, 160, coverY + 40, 160, coverY - 40);
		assertEquals("First", title(runner));
	}
}
