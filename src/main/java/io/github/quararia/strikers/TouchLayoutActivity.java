/*
 * Builds an editing screen for touch controls: an OverlayView in edit mode fills a FrameLayout,
 * with a top bar, a bottom hint, a tray of hidden controls and a floating per-selection toolbar
 * layered over it. The overlay reports changes through onSelectionChanged. That method refreshes
 * the hidden count and the open tray, fills the toolbar from the current selection, and defers
 * placeToolbar until after layout. Sliders and buttons call back into the overlay to set opacity
 * or scale, rotate, hide, reset or show controls. The settingSize flag keeps programmatic slider
 * moves from being sent back to the overlay as scale changes.
 */
package io.github.quararia.strikers;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Edit-mode screen for repositioning touch controls: a bottom hint line, a top bar,
 * and a toolbar docked next to the selected element.
 */
public class TouchLayoutActivity extends Activity implements OverlayView.EditListener
{
    // Panel chrome palette.
    private static final int NAVY  = 0xFF0B1A3C;
    private static final int CYAN  = 0xFF39C6FF;
    private static final int LABEL = 0xFFC4E9FF;

    /**
     * If the bold font fails to load, bold is set to the same typeface as heavy.
     */
    private Typeface heavy, bold;
    private FrameLayout root;
    private OverlayView overlay;
    private LinearLayout toolbar, tray;
    private TextView toolbarTitle, sizeValue, angleValue;
    private SeekBar sizeBar;
    private Button hiddenButton;
    /**
     * True only while onSelectionChanged moves sizeBar itself, so the size listener can ignore
     * that move.
     */
    private boolean settingSize;

