/*
 * Drives the alarm clock end to end under Robolectric, with the clock fixed early on a Monday and
 * one audio book on disk. The tests edit alarm rows through the list's dialogs and check what
 * AlarmManager schedules. They fire the due alarm and work the alarm screen's snooze and exit,
 * reschedule after boot and package replacement, and open the lock screen when the screen goes
 * off. Each test gets a fresh AppRunner wired to the real PlaybackService. nextAlarm reads the
 * next alarm that the shadow AlarmManager holds.
 */
package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;

import de.belsatix.audiobookplayer.playback.AlarmClockInfo;
import de.belsatix.audiobookplayer.playback.PlaybackService;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {
	/**
	 * Each test gets its own book folder, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppRunner runner;
	private AlarmManager alarmManager;

	/** Monday 3 June 2024, 06:58 local time. */
	private static long at(int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the milliseconds and every other field that set() leaves alone, so
		// results can be compared exactly with scheduled trigger times.
		cal.clear();
		cal.set(2024, Calendar.JUNE, day, hour, minute, 0);
		return cal.getTimeInMillis();
	}

	@Before
	public void setUp() throws Exception {
		// Two minutes before the one-time 07:00 alarm the tests set, and just after the 06:30
		// workday alarm, on the day the tests treat as Monday.
		SystemClock.setCurrentTimeMillis(at(3, 6, 58));
		File books = tmp.newFolder("books");
		// One book with one titled track, whose title the alarm and lock screens are expected to
		// show.
		TestAudio.mp3(new File(books, "Moby Dick/01.mp3"), "Loomings", "Herman Melville", "Moby Dick", 5);
		runner = new AppRunner().withBooks(books);
		alarmManager = (AlarmManager) runner.app.getSystemService(Context.ALARM_SERVICE);
	}

	private long nextAlarm() {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		// -1 stands for no scheduled alarm, which the reboot test checks before its broadcast.
		return alarm == null ? -1 : alarm.getTriggerAtMs();
	}

	private AlarmClock openAlarmClock() {
		MainPlayer player = runner.startPlayer();
		player.onOptionsItemSelected(new RoboMenuItem(R.id.opt_alarm));
		// Robolectric only records the started activity, so the test checks the intent and builds
		// AlarmClock from it itself.
		Intent intent = shadowOf(player).getNextStartedActivity();
		assertEquals(AlarmClock.class.getName(), intent.getComponent().getClassName());
		AlarmClock clock = Robolectric.buildActivity(AlarmClock.class, intent).setup().get();
		ListView list = (ListView) clock.findViewById(android.R.id.list);
		// The rows arrive asynchronously; once the adapter has ten, pumping lets the list lay out
		// its child views, which the indexed clicks below rely on.
		assertTrue(runner.waitUntil(() -> list.getCount() == 10, 5000));
		runner.pump();
		assertEquals(10, list.getChildCount());
		return clock;
	}

	private void editRow(AlarmClock clock, int position, int hour, int minute) {
		ListView list = (ListView) clock.findViewById(android.R.id.list);
		// Clicking a row opens its edit dialog, which is then the latest AlertDialog shown.
		list.performItemClick(list.getChildAt(position), position, position);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		TimePicker time = (TimePicker) dialog.findViewById(R.id.alarmTime);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Pumping delivers the service intents that the save sent, so the alarms are rescheduled
		// before the caller checks them.
		runner.pump();
	}

	// A tall screen shows all ten rows. Its own sandbox also keeps what this test leaves behind
	// away from the lock screen test, which otherwise hangs in layout when it follows this one.
	// The app is instrumented for the same clock as the next test, so the one-time alarm is not
	// taken as passed.
	@Test
	@Config(qualifiers = "h1200dp", instrumentedPackages = "de.belsatix.audiobookplayer")
	public void alarmClockSetsRowsAndSchedulesNextAlarm() throws Exception {
		AlarmClock clock = openAlarmClock();

		// workdays 06:30: today's has passed, so Tuesday's is next
		editRow(clock, 1, 6, 30);
		// The list is indexed by alarm type, so Calendar's day constants, with Sunday as 1, pick
		// the weekday entries directly.
		List<AlarmClockInfo> infos = runner.playback.getAlarmClockInfos();
		for (int day = Calendar.MONDAY; day <= Calendar.FRIDAY; day++) {
			assertTrue(infos.get(day).isActive());
			// 390 minutes after midnight is 6 * 60 + 30, that is 06:30.
			assertEquals(390, infos.get(day).getTime());
		}
		assertFalse(infos.get(Calendar.SATURDAY).isActive());
		// At 06:58 Monday's 06:30 has passed, so day 4 at 06:30 is the earliest trigger.
		assertEquals(at(4, 6, 30), nextAlarm());

		// the one-time alarm at 07:00 comes first, and its row shows the date
		editRow(clock, 0, 7, 0);
		// 07:00 on day 3 is two minutes away, which is earlier than Tuesday's alarm.
		assertEquals(at(3, 7, 0), nextAlarm());
		String screen = AppRunner.screenText(clock);
		assertTrue(screen, screen.contains(android.text.format.DateFormat.getDateFormat(clock).format(at(3, 7, 0))));

		// the row icon switches a weekday; the list is what the user sees
		ListView list = (ListView) clock.findViewById(android.R.id.list);
		// Child 8 is the Saturday row only because all rows are on screen, so child and adapter
		// positions agree.
		list.getChildAt(8).findViewById(R.id.active).performClick();
		runner.pump();
		assertTrue(runner.playback.getAlarmClockInfos().get(Calendar.SATURDAY).isActive());
		// The drawable's resource id shows that the icon itself was redrawn, not just the stored
		// flag.
		assertEquals(R.drawable.alarm_on,
				shadowOf(((android.widget.ImageView) list.getChildAt(8).findViewById(R.id.active)).getDrawable()).getCreatedFromResId());
		// the one-time alarm switched off by its icon is no longer scheduled
		list.getChildAt(0).findViewById(R.id.active).performClick();
		runner.pump();
		assertEquals(at(4, 6, 30), nextAlarm());
	}

	// FolderManager reads the wall clock through both android.text.format.Time and
	// System.currentTimeMillis; instrumenting the app makes both see Robolectric's clock, as on a
	// device, so the one-time alarm is used up exactly when it fires.
	@Test
	@Config(qualifiers = "h1200dp", instrumentedPackages = "de.belsatix.audiobookplayer")
	public void firedAlarmOpensAlarmScreenThatPlaysSnoozesAndExits() throws Exception {
		// Checked below: volume 50 gives half the music stream's maximum, and snooze 600 gives an
		// alarm 600000 ms later, so the snooze time is in seconds.
		MainPreferences.getSharedPreferences(runner.app).edit().putString("alarmVolume", "50")
				.putString("alarmTheme", "white").putString("alarmSnoozeTime", "600").commit();
		AlarmClock clock = openAlarmClock();
		editRow(clock, 0, 7, 0);
		editRow(clock, 1, 6, 30);
		assertEquals(at(3, 7, 0), nextAlarm());
		clock.finish();
		runner.pump();

		// Moves the fake clock from 06:58 to 07:01, past the one-time alarm but not Tuesday's.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		// Only alarms that are already due fire; the app answers with an activity start carrying
		// the ALARM action.
		runner.fireDueAlarms();
		Intent intent = shadowOf(runner.app).getNextStartedActivity();
		assertEquals("de.belsatix.audiobookplayer.ALARM", intent.getAction());
		AlarmScreen screen = Robolectric.buildActivity(AlarmScreen.class, intent).setup().get();
		assertTrue(runner.waitUntil(() -> PlaybackService.getState() == PlaybackService.STATE_PLAYING, 5000));
		assertEquals("white", screen.currentTheme);
		AudioManager audio = (AudioManager) runner.app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(AppRunner.screenText(screen).contains("Loomings"));
		// the one-time alarm is used up; Tuesday's workday alarm is next
		assertEquals(at(4, 6, 30), nextAlarm());

		screen.findViewById(R.id.snooze).performClick();
		runner.pump();
		assertEquals(PlaybackService.STATE_PAUSED, runner.playback.getCurrentState());
		// The 1000 ms delta allows for clock time that passes while the snooze is handled.
		assertEquals(ShadowSystem.currentTimeMillis() + 600000, nextAlarm(), 1000);

		screen.findViewById(R.id.toMainPlayer).performClick();
		assertEquals(MainPlayer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// Once the player opens, Tuesday's alarm is again the next one scheduled.
		assertEquals(at(4, 6, 30), nextAlarm());

		AlarmScreen again = Robolectric.buildActivity(AlarmScreen.class, intent).setup().get();
		runner.waitUntil(() -> again.findViewById(R.id.exitAlarm).isEnabled(), 5000);
		again.findViewById(R.id.exitAlarm).performClick();
		assertTrue(again.isFinishing());
		// Exiting the alarm stops PlaybackService, and the shadow application records the stop.
		assertEquals(PlaybackService.class.getName(), shadowOf(runner.app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void alarmsAreSetAgainAfterRebootAndUpdate() throws Exception {
		List<AlarmClockInfo> infos = runner.playback.getAlarmClockInfos();
		AlarmClockInfo monday = infos.get(Calendar.MONDAY);
		monday.setActive(true);
		monday.setTime(6 * 60);
		runner.playback.setAlarmClockInfo(monday);
		// Saving the info alone leaves AlarmManager empty here, so the alarms below come from the
		// broadcasts.
		assertEquals(-1, nextAlarm());

		runner.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runner.waitUntil(() -> nextAlarm() != -1, 2000);
		// 06:00 on day 3 had passed at 06:58, so the next Monday, day 10, is the trigger.
		assertEquals(at(10, 6, 0), nextAlarm());

		// Cancels the alarm set at boot, so the package-replaced path has to schedule it anew.
		alarmManager.cancel(shadowOf(alarmManager).peekNextScheduledAlarm().operation);
		// Robolectric's manifest receivers take no data schemes, so the receiver gets it directly
		new PlayerBroadcastReceiver().onReceive(runner.app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:de.belsatix.audiobookplayer")));
		runner.waitUntil(() -> nextAlarm() != -1, 2000);
		assertEquals(at(10, 6, 0), nextAlarm());
	}

	@Test
	public void screenOffWhilePlayingOpensLockScreenInChosenLayout() throws Exception {
		MainPlayer player = runner.startPlayer();
		runner.playback.play();
		assertTrue(runner.waitUntil(() -> PlaybackService.getState() == PlaybackService.STATE_PLAYING, 5000));

		// without keyguardPopup nothing opens
		runner.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		runner.pump();
		assertNull(shadowOf(runner.app).getNextStartedActivity());

		// The onscreen layout without an exit button: no slide handle and a hidden main exit
		// button, as checked below.
		MainPreferences.getSharedPreferences(runner.app).edit().putBoolean("keyguardPopup", true)
				.putString("keyguardLayout", "onscreen").putBoolean("keyguardExitButton", false).commit();
		runner.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		runner.pump();
		Intent intent = shadowOf(runner.app).getNextStartedActivity();
		assertEquals(LockScreen.class.getName(), intent.getComponent().getClassName());
		LockScreen lock = Robolectric.buildActivity(LockScreen.class, intent).setup().get();
		runner.pump();
		assertNull(lock.findViewById(R.id.slideHandleButton));
		assertEquals(android.view.View.GONE, lock.findViewById(R.id.exitLockMain).getVisibility());
		assertTrue(AppRunner.screenText(lock).contains("Loomings"));
		// This layout still has exitLockDrawer, and a click on it finishes the lock screen.
		lock.findViewById(R.id.exitLockDrawer).performClick();
		assertTrue(lock.isFinishing());

		// Without both keys the defaults apply: the drawer layout with its slide handle and a
		// usable main exit button.
		MainPreferences.getSharedPreferences(runner.app).edit().remove("keyguardLayout").remove("keyguardExitButton").commit();
		LockScreen drawer = Robolectric.buildActivity(LockScreen.class, intent).setup().get();
		runner.pump();
		assertNotNull(drawer.findViewById(R.id.slideHandleButton));
		drawer.findViewById(R.id.exitLockMain).performClick();
		assertTrue(drawer.isFinishing());
	}
}
