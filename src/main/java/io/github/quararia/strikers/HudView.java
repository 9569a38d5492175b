/*
 * Draws a rounded, translucent panel with six columns (frame rate, frame time, CPU time, GPU load,
 * memory use and temperature) plus the SoC name in a corner. While the view is visible, a Runnable
 * on the main looper samples FrameMetrics every 250 ms and the system counters on every fourth
 * run. It stores each reading as ready-formatted text and invalidates, and onDraw only paints that
 * text. Visibility changes and detaching remove the Runnable, so sampling stops once the view is
 * hidden. labels, units, colors and valueAt share one column order and must change together.
 */
package io.github.quararia.strikers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;

import java.io.RandomAccessFile;

/** Compact panel of performance counters. */
public class HudView extends View
{
    private static final int GREEN = 0xff3ddc84;
    private static final int CYAN = 0xff3fc7e8;
    private static final int YELLOW = 0xfff2c037;
    private static final int ORANGE = 0xffff8a3d;
    private static final int MUTED = 0xff9aa3ad;

    private final String[] labels;
    /**
     * CPU is shown in milliseconds like frame time, GPU and RAM as percentages; an empty unit
     * draws nothing under the value.
     */
    private final String[] units = {"", "MS", "MS", "%", "%", "\u00b0C"};
    private final int[] colors = {GREEN, CYAN, CYAN, YELLOW, YELLOW, ORANGE};
    private final String soc;
    /**
     * Top inset from the last onApplyWindowInsets, read through topInset(); the panel's own
     * drawing does not use it.
     */
    private int topInset;
    private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Each counter holds display text; "--" means there is no reading yet or the source was
     * unavailable.
     */
    private String fps = "--";
    private String frameTime = "--";
    private String cpu = "--";
    private String ram = "--";
    private String temp = "--";
    private String gpu = "--";
    /**
     * Reused buffer filled by FrameMetrics.read on each sample and indexed by its FRAME_US,
     * FPS_TIMES_100 and BUSY_US constants.
     */
    private final long[] metrics = new long[FrameMetrics.METRIC_COUNT];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sample = new Runnable()
    {
        private int tick;

        @Override
        public void run()
        {
            readFrameMetrics();
            // Ticks 0, 4, 8 and so on also refresh the system counters, so those sysfs files and
            // the activity service are read about once a second.
            if (tick++ % 4 == 0)
            {
                readSystemMetrics();
            }
            invalidate();
            // Reposting itself keeps the loop going until removeCallbacks is called.
            handler.postDelayed(this, 250);
        }
    };

