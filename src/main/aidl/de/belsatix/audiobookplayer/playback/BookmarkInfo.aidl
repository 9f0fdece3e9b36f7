package de.belsatix.audiobookplayer.playback;

parcelable BookmarkInfo;
