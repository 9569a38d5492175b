/*
 * Runs StrikersActivity under Robolectric and checks what reaches the engine through its log.
 * Covered are the disc chosen on the launcher or the local image that Host.game writes, overlay
 * touches sent as gamepad states, the stick's dead zone and scaling, the settings shortcuts, the
 * HUD placement and the labels drawn from strikers.ini bindings. Controls are found by recomputing
 * OverlayView's standard layout from the overlay's size, so position must follow any change to
 * that layout.
 */
package io.github.quararia.strikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

  /** Where OverlayView's standard layout puts a control at size 1 and no insets. */
  private static float[] position(View overlay, String control) {
    // Sizes scale with the shorter side. On a 480x800 overlay, for example, unit is 480 and margin
    // 21.6 px, measured from the right and bottom edges.
    float w = overlay.getWidth(), h = overlay.getHeight(), unit = Math.min(w, h);
    float margin = .045f * unit, right = w - margin, bottom = h - margin;
    switch (control) {
      case "a":
        return new float[] {right - .33f * unit, bottom - .30f * unit + .145f * unit};
      case "menu":
        return new float[] {w * .5f, bottom - .035f * unit};
      default: // the left stick
        // The left stick's centre sits 0.19·unit·1.05 in from the left margin and up from the
        // bottom margin.
        return new float[] {margin + .19f * unit * 1.05f, bottom - .19f * unit * 1.05f};
    }
  }

  private static void tap(View overlay, float[] at) {
    Host.touch(overlay, MotionEvent.ACTION_DOWN, at[0], at[1]);
    Host.touch(overlay, MotionEvent.ACTION_UP, at[0], at[1]);
  }

  @Test
  public void playStartsTheEngineWithTheChosenDisc() throws Exception {
    Uri disc = TestDocuments.put("Game.iso", Host.disc('P'));
    SetupActivity launcher = Host.launch();
    Host.chooseDisc(launcher, disc);

    launcher.findViewById(R.id.play).performClick();
    Intent[] game = new Intent[1];
    // Play starts the game only after background work reports back, so the intent is caught by
    // polling while the looper runs.
    Host.waitFor(() -> (game[0] = Host.nextStarted(launcher)) != null);
    assertEquals(disc, game[0].getData());
    Robolectric.buildActivity(StrikersActivity.class, game[0]).setup();

    // The game code comes from the disc header: G4Q, the region letter P, then 01.
    assertTrue(Host.log(), Host.log().contains("start game G4QP01, driver system"));
  }

  @Test
  public void aDiscThatFailsToOpenEndsTheGame() {
    // No provider serves this authority, so opening the disc fails inside onCreate; create() alone
    // is enough, since onCreate finishes the activity and shows a toast.
    StrikersActivity game = Robolectric.buildActivity(StrikersActivity.class,
        new Intent(Host.context(), StrikersActivity.class)
            .setData(Uri.parse("content://io.github.quararia.strikers.nowhere/x.iso")))
        .create().get();
    assertTrue(game.isFinishing());
    assertNotNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void touchesReachTheEngine() throws Exception {
    ActivityController<StrikersActivity> controller = Host.game();
    // Child 0 is the SurfaceView, 1 the overlay and 2 the HUD, in the order onCreate adds them.
    View overlay = Host.child(controller.get(), 1);
    assertTrue(Host.log().contains("start game G4QE01"));

    float[] a = position(overlay, "a");
    Host.touch(overlay, MotionEvent.ACTION_DOWN, a[0], a[1]);
    // A alone is mask bit 0x0001; each touch change logs one full state line.
    assertTrue(Host.log(), Host.log().endsWith("input buttons 0x0001 triggers 0 0 left 0 0 right 0 0\n"));
    Host.touch(overlay, MotionEvent.ACTION_UP, a[0], a[1]);
    assertTrue(Host.log(), Host.log().endsWith("input buttons 0x0000 triggers 0 0 left 0 0 right 0 0\n"));

    // Leaving the game lets go of what is held.
    Host.touch(overlay, MotionEvent.ACTION_DOWN, a[0], a[1]);
    // onPause calls overlay.releaseAll, which sends a state with nothing held even though the
    // finger never lifted.
    controller.pause();
    assertTrue(Host.log(), Host.log().endsWith("input buttons 0x0000 triggers 0 0 left 0 0 right 0 0\n"));
  }

  @Test
  public void theStickHasADeadZoneAndReachesFullScale() throws Exception {
    StrikersActivity game = Host.game().get();
    View overlay = Host.child(game, 1);
    float[] stick = position(overlay, "stick");
    // The stick's reach is 0.55 of its 0.19·unit size.
    float radius = .19f * Math.min(overlay.getWidth(), overlay.getHeight()) * .55f;

    // The default dead zone is 8% of the stick's reach.
    Host.touch(overlay, MotionEvent.ACTION_DOWN, stick[0] + radius * .07f, stick[1]);
    Host.touch(overlay, MotionEvent.ACTION_MOVE, stick[0] + radius * .07f, stick[1]);
    // Inside the dead zone not a single state is sent, so the log has no input line at all.
    assertFalse(Host.log(), Host.log().contains("input"));
    Host.touch(overlay, MotionEvent.ACTION_MOVE, stick[0] + radius * 2, stick[1]);
    // Moving past the edge clamps the axis to 32767.
    assertTrue(Host.log(), Host.log().endsWith("left 32767 0 right 0 0\n"));
    // Past the dead zone the rest of the reach is rescaled: 77% of it gives 75% of full scale.
    Host.touch(overlay, MotionEvent.ACTION_MOVE, stick[0], stick[1] - radius * .77f);
    // Worked out: (0.77 − 0.08) / (1 − 0.08) = 0.75, and 0.75 · 32767 = 24575.25, logged as 24575.
    // Moving up on screen gives a negative Y.
    assertTrue(Host.log(), Host.log().endsWith("left 0 -24575 right 0 0\n"));
  }

  @Test
  public void theMenuButtonAndTheShortcutOpenSettingsAndTheOverlayTakesTheirChanges()
      throws Exception {
    ActivityController<StrikersActivity> controller = Host.game();
    StrikersActivity game = controller.get();
    View overlay = Host.child(game, 1);

    tap(overlay, position(overlay, "menu"));
    // The menu control calls the overlay's settings listener, which opens SettingsPopupActivity.
    assertEquals(SettingsPopupActivity.class.getName(), Host.started(game));

    Host.prefs().setInt(GamePreferences.TOUCH_OPACITY, 40);
    controller.pause().resume();
    // Pausing and resuming applies the preferences again in onResume: opacity 40 gives alpha 0.4.
    assertEquals(.4f, overlay.getAlpha(), .001f);

    // Guide always opens settings; L3 only when the shortcut says so.
    game.onKeyDown(KeyEvent.KEYCODE_BUTTON_THUMBL, new KeyEvent(0, KeyEvent.KEYCODE_BUTTON_THUMBL));
    // With the shortcut at its default, L3 starts nothing.
    assertNull(Host.started(game));
    game.onKeyDown(KeyEvent.KEYCODE_BUTTON_MODE, new KeyEvent(0, KeyEvent.KEYCODE_BUTTON_MODE));
    assertEquals(SettingsPopupActivity.class.getName(), Host.started(game));
    Host.prefs().setString(GamePreferences.SETTINGS_SHORTCUT, "l3");
    // onKeyDown reads the shortcut on every key press, so the stored "l3" takes effect without a
    // restart.
    game.onKeyDown(KeyEvent.KEYCODE_BUTTON_THUMBL, new KeyEvent(0, KeyEvent.KEYCODE_BUTTON_THUMBL));
    assertEquals(SettingsPopupActivity.class.getName(), Host.started(game));
  }

  @Test
  public void theHudShowsBelowTheTopInsetWhenOn() throws Exception {
    StrikersActivity off = Host.game().get();
    // With the HUD preference unset, the HUD is GONE.
    assertEquals(View.GONE, Host.child(off, 2).getVisibility());

    Host.prefs().setBoolean(GamePreferences.HUD, true);
    StrikersActivity on = Host.game().get();
    HudView hud = Host.child(on, 2);
    assertEquals(View.VISIBLE, hud.getVisibility());
    // The layout listener moved the HUD down by exactly its top inset.
    assertEquals(hud.topInset(), hud.getTranslationY(), 0);
    assertTrue(hud.getHeight() > 0);
  }

  @Test
  public void overlayLabelsFollowTheBindings() throws Exception {
    Host.write(new File(Host.home(), "strikers.ini"), String.join("\n",
        "pad_a = b", "pad_b = A", "pad_x = bogus", "pad_y = lefttrigger", "pad_l = leftshoulder",
        "pad_swap_sticks = 1", "").getBytes());
    View overlay = Host.child(Host.game().get(), 1);

    Canvas canvas = new Canvas(Bitmap.createBitmap(
        overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
    // The shadow canvas records every drawText call, so the labels can be read back in draw order.
    overlay.draw(canvas);
    ShadowLegacyCanvas drawn = Shadow.extract(canvas);
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
      labels.add(drawn.getDrawnTextEvent(i).text);
    }
    // In draw order: L and R triggers, Y, X, B, A, Z, the left stick, Select and Start. Unknown
    // actions and triggers on other keys fall back to the key's default; no key reaches L.
    assertEquals(List.of("–", "R", "Y", "X", "A", "B", "Z", "C", "SELECT", "START"), labels);
  }
}
