package de.belsatix.audiobookplayer.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.belsatix.audiobookplayer.LockScreen;
import de.belsatix.audiobookplayer.MainPreferences;

/**
 * Registered by PlaybackService while it plays: when the screen goes off and the preference
 * keyguardPopup is set, LockScreen is started in a new task.
 */
public class ScreenOffBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
				&& MainPreferences.getSharedPreferences(context).getBoolean("keyguardPopup", false)) {
			Intent lockIntent = new Intent(context, LockScreen.class);
			lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(lockIntent);
		}
	}
}
