package io.github.quararia.strikers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/** The game folder: strikers.ini, the game's logs, local game data and texture packs. */
final class StrikersHome
{
    private static final String TAG = "strikers";
    private static final String[] DISC_EXTENSIONS = {".iso", ".gcm", ".ciso", ".gcz"};

    private StrikersHome()
    {
    }

    /** The app's external files folder, or the internal one when there is none. */
    static File homeDir(Context context)
    {
        File home = context.getExternalFilesDir(null);
        if (home == null)
        {
            home = context.getFilesDir();
        }
        home.mkdirs();
        return home;
    }

    /**
     * A disc image that the user put in the game folder, chosen by file name. With several, the
     * first by name wins, so the choice is the same every time.
     */
    static File findLocalGameData(Context context)
    {
        File[] images = homeDir(context).listFiles(file -> file.isFile() && isDiscImage(file.getName()));
        if (images == null || images.length == 0)
        {
            return null;
        }
        Arrays.sort(images);
        return images[0];
    }

    private static boolean isDiscImage(String name)
    {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : DISC_EXTENSIONS)
        {
            if (lower.endsWith(extension))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes strikers.ini when home has none. Every setting's default lives in the code that reads
     * it, so the file starts as a header alone. An existing file is never touched.
     */
    static void writeDefaultConfig(File home)
    {
        File config = new File(home, "strikers.ini");
        if (config.exists())
        {
            return;
        }
        try (OutputStream output = new FileOutputStream(config))
        {
            output.write(("# Strikers settings.\n"
                    + "# Keys may carry a strikers_ prefix; lines starting with # or ; are ignored.\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            Log.w(TAG, "Could not write " + config, e);
        }
    }
}
