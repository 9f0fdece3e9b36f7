package de.belsatix.mortplayer;

interface IOnTrackChanged {
	void onTrackChanged();
}
