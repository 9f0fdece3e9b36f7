package de.belsatix.audiobookplayer;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
