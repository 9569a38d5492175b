/*
 * Keeps key = value settings in strikers.ini inside the home directory from StrikersHome.
 * readSettings parses the file into a map of canonical keys. The write methods build a map of keys
 * to new values and hand it to rewrite, which edits matching lines in place, leaves unrelated
 * lines alone and appends keys it did not find. Both directions use keyOnLine, so keys match
 * case-insensitively and with or without a strikers_ prefix. A null value in a write map comments
 * that key out instead of setting it.
 */
package io.github.quararia.strikers;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Reads and writes strikers.ini without rewriting the rest of the file. */
final class GameConfig
{
    private static final String TAG = "strikers";

    private GameConfig()
    {
    }

    static String readSetting(Context context, String key, String defaultValue)
    {
        // The default is returned only when no uncommented line has the key; a key present with an
        // empty value yields the empty string.
        return readSettings(context).getOrDefault(key, defaultValue);
    }

    static Map<String, String> readSettings(Context context)
    {
        Map<String, String> settings = new LinkedHashMap<>();
        AtomicFile file = new AtomicFile(configFile(context));
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(file.openRead(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                String trimmed = line.trim();
                // Commented lines are skipped here, so a disabled line such as "#fps_limit = 30"
                // is not read even though keyOnLine would accept it.
                if (trimmed.startsWith("#") || trimmed.startsWith(";"))
                {
                    continue;
                }
                String key = keyOnLine(trimmed);
                if (key == null)
                {
                    continue;
                }
                // The value is everything after the first '=', so "title = a=b" yields "a=b".
                String value = trimmed.substring(trimmed.indexOf('=') + 1).trim();
                // One matching pair of surrounding quotes is removed, so "720p" in double quotes
                // becomes 720p; a lone quote or mismatched quotes stay as written.
                if (value.length() >= 2
                        && ((value.startsWith("\"") && value.endsWith("\"")) ||
                            (value.startsWith("'") && value.endsWith("'"))))
                {
                    value = value.substring(1, value.length() - 1);
                }
                // If a key appears on several uncommented lines, the earliest one wins.
                settings.putIfAbsent(key, value);
            }
        }
        catch (FileNotFoundException missingConfig)
        {
        }
        catch (IOException e)
        {
            // Other read errors are logged, and whatever was parsed before the failure is
            // returned; a missing file gives an empty map with no log entry.
            Log.w(TAG, "Could not read game settings", e);
        }
        return settings;
    }

    static boolean writeSetting(Context context, String key, String value)
    {
        // rewrite matches keys against keyOnLine's output, so only a lower-case key without the
        // strikers_ prefix finds an existing line; any other spelling is appended as a new line.
        return rewrite(configFile(context), Collections.singletonMap(key, value));
    }

    private static File configFile(Context context)
    {
        return new File(StrikersHome.homeDir(context), "strikers.ini");
    }

    static boolean writePerformancePreset(Context context, String resScale, String fpsLimit)
    {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("res_scale", resScale);
        values.put("fps_limit", fpsLimit);
        // The preset always sets msaa to 1 alongside the caller's scale and frame limit.
        values.put("msaa", "1");
        return rewrite(configFile(context), values);
    }

    static boolean writeTexturePack(Context context, String pack)
    {
        Map<String, String> values = new LinkedHashMap<>();
        // ":off:" is a marker rather than a pack name: it writes textures = 0 and comments out
        // texture_pack.
        boolean off = ":off:".equals(pack);
        // For any other input, textures is commented out rather than set.
        values.put("textures", off ? "0" : null);
        // An empty pack comments out both keys; a named pack is written in double quotes, which
        // readSettings strips again, e.g. pack hd gives texture_pack = "hd".
        values.put("texture_pack", off || pack.isEmpty() ? null : "\"" + pack + "\"");
        return rewrite(configFile(context), values);
    }

