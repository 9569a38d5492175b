/*
 * Robolectric tests for the texture-pack page opened from settings. Each test imports a document
 * through TestDocuments and the picker, then chooses, turns off or removes packs. The results are
 * checked in three places: the copied files under texture_packs in Host.home(), the TEXTURE_PACK
 * preference and the textures and texture_pack lines of strikers.ini. A failed import must leave
 * an earlier pack with the same name untouched and leave no .part files behind.
 */
package io.github.quararia.strikers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TexturePacksTest {

  /** Opens the page from the settings screen and imports a pack through the picker. */
  private static TexturePacksActivity importPack(String name) throws Exception {
    // Every pack imported this way contains the bytes "textures", which later assertions read
    // back.
    return importPack(TestDocuments.put(name, "textures".getBytes()));
  }

  /**
   * The page is built from the intent that settings started, so it opens exactly as a user would
   * reach it.
   */
  private static TexturePacksActivity importPack(Uri document) throws Exception {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    Host.click(Host.row(settings, settings.getText(R.string.texture_packs)));
    TexturePacksActivity page = Robolectric.buildActivity(TexturePacksActivity.class,
        Host.nextStarted(settings)).setup().get();
    Host.click(Host.row(page, page.getText(R.string.texture_import)));
    Host.pick(page, document);
    // The import row becomes selectable again once the import ends, so that marks completion.
    Host.waitFor(() -> Host.row(page, page.getText(R.string.texture_import)).isSelectable());
    return page;
  }

  /**
   * Opens the dialog for a pack row and picks an item by index; in these tests 0 uses the pack and
   * 1 removes it.
   */
  private static void use(TexturePacksActivity page, String pack, int item) {
    Host.click(Host.row(page, pack));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
  }

  private static String ini() throws Exception {
    return Host.read(new File(Host.home(), "strikers.ini"));
  }

  @Test
  public void importsAPackAndUsesIt() throws Exception {
    TexturePacksActivity page = importPack("HD Pitch.zip");
    // The import copies the document under its display name into texture_packs.
    assertEquals("textures", Host.read(new File(Host.home(), "texture_packs/HD Pitch.zip")));

    use(page, "HD Pitch.zip", 0);
    assertEquals("HD Pitch.zip", Host.prefs().getString(GamePreferences.TEXTURE_PACK));
    assertEquals(page.getString(R.string.selected_item, "HD Pitch.zip"),
        Host.row(page, "HD Pitch.zip").getSummary());
    String ini = ini();
    // Choosing one pack comments out textures and writes texture_pack as a quoted name, on
    // consecutive lines.
    assertTrue(ini, ini.contains("\n#textures =\ntexture_pack = \"HD Pitch.zip\"\n"));
  }

  @Test
  public void aFailedImportLeavesTheEarlierPackAsItWas() throws Exception {
    importPack("Stadium.zip");
    // Same name as the pack already imported; the resolver is told to return the stream below for
    // this URI instead of the empty file.
    Uri broken = TestDocuments.put("Stadium.zip", new byte[0]);
    shadowOf(Host.context().getContentResolver()).registerInputStream(broken, new InputStream() {
      private int sent;

      @Override
      public int read() throws IOException {
        // The first five reads return 'x' and the sixth throws, so the copy fails partway through.
        if (sent++ >= 5) {
          throw new IOException("stream broke");
        }
        return 'x';
      }
    });
    TexturePacksActivity page = importPack(broken);

    assertEquals(page.getString(R.string.texture_import_failed), ShadowToast.getTextOfLatestToast());
    assertEquals("textures", Host.read(new File(Host.home(), "texture_packs/Stadium.zip")));
    // The old pack keeps its contents and no second file appears beside it.
    assertArrayEquals(new String[] {"Stadium.zip"}, new File(Host.home(), "texture_packs").list());
    assertArrayEquals(new String[0], Host.home().list((folder, name) -> name.endsWith(".part")));
  }

  @Test
  public void offTurnsTexturesOff() throws Exception {
    TexturePacksActivity page = importPack("pack.zip");
    Host.click(Host.row(page, page.getText(R.string.off)));
    // Off is stored as the value ":off:", and the ini writes textures = 0 with texture_pack
    // commented out.
    assertEquals(":off:", Host.prefs().getString(GamePreferences.TEXTURE_PACK));
    assertTrue(ini(), ini().contains("\ntextures = 0\n#texture_pack =\n"));
  }

  @Test
  public void removingTheActivePackGoesBackToAllPacks() throws Exception {
    TexturePacksActivity page = importPack("pack.zip");
    use(page, "pack.zip", 0);
    // Removing the active pack deletes its file, clears the preference to an empty string and
    // comments out both ini keys, so the All packs row becomes selected.
    use(page, "pack.zip", 1);

    assertFalse(new File(Host.home(), "texture_packs/pack.zip").exists());
    assertEquals("", Host.prefs().getString(GamePreferences.TEXTURE_PACK));
    assertTrue(ini(), ini().contains("\n#textures =\n#texture_pack =\n"));
    assertEquals(page.getString(R.string.selected_item, page.getString(R.string.texture_packs_all)),
        Host.row(page, page.getText(R.string.texture_packs_all)).getSummary());
  }
}
