package de.belsatix.audiobookplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import de.belsatix.audiobookplayer.playback.IPlaybackService;

/**
 * select which type of bookmarks to delete
 *
 */
public class BookmarkTypeSelDialog extends Dialog {
	protected CheckBox bookmarkTypeUser;
	protected CheckBox bookmarkTypeLastPos;
	protected CheckBox bookmarkTypeHistory;
	protected Button okButton;
	protected String file;
	/**
	 * Also selects the action in okListener: bookmarkDeleteFile or bookmarkDeleteAll. Any other
	 * title deletes nothing but still notifies and dismisses.
	 */
	protected final int title;
	protected final Context context;
	private final IPlaybackService playbackService;
	protected View.OnClickListener onOkListener = null;
	
	public BookmarkTypeSelDialog(Context context, int title, IPlaybackService playbackService) {
		super(context);
		this.context = context;
		this.title = title;
		try {
			// The path is taken once, at construction: the track playing at that moment, unless the
			// caller sets file to a chosen bookmark's file. It is null if the service call threw.
			file = playbackService.getTrackPath();
		} catch (RemoteException e) {
			// no playback - ignore exception
			file = null;
		}
		this.playbackService = playbackService;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_type_sel);
		// set title
		setTitle(title);
		bookmarkTypeUser = (CheckBox) findViewById(R.id.bookmarkTypeUser);
		bookmarkTypeLastPos = (CheckBox) findViewById(R.id.bookmarkTypeLastPos);
		bookmarkTypeHistory = (CheckBox) findViewById(R.id.bookmarkTypeHistory);
		okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(okListener);
	}
	
	protected View.OnClickListener okListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// delete bookmarks
			try {
				switch (title) {
				case R.string.bookmarkDeleteFile:
					playbackService.removeFileBookmarks(file, bookmarkTypeUser.isChecked(),
							bookmarkTypeLastPos.isChecked(), bookmarkTypeHistory.isChecked());
					break;
				case R.string.bookmarkDeleteAll:
					playbackService.removeAllBookmarks(bookmarkTypeUser.isChecked(),
							bookmarkTypeLastPos.isChecked(), bookmarkTypeHistory.isChecked());
					break;
				}
			} catch (RemoteException e) {
				// no playback - ignore exception
			}
			// call listener for re-read
			if (onOkListener != null) {
				onOkListener.onClick(v);
			}
			dismiss();
		}
	};

	public View.OnClickListener getOkListener() {
		return onOkListener;
	}

	public void setOkListener(View.OnClickListener okListener) {
		this.onOkListener = okListener;
	}
}
