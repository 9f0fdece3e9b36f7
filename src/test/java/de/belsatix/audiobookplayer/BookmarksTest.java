package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.belsatix.NumberPicker;
import de.belsatix.audiobookplayer.playback.BookmarkInfo;
import de.belsatix.audiobookplayer.playback.PlaybackService;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File books;
	private AppRunner runner;
	private MainPlayer player;
	private Intent requested;

	@Before
	public void startPlayer() throws Exception {
		// each test is a new app process: the service's static state starts afresh
		Field state = PlaybackService.class.getDeclaredField("state");
		state.setAccessible(true);
		state.setInt(null, PlaybackService.STATE_SERVICE_STOPPED);
		books = tmp.newFolder("books");
		TestAudio.mp3(new File(books, "Book/01.mp3"), "One", "Author", "Book", 5);
		TestAudio.mp3(new File(books, "Book/02.mp3"), "Two", "Author", "Book", 30);
		runner = new AppRunner().withBooks(books);
		player = runner.startPlayer();
	}

	/** Clicks a button of the player and opens the screen it starts, bound to the service. */
	private <T extends Activity> T open(Class<T> cls, int button) {
		player.findViewById(button).performClick();
		requested = shadowOf(player).getNextStartedActivity();
		return open(cls, requested);
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		runner.pump();
		runner.pump();
		return activity;
	}

	/** Hands the activity's result back to the player, as Android does when it finishes. */
	private void returnToPlayer(Activity activity) {
		assertTrue(activity.isFinishing());
		shadowOf(player).receiveResult(requested, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		runner.pump();
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void addBookmarkStoresNameAndTimeAndRefusesTakenOrEmptyName() throws Exception {
		BookmarkEdit edit = open(BookmarkEdit.class, R.id.addBookmark);
		NumberPicker second = (NumberPicker) edit.findViewById(R.id.second);
		EditText name = (EditText) edit.findViewById(R.id.bookmarkName);
		// a 5 s track: no hour picker, minutes only 0..0
		assertEquals(View.GONE, edit.findViewById(R.id.hour).getVisibility());
		((NumberPicker) edit.findViewById(R.id.minute)).setCurrent(3);
		assertEquals(0, ((NumberPicker) edit.findViewById(R.id.minute)).getCurrent());
		assertEquals("01.mp3 - 0:00", name.getText().toString());
		second.findViewById(R.id.increment).performClick();
		second.findViewById(R.id.increment).performClick();
		assertEquals("01.mp3 - 0:02", name.getText().toString());
		edit.findViewById(R.id.ok).performClick();
		assertTrue(edit.isFinishing());
		List<BookmarkInfo> stored = runner.playback.readBookmarks(null, "name");
		assertEquals(1, stored.size());
		assertEquals("01.mp3 - 0:02", stored.get(0).getName());
		assertEquals(2000, stored.get(0).getPosition());
		assertTrue(stored.get(0).getFilename().endsWith("Book/01.mp3"));

		// the same name again is refused, and so is an empty one
		edit = open(BookmarkEdit.class, R.id.addBookmark);
		((EditText) edit.findViewById(R.id.bookmarkName)).setText("01.mp3 - 0:02");
		edit.findViewById(R.id.ok).performClick();
		assertEquals(edit.getString(R.string.bookmark_exists), dialogMessage());
		((EditText) edit.findViewById(R.id.bookmarkName)).setText("");
		edit.findViewById(R.id.ok).performClick();
		assertEquals(edit.getString(R.string.bookmark_noName), dialogMessage());
		assertEquals(1, runner.playback.readBookmarks(null, "name").size());
	}

	@Test
	public void setTimeMovesThePositionAndResumesPlayback() throws Exception {
		runner.playback.play();
		runner.pump();
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		TrackTimePicker picker = open(TrackTimePicker.class, R.id.setTimeBig);
		((NumberPicker) picker.findViewById(R.id.second)).setCurrent(3);
		picker.findViewById(R.id.ok).performClick();
		returnToPlayer(picker);
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		assertTrue("" + runner.playback.getCurrentPosition(), runner.playback.getCurrentPosition() >= 3000);
	}
}
