/*
 * Adds the platform equalizer, bass boost and preset reverb to the base pitch and speed handling.
 * Each effect is attached to the audio session of the player's underlying android MediaPlayer.
 * openEffectsSession probes each effect by constructing it and records a support flag.
 * loadPreferences then enables each effect from stored preferences or releases it, and
 * closeEffectsSession releases all three before the base drops the player. The setXEnabled methods
 * toggle one effect at runtime and keep the stored flags in step. savePreferences writes the
 * enabled flags, presets, band levels and strength back.
 */
package de.belsatix.audiobookplayer.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.util.Log;

import com.aocate.media.MediaPlayer;

import de.belsatix.audiobookplayer.Effects;
import de.belsatix.audiobookplayer.MainPreferences;

public class EffectsWrapperGingerbread extends EffectsWrapper
{
    
    /**
     * An effect object is null whenever that effect is off or unsupported. The getters below hand
     * these objects out, so callers see null too.
     */
    protected Equalizer mEqualizer = null;
    protected BassBoost mBassBoost = null;
    protected PresetReverb mPresetReverb = null;
    
    /**
     * Set only by the probe in openEffectsSession. A flag stays true after its effect is released
     * by disabling.
     */
    protected boolean mEqualizerSupported = false;
    protected boolean mBassBoostSupported = false;
    protected boolean mPresetReverbSupported = false;
    
    public EffectsWrapperGingerbread() {
    	super();
    }
    
    public boolean isSupported(Context context) {
        return super.isSupported(context) || mEqualizerSupported || mBassBoostSupported || mPresetReverbSupported;
    }
    
    public void openEffectsSession(Context context, MediaPlayer mp) {
    	super.openEffectsSession(context, mp);    	
    	PlaybackService.lock.lock();    	
    	try {
	    	try {
	    		// Priority 1 on the player's audio session ID ties the effect to this player's
	    		// output. Any Throwable here marks the effect unsupported instead of failing the
	    		// session.
	    		mEqualizer = new Equalizer(1, mp.getAndroidMediaPlayer().getAudioSessionId());
	    		mEqualizerSupported = true;
	    	}
	    	catch(Throwable e) {
	    		mEqualizer = null;
	    		mEqualizerSupported = false;
	    	}
	    	try {
	    		mBassBoost = new BassBoost(1, mp.getAndroidMediaPlayer().getAudioSessionId());
	    		mBassBoostSupported = true;
	    	}
	    	catch(Throwable e) {
	    		mBassBoost = null;
	    		mBassBoostSupported = false;
	    	}
	    	try {
	    		mPresetReverb = new PresetReverb(1, mp.getAndroidMediaPlayer().getAudioSessionId());
	    		mPresetReverbSupported = true;
	    	}
	    	catch(Throwable e) {
	    		mPresetReverb = null;
	    		mPresetReverbSupported = false;
	    	}
	    	// All probed objects exist at this point. loadPreferences keeps and enables each
	    	// object that is stored as enabled, and releases the others.
	    	loadPreferences(context);
	    }
    	finally {
    		PlaybackService.lock.unlock();
    	}
    }
    
    @Override
    public void loadPreferences(Context context) {
    	PlaybackService.lock.lock();
    	try {
    		// Pitch and speed are applied first through the base class.
    		super.loadPreferences(context);
    		SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
    		// Each effect has its own try, so an error in one is logged and the others are still
    		// applied.
    		if(mEqualizerSupported) {
    			try {
    				setEqualizer(prefs.getBoolean("fxEqualizerEnabled", false),prefs);
    			}
    			catch(Throwable e) {
    	    	    Log.e("MortPlayer Audio Books", "Error initializing equalizer", e);
    			}
    		}
    		if(mBassBoostSupported) {
    			try {
    				setBassBoost(prefs.getBoolean("fxBassBoostEnabled", false),prefs);
    			}
    			catch(Throwable e) {
    	            Log.e("MortPlayer Audio Books", "Error initializing bass boost", e);
    			}
    		}
    		if(mPresetReverbSupported) {
    			try {
    				setPresetReverb(prefs.getBoolean("fxPresetReverbEnabled", false),prefs);
    			}
    			catch(Throwable e) {
    	            Log.e("MortPlayer Audio Books", "Error initializing reverb", e);
    			}
    		}
    	}
    	finally {
    		PlaybackService.lock.unlock();
    	}
    }
    
