/*
 * Names three repeat modes, ON, OFF and ONCE, without further behavior.
 */
package de.belsatix.mortplayer;

public enum RepeatMode
{
	ON,
	OFF,
	ONCE
}
