package de.belsatix.mortplayer;

interface IOnFolderLoadFinished {
	void onFolderLoadFinished();
}
