/*
 * Robolectric tests for the touch-layout editor, opened from settings, whose first child is an
 * OverlayView. Controls are selected and moved with synthetic touch events, and editor buttons are
 * found by the start of their text in the window's view tree. The tests check that a dragged
 * position survives reopening, that a hidden control returns from the tray, and that angle and
 * size edits apply to the selection until Reset all undoes them.
 */
package io.github.quararia.strikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchLayoutTest {

  /** The editor as the settings screen opens it. */
  private static TouchLayoutActivity open() {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    Host.click(Host.row(settings, settings.getText(R.string.touch_edit_positions)));
    return Robolectric.buildActivity(TouchLayoutActivity.class, Host.nextStarted(settings))
        .setup().get();
  }

  private static OverlayView overlay(TouchLayoutActivity editor) {
    // The overlay is taken to be the editor's first child.
    return Host.child(editor, 0);
  }

  /** The menu control's default centre in the standard layout. */
  private static float[] menu(View overlay) {
    // Offsets scale with the shorter side; for a 1080 by 1920 view, unit is 1080 and the centre is
    // (540, 1920 - 86.4 = 1833.6).
    float unit = Math.min(overlay.getWidth(), overlay.getHeight());
    return new float[] {overlay.getWidth() * .5f, overlay.getHeight() - .08f * unit};
  }

  /**
   * A press, one move and a release at the same offset; a zero offset only selects the control.
   */
  private static void drag(View overlay, float[] from, float dx, float dy) {
    Host.touch(overlay, MotionEvent.ACTION_DOWN, from[0], from[1]);
    Host.touch(overlay, MotionEvent.ACTION_MOVE, from[0] + dx, from[1] + dy);
    Host.touch(overlay, MotionEvent.ACTION_UP, from[0] + dx, from[1] + dy);
  }

  /**
   * Searches depth-first, parent before children, and returns the first view that matches, or
   * null.
   */
  private static View find(View view, Predicate<View> match) {
    if (match.test(view)) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), match);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static Button button(TouchLayoutActivity editor, String text) {
    // Matches by prefix, so labels with a trailing part, such as a count, still match.
    return (Button) find(editor.getWindow().getDecorView(),
        view -> view instanceof Button && ((Button) view).getText().toString().startsWith(text));
  }

  private static void click(TouchLayoutActivity editor, String text) {
    button(editor, text).performClick();
  }

  private static void click(TouchLayoutActivity editor, int text) {
    // Resource labels are upper-cased to match the text that the buttons show.
    click(editor, editor.getString(text).toUpperCase());
  }

  @Test
  public void aDraggedControlStaysWhereItWasLeft() {
    OverlayView overlay = overlay(open());
    float[] start = menu(overlay);
    drag(overlay, start, -40, -60);
    assertEquals(overlay.getResources().getString(R.string.settings), overlay.selectedName());

    // A new editor reads the saved layout, so touching the dropped spot selects the same control
    // with its centre within half a pixel.
    OverlayView reopened = overlay(open());
    Host.touch(reopened, MotionEvent.ACTION_DOWN, start[0] - 40, start[1] - 60);
    assertEquals(overlay.getResources().getString(R.string.settings), reopened.selectedName());
    assertEquals(start[0] - 40, reopened.selectedCentre()[0], .5f);
    assertEquals(start[1] - 60, reopened.selectedCentre()[1], .5f);
  }

  @Test
  public void aHiddenControlComesBackFromTheTray() {
    TouchLayoutActivity editor = open();
    OverlayView overlay = overlay(editor);
    // Shoulder buttons, stick clicks, the right stick and the d-pad start hidden.
    int hidden = overlay.hiddenControls().size();
    // A touch on the menu control's default centre selects it, which is what Hide then acts on.
    Host.touch(overlay, MotionEvent.ACTION_DOWN, menu(overlay)[0], menu(overlay)[1]);

    click(editor, R.string.touch_hide);
    assertEquals(hidden + 1, overlay.hiddenControls().size());
    // The tray button shows the number of hidden controls after two spaces.
    assertTrue(button(editor, "HIDDEN  " + (hidden + 1)) != null);
    click(editor, R.string.touch_hidden);
    // In the open tray, tapping a control's name brings it back and selects it.
    click(editor, R.string.settings);

    assertEquals(hidden, overlay.hiddenControls().size());
    assertEquals(editor.getString(R.string.settings), overlay.selectedName());
  }

  @Test
  public void theSelectionRotatesAndResizesAndResetAllUndoesIt() {
    TouchLayoutActivity editor = open();
    OverlayView overlay = overlay(editor);
    float[] start = menu(overlay);
    Host.touch(overlay, MotionEvent.ACTION_DOWN, start[0], start[1]);
    Host.touch(overlay, MotionEvent.ACTION_UP, start[0], start[1]);

    // The button label uses a Unicode minus sign and a degree sign, so it has to be written with
    // those characters.
    click(editor, "\u221215\u00b0");
    assertEquals(-15, overlay.selectedAngle(), 0);
    // 14 steps of +15 from -15 give 195, which wraps to -165.
    for (int i = 0; i < 14; i++) {
      click(editor, "+15\u00b0");
    }
    // Angles wrap into -180..180.
    assertEquals(-165, overlay.selectedAngle(), 0);
    SeekBar size = (SeekBar) find(editor.getWindow().getDecorView(), view ->
        editor.getString(R.string.touch_size).equals(view.getContentDescription()));
    // One left step on the size bar lowers the scale below 1.
    size.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    // Scale is (progress + 50) / 100; for example, progress 40 gives 0.90.
    assertEquals((size.getProgress() + 50) / 100f, overlay.selectedScale(), .001f);
    assertTrue(overlay.selectedScale() < 1);

    click(editor, R.string.touch_reset_all);
    // Reset all clears the edits; a zero-length drag at the default centre selects the control
    // again for reading.
    drag(overlay, start, 0, 0);
    assertEquals(0, overlay.selectedAngle(), 0);
    assertEquals(1, overlay.selectedScale(), 0);
  }
}
