/*
 * Keeps the single selected disc image as a URI and display name in a private preferences file,
 * taking a persistable read grant for it and handing back the grant of the image it replaces.
 * Before a URI is used, checkImage reads its first 32 bytes and accepts it only if they match one
 * of the supported header layouts. open is shared by checkImage and any later reader, and refuses
 * descriptors that cannot seek.
 */
package io.github.quararia.strikers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;

/** Owns an in-place persistable SAF grant for the one active disc image. */
final class DiscSelection {

  private static final String URI = "uri";
  private static final String NAME = "name";

  private DiscSelection() {}

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("selected-disc", Context.MODE_PRIVATE);
  }

  static Uri uri(Context context) {
    String value = preferences(context).getString(URI, null);
    return value == null ? null : Uri.parse(value);
  }

  static String name(Context context) {
    return preferences(context).getString(NAME, null);
  }

  static String displayName(Context context, Uri uri) {
    return Documents.displayName(context, uri, context.getString(R.string.disc_image));
  }

  /**
   * The old URI is read before it is overwritten. The grant is taken before anything is stored, so
   * a failing take leaves the old selection as it was. Picking the same URI again skips the
   * release, which would otherwise drop the grant just taken.
   */
  static void remember(Context context, Uri uri, String name, int takeFlags) {
    Uri previous = uri(context);
    context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
    preferences(context).edit().putString(URI, uri.toString()).putString(NAME, name).apply();
    if (!uri.equals(previous)) {
      release(context, previous);
    }
  }

  static void forget(Context context) {
    Uri previous = uri(context);
    preferences(context).edit().remove(URI).remove(NAME).apply();
    // The entries are cleared first, so no stored URI is left pointing at a grant that has been
    // released.
    release(context, previous);
  }

  private static void release(Context context, Uri uri) {
    if (uri == null) {
      return;
    }
    // Only the read flag is released. A SecurityException means no grant was held, so it is
    // ignored.
    try {
      context
          .getContentResolver()
          .releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (SecurityException ignored) {
      // No permission is held for this URI.
    }
  }

  /** Rejects images whose header matches none of the supported formats. */
  static void checkImage(Context context, Uri uri) throws IOException {
    try (ParcelFileDescriptor descriptor = open(context, uri)) {
      byte[] header = new byte[32];
      // pread reads at offset 0 without moving the file position. A file shorter than 32 bytes
      // gives a short read and is rejected.
      int read = Os.pread(descriptor.getFileDescriptor(), header, 0, header.length, 0);
      if (read < header.length) {
        throw new IOException(context.getString(R.string.disc_format_unsupported));
      }

      // The first four header bytes must be these ASCII characters, and the big-endian word at
      // offset 28 must equal the fixed value.
      boolean disc =
          header[0] == 'G'
              && header[1] == '4'
              && header[2] == 'Q'
              && (header[3] == 'E' || header[3] == 'P' || header[3] == 'J')
              && magic(header, 28) == 0xc2339f3d;
      int containerMagic = magic(header, 0);
      boolean container = containerMagic == 0x4349534f || containerMagic == 0x01c00bb1;
      if (!disc && !container) {
        throw new IOException(context.getString(R.string.disc_format_unsupported));
      }
    } catch (ErrnoException error) {
      // Errno failures from pread surface as an open failure, keeping the cause.
      throw new IOException(context.getString(R.string.disc_open_failed), error);
    }
  }

  /**
   * Builds a big-endian int. The 0xff masks stop negative bytes from sign-extending, so bytes 01
   * c0 0b b1 give 0x01c00bb1.
   */
  private static int magic(byte[] bytes, int offset) {
    return ((bytes[offset] & 0xff) << 24)
        | ((bytes[offset + 1] & 0xff) << 16)
        | ((bytes[offset + 2] & 0xff) << 8)
        | (bytes[offset + 3] & 0xff);
  }

  static ParcelFileDescriptor open(Context context, Uri uri) throws IOException {
    ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(uri, "r");
    if (file == null) {
      throw new IOException(context.getString(R.string.disc_open_failed));
    }
    try {
      // The descriptor must be seekable.
      Os.lseek(file.getFileDescriptor(), 0, OsConstants.SEEK_SET);
      return file;
    } catch (ErrnoException error) {
      file.close();
      throw new IOException(context.getString(R.string.disc_requires_seek), error);
    }
  }
}
