/*
 * Lets the user switch the playback service's audio effects on and off and tune them: equalizer
 * bands and presets, bass boost strength, preset reverb, playback speed and pitch. Once playback
 * is connected, updateView reads the shared EffectsWrapper. For each effect it either hides the
 * controls the wrapper reports as unsupported, or shows a checkbox that reflects whether the
 * effect is active. Each checkbox listener toggles the effect and builds its detail controls
 * through the init helpers. Every access to the effect objects happens while holding
 * PlaybackService.lock, and each change made through a control is saved with savePreferences.
 */
package de.belsatix.audiobookplayer;

import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.belsatix.audiobookplayer.playback.EffectsWrapper;
import de.belsatix.audiobookplayer.playback.PlaybackService;

import java.util.ArrayList;

/**
 * Overrides playbackConnected and clearData, so the controls are filled only once playback is
 * reachable and can be hidden again later.
 */
public class Effects extends BaseSubActivity {
	protected String currentButtonImages = null;
	protected String currentTheme = null;
	
	/**
	 * Any positive state gives true; zero and negative states give false.
	 */
	protected boolean checkState(int state) {
		return state> 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initialize runs before super.onCreate, and that order is kept here.
		initialize();
		super.onCreate(savedInstanceState);
		// updateView later finds every control by id in this layout.
		setContentView(R.layout.effects);
	}
	
	/**
	 * Assigned in updateView from EffectsWrapper.getInstance(); all listeners and init helpers
	 * read it, so none of them may run before updateView has been called.
	 */
	protected EffectsWrapper effectsWrapper = null;
	
	@Override
	public void playbackConnected() {
		try {
			// Controls are filled only when a service is bound and reports a state at or above
			// STATE_NOFILE; otherwise the screen closes. A RemoteException is only logged, and the
			// screen stays open unfilled.
			if ((iPlayback != null) && (iPlayback.getCurrentState() >= PlaybackService.STATE_NOFILE)) {
				updateView();
			} else {
				finish();
			}
		} catch (RemoteException e) {
			Log.e("MortPlayer Audio Books", e.toString());
		}
	};
	