    private void setPresetReverb(boolean enabled, SharedPreferences prefs) {
    	if(enabled) {
			// The object is recreated on demand if an earlier disable released it. Without a
			// stored preset, PRESET_NONE is used.
			if(mPresetReverb == null) mPresetReverb = new PresetReverb(1, mMediaPlayer.getAndroidMediaPlayer().getAudioSessionId());
			mPresetReverb.setEnabled(true);
			mPresetReverb.setPreset((short)(prefs.getInt("fxPresetReverbPreset", PresetReverb.PRESET_NONE)));
    	}
    	else {
    		// Disabling releases the native effect and drops the reference, so a later enable
    		// constructs a new one.
    		if(mPresetReverb != null) {
    			mPresetReverb.setEnabled(false);
    			mPresetReverb.release();
    			mPresetReverb = null;
    		}
    	}
    }
    
    private void setBassBoost(boolean enabled, SharedPreferences prefs) {
    	if(enabled) {
    		if(mBassBoost == null) mBassBoost = new BassBoost(1, mMediaPlayer.getAndroidMediaPlayer().getAudioSessionId());
    		mBassBoost.setEnabled(true);
    		// Strength is applied only where the device supports it. The default is 200.
    		if(mBassBoost.getStrengthSupported()){
    			mBassBoost.setStrength((short)prefs.getInt("fxBassBoostStrength", 200));
    		}
    	}
    	else {
    		if(mBassBoost != null) {
    			mBassBoost.setEnabled(false);
    			mBassBoost.release();
    			mBassBoost = null;
    		}
    	}
    }

    private void setEqualizer(boolean enabled, SharedPreferences prefs) {
    	if(enabled) {
    		if(mEqualizer == null) mEqualizer = new Equalizer(1, mMediaPlayer.getAndroidMediaPlayer().getAudioSessionId());
    		mEqualizer.setEnabled(true);
    		
    		boolean eqPreset = false;
    		if(mEqualizer.getNumberOfPresets() > 0) {
    			// A stored -1, which is also the default when nothing is stored, means band levels
    			// are applied instead of a preset.
    			short preset = (short)prefs.getInt("fxEqualizerPreset", -1);
    			if(preset != -1) {
    				mEqualizer.usePreset((short)prefs.getInt("fxEqualizerPreset", 0));
    				eqPreset = true;
    			}
    		}
    		      
       		if(mEqualizer.getNumberOfBands() > 0 && !eqPreset) {
       		    short minEQLevel = mEqualizer.getBandLevelRange()[0];          //lower limit
       		    short maxEQLevel = mEqualizer.getBandLevelRange()[1];          //upper limit
       		    // Bands without a stored level get the midpoint. For example, a range of -1500 to
       		    // 1500 gives 0.
       		    short middle = (short)((minEQLevel + maxEQLevel)/2);
       		    
       		    for (short i = 0; i < mEqualizer.getNumberOfBands(); i++){
       		    	// Each band uses its own key, for example "fxEqualizerBand0" for the first
       		    	// band.
       		    	mEqualizer.setBandLevel(i, (short)prefs.getInt("fxEqualizerBand" + i, middle));
       		    }
       		}
        }
        else {
    		if(mEqualizer != null) {
    			mEqualizer.setEnabled(false);
    			mEqualizer.release();
    			mEqualizer = null;
    		}
    	}
    }
    
    
    public void closeEffectsSession(Context context, MediaPlayer mp) {
    	PlaybackService.lock.lock();
    	try {
			// Each effect is disabled and released before the base class clears mMediaPlayer.
			if(mEqualizer != null) {
				mEqualizer.setEnabled(false);
				mEqualizer.release();
				mEqualizer = null;
			}
			if(mBassBoost != null) {
				mBassBoost.setEnabled(false);
				mBassBoost.release();
				mBassBoost = null;
			}
			if(mPresetReverb != null) {
				mPresetReverb.setEnabled(false);
				mPresetReverb.release();
				mPresetReverb = null;
			}
			super.closeEffectsSession(context, mp);
    	}
    	finally {
    		PlaybackService.lock.unlock();
    	}
    }
    
