/*
 * Adds a RemoteControlClient on top of the media-button registration, so remote controls get
 * playback state, transport keys and track metadata with artwork. open must run first, since
 * setPlaybackState and setMetadata do nothing while no client exists; close removes the client
 * before the receiver. Cover art comes either from an id passed to Id3TagReader or from an image
 * file scaled to the screen size.
 */
package de.belsatix.audiobookplayer.playback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.util.TypedValue;

import de.belsatix.BitmapUtil;

public class RemoteControlWrapperICS extends RemoteControlWrapperFroYo {
    @Override
    public void open(Context context) {
        // Runs first so that am and receiver are set, because the client's button intent targets
        // that receiver.
        super.open(context);
        
        if (rcClient == null) {
            Intent  mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(receiver);
            // Remote control buttons arrive as ACTION_MEDIA_BUTTON broadcasts to the registered
            // receiver.
            PendingIntent   mediaPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, mediaButtonIntent, 0);
   
            rcClient = new RemoteControlClient(mediaPendingIntent);
            am.registerRemoteControlClient(rcClient);
            rcClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
                    RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP);        
        }
    }
    
    /**
     * Unregisters the client, then super.close unregisters the media-button receiver registered in
     * open.
     */
    @Override
    public void close() {
        if (rcClient != null) {
            am.unregisterRemoteControlClient(rcClient);
            rcClient = null;
        }
        super.close();
    }
    
    @Override
    public void setPlaybackState(int state) {
        if (rcClient !=null) {
            // Any other state is reported as stopped.
            switch (state) {
                case PlaybackService.STATE_STOPPED:
                    rcClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    break;
                
                case PlaybackService.STATE_PLAYING:
                    rcClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    break;
    
                case PlaybackService.STATE_PAUSED:
                    rcClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    break;
    
                default:
                    rcClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    break;
            }
        }
    }
    
    @Override
    public void setMetadata(String artist, String album, String track, int cdNo, int trackNo, long length, String coverPath) {
        if (rcClient != null) {
            // Passing true starts from empty metadata, so values from the previous track are not
            // carried over.
            RemoteControlClient.MetadataEditor editor = rcClient.editMetadata(true);
    
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artist);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track);
            // A zero disc number, track number or length counts as unknown and is left out.
            if (cdNo != 0) {
                editor.putLong(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER, cdNo);
            }
            if (trackNo != 0) {
                editor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, trackNo);
            }
            if (length != 0) {
                editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, length);
            }
            if ((coverPath != null) && (coverPath.length() > 0)) {
                // A name ending in .int holds an id before its first dot, so 42.int asks
                // Id3TagReader for the bitmap with id 42.
                if (coverPath.endsWith(".int")) {
                    int sepPos = coverPath.indexOf('.');
                    long    id = Long.parseLong(coverPath.substring(0, sepPos));
                    Bitmap      bitmap = Id3TagReader.getBitmapFromLibrary(context, id);
                    if (bitmap != null) {
                        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
                    }
                } else {
                    int     size;
                    // Large and larger screens get a 350dp square, others 250dp, converted to
                    // pixels for the current display.
                    if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)) {
                        size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, context.getResources().getDisplayMetrics());
                    } else {
                        size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, context.getResources().getDisplayMetrics());
                    }
                    try {
                        // Any failure while loading, out-of-memory errors included, only drops the
                        // artwork; the text fields are still applied.
                        Bitmap  bitmap = BitmapUtil.loadResizedBitmap(coverPath, size, size, true);
                        if (bitmap != null) {
                            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
                        }
                    } catch (Throwable ex) {
                        // cover could not be loaded, leave the artwork out
                    }
                }
            }
            // Nothing reaches the client until apply commits the editor.
            editor.apply();        
        }
    }
    
    protected RemoteControlClient   rcClient = null;
}
