/*
 * Checks how GameConfig reads and edits strikers.ini in the home folder. Keys match in any case,
 * with or without the strikers_ prefix, and values lose one pair of matching quotes. A write
 * updates a key's first line in place, comments out its later live lines and appends new keys
 * under a marker. A folder in place of the file makes writes fail.
 */
package io.github.quararia.strikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameConfigTest {

  private static File ini() {
    return new File(Host.home(), "strikers.ini");
  }

  @Test
  public void readsCanonicalKeysAndQuotedValues() throws Exception {
    Host.write(ini(), String.join("\n",
        "# res_scale = 9",
        "STRIKERS_Res_Scale = 2",
        "res_scale = 3",
        "msaa = \"4\"",
        "aniso='8'",
        "language = \"english'",
        "bad key = 1",
        "= 5",
        "").getBytes());
    // The comment line is skipped and the first live res_scale wins, so 2 rather than 3.
    // Mismatched quotes are kept. "bad key" and the empty key are dropped, which leaves 4 entries.
    Map<String, String> settings = GameConfig.readSettings(Host.context());

    assertEquals("2", settings.get("res_scale"));
    assertEquals("4", settings.get("msaa"));
    assertEquals("8", settings.get("aniso"));
    assertEquals("\"english'", settings.get("language"));
    assertEquals(4, settings.size());
  }

  @Test
  public void rewritesTheFirstLineOfAKeyAndCommentsOutTheRest() throws Exception {
    Host.write(ini(), String.join("\n",
        "# header",
        ";  Strikers_VSYNC = 0",
        "res_scale = 2",
        "STRIKERS_RES_SCALE = 3",
        "#res_scale = 4",
        "other = 1",
        "").getBytes());

    assertTrue(GameConfig.writeSetting(Host.context(), "vsync", "1"));
    assertTrue(GameConfig.writeSetting(Host.context(), "res_scale", null));
    assertTrue(GameConfig.writePerformancePreset(Host.context(), "1.607", "60"));
    // The first line naming a key is rewritten in canonical form, even the commented-out vsync
    // line. Later live lines get a #. Keys with no line, here fps_limit and msaa from the preset,
    // are added after a blank line and the marker.
    assertEquals(String.join("\n",
        "# header",
        "vsync = 1",
        "res_scale = 1.607",
        "#STRIKERS_RES_SCALE = 3",
        "#res_scale = 4",
        "other = 1",
        "",
        "# Written by Android settings.",
        "fps_limit = 60",
        "msaa = 1",
        ""), Host.read(ini()));
  }

  @Test
  public void aFolderInTheWayFailsTheWriteAndKeepsNothingHalfDone() {
    ini().mkdirs();
    assertFalse(GameConfig.writeSetting(Host.context(), "vsync", "1"));
    // The folder is left as it was, so a failed write replaces nothing.
    assertTrue(ini().isDirectory());
  }
}
