package io.github.quararia.strikers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts and drives the app in tests as Android does. */
final class Host {
  private Host() {}

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  static GamePreferences prefs() {
    return new GamePreferences(context());
  }

  static File home() {
    return StrikersHome.homeDir(context());
  }

  static Intent launcherIntent() {
    return new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(context(), SetupActivity.class);
  }

  /** The launcher from the home screen, with the update check off unless a test turned it on. */
  static ActivityController<SetupActivity> launch(Intent intent) {
    if (!context().getSharedPreferences("strikers", 0).contains(GamePreferences.UPDATE_CHECK)) {
      prefs().setBoolean(GamePreferences.UPDATE_CHECK, false);
    }
    return Robolectric.buildActivity(SetupActivity.class, intent).setup();
  }

  static SetupActivity launch() {
    return launch(launcherIntent()).get();
  }

  /** A plain disc image header: game code G4Q + region + "01" and the magic word at 28. */
  static byte[] disc(char region) {
    byte[] header = new byte[64];
    System.arraycopy(("G4Q" + region + "01").getBytes(StandardCharsets.US_ASCII), 0, header, 0, 6);
    header[28] = (byte) 0xc2;
    header[29] = 0x33;
    header[30] = (byte) 0x9f;
    header[31] = 0x3d;
    return header;
  }

  static File write(File file, byte[] data) throws IOException {
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(data);
    }
    return file;
  }

  static String read(File file) throws IOException {
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
  }

  /** The engine stand-in's log. */
  static String log() throws IOException {
    return read(new File(home(), "strikers-log.txt"));
  }

  /** Answers the document picker that the activity opened with the given document. */
  static void pick(Activity activity, Uri document) {
    ShadowActivity shadow = shadowOf(activity);
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    shadow.getNextStartedActivity();
    shadow.receiveResult(
        picker,
        Activity.RESULT_OK,
        new Intent()
            .setData(document)
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
  }

  /** Chooses a disc on the launcher and waits until it can be played. */
  static void chooseDisc(SetupActivity launcher, Uri disc) throws InterruptedException {
    launcher.findViewById(R.id.choose_disc).performClick();
    pick(launcher, disc);
    waitFor(() -> launcher.findViewById(R.id.play).isEnabled());
  }

  /** Runs the main looper until background work reports back. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
    fail("timed out");
  }

  static Intent nextStarted(Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }

  static String started(Activity activity) {
    Intent intent = nextStarted(activity);
    return intent == null ? null : intent.getComponent().getClassName();
  }

  /** The game as the launcher starts it, with local game data. */
  static ActivityController<StrikersActivity> game() throws IOException {
    write(new File(home(), "Local.iso"), disc('E'));
    return Robolectric.buildActivity(StrikersActivity.class,
        new Intent(context(), StrikersActivity.class)).setup();
  }

  static <T extends View> T child(Activity activity, int index) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    @SuppressWarnings("unchecked")
    T view = (T) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    return view;
  }

  static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  /** A settings row by its title, searched through the whole page. */
  @SuppressWarnings("deprecation")
  static <T extends Preference> T row(PreferenceActivity page, CharSequence title) {
    T found = find(page.getPreferenceScreen(), title.toString());
    if (found == null) {
      fail("no row " + title);
    }
    return found;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Preference> T find(PreferenceGroup group, String title) {
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference preference = group.getPreference(i);
      if (preference.getTitle() != null && title.equals(preference.getTitle().toString())) {
        return (T) preference;
      }
      if (preference instanceof PreferenceGroup) {
        T inner = find((PreferenceGroup) preference, title);
        if (inner != null) {
          return inner;
        }
      }
    }
    return null;
  }

  /** Picks a value in a list or switch row, as its dialog or switch does. */
  static boolean change(Preference row, Object value) {
    return row.getOnPreferenceChangeListener().onPreferenceChange(row, value);
  }

  static void click(Preference row) {
    row.getOnPreferenceClickListener().onPreferenceClick(row);
  }
}
