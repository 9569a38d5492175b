package io.github.quararia.strikers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

final class Documents {

  private Documents() {}

  /** Returns the provider's display name for the URI, or the fallback when none is available. */
  static String displayName(Context context, Uri uri, String fallback) {
    // A null cursor, an empty result, and a null or empty name all give the fallback.
    // try-with-resources skips closing a null cursor.
    try (Cursor cursor =
        context
            .getContentResolver()
            .query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        String name = cursor.getString(0);
        if (name != null && !name.isEmpty()) {
          return name;
        }
      }
    } catch (RuntimeException ignored) {
      // Fall back when the provider fails the query.
    }
    return fallback;
  }
}
