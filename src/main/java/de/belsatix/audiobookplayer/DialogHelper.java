/*
 * Builds an info dialog with an optional image, text, "don't show again" checkbox, title and up to
 * two buttons, and shows it unless a stored boolean preference has turned it off. createDialog
 * stores the context, preference key, views and cancel callback in fields that the button and
 * cancel listeners read later, so one helper instance serves one dialog at a time. A button click
 * saves the checkbox state, dismisses the dialog and then runs the caller's callback.
 */
package de.belsatix.audiobookplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogHelper {
	/**
	 * Null when the dialog was not shown, or after a button click or a cancel.
	 */
	AlertDialog dialogInstance = null;
	Context context = null;
	/**
	 * Set only when a preference key is given; otherwise it keeps its earlier value (false on a
	 * new helper), so a dialog without a preference key on a fresh helper appears only with
	 * forceShow.
	 */
	private boolean doShow;
	private String showPreference;
	View layout = null;
	CheckBox dontShowAgain = null;
	TextView text = null;
	ImageView image = null;
	
	public AlertDialog createDialog(Context context, int title, int imageResource, int textResource,
			String showPreference, boolean forceShow, int posTextResource, OnClickInterface onPosClickInterface,
			int negTextResource, OnClickInterface onNegClickInterface, OnClickInterface onCancelInterface) {
		this.context = context;
		this.showPreference = showPreference;
		SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.infodialog, null);
		image = (ImageView) layout.findViewById(R.id.imageView);
		text = (TextView) layout.findViewById(R.id.textView);
		dontShowAgain = (CheckBox) layout.findViewById(R.id.dontShowAgain);
		// -1 means "none" for the image, text, buttons and title.
		if (imageResource != -1) {
			image.setImageResource(imageResource);
			image.setVisibility(View.VISIBLE);
		}
		else {
			image.setVisibility(View.GONE);
		}
		if (textResource != -1) {
			text.setText(textResource);
			text.setVisibility(View.VISIBLE);
		}
		else {
			text.setVisibility(View.GONE);
		}
		// handle dontShowAgain option
		if (showPreference != null) {
			// Defaults to true, so a dialog appears on first use; a checked box means "don't show
			// again".
			doShow = prefs.getBoolean(showPreference, true);
			dontShowAgain.setChecked(!doShow);
			dontShowAgain.setVisibility(View.VISIBLE);
		}
		else {
			dontShowAgain.setVisibility(View.GONE);
		}
		
		// handle positive button
		if (posTextResource != -1) {
			MyOnClickListener onOkClickListener = new MyOnClickListener();
			onOkClickListener.setOnClickInterface(onPosClickInterface);
			builder.setPositiveButton(posTextResource, onOkClickListener);
		}
		// handle negative button
		if (negTextResource != -1) {
			MyOnClickListener onNegClickListener = new MyOnClickListener();
			onNegClickListener.setOnClickInterface(onNegClickInterface);
			builder.setNegativeButton(negTextResource, onNegClickListener);
		}
		
		// handle cancel
		this.onCancelInterface = onCancelInterface;
		
		// set up the builder regardless whether the dialog will be shown or not
		if (title != -1) {
			builder.setTitle(title);
		}
		builder.setView(layout);
		builder.setOnCancelListener(onCancelListener);
		// Example: if the preference holds false and forceShow is false, nothing is shown and null
		// is returned, though the builder was still set up.
		if (forceShow || doShow) {
			dialogInstance = builder.create();
			dialogInstance.show();
		}
		else {
			dialogInstance = null;
		}

		return dialogInstance;
	}
	
	public AlertDialog createMessageDialog(Context context, int title, int imageResource, int textResource,
			String showPreference, boolean forceShow, OnClickInterface onClickInterface,
			OnClickInterface onCancelInterface) {
		// A single OK button with no negative button.
		return createDialog(context, title, imageResource, textResource, showPreference, forceShow, R.string.ok,
				onClickInterface, -1, null, onCancelInterface);
				
	}
	
	
	protected class MyOnClickListener implements DialogInterface.OnClickListener {
		private OnClickInterface onClickInterface = null;
	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The checkbox is saved on either button but not on cancel; commit writes it before
			// the dialog closes.
			if (showPreference != null) {
				doShow = !dontShowAgain.isChecked();
				SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(showPreference, doShow);
				edit.commit();
			}
			if (dialogInstance != null) {
				dialogInstance.dismiss();
				dialogInstance = null;
			}
			if (onClickInterface != null) {
				onClickInterface.onClick();
			}
		}
		
		public void setOnClickInterface(OnClickInterface onClickInterface) {
			this.onClickInterface = onClickInterface;
		}
	}
	
	private OnClickInterface onCancelInterface = null;
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if (onCancelInterface != null) {
				onCancelInterface.onClick();
			}
			// Runs after the caller's cancel callback, so the callback can still see the old
			// dialogInstance.
			dialogInstance = null;
		}
	};
	

	public interface OnClickInterface
	{
	    void onClick();
	}
}
