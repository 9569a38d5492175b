package io.github.quararia.strikers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** Lists the texture packs in the game folder, chooses the one in use and imports new ones. */
public class TexturePacksActivity extends NativeSettingsActivity {

  /** Request code matched in onActivityResult. */
  private static final int PICK_PACK = 4002;
  /** The texture_pack preference value that turns custom textures off. */
  private static final String OFF = ":off:";
  /** True while the import thread runs. It is read and written only on the UI thread. */
  private boolean installing;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    refresh();
  }

  private File packsDirectory() {
    return new File(StrikersHome.homeDir(this), "texture_packs");
  }

  /** Rebuilds the whole screen from the stored preference and the installed packs. */
  private void refresh() {
    PreferenceScreen root = page();

    PreferenceCategory packs = section(root, R.string.sec_inuse);
    String active = prefs.getString(GamePreferences.TEXTURE_PACK);
    pack(packs, getString(R.string.off), OFF, active, null);
    // The empty value loads every pack.
    pack(packs, getString(R.string.texture_packs_all), "", active, null);
    File[] installed = packsDirectory().listFiles(File::isFile);
    if (installed != null) {
      Arrays.sort(installed);
      for (File file : installed) {
        pack(packs, file.getName(), file.getName(), active, file);
      }
    }
    row(
        section(root, R.string.sec_add),
        R.string.texture_import,
        R.string.texture_import_hint,
        installing ? null : () -> pickFile(PICK_PACK));
    setPreferenceScreen(root);
  }

  private void pack(PreferenceGroup group, String title, String id, String active, File file) {
    String detail = id.equals(active) ? getString(R.string.selected_item, title) : null;
    row(
        group,
        title,
        detail,
        () -> {
          // Off and All packs cannot be removed, so a tap selects them directly.
          if (file == null) {
            select(id);
            return;
          }
          useOrRemove(title, () -> select(id), () -> remove(file));
        });
  }

  /** The choice is stored only once strikers.ini holds it. */
  private void select(String pack) {
    if (GameConfig.writeTexturePack(this, pack)) {
      prefs.setString(GamePreferences.TEXTURE_PACK, pack);
    } else {
      toast(R.string.ini_write_failed);
    }
    refresh();
  }

  private void remove(File file) {
    if (!file.delete()) {
      toast(R.string.texture_remove_failed);
      return;
    }
    // Removing the pack in use goes back to All packs, so the choice never names a deleted pack.
    if (file.getName().equals(prefs.getString(GamePreferences.TEXTURE_PACK))) {
      select("");
    } else {
      refresh();
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != PICK_PACK || result != RESULT_OK || data == null || data.getData() == null) {
      return;
    }
    install(data.getData());
  }

  private void install(Uri uri) {
    if (installing) {
      return;
    }
    installing = true;
    toast(R.string.installing);
    refresh();
    // Copying runs off the UI thread.
    new Thread(
            () -> {
              boolean copied = copy(uri);
              runOnUiThread(
                  () -> {
                    if (isDestroyed() || isFinishing()) {
                      return;
                    }
                    installing = false;
                    if (!copied) {
                      toast(R.string.texture_import_failed);
                    }
                    refresh();
                  });
            },
            "install-texture-pack")
        .start();
  }

  /**
   * Copies the picked file into the packs folder under its display name. The copy is written
   * beside the folder first and moved in only when complete, so a failed import changes nothing.
   */
  private boolean copy(Uri uri) {
    // Only the last segment of the name is kept, so the copy stays inside the packs folder.
    String name = new File(Documents.displayName(this, uri, "texture-pack")).getName();
    File directory = packsDirectory();
    directory.mkdirs();
    File partial = null;
    try (InputStream input = getContentResolver().openInputStream(uri)) {
      if (input == null) {
        return false;
      }
      partial = File.createTempFile(".texture-pack-", ".part", directory.getParentFile());
      Files.copy(input, partial.toPath(), StandardCopyOption.REPLACE_EXISTING);
      Files.move(
          partial.toPath(), new File(directory, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException | RuntimeException e) {
      if (partial != null) {
        partial.delete();
      }
      return false;
    }
  }
}
