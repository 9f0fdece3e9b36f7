package de.belsatix.audiobookplayer.playback;

/** Declares the given Java interface to the other .aidl files; not itself compiled. */
interface IOnTagReadFinished {
	void onTagReadFinished();
}
