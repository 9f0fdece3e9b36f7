/*
 * Shows a fixed series of help pages one at a time, each as a DialogHelper dialog built from one
 * row of quickHelpData. The next and previous click handlers call showQuickHelp with quickHelpPos
 * plus or minus one, so quickHelpPos is the only state carried between dialogs.
 */
package de.belsatix.audiobookplayer;

import android.content.Context;
import android.os.Build;

public class QuickHelp {

	/**
	 * Each row holds text string id, drawable id and title string id, in that order; -1 in the
	 * drawable column is passed to createDialog unchanged.
	 */
	public static int[][] quickHelpData = {
			{R.string.quickHelpFolderSkip, R.drawable.help_folderskip, R.string.quickHelpFolderSkipTitle},
			{R.string.quickHelpFolder, R.drawable.help_tofolders, R.string.quickHelpFolderTitle},
			{R.string.quickHelpTrack, R.drawable.help_totracks, R.string.quickHelpTrackTitle},
			{R.string.quickHelpPlayTime, R.drawable.help_playtime, R.string.quickHelpPlayTimeTitle},
			{R.string.quickHelpGotoTime, R.drawable.set_time_small, R.string.quickHelpGotoTimeTitle},
			{R.string.quickHelpAutoBookmarks, -1, R.string.quickHelpAutoBookmarksTitle},
			{R.string.quickHelpBookmarks, R.drawable.help_bookmarks, R.string.quickHelpBookmarksTitle},
			{R.string.quickHelpAutoRewind, -1, R.string.quickHelpAutoRewindTitle},
	};
	protected int quickHelpPos = 0;
	protected Context context;

	DialogHelper.OnClickInterface quickHelpNextClickInterface = new DialogHelper.OnClickInterface() {
		
		@Override
		public void onClick() {
			showQuickHelp(quickHelpPos + 1);
		}
	};
	
	DialogHelper.OnClickInterface quickHelpPrevClickInterface = new DialogHelper.OnClickInterface() {
		@Override
		public void onClick() {
			showQuickHelp(quickHelpPos - 1);
		}
	};
	
	public QuickHelp(Context context) {
		this.context = context;
	}
	
	public void showQuickHelp(int pos) {
		quickHelpPos = pos;
		// Out-of-range positions fall back to the first page, e.g. -1 or 8 both give 0.
		if (quickHelpPos < 0 || quickHelpPos >= quickHelpData.length) {
			quickHelpPos = 0;
		}
		DialogHelper dh = new DialogHelper();
		// From API 14 the next/finish button is passed before previous, below 14 after it; on the
		// last page finish gets a null handler, and on the first page the previous label is -1.
		if (Build.VERSION.SDK_INT >= 14) {
			dh.createDialog(context, quickHelpData[quickHelpPos][2], quickHelpData[quickHelpPos][1], quickHelpData[quickHelpPos][0], null,
				true,
				quickHelpPos < quickHelpData.length - 1 ? R.string.wizNext : R.string.wizFinish, quickHelpPos < quickHelpData.length - 1 ? quickHelpNextClickInterface : null,
				quickHelpPos > 0 ? R.string.wizPrev : -1, quickHelpPrevClickInterface, null);
		} else {
			dh.createDialog(context, quickHelpData[quickHelpPos][2], quickHelpData[quickHelpPos][1], quickHelpData[quickHelpPos][0], null,
					true,
					quickHelpPos > 0 ? R.string.wizPrev : -1, quickHelpPrevClickInterface, quickHelpPos < quickHelpData.length - 1 ? R.string.wizNext : R.string.wizFinish, quickHelpPos < quickHelpData.length - 1 ? quickHelpNextClickInterface : null,
					null);
		}
	}
}