	protected void updateView() {
		effectsWrapper = EffectsWrapper.getInstance();
		
		final CheckBox eqActive = (CheckBox)findViewById(R.id.useEqualizer);
		final LinearLayout eqFrame = (LinearLayout)findViewById(R.id.equalizerBands);
		final Button eqReset = (Button)findViewById(R.id.equalizerReset);
		final View eqPresetLine = findViewById(R.id.equalizerPresetLine);
		// An unsupported equalizer hides all its controls, including the separator below them.
		if (!effectsWrapper.isEqualizerSupported()) {
			eqActive.setVisibility(View.GONE);
			eqFrame.setVisibility(View.GONE);
			eqReset.setVisibility(View.GONE);
			eqPresetLine.setVisibility(View.GONE);
			findViewById(R.id.separator1).setVisibility(View.GONE);
		} else {
			// initEqualizerBands takes the same lock again while it is held here, so the lock is
			// re-entered rather than released in between.
			PlaybackService.lock.lock();
			try {
				final Equalizer equalizer = (Equalizer)effectsWrapper.getEqualizer();
				eqActive.setVisibility(View.VISIBLE);
				// The box is checked when the wrapper currently holds an equalizer object. This is
				// set before the listener is attached, so the initial state does not run the
				// toggle logic.
				eqActive.setChecked(equalizer != null);
				eqActive.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PlaybackService.lock.lock();
						try {
							// After toggling, the equalizer is read again: a non-null object means
							// the band and preset controls are built, and null means they are
							// hidden.
							effectsWrapper.setEqualizerEnabled(isChecked, Effects.this);
							
							final Equalizer equalizer = (Equalizer)effectsWrapper.getEqualizer();
							final View eqPresetLine = findViewById(R.id.equalizerPresetLine);
							final LinearLayout eqFrame = (LinearLayout)findViewById(R.id.equalizerBands);
							final Button eqReset = (Button)findViewById(R.id.equalizerReset);
							if (equalizer != null) {
								initEqualizerBands(eqFrame, eqReset, eqPresetLine);
							} else {
								eqPresetLine.setVisibility(View.GONE);
								eqFrame.setVisibility(View.GONE);
								eqReset.setVisibility(View.GONE);
							}
						} catch (Throwable e) {
							// Any failure shows a toast and unchecks the box; unchecking a checked
							// box calls this listener again with false.
							Toast.makeText(Effects.this, R.string.effectsError, Toast.LENGTH_SHORT).show();
							buttonView.setChecked(false);
						} finally {
							PlaybackService.lock.unlock();
						}
						
					}
					
				});
				if (equalizer != null) {
					initEqualizerBands(eqFrame, eqReset, eqPresetLine);
				}
			} catch (UnsupportedOperationException e) {
				eqActive.setVisibility(View.GONE);
				eqFrame.setVisibility(View.GONE);
				eqReset.setVisibility(View.GONE);
				eqPresetLine.setVisibility(View.GONE);
			} finally {
				PlaybackService.lock.unlock();
			}
		}
		
		final CheckBox bbActive = (CheckBox)findViewById(R.id.useBassBoost);
		final View bbLevelLine = findViewById(R.id.bassBoostLevelLine);
		// Same pattern as the equalizer: unsupported hides the checkbox, the level line and the
		// separator.
		if (!effectsWrapper.isBassBoostSupported()) {
			bbActive.setVisibility(View.GONE);
			bbLevelLine.setVisibility(View.GONE);
			findViewById(R.id.separator2).setVisibility(View.GONE);
		} else {
			PlaybackService.lock.lock();
			try {
				final BassBoost bassBoost = (BassBoost)effectsWrapper.getBassBoost();
				bbActive.setVisibility(View.VISIBLE);
				bbActive.setChecked(bassBoost != null);
				
				bbActive.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PlaybackService.lock.lock();
						try {
							effectsWrapper.setBassBoostEnabled(isChecked, Effects.this);
							
							final BassBoost bassBoost = (BassBoost)effectsWrapper.getBassBoost();
							final View bbLevelLine = findViewById(R.id.bassBoostLevelLine);
							// The level line needs both an existing boost and strength support;
							// initBassBoost also checks the enabled flag.
							bbLevelLine.setVisibility(((bassBoost != null) && bassBoost.getStrengthSupported()) ? View.VISIBLE : View.GONE);
							if (bassBoost != null) {
								initBassBoost(bbLevelLine);
							}
						} catch (Throwable e) {
							Toast.makeText(Effects.this, R.string.effectsError, Toast.LENGTH_SHORT).show();
							buttonView.setChecked(false);
						} finally {
							PlaybackService.lock.unlock();
						}
						
					}
				});
				
				if (bassBoost != null) {
					initBassBoost(bbLevelLine);
				}
			} catch (UnsupportedOperationException e) {
				bbActive.setVisibility(View.GONE);
				bbLevelLine.setVisibility(View.GONE);
			} finally {
				PlaybackService.lock.unlock();
			}
		}
		
		
		final CheckBox revActive = (CheckBox)findViewById(R.id.useReverb);
		final View revPresetLine = findViewById(R.id.reverbPresetLine);
		if (!effectsWrapper.isPresetReverbSupported()) {
			revActive.setVisibility(View.GONE);
			revPresetLine.setVisibility(View.GONE);
			findViewById(R.id.separator3).setVisibility(View.GONE);
		} else {
			PlaybackService.lock.lock();
			try {
				final PresetReverb presetReverb = (PresetReverb)effectsWrapper.getPresetReverb();
				revActive.setVisibility(View.VISIBLE);
				// The preset line is shown only while a reverb object exists.
				revPresetLine.setVisibility(presetReverb != null ? View.VISIBLE : View.GONE);
				revActive.setChecked(presetReverb != null);
				
				revActive.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PlaybackService.lock.lock();
						try {
							effectsWrapper.setPresetReverbEnabled(isChecked, Effects.this);
							final PresetReverb presetReverb = (PresetReverb)effectsWrapper.getPresetReverb();
							final View revPresetLine = findViewById(R.id.reverbPresetLine);
							// Here the line follows the checkbox state itself, not whether a
							// reverb object was obtained.
							revPresetLine.setVisibility(isChecked ? View.VISIBLE : View.GONE);
							if (presetReverb != null) {
								initReverbPresets();
							}
						} catch (Throwable e) {
							Toast.makeText(Effects.this, R.string.effectsError, Toast.LENGTH_SHORT).show();
							buttonView.setChecked(false);
						} finally {
							PlaybackService.lock.unlock();
						}
						
					}
				});
				
				if (presetReverb != null) {
					initReverbPresets();
				}
			} catch (UnsupportedOperationException e) {
				revActive.setVisibility(View.GONE);
				revPresetLine.setVisibility(View.GONE);
			} finally {
				PlaybackService.lock.unlock();
			}
		}
		
		final CheckBox speedActive = (CheckBox)findViewById(R.id.useSpeed);
		final SeekBar speedFactor = (SeekBar)findViewById(R.id.speedFactor);
		final TextView speedFactorDisplay = (TextView)findViewById(R.id.speedFactorDisplay);
		if (!effectsWrapper.isSpeedSupported()) {
			speedActive.setVisibility(View.GONE);
			speedFactor.setVisibility(View.GONE);
			speedFactorDisplay.setVisibility(View.GONE);
			findViewById(R.id.separator4).setVisibility(View.GONE);
		} else {
			PlaybackService.lock.lock();
			try {
				float currentSpeed = effectsWrapper.getCurrentSpeed();
				speedActive.setVisibility(View.VISIBLE);
				// Speed counts as active when it differs from 1 by more than 0.00001; for example,
				// a speed of exactly 1.0 leaves the box unchecked and the slider hidden.
				speedActive.setChecked(Math.abs(currentSpeed - 1f) > 0.00001);
				speedFactor.setVisibility(Math.abs(currentSpeed - 1f) > 0.00001 ? View.VISIBLE : View.GONE);
				speedFactorDisplay.setVisibility(Math.abs(currentSpeed - 1f) > 0.00001 ? View.VISIBLE : View.GONE);
				
				speedActive.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PlaybackService.lock.lock();
						try {
							final SeekBar speedFactor = (SeekBar)findViewById(R.id.speedFactor);
							final TextView speedFactorDisplay = (TextView)findViewById(R.id.speedFactorDisplay);
							
							speedFactor.setVisibility(isChecked ? View.VISIBLE : View.GONE);
							speedFactorDisplay.setVisibility(isChecked ? View.VISIBLE : View.GONE);
							
							// Progress maps to speed as progress / 100 + 0.6, so progress 40 gives
							// 1.0. Unchecking always resets the speed to 1, whatever the slider
							// shows.
							final float value = speedFactor.getProgress() / 100f + 0.6f;
							effectsWrapper.setCurrentSpeed(isChecked ? value : 1f);
							// initSpeed reads the speed back and moves the slider to match; after
							// unchecking, speed 1.0 puts it at progress 40.
							initSpeed(speedFactor, speedFactorDisplay);
						} catch (Throwable e) {
							Toast.makeText(Effects.this, R.string.effectsError, Toast.LENGTH_SHORT).show();
							buttonView.setChecked(false);
						} finally {
							PlaybackService.lock.unlock();
						}
						
					}
				});
				
				initSpeed(speedFactor, speedFactorDisplay);
			} finally {
				PlaybackService.lock.unlock();
			}
		}
		
		final CheckBox pitchActive = (CheckBox)findViewById(R.id.usePitch);
		final SeekBar pitchFactor = (SeekBar)findViewById(R.id.pitchFactor);
		final TextView pitchFactorDisplay = (TextView)findViewById(R.id.pitchFactorDisplay);
		if (!effectsWrapper.isPitchSupported()) {
			pitchActive.setVisibility(View.GONE);
			pitchFactor.setVisibility(View.GONE);
			pitchFactorDisplay.setVisibility(View.GONE);
		} else {
			PlaybackService.lock.lock();
			try {
				final float currentPitch = effectsWrapper.getCurrentPitch();
				pitchActive.setVisibility(View.VISIBLE);
				// Pitch counts as active when its absolute value exceeds 0.001, so zero means off.
				pitchActive.setChecked(Math.abs(currentPitch) > 0.001);
				pitchFactor.setVisibility(Math.abs(currentPitch) > 0.001 ? View.VISIBLE : View.GONE);
				pitchFactorDisplay.setVisibility(Math.abs(currentPitch) > 0.001 ? View.VISIBLE : View.GONE);
				
				pitchActive.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PlaybackService.lock.lock();
						try {
							final SeekBar pitchFactor = (SeekBar)findViewById(R.id.pitchFactor);
							final TextView pitchFactorDisplay = (TextView)findViewById(R.id.pitchFactorDisplay);
							pitchFactor.setVisibility(isChecked ? View.VISIBLE : View.GONE);
							pitchFactorDisplay.setVisibility(isChecked ? View.VISIBLE : View.GONE);
							
							// Progress maps to pitch as (progress - 24) / 4, so progress 24 is 0
							// and progress 32 gives 2.0. Unchecking sets the pitch to 0.
							effectsWrapper.setCurrentPitch(isChecked ? (pitchFactor.getProgress() - 24) / 4f : 0);
							
							initPitch(pitchFactor, pitchFactorDisplay);
						} catch (Throwable e) {
							Toast.makeText(Effects.this, R.string.effectsError, Toast.LENGTH_SHORT).show();
							buttonView.setChecked(false);
						} finally {
							PlaybackService.lock.unlock();
						}
						
					}
				});
				
				initPitch(pitchFactor, pitchFactorDisplay);
			} finally {
				PlaybackService.lock.unlock();
			}
		}
	}

	
	/**
	 * Syncs the pitch slider and its label with the wrapper, then attaches a listener that writes
	 * each change back. On a repeated call the earlier listener is still attached, so a changed
	 * progress here runs it once and saves the value that was just read.
	 */
	private void initPitch(final SeekBar pitchFactor, final TextView pitchFactorDisplay) {
		final float currentPitch = effectsWrapper.getCurrentPitch();
		// This is the inverse of the progress mapping: for example, pitch -1.5 gives round(-6) +
		// 24 = 18.
		pitchFactor.setProgress(Math.round(currentPitch * 4f) + 24);
		pitchFactorDisplay.setText(String.format("%2.1f", currentPitch));
		pitchFactor.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Nothing
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Nothing
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				PlaybackService.lock.lock();
				try {
					// Runs for every progress change, whether from the user or from code, because
					// fromUser is not checked; each change is saved at once.
					effectsWrapper.setCurrentPitch((progress - 24) / 4f);
					final TextView pitchFactorDisplay = (TextView)findViewById(R.id.pitchFactorDisplay);
					pitchFactorDisplay.setText(String.format("%2.1f", (progress - 24) / 4f));
					EffectsWrapper.getInstance().savePreferences(Effects.this);
				} finally {
					PlaybackService.lock.unlock();
				}
				
			}
		});
	}
	
	/**
	 * Syncs the speed slider and label with the wrapper and attaches a listener that applies and
	 * saves each change.
	 */
	private void initSpeed(final SeekBar speedFactor, final TextView speedFactorDisplay) {
		final float currentSpeed = effectsWrapper.getCurrentSpeed();
		// This is the inverse of progress / 100 + 0.6: for example, speed 1.25 gives round(0.65 *
		// 100) = 65.
		speedFactor.setProgress((int)Math.round((currentSpeed - 0.6) * 100d));
		speedFactorDisplay.setText(String.format("%4.2f", currentSpeed));
		
		speedFactor.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Nothing
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Nothing
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				PlaybackService.lock.lock();
				// The lock is taken before the try, so the finally block always has a lock to
				// release.
				final float value = (float)(0.6 + (double)progress / 100d);
				try {
					effectsWrapper.setCurrentSpeed(value);
					final TextView speedFactorDisplay = (TextView)findViewById(R.id.speedFactorDisplay);
					speedFactorDisplay.setText(String.format("%4.2f", value));
					EffectsWrapper.getInstance().savePreferences(Effects.this);
				} finally {
					PlaybackService.lock.unlock();
				}
				
			}
		});
	}
	
	/**
	 * The caller must have checked that a reverb object exists, because getPreset is called on it
	 * without a null check. The spinner adapter is created only once, so repeated calls keep the
	 * same list.
	 */
	private void initReverbPresets() {
		PlaybackService.lock.lock();
		try {
			final PresetReverb presetReverb = (PresetReverb)effectsWrapper.getPresetReverb();
			// Init reverb presets
			final Spinner revPreset = (Spinner)findViewById(R.id.reverbPreset);
			if (revPreset.getAdapter() == null) {
				ArrayAdapter<CharSequence> revPresetAdapter = ArrayAdapter.createFromResource(
						this, R.array.reverbPresets, android.R.layout.simple_spinner_item);
				revPresetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				revPreset.setAdapter(revPresetAdapter);
			}
			
			// PRESET_NONE has no entry in the list, so it is replaced by PRESET_MEDIUMROOM and
			// saved before the selection is computed.
			if (presetReverb.getPreset() == PresetReverb.PRESET_NONE) {
				presetReverb.setPreset(PresetReverb.PRESET_MEDIUMROOM);
				EffectsWrapper.getInstance().savePreferences(this);
			}
			
			// Preset n is shown at list position n - 1, and the listener below maps position pos
			// back to preset pos + 1.
			revPreset.setSelection(presetReverb.getPreset() - 1);
			revPreset.setOnItemSelectedListener(new OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					PlaybackService.lock.lock();
					try {
						final PresetReverb presetReverb = (PresetReverb)effectsWrapper.getPresetReverb();
						if (presetReverb != null) {
							presetReverb.setPreset((short)(pos + 1));
						}
						
						EffectsWrapper.getInstance().savePreferences(Effects.this);
					} finally {
						PlaybackService.lock.unlock();
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Nothing
				}
			});
		} finally {
			PlaybackService.lock.unlock();
		}
	}
	
	/**
	 * The caller must ensure a boost object exists. The level line is shown only when strength is
	 * supported and the boost is enabled; the slider value is used directly as the strength.
	 */
	private void initBassBoost(final View bbLevelLine) {
		PlaybackService.lock.lock();
		try {
			final BassBoost bassBoost = (BassBoost)effectsWrapper.getBassBoost();
			
			// Init boost effect
			if (!bassBoost.getStrengthSupported()) {
				bbLevelLine.setVisibility(View.GONE);
			} else {
				bbLevelLine.setVisibility(bassBoost.getEnabled() ? View.VISIBLE : View.GONE);
				
				SeekBar bbLevel = (SeekBar)findViewById(R.id.bassBoostLevel);
				// The slider is set before its listener is attached, so this first sync does not
				// write back or save.
				bbLevel.setProgress(bassBoost.getRoundedStrength());
				
				bbLevel.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						PlaybackService.lock.lock();
						try {
							final BassBoost bassBoost = (BassBoost)effectsWrapper.getBassBoost();
							if (bassBoost != null) {
								bassBoost.setStrength((short)progress);
							}
							EffectsWrapper.getInstance().savePreferences(Effects.this);
						} finally {
							PlaybackService.lock.unlock();
						}
					}
				});
			}
		} finally {
			PlaybackService.lock.unlock();
		}
	}
	
	/**
	 * Fills the equalizer preset spinner and rebuilds one slider row per band, then wires the
	 * reset button and sets the final visibility of the preset line, the bands and the reset
	 * button.
	 */
	private void initEqualizerBands(final LinearLayout eqFrame,
			final Button eqReset, final View eqPresetLine) {
		PlaybackService.lock.lock();
		try {
			final Equalizer equalizer = (Equalizer)effectsWrapper.getEqualizer();
			
			// numPresets stays 0 if the query throws, which is treated the same as an equalizer
			// without presets.
			int numPresets = 0;
			final Spinner eqPreset = (Spinner)findViewById(R.id.eqPreset);
			try {
				numPresets= equalizer.getNumberOfPresets();
			} catch (Throwable e) {
				// Nothing
			}
			if (numPresets <= 0) {
				eqPresetLine.setVisibility(View.GONE);
			} else {
				eqPresetLine.setVisibility(equalizer.getEnabled() ? View.VISIBLE : View.GONE);
				// Position 0 is the "none" entry, and preset i appears at position i + 1; the
				// adapter is built only once.
				if (eqPreset.getAdapter() == null) {
					ArrayAdapter<String> eqPresetAdapter = new ArrayAdapter<String>(this, 
							android.R.layout.simple_spinner_item, new ArrayList<String>());
					eqPresetAdapter.add(getString(R.string.effectsPresetNone));
					eqPresetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					for (short i=0; i<numPresets; i++) {
						eqPresetAdapter.add(equalizer.getPresetName(i));
					}
					eqPreset.setAdapter(eqPresetAdapter);
				}
				
				// A current preset of -1 leaves the selection untouched; preset k selects position
				// k + 1.
				if (equalizer.getCurrentPreset() != -1) {
					eqPreset.setSelection(equalizer.getCurrentPreset() + 1);
				}
				
				eqPreset.setOnItemSelectedListener(new OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						PlaybackService.lock.lock();
						try {
							Equalizer equalizer = (Equalizer)effectsWrapper.getEqualizer();
							LinearLayout eqFrame = (LinearLayout)findViewById(R.id.equalizerBands);
							Button eqReset = (Button)findViewById(R.id.equalizerReset);
							
							// Position 0 means manual mode: the bands are shown again and each
							// band gets its own current level written back, with a save after
							// every band.
							if (pos == 0) {
								eqFrame.setVisibility(View.VISIBLE);
								for (short i=0; i<equalizer.getNumberOfBands(); i++) {
									equalizer.setBandLevel(i, equalizer.getBandLevel(i));
									EffectsWrapper.getInstance().savePreferences(Effects.this);
								}
								eqReset.setVisibility(View.VISIBLE);
							} else {
								eqFrame.setVisibility(View.GONE);
								eqReset.setVisibility(View.GONE);
								// Position pos applies preset pos - 1 and hides the manual band
								// controls and the reset button.
								equalizer.usePreset((short) (pos - 1));
								EffectsWrapper.getInstance().savePreferences(Effects.this);
							}
						} finally {
							PlaybackService.lock.unlock();
						}
						
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						LinearLayout eqFrame = (LinearLayout)findViewById(R.id.equalizerBands);
						Button eqReset = (Button)findViewById(R.id.equalizerReset);
						
						eqFrame.setVisibility(View.VISIBLE);
						eqReset.setVisibility(View.VISIBLE);
					}
				});
			}
			
			
			// Init equalizer bands
			eqFrame.removeAllViewsInLayout();
			// Removing the old rows first keeps repeated calls from stacking duplicate rows.
			try {
				
				final short bands = equalizer.getNumberOfBands();
				
				// Each slider spans 0 to max - min and is offset by min; for example, with a range
				// of -1500 to 1500, the maximum is 3000 and level 0 sits at progress 1500.
				final short minEQLevel = equalizer.getBandLevelRange()[0];
				final short maxEQLevel = equalizer.getBandLevelRange()[1];
				
				// Calculate padding according to display density
				final int lengthLabel = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
				final int lengthPadding = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
				final int heightPadding = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
				
				for (short bandIndex=0; bandIndex < bands; bandIndex++) {
					// A final copy of the loop index, so each row's listener keeps its own band.
					final short band = bandIndex;
					// Create line for one band.
					LinearLayout row = new LinearLayout(this);
					row.setOrientation(LinearLayout.HORIZONTAL);
					
					// Label with frequency
					TextView freqTextView = new TextView(this);
					freqTextView.setLayoutParams(new ViewGroup.LayoutParams(lengthLabel, ViewGroup.LayoutParams.WRAP_CONTENT));
					freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
					// getCenterFreq reports milliHertz, so integer division by 1000 gives whole
					// Hz.
					freqTextView.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
					freqTextView.setTextSize(10);
					
					// Text view for right border
					TextView rightBorder = new TextView(this);
					rightBorder.setLayoutParams(new ViewGroup.LayoutParams(lengthPadding, ViewGroup.LayoutParams.WRAP_CONTENT));
					rightBorder.setText("");
					
					// Seek bar to change the band level
					final LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					seekBarParams.weight = 1;
					SeekBar eqLevelSeekBar = new SeekBar(this);
					eqLevelSeekBar.setLayoutParams(seekBarParams);
					eqLevelSeekBar.setMax(maxEQLevel - minEQLevel);
					eqLevelSeekBar.setPadding(lengthPadding, heightPadding, heightPadding, heightPadding);
					eqLevelSeekBar.setProgress(equalizer.getBandLevel(band) - minEQLevel);
					
					
					eqLevelSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// Nothing
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							// Nothing
						}
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							PlaybackService.lock.lock();
							try {
								final Equalizer equalizer = (Equalizer)effectsWrapper.getEqualizer();
								if (equalizer != null) {
									equalizer.setBandLevel(band, (short)(minEQLevel + progress));
								}
								EffectsWrapper.getInstance().savePreferences(Effects.this);
							} finally {
								PlaybackService.lock.unlock();
							}
						}
					});
					
					// Add elements
					row.addView(freqTextView);
					row.addView(eqLevelSeekBar);
					row.addView(rightBorder);
					
					eqFrame.addView(row);
				}
			} catch (Throwable e) {
				// Ignore exceptions
			}
			
			// On button click set all bands to neutral
			eqReset.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlaybackService.lock.lock();
					try {
						final Equalizer equalizer = (Equalizer)effectsWrapper.getEqualizer();
						final short bands = equalizer.getNumberOfBands();
						if (equalizer != null) {
							
							final short minEQLevel = equalizer.getBandLevelRange()[0];
							final short maxEQLevel = equalizer.getBandLevelRange()[1];
							
							final LinearLayout eqFrame = (LinearLayout)findViewById(R.id.equalizerBands);
							
							for (short i=0; i<bands; i++) {
								// Reset sets each band to the midpoint of the range, for example
								// (-1500 + 1500) / 2 = 0. Then it moves the row's slider, which is
								// found by type, and the row index equals the band index because
								// rows are added in band order.
								equalizer.setBandLevel(i, (short)((minEQLevel + maxEQLevel) / 2));
								
								LinearLayout row = (LinearLayout)eqFrame.getChildAt(i);
								for (int child=0; child<row.getChildCount(); child++) {
									if (row.getChildAt(child) instanceof SeekBar) {
										SeekBar seekBar = (SeekBar)row.getChildAt(child);
										// Moving the slider also runs that row's listener, which
										// writes the same level to the equalizer and saves.
										seekBar.setProgress(equalizer.getBandLevel(i) - minEQLevel);
										break;
									}
								}
							}
							
							EffectsWrapper.getInstance().savePreferences(Effects.this);
						}
					} finally {
						PlaybackService.lock.unlock();
					}
				}
			});
			
			// Update visibility
			final int visibility = ((equalizer != null) && (numPresets > 0)) ? View.VISIBLE : View.GONE;
			try {
				eqPresetLine.setVisibility(visibility);
				eqFrame.setVisibility((equalizer != null) && 
						((equalizer.getNumberOfPresets() == 0) || 
								(eqPreset.getSelectedItemPosition() == 0)) ? 
								View.VISIBLE : View.GONE);
				eqReset.setVisibility((equalizer != null) && 
						((equalizer.getNumberOfPresets() == 0) || 
								(eqPreset.getSelectedItemPosition() == 0)) ? 
								View.VISIBLE : View.GONE);
			} catch (Throwable e) {
				eqPresetLine.setVisibility(View.GONE);
				eqFrame.setVisibility(View.GONE);
				eqReset.setVisibility(View.GONE);
			}
		} finally {
			PlaybackService.lock.unlock();
		}
	}
	
	/**
	 * Hides the equalizer, bass boost and reverb controls, and routes the volume keys to the music
	 * stream.
	 */
	@Override
	public void clearData() {
		// Hide equalizer fragment
		final CheckBox eqActive = (CheckBox)findViewById(R.id.useEqualizer);
		final LinearLayout eqFrame = (LinearLayout)findViewById(R.id.equalizerBands);
		final Button eqReset = (Button)findViewById(R.id.equalizerReset);
		final View eqPresetLine = findViewById(R.id.equalizerPresetLine);
		eqActive.setVisibility(View.GONE);
		eqFrame.setVisibility(View.GONE);
		eqReset.setVisibility(View.GONE);
		eqPresetLine.setVisibility(View.GONE);
		
		// Hide bass boost fragment
		final CheckBox bbActive = (CheckBox)findViewById(R.id.useBassBoost);
		final View bbLevelLine = findViewById(R.id.bassBoostLevelLine);
		bbActive.setVisibility(View.GONE);
		bbLevelLine.setVisibility(View.GONE);
		
		// Hide Reverb fragment
		final CheckBox revActive = (CheckBox)findViewById(R.id.useReverb);
		final View revPresetLine = findViewById(R.id.reverbPresetLine);
		revActive.setVisibility(View.GONE);
		revPresetLine.setVisibility(View.GONE);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

}