    @Override
    public void savePreferences(Context context) {
    	PlaybackService.lock.lock();
    	try {
    		super.savePreferences(context);
    		SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
    		SharedPreferences.Editor edit = prefs.edit();
    		
    		// A missing object is stored as disabled, so the next loadPreferences releases that
    		// effect.
    		if(mEqualizer != null) {
    			edit.putBoolean("fxEqualizerEnabled", mEqualizer.getEnabled());
    			boolean eqPreset = false;
    			if(mEqualizer.getNumberOfPresets() > 0) {
    				edit.putInt("fxEqualizerPreset", mEqualizer.getCurrentPreset());
    				// When a preset is active, band levels are not rewritten and earlier stored
    				// levels remain.
    				if(mEqualizer.getCurrentPreset() != -1) eqPreset = true;
    			}
    			if(mEqualizer.getNumberOfBands() > 0 && !eqPreset) {
    				for (short i = 0; i < mEqualizer.getNumberOfBands(); i++){
    					edit.putInt("fxEqualizerBand" + i, mEqualizer.getBandLevel(i));
    				}
    			}
    		}
    		else edit.putBoolean("fxEqualizerEnabled", false);
    	
    		if(mBassBoost != null) {
    			edit.putBoolean("fxBassBoostEnabled", mBassBoost.getEnabled());
    			// The rounded strength is what setBassBoost reads back as "fxBassBoostStrength".
    			if(mBassBoost.getStrengthSupported()) edit.putInt("fxBassBoostStrength", mBassBoost.getRoundedStrength());
    		}
    		else edit.putBoolean("fxBassBoostEnabled", false);
    	
    		if(mPresetReverb != null) {
    			edit.putBoolean("fxPresetReverbEnabled", mPresetReverb.getEnabled());
    			edit.putInt("fxPresetReverbPreset", mPresetReverb.getPreset());
    		}
    		else edit.putBoolean("fxPresetReverbEnabled", false);
    	
    		edit.commit();
    	}
    	finally {
    		PlaybackService.lock.unlock();
    	}
    }
    
    @Override
    public void showEffectsControlPanel(Activity activity, int resultId) {
        // The Effects screen is opened with startActivity, so no result comes back to the caller.
        Intent intent = new Intent(activity, Effects.class);
        activity.startActivity(intent);
        return;
    }
    
    @Override
    public Object getEqualizer() {
    	return mEqualizer;
    }
    @Override
    public Object getBassBoost() {
    	return mBassBoost;
    }
    @Override
    public Object getPresetReverb() {
    	return mPresetReverb;
    }
    
    @Override
    public void setPresetReverbEnabled(boolean presetReverbEnabled, Context context) {
    	// Enabling acts only when no object exists. The effect is then built from stored settings
    	// and its flag is stored as true.
    	if(presetReverbEnabled) {
    		if(mPresetReverb==null) {
    			SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
    			setPresetReverb(presetReverbEnabled, prefs);
    			SharedPreferences.Editor edit = prefs.edit();
    			edit.putBoolean("fxPresetReverbEnabled", true);
    			edit.commit();
    		}
    	}
    	else {
    		if(mPresetReverb != null){
    			// The effect is disabled before saving, so the stored flag becomes false while its
    			// settings are still readable. Only then is it released.
    			mPresetReverb.setEnabled(false);
    			savePreferences(context);
    			mPresetReverb.release();
    			mPresetReverb = null;
    		}
    	}
    }
    @Override
    public void setBassBoostEnabled(boolean bassBoostEnabled, Context context) {
    	if(bassBoostEnabled) {
    		if(mBassBoost==null) {
    			SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
    			setBassBoost(bassBoostEnabled, prefs);
    			SharedPreferences.Editor edit = prefs.edit();
    			edit.putBoolean("fxBassBoostEnabled", true);
    			edit.commit();
    		}
    	}
    	else {
    		if(mBassBoost != null){
    			mBassBoost.setEnabled(false);
    			savePreferences(context);
    			mBassBoost.release();
    			mBassBoost = null;
    		}
    	}
    }
    @Override
    public void setEqualizerEnabled(boolean equalizerEnabled, Context context) {
    	if(equalizerEnabled) {
    		if(mEqualizer==null) {
    			SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
    			setEqualizer(equalizerEnabled, prefs);
    			SharedPreferences.Editor edit = prefs.edit();
    			edit.putBoolean("fxEqualizerEnabled", true);
    			edit.commit();
    			// Writes the preset or band levels just applied, so defaults read on the first
    			// enable become stored values.
    			savePreferences(context); // save default-values (1st read)
    		}
    	}
    	else {
    		if(mEqualizer != null){
    			mEqualizer.setEnabled(false);
    			savePreferences(context); // remember band levels
    			mEqualizer.release();
    			mEqualizer = null;
    		}
    	}
    }
    @Override
    public boolean isEqualizerSupported() {
    	return mEqualizerSupported;
    }
    @Override
    public boolean isBassBoostSupported() {
    	return mBassBoostSupported;
    }
    @Override
    public boolean isPresetReverbSupported() {
    	return mPresetReverbSupported;
    }
    
    @Override
    public void resetMediaPlayer(Context context, MediaPlayer mp){
     	PlaybackService.lock.lock();
     	try{
    	    // The player is rebound before the reset, so effects that loadPreferences creates use
    	    // this player's session. Effect objects that already exist are reused, not recreated.
    	    mMediaPlayer = mp;
     		mp.reset();
     		loadPreferences(context); 
     	}finally{
     		PlaybackService.lock.unlock();
     	}
    }
}
