/*
 * Drives the app through Robolectric to check how the library is set up and how covers are chosen.
 * The first test follows a first start: the wizard dialog leads to InitPreferences, whose
 * main-folder preference offers a list of roots. Once a root is chosen and the result is handed
 * back to the player, the player scans that root and shows the book. The second test builds three
 * book folders and steps through them with the next-folder button. One folder has an image beside
 * the track, one has a picture inside a hand-built ID3 tag, and one has only a tagged track.
 */
package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LibraryScanTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstStartChoosesMainFolderThroughInitPreferences() throws Exception {
		// The book lies in the emulated external storage, which is the path the first root entry
		// later resolves to, as the main_folder assertion checks.
		File root = Environment.getExternalStorageDirectory();
		TestAudio.mp3(new File(root, "Emma/01.mp3"), "Chapter One", "Jane Austen", "Emma", 3);
		AppRunner.registerMedia(root);
		AppRunner runner = new AppRunner();
		// A launcher intent, as a tap on the home screen sends, so the player starts as a user
		// would start it.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(runner.app, MainPlayer.class);
		MainPlayer player = Robolectric.buildActivity(MainPlayer.class, launcher).setup().get();
		// Waits up to two seconds for the first-start wizard dialog.
		runner.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);

		// the wizard's "Next" opens InitPreferences
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runner.pump();
		// Kept so that this same request can be answered with receiveResult once the folder is
		// chosen.
		ShadowActivity.IntentForResult initPrefs = shadowOf(player).getNextStartedActivityForResult();
		assertEquals(InitPreferences.class.getName(), initPrefs.intent.getComponent().getClassName());
		InitPreferences prefs = Robolectric.buildActivity(InitPreferences.class, initPrefs.intent).setup().get();
		Preference mainFolder = prefs.findPreference("main_folder");
		// Every listed setting must exist and must already show a summary.
		for (String key : new String[] { "updateTimespan", "sleepOffset", "layout_portrait", "layout_landscape", "layoutCar_portrait",
				"layoutCar_landscape", "theme", "trackSortMode", "keyguardLayout", "keyguardTheme", "autoBookmarkRewind", "seekTimespan" }) {
			assertTrue(key, prefs.findPreference(key) != null && prefs.findPreference(key).getSummary() != null);
		}

		// "other" opens the system folder list in mode 0
		mainFolder.getOnPreferenceClickListener().onPreferenceClick(mainFolder);
		AlertDialog roots = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(roots).clickOnItem(roots.getListView().getCount() - 1);
		runner.pump();
		Intent other = shadowOf(prefs).getNextStartedActivity();
		assertEquals(SystemFolderList.class.getName(), other.getComponent().getClassName());
		// The default of -1 makes a missing extra fail instead of passing as 0.
		assertEquals(0, other.getIntExtra("mode", -1));

		// the first root entry becomes the main folder; back in the player it is scanned
		mainFolder.getOnPreferenceClickListener().onPreferenceClick(mainFolder);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		runner.pump();
		assertEquals(root.getAbsolutePath(), MainPreferences.getSharedPreferences(prefs).getString("main_folder", null));
		prefs.finish();
		// Returning RESULT_OK for the InitPreferences request is what lets the player go on to
		// scan, and the long wait below allows for that scan.
		shadowOf(player).receiveResult(initPrefs.intent, Activity.RESULT_OK, null);
		runner.waitUntil(() -> AppRunner.screenText(player).contains("Chapter One"), 20000);
		String screen = AppRunner.screenText(player);
		assertTrue(screen, screen.contains("Emma") && screen.contains("Chapter One"));
	}

	/**
	 * Encodes an all-black RGB image of the given size as PNG. Only its width and height matter to
	 * the cover checks.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The cover view's bitmap as "WxH", or the drawable resource it was made from. */
	private static String cover(MainPlayer player) {
		// Lets cover loading that was posted to the main looper run before the view is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Drawable drawable = ((ImageView) player.findViewById(R.id.coverImage)).getDrawable();
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// This is non-zero only for a drawable inflated from a resource, which tells the default
		// cover apart from a decoded image.
		int resId = shadowOf(drawable).getCreatedFromResId();
		return resId > 0 ? "res " + resId : bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	/**
	 * Native graphics give decoded bitmaps their real sizes, which the "WxH" results rely on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void coverFromFolderImageThenEmbeddedPictureElseDefault() throws Exception {
		File root = tmp.newFolder("books");
		TestAudio.mp3(new File(root, "Book A/01.mp3"), "First", "Author", "A", 5);
		Files.write(new File(root, "Book A/cover.png").toPath(), png(40, 30));
		// Book B: an ID3v2.3 tag with a title and an APIC front cover, then the audio frames
		byte[] audio = Files.readAllBytes(TestAudio.mp3(tmp.newFile("plain.mp3"), null, null, null, 5).toPath());
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// In the TIT2 frame, the size 7 is one text-encoding byte plus the six letters of
		// "Second".
		frames.write(new byte[] {'T', 'I', 'T', '2', 0, 0, 0, 7, 0, 0, 0, 'S', 'e', 'c', 'o', 'n', 'd'});
		byte[] picture = png(20, 60);
		// The 13 counts the bytes written before the picture: the encoding byte, "image/png" with
		// its terminator, the picture type and the empty description.
		int size = 13 + picture.length;
		frames.write(new byte[] {'A', 'P', 'I', 'C', 0, 0, (byte) (size >> 7), (byte) (size & 0x7f), 0, 0});
		frames.write("\0image/png\0\3\0".getBytes("ISO-8859-1"));
		frames.write(picture);
		new File(root, "Book B").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(root, "Book B/01.mp3"))) {
			// The tag header has version 3 and no flags, then the frame length split into 7-bit
			// bytes. That split holds only while the frames stay under 16384 bytes.
			out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (frames.size() >> 7), (byte) (frames.size() & 0x7f)});
			frames.writeTo(out);
			out.write(audio);
		}
		TestAudio.mp3(new File(root, "Book C/01.mp3"), "Third", "Author", "C", 5);
		AppRunner runner = new AppRunner().withBooks(root);
		// With "cover" set to "android", a book with no picture is expected to show
		// nocover_android.
		MainPreferences.getSharedPreferences(runner.app).edit().putString("cover", "android").commit();
		MainPlayer player = runner.startPlayer();

		assertEquals("40x30", cover(player));
		player.findViewById(R.id.folderNext).performClick();
		runner.pump();
		// Book B has no image file, so the picture from its tag is shown.
		assertEquals("20x60", cover(player));
		player.findViewById(R.id.folderNext).performClick();
		runner.pump();
		assertEquals("res " + R.drawable.nocover_android, cover(player));
	}
}
