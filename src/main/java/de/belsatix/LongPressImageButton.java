/*
 * Image button that reports the end of every touch, by lift or by cancel, to an optional listener
 * and then passes the event on to ImageButton, so clicks and long clicks still fire as usual.
 */
package de.belsatix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that tells its OnCancelLongClickListener when a touch ends (up or cancel), so
 * that what a long click started can be stopped.
 */
public class LongPressImageButton extends ImageButton {
	public interface OnCancelLongClickListener {
		void onCancelLongClick(View v);
	}

	private OnCancelLongClickListener onCancelLongClickListener;

	public LongPressImageButton(Context context) {
		super(context);
	}

	public LongPressImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LongPressImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnCancelLongClickListener(OnCancelLongClickListener listener) {
		onCancelLongClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index bits, so up and cancel events from multi-touch gestures
		// still compare equal.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && onCancelLongClickListener != null) {
			// The listener runs before the superclass handles the event, whether or not a long
			// click happened.
			onCancelLongClickListener.onCancelLongClick(this);
		}
		return super.onTouchEvent(event);
	}
}
