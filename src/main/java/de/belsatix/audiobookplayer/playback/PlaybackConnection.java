/*
 * Connects a client to the playback service: when the connection comes up, the raw binder is
 * wrapped as IPlaybackService, kept for getInterface and handed to the callback; on disconnect it
 * is cleared and the callback is told.
 */
package de.belsatix.audiobookplayer.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class PlaybackConnection implements ServiceConnection {
    public interface OnPlaybackConnection {
        public void onPlaybackConnected(IPlaybackService playback);

        public void onPlaybackDisconnected();
    }

    private OnPlaybackConnection    callback;
    private IPlaybackService        iPlayback;

    public PlaybackConnection(OnPlaybackConnection callback) {
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        iPlayback = IPlaybackService.Stub.asInterface(service);
        callback.onPlaybackConnected(iPlayback);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Cleared first so getInterface already returns null while the callback runs.
        iPlayback = null;
        callback.onPlaybackDisconnected();
    }

    /**
     * @return the connected playback service, or null while disconnected.
     */
    public IPlaybackService getInterface() {
        return iPlayback;
    }
}
