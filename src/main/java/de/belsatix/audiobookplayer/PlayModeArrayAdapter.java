/*
 * Spinner adapter for the play mode, where each row shows only an icon chosen by its position and
 * the buttonImages setting, not the item text. getPlayModeResource and getPlayModeLabel are
 * static, so other code can get the same icon or label for a position without an adapter.
 */
package de.belsatix.audiobookplayer;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PlayModeArrayAdapter extends ArrayAdapter<String> {
	List<String> unformattedItems = new ArrayList<String>();
	int spinnerLayout = R.layout.playmodespinneritem;
	Context context;
	String buttonImages;

	public PlayModeArrayAdapter(Context context, List<String> items) {
		super(context, R.layout.playmodespinneritem, items);
		this.context = context;
		unformattedItems.addAll(items);
	}
	
	public void setSpinnerLayout(int spinnerLayout) {
		this.spinnerLayout = spinnerLayout;
	}

	public String getButtonImages() {
		return buttonImages;
	}

	public void setButtonImages(String buttonImages) {
		this.buttonImages = buttonImages;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reuses convertView when one is given; otherwise it inflates spinnerLayout, so a
			// later setSpinnerLayout affects only newly inflated rows.
			v = vi.inflate(spinnerLayout, null);
		}
		int resId = getPlayModeResource(position, buttonImages);
		ImageView imageView = (ImageView) v.findViewById(R.id.image);
		imageView.setImageResource(resId);

		return v;
	}

	public static int getPlayModeResource(int position, String buttonImages) {
		int resId;
		// "black" selects the inverted icon set, while null or any other value gives the normal
		// set. Position 0 gives the track icon, 1 the folder icon, and anything else the all icon.
		if ("black".equals(buttonImages)) {
			switch(position) {
				case 0:resId = R.drawable.repeat_track_no_inv;break;
				case 1:resId = R.drawable.repeat_folder_no_inv;break;
				default:resId = R.drawable.repeat_all_no_inv;break;
			}
		} else {
			switch(position) {
				case 0:resId = R.drawable.repeat_track_no;break;
				case 1:resId = R.drawable.repeat_folder_no;break;
				default:resId = R.drawable.repeat_all_no;break;
			}
		}
		return resId;
	}

	public static String getPlayModeLabel(int position, Context context) {
		String label;
		Resources res = context.getResources();
		String[] playModeValues = res.getStringArray(R.array.playModeValues);
		// The position indexes R.array.playModeValues directly, so it must lie within that array,
		// or an ArrayIndexOutOfBoundsException is thrown.
		label = playModeValues[position];
		return label;
	}
}
