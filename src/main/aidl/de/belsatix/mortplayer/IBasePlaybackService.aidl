package de.belsatix.mortplayer;

import de.belsatix.mortplayer.IOnTrackChanged;
import de.belsatix.mortplayer.TrackInfo;

/** The reduced interface that other apps bind to. */
interface IBasePlaybackService {
	void cancelSleepTimer();
	List<TrackInfo> getCurrentFiles();
	String getCurrentFolderPath();
	int getCurrentPosition();
	int getCurrentState();
	int getFolderCount();
	TrackInfo getNextTrackInfo();
	int getPlayMode();
	int getRepeatMode();
	int getShuffleMode();
	long getSleepTimer();
	boolean getSleepTimerTrackFinish();
	String getTrackCover();
	TrackInfo getTrackInfo();
	int getTrackLength();
	String getTrackPath();
	void gotoNextFolder();
	void gotoNextTrack();
	void gotoPrevFolder();
	void gotoPrevTrack();
	boolean isInitialized();
	void pause();
	void play();
	void registerOnTrackChanged(IOnTrackChanged callback);
	void removeOnTrackChanged(IOnTrackChanged callback);
	void seek(int position);
	void setHasVisibleActivity(boolean hasActivity);
	void setPlayMode(int mode);
	void setRepeatMode(int mode);
	void setShuffleMode(int mode);
	void setSleepTimer(long time, boolean trackFinish);
	void stop();
}
