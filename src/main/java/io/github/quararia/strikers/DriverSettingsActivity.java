/*
 * Builds a preference screen that lists a system-driver row and each installed driver, marking the
 * one stored under "driver". A separate row starts a ZIP import. Picking a file leads to
 * onActivityResult and then install, which extracts on a background thread and then updates the UI
 * on the main thread. Each change of selection, removal or install calls refresh, which rebuilds
 * the whole screen.
 */
package io.github.quararia.strikers;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.Toast;

/** Lists the installed drivers and imports new ones from a ZIP. */
public class DriverSettingsActivity extends NativeSettingsActivity {

  /**
   * Request code matched in onActivityResult to recognise the ZIP picker result.
   */
  private static final int PICK_ZIP = 4001;
  /**
   * Set and cleared only on the UI thread. While true, a second install is refused and the import
   * row gets no action.
   */
  private boolean installing;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    refresh();
  }

  private void refresh() {
    PreferenceScreen root = page();

    PreferenceCategory drivers = section(root, R.string.sec_inuse);
    // An empty id stands for the system driver.
    String active = prefs.getString("driver");
    driver(
        drivers,
        getString(R.string.driver_system),
        getString(R.string.driver_system_sub),
        "",
        active,
        null);
    for (Drivers.Driver driver : Drivers.list(this)) {
      driver(
          drivers, driver.name, driver.description, driver.id, active, driver);
    }
    row(
        section(root, R.string.sec_add),
        R.string.import_zip,
        R.string.import_zip_sub,
        installing ? null : () -> pickFile(PICK_ZIP));
    setPreferenceScreen(root);
  }

  private void driver(
      PreferenceGroup group,
      String title,
      String summary,
      String id,
      String active,
      Drivers.Driver installed) {
    // Only the active row gets its summary wrapped in the selected format.
    String detail = id.equals(active) ? getString(R.string.selected_item, summary) : summary;
    row(
        group,
        title,
        detail,
        () -> {
          // The system row has no installed folder, so it only selects the empty id and offers no
          // removal.
          if (installed == null) {
            select("");
            return;
          }
          useOrRemove(title, () -> select(id), () -> confirmRemove(installed));
        });
  }

  private void select(String id) {
    prefs.setString("driver", id);
    refresh();
  }

  private void confirmRemove(Drivers.Driver driver) {
    new AlertDialog.Builder(this)
        .setTitle(R.string.remove_item)
        .setMessage(driver.name)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(
            android.R.string.ok,
            (dialog, item) -> {
              Drivers.remove(driver);
              // Resetting to the empty id keeps the preference from naming a folder that has just
              // been deleted.
              if (driver.id.equals(prefs.getString("driver"))) {
                prefs.setString("driver", "");
              }
              toast(R.string.driver_removed);
              refresh();
            })
        .show();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Other request codes, a cancelled picker, or a result with no URI are ignored.
    if (request != PICK_ZIP || result != RESULT_OK || data == null || data.getData() == null) {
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
    new Thread(
            () -> {
              Drivers.Driver driver = Drivers.importZip(this, uri);
              if (driver != null) {
                // The preference is written before the UI callback, so the new driver stays
                // selected even if the activity is already gone.
                prefs.setString("driver", driver.id);
              }
              runOnUiThread(
                  () -> {
                    // If the activity is finishing, the UI update is skipped, including the reset
                    // of installing.
                    if (isDestroyed() || isFinishing()) {
                      return;
                    }
                    installing = false;
                    if (driver == null) {
                      toast(R.string.driver_failed);
                    } else {
                      Toast.makeText(
                              this,
                              getString(R.string.driver_installed, driver.name),
                              Toast.LENGTH_LONG)
                          .show();
                    }
                    refresh();
                  });
            },
            "install-driver")
        .start();
  }
}
