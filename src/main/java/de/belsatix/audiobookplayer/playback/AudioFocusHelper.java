package de.belsatix.audiobookplayer.playback;

import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;
import android.util.Log;

import com.aocate.media.MediaPlayer;

/**
 * AudioFocusHelper wraps the AudioFocus system. It pauses playback when
 * focus is lost and resumes it when focus is regained after a transient loss.
 * It also provides easier APIs to request and abandon audio focus.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener{
	protected Context mContext;
	protected AudioManager mAudioManager;
	protected IPlaybackService.Stub mBinder;
	protected MediaPlayer mMediaPlayer;
	protected boolean pausedByFocus = false;

	/** Create an instance of AudioFocusHelper. */
	public AudioFocusHelper(Context ctx, IPlaybackService.Stub binder, MediaPlayer mp) {
	    mContext = ctx;
		mBinder = binder;
	    mMediaPlayer = mp;
	    mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested as soon as the helper exists. Without a player this only clears the
		// flag.
		requestFocus();
	}

	/** Requests audio focus. Returns whether request was successful or not. */
	public boolean requestFocus() {
		pausedByFocus = false;
		// With no player, focus is neither requested nor abandoned, and false is returned.
		if(mMediaPlayer == null) return false;
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
			mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
											AudioManager.AUDIOFOCUS_GAIN);
	}

	/** Abandons audio focus. Returns whether request was successful or not. */
	public boolean abandonFocus() {
		pausedByFocus = false;
		if(mMediaPlayer == null) return false;
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
			mAudioManager.abandonAudioFocus(this);
	}

	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			Log.d("MortPlayer Audio Books", "focus regained");
			// Every focus change holds PlaybackService.lock, so the state check and the pause or
			// resume cannot interleave with other playback commands.
			PlaybackService.lock.lock();
			try {
				try {
					if(pausedByFocus && mBinder.getCurrentState() == PlaybackService.STATE_PAUSED) {
						Log.d("MortPlayer Audio Books", "was paused by focus, continue");
						mBinder.playAfterOtherFocus();
					}
				}
				catch(RemoteException e){
				}
				pausedByFocus = false;
			}
			finally {
				PlaybackService.lock.unlock();
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			PlaybackService.lock.lock();			
			try {
				if(mBinder.getCurrentState() == PlaybackService.STATE_PLAYING) {
					Log.d("MortPlayer Audio Books", "focus lost");
					mBinder.pause();
					// A permanent loss clears the flag, so a later gain does not resume playback.
					pausedByFocus = false;
				}
			}
			catch(RemoteException e){
			}
			finally {
				PlaybackService.lock.unlock();
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			PlaybackService.lock.lock();
			try {
				if(mBinder.getCurrentState() == PlaybackService.STATE_PLAYING) {
					Log.d("MortPlayer Audio Books", "focus lost, transient");
					mBinder.pauseForOtherFocus();
					pausedByFocus = true;
				}
			}
			catch(RemoteException e){
			}
			finally {
				PlaybackService.lock.unlock();
			}
			break;
		
		// Ducking is handled like a transient loss: playback pauses instead of getting quieter.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			PlaybackService.lock.lock();
			try {
				if(mBinder.getCurrentState() == PlaybackService.STATE_PLAYING) {
					Log.d("MortPlayer Audio Books", "focus lost, transient can duck");
					mBinder.pauseForOtherFocus();
					pausedByFocus = true;
				}
			}
			catch(RemoteException e){
			}
			finally {
				PlaybackService.lock.unlock();
			}
			break;
		default:
			// ignore, would be nothing to do
		}
	}

	/**
	 * Call this when you switch players; focus is abandoned and
	 * requested again for the new player.
	 */
	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		// Focus is abandoned while the old player is still set, because abandonFocus does nothing
		// when the player is null. It is then requested again for the new one.
		abandonFocus();
		mMediaPlayer = mediaPlayer;
		requestFocus();
	}

	/**
	 * Clears the flag so the next focus gain will not restart playback.
	 */
	public void abortFocusPause() {
		Log.d("MortPlayer Audio Books", "focus pause aborted");
		pausedByFocus = false;
	}
}
