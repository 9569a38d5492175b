/*
 * Draws an on-screen touch gamepad over the game, turns multi-touch input into button bits,
 * trigger values and stick axes, and lets the user move, resize, rotate and hide each control in
 * an edit mode. layoutControls rebuilds the whole control list from the view size, insets and
 * preferences, then applySaved lays saved positions over those defaults. In play, touch handlers
 * assign pointers to controls, and sendState packs every held control into one
 * TouchGamepad.sendState call. In edit mode, touches go to editTouch instead and changes are
 * written back through saveSelected. Labels come from the binding settings, or from native
 * bindings once updateMatchLabels has fetched them. The Paint and Path objects are shared by every
 * draw helper, so each helper resets any shader, shadow or path effect it sets.
 */
package io.github.quararia.strikers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One View draws every control and takes all touches, so each control is only a Control record in
 * the controls list, not a child view.
 */
public class OverlayView extends View {
    /**
     * Horizontal slant of the shoulder and pill shapes as a fraction of half-height; slantedPath,
     * Control.contains and drawSelection all widen by halfH times this value.
     */
    private static final float SKEW = 0.2493f;
    private static final int ORANGE = 0xFFFFB43A;
    private static final int CYAN = 0xFF39C6FF;
    private static final int NAVY_TOP = 0xFF1D3D74;
    private static final int NAVY_BOTTOM = 0xFF0B1A3C;
    private static final int OUTLINE = 0x8C030814;

    /**
     * Face-button palettes: entries 0 to 2 are the gradient stops and entry 3 is the inner rim
     * colour in drawFace.
     */
    private static final int[] PASS = {0xFF5FDCFF, 0xFF1A8FDC, 0xFF0F63A8, 0xFFC9F3FF};
    private static final int[] SHOOT = {0xFFFFC35A, 0xFFF57C0A, 0xFFC4500A, 0xFFFFE2AD};
    private static final int[] PLAIN = {NAVY_TOP, NAVY_BOTTOM, NAVY_BOTTOM, CYAN};

    /**
     * PAD_KEYS, PAD_DEFAULTS, PAD_LABELS, the caption tables and PAD_BITS are parallel arrays:
     * index i always refers to the same pad key, read from settings as "pad_" plus the key.
     */
    private static final String[] PAD_KEYS = {"a","b","x","y","z","start","l","r","dpad_up","dpad_down","dpad_left","dpad_right"};
    private static final String[] PAD_DEFAULTS = {"a","b","x","y","rightshoulder","start","lefttrigger","righttrigger","dpup","dpdown","dpleft","dpright"};
    private static final String[] PAD_LABELS = {"A","B","X","Y","Z","START","L","R","↑","↓","←","→"};
    /**
     * A zero entry means no caption, which updateLabel keeps as c.caption 0 so the draw code shows
     * only the label.
     */
    private static final int[] ATTACK_CAPTIONS = {R.string.touch_pass, R.string.touch_shoot, R.string.touch_item, R.string.touch_deke, R.string.touch_next, 0, R.string.touch_aim, R.string.touch_turbo, 0,0,0,0};
    private static final int[] DEFEND_CAPTIONS = {R.string.touch_switch, R.string.touch_tackle, R.string.touch_item, R.string.touch_hit, R.string.touch_next, 0, 0, R.string.touch_turbo, 0,0,0,0};
    /**
     * Tested against resolved[slot] in updateLabel when native bindings exist, in place of
     * matching binding strings.
     */
    private static final int[] PAD_BITS = {0x0100,0x0200,0x0400,0x0800,0x0010,0x1000,0x0040,0x0020,0x0008,0x0004,0x0001,0x0002};

    private static native boolean nativeMatchActive();
    private static native boolean nativeAttacking();
    /**
     * Fills the given array with one entry per binding slot; updateMatchLabels treats the return
     * value as whether that data is usable.
     */
    private static native boolean nativeBindings(int[] out);
    /**
     * Selection key that stands for all four face buttons together, since they are moved, scaled
     * and rotated as one group.
     */
    static final String FACE_GROUP = "face";
    private enum Style { FACE, SHOULDER, PILL, STICK, DPAD, MENU }
    private enum Role { BUTTON, LEFT_TRIGGER, RIGHT_TRIGGER, STICK, C_STICK, MENU }
    /**
     * Mutable state of one control: geometry from layout, scale and angle from edits, and
     * pointerId for the finger holding it.
     */
    private static final class Control {
        final String key, name; final Style style;
        Role role = Role.BUTTON;
        int buttonMask, caption;
        /**
         * pressure eases between 0 and 1 in onDraw and drives the press animation only; input uses
         * pointerId.
         */
        float cx, cy, w, h, angle, pressure, scale = 1f;
        String label = "";
        /**
         * -1 means free; otherwise the id of the single pointer that owns this control until it
         * lifts.
         */
        int pointerId = -1;
        /**
         * D-pad direction index 0 to 3 (up, down, left, right) used by drawArrow; -1 for every
         * other control.
         */
        int arrow = -1;
        boolean hidden, hiddenByDefault, inFaceGroup;
        /**
         * Face-group offset from faceCx/faceCy before faceScale and faceAngle are applied.
         */
        float offX, offY;
        Control(String key, String name, Style style) { this.key = key; this.name = name; this.style = style; }
        boolean round() { return style == Style.FACE || style == Style.STICK || style == Style.DPAD; }
        float halfW() { return w * scale / 2; }
        float halfH() { return h * scale / 2; }
        /**
         * Turns the touch point by minus the control angle so the test can use an unrotated shape.
         * Round controls take a circle of 1.10 (stick) or 1.22 times halfW; for a 100 px face
         * button that is a 61 px radius. Slanted controls take a box widened by the skew and a
         * fifth of halfH, and 1.25 times as tall, so edge touches still land.
         */
        boolean contains(float x, float y) {
            double a = Math.toRadians(-angle), dx = x - cx, dy = y - cy;
            float lx = (float) (dx * Math.cos(a) - dy * Math.sin(a));
            float ly = (float) (dx * Math.sin(a) + dy * Math.cos(a));
            if (round()) {
                float r = halfW() * (style == Style.STICK ? 1.10f : 1.22f);
                return lx * lx + ly * ly <= r * r;
            }
            return Math.abs(lx) <= halfW() + halfH() * SKEW + halfH() * 0.20f && Math.abs(ly) <= halfH() * 1.25f;
        }
    }
    /**
     * Insertion order is the draw order; hit walks it backwards, so a later control wins where two
     * overlap.
     */
    private final List<Control> controls = new ArrayList<>();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path(), clip = new Path();
    private Control cStick, leftStick;
    private boolean showDpad, showCStick;
    private boolean actionLabels, hasResolvedBindings, matchLabels, attacking;
    private float faceCx, faceCy, faceScale = 1f, faceAngle;
    /**
     * nextBindings is a scratch buffer for the native call, so resolved only changes when the data
     * really differs.
     */
    private final int[] resolved = new int[BINDING_COUNT], nextBindings = new int[BINDING_COUNT];
    /**
     * Slots 0 to 13 are indexed by the bit position of a button mask, so 0x0010 maps to slot 4;
     * the last four slots hold the triggers and the two sticks.
     */
    private static final int LEFT_TRIGGER_BINDING = 14, RIGHT_TRIGGER_BINDING = 15, LEFT_STICK_BINDING = 16, RIGHT_STICK_BINDING = 17, BINDING_COUNT = 18;
    /**
     * opacity, size and deadzone are fractions taken from percentage preferences; the four stick
     * offsets are knob positions in pixels, already in the control's own rotated frame.
     */
    private float opacity = 1f, size = 1f, deadzone = 0.08f, leftStickDx, leftStickDy, cStickDx, cStickDy;
    private int leftInset, rightInset, topInset, bottomInset;
    private String selected;
    private boolean editing, dragging;
    private SharedPreferences positions;
    private Map<String,String> bindings;
    private String layout = "standard";
    private float dragX, dragY, startSpan, startTwist, startScale, startAngle;
    private boolean twisting, haptics;
    private EditListener editListener;
    /**
     * Never below 1, so the stroke widths and paddings built from dp never fall under one pixel.
     */
    private final float dp = Math.max(1f, getResources().getDisplayMetrics().density);

