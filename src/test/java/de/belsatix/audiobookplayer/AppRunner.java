package de.belsatix.audiobookplayer;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.belsatix.audiobookplayer.playback.IPlaybackService;
import de.belsatix.audiobookplayer.playback.PlaybackService;

/**
 * Does, once, the part of Android's work that Robolectric leaves to its caller, for the start
 * and the tests alike: it creates the real PlaybackService and registers its binders, hands each
 * intent given to startService on to the service's onStartCommand, idles the main looper while
 * the service's threads work, and tells ShadowMediaPlayer each audio file's duration.
 */
public class AppRunner {
	public final Application app = RuntimeEnvironment.getApplication();
	public final PlaybackService service;
	public final IPlaybackService playback;
	private int startId = 0;

	public AppRunner() {
		freshProcess();
		Intent own = new Intent(app, PlaybackService.class);
		ComponentName component = own.getComponent();
		service = Robolectric.buildService(PlaybackService.class, own).create().get();
		playback = (IPlaybackService) service.onBind(own);
		shadowOf(app).setComponentNameAndServiceForBindService(component, playback.asBinder());
		Intent base = new Intent("de.belsatix.audiobookplayer.PlaybackService");
		IBinder baseBinder = service.onBind(base);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(base, component, baseBinder);
	}

	/** Sets the main folder, as a user has chosen it before, and registers its audio files. */
	public AppRunner withBooks(File mainFolder) {
		MainPreferences.getSharedPreferences(app).edit().putString("main_folder", mainFolder.getAbsolutePath()).commit();
		registerMedia(mainFolder);
		return this;
	}

	/** Launches MainPlayer from its launcher intent and lets the scan finish. */
	public MainPlayer startPlayer() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainPlayer.class);
		ActivityController<MainPlayer> controller = Robolectric.buildActivity(MainPlayer.class, launcher).setup();
		waitUntil(() -> isScanDone(), 20000);
		return controller.get();
	}

	/** True once the service has left its stopped and initializing states. */
	public boolean isScanDone() {
		try {
			return playback.getCurrentState() >= PlaybackService.STATE_NOFILE;
		} catch (RemoteException e) {
			return false;
		}
	}

	/** Tells ShadowMediaPlayer the duration of each file below path. */
	public static void registerMedia(File path) {
		File[] children = path.listFiles();
		if (children != null) {
			for (File child : children) {
				registerMedia(child);
			}
		} else if (path.isFile()) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path.getAbsolutePath()),
					new ShadowMediaPlayer.MediaInfo(durationOf(path), 0));
		}
	}

	/** The duration in ms: exact for WAV, from the first frame's bit rate for MP3, else 60 s. */
	static int durationOf(File file) {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] head = new byte[64];
			int n = in.read(head);
			if (n >= 44 && new String(head, 0, 4, "ISO-8859-1").equals("RIFF")) {
				int byteRate = (head[28] & 0xff) | (head[29] & 0xff) << 8 | (head[30] & 0xff) << 16 | (head[31] & 0xff) << 24;
				return byteRate > 0 ? (int) ((file.length() - 44) * 1000 / byteRate) : 60000;
			}
			long start = 0;
			if (n >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
				start = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
			}
			in.seek(start);
			int b1 = in.read(), b2 = in.read(), b3 = in.read();
			if (b1 == 0xff && (b2 & 0xe0) == 0xe0) {
				int[] mpeg1Layer3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
				int kbps = mpeg1Layer3[(b3 >> 4) & 0x0f];
				if (kbps > 0) {
					return (int) ((file.length() - start) * 8 / kbps);
				}
			}
		} catch (IOException e) {
			// unreadable: the default below
		}
		return 60000;
	}

	/** Delivers the recorded startService intents to the service and idles the main looper. */
	public void pump() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null || PlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, ++startId);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Pumps until the condition holds, giving the service's threads real time to work. */
	public boolean waitUntil(BooleanSupplier condition, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		do {
			pump();
			if (condition.getAsBoolean()) {
				pump();
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The texts that the activity shows, one visible TextView a line. */
	public static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * A test starts like a new process: the service class's static fields get their initial values
	 * again (the sandbox keeps classes loaded from one test to the next).
	 */
	static void freshProcess() {
		try {
			java.lang.reflect.Field state = PlaybackService.class.getDeclaredField("state");
			state.setAccessible(true);
			state.setInt(null, PlaybackService.STATE_SERVICE_STOPPED);
			java.lang.reflect.Field visible = PlaybackService.class.getDeclaredField("playerIsVisible");
			visible.setAccessible(true);
			visible.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
