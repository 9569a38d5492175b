/*
 * Tests driver import and removal. importZip goes through DriverSettingsActivity's import row and
 * the document picker, then waits for that row to turn selectable again, which marks the end of
 * the background import. Other tests call Drivers.installArchive directly on a cache folder, to
 * check refused archives, how ids are derived from file names, replacement by id, and that
 * removing a driver is not held up by an import in progress. Results are read from the stored
 * DRIVER preference, the rows' summaries, the installed folder's listing and the engine's log once
 * Host.game has started it.
 */
package io.github.quararia.strikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriversTest {
  private static final String META =
      "{\"name\":\"Turnip\",\"description\":\"Open driver\",\"libraryName\":\"libvulkan.so\"}";

  /** A ZIP of name and content pairs. */
  static byte[] zip(String... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // Arguments alternate: each even index is an entry name and the next index holds its
      // content, written with the platform default charset.
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1].getBytes());
      }
    }
    return bytes.toByteArray();
  }

  private static DriverSettingsActivity importZip(String name, byte[] zip) throws Exception {
    Uri document = TestDocuments.put(name, zip);
    DriverSettingsActivity page =
        Robolectric.buildActivity(DriverSettingsActivity.class).setup().get();
    Host.click(Host.row(page, page.getText(R.string.import_zip)));
    Host.pick(page, document);
    // Host.waitFor idles the main looper up to 1000 times, 10 ms apart, so the background import
    // can post its result before the row is checked.
    Host.waitFor(() -> Host.row(page, page.getText(R.string.import_zip)).isSelectable());
    return page;
  }

  @Test
  public void importsAZipAndTheGameUsesIt() throws Exception {
    // The id turnip-24 comes from the file name "Turnip 24.zip", while the row title and summary
    // come from meta.json's name and description. The library is stored under lib/ in the archive
    // but is checked at turnip-24/libvulkan.so, because folders are flattened.
    DriverSettingsActivity page =
        importZip("Turnip 24.zip", zip("meta.json", META, "lib/libvulkan.so", "elf"));

    assertEquals(page.getString(R.string.driver_installed, "Turnip"),
        ShadowToast.getTextOfLatestToast());
    assertEquals("turnip-24", Host.prefs().getString(GamePreferences.DRIVER));
    assertEquals(page.getString(R.string.selected_item, "Open driver"),
        Host.row(page, "Turnip").getSummary());
    // Host.game starts StrikersActivity, which passes the installed library's full path to
    // nativeStart, and that path shows up in the log.
    Host.game();
    assertTrue(Host.log(), Host.log().contains("driver "
        + new File(Drivers.installedDirectory(page), "turnip-24/libvulkan.so")));
  }

  @Test
  public void aZipWithoutValidMetadataFailsAndLeavesNothing() throws Exception {
    // The metadata has no name or description, so the import fails; the installed folder stays
    // empty and DRIVER keeps its empty default.
    DriverSettingsActivity page =
        importZip("broken.zip", zip("meta.json", "{\"libraryName\":\"libvulkan.so\"}"));

    assertEquals(page.getString(R.string.driver_failed), ShadowToast.getTextOfLatestToast());
    assertEquals(0, Drivers.installedDirectory(page).list().length);
    assertEquals("", Host.prefs().getString(GamePreferences.DRIVER));
  }

  @Test
  public void removingTheActiveDriverGoesBackToTheSystemDriver() throws Exception {
    DriverSettingsActivity page =
        importZip("turnip.zip", zip("meta.json", META, "libvulkan.so", "elf"));

    // Tapping the driver row opens a list dialog. Item 1 leads to a confirmation dialog, and its
    // positive button carries out the removal.
    Host.click(Host.row(page, "Turnip"));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the work posted by the removal, so the page shows the system driver row again before
    // the asserts.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("", Host.prefs().getString(GamePreferences.DRIVER));
    assertTrue(Drivers.list(page).isEmpty());
    assertEquals(page.getString(R.string.selected_item, page.getString(R.string.driver_system_sub)),
        Host.row(page, page.getText(R.string.driver_system)).getSummary());
  }

  @Test
  public void removingADriverDoesNotWaitForAnImportInProgress() throws Exception {
    File root = new File(Host.context().getCacheDir(), "drivers");
    root.mkdirs();
    Drivers.Driver old = Drivers.installArchive(root,
        new ByteArrayInputStream(zip("meta.json", META, "libvulkan.so", "elf")), "old.zip");
    // reading is counted down once the importer is past the archive's first bytes; release keeps
    // it stalled there until the finally block.
    CountDownLatch reading = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // Hands over the ZIP's first bytes, then stalls mid-extraction until released.
    InputStream stalled = new ByteArrayInputStream(zip("meta.json", META, "libvulkan.so", "elf")) {
      @Override
      public synchronized int read(byte[] b, int off, int len) {
        // pos is ByteArrayInputStream's read position, so only the very first read goes through.
        // Each read returns at most 16 bytes, so the importer stalls early, while it is still
        // extracting.
        if (pos > 0) {
          reading.countDown();
          try {
            release.await();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
        return super.read(b, off, Math.min(len, 16));
      }
    };
    Thread importer = new Thread(() -> {
      try {
        Drivers.installArchive(root, stalled, "new.zip");
      } catch (IOException e) {
        throw new AssertionError(e);
      }
    });
    importer.start();
    // If remove had to wait for the running install, the remover would still be alive after the
    // 5-second join and the next assert would fail.
    Thread remover = new Thread(() -> Drivers.remove(old));
    try {
      assertTrue(reading.await(5, TimeUnit.SECONDS));
      remover.start();
      remover.join(5000);
      assertFalse("remove waited for the import", remover.isAlive());
      // The driver from old.zip has the id old, so its folder is named old.
      assertFalse(new File(root, "old").exists());
    } finally {
      // Released in finally so that a failed assert cannot leave the importer blocked on the
      // latch.
      release.countDown();
      importer.join(5000);
      remover.join(5000);
    }
    // Once the stalled import completes, only its own folder remains: the removed driver is gone
    // and no temporary folder is left behind.
    assertEquals(List.of("new"), List.of(root.list()));
  }

  /**
   * Expects installArchive to throw, and the root to be empty afterwards. The test therefore runs
   * every refusal before any install succeeds. fail(name) reports which archive was wrongly
   * accepted.
   */
  private static void refused(File root, String name, byte[] zip) {
    try {
      Drivers.installArchive(root, new ByteArrayInputStream(zip), name);
      fail(name);
    } catch (IOException expected) {
      // Nothing half-installed is left behind.
      assertEquals(0, root.list().length);
    }
  }

  @Test
  public void archivesAreLimitedAndNamedSafely() throws Exception {
    File root = new File(Host.context().getCacheDir(), "drivers");
    root.mkdirs();
    // 257 empty entries and no meta.json.
    String[] many = new String[2 * 257];
    for (int i = 0; i < 257; i++) {
      many[2 * i] = "file" + i;
      many[2 * i + 1] = "";
    }
    refused(root, "many.zip", zip(many));
    // Folders are flattened, so two files of one name collide.
    refused(root, "twice.zip", zip("meta.json", META, "a/libvulkan.so", "1", "b/libvulkan.so", "2"));
    // A libraryName with a folder part is refused, even though libvulkan.so itself is in the
    // archive.
    refused(root, "path.zip", zip("meta.json", META.replace("libvulkan.so", "lib/libvulkan.so"),
        "libvulkan.so", "elf"));
    // meta.json names libvulkan.so, but the archive has no such entry.
    refused(root, "missing.zip", zip("meta.json", META));
    // An archive whose file name starts with a dot is refused.
    refused(root, ".hidden.zip", zip("meta.json", META, "libvulkan.so", "elf"));

    // "My Driver (v2).ZIP" gives my-driver-v2: lowercased, the extension dropped whatever its
    // case, spaces turned into hyphens and the parentheses removed. "my driver v2.zip" below maps
    // to the same id, so it replaces this install.
    assertEquals("my-driver-v2",
        Drivers.installArchive(root, new ByteArrayInputStream(zip("meta.json", META,
            "libvulkan.so", "1")), "My Driver (v2).ZIP").id);
    // The same name replaces the earlier driver.
    Drivers.installArchive(root, new ByteArrayInputStream(zip("meta.json",
        META.replace("Turnip", "Turnip 2"), "libvulkan.so", "2")), "my driver v2.zip");
    List<String> left = List.of(root.list());
    assertEquals(List.of("my-driver-v2"), left);
  }
}