    public HudView(Context context)
    {
        super(context);
        labels = new String[]{"FPS", context.getString(R.string.hud_frame),
                "CPU", "GPU", "RAM", "TEMP"};
        labelPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setColor(Color.WHITE);
        unitPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setColor(MUTED);
        // On API 31 and later the reported SoC model is preferred unless it is missing or
        // "unknown"; otherwise the hardware name is shown.
        soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                Build.SOC_MODEL != null && !"unknown".equals(Build.SOC_MODEL) ?
                Build.SOC_MODEL : Build.HARDWARE;
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible)
    {
        super.onVisibilityAggregated(isVisible);
        // Removing first prevents a second loop when visibility is reported as true twice; posting
        // starts the first sample on the next main-loop pass.
        handler.removeCallbacks(sample);
        if (isVisible)
        {
            handler.post(sample);
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // On API 30 and later this covers both system bars and a display cutout; older
            // releases only report the system window top.
            topInset = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()).top;
        }
        else
        {
            topInset = insets.getSystemWindowInsetTop();
        }
        requestLayout();
        return insets;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        handler.removeCallbacks(sample);
        super.onDetachedFromWindow();
    }

    private void readFrameMetrics()
    {
        // When no frame data is available, the three frame-based counters reset to "--", while
        // GPU, RAM and temperature keep their last values.
        if (!FrameMetrics.read(metrics))
        {
            fps = frameTime = cpu = "--";
            return;
        }
        long frameMicros = metrics[FrameMetrics.FRAME_US];
        float fpsValue = metrics[FrameMetrics.FPS_TIMES_100] / 100f;
        // FPS_TIMES_100 is fixed point: 5994 gives 59.94, shown as 59.9, and values from 100
        // upward drop the decimal, so 12000 shows as 120.
        fps = fpsValue >= 100 ? String.format("%.0f", fpsValue) : String.format("%.1f", fpsValue);
        // Microseconds become milliseconds, e.g. 16667 shows as 16.7; zero or less shows "--".
        frameTime = frameMicros > 0 ? String.format("%.1f", frameMicros / 1000f) : "--";
        // BUSY_US is converted the same way with two decimals, e.g. 4250 shows as 4.25.
        cpu = String.format("%.2f", metrics[FrameMetrics.BUSY_US] / 1000f);
    }

    private void readSystemMetrics()
    {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null)
        {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memory);
            if (memory.totalMem > 0)
            {
                // Percent of memory in use: 8 GiB total with 2 GiB available gives 75. If the
                // service is missing or totalMem is 0, the previous value stays.
                ram = Long.toString(Math.round((memory.totalMem - memory.availMem) * 100f
                        / memory.totalMem));
            }
        }

        // Scan the first thermal zones for a CPU or SoC sensor.
        temp = readTemperature();

        // KGSL exposes busy and total counters; usage is their ratio.
        gpu = readGpuUsage();
    }

    private String readTemperature()
    {
        // Zones 0 to 15 are tried in order, missing ones are skipped, and the first zone with a
        // matching type and a plausible reading wins.
        for (int index = 0; index < 16; ++index)
        {
            String type = readFirstLine("/sys/class/thermal/thermal_zone" + index + "/type");
            if (type == null)
            {
                continue;
            }
            type = type.toLowerCase();
            if (!type.contains("cpu") && !type.contains("soc") &&
                    !type.contains("tsens") && !type.contains("ap"))
            {
                continue;
            }

            String raw = readFirstLine("/sys/class/thermal/thermal_zone" + index + "/temp");
            if (raw == null)
            {
                continue;
            }
            try
            {
                float value = Float.parseFloat(raw.trim());
                // Readings above 1000 are taken as millidegrees, so 45000 becomes 45.
                if (value > 1000f)
                {
                    value /= 1000f;
                }
                // Only values strictly between 10 and 150 are accepted; anything else, including
                // an unparsable file, moves on to the next zone.
                if (value > 10f && value < 150f)
                {
                    return String.format("%.0f", value);
                }
            }
            catch (NumberFormatException invalidFile)
            {
            }
        }
        return "--";
    }

    private String readGpuUsage()
    {
        String line = readFirstLine("/sys/class/kgsl/kgsl-3d0/gpubusy");
        if (line == null)
        {
            return "--";
        }
        // The file holds busy and total counts separated by whitespace, e.g. "250 1000" gives 25.
        String[] values = line.trim().split("\\s+");
        if (values.length < 2)
        {
            return "--";
        }
        try
        {
            long busy = Long.parseLong(values[0]);
            long total = Long.parseLong(values[1]);
            // A total of zero or less shows "--" instead of dividing.
            if (total <= 0)
            {
                return "--";
            }
            return Long.toString(Math.round(busy * 100f / total));
        }
        catch (NumberFormatException invalidFile)
        {
            return "--";
        }
    }

    private static String readFirstLine(String path)
    {
        // Any failure, such as a missing file or denied permission, yields null, and readLine also
        // returns null for an empty file.
        try (RandomAccessFile file = new RandomAccessFile(path, "r"))
        {
            return file.readLine();
        }
        catch (Exception unavailable)
        {
            return null;
        }
    }

    private String valueAt(int index)
    {
        // Must follow the order of labels: 0 FPS, 1 frame, 2 CPU, 3 GPU, 4 RAM; index 5 and
        // anything higher fall through to temperature.
        switch (index)
        {
            case 0:
                return fps;
            case 1:
                return frameTime;
            case 2:
                return cpu;
            case 3:
                return gpu;
            case 4:
                return ram;
            default:
                return temp;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        float density = getResources().getDisplayMetrics().density;
        // The measure specs are ignored: 76 dp per column plus 24 dp of padding, so six columns at
        // density 2 give 960 by 176 pixels.
        int width = Math.round(labels.length * 76 * density + density * 24);
        setMeasuredDimension(width, Math.round(density * 88));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth();
        float height = getHeight();
        float left = density * 12;
        bounds.set(0, 0, width, height);
        float radius = density * 17;
        // Black fill at alpha 0xd9 (about 85 percent); the same rectangle is then stroked with a
        // faint white border at least 1 pixel wide.
        panelPaint.setColor(0xd9000000);
        canvas.drawRoundRect(bounds, radius, radius, panelPaint);
        panelPaint.setStyle(Paint.Style.STROKE);
        panelPaint.setStrokeWidth(Math.max(1f, density));
        panelPaint.setColor(0x33ffffff);
        canvas.drawRoundRect(bounds, radius, radius, panelPaint);
        // Style goes back to FILL because the separators below and the next frame reuse this
        // paint.
        panelPaint.setStyle(Paint.Style.FILL);

        labelPaint.setTextSize(density * 12);
        valuePaint.setTextSize(density * 29);
        unitPaint.setTextSize(density * 10);
        // Columns share the width minus 12 dp of padding on each side; at the measured width each
        // column is 76 dp.
        float groupWidth = (width - density * 24) / labels.length;
        float top = density * 24;
        for (int index = 0; index < labels.length; ++index)
        {
            float centerX = left + (index + 0.5f) * groupWidth;
            if (index > 0)
            {
                panelPaint.setColor(0x26ffffff);
                // A separator sits on the left edge of every column but the first, 1 dp wide and
                // inset 16 dp at top and bottom.
                float x = index * groupWidth + left;
                canvas.drawRect(x - density * 0.5f, density * 16,
                        x + density * 0.5f, height - density * 16, panelPaint);
            }
            labelPaint.setColor(colors[index]);
            canvas.drawText(labels[index], centerX, top, labelPaint);
            // Baselines at 24, 57 and 75 dp stack title, value and unit within the 88 dp height.
            canvas.drawText(valueAt(index), centerX, density * 57, valuePaint);
            if (!units[index].isEmpty())
            {
                canvas.drawText(units[index], centerX, density * 75, unitPaint);
            }
        }

        // The SoC name is right-aligned to the inner padding along the bottom; the alignment is
        // then restored because unitPaint draws centred units on the next frame.
        unitPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(soc, width - left, height - density * 4, unitPaint);
        unitPaint.setTextAlign(Paint.Align.CENTER);
    }

    int topInset()
    {
        return topInset;
    }
}
