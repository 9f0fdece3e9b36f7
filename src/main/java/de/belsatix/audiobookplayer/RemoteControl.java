/*
 * Shows a small remote-control screen for the playback service. onResume starts and binds
 * PlaybackService, and once the connection callback delivers the service interface, the buttons
 * are enabled and the track title, album, artist and play icon are filled in. Track-change
 * callbacks from the service are posted to the main thread through the handler before any view is
 * touched. Each transport button makes one call to the service and then closes the screen. onPause
 * undoes the registration and binding made on connect and in onResume, and clears iPlayback so
 * that later clicks do nothing.
 */
package de.belsatix.audiobookplayer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.belsatix.audiobookplayer.playback.IPlaybackService;
import de.belsatix.audiobookplayer.playback.PlaybackConnection;
import de.belsatix.audiobookplayer.playback.PlaybackService;
import de.belsatix.mortplayer.IOnTrackChanged;
import de.belsatix.mortplayer.TrackInfo;

public class RemoteControl extends Activity {
	/**
	 * Created with the activity on the main thread, so runnables posted here update the views on
	 * that thread.
	 */
	private Handler handler = new Handler();
	private Intent playbackIntent = null;
	
	/**
	 * Set only by the connection callback, and cleared on disconnect, in onPause and when the
	 * service is stopped; every click listener and updateTrackInfos check it for null first.
	 */
	private IPlaybackService iPlayback = null;
	
	// Verbindung zum PlaybackService
	private PlaybackConnection.OnPlaybackConnection onPlaybackConnected
		= new PlaybackConnection.OnPlaybackConnection() {
		
		@Override
		public void onPlaybackConnected(IPlaybackService playback) {
			iPlayback = playback;
			
			try {
				// Marks the activity visible and subscribes to track changes; onPause reverses
				// both before unbinding.
				iPlayback.setHasVisibleActivity(true);
				iPlayback.registerOnTrackChanged(onTrackChanged);
				
				// Unless the service is initialized and has a file loaded, the buttons stay
				// disabled as set in onCreate; a RemoteException also leaves them disabled.
				if (iPlayback.isInitialized()) {
					if (iPlayback.getCurrentState() != PlaybackService.STATE_NOFILE) {
						initButtons();
						updateTrackInfos();
					}
				}
			} catch (RemoteException e) {
			}
		}
		
		@Override
		public void onPlaybackDisconnected() {
			iPlayback = null;
		}
	};
	
