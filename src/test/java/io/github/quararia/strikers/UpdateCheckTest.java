/*
 * Tests the launcher's update check against a loopback HTTP server that returns a release tag as
 * JSON and counts each answered request. setUp points the "strikers.update_url" system property at
 * the server and turns the check on; tearDown stops the server and clears the property. Each test
 * sets the tag, launches, then waits for a cumulative fetch count before it inspects the newest
 * alert dialog.
 */
package io.github.quararia.strikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
  private static final String INSTALLED = "1.0.0-android.1";
  private final AtomicInteger requests = new AtomicInteger();
  private HttpServer server;
  /**
   * Volatile because the server's handler thread reads the tag that the test thread writes.
   */
  private volatile String tag;

  /** A loopback server that answers with the latest release. */
  @Before
  public void serve() throws IOException {
    // Port 0 lets the system pick a free port, which is then read back to build the URL.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/latest", exchange -> {
      byte[] body = ("{\"tag_name\":\"" + tag + "\",\"html_url\":\"" + base + "/release\"}")
          .getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
      // Counted only after the response is closed, so a count reached means the body was fully
      // sent.
      requests.incrementAndGet();
    });
    server.start();
    System.setProperty("strikers.update_url", base + "/latest");
    Host.prefs().setBoolean(GamePreferences.UPDATE_CHECK, true);
  }

  @After
  public void stop() {
    server.stop(0);
    System.clearProperty("strikers.update_url");
  }

  /** Starts the launcher a day after the last check, so the check runs again. */
  private void launchNextDay() {
    Host.context().getSharedPreferences("update-check", 0).edit()
        .putLong("checked_at", System.currentTimeMillis() - 25L * 60 * 60 * 1000).commit();
    Host.launch();
  }

  /**
   * The fetch count is a running total over the test, so the second fetch passes 2. After the
   * count is reached, the sleep and the main-looper idle let a posted dialog appear. Resetting
   * stops a later call from seeing this dialog again; null means nothing was offered.
   */
  private AlertDialog offered(int fetches) throws Exception {
    Host.waitFor(() -> requests.get() == fetches);
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ShadowAlertDialog.reset();
    return dialog;
  }

  @Test
  public void aNewerReleaseIsOfferedWithBothVersions() throws Exception {
    tag = "android-v1.0.0-android.2";
    Host.launch();
    AlertDialog dialog = offered(1);
    assertEquals(Host.context().getString(R.string.update_message, "1.0.0-android.2", INSTALLED),
        shadowOf(dialog).getMessage().toString());
  }

  @Test
  public void aSkippedVersionIsNotOfferedAgain() throws Exception {
    tag = "1.1.0-android.1";
    Host.launch();
    offered(1).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    // Runs the skip click's handling before the next launch reads the skipped version.
    shadowOf(Looper.getMainLooper()).idle();

    launchNextDay();
    // The release is fetched but not offered, since its tag matches the skipped one.
    assertNull(offered(2));
    tag = "1.1.0-android.2";
    launchNextDay();
    assertTrue(offered(3) != null);
  }

  @Test
  public void anEqualOrOlderReleaseIsNotOffered() throws Exception {
    tag = INSTALLED;
    Host.launch();
    assertNull(offered(1));
    tag = "0.9.9-android.9";
    launchNextDay();
    assertNull(offered(2));
  }

  @Test
  public void checksAtMostDailyAndNotWhenOff() throws Exception {
    tag = "2.0.0-android.1";
    Host.launch();
    offered(1);
    // A second launch on the same day; the count staying at 1 shows no fetch was made.
    Host.launch();
    Thread.sleep(300);
    assertEquals(1, requests.get());

    Host.prefs().setBoolean(GamePreferences.UPDATE_CHECK, false);
    launchNextDay();
    Thread.sleep(300);
    assertEquals(1, requests.get());
  }

  @Test
  public void versionsCompareNumericallyPartByPart() {
    assertTrue(UpdateCheck.isNewer("1.2.3-android.10", "1.2.3-android.4"));
    assertFalse(UpdateCheck.isNewer("1.2.3-android.4", "1.2.3-android.10"));
    assertTrue(UpdateCheck.isNewer("android-v1.10.0-android.1", "1.9.9-android.9"));
    assertFalse(UpdateCheck.isNewer("android-v1.2.3-android.4", "1.2.3-android.4"));
    // Tags without the "-android." part or with a bare "v" prefix are never newer. An overflowing
    // part or an unparsable installed version also gives false.
    assertFalse(UpdateCheck.isNewer("2.0.0", "1.0.0-android.1"));
    assertFalse(UpdateCheck.isNewer("v2.0.0-android.1", "1.0.0-android.1"));
    assertFalse(UpdateCheck.isNewer("99999999999.0.0-android.1", "1.0.0-android.1"));
    assertFalse(UpdateCheck.isNewer("2.0.0-android.1", "unknown"));
  }
}
