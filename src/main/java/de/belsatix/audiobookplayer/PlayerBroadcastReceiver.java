/*
 * Turns system and app broadcasts into start commands for PlaybackService, each carrying extras
 * that say what happened: headset or Bluetooth sink changes, play/pause requests, media button
 * presses, service start and stop notices, boot or package replacement, storage mount changes, and
 * leaving car or desk mode. Media buttons are the involved path: static fields carry the key, down
 * time and handled flag of the current press across separate onReceive calls, so repeated
 * ACTION_DOWN events can fire a long-press command while the button is held and ACTION_UP picks a
 * short or long command from preferences. Handled media buttons end in abortBroadcast, so later
 * receivers of an ordered broadcast don't get them.
 */
package de.belsatix.audiobookplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import de.belsatix.audiobookplayer.playback.PlaybackService;

public class PlayerBroadcastReceiver extends BroadcastReceiver {
	/**
	 * elapsedRealtime in ms of the last Bluetooth sink change that sent a plug or unplug command;
	 * the media button path drops a play/pause that arrives less than 1000 ms after it.
	 */
	public static long lastHeadsetEventTimestamp = 0;
	
	/**
	 * Down time of the tracked press, from KeyEvent.getDownTime; reset to 0 on release, and both
	 * long-press checks are skipped while it is 0.
	 */
	protected static long buttonPressTimestamp = 0;
	/**
	 * elapsedRealtime of the last long-press rew/ffwd sent during a hold; reset to 0 on release so
	 * the first long-press repeat of the next hold always passes the 1 s gap.
	 */
	protected static long lastSpoolTimestamp = 0;
	/**
	 * An ACTION_DOWN counts as a repeat of a held button only when buttonPressState is 1 (set on
	 * down) and its key matches buttonPressKey; release sets the state to 2.
	 */
	protected static int buttonPressKey = 0;
	protected static int buttonPressState = 0;
	/**
	 * Set once a command was already sent during a hold, or a play/pause was dropped after a
	 * headset event, so later repeats and the release send nothing.
	 */
	protected static boolean buttonAlreadyHandled = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
				
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
			Intent pbService = new Intent(context.getApplicationContext(), PlaybackService.class);
			pbService.putExtra("headsetPlug", 0);
			context.getApplicationContext().startService(pbService);
		}else if ("android.bluetooth.a2dp.intent.action.SINK_STATE_CHANGED".equals(action) || "android.bluetooth.a2dp.action.SINK_STATE_CHANGED".equals(action)) {
			int prevState = intent.getIntExtra("android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE", -1);
			int sinkState = intent.getIntExtra("android.bluetooth.a2dp.extra.SINK_STATE", -1);
			Log.d("MortPlayer Audio Books", "BT headset sink state "+sinkState);
			
			// Sink state 0 or 3 reached from any previous state but 0 is sent as unplug; state 2
			// reached from 0 or 1 is sent as plug; other transitions are ignored.
			if ((sinkState == 0 || sinkState == 3) && prevState != 0) {
				Intent pbService = new Intent(context.getApplicationContext(), PlaybackService.class);
				pbService.putExtra("headsetPlug", 0);
				context.getApplicationContext().startService(pbService);
				lastHeadsetEventTimestamp = SystemClock.elapsedRealtime();
			} else if (sinkState == 2 && (prevState == 0 || prevState == 1)) {
				Intent pbService = new Intent(context.getApplicationContext(), PlaybackService.class);
				pbService.putExtra("headsetPlug", 1);
				context.getApplicationContext().startService(pbService);
				lastHeadsetEventTimestamp = SystemClock.elapsedRealtime();
			}
		}else if ("de.belsatix.audiobookplayer.PLAYPAUSE".equals(action)) {
			// Only forwarded while the player is visible; otherwise the request is dropped.
			if (PlaybackService.isPlayerVisible()) {
				Intent pbService = new Intent(context.getApplicationContext(), PlaybackService.class);
				pbService.putExtra("button", "play");
				pbService.putExtra("longPress", false);
				context.getApplicationContext().startService(pbService);
			}
		}else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// During a ringing or active call the broadcast is left unaborted, so other receivers
			// still get the button.
			if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				Log.d("MortPlayer Audio Books", "Call incoming/active, ignore media buttons");
			} else {
				KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				String keyCmd = null;
				boolean abortBroadcast = false;
				Log.d("MortPlayer Audio Books", "useHeadset (setting): "+MainPreferences.getSharedPreferences(context).getBoolean("useHeadset", false));
				Log.d("MortPlayer Audio Books", "player visible: "+PlaybackService.isPlayerVisible());
				SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
				// Taken only if the useHeadset preference is on and the key is play/pause, hook or
				// play, or if the player is visible (then any key event); otherwise nothing is
				// sent and the broadcast passes on.
				if ((prefs.getBoolean("useHeadset", false) 
						&& keyEvent != null 
						&& (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE 
								|| keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
								|| keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) 
								) 
							|| (PlaybackService.isPlayerVisible() 
								&& keyEvent != null)) {
					boolean longPress = false;
					// Checked before the down/up split, so both the press and the release of such
					// a play/pause are swallowed within the 1000 ms window.
					if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE 
							&& SystemClock.elapsedRealtime() - lastHeadsetEventTimestamp < 1000) {
						// don't handle KEYCODE_MEDIA_PLAY_PAUSE immediately after headset event (plugged, unplugged)
						// to avoid play/pause/play
						Log.d("MortPlayer Audio Books", "Play/pause immediately after headset event, ignore to avoid play/pause undo");
						buttonPressTimestamp = keyEvent.getDownTime();
						buttonPressKey = keyEvent.getKeyCode();
						buttonPressState = 1;
						buttonAlreadyHandled = true;
						abortBroadcast = true;
					} else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
						Log.d("MortPlayer Audio Books", "media button pressed");
						switch (keyEvent.getKeyCode()) {
							case KeyEvent.KEYCODE_MEDIA_NEXT:
							case KeyEvent.KEYCODE_HEADSETHOOK:
							case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							case KeyEvent.KEYCODE_MEDIA_REWIND:
							case KeyEvent.KEYCODE_MEDIA_PLAY:
							case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
							case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							case KeyEvent.KEYCODE_MEDIA_PAUSE:
							case KeyEvent.KEYCODE_MEDIA_STOP:
								abortBroadcast = true;
								Log.d("MortPlayer Audio Books", "known media button "+keyEvent.getKeyCode());
								// A repeated ACTION_DOWN of the held key; the long-press command
								// is chosen as soon as the hold exceeds the timeout, without
								// waiting for release.
								if (buttonPressState == 1 && keyEvent.getKeyCode() == buttonPressKey) {
									// repeated key, check if long press timeout is reached
									if (buttonPressTimestamp != 0 
											&& keyEvent.getEventTime()-buttonPressTimestamp > Integer.parseInt(prefs.getString("headsetLongPressTimeout", "1000"))) {
										switch (keyEvent.getKeyCode()) {
											case KeyEvent.KEYCODE_HEADSETHOOK:
											case KeyEvent.KEYCODE_MEDIA_PLAY:
											case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
											case KeyEvent.KEYCODE_MEDIA_PAUSE:
												keyCmd = prefs.getString("headsetPlayLong", "stop");
												break;
											case KeyEvent.KEYCODE_MEDIA_STOP:
												keyCmd = prefs.getString("headsetStopLong", "stop");
												break;
											case KeyEvent.KEYCODE_MEDIA_NEXT:
												keyCmd = prefs.getString("headsetNextLong", "nextFolder");
												break;
											case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
												keyCmd = prefs.getString("headsetPrevLong", "prevFolder");
												break;
											case KeyEvent.KEYCODE_MEDIA_REWIND:
												keyCmd = prefs.getString("headsetRewLong", "rew");
												break;
											case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
												keyCmd = prefs.getString("headsetFfwdLong", "ffwd");
												break;
										}
										// For rew/ffwd the command is re-sent at most once per
										// second while held; any other long command is sent on the
										// first qualifying repeat and then nulled, because
										// buttonAlreadyHandled is true from then on.
										if ((keyCmd.equals("rew") || keyCmd.equals("ffwd")) 
												&& SystemClock.elapsedRealtime() - lastSpoolTimestamp > 1000) {
											// repeated rew/ffwd, discard at least 1 s further events
											Log.d("MortPlayer Audio Books", "last spool at least 1s ago");
											lastSpoolTimestamp = SystemClock.elapsedRealtime();
										} else if (buttonAlreadyHandled) {
											keyCmd = null;
										}
										// Marks the hold as handled, which makes the later
										// ACTION_UP send nothing.
										buttonAlreadyHandled = true;
									}
								} else {
									// First down of a new press, or of a different key: start
									// tracking it and clear the handled flag.
									buttonPressTimestamp = keyEvent.getDownTime();
									buttonPressKey = keyEvent.getKeyCode();
									buttonPressState = 1;
									buttonAlreadyHandled = false;
									// With the multi preference on, hook and play/pause send
									// "pressed" immediately on down, before the release decides on
									// "headset".
									if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK && prefs.getBoolean("headsetHeadsetMulti", true))
											|| (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && prefs.getBoolean("headsetPlayMulti", true))) {
										keyCmd = "pressed";
									}
								}
								break;
							default: 
								Log.d("MortPlayer Audio Books", "unknown media button "+keyEvent.getKeyCode());
								// Unknown keys are not aborted so other receivers can use them.
								abortBroadcast = false;				
						}
					} else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
						Log.d("MortPlayer Audio Books", "media button released");
						abortBroadcast = true;				
						// Releasing a key other than the tracked one clears the flag, so that
						// release is not suppressed by the tracked press having been handled.
						if (keyEvent.getKeyCode() != buttonPressKey) {
							buttonAlreadyHandled = false;
						}
						// Same long-press test as for repeats, now using the release time.
						if (keyEvent.getKeyCode() == buttonPressKey
								&& buttonPressTimestamp != 0
								&& keyEvent.getEventTime()-buttonPressTimestamp > Integer.parseInt(prefs.getString("headsetLongPressTimeout", "1000"))) {
							longPress = true;
						}
						// Clears tracking so the next ACTION_DOWN starts a new press instead of
						// counting as a repeat.
						buttonPressTimestamp = 0;
						buttonPressState = 2;
						lastSpoolTimestamp = 0;
						switch (keyEvent.getKeyCode()) {
							case KeyEvent.KEYCODE_HEADSETHOOK:
							case KeyEvent.KEYCODE_MEDIA_PLAY:
							case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							case KeyEvent.KEYCODE_MEDIA_PAUSE:
								if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK
										&& keyEvent.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
										&& Build.VERSION.SDK_INT < 11) {
									// MEDIA_PLAY and MEDIA_PAUSE are not handled below API 11
									abortBroadcast = false;
									break;
								}
								if (longPress) {
									// longPress
									keyCmd = prefs.getString("headsetPlayLong", "stop");
								} else {
									// With the matching multi preference on, a short press sends
									// "headset" in place of the configured headsetPlay command.
									if (prefs.getBoolean("headsetHeadsetMulti", true)
											&& keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
										keyCmd = "headset";
									} else if (prefs.getBoolean("headsetPlayMulti", true)
											&& keyEvent.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK) {
										keyCmd = "headset";
									} else {
										keyCmd = prefs.getString("headsetPlay", "play");
									}
								}
								break;
							case KeyEvent.KEYCODE_MEDIA_STOP:
								if (longPress) {
									keyCmd = prefs.getString("headsetStopLong", "stop");
								} else {
									keyCmd = prefs.getString("headsetStop", "stop");
								}
								break;
							case KeyEvent.KEYCODE_MEDIA_NEXT:
								if (longPress) {
									keyCmd = prefs.getString("headsetNextLong", "nextFolder");
								} else {
									keyCmd = prefs.getString("headsetNext", "next");
								}
								break;
							case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
								if (longPress) {
									keyCmd = prefs.getString("headsetPrevLong", "prevFolder");
								} else {
									keyCmd = prefs.getString("headsetPrev", "prev");
								}
								break;
							// Rew and ffwd releases always use the short-press command; their long
							// form is sent only during the hold.
							case KeyEvent.KEYCODE_MEDIA_REWIND:
								keyCmd = prefs.getString("headsetRew", "rew");
								break;
							case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
								keyCmd = prefs.getString("headsetFfwd", "ffwd");
								break;
							default: 
								abortBroadcast = false;
								Log.d("MortPlayer Audio Books", "unknown media button, code "+keyEvent.getKeyCode());
						}
						// A press already acted on during the hold (long command or dropped
						// play/pause) sends nothing on release.
						if (!buttonAlreadyHandled) {
							Log.d("MortPlayer Audio Books", "action "+keyCmd);
						} else {
							Log.d("MortPlayer Audio Books", "button was already handled");
							keyCmd = null;
						}
						// Cleared after every release so the next press starts unhandled.
						buttonAlreadyHandled = false;
					} else {
						Log.d("MortPlayer Audio Books", "unknown button action "+keyEvent.getAction());
					}
					
					// Only aborted, i.e. recognised, events send a command; a preference value of
					// "disabled" still aborts the broadcast but starts nothing.
					if (abortBroadcast) {
						if (keyCmd != null && !keyCmd.equals("disabled")) {
							Intent pbService = new Intent(context.getApplicationContext(), PlaybackService.class);
							pbService.putExtra("button", keyCmd);
							pbService.putExtra("longPress", longPress);
							context.getApplicationContext().startService(pbService);
						}
						abortBroadcast();
					}
				}
			}
		} else if ("de.belsatix.mortplayer.SERVICE_INIT".equals(action)) {
			Log.d("MortPlayer Audio Books", "service was started");
			// A start notice from a service whose name differs from this package makes the own
			// service stop; a notice naming this package is ignored.
			String serviceName = intent.getExtras().getString("service");
			if (!serviceName.equals("de.belsatix.audiobookplayer")) {
				Log.d("MortPlayer Audio Books", "remote service "+serviceName+", stop own");
				Intent pbService = new Intent(context.getApplicationContext(), PlaybackService.class);
				pbService.putExtra("stopForOtherService", true);
				context.getApplicationContext().startService(pbService);				
			}
		} else if ("de.belsatix.audiobookplayer.SERVICE_STOP".equals(action)) {
			// The service is told to clean up via the cleanup extra.
			Log.d("MortPlayer Audio Books", "stop service (timeout)");
			Intent pbService = new Intent(context.getApplicationContext(), PlaybackService.class);
			pbService.putExtra("cleanup", true);
			context.getApplicationContext().startService(pbService);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			// The boot extra lets the service restore its alarms after reboot or app update.
			Log.d("MortPlayer Audio Books", "reboot/app update (restore alarms)");
			Intent pbService = new Intent(context.getApplicationContext(), PlaybackService.class);
			pbService.putExtra("boot", true);
			context.getApplicationContext().startService(pbService);			
		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			Log.d("MortPlayer Audio Books", "media storage mounted");
			// storageRemounted is set to true on mount and unmount alike; commit writes it
			// synchronously, so the flag is stored before the service is started.
			SharedPreferences.Editor editor = MainPreferences.getSharedPreferences(context).edit();
			editor.putBoolean("storageRemounted", true);
			editor.commit();
			Intent pbService = new Intent(context.getApplicationContext(), PlaybackService.class);
			// The mount point path from the intent data goes with the mounted flag.
			pbService.putExtra("storage", intent.getData().getPath());
			pbService.putExtra("storageMounted", true);
			context.getApplicationContext().startService(pbService);			
		} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_REMOVED.equals(action)) {
			Log.d("MortPlayer Audio Books", "media storage removed/unmounted");
			SharedPreferences.Editor editor = MainPreferences.getSharedPreferences(context).edit();
			editor.putBoolean("storageRemounted", true);
			editor.commit();
			Intent pbService = new Intent(context.getApplicationContext(), PlaybackService.class);
			pbService.putExtra("storage", intent.getData().getPath());
			pbService.putExtra("storageMounted", false);
			context.getApplicationContext().startService(pbService);			
		} else if ("android.app.action.EXIT_CAR_MODE".equals(action) || "android.app.action.EXIT_DESK_MODE".equals(action)) {
			Log.d("MortPlayer Audio Books", "Broadcast: " + intent.getAction());
			// Only acts when the service state is at least STATE_NOFILE and the preference for the
			// dock type that was left is on.
			if (PlaybackService.getState() >= PlaybackService.STATE_NOFILE) {
				SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
				if ((intent.getAction().equals("android.app.action.EXIT_CAR_MODE") && prefs.getBoolean("exitUndockCar", false)) ||
						(intent.getAction().equals("android.app.action.EXIT_DESK_MODE") && prefs.getBoolean("exitUndockDesk", false))) {
					Log.d("MortPlayer Audio Books", "Removed from dock");
					Intent pbService = new Intent(context, PlaybackService.class);
					pbService.putExtra("cleanup", true);
					context.startService(pbService);
					Intent stopServiceIntent = new Intent("de.belsatix.audiobookplayer.StopService");
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
					// context, which is not an activity.
					stopServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(stopServiceIntent);
				}
			}
		}
	}

}
