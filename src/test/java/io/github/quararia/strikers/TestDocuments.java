/*
 * A content provider stands in for the system document picker in tests. put registers the
 * provider, writes the bytes to a file named after the document in the cache folder "documents",
 * and returns a content URI whose last segment is that name. query and openFile both use that last
 * segment to find the file again, so a second put under the same name replaces the earlier bytes.
 * The provider only reads; its write methods change nothing.
 */
package io.github.quararia.strikers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The system picker's side in tests: serves files of one folder under their display names. */
public class TestDocuments extends ContentProvider {
  /**
   * The authority must be the same one used in put to build document URIs, or the resolver will
   * not reach this provider.
   */
  private static final String AUTHORITY = "io.github.quararia.strikers.test.documents";

  /** Stores a document and returns its content URI, as the picker hands it back. */
  static Uri put(String name, byte[] data) throws IOException {
    // Registers the provider on every call, so any test can call put without a separate setup
    // step.
    Robolectric.setupContentProvider(TestDocuments.class, AUTHORITY);
    try (FileOutputStream output = new FileOutputStream(file(name))) {
      output.write(data);
    }
    return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
  }

  private static File file(String name) {
    // Creates the folder on demand, since put can run before anything else has made it.
    File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "documents");
    folder.mkdirs();
    return new File(folder, name);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    // Returns a single row with only the display name, which is what code that looks up a
    // document's name reads.
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
    cursor.addRow(new Object[] {uri.getLastPathSegment()});
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Opens read-only whatever mode is asked for, and fails with FileNotFoundException when no
    // file has that name.
    return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    // One fixed MIME type for every document.
    return "application/octet-stream";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Inserts create nothing; null tells the caller no row was made.
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // Reports zero rows changed.
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
