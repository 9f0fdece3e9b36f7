/*
 * Hands out one process-wide object for media-button and remote-control registration, choosing the
 * class by API level: RemoteControlWrapperICS from 14, RemoteControlWrapperFroYo from 8, and this
 * base class below that, whose methods do nothing beyond keeping the context.
 */
package de.belsatix.audiobookplayer.playback;

import android.content.Context;
import android.os.Build;

public class RemoteControlWrapper {
    
    private static                          RemoteControlWrapper    instance = null;  
    public static RemoteControlWrapper getInstance() {
        if (instance == null) {
            if (Build.VERSION.SDK_INT >= 14) {
                // Loading by name means the newer subclasses are only resolved on devices that
                // reach their level.
                try {
                    instance = (RemoteControlWrapper)Class.forName("de.belsatix.audiobookplayer.playback.RemoteControlWrapperICS").newInstance();
                } catch (Exception ex) {
                    // On failure instance stays null, so this call returns null and the next call
                    // tries again.
                    instance = null;
                    ex.printStackTrace();
                }
            } else if (Build.VERSION.SDK_INT >= 8) {
                try {
                    instance = (RemoteControlWrapper)Class.forName("de.belsatix.audiobookplayer.playback.RemoteControlWrapperFroYo").newInstance();
                } catch (Exception ex) {
                    instance = null;
                    ex.printStackTrace();
                }
            } else {
                try {
                    instance = (RemoteControlWrapper)Class.forName("de.belsatix.audiobookplayer.playback.RemoteControlWrapper").newInstance();
                } catch (Exception ex) {
                    instance = null;
                    ex.printStackTrace();
                }
            }
        }
        return instance;
    }
    
    protected RemoteControlWrapper() {
    }
    
    public void open(Context context) {
        this.context = context;
    }

    public void close() {
    }
    
    public void setPlaybackState(int state) {
    }

    public void setMetadata(String artist, String album, String track, int cdNo, int trackNo, long length, String coverPath) {
    }
    
    /**
     * Set by open and read by subclasses for resources and system services.
     */
    protected Context   context;
}
