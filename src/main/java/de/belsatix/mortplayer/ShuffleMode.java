/*
 * Names five shuffle modes; the enum has no fields or methods.
 */
package de.belsatix.mortplayer;

public enum ShuffleMode {
	NONE,
	FILES,
	FOLDERS,
	FILES_THEN_FOLDERS,
	ALL
}
