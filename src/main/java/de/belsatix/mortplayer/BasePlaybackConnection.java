/*
 * Connects a client to the playback service. When the system binds, it wraps the binder as
 * IBasePlaybackService, registers the optional track-change listener and passes the interface to
 * the callback. On disconnect it unregisters the listener, clears the reference and notifies the
 * callback. getInterface returns null before the first connection and after a disconnect.
 */
package de.belsatix.mortplayer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public class BasePlaybackConnection implements ServiceConnection {
	public interface OnPlaybackConnection
	{
		void onPlaybackConnected(IBasePlaybackService service);
		void onPlaybackDisconnected();
	}
	
	private OnPlaybackConnection callback;
	private IOnTrackChanged onTrackChanged;
	private IBasePlaybackService iPlayback;
	
	public BasePlaybackConnection(OnPlaybackConnection aCallback, IOnTrackChanged aOnTrackChanged)
	{
		callback = aCallback;
		onTrackChanged = aOnTrackChanged;
	}
	public void onServiceConnected(ComponentName className, IBinder service) {
		iPlayback = IBasePlaybackService.Stub.asInterface(service);
		if( onTrackChanged != null )
			try {
				// A RemoteException is ignored, so the callback below still runs even if
				// registration failed.
				iPlayback.registerOnTrackChanged(onTrackChanged);
			} catch (RemoteException e) {
			}
		callback.onPlaybackConnected(iPlayback);
	}
	public void onServiceDisconnected(ComponentName className) {
		if( onTrackChanged != null )
			try {
				// A failed removal is ignored too; the reference is cleared and the callback
				// notified regardless.
				iPlayback.removeOnTrackChanged(onTrackChanged);
			} catch (RemoteException e) {
			}
		iPlayback = null;
		callback.onPlaybackDisconnected();
	}
	
	public IBasePlaybackService getInterface() {
		return iPlayback;
	}
}
