/*
 * Builds a new Animation on each call: four horizontal slides in or out by one parent width, which
 * share one helper and a fixed 300 ms duration, and two fades whose duration the caller passes in
 * milliseconds.
 */
package de.belsatix;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Factories for the cover swipe and fade animations; each call makes a new Animation.
 */
public class Animations {
	private static final long SWIPE_DURATION = 300;

	/**
	 * Both X values are fractions of the parent's width, so 1 starts or ends one full width to the
	 * right and -1 one full width to the left; Y stays 0 at both ends.
	 */
	private static Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		animation.setDuration(SWIPE_DURATION);
		return animation;
	}

	public static Animation swipeInFromRightAnimation() {
		return slide(1f, 0f);
	}

	public static Animation swipeInFromLeftAnimation() {
		return slide(-1f, 0f);
	}

	public static Animation swipeOutToLeftAnimation() {
		return slide(0f, -1f);
	}

	public static Animation swipeOutToRightAnimation() {
		return slide(0f, 1f);
	}

	public static Animation fadeInAnimation(long duration) {
		Animation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(duration);
		return animation;
	}

	public static Animation fadeOutAnimation(long duration) {
		Animation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(duration);
		return animation;
	}
}
