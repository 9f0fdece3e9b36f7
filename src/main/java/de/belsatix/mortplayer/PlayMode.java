/*
 * Names three play modes, TRACK, FOLDER and ALL, without further behavior.
 */
package de.belsatix.mortplayer;

public enum PlayMode
{
	TRACK,
	FOLDER,
	ALL
}
