/*
 * Variant of MainPlayer shown above the lock screen that takes its orientation, fullscreen,
 * layout, theme, button images and exit behaviour from the keyguard preference keys instead of the
 * normal ones. Back, search and the options menu are disabled, while the camera key acts as play.
 * Both exit buttons finish the activity, and setAllButtonsClickable keeps the cover, track info
 * and menu button under lock-screen rules.
 */
package de.belsatix.audiobookplayer;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.lang.reflect.Method;

public class LockScreen extends MainPlayer {
	protected View.OnClickListener onExitListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * The show-when-locked flag is added before super.onCreate so it is already set when the
	 * inherited setup runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// show this activity on top of the lock screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// default initialization
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void initLayout() {
		SharedPreferences prefs = MainPreferences.getSharedPreferences(this);

		// set layout
		String orientation = prefs.getString("keyguardOrientation", "system");
		// Any value other than the four listed, including the default "system", leaves orientation
		// unspecified.
		if (orientation.equals("portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation.equals("landscape")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation.equals("sensor")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (orientation.equals("nosensor")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		hideStatusBar = prefs.getBoolean("keyguardHideStatusBar", false);
		if (hideStatusBar)
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The action bar's hide method is invoked by reflection; any exception is ignored, so the
		// bar may stay visible.
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null)
				try {
					Method method = actionBar.getClass().getMethod("hide");
					method.invoke(actionBar);
				} catch (Exception e) {
				}

		}

		Log.d("MortPlayer Audio Books", "init layout");
		// Only "onscreen" picks the on-screen layout; every other value, including the default,
		// uses the drawer layout.
		this.currentLayout = prefs.getString("keyguardLayout", "drawer");
		Log.d("MortPlayer Audio Books", "keyguard layout: " + currentLayout);

		if (currentLayout.equals("onscreen")) 
			setContentView(R.layout.lock_onscreen);
		else 
			setContentView(R.layout.lock_drawer);
		
		currentButtonImages = prefs.getString("keyguardButtonImages", "white");

		findAndInitButtons(prefs, true, prefs.getBoolean("keyguardHideAreaBackground", false));

		coverImage.setOnClickListener(onPlayClickListener);
		// The cover starts unclickable; setAllButtonsClickable enables it only when
		// keyguardCoverPlay is set.
		coverImage.setClickable(false);
		
		Button exitMain = (Button) findViewById(R.id.exitLockMain);
		Button exitDrawer = (Button) findViewById(R.id.exitLockDrawer);
		exitMain.setOnClickListener(this.onExitListener);
		exitDrawer.setOnClickListener(this.onExitListener);
		// Only the main exit button can be hidden; the drawer one is always shown.
		if (!prefs.getBoolean("keyguardExitButton", true)) exitMain.setVisibility(View.GONE);

		// With the keyguard not disabled the buttons read exitToLock, otherwise exitLock.
		if (!prefs.getBoolean("disableKeyguard", false)) {
			exitMain.setText(R.string.exitToLock);
			exitDrawer.setText(R.string.exitToLock);
		} else {
			exitMain.setText(R.string.exitLock);
			exitDrawer.setText(R.string.exitLock);
		}
		
		Log.d("MortPlayer Audio Books", "init layout end");
	}

	@Override
	protected boolean isWallpaper() {
		return true;
	}

	@Override
	protected void initTheme() {
		Log.d("MortPlayer Audio Books", "init theme");
		currentTheme = MainPreferences.getSharedPreferences(this).getString(
				"keyguardTheme", "transbev");
		setCurrentTheme();
	}

	@Override
	protected void setAllButtonsClickable(boolean clickable) {
		Log.d("MortPlayer Audio Books", "set buttons clickable " + clickable);
		super.setAllButtonsClickable(clickable);
		SharedPreferences prefs = MainPreferences.getSharedPreferences(this);
		// Track info and the menu button stay unclickable whatever value is passed in.
		coverImage.setClickable(clickable && prefs.getBoolean("keyguardCoverPlay", false));
		trackInfo.setClickable(false);
		menuButton.setClickable(false);
	}

	// disable menus
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	// block BACK button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first Back press is consumed and repeats fall through to super, while onKeyUp consumes
		// every Back release. A first camera press fires play with a null view and is still passed
		// on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// consume the key
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_CAMERA
				&& event.getRepeatCount() == 0) {
			// camera button acts as play button
			this.onPlayClickListener.onClick(null);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false blocks the search UI on the lock screen.
		return false;
	}

}
