/*
 * The base type for audio effects. getInstance picks a subclass by Android SDK level through
 * reflection and caches it as a single shared instance. Pitch and speed are handled through the
 * MediaPlayer bound by openEffectsSession and cleared by closeEffectsSession, both under
 * PlaybackService.lock. Equalizer, bass boost and reverb are reported as unsupported here.
 * loadPreferences and savePreferences move "fxPitch" and "fxSpeed" between shared preferences and
 * that player.
 */
package de.belsatix.audiobookplayer.playback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.aocate.media.MediaPlayer;

import de.belsatix.audiobookplayer.MainPreferences;

public class EffectsWrapper
{
    /**
     * Stays null if reflective creation fails, so the next getInstance call tries again.
     */
    private static EffectsWrapper instance = null;
    
    protected EffectsWrapper(){
    }
    
    protected MediaPlayer mMediaPlayer = null;
    
    public static EffectsWrapper getInstance() {
		if(instance == null) {
			// Below SDK 9 the unsupported variant is created. Otherwise the Gingerbread variant is
			// created, which adds android.media.audiofx effects. Naming the classes as strings
			// means each is only resolved in its own branch.
			if (Build.VERSION.SDK_INT < 9) 
            {
                // Pre-Gingerbread
                try {
                	instance = (EffectsWrapper)(Class.forName("de.belsatix.audiobookplayer.playback.EffectsWrapperUnsupported")).newInstance();
                }
                catch(Exception e) {
                	// On failure getInstance returns null to its caller.
                	instance = null;
                    e.printStackTrace();
                }
            } 
            else 
            {
                // Gingerbread
                try {
                	instance = (EffectsWrapper)(Class.forName("de.belsatix.audiobookplayer.playback.EffectsWrapperGingerbread")).newInstance();
                }
                catch(Exception e) {
                	instance = null;
                    e.printStackTrace();
                }
            }
		}
		return instance;
    }
    
    /**
     * Either pitch or speed is enough. Both need a player bound by openEffectsSession.
     */
    public boolean isSupported(Context context) {
        return isPitchSupported() || isSpeedSupported();
    }
    
    public void openEffectsSession(Context context, MediaPlayer mp) {
    	PlaybackService.lock.lock();    	
    	try {
    		// The player is swapped under PlaybackService.lock, the same lock the subclass's
    		// effect methods hold.
    		mMediaPlayer = mp;
    	}
    	finally {
    		PlaybackService.lock.unlock();
    	}
    }

    public void closeEffectsSession(Context context, MediaPlayer mp) {
    	PlaybackService.lock.lock();
    	try {
    		mMediaPlayer = null;    		
    	}
    	finally {
    		PlaybackService.lock.unlock();
    	}
    }
    
    public void showEffectsControlPanel(Activity activity, int resultId) {
        return;
    }
    
    public void loadPreferences(Context context) {
        SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
        // Defaults are 0 pitch steps and a speed multiplier of 1. Each is skipped when the player
        // can't adjust it or no session is open.
        if(isPitchSupported()) setCurrentPitch(prefs.getFloat("fxPitch", 0f));
        if(isSpeedSupported()) setCurrentSpeed(prefs.getFloat("fxSpeed", 1f));
    }    

    public void savePreferences(Context context) {
        SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // An unsupported value is not written, so any earlier stored value stays.
        if(isPitchSupported()) edit.putFloat("fxPitch", getCurrentPitch());
        if(isSpeedSupported()) edit.putFloat("fxSpeed", getCurrentSpeed());
        edit.commit();
    }
    
    public Object getEqualizer() {
    	return null;
    }
    public Object getBassBoost() {
    	return null;
    }
    public Object getPresetReverb() {
    	return null;
    }
    public void setEqualizerEnabled(boolean equalizerEnabled, Context context) {
    	return;
    }
    public void setBassBoostEnabled(boolean bassBoostEnabled, Context context) {
    	return;
    }
    public void setPresetReverbEnabled(boolean presetReverbEnabled, Context context) {
    	return;
    }
    public boolean isEqualizerSupported() {
    	return false;
    }
    public boolean isBassBoostSupported() {
    	return false;
    }
    public boolean isPresetReverbSupported() {
    	return false;
    }
    
    /**
     * False without a session. The getters and setters below don't check for null, so callers test
     * support first.
     */
    public boolean isPitchSupported() {
    	return mMediaPlayer != null && mMediaPlayer.canSetPitch();
    }
    public float getCurrentPitch() {
    	return mMediaPlayer.getCurrentPitchStepsAdjustment();
    }
    public void setCurrentPitch(float pitch){
    	mMediaPlayer.setPitchStepsAdjustment(pitch);
    }
    
    public boolean isSpeedSupported() {
    	return mMediaPlayer != null && mMediaPlayer.canSetSpeed();
    }
    public float getCurrentSpeed() {
    	return mMediaPlayer.getCurrentSpeedMultiplier();
    }
    public void setCurrentSpeed(float speed){
    	// Speed adjustment is switched on before the speed is set.
    	mMediaPlayer.setEnableSpeedAdjustment(true);
    	mMediaPlayer.setPlaybackSpeed(speed);
    }
    
    /**
     * The base only resets the player. The Gingerbread variant also rebinds it and reloads
     * preferences.
     */
    public void resetMediaPlayer(Context context, MediaPlayer mp){
    	mp.reset();
    }

    public Object getSyncLock() {
    	return "dummy";
    }
}
