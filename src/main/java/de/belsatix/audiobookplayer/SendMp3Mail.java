/*
 * Offers an audio file to any app that handles ACTION_SEND, through a chooser titled with the
 * sendWithTitle string and with the given title as subject.
 */
package de.belsatix.audiobookplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SendMp3Mail {
	public static void mail(Context context, String filename, String title) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.setType("audio/mp3");

		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
		
		Intent createChooser = Intent.createChooser(sendIntent, context.getString(R.string.sendWithTitle));
		createChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(createChooser);
	}
}
