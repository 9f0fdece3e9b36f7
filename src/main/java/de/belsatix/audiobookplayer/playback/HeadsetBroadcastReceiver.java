/*
 * Forwards headset plug changes to PlaybackService as a start request carrying the new state in
 * "headsetPlug". A request is sent only when the state differs from the last one this receiver
 * saw. Because prevState starts as null, the first broadcast only records the state. A change also
 * sets PlayerBroadcastReceiver.lastHeadsetEventTimestamp to the current elapsed realtime.
 */
package de.belsatix.audiobookplayer.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import de.belsatix.audiobookplayer.PlayerBroadcastReceiver;

public class HeadsetBroadcastReceiver extends BroadcastReceiver {
	protected Integer prevState = null;
	
	public HeadsetBroadcastReceiver(){
		prevState = null;
	}    

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(Intent.ACTION_HEADSET_PLUG.equals(action)) {
    		// A missing "state" extra is read as 1.
    		int state = intent.getIntExtra("state", 1);
    		Log.d("MortPlayer Audio Books", "headset plug " + state);
    		if((prevState != null) && (prevState.intValue() != state)){
    			Log.d("MortPlayer Audio Books", "headset plug state was modified");
    			PlayerBroadcastReceiver.lastHeadsetEventTimestamp = SystemClock.elapsedRealtime();
    			Intent playbackIntent = new Intent(context.getApplicationContext(), PlaybackService.class);
        		playbackIntent.putExtra("headsetPlug", state);
        		context.getApplicationContext().startService(playbackIntent);
        	}
        	prevState = state;
		}
	}

}
