package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.belsatix.audiobookplayer.playback.BookmarkInfo;
import de.belsatix.audiobookplayer.playback.PlaybackService;

/** The playback service beyond the screens: buttons, headset, calls, notification, other apps. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File books;
	private AppRunner runner;
	private ActivityController<MainPlayer> player;

	@Before
	public void setUp() throws Exception {
		books = tmp.newFolder("books");
		TestAudio.mp3(new File(books, "Moby Dick/01.mp3"), "Loomings", "Herman Melville", "Moby Dick", 30);
		TestAudio.mp3(new File(books, "Moby Dick/02.mp3"), "The Carpet-Bag", "Herman Melville", "Moby Dick", 30);
		TestAudio.mp3(new File(books, "Moby Dick/03.mp3"), "The Spouter-Inn", "Herman Melville", "Moby Dick", 30);
		TestAudio.mp3(new File(books, "Walden/01.mp3"), "Economy", "Henry Thoreau", "Walden", 30);
		runner = new AppRunner().withBooks(books);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(runner.app, MainPlayer.class);
		player = Robolectric.buildActivity(MainPlayer.class, launcher).setup();
		runner.waitUntil(runner::isScanDone, 20000);
	}

	/** The user presses play on the player and leaves it; the book plays on in the background. */
	private void playAndLeave() throws Exception {
		player.get().findViewById(R.id.playPause).performClick();
		runner.pump();
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		player.pause().stop();
		idle(1100);
	}

	private void idle(long ms) {
		runner.pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		runner.pump();
	}

	private String title() throws Exception {
		return runner.playback.getTrackInfo().getTitle();
	}

	/** Android's ordered MEDIA_BUTTON broadcast for one key event. */
	private void key(int action, int code, long downTime, long eventTime) {
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(downTime, eventTime, action, code, 0));
		runner.app.sendOrderedBroadcast(button, null);
		runner.pump();
	}

	/** Presses and releases the key count times in a row, quickly. */
	private void press(int code, int count) {
		for (int i = 0; i < count; i++) {
			long now = SystemClock.uptimeMillis();
			key(KeyEvent.ACTION_DOWN, code, now, now);
			key(KeyEvent.ACTION_UP, code, now, now + 50);
		}
	}

	@Test
	public void headsetButtonPressesMapToHeadsetActions() throws Exception {
		MainPreferences.getSharedPreferences(runner.app).edit().putBoolean("useHeadset", true).commit();
		playAndLeave();
		press(KeyEvent.KEYCODE_HEADSETHOOK, 2); // headsetPlay2x: next
		idle(700);
		assertEquals("The Carpet-Bag", title());
		press(KeyEvent.KEYCODE_HEADSETHOOK, 1); // headsetPlay: play (toggles)
		idle(700);
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
	}

	/** Opens RemoteControl from the notification's intent, clicks one button; it must close. */
	private void remoteClick(Intent tap, int button) {
		ActivityController<RemoteControl> remote = Robolectric.buildActivity(RemoteControl.class, tap).setup();
		idle(100);
		remote.get().findViewById(button).performClick();
		idle(100);
		assertTrue(remote.get().isFinishing());
		remote.pause().stop().destroy();
		idle(1100);
	}

	@Test
	public void notificationShowsBookAndItsButtonsWork() throws Exception {
		playAndLeave();
		Notification notification = shadowOf(runner.service).getLastForegroundNotification();
		View view = notification.contentView.apply(runner.app, null);
		assertEquals("Loomings", ((TextView) view.findViewById(R.id.trackTitle)).getText().toString());
		assertEquals("Herman Melville / Moby Dick", ((TextView) view.findViewById(R.id.trackArtistAlbum)).getText().toString());
		view.findViewById(R.id.playTrans).performClick();
		idle(100);
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());

		// a tap opens RemoteControl, whose buttons act and close it
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(RemoteControl.class.getName(), runner.app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
		remoteClick(tap, R.id.trackNext);
		assertEquals("The Carpet-Bag", title());
		remoteClick(tap, R.id.playPause);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		remoteClick(tap, R.id.folderNext);
		assertEquals("Economy", title());
		remoteClick(tap, R.id.startPlayer);
		assertEquals(MainPlayer.class.getName(), shadowOf(runner.app).getNextStartedActivity().getComponent().getClassName());
		remoteClick(tap, R.id.stop);
		assertEquals(PlaybackService.STATE_STOPPED, runner.playback.getCurrentState());
		remoteClick(tap, R.id.stopService);
		assertEquals(PlaybackService.STATE_SERVICE_STOPPED, PlaybackService.getState());
		assertTrue(shadowOf(runner.app).getNextStoppedService() != null);
	}

	@Test
	public void unpluggingPausesAndPluggingInResumes() throws Exception {
		playAndLeave();
		runner.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle(100);
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
		runner.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		runner.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle(100);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		runner.app.sendBroadcast(new Intent("android.bluetooth.a2dp.action.SINK_STATE_CHANGED")
				.putExtra("android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE", 2)
				.putExtra("android.bluetooth.a2dp.extra.SINK_STATE", 0));
		idle(100);
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
	}

	@Test
	public void callAndTransientFocusLossPauseAndTheirEndResumes() throws Exception {
		playAndLeave();
		TelephonyManager phone = (TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle(100);
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(100);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());

		AudioManager audio = (AudioManager) runner.app.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		int plays = historyCount("play");
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		idle(100);
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle(100);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		// a resume after another app's sound is no play of the user's: no history entry
		assertEquals(plays, historyCount("play"));
	}

	private int historyCount(String name) throws Exception {
		int n = 0;
		for (BookmarkInfo b : runner.playback.readHistoryBookmarks()) {
			if (name.equals(b.getName())) {
				n++;
			}
		}
		return n;
	}
}
