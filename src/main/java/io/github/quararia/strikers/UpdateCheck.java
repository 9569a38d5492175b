/*
 * Checks GitHub for a newer release, at most once a day and only when the "update_check"
 * preference is on and the installed version name fits the release pattern. maybeCheck records the
 * attempt time, then fetches the latest-release JSON on a background thread. If its tag parses
 * higher than the installed version and differs from the skipped version, offer shows a dialog on
 * the UI thread. Versions compare as four integers in order, and responses are limited to 256 KiB.
 */
package io.github.quararia.strikers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Opt-in, at most daily check for a newer GitHub release. */
final class UpdateCheck
{
    private static final String TAG = "strikers";
    private static final long INTERVAL_MS = 24L * 60 * 60 * 1000;
    private static final String PREFS = "update-check";
    private static final String CHECKED_AT = "checked_at";
    private static final String SKIPPED = "skipped";
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    /**
     * Matches "1.2.3-android.4" with or without an "android-v" prefix; both parse to {1, 2, 3, 4}.
     */
    private static final Pattern VERSION = Pattern.compile(
        "^(?:android-v)?(\\d+)\\.(\\d+)\\.(\\d+)-android\\.(\\d+)$");
    private static final String LATEST =
        "https://api.github.com/repos/example-dev/strikers-droid/releases/latest";

    private UpdateCheck()
    {
    }

    static void maybeCheck(Activity activity)
    {
        if (!new GamePreferences(activity).getBoolean("update_check"))
            return;
        String installed = installedVersion(activity);
        if (parse(installed) == null)
            return;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long checkedAt = prefs.getLong(CHECKED_AT, 0L);
        // If the stored time is in the future, for example after the clock was set back, the check
        // runs rather than waiting.
        if (now >= checkedAt && now - checkedAt < INTERVAL_MS)
            return;
        // The timestamp is saved before the request, so a failed fetch still waits a full interval
        // before retrying.
        prefs.edit().putLong(CHECKED_AT, now).apply();
        new Thread(() -> {
            try
            {
                JSONObject release = new JSONObject(
                    fetch(System.getProperty("strikers.update_url", LATEST)));
                // A missing tag becomes "", which fails to parse, so isNewer returns false and
                // nothing is offered.
                String tag = release.optString("tag_name", "");
                String page = release.optString("html_url", "");
                if (!isNewer(tag, installed) || page.isEmpty())
                    return;
                // Removes the prefix so the stored skip value matches the version shown in the
                // dialog. For example, "android-v1.3.0-android.1" becomes "1.3.0-android.1".
                String version = tag.replaceFirst("^android-v", "");
                if (version.equals(prefs.getString(SKIPPED, null)))
                    return;
                activity.runOnUiThread(() -> offer(activity, prefs, installed, version, page));
            }
            catch (Exception e)
            {
                Log.i(TAG, "Update check failed: " + e);
            }
        }, "update-check").start();
    }

    private static void offer(Activity activity, SharedPreferences prefs,
                              String installed, String version, String page)
    {
        // The activity may have finished while the request was running, and a dialog must not be
        // shown on it then.
        if (activity.isFinishing() || activity.isDestroyed())
            return;
        new AlertDialog.Builder(activity)
            .setTitle(R.string.update_available)
            .setMessage(activity.getString(R.string.update_message, version, installed))
            .setPositiveButton(R.string.update_download, (dialog, which) -> {
                try
                {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
                }
                catch (ActivityNotFoundException e)
                {
                    Log.w(TAG, "No browser for " + page);
                }
            })
            .setNeutralButton(R.string.update_skip,
                (dialog, which) -> prefs.edit().putString(SKIPPED, version).apply())
            .setNegativeButton(R.string.update_later, null)
            .show();
    }

    private static String installedVersion(Context context)
    {
        try
        {
            String name = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
            // A missing version name becomes "", which never matches, so maybeCheck stops early.
            return name == null ? "" : name;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static int[] parse(String version)
    {
        Matcher match = VERSION.matcher(version);
        if (!match.matches())
            return null;
        int[] values = new int[4];
        for (int index = 0; index < 4; index++)
        {
            try
            {
                values[index] = Integer.parseInt(match.group(index + 1));
            }
            catch (NumberFormatException e)
            {
                // Digit runs too large for an int, such as 99999999999, make the whole version
                // invalid.
                return null;
            }
        }
        return values;
    }

    static boolean isNewer(String candidate, String installed)
    {
        int[] remote = parse(candidate);
        int[] local = parse(installed);
        if (remote == null || local == null)
            return false;
        // Compares fields from most to least significant: "1.2.10-android.1" is newer than
        // "1.2.9-android.5" because 10 > 9. Equal versions return false.
        for (int index = 0; index < 4; index++)
        {
            if (remote[index] != local[index])
                return remote[index] > local[index];
        }
        return false;
    }

    private static String fetch(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        try
        {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("User-Agent", "strikers-droid");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1)
                {
                    // The size check runs before writing, so the buffer never grows past
                    // MAX_RESPONSE_BYTES.
                    if (out.size() + read > MAX_RESPONSE_BYTES)
                        throw new IOException("Response too large");
                    out.write(chunk, 0, read);
                }
                return out.toString("UTF-8");
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
