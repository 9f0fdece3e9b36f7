/*
 * Drives the app's playback service the way the platform and other apps reach it while no player
 * screen is in front: media-button broadcasts, plug and focus changes, phone states, notification
 * and remote-control taps, widget and watch commands, binding, and storage mount events. setUp
 * writes four 30-second tracks in two folders, starts the player through its launcher intent and
 * waits for the scan. Every test but the binding one then calls playAndLeave, so playback runs
 * with the screen stopped. The shared AppRunner supplies the app, the service, its playback
 * interface and pump, and the helpers call pump after each event so posted work runs before any
 * assertion.
 */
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import de.belsatix.audiobookplayer.playback.BookmarkInfo;
import de.belsatix.mortplayer.BasePlaybackConnection;
import de.belsatix.mortplayer.IBasePlaybackService;
import de.belsatix.mortplayer.IOnTrackChanged;
import de.belsatix.audiobookplayer.playback.PlaybackService;

/** The playback service beyond the screens: buttons, headset, calls, notification, other apps. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The temporary books root; the unmount test renames it away and back.
	 */
	private File books;
	/**
	 * Built fresh in setUp for each test; tearDown destroys the service it holds.
	 */
	private AppRunner runner;
	/**
	 * Controller of the player started in setUp; playAndLeave pauses and stops it through this.
	 */
	private ActivityController<MainPlayer> player;

	@Before
	public void setUp() throws Exception {
		books = tmp.newFolder("books");
		// File order drives the assertions: the track after the first is the second file's title,
		// and the next folder begins with the fourth file; the presto test counts on the tracks
		// ending after 30 seconds of play.
		TestAudio.mp3(new File(books, "Moby Dick/01.mp3"), "Loomings", "Herman Melville", "Moby Dick", 30);
		TestAudio.mp3(new File(books, "Moby Dick/02.mp3"), "The Carpet-Bag", "Herman Melville", "Moby Dick", 30);
		TestAudio.mp3(new File(books, "Moby Dick/03.mp3"), "The Spouter-Inn", "Herman Melville", "Moby Dick", 30);
		TestAudio.mp3(new File(books, "Walden/01.mp3"), "Economy", "Henry Thoreau", "Walden", 30);
		runner = new AppRunner().withBooks(books);
		// Launched as from the home screen, with the launcher action and category.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(runner.app, MainPlayer.class);
		player = Robolectric.buildActivity(MainPlayer.class, launcher).setup();
		// Blocks for up to 20000 ms until the scan of the books ends, so the first track is known
		// before any test acts.
		runner.waitUntil(runner::isScanDone, 20000);
	}

	/** Android ends the service with the app's process; its static state must not reach the next test. */
	@After
	public void tearDown() {
		runner.service.onDestroy();
	}

	/** The user presses play on the player and leaves it; the book plays on in the background. */
	private void playAndLeave() throws Exception {
		// Taps play on the visible player; pump lets the service take the command before its state
		// is checked.
		player.get().findViewById(R.id.playPause).performClick();
		runner.pump();
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		// Pausing and stopping the activity leaves playback to the service alone; the 1100 ms idle
		// then runs work posted on leaving.
		player.pause().stop();
		idle(1100);
	}

	/**
	 * Advances the main looper's clock by ms, running each task due in that span, with runner.pump
	 * on both sides so work queued now and work those tasks queue are both handled.
	 */
	private void idle(long ms) {
		runner.pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		runner.pump();
	}

	private String title() throws Exception {
		// Reads the current track's title through the service's playback interface, not from any
		// screen.
		return runner.playback.getTrackInfo().getTitle();
	}

	/** Android's ordered MEDIA_BUTTON broadcast for one key event. */
	private void key(int action, int code, long downTime, long eventTime) {
		// The event's repeat count and meta state are both 0, so the held-key cases below differ
		// only in eventTime measured against the same downTime.
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(downTime, eventTime, action, code, 0));
		// Sent ordered, like the platform's own media-button delivery, so the app's receiver gets
		// it as it would on a device.
		runner.app.sendOrderedBroadcast(button, null);
		runner.pump(); // the receiver runs and starts the service
		runner.pump(); // the service gets the command
	}

	/** Presses and releases the key count times in a row, quickly. */
	private void press(int code, int count) {
		// Each press is a down at now and an up 50 ms later with the same downTime, far below the
		// 1100 ms the held-key cases use, so every press is a short one.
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
		// Advancing 700 ms lets the service finish handling the presses before the title is read.
		idle(700);
		assertEquals("The Carpet-Bag", title());
		press(KeyEvent.KEYCODE_HEADSETHOOK, 1); // headsetPlay: play (toggles)
		idle(700);
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
	}

	@Test
	public void fourPressesLongPressAndHeldSpoolKeys() throws Exception {
		MainPreferences.getSharedPreferences(runner.app).edit().putBoolean("useHeadset", true).commit();
		playAndLeave();
		press(KeyEvent.KEYCODE_HEADSETHOOK, 4); // headsetPlay4x: nextFolder
		idle(700);
		// Four presses from the first folder's first track skip the rest of that folder and land
		// on the second folder's only track.
		assertEquals("Economy", title());

		// fast forward held: the first repeat past the long press timeout spools, then once a second
		long down = SystemClock.uptimeMillis();
		// First down of the held key at time down; the position is read as the baseline.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, down, down);
		int start = runner.playback.getCurrentPosition();
		// Same downTime, eventTime 1100 ms later: past the timeout, so this repeat alone must
		// spool at least 10000 ms from start.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, down, down + 1100);
		int first = runner.playback.getCurrentPosition();
		assertTrue(start + " -> " + first, first - start >= 10000);
		// Only 100 ms after the spooling repeat, this one must move the position by less than 1000
		// ms, so spools are spaced in time rather than sent per repeat.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, down, down + 1200);
		assertTrue(runner.playback.getCurrentPosition() - first < 1000);
		// After a second of clock, the repeat at down + 2200 spools again, so the total gain from
		// first must also reach 10000 ms; the up at down + 2300 ends the hold.
		idle(1000);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, down, down + 2200);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, down, down + 2300);
		assertTrue(runner.playback.getCurrentPosition() - first >= 10000);

		// the play key held past the timeout: headsetPlayLong, stop; its release sends nothing more
		down = SystemClock.uptimeMillis();
		// Down, a repeat 1100 ms later that counts as a long press, then the release at 1200 ms;
		// only the long press may act, leaving the player stopped.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, down, down);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, down, down + 1100);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, down, down + 1200);
		idle(700);
		assertEquals(PlaybackService.STATE_STOPPED, runner.playback.getCurrentState());
	}

	/** Opens RemoteControl from the notification's intent, clicks one button; it must close. */
	private void remoteClick(Intent tap, int button) throws Exception {
		ActivityController<RemoteControl> remote = Robolectric.buildActivity(RemoteControl.class, tap).setup();
		// Runs work the activity's start posts before its title bar is read.
		idle(100);
		// the dialog's title bar shows the track title
		assertEquals(title(), ((TextView) remote.get().getWindow().findViewById(android.R.id.title)).getText().toString());
		remote.get().findViewById(button).performClick();
		idle(100);
		assertTrue(remote.get().isFinishing());
		// The finished activity is taken through its full teardown and the clock advanced 1100 ms,
		// so each call starts with no RemoteControl open.
		remote.pause().stop().destroy();
		idle(1100);
	}

	@Test
	public void notificationShowsBookAndItsButtonsWork() throws Exception {
		playAndLeave();
		// The notification last passed to startForeground; its content view is inflated below to
		// read and press its views.
		Notification notification = shadowOf(runner.service).getLastForegroundNotification();
		// RemoteViews.apply builds real views in the app's context, with no parent.
		View view = notification.contentView.apply(runner.app, null);
		assertEquals("Loomings", ((TextView) view.findViewById(R.id.trackTitle)).getText().toString());
		assertEquals("Herman Melville / Moby Dick", ((TextView) view.findViewById(R.id.trackArtistAlbum)).getText().toString());
		// A click on the inflated view sends the pending intent behind it, pausing the playing
		// book.
		view.findViewById(R.id.playTrans).performClick();
		idle(100);
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());

		// a tap opens RemoteControl, whose buttons act and close it
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The intent kept inside the content PendingIntent must resolve to RemoteControl through
		// the manifest; each remoteClick below opens the dialog with it.
		assertEquals(RemoteControl.class.getName(), runner.app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
		// From paused on the first track: next track gives the second title, play resumes, next
		// folder reaches the second folder, startPlayer starts MainPlayer, stop stops, stopService
		// ends the service.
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
		// getState is static, so it still answers after the service ended; getNextStoppedService
		// shows a stopService call went out.
		assertEquals(PlaybackService.STATE_SERVICE_STOPPED, PlaybackService.getState());
		assertTrue(shadowOf(runner.app).getNextStoppedService() != null);
	}

	@Test
	public void unpluggingPausesAndPluggingInResumes() throws Exception {
		playAndLeave();
		// The noisy broadcast arrives while playing and must pause.
		runner.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle(100);
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
		// An unplug (state 0) then a plug (state 1) after the noisy pause: plugging in resumes the
		// pause the unplug caused.
		runner.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		runner.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle(100);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		// An A2DP sink state change from 2 to 0 while playing must pause again.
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
		// Robolectric's telephony shadow passes the ringing state to the service's listener, which
		// must pause.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle(100);
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
		// One short headset press while ringing; the state stays paused after the press is
		// handled.
		press(KeyEvent.KEYCODE_HEADSETHOOK, 1); // media buttons do nothing during a call
		idle(700);
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(100);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());

		AudioManager audio = (AudioManager) runner.app.getSystemService(Context.AUDIO_SERVICE);
		// The listener from the service's last focus request; calling it directly delivers focus
		// changes as AudioManager would.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// Play entries in the history before the focus loss, compared after the resume.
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

	@Test
	public void callEndResumesOnlyTheTrackTheCallPausedAndItsAutoBookmarks() throws Exception {
		playAndLeave();
		TelephonyManager phone = (TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle(2000);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// 2 s of ringing, then 12 s after the call ends: playback resumed, and the first file's
		// auto bookmark below must be past 5000 ms, so saving went on after the resume.
		idle(12000);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		// the auto bookmark is saved on after the call as after any resume
		int saved = runner.playback.readAutoBookmarksForUnfinished("Moby Dick/01.mp3", "filename").get(0).getPosition();
		assertTrue("auto bookmark at " + saved, saved > 5000);

		// a track chosen during the call stays stopped when the call ends, and plays when asked
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle(100);
		// Moving to the next track while the call pauses playback; at call end the newly chosen
		// track must stay stopped, since the call paused a different one.
		runner.playback.gotoNextTrack();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(100);
		assertEquals("The Carpet-Bag", title());
		assertEquals(PlaybackService.STATE_STOPPED, runner.playback.getCurrentState());
		runner.playback.play();
		idle(2000);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		// At least 1000 ms after 2000 ms of clock shows play really advanced.
		assertTrue(runner.playback.getCurrentPosition() >= 1000);
	}

	/** As on a device, the service's player refuses a call in a state that does not allow it. */
	private void strictPlayer() {
		// Reads the service's private field mp by reflection; ASSERT makes the shadow of its
		// platform MediaPlayer fail the test on calls invalid in its current state instead of
		// ignoring them.
		com.aocate.media.MediaPlayer mp = ReflectionHelpers.getField(runner.service, "mp");
		shadowOf(mp.getAndroidMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
	}

	@Test
	public void prestoSwitchKeepsTheTrackPlayingAndPlayable() throws Exception {
		playAndLeave();
		// With the 1100 ms from playAndLeave, about 5100 ms are played before the switch.
		idle(4000);
		// Switching presto off changes the player mid-play; a position of at least 4000 shows the
		// place carried over.
		runner.playback.setPrestoEnabled(false);
		idle(100);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		assertTrue(runner.playback.getCurrentPosition() >= 4000);
		// the new player goes on to the next track when this one ends
		idle(27000);
		// 5100 + 27000 = 32100 ms passes the 30-second track, so its completion must move on to
		// the second track and keep playing.
		assertEquals("The Carpet-Bag", title());
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());

		// switched back while stopped, the track still plays
		runner.playback.stop();
		// Presto is switched back while stopped, then strictPlayer makes any invalid call from
		// play on the new player fail.
		runner.playback.setPrestoEnabled(true);
		strictPlayer();
		runner.playback.play();
		idle(2000);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		assertTrue(runner.playback.getCurrentPosition() >= 1000);
	}

	@Test
	public void defaultAlarmReplacesAPlayingTrack() throws Exception {
		Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// Gives the default alarm URI a 60000 ms length in the shadow player, so the service can
		// open and prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(runner.app, alarm), new ShadowMediaPlayer.MediaInfo(60000, 0));
		playAndLeave();
		strictPlayer();
		runner.playback.playDefaultAlarm();
		idle(100);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		// The alarm plays under the app's alarm title, and the first file keeps exactly one auto
		// bookmark.
		assertEquals(runner.app.getString(R.string.alarmClock), title());
		// the book's place is kept
		assertEquals(1, runner.playback.readAutoBookmarksForUnfinished("Moby Dick/01.mp3", "filename").size());
	}

	private int historyCount(String name) throws Exception {
		// Counts history bookmarks whose name equals name; name must not be null, as equals is
		// called on it.
		int n = 0;
		for (BookmarkInfo b : runner.playback.readHistoryBookmarks()) {
			if (name.equals(b.getName())) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void stopServiceStopsTheService() throws Exception {
		playAndLeave();
		Intent stop = new Intent("de.belsatix.audiobookplayer.StopService");
		// resolveActivity checks the manifest's routing of the action; buildActivity then runs
		// StopService directly, as Robolectric does not launch activities from intents.
		assertEquals(StopService.class.getName(), runner.app.getPackageManager().resolveActivity(stop, 0).activityInfo.name);
		Robolectric.buildActivity(StopService.class, stop).setup();
		idle(100);
		assertEquals(PlaybackService.STATE_SERVICE_STOPPED, PlaybackService.getState());
		// isStoppedBySelf shows the service called stopSelf.
		assertTrue(shadowOf(runner.service).isStoppedBySelf());
	}

	@Test
	public void undockingFromTheCarStopsTheService() throws Exception {
		// The car-undock setting is stored before playback starts.
		MainPreferences.getSharedPreferences(runner.app).edit().putBoolean("exitUndockCar", true).commit();
		playAndLeave();
		runner.app.sendBroadcast(new Intent("android.app.action.EXIT_CAR_MODE"));
		idle(100);
		// Leaving car mode must start StopService by its action, and the service must end.
		assertEquals("de.belsatix.audiobookplayer.StopService", shadowOf(runner.app).getNextStartedActivity().getAction());
		assertEquals(PlaybackService.STATE_SERVICE_STOPPED, PlaybackService.getState());
		assertTrue(shadowOf(runner.service).isStoppedBySelf());
	}

	@Test
	public void otherAppsHearTheTrackAndControlThePlayer() throws Exception {
		playAndLeave();
		// The widget update sent when playback started carries the title, artist and playing
		// state.
		Intent widget = lastBroadcast(PlaybackService.WIDGET_UPDATE);
		assertEquals("Loomings", widget.getStringExtra("trackTitle"));
		assertEquals("Herman Melville", widget.getStringExtra("trackArtist"));
		assertEquals(PlaybackService.STATE_PLAYING, widget.getIntExtra("state", 0));

		// the widget's buttons
		runner.app.startService(new Intent(runner.app, PlaybackService.class).putExtra("widget", "play"));
		// Widget commands arrive as startService extras: "play" turns the playing book to paused,
		// "check" answers with a SERVICE_INIT naming this app's package, "stop" stops.
		idle(100);
		assertEquals(PlaybackService.STATE_PAUSED, lastBroadcast(PlaybackService.WIDGET_UPDATE).getIntExtra("state", 0));
		runner.app.startService(new Intent(runner.app, PlaybackService.class).putExtra("widget", "check"));
		idle(100);
		assertEquals("de.belsatix.audiobookplayer", lastBroadcast("de.belsatix.mortplayer.SERVICE_INIT").getStringExtra("service"));
		runner.app.startService(new Intent(runner.app, PlaybackService.class).putExtra("widget", "stop"));
		idle(100);
		assertEquals(PlaybackService.STATE_STOPPED, lastBroadcast(PlaybackService.WIDGET_UPDATE).getIntExtra("state", 0));

		// OpenWatch: its buttons and the text it shows
		runner.app.sendBroadcast(new Intent("com.smartmadsoft.openwatch.command.BUTTON_FF"));
		// From stopped on the first track, the watch's fast-forward command moves to the next
		// track, whose title its text reply carries in line2; its play-pause then starts playback.
		idle(100);
		assertEquals("The Carpet-Bag", lastBroadcast("com.smartmadsoft.openwatch.action.TEXT").getStringExtra("line2"));
		runner.app.sendBroadcast(new Intent("com.smartmadsoft.openwatch.command.BUTTON_PLAYPAUSE"));
		idle(100);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());

		// another player's service starts: this one stops
		runner.app.sendBroadcast(new Intent("de.belsatix.mortplayer.SERVICE_INIT").putExtra("service", "de.belsatix.folderplayer"));
		// A SERVICE_INIT naming another package makes this service stop itself.
		idle(100);
		assertEquals(PlaybackService.STATE_SERVICE_STOPPED, PlaybackService.getState());
		assertTrue(shadowOf(runner.service).isStoppedBySelf());
	}

	private Intent lastBroadcast(String action) {
		// Returns the last broadcast with the action, or null when none was sent, in which case
		// the caller's getter throws and the test fails.
		Intent last = null;
		for (Intent sent : shadowOf(runner.app).getBroadcastIntents()) {
			if (action.equals(sent.getAction())) {
				last = sent;
			}
		}
		return last;
	}

	@Test
	public void anotherAppBindsThePublicInterface() throws Exception {
		// One-element arrays let the anonymous callbacks store results, as captured locals must be
		// effectively final.
		final IBasePlaybackService[] bound = new IBasePlaybackService[1];
		final int[] changes = new int[1];
		BasePlaybackConnection connection = new BasePlaybackConnection(new BasePlaybackConnection.OnPlaybackConnection() {
			public void onPlaybackConnected(IBasePlaybackService service) {
				bound[0] = service;
			}

			public void onPlaybackDisconnected() {
				bound[0] = null;
			}
		}, new IOnTrackChanged.Stub() {
			public void onTrackChanged() {
				changes[0]++;
			}
		});
		// Bound by action with an explicit package, as the platform requires explicit intents for
		// binding to services.
		Intent bind = new Intent("de.belsatix.audiobookplayer.PlaybackService").setPackage("de.belsatix.audiobookplayer");
		assertTrue(runner.app.bindService(bind, connection, Context.BIND_AUTO_CREATE));
		idle(100);
		IBasePlaybackService base = bound[0];
		assertEquals("Loomings", base.getTrackInfo().getTitle());
		// Calls go straight through the binder interface; gotoNextTrack must raise onTrackChanged
		// at least once.
		base.play();
		assertEquals(PlaybackService.STATE_PLAYING, base.getCurrentState());
		base.pause();
		assertEquals(PlaybackService.STATE_PAUSED, base.getCurrentState());
		int before = changes[0];
		base.gotoNextTrack();
		assertEquals("The Carpet-Bag", base.getTrackInfo().getTitle());
		assertTrue(changes[0] > before);
		base.gotoNextFolder();
		// After gotoNextFolder the title is read through the app's own playback interface, which
		// must agree with the bound one.
		assertEquals("Economy", runner.playback.getTrackInfo().getTitle());
		base.setShuffleMode(1);
		assertEquals(1, base.getShuffleMode());
		// The sleep timer is set 600000 ms ahead and must read back within 1000 ms.
		long sleep = System.currentTimeMillis() + 600000;
		base.setSleepTimer(sleep, false);
		assertEquals(sleep, base.getSleepTimer(), 1000);
	}

	@Test
	public void unmountStopsWhenBooksAreGoneAndMountRescans() throws Exception {
		playAndLeave();
		File away = new File(tmp.getRoot(), "away");
		// Renaming the root away makes the books vanish before the unmount reaches the receiver.
		assertTrue(books.renameTo(away));
		// Robolectric leaves the manifest filters with a data scheme unmatched: Android's delivery by hand
		new PlayerBroadcastReceiver().onReceive(runner.app, new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(tmp.getRoot())));
		idle(100);
		// With its files gone, the service must end in STATE_NOFILE.
		assertEquals(PlaybackService.STATE_NOFILE, runner.playback.getCurrentState());

		assertTrue(away.renameTo(books));
		new PlayerBroadcastReceiver().onReceive(runner.app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(tmp.getRoot())));
		// Waits up to 20000 ms for the rescan after mounting to leave the service stopped; both
		// folders, 2, must come back.
		assertTrue(runner.waitUntil(() -> PlaybackService.getState() == PlaybackService.STATE_STOPPED, 20000));
		assertEquals(2, runner.playback.getFolderCount());
	}
}
