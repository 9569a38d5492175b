package io.github.quararia.strikers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Toast;

/**
 * Base for native settings screens.
 *
 * Subclasses only describe the page and its behavior.
 */
abstract class NativeSettingsActivity extends PreferenceActivity {
    /** True for the popup-style window. */
    boolean popup;

    GamePreferences prefs;

    @Override
    protected void attachBaseContext(Context base) {
        // Resources looked up later, such as titles through getText, go through the wrapped
        // context.
        super.attachBaseContext(AppLocale.wrap(base));
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new GamePreferences(this);
        StrikersHome.writeDefaultConfig(StrikersHome.homeDir(this));

        // popup must be set before this onCreate runs; changing it later neither resizes the
        // window nor changes the insets mode.
        if (popup) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The popup is 72% of screen width by 90% of height; a 2400x1080 screen gives
            // 1728x972.
            getWindow().setLayout(
                    Math.min(dm.widthPixels, Math.round(dm.widthPixels * 0.72f)),
                    Math.round(dm.heightPixels * 0.9f));
            hideSystemBars();
        } else {
            // Full-screen mode: inset the list so rows stay clear of the system bars.
            getListView().setFitsSystemWindows(true);
        }

        // This is null when the theme has no action bar.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hide the bars whenever the popup regains focus.
        if (popup && hasFocus) hideSystemBars();
    }

    /** Keeps the popup full screen (hide + swipe transient). */
    @SuppressWarnings("deprecation")
    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // IMMERSIVE_STICKY is the older counterpart of swipe-to-show transient bars.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /** Page root preference carrying all content. */
    final PreferenceScreen page() {
        PreferenceScreen s = getPreferenceManager().createPreferenceScreen(this);
        // Rows appear in the order the section and row calls add them.
        s.setOrderingAsAdded(true);
        return s;
    }

    /** Labelled group (section heading). */
    final PreferenceCategory section(PreferenceGroup parent, int title) {
        PreferenceCategory c = new PreferenceCategory(this);
        c.setTitle(title);
        parent.addPreference(c);
        return c;
    }

    /** Row with optional summary; null action makes it informational. */
    final void row(PreferenceGroup parent, int title, int summary, Runnable action) {
        // 0 is never a valid resource id, so it means "no summary".
        row(parent, getText(title), summary == 0 ? null : getText(summary), action);
    }

    final void row(PreferenceGroup parent, CharSequence title, CharSequence summary,
                   Runnable action) {
        Preference p = new Preference(this);
        p.setTitle(title);
        p.setSummary(summary);
        p.setSelectable(action != null);
        if (action != null) {
            p.setOnPreferenceClickListener(x -> {
                action.run();
                return true;
            });
        }
        parent.addPreference(p);
    }

    final void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Asks whether to use or remove an entry, in that order, and runs the chosen action. */
    final void useOrRemove(CharSequence title, Runnable use, Runnable remove) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(
                        new CharSequence[] {
                            getText(R.string.use_item), getText(R.string.remove_item)
                        },
                        (dialog, item) -> (item == 0 ? use : remove).run())
                .show();
    }

    /** Opens the system file picker; the chosen file comes back to onActivityResult. */
    final void pickFile(int request) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException ignored) {
            toast(R.string.no_file_picker);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Gamepad B closes the page on release; the event is always consumed.
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
            // Down and repeat events are swallowed too, and a canceled release does not close the
            // page.
            if (ev.getAction() == KeyEvent.ACTION_UP && !ev.isCanceled()) finish();
            return true;
        }
        // Gamepad A is delivered as DPAD_CENTER so it activates the focused row.
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
            // Only the key code changes; time, action, repeat count, device, scan code, flags and
            // source are kept, so the press reads as one from the same controller.
            ev = new KeyEvent(ev.getDownTime(), ev.getEventTime(), ev.getAction(),
                    KeyEvent.KEYCODE_DPAD_CENTER, ev.getRepeatCount(), ev.getMetaState(),
                    ev.getDeviceId(), ev.getScanCode(), ev.getFlags(), ev.getSource());
        }
        return super.dispatchKeyEvent(ev);
    }
}
