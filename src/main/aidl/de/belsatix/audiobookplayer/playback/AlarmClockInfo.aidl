package de.belsatix.audiobookplayer.playback;

parcelable AlarmClockInfo;
