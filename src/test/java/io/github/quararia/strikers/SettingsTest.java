/*
 * Robolectric tests for the settings screen, which edits two stores: the game's strikers.ini in
 * Host.home() and the app preferences read through Host.prefs(). Rows are found by title with
 * Host.row and changed with Host.change or Host.click, then the result is read back through
 * GameConfig or the preferences. The tests cover creating the default ini, writing and commenting
 * out keys, presets, how raw values that match no entry are shown, slider dialogs, and gamepad A/B
 * handling.
 */
package io.github.quararia.strikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.widget.SeekBar;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /**
   * Builds and fully sets up a fresh settings activity; opening it is what writes the ini when it
   * is missing.
   */
  private static SettingsActivity open() {
    return Robolectric.buildActivity(SettingsActivity.class).setup().get();
  }

  private static File ini() {
    return new File(Host.home(), "strikers.ini");
  }

  /**
   * A null default means a null result marks a key that is absent or commented out.
   */
  private static String setting(String key) {
    return GameConfig.readSetting(Host.context(), key, null);
  }

  @Test
  public void openingSettingsWritesTheDefaultIniOnce() throws Exception {
    open();
    String written = Host.read(ini());
    // The default file starts with a comment, and every key in it is commented, so readSettings
    // finds none.
    assertTrue(written, written.startsWith("#"));
    assertTrue(GameConfig.readSettings(Host.context()).isEmpty());

    // A second opening must keep an ini that already exists, byte for byte.
    Host.write(ini(), "widen = fit\n".getBytes());
    open();
    assertEquals("widen = fit\n", Host.read(ini()));
  }

  @Test
  public void videoChoicesAndPresetsWriteTheIni() throws Exception {
    SettingsActivity settings = open();
    // The entry value is written into the ini as it is, with all three decimals.
    assertTrue(Host.change(Host.row(settings, settings.getText(R.string.res_internal)), "2.411"));
    assertEquals("2.411", setting("res_scale"));
    // The default entry comments the key out.
    assertTrue(Host.change(Host.row(settings, settings.getText(R.string.fps_limit)), ""));
    assertNull(setting("fps_limit"));

    // Item 0 of the presets dialog sets three keys at once: res_scale 1.000, fps_limit 30 and msaa
    // 1.
    Host.click(Host.row(settings, settings.getText(R.string.performance_presets)));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals("1.000", setting("res_scale"));
    assertEquals("30", setting("fps_limit"));
    assertEquals("1", setting("msaa"));
  }

  @Test
  public void controllerBindingsAndGameOptionsWriteTheIni() {
    SettingsActivity settings = open();
    Host.change(Host.row(settings, "A"), "b");
    Host.change(Host.row(settings, "L"), "lefttrigger");
    Host.change(Host.row(settings, settings.getText(R.string.controller_swap_sticks)), "1");
    Host.change(Host.row(settings, settings.getText(R.string.game_language)), "german");
    assertEquals("b", setting("pad_a"));
    assertEquals("lefttrigger", setting("pad_l"));
    assertEquals("1", setting("pad_swap_sticks"));
    assertEquals("german", setting("language"));

    Preference unlock = Host.row(settings, settings.getText(R.string.unlock_all));
    // unlock_all is written as 1 when on and removed when off, while vsync below writes an
    // explicit 0 when off.
    Host.change(unlock, true);
    assertEquals("1", setting("unlock_all"));
    Host.change(unlock, false);
    assertNull(setting("unlock_all"));
    Host.change(Host.row(settings, settings.getText(R.string.vsync)), false);
    assertEquals("0", setting("vsync"));
  }

  @Test
  public void valuesThatMatchNoEntryShowRaw() throws Exception {
    // None of these raw values matches a list entry, so the rows must show them as they are.
    Host.write(ini(), "STRIKERS_Aniso = 3\npad_deadzone = 50%\nvsync = 1\nunlock_all = 0\n".getBytes());
    SettingsActivity settings = open();
    assertEquals("3", Host.row(settings, settings.getText(R.string.aniso)).getSummary());
    assertEquals("50%", Host.row(settings, settings.getText(R.string.controller_deadzone))
        .getSummary().toString());
    // vsync = 1 reads as on.
    assertTrue(((SwitchPreference) Host.row(settings,
        settings.getText(R.string.vsync))).isChecked());
    // unlock_all counts as on whenever the key is there.
    assertTrue(((SwitchPreference) Host.row(settings,
        settings.getText(R.string.unlock_all))).isChecked());
  }

  @Test
  public void touchSlidersAndTogglesWriteThePreferences() {
    SettingsActivity settings = open();
    Preference opacity = Host.row(settings, settings.getText(R.string.opacity));
    Host.click(opacity);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog content is the SeekBar itself.
    SeekBar bar = (SeekBar) shadowOf(dialog).getView();
    bar.setProgress(10);
    // Setting 10 reads back as 25, so the bar does not go below 25.
    assertEquals(25, bar.getProgress());
    bar.setProgress(60);
    // The value is saved only when the positive button is pressed.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs work posted to the main looper so that the save and the summary update finish before
    // the assertions.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(60, Host.prefs().getInt(GamePreferences.TOUCH_OPACITY));
    // The summary shows the stored integer as a percentage.
    assertEquals("60%", opacity.getSummary());

    Host.change(Host.row(settings, settings.getText(R.string.touch_haptics)), false);
    assertFalse(Host.prefs().getBoolean(GamePreferences.TOUCH_HAPTICS));
    Host.change(Host.row(settings, settings.getText(R.string.touch_layout)), "tablet");
    assertEquals("tablet", Host.prefs().getString(GamePreferences.TOUCH_LAYOUT));
    Host.change(Host.row(settings, settings.getText(R.string.hud)), true);
    assertTrue(Host.prefs().getBoolean(GamePreferences.HUD));
    Host.change(Host.row(settings, settings.getText(R.string.settings_shortcut)), "r3");
    assertEquals("r3", Host.prefs().getString(GamePreferences.SETTINGS_SHORTCUT));
  }

  @Test
  public void gamepadAActivatesARowAndBClosesThePage() {
    // With a gamepad in use the list has focus, on its first row: the performance presets.
    ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
        .setInTouchMode(false);
    SettingsActivity settings = open();
    // A is sent as a full press and release, and the row acts on the release.
    settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
    settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(settings.getString(R.string.performance_presets),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());


    // B, like A, acts on release: the press alone leaves the page open.
    settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
    assertFalse(settings.isFinishing());
    settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
    assertTrue(settings.isFinishing());
  }
}
