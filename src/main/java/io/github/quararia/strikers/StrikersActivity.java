package io.github.quararia.strikers;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/** Runs the game: the engine's view with the touch gamepad and the HUD over it. */
public class StrikersActivity extends Activity {
	static {
		System.loadLibrary("strikers");
	}

	private static final long LABEL_INTERVAL_MS = 250;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable labels = new Runnable() {
		@Override
		public void run() {
			overlay.updateMatchLabels();
			handler.postDelayed(this, LABEL_INTERVAL_MS);
		}
	};
	private ParcelFileDescriptor disc;
	private OverlayView overlay;
	private HudView hud;

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(AppLocale.wrap(context));
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// A remembered disc comes as the intent's data; without it the game plays local game data.
		Uri uri = getIntent().getData();
		String path = null;
		if (uri != null) {
			try {
				disc = DiscSelection.open(this, uri);
			} catch (IOException | SecurityException e) {
				Toast.makeText(this, SetupActivity.discErrorMessage(this, e), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		} else {
			File local = StrikersHome.findLocalGameData(this);
			if (local == null) {
				Toast.makeText(this, R.string.disc_open_failed, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			path = local.getAbsolutePath();
		}
		GamePreferences prefs = new GamePreferences(this);
		// An empty or unknown driver id gives null, which means the system driver.
		Drivers.Driver driver = Drivers.findById(this, prefs.getString(GamePreferences.DRIVER));

		FrameLayout root = new FrameLayout(this);
		root.addView(new SurfaceView(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		overlay = new OverlayView(this);
		overlay.setSettingsListener(this::openSettings);
		root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		hud = new HudView(this);
		// The HUD sits below the top inset that it was given.
		hud.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
				hud.setTranslationY(hud.topInset()));
		root.addView(hud, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		setContentView(root);

		nativeStart(StrikersHome.homeDir(this).getAbsolutePath(),
				disc != null ? disc.getFd() : -1, path,
				driver != null ? new File(driver.directory, driver.soname).getAbsolutePath() : null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs before the overlay's first layout; later, the settings popup may have changed the
		// preferences.
		GamePreferences prefs = new GamePreferences(this);
		overlay.applyPreferences(prefs);
		hud.setVisibility(prefs.getBoolean(GamePreferences.HUD) ? View.VISIBLE : View.GONE);
		handler.post(labels);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(labels);
		overlay.releaseAll();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (disc != null) {
			try {
				disc.close();
			} catch (IOException ignored) {
				// The descriptor is gone either way.
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Guide always opens settings; "l3" and "r3" add that stick's click.
		String shortcut = new GamePreferences(this).getString(GamePreferences.SETTINGS_SHORTCUT);
		if (keyCode == KeyEvent.KEYCODE_BUTTON_MODE
				|| keyCode == KeyEvent.KEYCODE_BUTTON_THUMBL && shortcut.equals("l3")
				|| keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR && shortcut.equals("r3")) {
			openSettings();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void openSettings() {
		startActivity(new Intent(this, SettingsPopupActivity.class));
	}

	/**
	 * Starts the engine with the game folder, the disc as a descriptor (or -1 and the path of
	 * local game data) and the driver library (null for the system driver).
	 */
	private static native void nativeStart(String home, int discFd, String discPath,
			String driverLibrary);
}
