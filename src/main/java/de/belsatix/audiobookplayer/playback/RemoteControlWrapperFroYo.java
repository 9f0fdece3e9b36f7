/*
 * Registers PlayerBroadcastReceiver for media button events on open and unregisters it on close;
 * receiver doubles as the registered flag, so a repeated open or close does nothing.
 */
package de.belsatix.audiobookplayer.playback;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import de.belsatix.audiobookplayer.PlayerBroadcastReceiver;

public class RemoteControlWrapperFroYo extends RemoteControlWrapper {
    @Override
    public void open(Context context) {
        super.open(context);
        
        if (receiver == null) {
            am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            receiver = new ComponentName(context.getPackageName(), PlayerBroadcastReceiver.class.getName());
            am.registerMediaButtonEventReceiver(receiver);
        }
    }
    
    @Override
    public void close() {
        if (receiver != null) {
            am.unregisterMediaButtonEventReceiver(receiver);
            receiver = null;
        }
    }
    
    /**
     * Set on the first open and kept after close.
     */
    protected AudioManager      am = null;
    protected ComponentName     receiver = null;
}