    /**
     * The base context is passed through AppLocale.wrap before the activity attaches to it, so
     * resources fetched here come from the wrapped context.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(AppLocale.wrap(base)); }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        heavy = OverlayView.labelTypeface(this);
        // A RuntimeException, such as the font resource being unavailable, falls back to the heavy
        // typeface.
        try { bold = getResources().getFont(R.font.barlow_condensed_bold_italic); }
        catch (RuntimeException e) { bold = heavy; }

        root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { 0xFF16305E, 0xFF081430 }));
        root.setFitsSystemWindows(true);

        overlay = new OverlayView(this);
        // Preferences are applied, editing is enabled and this activity becomes the listener
        // before the overlay is shown, so edits report back from the start.
        overlay.applyPreferences(new GamePreferences(this));
        overlay.enableEditing();
        overlay.setEditListener(this);
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Hint line at the bottom.
        TextView hint = label(getString(R.string.touch_edit_hint), bold, 15, 0xCCFFFFFF);
        hint.setLetterSpacing(0.12f);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hp.bottomMargin = dp(10);
        root.addView(hint, hp);

        root.addView(topBar(), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        // Hidden-controls tray: right side, below the top bar.
        tray = panel();
        tray.setVisibility(View.GONE);
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(dp(330), WRAP_CONTENT, Gravity.TOP | Gravity.END);
        rp.topMargin = dp(64);
        rp.rightMargin = dp(16);
        root.addView(tray, rp);

        // Selection toolbar: floats next to the active element.
        toolbar = toolbar();
        toolbar.setVisibility(View.GONE);
        // No gravity is given because placeToolbar positions the toolbar explicitly with setX and
        // setY.
        root.addView(toolbar, new FrameLayout.LayoutParams(dp(290), WRAP_CONTENT));

        setContentView(root);
        // Seeds the hidden-count button text and hides the toolbar when nothing is selected; it
        // must run after hiddenButton, tray and toolbar exist, or it would dereference null
        // fields.
        onSelectionChanged();
    }

    /** Top bar: title on the left; opacity, tools and Done on the right. */
    private View topBar()
    {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(20), dp(10), dp(16), dp(10));
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xEB050C1C, 0x00050C1C }));

        bar.addView(label(getString(R.string.touch_edit_title), heavy, 28, 0xFFFFFFFF));
        // A zero-width spacer with weight 1 pushes the opacity slider and buttons to the right
        // edge.
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        GamePreferences prefs = new GamePreferences(this);
        TextView opacityLabel = rowLabel(R.string.opacity);
        opacityLabel.setMinWidth(0); // fit to the text
        bar.addView(opacityLabel);
        SeekBar opacity = new SeekBar(this);
        // The slider runs from 0 to 75 and stores opacity as progress plus 25, giving a range of
        // 25 to 100 percent. A stored 60 shows as progress 35, and a stored 10 clamps to progress
        // 0.
        opacity.setMax(75);
        opacity.setProgress(Math.max(0, Math.min(75, prefs.getInt("touch_opacity") - 25)));
        opacity.setProgressTintList(ColorStateList.valueOf(CYAN));
        opacity.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        opacity.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF2A4A80));
        opacity.setContentDescription(getString(R.string.opacity));
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Only user drags are saved, so setting the initial progress above writes nothing.
                if (!fromUser) return;
                prefs.setInt("touch_opacity", p + 25);
                // With progress 35, the stored value is 60 and the overlay receives 0.60.
                overlay.setOpacity((p + 25) / 100f);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        bar.addView(opacity, new LinearLayout.LayoutParams(dp(150), WRAP_CONTENT));

        // Starts blank; onSelectionChanged fills in the label and the current hidden count.
        hiddenButton = pill("", false);
        hiddenButton.setOnClickListener(v -> {
            // Each toggle flips tray visibility and rebuilds its contents from the overlay's
            // current hidden list.
            tray.setVisibility(tray.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            refreshTray();
        });
        bar.addView(hiddenButton, spaced());

        Button reset = pill(getString(R.string.touch_reset_all), false);
        reset.setOnClickListener(v -> overlay.resetAll());
        bar.addView(reset, spaced());

        Button done = pill(getString(R.string.touch_done), true);
        done.setOnClickListener(v -> finish());
        bar.addView(done, spaced());
        return bar;
    }

    /** Per-element toolbar: name, size, rotate, hide, reset for the selection. */
    private LinearLayout toolbar()
    {
        LinearLayout tb = panel();

        toolbarTitle = label("", heavy, 22, 0xFFFFFFFF);
        tb.addView(toolbarTitle);

        LinearLayout sizeRow = row();
        sizeRow.addView(rowLabel(R.string.touch_size));
        sizeBar = new SeekBar(this);
        // Progress 0 to 150 maps to scale 0.5 to 2.0 through (p + 50) / 100, so progress 50 means
        // 1.0.
        sizeBar.setMax(150);
        sizeBar.setProgressTintList(ColorStateList.valueOf(CYAN));
        sizeBar.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        sizeBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF2A4A80));
        sizeBar.setContentDescription(getString(R.string.touch_size));
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser && !settingSize) overlay.setSelectedScale((p + 50) / 100f);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        sizeRow.addView(sizeBar, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        sizeValue = label("", heavy, 18, 0xFFFFFFFF);
        sizeValue.setMinWidth(dp(46));
        sizeValue.setGravity(Gravity.END);
        sizeRow.addView(sizeValue);
        tb.addView(sizeRow);

        LinearLayout rotRow = row();
        rotRow.addView(rowLabel(R.string.touch_rotate));
        // The label uses a Unicode minus sign and degree sign rather than an ASCII hyphen.
        Button rotLeft = pill("\u221215\u00b0", false);
        rotLeft.setContentDescription(getString(R.string.touch_rotate) + " \u221215\u00b0");
        rotLeft.setOnClickListener(v -> overlay.rotateSelected(-15));
        rotRow.addView(rotLeft);
        angleValue = label("", heavy, 18, 0xFFFFFFFF);
        angleValue.setGravity(Gravity.CENTER);
        rotRow.addView(angleValue, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button rotRight = pill("+15\u00b0", false);
        rotRight.setContentDescription(getString(R.string.touch_rotate) + " +15\u00b0");
        rotRight.setOnClickListener(v -> overlay.rotateSelected(15));
        rotRow.addView(rotRight);
        tb.addView(rotRow);

        LinearLayout actions = row();
        Button hide = pill(getString(R.string.touch_hide), false);
        hide.setOnClickListener(v -> overlay.hideSelected());
        actions.addView(hide, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button resetOne = pill(getString(R.string.touch_reset), false);
        resetOne.setOnClickListener(v -> overlay.resetSelected());
        LinearLayout.LayoutParams rw = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        rw.leftMargin = dp(10);
        actions.addView(resetOne, rw);
        tb.addView(actions);
        return tb;
    }

    /**
     * Called by the overlay whenever its selection or controls change. It updates the hidden count
     * and the open tray first, so they stay current even with nothing selected, and then either
     * hides the toolbar or fills it from the selection.
     */
    @Override public void onSelectionChanged()
    {
        int hidden = overlay.hiddenControls().size();
        hiddenButton.setText(upper(getString(R.string.touch_hidden)) + "  " + hidden);
        if (tray.getVisibility() == View.VISIBLE) refreshTray();

        boolean active = overlay.hasSelection();
        if (!active)
        {
            toolbar.setVisibility(View.GONE);
            return;
        }
        toolbar.setVisibility(View.VISIBLE);
        toolbarTitle.setText(upper(overlay.selectedName()));
        // A scale of 1.2 gives pct 120, slider progress 70 and the label "120%". The SeekBar
        // clamps any progress outside 0 to 150.
        int pct = Math.round(overlay.selectedScale() * 100);
        // settingSize brackets setProgress so the listener does not send this value back as a user
        // scale change.
        settingSize = true;
        if (sizeBar.getProgress() != pct - 50) sizeBar.setProgress(pct - 50);
        settingSize = false;
        sizeValue.setText(pct + "%");
        int deg = Math.round(overlay.selectedAngle());
        // Zero is printed plainly, because "%+d" would give "+0". An angle of -30 formats to
        // "-30°", and its hyphen is then swapped for a Unicode minus.
        angleValue.setText(deg == 0 ? "0\u00b0"
                : String.format(Locale.ROOT, "%+d\u00b0", deg).replace('-', '\u2212'));
        // Posting waits for layout, so a toolbar that was just made visible has a measured width
        // and height by the time placeToolbar reads them.
        toolbar.post(this::placeToolbar);
    }

    /** Dock the toolbar beside the active element, on the side away from the screen edge. */
    private void placeToolbar()
    {
        float[] c = overlay.selectedCentre();
        // The centre comes in overlay coordinates; adding the overlay's X and Y converts it to
        // root coordinates, which the toolbar's setX and setY use.
        float cx = overlay.getX() + c[0];
        float cy = overlay.getY() + c[1];
        int tw = toolbar.getWidth(), th = toolbar.getHeight();
        // The gap between the element and the toolbar is 30 percent of the root's shorter side.
        float offset = Math.min(root.getWidth(), root.getHeight()) * 0.30f;
        // Elements right of centre get the toolbar on their left, and the others get it on their
        // right. For example, with a 2000 × 1000 px root, an offset of 300 and a toolbar 580 wide,
        // a centre at x = 1500 gives x = 620.
        float x = cx > root.getWidth() / 2f ? cx - offset - tw : cx + offset;
        // Keeps the toolbar at least 12 dp from both side edges.
        x = Math.max(dp(12), Math.min(x, root.getWidth() - tw - dp(12)));
        // Centres the toolbar vertically on the element, then clamps it to at least 72 dp from the
        // top and 36 dp above the bottom.
        float y = Math.max(dp(72), Math.min(cy - th / 2f, root.getHeight() - th - dp(36)));
        toolbar.setX(x);
        toolbar.setY(y);
    }

    private void refreshTray()
    {
        // The tray is rebuilt from scratch on every call, so stale buttons never remain.
        tray.removeAllViews();
        TextView title = label(getString(R.string.touch_hidden_title), bold, 14, LABEL);
        title.setLetterSpacing(0.1f);
        tray.addView(title);
        // Each entry is used as a pair, with index 0 as the control id and index 1 as its display
        // name.
        List<String[]> hidden = overlay.hiddenControls();
        if (hidden.isEmpty())
        {
            tray.addView(label(getString(R.string.touch_hidden_none), bold, 17, 0xFFFFFFFF));
            return;
        }
        LinearLayout row = null;
        for (int i = 0; i < hidden.size(); i++)
        {
            // Buttons go two per row: even indices start a new row, and odd ones get an 8 dp left
            // gap.
            if (i % 2 == 0)
            {
                row = row();
                tray.addView(row);
            }
            String id = hidden.get(i)[0];
            Button b = pill(hidden.get(i)[1] + "   + " + getString(R.string.touch_show), false);
            b.setContentDescription(getString(R.string.touch_show) + " " + hidden.get(i)[1]);
            // The id is copied to a per-iteration local so that each click listener captures its
            // own control.
            b.setOnClickListener(v -> overlay.showControl(id));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            if (i % 2 == 1) p.leftMargin = dp(8);
            row.addView(b, p);
        }
        // With an odd count, a weighted spacer fills the last row so the lone button keeps half
        // the width. Three hidden controls give a second row of one button plus the spacer.
        if (hidden.size() % 2 == 1)
            row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    }

    /**
     * A rounded, cyan-outlined vertical container with elevation, shared by the tray and the
     * toolbar.
     */
    private LinearLayout panel()
    {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(dp(16), dp(12), dp(16), dp(14));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xFF132A55, 0xFF0A1736 });
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(2), CYAN);
        p.setBackground(bg);
        p.setElevation(dp(10));
        return p;
    }

    private LinearLayout row()
    {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(10), 0, 0);
        return r;
    }

    private TextView rowLabel(int resId)
    {
        TextView t = label(getString(resId), bold, 14, LABEL);
        t.setLetterSpacing(0.1f);
        t.setMinWidth(dp(64));
        return t;
    }

    private TextView label(String text, Typeface font, int sp, int color)
    {
        TextView t = new TextView(this);
        // Every label is uppercased through upper() before display.
        t.setText(upper(text));
        t.setTypeface(font);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setShadowLayer(dp(2), 0, dp(1), 0xD9040A1A);
        return t;
    }

    private Button pill(String text, boolean accent)
    {
        Button b = new Button(this);
        // All-caps styling is turned off because the text is already uppercased with the default
        // locale.
        b.setAllCaps(false);
        b.setText(upper(text));
        b.setTypeface(bold);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        b.setLetterSpacing(0.06f);
        b.setTextColor(accent ? 0xFF1A0D00 : 0xFFFFFFFF);
        GradientDrawable fill = accent
            ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                  new int[] { 0xFFFFB43A, 0xFFF07A0A })
            : new GradientDrawable();
        if (!accent) fill.setColor(NAVY);
        fill.setCornerRadius(dp(8));
        fill.setStroke(dp(2), accent ? 0xFFFFE2AD : CYAN);
        // With a null mask, the ripple is clipped to the pill's own fill drawable.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), fill, null));
        // Removes the button's default press elevation animation.
        b.setStateListAnimator(null);
        // TextView's minimum height and View's minimum height are separate, so both are reset
        // before View's minimum is set to 44 dp; width gets the same treatment with zero.
        b.setMinHeight(0);
        b.setMinimumHeight(dp(44));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(14), dp(8), dp(14), dp(8));
        return b;
    }

    private LinearLayout.LayoutParams spaced()
    {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        p.leftMargin = dp(10);
        return p;
    }

    private static String upper(String s) { return s.toUpperCase(Locale.getDefault()); }

    /**
     * Converts density-independent pixels to whole pixels; at density 2.0, dp(12) returns 24.
     */
    private int dp(float v)
    {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            v, getResources().getDisplayMetrics()));
    }
}
