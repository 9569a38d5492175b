/*
 * Builds the settings screen in code, one section at a time, and binds each widget to one of two
 * stores: game settings read and written through GameConfig, and app preferences held in prefs.
 * The toggle, choice and list helpers make non-persistent widgets, so the framework stores nothing
 * itself. Each change listener writes the new value and returns whether the write worked, so a
 * failed write leaves the old value shown. Changes that alter the screen itself, such as the app
 * language or a performance preset, call recreate() to rebuild it from the stores.
 */
package io.github.quararia.strikers;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.SeekBar;

import java.text.NumberFormat;
import java.util.Arrays;

public class SettingsActivity extends NativeSettingsActivity {
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		PreferenceScreen root = page();
		PreferenceGroup video = section(root, R.string.sec_video);
		display(video);
		PreferenceCategory controls = section(root, R.string.sec_controls);
		controls(controls);
		PreferenceCategory game = section(root, R.string.sec_game);
		game(game);
		PreferenceCategory pad = section(root, R.string.controller_bindings);
		controller(pad);
		PreferenceCategory about = section(root, R.string.sec_about);
		// Shows the game folder's full path as a plain row with no action.
		row(about, getText(R.string.game_folder),
				StrikersHome.homeDir(this).getAbsolutePath(), null);
		row(about, getText(R.string.setup_title), getText(R.string.about_note), null);
		setPreferenceScreen(root);
	}

	private void display(PreferenceGroup c) {
		row(c, R.string.performance_presets, R.string.performance_presets_help,
				this::choosePerformancePreset);
		// Labels and values are matched by index. The empty value means the default, and choice
		// writes it as null rather than as an empty string.
		choice(c, R.string.res_internal, "res_scale", new String[]{
				getString(R.string.res_follow), getString(R.string.res_original),
				"720", "1080", "1440", "2160"},
				new String[]{"", "1.000", "1.607", "2.411", "3.214", "4.821"}, "");
		choice(c, R.string.fps_limit, "fps_limit", new String[]{
				getString(R.string.fps_follow_display), getString(R.string.fps_unlimited),
				"30", "60", "120"}, new String[]{"", "0", "30", "60", "120"}, "");
		toggle(c, R.string.vsync, R.string.vsync_help, "vsync", true);
		choice(c, R.string.aspect, "aspect", new String[]{getString(R.string.res_follow),
				"16:9", "4:3"}, new String[]{"", "16:9", "4:3"}, "");
		choice(c, R.string.widen, "widen", new String[]{
				getString(R.string.widen_fit), getString(R.string.widen_stretch)},
				new String[]{"fit", "stretch"}, "stretch");
		choice(c, R.string.msaa, "msaa", new String[]{getString(R.string.off), "4x"},
				new String[]{"1", "4"}, "1");
		choice(c, R.string.aniso, "aniso", new String[]{"1x", "2x", "4x", "8x", "16x"},
				new String[]{"1", "2", "4", "8", "16"}, "16");
		// Builds whose package name ends in .test get a fourth haze option. Both arrays grow
		// together, so labels and values stay aligned.
		boolean diag = getPackageName().endsWith(".test");
		choice(c, R.string.stadium_haze, "stadium_haze",
				diag ? new String[]{
						getString(R.string.off), getString(R.string.haze_subtle),
						getString(R.string.haze_strong),
						getString(R.string.haze_diagnostic)}
						: new String[]{getString(R.string.off),
						getString(R.string.haze_subtle), getString(R.string.haze_strong)},
				diag ? new String[]{"", "subtle", "strong", "diagnostic"}
						: new String[]{"", "subtle", "strong"}, "");
		row(c, R.string.video_driver, R.string.drivers_restart_note,
				() -> startActivity(new Intent(this, DriverSettingsActivity.class)));
		row(c, R.string.texture_packs, R.string.texture_packs_summary,
				() -> startActivity(new Intent(this, TexturePacksActivity.class)));
	}

	private void choosePerformancePreset() {
		int[] titles = {R.string.performance_battery, R.string.performance_balanced,
				R.string.performance_high_refresh};
		String[] items = new String[titles.length];
		for (int i = 0; i < titles.length; i++) items[i] = getString(titles[i]);
		new AlertDialog.Builder(this)
				.setTitle(R.string.performance_presets)
				.setItems(items, (dialog, which) -> {
					// Trace: item 0 gives 1.000 and 30 fps, item 1 gives 1.607 and 60, and item 2
					// gives 1.607 with a null fps, which is passed to writePerformancePreset as
					// is.
					String internal = which == 0 ? "1.000" : "1.607";
					String fps = which == 0 ? "30" : which == 1 ? "60" : null;
					// Rebuilds the screen so every choice rereads the values just written. On
					// failure nothing is rebuilt and a toast is shown.
					if (GameConfig.writePerformancePreset(this, internal, fps)) recreate();
					else toast(R.string.ini_write_failed);
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void controls(PreferenceGroup c) {
		String layout = prefs.getString("touch_layout");
		list(c, getText(R.string.touch_layout),
				new String[]{getString(R.string.touch_standard),
						getString(R.string.touch_compact),
						getString(R.string.touch_tablet)},
				new String[]{"standard", "compact", "tablet"}, layout)
				.setOnPreferenceChangeListener((p, v) -> {
					// The list keeps no storage of its own, so the pick is copied into prefs here.
					// Returning true lets the widget show the new entry.
					prefs.setString("touch_layout", v.toString()); return true;
				});
		row(c, R.string.touch_edit_positions, R.string.touch_edit_positions_help,
				() -> startActivity(new Intent(this, TouchLayoutActivity.class)));
		toggle(c, R.string.touch_action_labels, R.string.touch_action_labels_help,
				"touch_action_labels", false);
		// Ranges are whole percents; for example, opacity runs from 25 to 100 and is shown as 25%
		// to 100%.
		slider(c, R.string.opacity, "touch_opacity", 25, 100);
		slider(c, R.string.size, "touch_size", 75, 130);
		slider(c, R.string.deadzone, "touch_deadzone", 0, 35);
		toggle(c, R.string.touch_haptics, R.string.touch_haptics_help,
				"touch_haptics", false);
		// A help id of 0 leaves the summary unset.
		toggle(c, R.string.dpad, 0, "show_dpad", false);
		toggle(c, R.string.right_stick, 0, "cstick", false);
		row(c, getText(R.string.sec_controls), getText(R.string.controls_note), null);
	}

	private void controller(PreferenceGroup c) {
		String combo = prefs.getString("settings_shortcut");
		list(c, getText(R.string.settings_shortcut),
				new String[]{"Guide", "Guide / L3", "Guide / R3"},
				new String[]{"", "l3", "r3"}, combo)
				.setOnPreferenceChangeListener((p, v) -> {
					prefs.setString("settings_shortcut", v.toString()); return true;
				});
		row(c, getText(R.string.controller_bindings),
				getText(R.string.controller_bindings_help), null);
		choice(c, R.string.controller_swap_sticks, "pad_swap_sticks", new String[]{
				getString(R.string.controller_default), getString(R.string.controller_swapped)},
				new String[]{"", "1"}, "");
		choice(c, R.string.controller_deadzone, "pad_deadzone", new String[]{
						getString(R.string.controller_default), "0%", "10%", "15%", "20%", "24%",
						"30%", "40%"},
				new String[]{"", "0", "0.10", "0.15", "0.20", "0.24", "0.30", "0.40"}, "");
		choice(c, R.string.controller_rumble, "pad_rumble", new String[]{
						getString(R.string.controller_default), getString(R.string.off)},
				new String[]{"", "0"}, "");
		choice(c, R.string.controller_rumble_strength, "pad_rumble_strength",
				new String[]{getString(R.string.controller_default), "25%", "50%", "75%", "100%"},
				new String[]{"", "25", "50", "75", "100"}, "");
		// source and sourceLabels are parallel arrays, matched by index. The empty value is the
		// default entry.
		String[] source = {"", "a", "b", "x", "y", "leftshoulder", "rightshoulder",
				"back", "start", "leftstick", "rightstick", "dpup", "dpdown", "dpleft", "dpright"};
		String[] sourceLabels = {getString(R.string.controller_default), "A ↓", "B →", "X ←",
				"Y ↑", "LB / L1", "RB / R1", "Back / Select", "Start", "L3", "R3",
				"D-pad ↑", "D-pad ↓", "D-pad ←", "D-pad →"};
		String[] logical = {"a", "b", "x", "y", "z", "start", "l", "r", "dpad_up", "dpad_down",
				"dpad_left", "dpad_right"};
		String[] labels = {"A", "B", "X", "Y", "Z", "Start", "L", "R", "D-pad ↑", "D-pad ↓",
				"D-pad ←", "D-pad →"};
		// The copies are two slots longer, with the new slots null until they are set below.
		// source has 15 entries, so the triggers land at indices 15 and 16.
		String[] triggerSource = Arrays.copyOf(source, source.length + 2);
		String[] triggerLabels = Arrays.copyOf(sourceLabels, sourceLabels.length + 2);
		triggerSource[15] = "lefttrigger"; triggerSource[16] = "righttrigger";
		triggerLabels[15] = "LT / L2"; triggerLabels[16] = "RT / R2";
		for (int i = 0; i < logical.length; i++) {
			// Only the L and R targets may be bound to a trigger; every other target gets the 15
			// plain sources.
			boolean trigger = logical[i].equals("l") || logical[i].equals("r");
			// Each key is pad_ plus the logical name, for example pad_dpad_up.
			choice(c, labels[i], "pad_" + logical[i],
					trigger ? triggerLabels : sourceLabels,
					trigger ? triggerSource : source, "");
		}
	}

	private void game(PreferenceGroup c) {
		row(c, R.string.share_logs, R.string.share_logs_help, () -> {
			Intent share = LogProvider.shareIntent(this);
			// A null intent means there are no logs to share, so a toast replaces the chooser.
			if (share == null) toast(R.string.no_logs);
			else startActivity(Intent.createChooser(share, getText(R.string.share_logs)));
		});
		toggle(c, R.string.unlock_all, R.string.unlock_all_help, "unlock_all", true);
		toggle(c, R.string.hud, R.string.hud_help, "hud", false);
		toggle(c, R.string.auto_launch, R.string.auto_launch_help, "auto_launch", false);
		toggle(c, R.string.update_check, R.string.update_check_help, "update_check", false);
		String current = GameConfig.readSetting(this, "language", "");
		ListPreference language = list(c, getText(R.string.game_language),
				new String[]{
				getString(R.string.game_language_disc), "English", "Deutsch", "Français",
				"Español", "Italiano"},
				new String[]{"", "english", "german", "french", "spanish", "italian"},
				current);
		// Uses the same unknown-value handling as choice, so a language outside the list still
		// shows its stored text.
		if (language.findIndexOfValue(current) < 0)
			language.setSummary(current.replace("%", "%%"));
		language.setOnPreferenceChangeListener((p, v) -> {
			// Works like choice, but a successful change also shows the drivers_restart_note
			// toast.
			boolean ok = saveSetting("language", v.toString().isEmpty() ? null : v.toString());
			if (ok) {
				language.setSummary("%s");
				toast(R.string.drivers_restart_note);
			}
			return ok;
		});
		list(c, getText(R.string.language), AppLocale.displayNames(this),
				AppLocale.LANGUAGE_TAGS, prefs.getString("app_language"))
				.setOnPreferenceChangeListener((p, v) -> {
					// Recreates only on a real change, so picking the current language again does
					// not rebuild the screen.
					if (!v.equals(prefs.getString("app_language"))) {
						prefs.setString("app_language", v.toString());
						recreate();
					}
					return true;
				});
	}

	private void toggle(PreferenceGroup c, int name, int help, String key, boolean ini) {
		SwitchPreference w = new SwitchPreference(this);
		w.setPersistent(false);
		w.setTitle(name);
		if (help != 0) w.setSummary(help);
		String current = ini ? GameConfig.readSetting(this, key, null) : null;
		// For unlock_all any stored value counts as on; other keys must parse as a nonzero number.
		// A missing key is off for both.
		w.setChecked(ini ? current != null
				&& (key.equals("unlock_all") || enabled(current)) : prefs.getBoolean(key));
		w.setOnPreferenceChangeListener((p, v) -> {
			if (!ini) { prefs.setBoolean(key, (Boolean)v); return true; }
			// Turning unlock_all off writes null, so the key holds no value rather than 0, which
			// matches the presence test above. Other keys get 0.
			String out = (Boolean)v ? "1" : key.equals("unlock_all") ? null : "0";
			return saveSetting(key, out);
		});
		c.addPreference(w);
	}

	private static boolean enabled(String v) {
		// Parses the value as unsigned: 1 or 2 give true, 0 gives false, and -1 or any non-number
		// throws and gives false.
		try { return Long.parseUnsignedLong(v) != 0; }
		catch (NumberFormatException e) { return false; }
	}

	private void choice(PreferenceGroup c, int name, String key, String[] entries,
						String[] values, String def) {
		choice(c, getText(name), key, entries, values, def);
	}

	private void choice(PreferenceGroup c, CharSequence name, String key, String[] entries,
						String[] values, String def) {
		// def is used when GameConfig has no value; for example, aniso starts at 16.
		String current = GameConfig.readSetting(this, key, def);
		ListPreference w = list(c, name, entries, values, current);
		// A stored value that is not in values has no entry to display, so the raw value is shown
		// instead. Each % is doubled because ListPreference formats its summary, and a single %
		// would be read as a format code.
		if (w.findIndexOfValue(current) < 0)
			w.setSummary(current.replace("%", "%%"));
		w.setOnPreferenceChangeListener((p, v) -> {
			// Empty picks are written as null. On success the summary goes back to %s, so it
			// tracks the chosen entry again.
			boolean ok = saveSetting(key, v.toString().isEmpty() ? null : v.toString());
			if (ok) w.setSummary("%s");
			return ok;
		});
	}

	private ListPreference list(PreferenceGroup c, CharSequence name, CharSequence[] entries,
								CharSequence[] values, String current) {
		ListPreference w = new ListPreference(this);
		// Not persistent, so the framework writes no SharedPreferences; callers must store the
		// value in their change listener.
		w.setPersistent(false);
		w.setTitle(name); w.setDialogTitle(name);
		w.setEntries(entries); w.setEntryValues(values);
		// In a ListPreference summary, %s is replaced by the selected entry's label.
		w.setValue(current); w.setSummary("%s");
		c.addPreference(w);
		return w;
	}

	private void slider(PreferenceGroup c, int name, String key, int min, int max) {
		Preference w = new Preference(this);
		// A plain row with no stored value of its own; the summary is refreshed by hand after OK.
		w.setTitle(name); w.setSummary(percent(prefs.getInt(key)));
		w.setOnPreferenceClickListener(p -> {
			SeekBar bar = new SeekBar(this);
			bar.setMin(min); bar.setMax(max); bar.setProgress(prefs.getInt(key));
			bar.setContentDescription(getText(name));
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.setting_value, getText(name), percent(bar.getProgress())))
					.setView(bar)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, (d, x) -> {
						// Only OK writes. Cancelling leaves both prefs and the summary unchanged,
						// even though the title followed the bar.
						prefs.setInt(key, bar.getProgress());
						w.setSummary(percent(bar.getProgress()));
					}).create();
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
					// Keeps the title in step with the bar while it is dragged, before anything is
					// saved.
					dialog.setTitle(getString(R.string.setting_value, getText(name), percent(progress)));
				}
				@Override public void onStartTrackingTouch(SeekBar s) {}
				@Override public void onStopTrackingTouch(SeekBar s) {}
			});
			dialog.show();
			return true;
		});
		c.addPreference(w);
	}
	private String percent(int value) {
		// Scales whole percents to fractions for the locale's percent format; for example, 75
		// becomes 0.75 and is shown as 75% in English.
		return NumberFormat.getPercentInstance().format(value / 100.0);
	}

	private boolean saveSetting(String key, String value) {
		// The failure toast is shown here, so callers only need the returned flag to accept or
		// reject the change.
		if (GameConfig.writeSetting(this, key, value)) return true;
		toast(R.string.ini_write_failed); return false;
	}
}