    public OverlayView(Context context) {
        super(context);
        // May be null; tick checks before it vibrates.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        setFocusable(false);
        text.setTypeface(labelTypeface(context));
        text.setTextAlign(Paint.Align.CENTER);
        stroke.setStyle(Paint.Style.STROKE);
    }

    /**
     * Uses the bundled font and falls back to a bold-italic condensed system face if the resource
     * lookup throws.
     */
    static Typeface labelTypeface(Context context) {
        try { return context.getResources().getFont(R.font.barlow_condensed_extrabold_italic); }
        catch (RuntimeException e) { return Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC); }
    }

    interface SettingsListener { void openSettings(); }
    private SettingsListener settingsListener;
    void setSettingsListener(SettingsListener listener) { settingsListener = listener; }

    /**
     * Must run before the first layout, because it loads bindings, which updateLabel reads, and
     * picks the positions file. Each layout name has its own file, so layouts keep separate
     * arrangements. Percentages become fractions, for example touch_size 120 gives size 1.2.
     */
    void applyPreferences(GamePreferences prefs) {
        actionLabels = prefs.getBoolean("touch_action_labels");
        opacity = prefs.getInt("touch_opacity") / 100f;
        layout = prefs.getString("touch_layout");
        if (bindings == null) bindings = GameConfig.readSettings(getContext());
        positions = getContext().getSharedPreferences("touch_layout_v2_" + layout, Context.MODE_PRIVATE);
        size = prefs.getInt("touch_size") / 100f;
        deadzone = prefs.getInt("touch_deadzone") / 100f;
        showDpad = prefs.getBoolean("show_dpad");
        showCStick = prefs.getBoolean("cstick");
        haptics = prefs.getBoolean("touch_haptics");
        // Edit mode keeps at least 35% alpha so controls stay visible while they are arranged.
        setAlpha(editing ? Math.max(opacity, .35f) : opacity);
        // The layout is rebuilt only once the view has a size; onSizeChanged handles the first
        // pass.
        if (getWidth() > 0) layoutControls(getWidth(), getHeight());
        invalidate();
    }

    // Relabels the controls only when the match state or the native bindings have changed.
    void updateMatchLabels() {
        // The attacking state only counts while labels are active, so leaving a match clears both
        // flags together.
        boolean active = actionLabels && nativeMatchActive();
        boolean atk = active && nativeAttacking();
        boolean bound = nativeBindings(nextBindings);
        // A change in availability alone counts as a change, even if the array contents match.
        boolean changed = bound != hasResolvedBindings || bound && !Arrays.equals(resolved, nextBindings);
        hasResolvedBindings = bound;
        if (bound && changed) System.arraycopy(nextBindings, 0, resolved, 0, resolved.length);
        // Skips the relabel and redraw when nothing differs, so this is cheap to call often.
        if (!changed && active == matchLabels && atk == attacking) return;
        matchLabels = active; attacking = atk;
        for (Control c : controls) updateLabel(c);
        invalidate();
    }

    private final Vibrator vibrator;

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // API 30 and later combine system bars and display cutout; older versions use the
        // system-window insets. Either way the layout keeps clear of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            leftInset = i.left; rightInset = i.right; topInset = i.top; bottomInset = i.bottom;
        } else {
            leftInset = insets.getSystemWindowInsetLeft(); rightInset = insets.getSystemWindowInsetRight();
            topInset = insets.getSystemWindowInsetTop(); bottomInset = insets.getSystemWindowInsetBottom();
        }
        // New insets move the margins, so the controls are laid out again at once if the view
        // already has a size.
        if (getWidth() > 0) { layoutControls(getWidth(), getHeight()); invalidate(); }
        return insets;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) { layoutControls(w, h); }

    private void layoutControls(int w, int h) {
        // Releases held controls and ends any edit gesture before the list is cleared, so no
        // pointer stays tied to a Control that is thrown away.
        releaseAll(); endGesture(); controls.clear(); cStick = null; leftStick = null; if (w == 0 || h == 0) return;
        float unit = Math.min(w, h); boolean compact = "compact".equals(layout), tablet = "tablet".equals(layout);
        // All sizes scale from the shorter side. For a 2400x1080 view at size 1 with the standard
        // layout and no insets: unit 1080, margin x 48.6, trigger width 324 and height 113.4.
        // Compact shrinks everything by 15%, and tablet pulls both sides in by 6% of unit.
        float s = size * (compact ? .85f : 1f), inset = tablet ? unit * .06f : 0f, x = .045f * unit, l = leftInset + x + inset, r = w - rightInset - x - inset, t = topInset + x, b = h - bottomInset - x;
        float tw = .30f * unit * s, th = .105f * unit * s;
        // Each shoulder is shifted by the skew overhang so its slanted corner stays inside the
        // margin.
        add("lt", "L", Style.SHOULDER, Role.LEFT_TRIGGER, 0, l + tw / 2 + th * SKEW, t + th / 2, tw, th);
        add("rt", "R", Style.SHOULDER, Role.RIGHT_TRIGGER, 0, r - tw / 2 - th * SKEW, t + th / 2, tw, th);
        float sw = .20f * unit * s, sh = .085f * unit * s;
        // These controls exist in every layout but start hidden unless the positions file says
        // otherwise.
        add("lb", "LB", Style.SHOULDER, Role.BUTTON, 0x0400, l + sw / 2 + sh * SKEW, t + th + sh, sw, sh).hiddenByDefault = true;
        add("l3", "L3", Style.SHOULDER, Role.BUTTON, 0x0800, l + sw / 2 + sh * SKEW, t + th + 2.3f * sh, sw, sh).hiddenByDefault = true;
        add("r3", "R3", Style.SHOULDER, Role.BUTTON, 0x1000, r - sw / 2 - sh * SKEW, t + th + 2.3f * sh, sw, sh).hiddenByDefault = true;
        // The face cluster centre sits one trigger width above the bottom margin; saved values may
        // replace it in applySaved.
        faceCx = r - .33f * unit * s; faceCy = b - tw; faceScale = 1; faceAngle = 0; float face = .135f * unit * s;
        face("y", 0x0008, 0, -.150f * unit * s, face);
        face("x", 0x0004, -.155f * unit * s, 0, face);
        // B and A are bigger than X and Y, and B sits slightly higher.
        face("b", 0x0002, .155f * unit * s, -.010f * unit * s, .165f * unit * s);
        face("a", 0x0001, 0, .145f * unit * s, .180f * unit * s);
        add("z", "Z", Style.PILL, Role.BUTTON, 0x0010, faceCx - .27f * unit * s, faceCy - .145f * unit * s, .150f * unit * s, .070f * unit * s);
        float stick = .190f * unit * s; leftStick = add("stick", getResources().getString(R.string.touch_stick), Style.STICK, Role.STICK, 0, l + stick * 1.05f, b - stick * 1.05f, stick * 2f, stick * 2f);
        // Placed at 62% of the width; its hidden default follows the cstick preference.
        float sticks = .14f * unit * s; cStick = add("cstick", "C-STICK", Style.STICK, Role.C_STICK, 0, w * .62f, b - sticks * 1.1f, sticks * 2f, sticks * 2f); cStick.hiddenByDefault = !showCStick;
        float d = .10f * unit * s; String[] arrows = {"↑","↓","←","→"}; int[] masks = {0x0040,0x0080,0x0100,0x0200};
        float[][] pos = {{0,-d*1.05f},{0,d*1.05f},{-d*1.05f,0},{d*1.05f,0}}; String[] names = {"up","down","left","right"};
        // The four d-pad buttons sit around a centre above the stick's column, each offset by 1.05
        // times the button size.
        for (int i = 0; i < 4; i++) { Control c = add("dpad_" + names[i], "D-PAD " + arrows[i], Style.DPAD, Role.BUTTON, masks[i], l + stick*1.05f + pos[i][0], t + th + tw + pos[i][1], d, d); c.arrow = i; c.hiddenByDefault = !showDpad; }
        float pill = .070f * unit * s;
        add("select", "SELECT", Style.PILL, Role.BUTTON, 0x2000, w * .5f - sw, b - pill / 2, stick, pill);
        add("menu", getResources().getString(R.string.settings), Style.MENU, Role.MENU, 0, w * .5f, b - pill / 2, sh, pill);
        // Saved edits must be applied after every control exists, and before labels are computed.
        add("start", "START", Style.PILL, Role.BUTTON, 0x0020, w * .5f + sw, b - pill / 2, stick, pill); applySaved();
        for (Control c : controls) updateLabel(c);
        if (editing) notifyEdit();
    }

    private Control add(String key, String name, Style style, Role role, int mask, float cx, float cy, float w, float h) {
        Control c = new Control(key, name, style); c.role = role; c.buttonMask = mask; c.cx = cx; c.cy = cy; c.w = w; c.h = h; controls.add(c); return c;
    }

    /**
     * Face buttons start at 0,0 with their offsets stored; placeFaceGroup computes their real
     * centres.
     */
    private Control face(String key, int mask, float ox, float oy, float size) { Control c = add(key, key.toUpperCase(Locale.ROOT), Style.FACE, Role.BUTTON, mask, 0, 0, size, size); c.inFaceGroup = true; c.offX = ox; c.offY = oy; return c; }

    /**
     * Without a positions file the defaults stand, but face centres must still be computed from
     * their offsets.
     */
    private void applySaved() {
        if (positions == null) { placeFaceGroup(); return; }
        // Positions are saved as fractions of the usable area after insets, so they follow
        // rotation and size changes. A fraction of 0.5 with a 100 px left inset and 2300 px usable
        // width gives cx 1250.
        if (positions.contains("face_x")) { faceCx = leftInset + positions.getFloat("face_x",0) * usableWidth(); faceCy = topInset + positions.getFloat("face_y",0) * usableHeight(); }
        faceScale = positions.getFloat("face_s",1f); faceAngle = positions.getFloat("face_a",0);
        for (Control c : controls) {
            // The hidden flag is read for every control, but face buttons take scale and angle
            // from the group values.
            c.hidden = positions.getBoolean(c.key + "_h", c.hiddenByDefault); if (c.inFaceGroup) continue;
            c.scale = positions.getFloat(c.key + "_s",1f); c.angle = positions.getFloat(c.key + "_a",0);
            if (positions.contains(c.key + "_x")) { c.cx = leftInset + positions.getFloat(c.key + "_x",0) * usableWidth(); c.cy = topInset + positions.getFloat(c.key + "_y",0) * usableHeight(); }
            clamp(c);
        }
        placeFaceGroup();
    }

    /**
     * Rotates each face offset by faceAngle and scales it by faceScale around the group centre, so
     * the cluster keeps its shape while it turns or resizes. Call it after any change to faceCx,
     * faceCy, faceScale or faceAngle.
     */
    private void placeFaceGroup() {
        double a = Math.toRadians(faceAngle); float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
        for (Control c : controls) if (c.inFaceGroup) { c.scale = faceScale; c.cx = faceCx + (c.offX*cos - c.offY*sin) * faceScale; c.cy = faceCy + (c.offX*sin + c.offY*cos) * faceScale; }
    }

    private int usableWidth() { return Math.max(1, getWidth() - leftInset - rightInset); }
    private int usableHeight() { return Math.max(1, getHeight() - topInset - bottomInset); }
    /**
     * Keeps a control's centre at least half its larger half-extent inside the insets, so up to
     * half a control may hang past the edge.
     */
    private void clamp(Control c) { float m = Math.max(c.halfW(), c.halfH()); c.cx = Math.max(leftInset + m * .5f, Math.min(c.cx, getWidth() - rightInset - m * .5f)); c.cy = Math.max(topInset + m * .5f, Math.min(c.cy, getHeight() - bottomInset - m * .5f)); }

    /**
     * Sets the label to the pad keys bound to this control's action, joined with "/", and sets an
     * action caption when match labels are on. Sticks show "C" or "LS" when swapped, and MENU
     * keeps its icon.
     */
    private void updateLabel(Control c) {
        c.caption = 0;
        String action; switch (c.role) {
            case LEFT_TRIGGER -> action = "lefttrigger";
            case RIGHT_TRIGGER -> action = "righttrigger";
            case STICK, C_STICK -> {
                c.label = "";
                // Native bindings take priority; a value of 1 in the stick slot marks a swap.
                if (hasResolvedBindings) {
                    int slot = c.role == Role.STICK ? LEFT_STICK_BINDING : RIGHT_STICK_BINDING;
                    if (resolved[slot] == 1) c.label = "C";
                    else if (c.role == Role.C_STICK) c.label = "LS";
                    return;
                }
                String v = bindings.get("pad_swap_sticks");
                // Any value other than the listed false spellings counts as swapped, so the left
                // stick shows "C" and the C-stick shows "LS".
                if (v != null && !Arrays.asList("0","false","off","no").contains(v.toLowerCase(Locale.ROOT))) c.label = c.role == Role.STICK ? "C" : "LS"; return;
            }
            case MENU -> { return; }
            default -> { switch (c.buttonMask) { case 0x0001 -> action = "a"; case 0x0002 -> action = "b"; case 0x0004 -> action = "x"; case 0x0008 -> action = "y"; case 0x0010 -> action = "rightshoulder"; case 0x0040 -> action = "dpup"; case 0x0080 -> action = "dpdown"; case 0x0100 -> action = "dpleft"; case 0x0200 -> action = "dpright"; case 0x0400 -> action = "leftshoulder"; case 0x0800 -> action = "leftstick"; case 0x1000 -> action = "rightstick"; case 0x2000 -> {c.label="SELECT";return;} case 0x0020 -> {c.label="START";return;} default -> {return;} } }
        }
        // Trigger roles use their fixed slots; buttons use the bit position of their mask.
        int slot = c.role == Role.LEFT_TRIGGER ? LEFT_TRIGGER_BINDING : c.role == Role.RIGHT_TRIGGER ? RIGHT_TRIGGER_BINDING : Integer.numberOfTrailingZeros(c.buttonMask);
        StringBuilder sb = new StringBuilder(); int first = -1;
        for (int i = 0; i < PAD_KEYS.length; i++) {
            String v = bindings.getOrDefault("pad_" + PAD_KEYS[i], PAD_DEFAULTS[i]).toLowerCase(Locale.ROOT);
            // A value outside the known action names falls back to the default for that pad key.
            // So does any trigger action bound to a key other than L or R. This keeps odd settings
            // from producing wrong labels.
            boolean canonical = Arrays.asList(PAD_DEFAULTS).contains(v) || v.equals("leftshoulder") || v.equals("back") || v.equals("leftstick") || v.equals("rightstick");
            boolean trigger = PAD_KEYS[i].equals("l") || PAD_KEYS[i].equals("r");
            if (!canonical || (!trigger && v.endsWith("trigger"))) v = PAD_DEFAULTS[i];
            // With default bindings, the A control (action "a") matches only pad key "a", which
            // gives label "A" and first index 0.
            boolean match = hasResolvedBindings ? (resolved[slot] & PAD_BITS[i]) != 0 : action.equals(v);
            if (match) { if (first < 0) first = i; if (sb.length() != 0) sb.append('/'); sb.append(PAD_LABELS[i]); }
        }
        // A dash marks a control that no pad key reaches.
        c.label = sb.length() == 0 ? "–" : sb.toString();
        // The caption follows the first matching pad key, so a control reached by several keys
        // takes the caption of the earliest in PAD_KEYS.
        if (matchLabels && first >= 0) c.caption = attacking ? ATTACK_CAPTIONS[first] : DEFEND_CAPTIONS[first];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Control c : controls) {
            // pressure moves 35% of the way to its target each frame, so from 0 it reads 0.35,
            // then about 0.58. Frames keep being posted until it is within 0.003, then it snaps
            // exactly to the target.
            if (c.hidden) continue; float target = c.pointerId >= 0 ? 1f : 0f; c.pressure += (target - c.pressure) * .35f;
            if (Math.abs(target - c.pressure) > .003f) postInvalidateOnAnimation(); else c.pressure = target;
            // Face buttons are not rotated here, since placeFaceGroup already rotated their
            // centres and a circle looks the same at any angle. A pressed control shrinks by up to
            // 8%, except sticks.
            canvas.save(); if (!c.inFaceGroup) canvas.rotate(c.angle, c.cx, c.cy); if (c.style != Style.STICK) canvas.scale(1f - c.pressure * .08f, 1f - c.pressure * .08f, c.cx, c.cy);
            switch (c.style) {
                case STICK -> drawStick(canvas, c);
                case FACE, DPAD -> drawFace(canvas, c);
                default -> drawSlanted(canvas, c);
            }
            canvas.restore();
        }
        if (editing) drawSelection(canvas);
    }

    private void drawFace(Canvas canvas, Control c) {
        // A label starting with A or B picks a coloured palette, so the colour follows whatever
        // pad key is bound there.
        float r = c.halfW(); int[] p = c.style == Style.DPAD ? PLAIN : c.label.startsWith("A") ? PASS : c.label.startsWith("B") ? SHOOT : PLAIN;
        stroke.setStrokeWidth(2 * dp); stroke.setColor(OUTLINE); canvas.drawCircle(c.cx, c.cy, r + dp, stroke);
        shade(new LinearGradient(c.cx - r * .34f, c.cy - r * .94f, c.cx + r * .34f, c.cy + r * .94f, new int[]{p[0],p[1],p[2]}, new float[]{0, p == PLAIN ? .7f : .62f, 1}, Shader.TileMode.CLAMP)); canvas.drawCircle(c.cx, c.cy, r, fill); fill.setShader(null);
        // The gloss shape is clipped to the button circle; the save and restore keep that clip
        // from reaching the later rim and text.
        canvas.save(); clip.reset(); clip.addCircle(c.cx, c.cy, r, Path.Direction.CW); canvas.clipPath(clip); path.reset(); path.moveTo(c.cx - 1.1f*r, c.cy - 1.3f*r); path.lineTo(c.cx + .25f*r, c.cy - 1.3f*r); path.lineTo(c.cx - .25f*r, c.cy - .10f*r); path.lineTo(c.cx - 1.6f*r, c.cy - .10f*r); path.close(); fill.setColor(0x21FFFFFF); canvas.drawPath(path, fill);
        if (c.pressure > 0) { fill.setColor(Color.argb(Math.round(c.pressure * 46), 255, 255, 255)); canvas.drawCircle(c.cx, c.cy, r, fill); }
        canvas.restore(); stroke.setStrokeWidth(3 * dp); stroke.setColor(p[3]); canvas.drawCircle(c.cx, c.cy, r - 1.5f * dp, stroke); pressRing(canvas, c, () -> canvas.drawCircle(c.cx, c.cy, r + 2.5f * dp, stroke));
        // With a caption, the label moves up and gets smaller and the caption sits under it;
        // fitSize shrinks either one to fit the width.
        if (c.style == Style.DPAD) drawArrow(canvas, c, r); else { String caption = c.caption == 0 ? null : getResources().getString(c.caption).toUpperCase(Locale.getDefault()); if (caption == null) drawText(canvas, c.label, c.cx, c.cy, fitSize(c.label, .84f * r, r * 1.5f)); else { drawText(canvas, c.label, c.cx, c.cy - .16f * r, fitSize(c.label, .72f * r, r * 1.4f)); drawText(canvas, caption, c.cx, c.cy + .42f * r, fitSize(caption, .270f * r, r * 1.5f), true); } }
    }

    /**
     * A triangle pointing up is drawn at the origin, then moved to the centre and turned to the
     * arrow's direction; up and down are nudged 4% of the radius toward their tips.
     */
    private void drawArrow(Canvas canvas, Control c, float r) { float l = .42f * r; path.reset(); path.moveTo(0, -l); path.lineTo(l * .95f, l * .62f); path.lineTo(-l * .95f, l * .62f); path.close(); canvas.save(); canvas.translate(c.cx, c.cy + (c.arrow == 0 ? -1 : c.arrow == 1 ? 1 : 0) * r * .04f); canvas.rotate(c.arrow == 1 ? 180f : c.arrow == 2 ? -90f : c.arrow == 3 ? 90f : 0f); fill.setColor(Color.WHITE); fill.setShadowLayer(2*dp, 0, dp, 0xAA040A1A); canvas.drawPath(path, fill); fill.clearShadowLayer(); canvas.restore(); }

    /**
     * A parallelogram whose top edge is shifted right and bottom edge left by hh times SKEW.
     */
    private void slantedPath(Path p, float cx, float cy, float hw, float hh) { float s = hh * SKEW; p.reset(); p.moveTo(cx - hw + s, cy - hh); p.lineTo(cx + hw + s, cy - hh); p.lineTo(cx + hw - s, cy + hh); p.lineTo(cx - hw - s, cy + hh); p.close(); }
    private void drawSlanted(Canvas canvas, Control c) {
        // The outline path is built from a second, wider parallelogram in clip, while path stays
        // the body. The corner effect is set on both paints and must be cleared afterwards.
        float hw = c.halfW(), hh = c.halfH(); CornerPathEffect effect = new CornerPathEffect(hh * .34f); slantedPath(path, c.cx, c.cy, hw, hh); stroke.setPathEffect(effect); stroke.setStrokeWidth(2 * dp); stroke.setColor(OUTLINE); slantedPath(clip, c.cx, c.cy, hw + dp, hh + dp); canvas.drawPath(clip, stroke); fill.setPathEffect(effect); shade(new LinearGradient(0, c.cy - hh, 0, c.cy + hh, NAVY_TOP, NAVY_BOTTOM, Shader.TileMode.CLAMP)); canvas.drawPath(path, fill); fill.setShader(null);
        if (c.pressure > 0) { fill.setColor(Color.argb(Math.round(c.pressure * 46), 255, 255, 255)); canvas.drawPath(path, fill); } fill.setPathEffect(null); stroke.setPathEffect(null); stroke.setStrokeWidth(1.5f * dp); stroke.setColor(0x28FFFFFF); float gy = c.cy - hh + 4*dp, gs = (hh - 4*dp) * SKEW; canvas.drawLine(c.cx - hw + gs + hh*.3f, gy, c.cx + hw + gs - hh*.3f, gy, stroke); stroke.setPathEffect(effect); stroke.setStrokeWidth(3 * dp); stroke.setColor(CYAN); canvas.drawPath(path, stroke); slantedPath(clip, c.cx, c.cy, hw + 2.5f*dp, hh + 2.5f*dp); pressRing(canvas, c, () -> canvas.drawPath(clip, stroke)); stroke.setPathEffect(null);
        // With a caption, label and caption are measured and centred together as one side-by-side
        // pair.
        if (c.style == Style.MENU) drawSettingsIcon(canvas, c.cx, c.cy, hh);
        else { String caption = c.caption == 0 ? null : getResources().getString(c.caption).toUpperCase(Locale.getDefault()); if (caption == null) { boolean multi = c.label.length() > 2; drawText(canvas, c.label, c.cx, c.cy, fitSize(c.label, hh * (multi ? .95f : 1.15f), hw * 1.6f), multi); } else { float main = hh * 1.15f, cap = hh * .56f; text.setTextSize(main); float mw = text.measureText(c.label); text.setTextSize(cap); float capw = text.measureText(caption), pair = (mw + capw + hh * .25f) / 2; drawText(canvas, c.label, c.cx - pair + mw / 2, c.cy, main); drawText(canvas, caption, c.cx + pair - capw / 2, c.cy + main * .12f, cap, true); } }
    }

    private void drawSettingsIcon(Canvas canvas, float cx, float cy, float h) {
        float width = h * .62f; float[] offsets = {-.30f,.45f,-.55f}; stroke.setStrokeCap(Paint.Cap.ROUND); stroke.setStrokeWidth(1.8f*dp); stroke.setColor(0xFFFFFFFF); fill.setColor(0xFFFFFFFF); for (int i=0;i<3;i++) { float y=cy+(i-1)*width*.6f; canvas.drawLine(cx-width,y,cx+width,y,stroke); canvas.drawCircle(cx+offsets[i]*width,y,2.6f*dp,fill); } stroke.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * The circumradius r / cos(π/8) puts the flat edges at distance r; starting at 22.5° keeps
     * flat edges facing up, down, left and right.
     */
    private void octagon(Path p, float cx, float cy, float r) { p.reset(); float rr = (float)(r / Math.cos(Math.PI / 8)); for (int i=0; i<8; i++) { double a = i * Math.PI / 4 + Math.PI / 8; float x = cx + (float)Math.cos(a) * rr, y = cy + (float)Math.sin(a) * rr; if (i == 0) p.moveTo(x,y); else p.lineTo(x,y); } p.close(); }
    private void drawStick(Canvas canvas, Control c) {
        float r = c.halfW(); float dx = c == leftStick ? leftStickDx : cStickDx, dy = c == leftStick ? leftStickDy : cStickDy; int ring = c.pressure > .5f ? ORANGE : CYAN;
        octagon(path, c.cx, c.cy, r); shade(new RadialGradient(c.cx, c.cy, r, 0x8C0D1E40, 0xD1061026, Shader.TileMode.CLAMP)); canvas.drawPath(path, fill); fill.setShader(null);
        stroke.setStrokeWidth(2 * dp); stroke.setColor(OUTLINE); octagon(clip, c.cx, c.cy, r + 1.5f*dp); canvas.drawPath(clip, stroke); stroke.setStrokeWidth(3*dp); stroke.setColor(ring); canvas.drawPath(path, stroke);
        // The knob is drawn at most half the radius from centre, while stickAxes reaches full
        // scale at 0.55, so input keeps rising slightly after the knob stops.
        float maxD = r * .50f, d = (float)Math.hypot(dx, dy); if (d > maxD) { float k = maxD / d; dx *= k; dy *= k; } float kr = r * .39f, kx = c.cx + dx, ky = c.cy + dy;
        fill.setShadowLayer(6*dp, 0, 3*dp, 0x73000000); shade(new LinearGradient(kx - kr*.34f, ky - kr*.94f, kx + kr*.34f, ky + kr*.94f, 0xFF25498A, 0xFF0C1C40, Shader.TileMode.CLAMP)); canvas.drawCircle(kx, ky, kr, fill); fill.setShader(null); fill.clearShadowLayer();
        stroke.setColor(ring); if (c.pressure > .5f) stroke.setShadowLayer(8*dp, 0, 0, 0x99FFAA28); canvas.drawCircle(kx, ky, kr - 1.5f*dp, stroke); stroke.clearShadowLayer();
        stroke.setStrokeCap(Paint.Cap.ROUND); stroke.setStrokeWidth(Math.max(2*dp, kr * .09f)); stroke.setColor(0x5939C6FF); for (int i=-1;i<=1;i++) { float ly=ky+i*kr*.28f,lw=kr*.55f; canvas.drawLine(kx-lw,ly,kx+lw,ly,stroke); } stroke.setStrokeCap(Paint.Cap.BUTT);
        if (!c.label.isEmpty()) drawText(canvas,c.label,kx,ky,kr*.7f);
    }

    /**
     * White paint colour with a shader, so the gradient shows unchanged; callers must set the
     * shader back to null after drawing.
     */
    private void shade(Shader shader) { fill.setColor(Color.WHITE); fill.setShader(shader); }
    /**
     * Draws the glow outline only while pressed, using the caller's shape; alpha follows pressure,
     * so the ring fades in and out with the animation.
     */
    private void pressRing(Canvas canvas, Control c, Runnable draw) { if (c.pressure <= 0) return; stroke.setStrokeWidth(3*dp); stroke.setColor(Color.argb(Math.round(c.pressure * 255), 255, 180, 58)); stroke.setShadowLayer(10*dp, 0, 0, Color.argb(Math.round(c.pressure * 165), 255, 170, 40)); draw.run(); stroke.clearShadowLayer(); }
    /**
     * Scales the text size down in proportion when the text at height h would be wider than w.
     */
    private float fitSize(String s, float h, float w) { text.setTextSize(h); float tw = text.measureText(s); return tw > w ? h * w / tw : h; }
    private void drawText(Canvas canvas, String s, float cx, float cy, float h) { drawText(canvas, s, cx, cy, h, false); }
    /**
     * Shifts by half of ascent plus descent so the text is centred on cy vertically, not sitting
     * on it as a baseline.
     */
    private void drawText(Canvas canvas, String s, float cx, float cy, float h, boolean spaced) { if (s == null || s.isEmpty()) return; text.setTextSize(h); text.setLetterSpacing(spaced ? .08f : .02f); text.setColor(Color.WHITE); text.setShadowLayer(Math.max(dp, h * .08f), 0, Math.max(dp, h * .06f), 0xD9040A1A); Paint.FontMetrics m = text.getFontMetrics(); canvas.drawText(s, cx, cy - (m.ascent + m.descent) / 2, text); text.clearShadowLayer(); }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In edit mode touches only move controls and never reach the game.
        if (editing) return editTouch(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> { int i=event.getActionIndex(); press(event.getPointerId(i), event.getX(i), event.getY(i)); }
            case MotionEvent.ACTION_POINTER_DOWN -> { int i=event.getActionIndex(); press(event.getPointerId(i), event.getX(i), event.getY(i)); }
            case MotionEvent.ACTION_MOVE -> { for (int i=0;i<event.getPointerCount();i++) move(event.getPointerId(i), event.getX(i), event.getY(i)); }
            case MotionEvent.ACTION_POINTER_UP -> { int i=event.getActionIndex(); release(event.getPointerId(i), event.getX(i), event.getY(i)); }
            case MotionEvent.ACTION_UP -> { int i=event.getActionIndex(); release(event.getPointerId(i), event.getX(i), event.getY(i)); }
            // releaseAll already sends the cleared state, so this case returns early.
            case MotionEvent.ACTION_CANCEL -> { releaseAll(); return true; }
        }
        sendState(); invalidate(); return true;
    }

    @Override
    public boolean performClick() { return super.performClick(); }

    /**
     * Hidden controls never take touches.
     */
    private Control hit(float x, float y) { for (int i = controls.size() - 1; i >= 0; i--) { Control c = controls.get(i); if (!c.hidden && c.contains(x, y)) return c; } return null; }
    /**
     * A control already owned by another pointer ignores a new finger. A stick sets its knob at
     * once from the touch point; other controls give a haptic tick.
     */
    private void press(int pointer, float x, float y) { Control c = hit(x, y); if (c != null && c.pointerId < 0) { c.pointerId = pointer; if (c.style == Style.STICK) move(pointer, x, y); else tick(); } }
    private void tick() { if (!haptics || vibrator == null || !vibrator.hasVibrator()) return; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)); else vibrator.vibrate(VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE)); }

    /**
     * Only sticks follow movement; a finger that slides off a button keeps holding it until it
     * lifts.
     */
    private void move(int pointer, float x, float y) {
        for (Control c : controls) if (c.pointerId == pointer && c.style == Style.STICK) {
            // The offset is turned into the stick's rotated frame, so pushing toward a rotated
            // stick's own up direction reads as up.
            double a = Math.toRadians(-c.angle); float dx = x - c.cx, dy = y - c.cy, lx = (float)(dx * Math.cos(a) - dy * Math.sin(a)), ly = (float)(dx * Math.sin(a) + dy * Math.cos(a));
            if (c == leftStick) { leftStickDx = lx; leftStickDy = ly; } else { cStickDx = lx; cStickDy = ly; }
        }
    }

    /**
     * Frees the first control owned by this pointer and resets its stick offset. The menu opens
     * settings only if the finger lifts inside it, so sliding off cancels.
     */
    private void release(int pointer, float x, float y) {
        for (Control c : controls) if (c.pointerId == pointer) { c.pointerId = -1; if (c == leftStick) { leftStickDx = leftStickDy = 0; } if (c == cStick) { cStickDx = cStickDy = 0; } if (c.role == Role.MENU && c.contains(x, y) && settingsListener != null) settingsListener.openSettings(); return; }
    }

    void releaseAll() { for (Control c : controls) c.pointerId = -1; leftStickDx = leftStickDy = cStickDx = cStickDy = 0; sendState(); invalidate(); }
    /**
     * Rebuilds the whole state from the held controls on every call, so no press or release can
     * leave a stale bit. Triggers are all-or-nothing at 255.
     */
    private void sendState() {
        if (editing) return;
        int buttons = 0, lt = 0, rt = 0;
        for (Control c : controls) if (c.pointerId >= 0) switch (c.role) {
            case BUTTON -> buttons |= c.buttonMask;
            case LEFT_TRIGGER -> lt = 255;
            case RIGHT_TRIGGER -> rt = 255;
            case STICK, C_STICK, MENU -> {}
        }
        int[] left = stickAxes(leftStick, leftStickDx, leftStickDy);
        // A hidden C-stick counts as absent, so its axes are zero.
        int[] right = stickAxes(cStick == null || cStick.hidden ? null : cStick, cStickDx, cStickDy);
        TouchGamepad.sendState(buttons, lt, rt, left[0], left[1], right[0], right[1]);
    }

    // Maps a knob offset to signed 16-bit axes, rescaled outside the radial dead zone.
    private int[] stickAxes(Control c, float dx, float dy) {
        if (c == null || c.halfW() <= 0) return new int[] {0, 0};
        // With halfW 100, r is 55. At the default dead zone 0.08, dx 27.5 gives d 0.5 and k about
        // 0.913, so x is about 14959. dx 55 or more reaches 32767.
        float r = c.halfW() * .55f, vx = dx / r, vy = dy / r, d = (float)Math.hypot(vx, vy);
        if (d <= deadzone) return new int[] {0, 0}; if (d > 1f) { vx /= d; vy /= d; d = 1f; }
        float k = (d - deadzone) / (1 - deadzone) / d; return new int[] {Math.round(Math.max(-1, Math.min(1, vx * k)) * 32767), Math.round(Math.max(-1, Math.min(1, vy * k)) * 32767)};
    }

    /**
     * Turning editing on does not release held controls; sendState ignores them from here on.
     */
    void enableEditing() { editing = true; setAlpha(Math.max(opacity, .35f)); }
    void setOpacity(float opacity) { this.opacity = opacity; setAlpha(editing ? Math.max(opacity, .35f) : opacity); }
    interface EditListener { void onSelectionChanged(); }
    void setEditListener(EditListener listener) { editListener = listener; }
    boolean hasSelection() { return selected != null; }
    String selectedName() { if (selected == null) return ""; if (FACE_GROUP.equals(selected)) return getResources().getString(R.string.touch_face_buttons); Control c = find(selected); return c == null ? "" : c.name; }
    float selectedScale() { if (FACE_GROUP.equals(selected)) return faceScale; Control c = find(selected); return c == null ? 1 : c.scale; }
    float selectedAngle() { if (FACE_GROUP.equals(selected)) return faceAngle; Control c = find(selected); return c == null ? 0 : c.angle; }
    float[] selectedCentre() { if (FACE_GROUP.equals(selected)) return new float[]{faceCx, faceCy}; Control c = find(selected); return c == null ? new float[]{getWidth()/2f, getHeight()/2f} : new float[]{c.cx, c.cy}; }
    /**
     * Scale is limited to 0.5 to 2 and saved at once; a single control is clamped again since it
     * may have grown past an edge.
     */
    void setSelectedScale(float scale) { scale = Math.max(.5f, Math.min(2f, scale)); if (FACE_GROUP.equals(selected)) { faceScale = scale; placeFaceGroup(); } else { Control c = find(selected); if (c == null) return; c.scale = scale; clamp(c); } saveSelected(); invalidate(); }
    void rotateSelected(float delta) { setSelectedAngle(selectedAngle() + delta); saveSelected(); }
    /**
     * Wraps to -180 up to just under 180 and snaps anything within 4° to 0. For example 190
     * becomes -170, and 3 becomes 0.
     */
    private void setSelectedAngle(float degrees) { degrees = ((degrees % 360f) + 540f) % 360f - 180f; if (Math.abs(degrees) < 4f) degrees = 0f; if (FACE_GROUP.equals(selected)) { faceAngle = degrees; placeFaceGroup(); } else { Control c = find(selected); if (c != null) c.angle = degrees; } invalidate(); }
    void hideSelected() {
        if (selected == null) return;
        SharedPreferences.Editor edit = positions.edit();
        // Hiding the face group hides all four face buttons. Freeing pointerId stops a hidden
        // control from staying held.
        for (Control c : controls) if (FACE_GROUP.equals(selected) ? c.inFaceGroup : c.key.equals(selected)) { c.hidden = true; c.pointerId = -1; edit.putBoolean(c.key + "_h", true); }
        edit.apply(); select(null);
    }

    void resetSelected() {
        if (selected == null) return;
        SharedPreferences.Editor edit = positions.edit();
        // Removes only position, scale and angle; the hidden flag is kept. For the face group the
        // keys start with "face".
        for (String key : FACE_GROUP.equals(selected) ? new String[]{FACE_GROUP} : new String[]{selected}) edit.remove(key + "_x").remove(key + "_y").remove(key + "_s").remove(key + "_a");
        // A full relayout reapplies defaults for the removed keys while the other controls keep
        // their saved values.
        edit.apply(); String key = selected; layoutControls(getWidth(), getHeight()); selected = key; notifyEdit(); invalidate();
    }

    /**
     * Clears hidden flags too, so every control returns to its layout default.
     */
    void resetAll() { positions.edit().clear().apply(); selected = null; layoutControls(getWidth(), getHeight()); notifyEdit(); invalidate(); }
    /**
     * Hidden face buttons appear as one group entry, at most once, since they are shown again
     * together.
     */
    List<String[]> hiddenControls() { List<String[]> list = new ArrayList<>(); boolean grouped = false; for (Control c : controls) if (c.hidden) { if (c.inFaceGroup) { if (!grouped) { list.add(new String[]{FACE_GROUP, getResources().getString(R.string.touch_face_buttons)}); grouped = true; } } else list.add(new String[]{c.key, c.name}); } return list; }
    void showControl(String key) { SharedPreferences.Editor edit = positions.edit(); for (Control c : controls) if (FACE_GROUP.equals(key) ? c.inFaceGroup : c.key.equals(key)) { c.hidden = false; edit.putBoolean(c.key + "_h", false); } edit.apply(); select(key); }
    private Control find(String key) { if (key == null) return null; for (Control c : controls) if (c.key.equals(key)) return c; return null; }
    private void select(String key) { selected = key; notifyEdit(); invalidate(); }
    private void notifyEdit() { if (editListener != null) editListener.onSelectionChanged(); }
    private void saveSelected() {
        if (selected == null || positions == null) return; SharedPreferences.Editor edit = positions.edit();
        // Saved as fractions of the usable area, the inverse of applySaved, so the arrangement
        // survives size changes.
        if (FACE_GROUP.equals(selected)) edit.putFloat("face_x",(faceCx-leftInset)/usableWidth()).putFloat("face_y",(faceCy-topInset)/usableHeight()).putFloat("face_s",faceScale).putFloat("face_a",faceAngle);
        else { Control c = find(selected); if (c == null) return; edit.putFloat(c.key + "_x",(c.cx-leftInset)/usableWidth()).putFloat(c.key + "_y",(c.cy-topInset)/usableHeight()).putFloat(c.key + "_s",c.scale).putFloat(c.key + "_a",c.angle); }
        edit.apply(); notifyEdit();
    }

    private void endGesture() { dragging = twisting = false; }
    private float span(MotionEvent e) { return (float)Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0)); }
    private float twist(MotionEvent e) { return (float)Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0))); }
    private boolean editTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            // Stores the finger's offset from the selected centre, so dragging does not jump the
            // control under the finger.
            case MotionEvent.ACTION_DOWN -> { float x = e.getX(), y = e.getY(); Control c = hit(x, y); if (c == null) select(null); else { select(c.inFaceGroup ? FACE_GROUP : c.key); float[] a = selectedCentre(); dragX = x - a[0]; dragY = y - a[1]; dragging = true; } }
            // A second finger changes the drag into pinch and twist. Baselines are taken now, and
            // startSpan is at least 1 so later scaling never divides by zero.
            case MotionEvent.ACTION_POINTER_DOWN -> { if (selected != null && e.getPointerCount() == 2) { dragging = false; twisting = true; startSpan = Math.max(1, span(e)); startTwist = twist(e); startScale = selectedScale(); startAngle = selectedAngle(); } }
            // setSelectedAngle runs after the scale is set because it calls placeFaceGroup for the
            // group, which applies both. The group centre is kept inside the insets, while single
            // controls use clamp.
            case MotionEvent.ACTION_MOVE -> { if (twisting && e.getPointerCount() >= 2) { float scale = Math.max(.5f, Math.min(2f, startScale * span(e) / startSpan)); if (FACE_GROUP.equals(selected)) faceScale = scale; else { Control c = find(selected); if (c != null) c.scale = scale; } setSelectedAngle(startAngle + twist(e) - startTwist); notifyEdit(); } else if (dragging) { float x = e.getX() - dragX, y = e.getY() - dragY; if (FACE_GROUP.equals(selected)) { faceCx = Math.max(leftInset, Math.min(x, getWidth() - rightInset)); faceCy = Math.max(topInset, Math.min(y, getHeight() - bottomInset)); placeFaceGroup(); } else { Control c = find(selected); if (c != null) { c.cx = x; c.cy = y; clamp(c); } } invalidate(); } }
            case MotionEvent.ACTION_POINTER_UP -> { if (twisting) { twisting = false; saveSelected(); } }
            // Saving happens on lift rather than on every move, so each drag writes preferences
            // once.
            case MotionEvent.ACTION_UP -> { if (dragging || twisting) { endGesture(); saveSelected(); performClick(); } }
            case MotionEvent.ACTION_CANCEL -> endGesture();
        }
        invalidate(); return true;
    }

    private void drawSelection(Canvas canvas) {
        if (selected == null) return; float cx, cy, angle, hw, hh;
        // For the face group the box is built from visible buttons' scaled offsets and made
        // symmetric about the group centre, so it turns with faceAngle. If all four are hidden,
        // nothing is drawn.
        if (FACE_GROUP.equals(selected)) { float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE; for (Control c : controls) if (c.inFaceGroup && !c.hidden) { float r = c.halfW(); minX = Math.min(minX, c.offX*faceScale-r); maxX = Math.max(maxX, c.offX*faceScale+r); minY = Math.min(minY, c.offY*faceScale-r); maxY = Math.max(maxY, c.offY*faceScale+r); } if (minX > maxX) return; cx = faceCx; cy = faceCy; angle = faceAngle; hw = Math.max(Math.abs(minX), Math.abs(maxX)); hh = Math.max(Math.abs(minY), Math.abs(maxY)); }
        else { Control c = find(selected); if (c == null || c.hidden) return; cx = c.cx; cy = c.cy; angle = c.angle; hw = c.halfW() + (c.round() ? 0 : c.halfH() * SKEW); hh = c.halfH(); }
        // The box is drawn in the control's rotated frame, padded by 10 dp, with corner handles
        // and a round handle above the top edge.
        float pad = 10*dp; canvas.save(); canvas.rotate(angle, cx, cy); RectF box = new RectF(cx-hw-pad, cy-hh-pad, cx+hw+pad, cy+hh+pad);
        stroke.setStrokeWidth(2*dp); stroke.setColor(CYAN); stroke.setPathEffect(new DashPathEffect(new float[]{7*dp,5*dp},0)); canvas.drawRoundRect(box,8*dp,8*dp,stroke); stroke.setPathEffect(null); float handle=6*dp; fill.setColor(Color.WHITE); stroke.setStrokeWidth(2.5f*dp); for (float[] v : new float[][]{{box.left,box.top},{box.right,box.top},{box.left,box.bottom},{box.right,box.bottom}}) { canvas.drawRect(v[0]-handle,v[1]-handle,v[0]+handle,v[1]+handle,fill); canvas.drawRect(v[0]-handle,v[1]-handle,v[0]+handle,v[1]+handle,stroke); } canvas.drawLine(cx,box.top,cx,box.top-22*dp,stroke); fill.setColor(ORANGE); canvas.drawCircle(cx,box.top-30*dp,9*dp,fill); stroke.setColor(Color.WHITE); canvas.drawCircle(cx,box.top-30*dp,9*dp,stroke); canvas.restore();
    }

}
