package de.belsatix.mortplayer;

parcelable TrackInfo;
