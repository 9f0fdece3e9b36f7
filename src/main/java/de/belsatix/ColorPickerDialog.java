package de.belsatix;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A dialog that shows the colours by hue (across) and lightness (down) above a bar with the
 * current colour; a tap on the field picks a colour, a tap on the bar takes it and hands it, made
 * opaque, to colorChanged(key, color). The default button takes the default colour.
 */
public class ColorPickerDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(String key, int color);
	}

	private final OnColorChangedListener listener;
	private final String key;
	private final int defaultColor;
	private int color;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, String key, int initialColor, int defaultColor) {
		super(context);
		this.listener = listener;
		this.key = key;
		this.color = initialColor | 0xFF000000;
		this.defaultColor = defaultColor;
	}

	/** The colour at a point of the field: hue from x, from white (top) over full to black. */
	static int colorAt(float fx, float fy) {
		float hue = Math.max(0f, Math.min(1f, fx)) * 359f;
		float y = Math.max(0f, Math.min(1f, fy));
		float[] hsv = y < 0.5f ? new float[] { hue, y * 2f, 1f } : new float[] { hue, 1f, 2f - y * 2f };
		return Color.HSVToColor(hsv);
	}

	private void pick(int picked) {
		listener.colorChanged(key, picked | 0xFF000000);
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(key);
		final View current = new View(getContext());
		current.setBackgroundColor(color);
		current.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pick(color);
			}
		});
		View field = new View(getContext()) {
			private final Paint paint = new Paint();

			@Override
			protected void onDraw(Canvas canvas) {
				int step = 8;
				for (int x = 0; x < getWidth(); x += step) {
					for (int y = 0; y < getHeight(); y += step) {
						paint.setColor(colorAt((float) x / getWidth(), (float) y / getHeight()));
						canvas.drawRect(x, y, x + step, y + step, paint);
					}
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				color = colorAt(event.getX() / getWidth(), event.getY() / getHeight());
				current.setBackgroundColor(color);
				return true;
			}
		};
		Button defaultButton = new Button(getContext());
		defaultButton.setText("Default");
		defaultButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pick(defaultColor);
			}
		});
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		float density = getContext().getResources().getDisplayMetrics().density;
		layout.addView(field, new LinearLayout.LayoutParams(Math.round(256 * density), Math.round(192 * density)));
		layout.addView(current, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(48 * density)));
		layout.addView(defaultButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}
}