    /**
     * Static and synchronized, so rewrites through this class in one process run one at a time and
     * their read-modify-write steps do not interleave; readSettings does not take this lock.
     */
    private static synchronized boolean rewrite(File file, Map<String, String> values)
    {
        AtomicFile atomicFile = new AtomicFile(file);
        List<String> lines = new ArrayList<>();
        if (file.exists())
        {
            try (BufferedReader reader =
                         new BufferedReader(new InputStreamReader(atomicFile.openRead(), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    lines.add(line);
                }
            }
            catch (IOException e)
            {
                Log.w(TAG, "Could not read " + file, e);
                // A failed read returns before anything is written, so the existing file is not
                // replaced by a partial copy.
                return false;
            }
        }

        Map<String, Boolean> written = new LinkedHashMap<>();
        for (String key : values.keySet())
        {
            written.put(key, false);
        }
        // Example: with "#res_scale = 1" followed by "res_scale = 2", writing 3 turns the first
        // line into "res_scale = 3" and the second into "#res_scale = 2".
        for (int index = 0; index < lines.size(); ++index)
        {
            String line = lines.get(index);
            String trimmed = line.trim();
            // keyOnLine also sees commented lines, so a disabled key is reactivated where it
            // stands rather than duplicated at the end.
            String key = keyOnLine(line);
            if (key == null || !values.containsKey(key))
            {
                continue;
            }
            // Any later line for a key already written is commented out, so one active line
            // remains; lines that are already commented are left alone.
            if (Boolean.TRUE.equals(written.get(key)))
            {
                if (!trimmed.startsWith("#") && !trimmed.startsWith(";"))
                {
                    lines.set(index, "#" + line);
                }
                continue;
            }
            String value = values.get(key);
            // The new line uses the canonical key, so "Strikers_FPS_Limit=30" becomes "fps_limit =
            // 60"; a null value turns it into "#fps_limit =", dropping the old value.
            lines.set(index, value == null ? "#" + key + " =" : key + " = " + value);
            written.put(key, true);
        }

        List<String> newLines = new ArrayList<>();
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            if (Boolean.TRUE.equals(written.get(entry.getKey())))
            {
                continue;
            }
            // Keys found nowhere are appended in the values map's order; a null value still
            // produces a commented placeholder line.
            newLines.add(entry.getValue() == null ? "#" + entry.getKey() + " ="
                    : entry.getKey() + " = " + entry.getValue());
        }
        if (!newLines.isEmpty())
        {
            // The blank line and header are added only when something is appended, so repeat
            // writes of existing keys do not grow the file.
            lines.add("");
            lines.add("# Written by Android settings.");
            lines.addAll(newLines);
        }

        FileOutputStream output = null;
        try
        {
            // AtomicFile commits the new contents only in finishWrite; failWrite discards a
            // partial write, so readers keep the previous contents.
            output = atomicFile.startWrite();
            OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
            for (String line : lines)
            {
                writer.write(line);
                // Every line, the last included, ends with \n, whatever line endings the file had
                // before.
                writer.write("\n");
            }
            writer.flush();
            atomicFile.finishWrite(output);
            return true;
        }
        catch (IOException e)
        {
            if (output != null)
            {
                // output is null when startWrite itself threw, and then there is nothing to
                // discard.
                atomicFile.failWrite(output);
            }
            Log.w(TAG, "Could not write " + file, e);
            return false;
        }
    }

    /**
     * Return the canonical key represented by one line. A key may be commented
     * with {@code #} or {@code ;}, and a {@code strikers_} prefix is dropped.
     */
    private static String keyOnLine(String line)
    {
        String trimmed = line.trim();
        // Any run of leading # and ; markers is removed, so "#;# msaa=1" still yields msaa.
        while (trimmed.startsWith("#") || trimmed.startsWith(";"))
        {
            trimmed = trimmed.substring(1).trim();
        }
        int equals = trimmed.indexOf('=');
        // Rejects lines with no '=' and lines that start with '=', which have no key.
        if (equals <= 0)
        {
            return null;
        }
        String key = trimmed.substring(0, equals).trim();
        if (key.isEmpty())
        {
            return null;
        }
        for (int index = 0; index < key.length(); ++index)
        {
            char character = key.charAt(index);
            // Only letters, digits and underscores are allowed, so prose such as "# set this = 1"
            // is not taken for a key.
            if (!Character.isLetterOrDigit(character) && character != '_')
            {
                return null;
            }
        }
        key = key.toLowerCase(Locale.ROOT);
        // Lower-casing happens before the prefix check, so STRIKERS_MSAA also becomes msaa.
        return key.startsWith("strikers_") ? key.substring("strikers_".length()) : key;
    }
}
