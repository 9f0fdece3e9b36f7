/*
 * Checks that the Effects screen sets equalizer, bass boost, reverb, speed and pitch on the
 * MediaPlayer that is really playing, saves them, and puts them back when the app starts again. A
 * "start" here is a fresh AppRunner with a new player and service. play() ends the service of the
 * previous start before building a new one, because the service keeps its state in static fields,
 * and end repeats that after each test. The three shadows let Robolectric behave like a device
 * here: DeviceEffect remembers the audio session an effect was attached to and answers equalizer
 * queries, and DevicePlayer keeps the PlaybackParams it is given. EffectsWrapper.getInstance must
 * be fetched again after each play(), since the old instance belongs to the ended service.
 */
package de.belsatix.audiobookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Optional;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.belsatix.audiobookplayer.playback.EffectsWrapper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EffectsTest.DeviceEffect.class, EffectsTest.DeviceEqualizer.class, EffectsTest.DevicePlayer.class })
public class EffectsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Always the latest MediaPlayer Robolectric created, kept up to date by the create listener
	// set in play().
	private MediaPlayer player;
	private MainPlayer main;
	private AppRunner runner;

	/** Ends the service, as the end of the app's process does (its state is static). */
	@After
	public void end() {
		if (runner != null) {
			runner.service.onDestroy();
		}
	}

	@Test
	public void equalizerBassBoostAndReverbWorkOnThePlayersSessionAndComeBackOnNextStart() throws Exception {
		play();
		Effects fx = openEffects();
		EffectsWrapper fxw = EffectsWrapper.getInstance();

		click(fx, R.id.useEqualizer);
		Equalizer eq = (Equalizer) fxw.getEqualizer();
		assertTrue(eq.getEnabled());
		LinearLayout bands = (LinearLayout) fx.findViewById(R.id.equalizerBands);
		assertEquals(5, bands.getChildCount());
		SeekBar band1 = (SeekBar) ((LinearLayout) bands.getChildAt(1)).getChildAt(1);
		band1.setProgress(2100);
		// The asserts imply the slider's progress is the level plus 1500, the low end of the range
		// DeviceEffect reports: 2100 gives 600, and level 0 gives progress 1500.
		assertEquals(600, eq.getBandLevel((short) 1));
		click(fx, R.id.equalizerReset);
		assertEquals(0, eq.getBandLevel((short) 1));
		assertEquals(1500, band1.getProgress());
		select(fx, R.id.eqPreset, 2);
		// Spinner position 2 selects equalizer preset 1, one below the position.
		assertEquals(1, eq.getCurrentPreset());
		// A chosen preset hides the per-band sliders.
		assertEquals(View.GONE, bands.getVisibility());

		click(fx, R.id.useBassBoost);
		SeekBar strength = (SeekBar) fx.findViewById(R.id.bassBoostLevel);
		// Bass boost starts at strength 200 when it is switched on.
		assertEquals(200, strength.getProgress());
		strength.setProgress(600);
		assertEquals(600, ((BassBoost) fxw.getBassBoost()).getRoundedStrength());

		click(fx, R.id.useReverb);
		assertEquals(PresetReverb.PRESET_MEDIUMROOM, ((PresetReverb) fxw.getPresetReverb()).getPreset());
		select(fx, R.id.reverbPreset, 4);
		assertEquals(PresetReverb.PRESET_LARGEHALL, ((PresetReverb) fxw.getPresetReverb()).getPreset());

		play();
		int session = player.getAudioSessionId();
		fxw = EffectsWrapper.getInstance();
		eq = (Equalizer) fxw.getEqualizer();
		BassBoost bassBoost = (BassBoost) fxw.getBassBoost();
		PresetReverb reverb = (PresetReverb) fxw.getPresetReverb();
		assertTrue(eq.getEnabled() && bassBoost.getEnabled() && reverb.getEnabled());
		// Each effect of the new start is attached to the new player's session, which DeviceEffect
		// recorded in native_setup.
		assertEquals(session, Shadow.<DeviceEffect>extract(eq).session);
		assertEquals(session, Shadow.<DeviceEffect>extract(bassBoost).session);
		assertEquals(session, Shadow.<DeviceEffect>extract(reverb).session);
		assertEquals(1, eq.getCurrentPreset());
		assertEquals(600, bassBoost.getRoundedStrength());
		assertEquals(PresetReverb.PRESET_LARGEHALL, reverb.getPreset());

		fx = openEffects();
		assertTrue(((CheckBox) fx.findViewById(R.id.useEqualizer)).isChecked());
		click(fx, R.id.useEqualizer);
		// Switching the equalizer off releases it, and the saved flag becomes false.
		assertNull(fxw.getEqualizer());
		// The default true makes the check fail if the key was never written at all.
		assertFalse(MainPreferences.getSharedPreferences(fx).getBoolean("fxEqualizerEnabled", true));
	}

	@Test
	public void speedAndPitchGoToThePlayerAndComeBackOnNextStart() throws Exception {
		play();
		Effects fx = openEffects();

		click(fx, R.id.useSpeed);
		((SeekBar) fx.findViewById(R.id.speedFactor)).setProgress(65);
		assertEquals("1.25", text(fx, R.id.speedFactorDisplay));
		// The pitch box takes the slider's quarter steps as they stand.
		((SeekBar) fx.findViewById(R.id.pitchFactor)).setProgress(30);
		click(fx, R.id.usePitch);
		assertEquals("1.5", text(fx, R.id.pitchFactorDisplay));
		assertEquals(30, ((SeekBar) fx.findViewById(R.id.pitchFactor)).getProgress());
		// Setting pitch after speed must keep the speed already applied.
		assertParams(1.25f, 1.5f);

		play();
		assertParams(1.25f, 1.5f);
		fx = openEffects();
		assertTrue(((CheckBox) fx.findViewById(R.id.useSpeed)).isChecked());
		assertEquals("1.25", text(fx, R.id.speedFactorDisplay));
		assertEquals("1.5", text(fx, R.id.pitchFactorDisplay));

		click(fx, R.id.useSpeed);
		// Turning speed off resets it to 1 and leaves pitch alone.
		assertParams(1f, 1.5f);
	}

	private File books;

	// Creates the library only once per test, because play() runs more than once and newFolder
	// refuses a name that already exists.
	private File books() throws Exception {
		if (books == null) {
			books = tmp.newFolder("books");
			TestAudio.mp3(new File(books, "Moby Dick/01.mp3"), "Loomings", "Herman Melville", "Moby Dick", 5);
		}
		return books;
	}

	/** Starts the player (ending the service of an earlier start first) and plays. */
	private void play() throws Exception {
		end();
		// Set before the start, so player ends up pointing at the MediaPlayer the new service
		// creates.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		runner = new AppRunner().withBooks(books());
		main = runner.startPlayer();
		runner.playback.play();
		runner.pump();
		assertTrue(player.isPlaying());
	}

	/** Opens Effects from the player's menu, as a user does. */
	private Effects openEffects() {
		shadowOf(main).clickMenuItem(R.id.opt_effects);
		Effects fx = Robolectric.buildActivity(Effects.class, shadowOf(main).getNextStartedActivity()).setup().get();
		runner.pump();
		return fx;
	}

	private static void click(Effects fx, int id) {
		fx.findViewById(id).performClick();
	}

	private void select(Effects fx, int id, int position) {
		((Spinner) fx.findViewById(id)).setSelection(position);
		runner.pump();
	}

	private static String text(Effects fx, int id) {
		return ((TextView) fx.findViewById(id)).getText().toString();
	}

	private void assertParams(float speed, float pitchSteps) {
		PlaybackParams params = player.getPlaybackParams();
		assertEquals(speed, params.getSpeed(), 0.001f);
		// Pitch is given in semitones and becomes the frequency ratio 2^(steps/12); 1.5 steps give
		// about 1.0905.
		assertEquals(Math.pow(2, pitchSteps / 12), params.getPitch(), 0.001);
	}

	/**
	 * An audio effect of a device: it keeps the session it is attached to (SDK 35's native_setup,
	 * which ShadowAudioEffect does not implement) and answers like a device whose equalizer has
	 * five bands of -15..15 dB and two presets, and whose bass boost has a strength setting.
	 */
	@Implements(AudioEffect.class)
	public static class DeviceEffect extends ShadowAudioEffect {
		@RealObject
		AudioEffect effect;
		/**
		 * -1 until native_setup records a session, so a session of 0 can still be told apart from
		 * none.
		 */
		int session = -1;

		@Implementation
		protected int native_setup(Object self, String type, String uuid, int priority, int audioSession,
				int deviceType, String deviceAddress, int[] id, Object[] desc, Parcel attribution, boolean probe) {
			session = audioSession;
			return AudioEffect.SUCCESS;
		}

		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
			byte[] key = parameter.array();
			// The first four bytes of the key hold the parameter id, read in the host's byte
			// order.
			int param = ByteBuffer.wrap(key).order(java.nio.ByteOrder.nativeOrder()).getInt();
			byte[] value = null;
			if (effect instanceof BassBoost && param == BassBoost.PARAM_STRENGTH_SUPPORTED) {
				value = AudioEffect.intToByteArray(1);
			} else if (effect instanceof Equalizer) {
				switch (param) {
				case Equalizer.PARAM_NUM_BANDS: value = AudioEffect.shortToByteArray((short) 5); break;
				case Equalizer.PARAM_LEVEL_RANGE: value = AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500)); break;
				case Equalizer.PARAM_GET_NUM_OF_PRESETS: value = AudioEffect.shortToByteArray((short) 2); break;
				// -1 reports that no preset is chosen.
				case Equalizer.PARAM_CURRENT_PRESET: value = AudioEffect.shortToByteArray((short) -1); break;
				// The name is built from the byte after the four-byte id, so preset 0 answers
				// "Preset 0".
				case Equalizer.PARAM_GET_PRESET_NAME: value = ("Preset " + key[4]).getBytes(); break;
				}
			}
			// Any parameter not handled above gives an empty Optional.
			return Optional.ofNullable(value == null ? null : ByteBuffer.wrap(value));
		}
	}

	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends DeviceEffect {
	}

	/** A MediaPlayer that keeps its PlaybackParams, as Android's does (ShadowMediaPlayer drops them). */
	@Implements(MediaPlayer.class)
	public static class DevicePlayer extends ShadowMediaPlayer {
		/**
		 * Starts at speed 1 and pitch 1, so the params read before anything is set match a player
		 * with no effects.
		 */
		private PlaybackParams params = new PlaybackParams().setSpeed(1f).setPitch(1f);

		@Implementation
		protected void setPlaybackParams(PlaybackParams params) {
			this.params = params;
		}

		@Implementation
		protected PlaybackParams getPlaybackParams() {
			return params;
		}
	}
}
