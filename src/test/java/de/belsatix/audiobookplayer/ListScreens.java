package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does on the list screens: open the next screen, long-press a row, pick a dialog row. */
class ListScreens {
	/** Builds the activity that from started last, as Android would show it. */
	static <T extends Activity> T next(Activity from, Class<T> type, AppRunner runner) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		runner.pump();
		return screen;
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
}
