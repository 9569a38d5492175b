package io.github.quararia.strikers;

import android.os.Bundle;

/** Settings screen shown in popup mode. */
public class SettingsPopupActivity extends SettingsActivity {
	@Override
	protected void onCreate(Bundle state) {
		// Set before super.onCreate so the flag is already in place while the base class builds
		// the screen.
		popup = true;
		super.onCreate(state);
	}
}
