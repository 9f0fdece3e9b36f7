/*
 * Tests the settings screens end to end: the player's menu opens MainPreferences, whose header
 * list shows one section fragment at a time, and static helpers tap headers, rows and list-dialog
 * entries as a user would. One test checks that chosen values show in summaries, are stored, and
 * change the player once it comes back from settings. Another checks that rows open their screens,
 * pickers and help dialogs and store what comes back; a third checks that each theme and
 * background is applied to the player and its list screens. NamesOnly is a content provider that
 * answers with a display name only, for image picks without a file path.
 */
package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.belsatix.ColorPickerDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Starts the player as AppRunner.startPlayer does, keeping its controller for the way back. */
	static ActivityController<MainPlayer> startPlayer(AppRunner runner) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(runner.app, MainPlayer.class);
		ActivityController<MainPlayer> controller = Robolectric.buildActivity(MainPlayer.class, launcher).setup();
		// Waits up to 20000 ms for the scan before handing back the controller.
		runner.waitUntil(runner::isScanDone, 20000);
		return controller;
	}

	/** The settings menu item of the player, then the header list it starts. */
	static MainPreferences openSettings(ActivityController<MainPlayer> player) {
		shadowOf(player.get()).clickMenuItem(R.id.opt_showPreferences);
		Intent intent = shadowOf(player.get()).getNextStartedActivity();
		assertEquals(MainPreferences.class.getName(), intent.getComponent().getClassName());
		// The started intent must name MainPreferences; the player is paused and stopped as on
		// leaving, then the settings activity is built from that intent.
		player.pause().stop();
		return Robolectric.buildActivity(MainPreferences.class, intent).setup().get();
	}

	/** Goes back to the header list and taps the header of a section, which shows it in place. */
	static PreferenceFragment openSection(MainPreferences headers, String section) {
		// A shown section fragment means the header list is hidden, so back returns to it first.
		if (!headers.getFragmentManager().getFragments().isEmpty()) {
			headers.onBackPressed();
		}
		ListView list = headers.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) list.getAdapter().getItem(i);
			if (section.equals(header.fragmentArguments.getString("section"))) {
				// A real row view from the adapter is clicked; idle runs the fragment transaction
				// before the fragment is read.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
			}
		}
		throw new AssertionError("no header " + section);
	}

	/** Taps the row of a preference in the section's list. */
	static Preference tap(PreferenceFragment fragment, String key) {
		// Finds the row by identity in the root adapter and clicks its real view; a preference not
		// on the screen fails.
		Preference pref = fragment.findPreference(key);
		PreferenceScreen screen = fragment.getPreferenceScreen();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == pref) {
				list.performItemClick(screen.getRootAdapter().getView(i, null, list), i, i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return pref;
			}
		}
		throw new AssertionError("not shown: " + key);
	}

	/** Taps a list setting and picks the entry with the given value in its dialog. */
	static ListPreference choose(PreferenceFragment fragment, String key, String value) {
		ListPreference pref = (ListPreference) tap(fragment, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// findIndexOfValue maps the value to its entry's index; a value missing from the list
		// gives -1.
		shadowOf(dialog).clickOnItem(pref.findIndexOfValue(value));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return pref;
	}

	static String summary(PreferenceFragment fragment, String key) {
		return String.valueOf(fragment.findPreference(key).getSummary());
	}

	static int imageOf(ImageButton button) {
		// The resource id the button's drawable was made from, as recorded by Robolectric's
		// drawable shadow.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void settingsShowTheirValuesAndTakeEffectOnReturn() throws Exception {
		File books = tmp.newFolder("books");
		TestAudio.mp3(new File(books, "Moby Dick/01.mp3"), "Loomings", "Herman Melville", "Moby Dick", 60);
		AppRunner runner = new AppRunner().withBooks(books);
		ActivityController<MainPlayer> player = startPlayer(runner);
		MainPreferences headers = openSettings(player);
		String[] sections = { "init", "reading", "display", "menu", "audiobook", "swipe", "lists", "playback", "energy",
				"keyguard", "alarm", "headset", "dock", "notification", "widget" };
		// The fifteen sections must match the header count, and each must hold at least one
		// preference.
		assertEquals(sections.length, headers.getListView().getAdapter().getCount());
		for (String section : sections) {
			assertTrue(section, openSection(headers, section).getPreferenceScreen().getPreferenceCount() > 0);
		}

		PreferenceFragment display = openSection(headers, "display");
		// The default theme's summary starts with "Transparent beveled", and after choosing white
		// with "White".
		assertTrue(summary(display, "theme"), summary(display, "theme").startsWith("Transparent beveled"));
		assertTrue(summary(display, "theme"), choose(display, "theme", "white").getSummary().toString().startsWith("White"));
		assertEquals("Black", choose(display, "buttonImages", "black").getSummary());
		PreferenceFragment audiobook = openSection(headers, "audiobook");
		assertEquals("Rewind and fast forward skip 30 seconds", String.valueOf(choose(audiobook, "seekTimespan", "30").getSummary()));
		// The chosen seek span is stored as the string "30".
		assertEquals("30", MainPreferences.getSharedPreferences(runner.app).getString("seekTimespan", null));

		player.restart();
		// Restart, then a canceled result from MainPreferences, as on coming back; the player is
		// ready once ffwd is enabled, within 5000 ms.
		shadowOf(player.get()).receiveResult(new Intent(player.get(), MainPreferences.class), Activity.RESULT_CANCELED, null);
		player.resume();
		runner.waitUntil(() -> player.get().findViewById(R.id.ffwd).isEnabled(), 5000);
		MainPlayer screen = player.get();
		assertEquals(R.style.Theme_White, screen.getThemeResId());
		// Black button images give ffwd_inv; one fast forward from 0 with a 30-second span reaches
		// 30000 ms.
		assertEquals(R.drawable.ffwd_inv, imageOf((ImageButton) screen.findViewById(R.id.ffwd)));
		screen.findViewById(R.id.ffwd).performClick();
		runner.pump();
		assertEquals(30000, runner.playback.getCurrentPosition());

		// the next start keeps the chosen theme
		player.pause().stop().destroy();
		// Destroyed and started afresh, the player must still use White, so the theme comes from
		// storage, not from the old activity.
		assertEquals(R.style.Theme_White, startPlayer(runner).get().getThemeResId());
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void clicksOpenTheirScreensAndDialogs() throws Exception {
		File books = tmp.newFolder("books");
		TestAudio.mp3(new File(books, "Moby Dick/01.mp3"), "Loomings", "Herman Melville", "Moby Dick", 5);
		File other = tmp.newFolder("other");
		TestAudio.mp3(new File(other, "Emma/01.mp3"), "Volume One", "Jane Austen", "Emma", 5);
		AppRunner.registerMedia(other);
		AppRunner runner = new AppRunner().withBooks(books);
		ActivityController<MainPlayer> player = startPlayer(runner);
		MainPreferences headers = openSettings(player);
		SharedPreferences prefs = MainPreferences.getSharedPreferences(runner.app);

		// main folder: the dialog's last entry opens the folder browser, whose result is stored
		PreferenceFragment init = openSection(headers, "init");
		tap(init, "main_folder");
		AlertDialog folders = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's last entry, index count - 1, starts SystemFolderList; its result comes back
		// through the selFolder extra.
		shadowOf(folders).clickOnItem(folders.getListView().getCount() - 1);
		Intent browse = nextStarted(headers);
		assertEquals(SystemFolderList.class.getName(), browse.getComponent().getClassName());
		shadowOf(headers).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("selFolder", other.getPath()));
		assertTrue(summary(init, "main_folder"), summary(init, "main_folder").endsWith(other.getPath()));

		tap(openSection(headers, "alarm"), "setAlarm");
		assertEquals(AlarmClock.class.getName(), nextStarted(headers).getComponent().getClassName());
		PreferenceFragment menu = openSection(headers, "menu");
		tap(menu, "menuDeviceButton");
		// The device-button row passes menuType 1 and the screen-button row 2.
		assertEquals(1, nextStarted(headers).getIntExtra("menuType", 0));
		tap(menu, "menuScreenButton");
		assertEquals(2, nextStarted(headers).getIntExtra("menuType", 0));

		// background image and colour: each shows up once its type is chosen
		PreferenceFragment display = openSection(headers, "display");
		// The portrait image row only exists once the background type is image.
		assertNull(display.findPreference("background_portrait"));
		choose(display, "background_type", "image");
		tap(display, "background_portrait");
		Intent getImage = nextStarted(headers);
		assertEquals(Intent.ACTION_GET_CONTENT, getImage.getAction());
		File png = new File(tmp.getRoot(), "back.png");
		// A picked file URI stores its path and shows it as the summary.
		shadowOf(headers).receiveResult(getImage, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(png.getPath(), prefs.getString("background_portrait", null));
		assertEquals(png.getPath(), summary(display, "background_portrait"));
		// pickers whose provider gives no path (no such provider, no data column): no path, no crash
		Robolectric.buildContentProvider(NamesOnly.class).create("names");
		// One URI with no provider and one whose provider has no path column: after each, the key
		// has no value, though the first pick had stored a path.
		for (String picked : new String[] {"content://nowhere/images/1", "content://names/images/1"}) {
			tap(display, "background_portrait");
			shadowOf(headers).receiveResult(nextStarted(headers), Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
			assertNull(prefs.getString("background_portrait", null));
		}
		choose(display, "background_type", "color");
		// Choosing colour removes the image row again.
		assertNull(display.findPreference("background_portrait"));
		tap(display, "background_color");
		pickColor(false);
		// The bar gives 0xFF000000 here; the title colour's default button gives 0xFF777777 and
		// the more-text colour's bar 0xFF888888, as asserted.
		assertEquals(0xFF000000, prefs.getInt("background_color", 0));

		PreferenceFragment notification = openSection(headers, "notification");
		tap(notification, "notificationTitleColor");
		pickColor(true);
		assertEquals(0xFF777777, prefs.getInt("notificationTitleColor", 0));
		tap(notification, "notificationMoreTextColor");
		pickColor(false);
		assertEquals(0xFF888888, prefs.getInt("notificationMoreTextColor", 0));

		tap(openSection(headers, "energy"), "help_timeouts");
		// Each help row shows an alert whose message is its help string.
		assertEquals(runner.app.getString(R.string.pref_helpTimeoutsInfo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		tap(openSection(headers, "headset"), "help_headsetVsPlay");
		assertEquals(runner.app.getString(R.string.help_headsetVsPlayInfo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// no widget app here: the widget entry opens its store page
		tap(openSection(headers, "widget"), "widget");
		// The widget row starts an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, nextStarted(headers).getAction());

		// back in the player, the new main folder is scanned
		player.restart();
		// Comes back from settings as in the first test; waitUntil's result is not checked, so the
		// assertion after it repeats the check with the screen text as message.
		shadowOf(player.get()).receiveResult(new Intent(player.get(), MainPreferences.class), Activity.RESULT_CANCELED, null);
		player.resume();
		runner.waitUntil(() -> AppRunner.screenText(player.get()).contains("Volume One"), 20000);
		assertTrue(AppRunner.screenText(player.get()), AppRunner.screenText(player.get()).contains("Volume One"));
	}

	/** A provider that names its images but gives no file path. */
	public static class NamesOnly extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Whatever projection is asked for, one row with only the display-name column, so a
			// lookup of a path column finds none.
			MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name"});
			cursor.addRow(new Object[] {"back.png"});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Insert, delete and update change nothing and report nothing changed.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** In the open ColorPickerDialog: the default button, or the bar with the current colour. */
	static void pickColor(boolean useDefault) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ColorPickerDialog);
		// The first child of the content root is the dialog's layout; child 1 is the bar and child
		// 2 the default button, an order this helper depends on.
		android.view.ViewGroup content = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		content.getChildAt(useDefault ? 2 : 1).performClick();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void themesAndBackgroundsShowOnThePlayer() throws Exception {
		File books = tmp.newFolder("books");
		TestAudio.mp3(new File(books, "Moby Dick/01.mp3"), "Loomings", "Herman Melville", "Moby Dick", 5);
		AppRunner runner = new AppRunner().withBooks(books);
		SharedPreferences prefs = MainPreferences.getSharedPreferences(runner.app);
		prefs.edit().putBoolean("quickHelpShown", true).commit();
		ActivityController<MainPlayer> player = startPlayer(runner);
		String[] themes = runner.app.getResources().getStringArray(R.array.themes);
		// Paired by index with the themes array: the loop runs over themes.length and reads
		// styles[i], so both need the same eleven entries in the same order.
		int[] styles = { R.style.Theme_TransBev, R.style.Theme_SquareBev, R.style.Theme_SquareFlat, R.style.Theme_Glassy,
				R.style.Theme_Gray, R.style.Theme_White, R.style.Theme_TransparentBlack, R.style.Theme_TransparentWhite,
				R.style.Theme_Android_Default, R.style.Theme_Android_Black, R.style.Theme_Android_Light };
		for (int i = 0; i < themes.length; i++) {
			prefs.edit().putString("theme", themes[i]).commit();
			// A pause and resume applies the newly stored theme.
			player.pause().resume();
			assertEquals(themes[i], styles[i], player.get().getThemeResId());
		}
		// the lists take the theme too: its style, its list attrs, and under white the grey back
		for (String theme : new String[] { "squareflat", "white" }) {
			boolean white = theme.equals("white");
			prefs.edit().putString("theme", theme).commit();
			// The cover opens FolderList and the bookmarks button BookmarkList; each must take the
			// theme's style, its listView attribute, and a light grey ColorDrawable background
			// exactly when the theme is white.
			player.get().findViewById(R.id.coverImage).performClick();
			Activity folders = ListScreens.next(player.get(), FolderList.class, runner);
			player.get().findViewById(R.id.bookmarks).performClick();
			for (Activity list : new Activity[] { folders, ListScreens.next(player.get(), BookmarkList.class, runner) }) {
				assertEquals(white ? R.style.Theme_White : R.style.Theme_SquareFlat, list.getThemeResId());
				TypedValue listView = new TypedValue();
				assertTrue(list.getTheme().resolveAttribute(R.attr.listView, listView, true));
				assertEquals(white ? R.style.whiteListView : R.style.darkListView, listView.resourceId);
				Drawable back = list.findViewById(R.id.background).getBackground();
				assertEquals(white, back instanceof ColorDrawable && ((ColorDrawable) back).getColor() == Color.LTGRAY);
			}
		}

		File png = new File(tmp.getRoot(), "back.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 40 by 60 ARGB bitmap is written as PNG at quality 100.
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		prefs.edit().putString("background_type", "image").putString("background_portrait", png.getPath()).commit();
		// A full stop and restart reloads the background from the stored settings.
		player.pause().stop().restart().resume();
		assertTrue(player.get().findViewById(R.id.mainView).getBackground() instanceof BitmapDrawable);
		prefs.edit().putString("background_type", "color").putInt("background_color", 0xFF336699).commit();
		player.pause().stop().restart().resume();
		// A colour background gives a ColorDrawable with the stored colour.
		assertEquals(0xFF336699, ((ColorDrawable) player.get().findViewById(R.id.mainView).getBackground()).getColor());
	}
}
