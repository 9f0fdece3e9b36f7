package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.belsatix.audiobookplayer.playback.IPlaybackService;
import de.belsatix.audiobookplayer.playback.PlaybackService;

/** What a user does on the list screens: open the next screen, long-press a row, pick a dialog row. */
class ListScreens {
	static final List<ActivityController<?>> shown = new ArrayList<ActivityController<?>>();

	/** Builds the activity that from started last, as Android would show it. */
	static <T extends Activity> T next(Activity from, Class<T> type, AppRunner runner) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return show(Robolectric.buildActivity(type, intent), runner).get();
	}

	static <T extends Activity> ActivityController<T> show(ActivityController<T> controller, AppRunner runner) {
		shown.add(controller.setup());
		runner.pump();
		return controller;
	}

	/**
	 * Destroys the screens a test showed and stops playback, as at the end of a process. A view
	 * animation left running (the pager's scroll) would otherwise keep the next test's looper busy,
	 * and the service keeps its state in a static field.
	 */
	static void closeAll(AppRunner runner) throws Exception {
		for (ActivityController<?> controller : shown) {
			controller.pause().stop().destroy();
		}
		shown.clear();
		if (runner != null) {
			runner.playback.stop();
		}
	}

	/** Long-presses row pos as the list dispatches it. */
	static void longPress(AdapterView<?> list, int pos) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
	}

	/** Clicks the row of the dialog shown last whose text starts with label. */
	static void choose(String label) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().startsWith(label)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		fail(label + " not in " + Arrays.toString(items));
	}

	/** Presses the positive button of the dialog shown last. */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Screens bound from now on get a service that answers the named call with null, as the
	 * service does when it has no such item, and passes every other call on.
	 */
	static void answerNull(AppRunner runner, String method) {
		IPlaybackService real = runner.playback;
		IPlaybackService answering = (IPlaybackService) Proxy.newProxyInstance(IPlaybackService.class.getClassLoader(),
				new Class<?>[] {IPlaybackService.class}, (proxy, call, args) -> {
					try {
						return call.getName().equals(method) ? null : call.invoke(real, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		Binder binder = new Binder();
		binder.attachInterface(answering, IPlaybackService.class.getName());
		shadowOf(runner.app).setComponentNameAndServiceForBindService(new ComponentName(runner.app, PlaybackService.class), binder);
	}
}
