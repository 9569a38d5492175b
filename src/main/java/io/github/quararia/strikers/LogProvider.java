/*
 * Exposes the main log file and the newest crash log from the home directory as read-only content
 * URIs, and builds a share Intent carrying them. uriFor builds URIs whose single path segment is
 * the file name. resolve accepts only such URIs naming one of those files inside the home
 * directory, and openFile and query go through it before touching the disk. Insert, delete and
 * update all throw.
 */
package io.github.quararia.strikers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/** Serves read-only access to the log files in the home directory. */
public final class LogProvider extends ContentProvider
{
    private static final String LOG = "strikers-log.txt";

    /**
     * Every URI that uriFor builds carries this authority.
     */
    static String authority(Context context)
    {
        return context.getPackageName() + ".logs";
    }

    static Intent shareIntent(Context context)
    {
        ArrayList<Uri> uris = new ArrayList<>();
        File home = StrikersHome.homeDir(context);
        File log = new File(home, LOG);
        // The main log is included only when it exists as a regular file; at most one crash log,
        // the newest, is added after it.
        if (log.isFile())
        {
            uris.add(uriFor(context, log));
        }
        File crash = newestCrashLog(home);
        if (crash != null)
        {
            uris.add(uriFor(context, crash));
        }
        if (uris.isEmpty())
        {
            // A null result means there is nothing to share, so callers must check for it.
            return null;
        }
        // One file uses ACTION_SEND with a single stream extra; two use ACTION_SEND_MULTIPLE with
        // a list, the form each action expects.
        Intent intent = new Intent(uris.size() == 1
                ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Strikers logs")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uris.size() == 1)
        {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        else
        {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        return intent;
    }

    private static Uri uriFor(Context context, File file)
    {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context)).appendPath(file.getName()).build();
    }

    private static File newestCrashLog(File home)
    {
        File[] crashes = home.listFiles((directory, name) -> isCrashLog(name));
        // listFiles returns null when the directory cannot be listed, for example when it does not
        // exist.
        if (crashes == null)
        {
            return null;
        }
        File newest = null;
        for (File crash : crashes)
        {
            // The largest lastModified wins; on a tie the file listed first is kept, and the
            // listing order is not defined.
            if (crash.isFile() && (newest == null || crash.lastModified() > newest.lastModified()))
            {
                newest = crash;
            }
        }
        return newest;
    }

    private static boolean isCrashLog(String name)
    {
        // Names must look like strikers-crash-log*.txt, and the slash check rules out any name
        // containing a separator.
        return name.startsWith("strikers-crash-log") && name.endsWith(".txt") &&
                name.indexOf('/') < 0;
    }

    private File resolve(Uri uri) throws FileNotFoundException
    {
        String name = uri.getLastPathSegment();
        // Refuses URIs with more or fewer than one path segment and any name other than the main
        // log or a crash log, so only those files directly in the home directory can be reached.
        if (name == null || uri.getPathSegments().size() != 1 ||
                (!name.equals(LOG) && !isCrashLog(name)))
        {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File file = new File(StrikersHome.homeDir(getContext()), name);
        // A name can pass the pattern and still not exist, for example a crash log deleted after
        // sharing; that is also reported as not found.
        if (!file.isFile())
        {
            throw new FileNotFoundException(name);
        }
        return file;
    }

    @Override
    public boolean onCreate()
    {
        // Nothing to set up, because files are looked up on each request.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Logs are only served for reading.
        if (!"r".equals(mode))
        {
            throw new SecurityException("Logs are read-only");
        }
        // resolve runs before anything is opened, so a URI that names no allowed file throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        File file;
        try
        {
            file = resolve(uri);
        }
        catch (FileNotFoundException notFound)
        {
            // A URI that cannot be resolved gives a null cursor instead of an exception.
            return null;
        }
        if (projection == null)
        {
            // With no projection given, the row reports the display name and size.
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int column = 0; column < projection.length; ++column)
        {
            // Requested columns other than name and size stay null in the single row.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[column]))
            {
                row[column] = file.getName();
            }
            else if (OpenableColumns.SIZE.equals(projection[column]))
            {
                row[column] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        // Every file served is plain text, so the type does not depend on the URI.
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
