package de.belsatix.mortplayer;

parcelable FolderInfo;
