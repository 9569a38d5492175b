/*
 * Robolectric tests drive the launcher screen (SetupActivity) through the Host helpers and check
 * what it shows and which activity it starts. Picked discs are served by TestDocuments, and local
 * game data is written into Host.home(). Each test checks the disc label, whether Play is enabled,
 * whether Forget is visible, the remembered URI in DiscSelection and the persisted read grants.
 * Further tests cover auto-launch by launch source, gamepad activation of the focused button, and
 * recreation in a newly chosen app language.
 */
package io.github.quararia.strikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.app.ActivityThread;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

  /**
   * Reads the text of a view that is assumed to be a TextView, such as a button or label.
   */
  private static String text(SetupActivity launcher, int id) {
    return ((TextView) launcher.findViewById(id)).getText().toString();
  }

  /**
   * Play is enabled only once there is something to play, so this stands in for "a disc or local
   * data is ready".
   */
  private static boolean playable(SetupActivity launcher) {
    return launcher.findViewById(R.id.play).isEnabled();
  }

  @Test
  public void showsTheLauncherScreenWithoutADisc() {
    SetupActivity launcher = Host.launch();

    assertEquals(launcher.getString(R.string.no_disc_selected), text(launcher, R.id.disc_name));
    assertEquals(launcher.getString(R.string.play), text(launcher, R.id.play));
    assertEquals(launcher.getString(R.string.disc_image), text(launcher, R.id.choose_disc));
    assertEquals(launcher.getString(R.string.settings), text(launcher, R.id.settings));
    assertFalse(playable(launcher));
    // With nothing chosen there is nothing to forget, so the Forget control is removed from layout
    // rather than only disabled.
    assertEquals(View.GONE, launcher.findViewById(R.id.forget_disc).getVisibility());
    launcher.findViewById(R.id.settings).performClick();
    assertEquals(SettingsActivity.class.getName(), Host.started(launcher));
  }

  @Test
  public void remembersAChosenDiscWithItsNameAndAReadGrant() throws Exception {
    Uri disc = TestDocuments.put("Strikers (E).iso", Host.disc('E'));
    SetupActivity launcher = Host.launch();

    Host.chooseDisc(launcher, disc);

    assertEquals("Strikers (E).iso", text(launcher, R.id.disc_name));
    // The choice is kept as the document URI itself, and the grant persisted for that same URI is
    // what lets it be reopened later.
    assertEquals(disc, DiscSelection.uri(launcher));
    assertEquals(disc, launcher.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    assertEquals(View.VISIBLE, launcher.findViewById(R.id.forget_disc).getVisibility());
  }

  @Test
  public void rejectsShortAndUnknownFilesWithoutRememberingThem() throws Exception {
    byte[] unknown = Host.disc('E');
    // Changing a byte of an otherwise valid disc header turns it into an unrecognised file of full
    // length.
    unknown[3] = 'X';
    // The first case is a zeroed 31-byte file, too short for a header; the second is long enough
    // but unknown. Both must give the same dialog.
    for (byte[] data : new byte[][] {new byte[31], unknown}) {
      Uri file = TestDocuments.put("file.bin", data);
      SetupActivity launcher = Host.launch();
      launcher.findViewById(R.id.choose_disc).performClick();
      Host.pick(launcher, file);
      // The file is checked off the main thread, so the test waits for the dialog instead of
      // asserting at once.
      Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(launcher.getString(R.string.disc_format_unsupported),
          shadowOf(dialog).getMessage().toString());
      assertNull(DiscSelection.uri(launcher));
      assertTrue(launcher.getContentResolver().getPersistedUriPermissions().isEmpty());
      assertFalse(playable(launcher));
      // Clears the latest dialog so the next pass waits for its own dialog, not this one.
      ShadowAlertDialog.reset();
    }
  }

  @Test
  public void forgetClearsTheDiscAndReleasesItsGrant() throws Exception {
    Uri disc = TestDocuments.put("Game.iso", Host.disc('P'));
    SetupActivity launcher = Host.launch();
    Host.chooseDisc(launcher, disc);

    launcher.findViewById(R.id.forget_disc).performClick();

    assertNull(DiscSelection.uri(launcher));
    assertTrue(launcher.getContentResolver().getPersistedUriPermissions().isEmpty());
    assertFalse(playable(launcher));
    assertEquals(View.GONE, launcher.findViewById(R.id.forget_disc).getVisibility());
  }

  @Test
  public void showsAndPlaysLocalGameData() throws Exception {
    // Three files sit in the home folder, and only a.iso holds disc data; the launcher labels that
    // one and ignores the empty b.gcz and notes.txt.
    Host.write(new File(Host.home(), "b.gcz"), new byte[0]);
    Host.write(new File(Host.home(), "a.iso"), Host.disc('J'));
    Host.write(new File(Host.home(), "notes.txt"), new byte[0]);
    SetupActivity launcher = Host.launch();

    assertEquals("a.iso", text(launcher, R.id.disc_name));
    assertTrue(playable(launcher));
    // Local data was not picked through the document picker, so there is nothing for Forget to
    // release.
    assertEquals(View.GONE, launcher.findViewById(R.id.forget_disc).getVisibility());
    launcher.findViewById(R.id.play).performClick();
    Intent game = Host.nextStarted(launcher);
    assertEquals(StrikersActivity.class.getName(), game.getComponent().getClassName());
    // Local data is found by the game itself, so the game intent carries no document URI.
    assertNull(game.getData());
  }

  @Test
  public void autoLaunchesFromTheLauncherButNotFromRecents() throws Exception {
    Host.write(new File(Host.home(), "Local.iso"), Host.disc('E'));
    Host.prefs().setBoolean(GamePreferences.AUTO_LAUNCH, true);

    // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a start from recents, which must open the launcher
    // screen without jumping into the game.
    SetupActivity fromRecents = Host.launch(Host.launcherIntent()
        .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get();
    assertNull(Host.started(fromRecents));

    SetupActivity fromHome = Host.launch();
    assertEquals(StrikersActivity.class.getName(), Host.started(fromHome));
    // A later launcher start reaches the running launcher through onNewIntent.
    ActivityController<SetupActivity> running = Host.launch(new Intent(Host.context(), SetupActivity.class));
    assertNull(Host.started(running.get()));
    running.newIntent(Host.launcherIntent());
    assertEquals(StrikersActivity.class.getName(), Host.started(running.get()));
  }

  @Test
  public void gamepadAClicksTheFocusedButton() {
    // A gamepad in use takes the screen out of touch mode, so buttons take focus.
    ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
        .setInTouchMode(false);
    SetupActivity launcher = Host.launch();
    // The launcher focused Choose; Robolectric's activity reports only the focus that it is given.
    View focused = launcher.getWindow().getCurrentFocus();
    assertEquals(R.id.choose_disc, focused.getId());
    // Focus is handed back to the shadow so that key dispatch finds the focused view.
    shadowOf(launcher).setCurrentFocus(focused);

    // A press alone starts nothing; the click fires on release, as with a tap.
    launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
    assertNull(shadowOf(launcher).peekNextStartedActivity());
    launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));

    // The focused button is Choose, so releasing A opens the system document picker.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, Host.nextStarted(launcher).getAction());
  }

  @Test
  public void appLanguageIsStoredAndTheLauncherRecreatesInIt() throws Exception {
    ActivityController<SetupActivity> launcher = Host.launch(Host.launcherIntent());
    SetupActivity first = launcher.get();
    // The launcher is paused while settings are open, so resume is the point where it notices the
    // new language.
    launcher.pause();
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    ListPreference language = Host.row(settings, settings.getText(R.string.language));
    Host.change(language, "de");
    assertEquals("de", Host.prefs().getString(GamePreferences.APP_LANGUAGE));

    launcher.resume();
    // Recreation swaps in a new activity instance, so the test waits until the controller returns
    // a different object.
    Host.waitFor(() -> launcher.get() != first);
    assertEquals(Locale.GERMAN,
        launcher.get().getResources().getConfiguration().getLocales().get(0));
  }
}
