package de.belsatix;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.belsatix.audiobookplayer.R;

/**
 * A number field between an increment and a decrement button (R.layout.number_picker). The
 * buttons step through the range and wrap around at its ends; a number typed into the field
 * counts once it is read or the field loses its focus.
 */
public class NumberPicker extends LinearLayout {
	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String toString(int value);
	}

	public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
		public String toString(int value) {
			return String.format("%02d", value);
		}
	};

	private final EditText text;
	private Formatter formatter;
	private OnChangedListener listener;
	private int start = 0;
	private int end = 99;
	private int current = 0;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		text = (EditText) findViewById(R.id.timepicker_input);
		text.setInputType(InputType.TYPE_CLASS_NUMBER);
		text.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					commitText();
				}
			}
		});
		((Button) findViewById(R.id.increment)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				commitText();
				changeCurrent(current == end ? start : current + 1);
			}
		});
		((Button) findViewById(R.id.decrement)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				commitText();
				changeCurrent(current == start ? end : current - 1);
			}
		});
		updateView();
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		this.listener = listener;
	}

	/** Sets the range; the current value is kept, clamped into it. */
	public void setRange(int start, int end) {
		this.start = start;
		this.end = end;
		current = clamp(current);
		updateView();
	}

	public void setCurrent(int current) {
		this.current = clamp(current);
		updateView();
	}

	public int getCurrent() {
		commitText();
		return current;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		findViewById(R.id.increment).setEnabled(enabled);
		findViewById(R.id.decrement).setEnabled(enabled);
	}

	private int clamp(int value) {
		return Math.max(start, Math.min(end, value));
	}

	private void changeCurrent(int value) {
		int old = current;
		current = value;
		updateView();
		if (listener != null && old != current) {
			listener.onChanged(this, old, current);
		}
	}

	/** Takes a number typed into the field; text that is no number is replaced by the value. */
	private void commitText() {
		String typed = text.getText().toString().trim();
		if (typed.equals(format(current))) {
			return;
		}
		try {
			changeCurrent(clamp(Integer.parseInt(typed)));
		} catch (NumberFormatException e) {
			updateView();
		}
	}

	private String format(int value) {
		return formatter != null ? formatter.toString(value) : String.valueOf(value);
	}

	private void updateView() {
		text.setText(format(current));
	}
}
