package io.github.quararia.strikers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Installed drivers, each an extracted folder with a <code>meta.json</code> naming its library,
 * imported from a <code>.zip</code>.
 */
final class Drivers {

  static final class Driver {
    final String id; // stable folder key
    final String name; // displayed name
    final String description;
    final String soname; // library file name
    final File directory; // extracted folder

    Driver(String id, String name, String description, String soname, File directory) {
      this.id = id;
      this.name = name;
      this.description = description;
      this.soname = soname;
      this.directory = directory;
    }
  }

  private static final String TAG = "strikers";
  /**
   * 256 MiB (268,435,456 bytes) of decompressed data summed across all entries.
   */
  private static final long MAX_ARCHIVE_BYTES = 256L * 1024L * 1024L;
  private static final int MAX_ENTRIES = 256;

  private Drivers() {}

  static File installedDirectory(Context context) {
    File dir = new File(context.getFilesDir(), "drivers");
    // listFiles() returns null if the folder still does not exist, and list() handles that.
    dir.mkdirs();
    return dir;
  }

  /** Scans the installed-driver folder and returns the valid drivers, sorted by name. */
  static List<Driver> list(Context context) {
    List<Driver> drivers = new ArrayList<>();
    File[] children = installedDirectory(context).listFiles();
    if (children == null) {
      return drivers;
    }
    for (File child : children) {
      if (child.getName().startsWith(".") || !child.isDirectory()) {
        continue; // skip hidden transaction folders and stray files
      }
      Driver driver = readMetadata(child);
      if (driver != null) {
        drivers.add(driver);
      }
    }
    // Sorted by displayed name, ignoring case, not by id.
    Collections.sort(drivers, (a, b) -> a.name.compareToIgnoreCase(b.name));
    return drivers;
  }

  /** Looks one driver up by id (the extracted folder name), or null if absent/invalid. */
  static Driver findById(Context context, String id) {
    if (id == null || id.isEmpty()) {
      return null;
    }
    // Rescans the folder and rereads every meta.json on each call.
    for (Driver driver : list(context)) {
      if (driver.id.equals(id)) {
        return driver;
      }
    }
    return null;
  }

  /**
   * Reads <code>meta.json</code> and confirms the named library is present as a real file. Returns
   * null when the directory isn't a usable driver. A symlinked library is rejected so a driver
   * cannot escape its folder.
   */
  private static Driver readMetadata(File directory) {
    File meta = new File(directory, "meta.json");
    if (!meta.isFile()) {
      return null;
    }
    try {
      JSONObject json = new JSONObject(readText(meta));
      String soname = json.optString("libraryName", "");
      // Must be a bare file name: "lib/x.so" and "../x.so" fail because getName() keeps only the
      // last segment.
      if (soname.isEmpty() || !new File(soname).getName().equals(soname)) {
        Log.w(TAG, "Driver in " + directory + " is missing the library named in meta.json");
        return null;
      }
      if (!Files.isRegularFile(new File(directory, soname).toPath(), LinkOption.NOFOLLOW_LINKS)) {
        Log.w(TAG, "Driver in " + directory + " is missing the library named in meta.json");
        return null;
      }
      return new Driver(
          directory.getName(),
          json.optString("name", directory.getName()),
          json.optString("description", ""),
          soname,
          directory);
    } catch (Exception e) {
      Log.w(TAG, "Could not read meta.json in " + directory, e);
      return null;
    }
  }

