/*
 * Drives the bookmark screens of the player end to end under Robolectric, against a temporary
 * library of two tracks: 01.mp3 is 20 s and 02.mp3 is 5 s. Each test starts the player through
 * AppRunner, then clicks buttons, list rows, menus and dialogs. It checks both what the screens
 * list and what runner.playback stores. The open and returnToPlayer helpers stand in for Android's
 * start-for-result round trip: open keeps the Intent the player fired in requested, and
 * returnToPlayer must later hand the finished screen's result back against that same Intent. Every
 * UI step is followed by runner.pump so that service work has run before the asserts read it.
 */
package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.belsatix.NumberPicker;
import de.belsatix.audiobookplayer.playback.BookmarkInfo;
import de.belsatix.audiobookplayer.playback.PlaybackService;

/**
 * Each test gets a fresh folder, library and player from startPlayer, so bookmarks and history
 * never carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File books;
	private AppRunner runner;
	private MainPlayer player;
	/**
	 * The Intent of the last screen the player started; returnToPlayer replays the result against
	 * it, so it must come from the open call that started the screen being returned.
	 */
	private Intent requested;

	@Before
	public void startPlayer() throws Exception {
		books = tmp.newFolder("books");
		TestAudio.mp3(new File(books, "Book/01.mp3"), "One", "Author", "Book", 20);
		TestAudio.mp3(new File(books, "Book/02.mp3"), "Two", "Author", "Book", 5);
		runner = new AppRunner().withBooks(books);
		// 01.mp3 is the first track, so it is the current file until a test moves playback;
		// several asserts below rely on that.
		player = runner.startPlayer();
	}

	/** Clicks a button of the player and opens the screen it starts, bound to the service. */
	private <T extends Activity> T open(Class<T> cls, int button) {
		player.findViewById(button).performClick();
		requested = shadowOf(player).getNextStartedActivity();
		// Goes through the Intent the player really fired, so a button that starts the wrong
		// screen fails the class check in the overload below.
		return open(cls, requested);
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Checks the target class first, because buildActivity would happily start any class with
		// a mismatched Intent.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		runner.pump();
		// Two pumps give the screen time to finish binding to the service and loading its data
		// before the test reads it.
		runner.pump();
		return activity;
	}

	/** Hands the activity's result back to the player, as Android does when it finishes. */
	private void returnToPlayer(Activity activity) {
		// A screen that has not finished has no final result yet, so replaying its result code
		// would test nothing.
		assertTrue(activity.isFinishing());
		shadowOf(player).receiveResult(requested, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		runner.pump();
	}

	/**
	 * Reads the names straight from the ListView's adapter, so the list reflects what is displayed
	 * after filters rather than what is stored.
	 */
	private static List<String> names(BookmarkList list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = ((ListView) list.findViewById(android.R.id.list)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((BookmarkInfo) adapter.getItem(i)).getName());
		}
		return names;
	}

	/**
	 * The asserts below show what each position lists: 0 the user bookmarks, 1 those of the
	 * current file, 2 the history newest first, 3 last positions named after their file.
	 */
	private void select(BookmarkList list, int selection) {
		((Spinner) list.findViewById(R.id.bookmarkSelection)).setSelection(selection);
		runner.pump();
	}

	/** Long-clicks a row of the list and picks an entry of its menu. */
	private void rowMenu(BookmarkList list, int row, int entry) {
		ListView view = (ListView) list.findViewById(android.R.id.list);
		// Calls the listener directly with row used as both position and id, because Robolectric
		// performs no real long press on a row.
		view.getOnItemLongClickListener().onItemLongClick(view, null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		runner.pump();
	}

	/** Ticks boxes of the open BookmarkTypeSelDialog (user, last position, history) and presses OK. */
	private void deleteTypes(boolean user, boolean lastPos, boolean history) {
		// Takes the most recently shown dialog, so this must directly follow the action that
		// opened the type dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.bookmarkTypeUser)).setChecked(user);
		((CheckBox) dialog.findViewById(R.id.bookmarkTypeLastPos)).setChecked(lastPos);
		((CheckBox) dialog.findViewById(R.id.bookmarkTypeHistory)).setChecked(history);
		dialog.findViewById(R.id.ok).performClick();
		runner.pump();
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Yields null when no alert exists or it was dismissed, so an assert also fails when a
		// refusal shows no dialog at all.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void addBookmarkStoresNameAndTimeAndRefusesTakenOrEmptyName() throws Exception {
		BookmarkEdit edit = open(BookmarkEdit.class, R.id.addBookmark);
		NumberPicker second = (NumberPicker) edit.findViewById(R.id.second);
		EditText name = (EditText) edit.findViewById(R.id.bookmarkName);
		// a 20 s track: no hour picker, minutes only 0..0
		assertEquals(View.GONE, edit.findViewById(R.id.hour).getVisibility());
		((NumberPicker) edit.findViewById(R.id.minute)).setCurrent(3);
		// Setting 3 is clamped to 0, because the 20 s track has no whole minute.
		assertEquals(0, ((NumberPicker) edit.findViewById(R.id.minute)).getCurrent());
		assertEquals("01.mp3 - 0:00", name.getText().toString());
		second.findViewById(R.id.increment).performClick();
		second.findViewById(R.id.increment).performClick();
		// The default name follows the picked time, so two increments of the second picker turn
		// 0:00 into 0:02.
		assertEquals("01.mp3 - 0:02", name.getText().toString());
		edit.findViewById(R.id.ok).performClick();
		assertTrue(edit.isFinishing());
		List<BookmarkInfo> stored = runner.playback.readBookmarks(null, "name");
		assertEquals(1, stored.size());
		assertEquals("01.mp3 - 0:02", stored.get(0).getName());
		// Positions are stored in milliseconds: 0:02 becomes 2000.
		assertEquals(2000, stored.get(0).getPosition());
		assertTrue(stored.get(0).getFilename().endsWith("Book/01.mp3"));

		// the same name again is refused, and so is an empty one
		edit = open(BookmarkEdit.class, R.id.addBookmark);
		((EditText) edit.findViewById(R.id.bookmarkName)).setText("01.mp3 - 0:02");
		edit.findViewById(R.id.ok).performClick();
		// A taken name keeps the screen open and shows a message instead of storing a second
		// bookmark.
		assertEquals(edit.getString(R.string.bookmark_exists), dialogMessage());
		((EditText) edit.findViewById(R.id.bookmarkName)).setText("");
		edit.findViewById(R.id.ok).performClick();
		assertEquals(edit.getString(R.string.bookmark_noName), dialogMessage());
		// Neither refused attempt stored anything, so exactly the first bookmark remains.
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
		// Playback is still playing after the jump, not paused by the round trip through the
		// picker.
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		// The message carries the actual position, so a failure shows how far short of 3000 ms it
		// fell.
		assertTrue("" + runner.playback.getCurrentPosition(), runner.playback.getCurrentPosition() >= 3000);
	}

	@Test
	public void timePickerWithoutLengthReturnsThePickedTime() throws Exception {
		// Built with a bare Intent, so the picker gets no track length and no binding through the
		// player.
		TrackTimePicker picker = Robolectric.buildActivity(TrackTimePicker.class, new Intent(player, TrackTimePicker.class)).setup().get();
		((NumberPicker) picker.findViewById(R.id.minute)).setCurrent(2);
		picker.findViewById(R.id.ok).performClick();
		assertTrue(picker.isFinishing());
		// Without a length the result is in seconds: 2 minutes give 120, unlike the milliseconds
		// stored for bookmarks.
		assertEquals(120, shadowOf(picker).getResultIntent().getIntExtra("position", -1));
	}

	@Test
	public void bookmarkListRestoredBeforeTheServiceIsBoundShowsItsSelection() throws Exception {
		// The id -1 creates a new bookmark rather than updating an existing one.
		runner.playback.updateBookmark(-1, "Calm", new File(books, "Book/01.mp3").getAbsolutePath(), 1000);
		runner.playback.updateBookmark(-1, "Storm", new File(books, "Book/02.mp3").getAbsolutePath(), 3000);
		Bundle saved = new Bundle();
		// Selection 1 lists only bookmarks of the current file, which is 01.mp3 here.
		saved.putInt("selection", 1);
		// the spinner reports the restored selection at its first layout, before the binding
		ActivityController<BookmarkList> controller = Robolectric.buildActivity(BookmarkList.class, new Intent(player, BookmarkList.class));
		controller.create(saved).visible();
		controller.start().postCreate(saved).resume();
		runner.pump();
		// Only Calm belongs to 01.mp3, so seeing it alone proves the saved selection was applied
		// once the data arrived.
		assertEquals(Arrays.asList("Calm"), names(controller.get()));
	}

	@Test
	public void bookmarkListShowsEachSelectionFiltersAndPlaysTheTappedBookmark() throws Exception {
		String one = new File(books, "Book/01.mp3").getAbsolutePath();
		String two = new File(books, "Book/02.mp3").getAbsolutePath();
		runner.playback.updateBookmark(-1, "Storm", two, 3000);
		runner.playback.updateBookmark(-1, "Calm", one, 1000);
		// Playing and then stopping 01.mp3 writes its Play and Stop history entries and its last
		// position, which selections 2 and 3 show below.
		runner.playback.play();
		runner.pump();
		runner.playback.stop();
		runner.pump();
		BookmarkList list = open(BookmarkList.class, R.id.bookmarks);
		// User bookmarks are listed by name, not in the order they were added.
		assertEquals(Arrays.asList("Calm", "Storm"), names(list));
		select(list, 1);
		assertEquals(Arrays.asList("Calm"), names(list));
		select(list, 2);
		assertEquals(Arrays.asList("Stop", "Play"), names(list));
		select(list, 3);
		assertEquals(Arrays.asList("01.mp3"), names(list));
		select(list, 0);
		((EditText) list.findViewById(R.id.bookmarkSearch)).setText("Stor");
		// The search narrows the current selection by name, so Stor keeps only Storm.
		assertEquals(Arrays.asList("Storm"), names(list));

		ListView view = (ListView) list.findViewById(android.R.id.list);
		view.performItemClick(null, 0, 0);
		returnToPlayer(list);
		assertEquals(two, runner.playback.getTrackPath());
		assertEquals(PlaybackService.STATE_PLAYING, runner.playback.getCurrentState());
		// Tapping Storm switches to 02.mp3 and resumes there at its 3000 ms, even though playback
		// had been stopped.
		assertTrue("" + runner.playback.getCurrentPosition(), runner.playback.getCurrentPosition() >= 3000);
	}

	@Test
	public void rowMenuEditsAndDeletesAUserBookmark() throws Exception {
		// 61000 ms is 1 min 1 s, which the edit screen must split into minute 1.
		runner.playback.updateBookmark(-1, "Calm", new File(books, "Book/01.mp3").getAbsolutePath(), 61000);
		BookmarkList list = open(BookmarkList.class, R.id.bookmarks);
		rowMenu(list, 0, 1); // edit
		Intent editIntent = shadowOf(list).getNextStartedActivity();
		// The edit screen is started by the bookmark list, not by the player, so its Intent is
		// taken from the list.
		BookmarkEdit edit = open(BookmarkEdit.class, editIntent);
		assertEquals(1, ((NumberPicker) edit.findViewById(R.id.minute)).getCurrent());
		((EditText) edit.findViewById(R.id.bookmarkName)).setText("Quiet");
		edit.findViewById(R.id.ok).performClick();
		// The result goes back to the list that asked for it; returnToPlayer would deliver it to
		// the wrong activity.
		shadowOf(list).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		runner.pump();
		assertEquals(Arrays.asList("Quiet"), names(list));
		// A rename keeps the stored position untouched.
		assertEquals(61000, runner.playback.readBookmarks(null, "name").get(0).getPosition());

		rowMenu(list, 0, 2); // delete, then confirm
		// Deletion waits for this confirmation, so the list is checked only after the positive
		// button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.pump();
		assertEquals(0, names(list).size());
		// With no rows left, the list's empty view becomes visible.
		assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void deleteByTypeForTheChosenFileAndForAll() throws Exception {
		String one = new File(books, "Book/01.mp3").getAbsolutePath();
		String two = new File(books, "Book/02.mp3").getAbsolutePath();
		runner.playback.updateBookmark(-1, "Calm", one, 1000);
		runner.playback.updateBookmark(-1, "Storm", two, 3000);
		runner.playback.play();
		runner.pump();
		runner.playback.gotoBookmark(two, 0, 2); // leaves 01 with a last position and history
		runner.pump();
		runner.playback.stop(); // 02, the current file, gets a last position and history too
		runner.pump();
		BookmarkList list = open(BookmarkList.class, R.id.bookmarks);
		// Selection 0 still lists only user bookmarks, although both files now also carry history
		// and last positions.
		assertEquals(Arrays.asList("Calm", "Storm"), names(list));

		// user bookmarks of the chosen bookmark's file (01), not of the current track (02)
		rowMenu(list, 0, 3);
		deleteTypes(true, false, false);
		// Deleting the user bookmarks of 01.mp3 leaves Storm, which belongs to 02.mp3.
		assertEquals(Arrays.asList("Storm"), names(list));
		select(list, 3);
		// Unticked types survive: both files keep their last positions.
		assertEquals(Arrays.asList("01.mp3", "02.mp3"), names(list));

		// last positions and history of all files; user bookmarks stay
		shadowOf(list).clickMenuItem(R.id.opt_bookmarkDeleteAll);
		deleteTypes(false, true, true);
		// The list stays on selection 3, so the removed last positions empty it at once.
		assertEquals(0, names(list).size());
		select(list, 2);
		assertEquals(0, names(list).size());
		select(list, 0);
		// User bookmarks were not ticked, so Storm survives the delete for all files.
		assertEquals(Arrays.asList("Storm"), names(list));
	}

	@Test
	public void exportAndImportBookmarksThroughTheFolderList() throws Exception {
		runner.playback.updateBookmark(-1, "Calm", new File(books, "Book/01.mp3").getAbsolutePath(), 1000);
		BookmarkList list = open(BookmarkList.class, R.id.bookmarks);
		shadowOf(list).clickMenuItem(R.id.opt_bookmarkExport);
		SystemFolderList save = open(SystemFolderList.class, shadowOf(list).getNextStartedActivity());
		((EditText) save.findViewById(R.id.filename)).setText("saved");
		save.findViewById(R.id.save).performClick();
		assertTrue(save.isFinishing());
		// The typed name gets the .mpb extension and is written into the books folder the list
		// opens.
		assertTrue(new File(books, "saved.mpb").isFile());

		shadowOf(list).clickMenuItem(R.id.opt_bookmarkDeleteAll);
		deleteTypes(true, true, true);
		assertEquals(0, names(list).size());

		shadowOf(list).clickMenuItem(R.id.opt_bookmarkImport);
		SystemFolderList load = open(SystemFolderList.class, shadowOf(list).getNextStartedActivity());
		ListView rows = load.getListView();
		assertEquals(2, rows.getCount()); // the folder "Book", then "saved.mpb"
		// Row 1 is the saved file, the row after the folder; tapping it imports the file and
		// closes the list.
		rows.performItemClick(null, 1, 1);
		assertTrue(load.isFinishing());
		List<BookmarkInfo> imported = runner.playback.readBookmarks(null, "name");
		assertEquals(1, imported.size());
		assertEquals("Calm", imported.get(0).getName());
		// The import restores both the name and the millisecond position.
		assertEquals(1000, imported.get(0).getPosition());
	}

	@Test
	public void historyKeepsPlayPauseSeekAndStopTenAFile() throws Exception {
		runner.playback.play();
		runner.pump();
		runner.playback.seek(5000);
		// Lets 11 s of delayed main-looper tasks run between the seek and the pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		runner.pump();
		runner.playback.pause();
		runner.pump();
		runner.playback.pause(); // resumes
		runner.pump();
		runner.playback.stop();
		runner.pump();
		BookmarkList list = open(BookmarkList.class, R.id.bookmarks);
		select(list, 2);
		// Newest first: the six actions above give six entries, and the seek yields two of them.
		assertEquals(Arrays.asList("Stop", "Play", "Pause", "After seeking", "Before seeking", "Play"), names(list));

		for (int i = 0; i < 6; i++) {
			// Playback is stopped here, so the first call plays, and the six calls alternate play
			// and pause, ending with pause.
			runner.playback.pause(); // play and pause by turns
			runner.pump();
		}
		// Spinners skip the listener when the selection does not change, so switching away to 1
		// and back to 2 forces a reload.
		select(list, 1);
		select(list, 2);
		// 6 old plus 6 new entries make 12, and only the 10 newest are kept, so the newest is the
		// last Pause.
		assertEquals(10, names(list).size());
		assertEquals("Pause", names(list).get(0));
	}
}
