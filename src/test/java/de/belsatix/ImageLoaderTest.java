package de.belsatix;

import static org.junit.Assert.assertTrue;

import java.util.Stack;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The loader thread against requests that the UI thread queues or cleans away at the same time. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ImageLoader loader = new ImageLoader(activity, 0, 10, 10);
	private final GatedStack stack = new GatedStack();

	/**
	 * The loader's request stack. It holds the loader thread after each size check the thread makes
	 * without the stack's lock (those returning 0, or those returning more), until the test lets it on.
	 */
	static class GatedStack extends Stack<Object> {
		final Semaphore paused = new Semaphore(0), go = new Semaphore(0);
		volatile boolean gated = true, onEmpty;

		@Override
		public int size() {
			int n = super.size();
			if (gated && (n == 0) == onEmpty && Thread.currentThread() instanceof ImageLoader.PhotoLoaderThread
					&& !Thread.holdsLock(this)) {
				paused.release();
				try {
					go.tryAcquire(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			return n;
		}
	}

	public ImageLoaderTest() throws Exception {
		java.lang.reflect.Field f = ImageLoader.PhotosQueue.class.getDeclaredField("photosToLoad");
		f.setAccessible(true);
		f.set(loader.photosQueue, stack);
	}

	@After
	public void stop() {
		stack.gated = false;
		stack.go.release(10);
		loader.stopThread();
	}

	@Test
	public void requestQueuedJustBeforeTheLoaderWaitsIsLoaded() throws Exception {
		stack.onEmpty = true;
		loader.displayImage("/none/a.jpg", activity, new ImageView(activity));
		// the loader found the stack empty and is about to wait: now a request comes
		stack.paused.tryAcquire(1, TimeUnit.SECONDS);
		loader.displayImage("/none/b.jpg", activity, new ImageView(activity));
		stack.go.release();
		for (int i = 0; i < 100 && !stack.isEmpty(); i++) Thread.sleep(20);
		assertTrue(stack.isEmpty());
	}

	@Test
	public void loaderLivesOnWhenItsCheckedRequestIsCleanedAwayBeforeThePop() throws Exception {
		ImageView view = new ImageView(activity);
		loader.displayImage("/none/a.jpg", activity, view);
		Thread loaderThread = loader.photoLoaderThread;
		boolean cleaned = false;
		while (!cleaned && stack.paused.tryAcquire(2, TimeUnit.SECONDS)) {
			// the loader saw a request; it goes on up to the next point where it needs the lock
			synchronized (stack) {
				stack.go.release();
				for (int i = 0; i < 200 && loaderThread.getState() != Thread.State.BLOCKED; i++) Thread.sleep(5);
				// blocked in its own code, not inside a size check: the next step takes the request
				if (loaderThread.getStackTrace()[0].getClassName().endsWith("PhotoLoaderThread")) {
					// the view is rebound to another image, as queueImage does
					loader.photosQueue.clean(view);
					cleaned = true;
				}
			}
		}
		assertTrue(cleaned);
		loaderThread.join(1000);
		assertTrue(loaderThread.isAlive());
	}
}
