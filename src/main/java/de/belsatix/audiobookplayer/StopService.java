/*
 * Asks PlaybackService to clean up by starting it with a cleanup extra. On the next main-loop
 * pass, it checks the most recent task: if that task's package name begins with
 * de.belsatix.audiobookplayer, it opens the home screen; otherwise it just finishes.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import de.belsatix.audiobookplayer.playback.PlaybackService;

import java.util.List;

public class StopService extends Activity {
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(new TextView(this));

	        Intent playbackIntent = new Intent(getApplicationContext(), PlaybackService.class);
	        playbackIntent.putExtra("cleanup", true);
	        getApplicationContext().startService(playbackIntent);
	        // Posted rather than run directly, so it executes only after onCreate has returned.
	        handler.post(new Runnable() {
			
			@Override
			public void run() {
			        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			        // Fetches only the single most recent task; an empty list goes straight to
			        // finish.
			        List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(1, 0);
			        boolean hasEntries = recentTasks.size() > 0;
			        if (hasEntries && recentTasks.get(0).baseIntent.getComponent().getPackageName().
			        		startsWith("de.belsatix.audiobookplayer")) {
				        Intent i = new Intent("android.intent.action.MAIN");  
				        i.addCategory("android.intent.category.HOME");
				        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(i);
			        } else {
			        	finish();
			        }
			}
		});
	}
}
