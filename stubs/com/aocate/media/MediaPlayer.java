/*
 * Stand-in for the speed-changing player library (com.aocate.media), which no registry serves.
 * Only the members that the app calls; playback, speed and pitch are handed on to
 * android.media.MediaPlayer (PlaybackParams). No Presto app is installed here.
 */
package com.aocate.media;

import java.io.IOException;

import android.content.Context;
import android.media.PlaybackParams;
import android.net.Uri;

public class MediaPlayer {
	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	private final android.media.MediaPlayer player = new android.media.MediaPlayer();
	private float speed = 1.0f;
	private float pitchSteps = 0.0f;
	private boolean speedAdjustment = false;

	public MediaPlayer(Context context, boolean usePresto) {
	}

	/** Whether the separate Presto app is installed: no such app is installed here. */
	public static boolean isPrestoLibraryInstalled(Context context) {
		return false;
	}

	public android.media.MediaPlayer getAndroidMediaPlayer() {
		return player;
	}

	public void setOnCompletionListener(final OnCompletionListener listener) {
		player.setOnCompletionListener(listener == null ? null : new android.media.MediaPlayer.OnCompletionListener() {
			public void onCompletion(android.media.MediaPlayer mp) {
				listener.onCompletion(MediaPlayer.this);
			}
		});
	}

	public void setDataSource(String path) throws IOException {
		player.setDataSource(path);
	}

	public void setDataSource(Context context, Uri uri) throws IOException {
		player.setDataSource(context, uri);
	}

	public void prepare() throws IOException {
		player.prepare();
	}

	/** Starts playing and applies the speed and pitch that were set. */
	public void start() {
		player.start();
		applyParams();
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void reset() {
		player.reset();
	}

	public void release() {
		player.release();
	}

	public void seekTo(int msec) {
		player.seekTo(msec);
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public int getDuration() {
		return player.getDuration();
	}

	public void setLooping(boolean looping) {
		player.setLooping(looping);
	}

	public void setVolume(float left, float right) {
		player.setVolume(left, right);
	}

	public boolean canSetSpeed() {
		return true;
	}

	public boolean canSetPitch() {
		return true;
	}

	public void setEnableSpeedAdjustment(boolean enabled) {
		speedAdjustment = enabled;
		applyParams();
	}

	public void setPlaybackSpeed(float speed) {
		this.speed = speed;
		applyParams();
	}

	public float getCurrentSpeedMultiplier() {
		return speed;
	}

	/** Pitch in semitones up (positive) or down (negative). */
	public void setPitchStepsAdjustment(float steps) {
		pitchSteps = steps;
		applyParams();
	}

	public float getCurrentPitchStepsAdjustment() {
		return pitchSteps;
	}

	/** Only a playing player takes PlaybackParams without starting, so they wait for start(). */
	private void applyParams() {
		if (player.isPlaying()) {
			player.setPlaybackParams(new PlaybackParams()
					.setSpeed(speedAdjustment ? speed : 1.0f)
					.setPitch((float) Math.pow(2.0, pitchSteps / 12.0)));
		}
	}
}