  private static String readText(File file) throws IOException {
    try (InputStream input = new FileInputStream(file)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // Caps meta.json at 64 KiB. The check runs before writing, so the buffer never exceeds the
        // cap.
        if (output.size() + read > 64 * 1024) {
          throw new IOException("Driver metadata is too large");
        }
        output.write(buffer, 0, read);
      }
      return output.toString("UTF-8");
    }
  }

  /** Installs a driver ZIP from an arbitrary stream, replacing a driver with the same id. */
  static Driver install(Context context, InputStream archive, String displayName) {
    try {
      return installArchive(installedDirectory(context), archive, displayName);
    } catch (IOException e) {
      Log.w(TAG, "Could not install driver", e);
      return null;
    }
  }

  /**
   * Installs into a clean temporary sibling, validates metadata, then replaces the live driver.
   * The previous directory is restored if the final rename cannot complete, and kept in the
   * temporary folder if restoring it fails.
   */
  static Driver installArchive(File root, InputStream archive, String displayName)
      throws IOException {
    // The id comes from the file name, so a ZIP with the same name replaces the earlier driver.
    // "My Driver.zip" becomes "my-driver".
    String id = slug(displayName);
    // A leading dot would be skipped by list(), and ".." would leave the root.
    if (id.startsWith(".")) {
      throw new IOException("Invalid driver name");
    }
    File destination = new File(root, id);
    Path rootPath = root.toPath();
    boolean preservePrevious = false;
    // The name starts with a dot, so list() ignores the transaction. Being inside root keeps the
    // moves within one directory tree.
    File transaction = Files.createTempDirectory(rootPath, ".install-").toFile();
    File extracted = new File(transaction, "new");
    File previous = new File(transaction, "previous");

    try {
      Files.createDirectory(extracted.toPath());
      extract(archive, extracted);
      Driver installed = readMetadata(extracted);
      if (installed == null) {
        throw new IOException("Missing or invalid driver metadata");
      }

      // Only the swap holds the lock, so remove() on the UI thread never waits for an extraction.
      synchronized (Drivers.class) {
        // The live driver is moved aside first, because Files.move fails when the target exists.
        if (destination.exists()) {
          Files.move(destination.toPath(), previous.toPath());
        }
        // From here, true means the transaction folder holds the only copy of the old driver, so it
        // must not be deleted.
        preservePrevious = previous.exists();
        try {
          Files.move(extracted.toPath(), destination.toPath());
        } catch (IOException error) {
          if (preservePrevious) {
            try {
              Files.move(previous.toPath(), destination.toPath());
              preservePrevious = false;
            } catch (IOException restoreError) {
              error.addSuppressed(restoreError);
              Log.e(TAG, "Previous driver retained at " + previous, restoreError);
            }
          }
          throw error;
        }
        preservePrevious = false;
        return new Driver(
            id, installed.name, installed.description, installed.soname, destination);
      }
    } finally {
      // Runs on success and on every failure, except when the old driver could not be moved back.
      if (!preservePrevious) {
        deleteTree(transaction);
      }
    }
  }

  private static void extract(InputStream input, File directory) throws IOException {
    byte[] buffer = new byte[64 * 1024];
    long total = 0;
    int entries = 0;
    try (ZipInputStream zip = new ZipInputStream(input)) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (++entries > MAX_ENTRIES) {
          throw new IOException("Too many driver ZIP entries");
        }
        // Only the last path segment is kept, flattening folders. "a/../lib.so" becomes "lib.so".
        String name = new File(entry.getName()).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
          throw new IOException("Invalid driver ZIP entry");
        }
        // CREATE_NEW makes a repeated name fail instead of overwriting. Directory entries get no
        // output, but their bytes still count.
        try (OutputStream output =
            entry.isDirectory()
                ? null
                : Files.newOutputStream(
                    new File(directory, name).toPath(),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE)) {
          // The limit counts bytes actually decompressed, not the sizes the entries declare.
          for (int r; (r = zip.read(buffer)) != -1; ) {
            total += r;
            if (total > MAX_ARCHIVE_BYTES) {
              throw new IOException("Driver ZIP is too large");
            }
            if (output != null) {
              output.write(buffer, 0, r);
            }
          }
        }
      }
    }
  }

  /** Imports a SAF-selected driver ZIP. Returns the imported driver, or null if it failed. */
  static Driver importZip(Context context, Uri uri) {
    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
      if (input == null) {
        return null;
      }
      // The provider's display name becomes the id, with "driver" when none is available.
      return install(context, input, Documents.displayName(context, uri, "driver"));
    } catch (Exception e) {
      Log.w(TAG, "Could not import " + uri, e);
      return null;
    }
  }

  /** Removes a driver's extracted folder from the installed-driver directory. */
  static synchronized void remove(Driver driver) {
    deleteTree(driver.directory);
  }

  private static void deleteTree(File file) {
    if (file == null || !file.exists()) {
      return;
    }
    // A symlink is deleted itself without listing it, so deletion never follows it outside the
    // tree.
    File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    file.delete();
  }

  /** Lower-cases a name and keeps only [a-z0-9._-] for a safe folder id. */
  private static String slug(String value) {
    // A null name gives "driver". Runs of other characters become one dash, and edge dashes are
    // trimmed. Dots are kept, so the caller rejects a leading dot.
    String base = (value == null) ? "driver" : value.toLowerCase(Locale.ROOT);
    base = base.replaceAll("\\.zip$", "");
    base = base.replaceAll("[^a-z0-9._-]+", "-").replaceAll("^-+|-+$", "");
    return base.isEmpty() ? "driver" : base;
  }
}
