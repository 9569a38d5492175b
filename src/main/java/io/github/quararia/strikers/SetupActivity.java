/*
 * Shows the selected disc, or found local game data, and lets the user pick, forget or launch it,
 * or open settings. Picking and launching both check the disc image on a background thread. While
 * checking_disc is set, updateDisc disables the buttons. The result is posted back to the UI
 * thread, which clears the flag and either continues or shows an error. A selected disc URI takes
 * precedence over local game data when launching.
 */
package io.github.quararia.strikers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/** Disc selection and launcher. */
public class SetupActivity extends Activity {
	/**
	 * Request code matched in onActivityResult to recognise the picker's result.
	 */
	private static final int PICK_DISC = 1;
	private TextView disc_name;
	private Button choose_disc;
	private Button play;
	private Button forget_disc;
	/**
	 * True while a background disc check runs; updateDisc disables choose, forget and play
	 * meanwhile.
	 */
	private boolean checking_disc;
	/**
	 * The app language at creation, compared in onResume to detect a change made in settings.
	 */
	private String app_language;

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(AppLocale.wrap(context));
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		app_language = new GamePreferences(this).getString("app_language");
		setContentView(R.layout.setup);
		disc_name = findViewById(R.id.disc_name);
		choose_disc = findViewById(R.id.choose_disc);
		play = findViewById(R.id.play);
		forget_disc = findViewById(R.id.forget_disc);

		forget_disc.setOnClickListener(v -> {
			DiscSelection.forget(this);
			updateDisc();
			// Forgetting may disable play, so focus moves to the choose button.
			choose_disc.requestFocus();
		});
		choose_disc.setOnClickListener(v -> chooseDisc());
		play.setOnClickListener(v -> launchGame());
		findViewById(R.id.settings).setOnClickListener(v ->
				startActivity(new Intent(this, SettingsActivity.class)));
		updateDisc();
		(play.isEnabled() ? play : choose_disc).requestFocus();
		UpdateCheck.maybeCheck(this);
		// autolaunch only on a fresh start, not when the activity is restored
		if (state == null) maybeAutoLaunch(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it rather than the one that
		// started the activity.
		setIntent(intent);
		maybeAutoLaunch(intent);
	}

	// Launches the game directly when auto-launch is on and the app was opened
	// from the launcher (not from recent apps) with a playable disc.
	private void maybeAutoLaunch(Intent intent) {
		if (!new GamePreferences(this).getBoolean("auto_launch")) return;
		if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction())
				|| !intent.hasCategory(Intent.CATEGORY_LAUNCHER)
				|| (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
				|| !play.isEnabled()) return;
		launchGame();
	}

	// recreate when the app language was changed in settings
	@Override
	protected void onResume() {
		super.onResume();
		if (!app_language.equals(new GamePreferences(this).getString("app_language"))) {
			recreate();
			return;
		}
		// Refreshes the disc state, since the selection or local data may have changed while the
		// activity was away.
		updateDisc();
	}

	private void updateDisc() {
		String name = DiscSelection.name(this);
		if (name == null) {
			// With no selected disc, the name of the local game data folder is shown instead,
			// which also enables play.
			File localData = StrikersHome.findLocalGameData(this);
			if (localData != null) name = localData.getName();
		}
		disc_name.setText(name != null ? name : getString(R.string.no_disc_selected));
		// Forget is shown only for a selected URI, never for local data.
		forget_disc.setVisibility(DiscSelection.uri(this) != null
				? View.VISIBLE : View.GONE);
		forget_disc.setEnabled(!checking_disc);
		choose_disc.setEnabled(!checking_disc);
		play.setEnabled(!checking_disc && name != null);
	}

	private void launchGame() {
		Uri disc = DiscSelection.uri(this);
		if (disc == null) {
			// Rechecks local data at launch time, since it may be gone since the last updateDisc.
			if (StrikersHome.findLocalGameData(this) == null) {
				updateDisc();
				showDiscError(getString(R.string.disc_open_failed));
				return;
			}
			startActivity(new Intent(this, StrikersActivity.class));
			return;
		}
		// Set before the thread starts, so the buttons are disabled for the whole check.
		checking_disc = true;
		updateDisc();
		new Thread(() -> {
			String error = null;
			try {
				DiscSelection.checkImage(this, disc);
			} catch (IOException | SecurityException e) {
				error = discErrorMessage(this, e);
			}
			final String message = error;
			runOnUiThread(() -> {
				// The activity may have closed while the check ran; UI work is skipped then.
				if (isFinishing() || isDestroyed()) return;
				checking_disc = false;
				updateDisc();
				if (message == null) {
					startActivity(new Intent(this, StrikersActivity.class)
							.setData(disc));
				} else {
					choose_disc.requestFocus();
					new AlertDialog.Builder(this)
							.setTitle(R.string.disc_image)
							.setMessage(message)
							.setPositiveButton(R.string.disc_image,
									(d, i) -> chooseDisc())
							.setNegativeButton(android.R.string.cancel, null)
							.show();
				}
			});
		}, "disc-launch-check").start();
	}

	private void chooseDisc() {
		Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		try {
			startActivityForResult(picker, PICK_DISC);
		} catch (ActivityNotFoundException e) {
			showDiscError(getString(R.string.disc_open_failed));
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request != PICK_DISC || result != RESULT_OK || data == null) return;
		Uri disc = data.getData();
		if (disc == null) return;
		// Keeps only the read-grant bit from the result's flags and passes it to remember.
		int flags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
		checking_disc = true;
		updateDisc();
		new Thread(() -> {
			String error = null;
			try {
				DiscSelection.checkImage(this, disc);
				// Runs only if checkImage did not throw, so a failed image is never remembered.
				DiscSelection.remember(this, disc, DiscSelection.displayName(this, disc), flags);
			} catch (IOException | SecurityException e) {
				error = discErrorMessage(this, e);
			}
			final String message = error;
			runOnUiThread(() -> {
				if (isFinishing() || isDestroyed()) return;
				checking_disc = false;
				updateDisc();
				if (message != null) showDiscError(message);
				else play.requestFocus();
			});
		}, "disc-picker").start();
	}

	static String discErrorMessage(Context context, Exception e) {
		// An IOException supplies its own message if it has one; a SecurityException, or an
		// IOException without a message, falls back to disc_open_failed.
		String message = e instanceof IOException ? e.getLocalizedMessage() : null;
		return message != null ? message : context.getString(R.string.disc_open_failed);
	}

	private void showDiscError(String message) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.disc_image)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		View focused = getCurrentFocus();
		// The gamepad A button acts as a click on the focused, enabled button.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A && focused instanceof Button
				&& focused.isEnabled()) {
			// The click fires once, on release, and is skipped if the key was cancelled.
			if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
				focused.performClick();
			// Consumes both the press and the release, so the default key handling does not also
			// act on them.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
