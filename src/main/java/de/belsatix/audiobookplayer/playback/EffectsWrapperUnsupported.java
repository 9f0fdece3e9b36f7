/*
 * Uses the base behaviour unchanged: pitch and speed only, with no audiofx effects.
 */
package de.belsatix.audiobookplayer.playback;

public class EffectsWrapperUnsupported extends EffectsWrapper
{
    public EffectsWrapperUnsupported() {
    	super();
    }
}
