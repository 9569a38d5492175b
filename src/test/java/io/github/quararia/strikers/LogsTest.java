/*
 * Robolectric tests for sharing logs from the settings screen and for the content provider under
 * the logs authority that serves them. Sharing sends a chooser wrapping an ACTION_SEND_MULTIPLE
 * intent whose stream URIs are read back through the content resolver. The provider is checked to
 * refuse writes, to answer only for log files that exist, and to report the display name and size.
 * Without any logs, a toast appears and nothing is started.
 */
package io.github.quararia.strikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

  /**
   * Taps the settings row whose title is the share-logs string.
   */
  private static void shareLogs(SettingsActivity settings) {
    Host.click(Host.row(settings, settings.getText(R.string.share_logs)));
  }

  @Test
  public void sharesTheMainLogAndTheNewestCrashLog() throws Exception {
    Host.write(new File(Host.home(), "strikers-log.txt"), "main".getBytes());
    // Two crash logs with different modification times; only the newer one (2_000_000 ms) should
    // be shared.
    Host.write(new File(Host.home(), "strikers-crash-log-1.txt"), "old".getBytes())
        .setLastModified(1_000_000L);
    Host.write(new File(Host.home(), "strikers-crash-log-2.txt"), "new".getBytes())
        .setLastModified(2_000_000L);
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    shareLogs(settings);
    Intent chooser = Host.nextStarted(settings);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
    List<Uri> logs = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    List<String> texts = new ArrayList<>();
    ContentResolver resolver = settings.getContentResolver();
    for (Uri log : logs) {
      try (InputStream input = resolver.openInputStream(log)) {
        texts.add(new String(input.readAllBytes()));
      }
    }
    // The main log comes first, then the newest crash log; "old" must not appear.
    assertEquals(List.of("main", "new"), texts);
    // The second URI is the crash log, and its metadata comes from the provider's query, not from
    // the sender.
    try (Cursor cursor = resolver.query(logs.get(1), null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals("strikers-crash-log-2.txt",
          cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      // The size is in bytes: "new" is 3 bytes long.
      assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
  }

  @Test
  public void servesLogsReadOnlyAndNothingElse() throws Exception {
    Host.write(new File(Host.home(), "strikers-log.txt"), "main".getBytes());
    Host.write(new File(Host.home(), "strikers.ini"), "".getBytes());
    ContentResolver resolver = Host.context().getContentResolver();
    // The provider is reached directly through its authority, without going through the share
    // flow.
    Uri base = Uri.parse("content://io.github.quararia.strikers.logs/");

    try {
      // Asking for write access must fail with SecurityException, even though the file exists.
      resolver.openFileDescriptor(base.buildUpon().appendPath("strikers-log.txt").build(), "rw");
      fail("written");
    } catch (SecurityException expected) {
      // Logs are read-only.
    }
    // strikers.ini exists but is not a log, the nested path does not name a file in home, and the
    // bare crash-log name was never written. Each one gives a null cursor and
    // FileNotFoundException.
    for (String path : new String[] {"strikers.ini", "x/strikers-log.txt", "strikers-crash-log.txt"}) {
      Uri other = Uri.withAppendedPath(base, path);
      assertNull(resolver.query(other, null, null, null, null));
      try {
        resolver.openFileDescriptor(other, "r");
        fail(path);
      } catch (FileNotFoundException expected) {
        // Only the logs that exist are served.
      }
    }
  }

  @Test
  public void withoutLogsSaysSo() {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    shareLogs(settings);
    // With no log files present, no chooser is started.
    assertNull(Host.nextStarted(settings));
    assertEquals(settings.getString(R.string.no_logs), ShadowToast.getTextOfLatestToast());
  }
}