    // Callback Objekte
    private IOnTrackChanged onTrackChanged = new IOnTrackChanged.Stub() {
		@Override
		public void onTrackChanged() throws RemoteException {
			// The callback can arrive on a binder thread, so the view update is posted to the
			// handler instead of running here.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					updateTrackInfos();
				}
			};
			handler.post(r);
		}
	};
	
	private PlaybackConnection playbackConnection
		= new PlaybackConnection(onPlaybackConnected);
	
	private TextView trackArtist;
	private TextView trackAlbum;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_control);
		
		trackArtist = (TextView) this.findViewById(R.id.trackArtist);
		trackAlbum = (TextView) this.findViewById(R.id.trackAlbum);
		playBtn = (ImageButton) this.findViewById(R.id.playPause);
		playBtn.setOnClickListener(onPlayClickListener);
		// All seven transport buttons start disabled until initButtons runs after connecting;
		// startPlayer is never disabled.
		playBtn.setEnabled(false);
		
		trackNextBtn = (ImageButton) this.findViewById(R.id.trackNext);
		trackNextBtn.setOnClickListener(onTrackNextClickListener);
		trackNextBtn.setEnabled(false);

		trackPrevBtn = (ImageButton) this.findViewById(R.id.trackPrev);
		trackPrevBtn.setOnClickListener(onTrackPrevClickListener);
		trackPrevBtn.setEnabled(false);
		
		stopBtn = (ImageButton) this.findViewById(R.id.stop);
		stopBtn.setOnClickListener(onStopClickListener);
		stopBtn.setEnabled(false);

		folderNextBtn = (ImageButton) this.findViewById(R.id.folderNext);
		folderNextBtn.setOnClickListener(onFolderNextClickListener);
		folderNextBtn.setEnabled(false);

		folderPrevBtn = (ImageButton) this.findViewById(R.id.folderPrev);
		folderPrevBtn.setOnClickListener(onFolderPrevClickListener);
		folderPrevBtn.setEnabled(false);
		
		stopService = (ImageButton) findViewById(R.id.stopService);
		stopService.setOnClickListener(onStopServiceClickListener);
		stopService.setEnabled(false);
		
		startPlayer = (Button) findViewById(R.id.startPlayer);
		startPlayer.setOnClickListener(onStartPlayerClickListener);
		
		playbackIntent = new Intent(this, PlaybackService.class);
	}

	@Override
	public void onResume() {
		super.onResume();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Binding with flags 0 does not create the service, so it is started explicitly first; if
		// the bind fails, the screen closes.
		startService(playbackIntent);
		
		if (!bindService(new Intent(this, PlaybackService.class), 
					playbackConnection, 0)) {
			finish();
		}
	}

	@Override
	public void onPause() {
		try {
			// The callback is removed through the still-held reference, because after unbinding
			// the reference is dropped.
			if (iPlayback != null) {
				iPlayback.setHasVisibleActivity(false);
				iPlayback.removeOnTrackChanged(onTrackChanged);
			}
		} catch (RemoteException e) {
		}
		try {
			Log.d("MortPlayer Audio Books", "unbind service");
			// unbindService throws when the activity is not bound, for example after a failed
			// bind, so the failure is only logged.
			unbindService(playbackConnection);
		} catch (Exception e) {
			Log.e("MortPlayer Audio Books", "unbind failed");
		}
		iPlayback = null;

		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		super.onPause();
	}
	
	private void initButtons() {
		boolean enabled = false;
		try {
			// Enabled only when the service is initialized and has at least one folder; with zero
			// folders, all seven buttons stay disabled.
			enabled = (iPlayback.isInitialized()
				&& iPlayback.getFolderCount() > 0);
		} catch (RemoteException e) { }
		playBtn.setEnabled(enabled);
		stopBtn.setEnabled(enabled);
		trackNextBtn.setEnabled(enabled);
		trackPrevBtn.setEnabled(enabled);
		folderNextBtn.setEnabled(enabled);
		folderPrevBtn.setEnabled(enabled);
		stopService.setEnabled(enabled);
	}

	private void updateTrackInfos() {
		if (iPlayback != null)
			try {
				TrackInfo trackInfo = iPlayback.getTrackInfo();
				// A null TrackInfo means there is nothing to show: the title falls back to the app
				// name and the album line shows the no-folders text.
				if (trackInfo != null) {
					setTitle(trackInfo.getTitle());
					trackAlbum.setText(trackInfo.getAlbum()); 
					trackArtist.setText(trackInfo.getArtist());
				} else {
					setTitle(R.string.app_name);
					trackAlbum.setText(R.string.noFolders); 
					trackArtist.setText("");
				}
				
				// The button shows the pause icon only while the state is STATE_PLAYING; any other
				// state shows play.
				if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING)
					playBtn.setImageResource(R.drawable.pause);
				else
					playBtn.setImageResource(R.drawable.play);
			} catch (RemoteException e1) {
			}
	}

	protected View.OnClickListener onPlayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Calls pause on the service and closes the screen; when not connected, the click is
			// ignored and the screen stays open.
			if (iPlayback != null) {
				try {
					iPlayback.pause();
				} catch (RemoteException e) {
					Log.e("MortPlayer Audio Books", e.toString());
				}
				finish();
			}
		}
	};

	protected View.OnClickListener onStopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (iPlayback != null) {
				try {
					NotificationManager nm = (NotificationManager)
						getSystemService(NOTIFICATION_SERVICE);
					// Notification id 1 is removed before the service is told to stop.
					nm.cancel(1);
					iPlayback.stop();
				} catch (RemoteException e) {
					Log.e("MortPlayer Audio Books", e.toString());
				}
				finish();
			}
		}
	};

	protected View.OnClickListener onFolderNextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (iPlayback != null) {
				try {
					iPlayback.gotoNextFolder();
				} catch (RemoteException e) {
					Log.e("MortPlayer Audio Books", e.toString());
				}
				finish();
			}
		}
	};

	protected View.OnClickListener onFolderPrevClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (iPlayback != null) {
				try {
					iPlayback.gotoPrevFolder();
				} catch (RemoteException e) {
					Log.e("MortPlayer Audio Books", e.toString());
				}
				finish();
			}
		}
	};

	protected View.OnClickListener onTrackNextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (iPlayback != null) {
				try {
					iPlayback.gotoNextTrack();
				} catch (RemoteException e) {
					Log.e("MortPlayer Audio Books", e.toString());
				}
				finish();
			}
		}
	};

	protected View.OnClickListener onTrackPrevClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (iPlayback != null) {
				try {
					iPlayback.gotoPrevTrack();
				} catch (RemoteException e) {
					Log.e("MortPlayer Audio Books", e.toString());
				}
				finish();
			}
		}
	};

	private ImageButton playBtn;
	private ImageButton trackNextBtn;
	private ImageButton trackPrevBtn;
	private ImageButton stopBtn;
	private ImageButton folderNextBtn;
	private ImageButton folderPrevBtn;
	private ImageButton stopService;
	private Button startPlayer;
	
	protected View.OnClickListener onStopServiceClickListener
		= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Unlike the other buttons, this one acts even when not connected: stopService and
			// finish run regardless, and a RemoteException from cleanup is ignored.
			try {
				if (iPlayback != null)
					iPlayback.cleanup();
			} catch (RemoteException e) {
			}
			
			stopService(playbackIntent);
			iPlayback = null;
			finish();
		}
	};
	
	protected View.OnClickListener onStartPlayerClickListener
		= new View.OnClickListener() {
	
		@Override
		public void onClick(View v) {
			Intent mpIntent = new Intent(getApplicationContext(), MainPlayer.class);
			mpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(mpIntent);
			finish();
		}
	};
}
