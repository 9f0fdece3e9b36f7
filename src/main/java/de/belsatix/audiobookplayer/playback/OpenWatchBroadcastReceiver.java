/*
 * Turns three watch button broadcasts into start commands for PlaybackService, each carrying a
 * "button" extra; any other action is ignored.
 */
package de.belsatix.audiobookplayer.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OpenWatchBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Fast forward maps to next, rewind to prev, and play/pause to play.
		final String action = intent.getAction();
		if ("com.smartmadsoft.openwatch.command.BUTTON_FF".equals(action)) {
			Intent cmd = new Intent(context.getApplicationContext(), PlaybackService.class);
			cmd.putExtra("button", "next");

			context.getApplicationContext().startService(cmd);
		} else if ("com.smartmadsoft.openwatch.command.BUTTON_RW".equals(action)) {
			Intent cmd = new Intent(context.getApplicationContext(), PlaybackService.class);
			cmd.putExtra("button", "prev");

			context.getApplicationContext().startService(cmd);
		} else if ("com.smartmadsoft.openwatch.command.BUTTON_PLAYPAUSE".equals(action)) {
			Intent cmd = new Intent(context.getApplicationContext(), PlaybackService.class);
			cmd.putExtra("button", "play");

			context.getApplicationContext().startService(cmd);
		}
	}
}
