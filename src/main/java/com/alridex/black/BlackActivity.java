package com.alridex.black;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;

/**
 * Routes pads that SDL does not treat as joysticks straight to native code, finds the game folder,
 * asks for storage access and offers updates. Only one dialog of its own is shown at a time.
 */
public class BlackActivity extends SDLActivity {
  static final String SHARED = "Black";

  // Android 10 and below can only ask for storage the ordinary way.
  private static final int STORAGE_REQUEST = 17004;

  // All files access is only asked for on Android 11 and up.
  private static final boolean ALL_FILES_ACCESS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

  private final GameImporter importer = new GameImporter(this);

  /**
   * The dialog on screen, if any. Every prompt checks it first, so none opens over another.
   */
  private AlertDialog dialog;

  /**
   * True while an import runs. askForGame and tellOfUpdate stay quiet until it is cleared.
   */
  private boolean importing;
  /**
   * Set by "Not now". It only lives in this instance, so a recreated activity asks again.
   */
  private boolean notNow;
  /**
   * True between onResume and onPause. Update dialogs wait for it.
   */
  private boolean resumed;

  // An update we found but have not told you about yet.
  private UpdateChecker.Release update;

  @Override
  protected String[] getLibraries() {
    return new String[] { "SDL3", "main" };
  }

  @Override
  protected void onCreate(Bundle state) {
    // mSurface and mLayout are only set up by super.onCreate. Either can still be null, hence the
    // check.
    super.onCreate(state);

    // Captured pointer events carry raw relative movement for the camera.
    for (View v : new View[] {
      mSurface,
      mLayout,
    }) if (v != null) v.setOnCapturedPointerListener(BlackActivity::onCapturedPointer);

    // The app's own game folder, usable without storage access.
    File own = getExternalFilesDir(null);
    // getExternalFilesDir gives null when shared storage is unavailable. The folder is then
    // neither created nor searched.
    if (own != null) {
      new File(own, "assets").mkdirs();
    }

    // Automatic check: a skipped version stays silent, and failures or "no update" show nothing.
    if (isStartupCheckEnabled(this))
      UpdateChecker.check(this, false, (u, failed) -> {
        if (u == null) return;
        update = u;
        tellOfUpdate();
      });
  }

  // Whether the event comes from one of the given sources on a device that SDL
  // does not already handle as a joystick.
  private static boolean loose(InputEvent e, int source) {
    // Without the native libraries the native calls cannot be made, so such events take the
    // default path. The class bits are left out: keyboards share the button class with pads.
    return !mBrokenLibraries
      && (e.getSource() & source & ~InputDevice.SOURCE_CLASS_MASK) != 0
      && !SDLControllerManager.isDeviceSDLJoystick(e.getDeviceId());
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    // KEYCODE_DPAD_UP..KEYCODE_DPAD_RIGHT is 19..22, the four directions. DPAD_CENTER (23) is left
    // out.
    if ((KeyEvent.isGamepadButton(e.getKeyCode())
         || (e.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP
          && e.getKeyCode() <= KeyEvent.KEYCODE_DPAD_RIGHT))
      // sources for gamepad buttons or joysticks
      && loose(e, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) {
      // A held key repeats ACTION_DOWN with a rising repeat count. Only the first down and the up
      // (count 0) reach native code.
      if (e.getRepeatCount() == 0)
        nativeLooseKey(e.getKeyCode(), e.getAction() == KeyEvent.ACTION_DOWN);
      // Consumed even when a repeat was dropped, so SDL never sees the key as well.
      return true;
    }
    return super.dispatchKeyEvent(e);
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent e) {
    // Only moves carry axis values. Any other joystick action goes to SDL.
    if (loose(e, InputDevice.SOURCE_JOYSTICK)
      && e.getActionMasked() == MotionEvent.ACTION_MOVE) {
      nativeLooseAxes(e.getAxisValue(MotionEvent.AXIS_X),    // left stick X (-1 = left, 1 = right)
        e.getAxisValue(MotionEvent.AXIS_Y),                  // left stick Y (-1 = up, 1 = down)
        e.getAxisValue(MotionEvent.AXIS_Z),                  // right stick X
        e.getAxisValue(MotionEvent.AXIS_RZ),                 // right stick Y
        Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),
        e.getAxisValue(MotionEvent.AXIS_BRAKE)),             // left trigger, whichever axis the pad uses
        Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),
        e.getAxisValue(MotionEvent.AXIS_GAS)),               // right trigger, as above
        e.getAxisValue(MotionEvent.AXIS_HAT_X),              // hat X (-1 = left, 1 = right)
        e.getAxisValue(MotionEvent.AXIS_HAT_Y));             // hat Y (-1 = up, 1 = down)
      return true;
    }
    return super.dispatchGenericMotionEvent(e);
  }

  private static native void nativeLooseAxes(float lx, float ly, float rx, float ry, float lt, float rt, float hx, float hy);

  private static native void nativeLooseKey(int keyCode, boolean down);

  // Let go of every held pad input, e.g. when the window loses focus.
  private static native void nativeLooseRelease();

  /**
   * Captured movement is relative, so it is passed on with relative set. Scroll is not.
   */
  private static boolean onCapturedPointer(View v, MotionEvent e) {
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_HOVER_MOVE:
        // collect batched movement events present in historicalX/Y entries
        for (int i = 0; i < e.getHistorySize(); i++)
          onNativeMouse(0, MotionEvent.ACTION_MOVE,
            e.getHistoricalX(i), e.getHistoricalY(i), true);
        // History is oldest first, so the current sample goes last. Skipping the history would
        // lose movement between frames.
        onNativeMouse(0, MotionEvent.ACTION_MOVE, e.getX(), e.getY(), true);
        break;
      case MotionEvent.ACTION_BUTTON_PRESS:
        // Zero motion: only the button state changes.
        onNativeMouse(e.getButtonState(), MotionEvent.ACTION_DOWN, 0, 0, true);
        break;
      case MotionEvent.ACTION_BUTTON_RELEASE:
        onNativeMouse(e.getButtonState(), MotionEvent.ACTION_UP, 0, 0, true);
        break;
      case MotionEvent.ACTION_SCROLL:
        onNativeMouse(0, MotionEvent.ACTION_SCROLL,
          e.getAxisValue(MotionEvent.AXIS_HSCROLL),
          e.getAxisValue(MotionEvent.AXIS_VSCROLL), false);
        break;
    }
    // Every captured event is consumed, even actions not handled above.
    return true;
  }

  public static boolean isStartupCheckEnabled(Context c) {
    // Same "updates" file as UpdateChecker uses. The check runs until turned off.
    return c.getSharedPreferences("updates", Context.MODE_PRIVATE)
      .getBoolean("startup_check", true);
  }

  public static void setStartupCheckEnabled(Context c, boolean on) {
    c.getSharedPreferences("updates", Context.MODE_PRIVATE)
      .edit().putBoolean("startup_check", on).apply();
  }

  /**
   * Runs on the main thread, as does the check's answer, so checking is only touched there.
   */
  public void checkForUpdates() {
    runOnUiThread(() -> {
      // Cleared in the callback, which check always calls exactly once, even on failure.
      if (checking) return;
      checking = true;
      Toast.makeText(this, "Checking for updates…", Toast.LENGTH_SHORT).show();
      UpdateChecker.check(this, true, (u, failed) -> {
        checking = false;
        if (u != null) {
          update = u;
          tellOfUpdate();
          return;
        }
        // With another dialog up or the activity finishing, the result is dropped.
        if (isFinishing()
          || (dialog != null && dialog.isShowing()))
          return;
        // A failed check must never be confused with the answer no.
        String said = failed
          ? "Couldn't reach GitHub. Check your internet connection and try again."
          : "You have the latest version ("
          + UpdateChecker.installedVersion(this) + ").";
        dialog = new AlertDialog.Builder(this)
          .setTitle(failed ? "Update check failed" : "No update")
          .setMessage(said)
          .setPositiveButton("OK", null).show();
      });
    });
  }
  // Are we mid-check? Ignore spammed clicks.
  private boolean checking;

  @Override
  protected void onResume() {
    super.onResume();

    // Set before the calls below, since tellOfUpdate does nothing unless resumed.
    resumed = true;

    // The player may have just granted storage access.
    askForGame();

    // An update found while in the background is told about now.
    tellOfUpdate();
  }

  @Override
  protected void onPause() {
    resumed = false;

    super.onPause();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Held pad inputs are let go on focus loss so none stay pressed.
    if (hasFocus)
      hideSystemBars();
    else if (!mBrokenLibraries)
      nativeLooseRelease();
  }

  private void hideSystemBars() {
    // Before Android 11 only the flag API exists. Sticky immersive shows the bars briefly on
    // swipe, and they hide again on the next focus gain.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    } else {
      WindowInsetsController c =
        getWindow().getInsetsController();
      if (c == null) return;

      c.hide(WindowInsets.Type.systemBars());
      c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
  }

  private boolean hasStorageAccess() {
    // On Android 11 and up only all files access counts. Below that, read and write must both be
    // granted.
    if (ALL_FILES_ACCESS)
      return Environment.isExternalStorageManager();
    return checkSelfPermission(
        android.Manifest.permission.READ_EXTERNAL_STORAGE)
      == PackageManager.PERMISSION_GRANTED
      && checkSelfPermission(
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
      == PackageManager.PERMISSION_GRANTED;
  }

  // Is there a game here that we can start.
  private void askForGame() {
    // The app's own folder is checked first, so a game there never triggers the storage prompt.
    if (importing) return;
    if (dialog != null && dialog.isShowing()) return;

    // 1) The app's own folder, usable without storage access.
    File own = getExternalFilesDir(null);
    if (own != null && hasGame(new File(own, "assets"))) return;

    // 2) Do we have storage folder access?
    if (!hasStorageAccess()) {
      // After "Not now" nothing is shown, not even where the game goes.
      if (!notNow) askAllFilesAccess();
      return;
    }
    File sd = new File(Environment.getExternalStorageDirectory(), "Black");
    // Created so the player can find the folder to copy into.
    sd.mkdirs();
    if (hasGame(sd) || hasGame(new File(sd, "assets"))) return;
    // 3) Black folders on SD cards.
    for (File card : cardFolders())
      if (hasGame(card) || hasGame(new File(card, "assets")))
        return;
    // No game found anywhere.
    tellWhereTheGameGoes();
  }

  // Black folders at the top of every SD card.
  private List<File> cardFolders() {
    List<File> out = new ArrayList<>();
    // Index 0 of getExternalFilesDirs is the primary storage; entries may be null. Four levels up
    // from /storage/<card>/Android/data/<package>/files: files to <package>, to data, to Android,
    // to /storage/<card>.
    if (!ALL_FILES_ACCESS) {
      // Every app folder after the first one is on a card; four levels up is the card's root.
      File[] own = getExternalFilesDirs(null);
      for (int i = 1; i < own.length; i++) {
        File f = own[i];
        for (int up = 0; f != null && up < 4; up++)
          f = f.getParentFile();
        if (f != null)
          out.add(new File(f, "Black"));
      }
      return out;
    }
    StorageManager sm = getSystemService(StorageManager.class);
    if (sm == null) return out;
    // Skips the primary volume, unmounted ones and those without a directory.
    for (StorageVolume v : sm.getStorageVolumes()) {
      File d = v.getDirectory();
      if (v.isPrimary() || d == null
        || !Environment.MEDIA_MOUNTED.equals(v.getState()))
        continue;
      out.add(new File(d, "Black"));
    }
    return out;
  }

  // Paths of the Black folders on SD cards.
  public String[] cardFolderPaths() {
    List<File> cards = cardFolders();
    String[] out = new String[cards.size()];
    for (int i = 0; i < out.length; i++)
      out[i] = cards.get(i).getPath();
    return out;
  }

  private void tellOfUpdate() {
    // One dialog at a time, and never over the dialog already on screen.
    if (update == null || importing || !resumed) return;
    if (isFinishing()
      || (dialog != null && dialog.isShowing()))
      return;

    // Cleared once shown, so each found release is offered only once.
    final UpdateChecker.Release u = update;
    update = null;

    // Left empty if the lookup throws, and the "you have" part is then left out.
    String installed = "";
    try { installed = getPackageManager()
      .getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception ignored) {}

    StringBuilder msg = new StringBuilder(u.name + " is available");
    if (!installed.isEmpty())
      msg.append(" (you have ").append(installed).append(")");
    msg.append('.');

    if (!u.changes.isEmpty())
      msg.append("\n\nWhat's new:\n").append(u.changes);

    msg.append("\n\nInstall it over this one: your settings and saves stay.");

    final CheckBox skip = new CheckBox(this);
    skip.setText("Don't ask again for this version");
    skip.setPadding(32, 16, 32, 16);
    
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);

    TextView message = new TextView(this);
    message.setText(msg.toString());
    message.setPadding(48, 32, 48, 16);
    // One-argument setTextSize is in sp.
    message.setTextSize(14);

    box.addView(message);
    box.addView(skip);

    dialog = new AlertDialog.Builder(this)
      .setTitle("Update available")
      .setView(box)
      .setPositiveButton("Download", (d, w) -> {
        // The skip is only stored when a button is pressed. Closing the dialog any other way
        // leaves the version to be offered again.
        if (skip.isChecked())
          UpdateChecker.skip(this, u.tag);
        // The APK itself when the release has one, else the release page.
        open(u.apk != null ? u.apk : u.page);
      })
      .setNegativeButton("No", (d, w) -> {
        if (skip.isChecked())
          UpdateChecker.skip(this, u.tag);
      })
      .show();
  }

  private void open(String link) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    } catch (ActivityNotFoundException ignored) {
      // No app can open links.
    }
  }

  // A game is either default.xbe with its folders or a disc image.
  private static boolean hasGame(File dir) {
    // default.xbe directly in the folder, or any entry ending in .iso in any case. listFiles is
    // null for a missing or unreadable folder.
    if (new File(dir, "default.xbe").exists()) {
      return true;
    }
    File[] files = dir.listFiles();
    if (files == null) {
      return false;
    }
    for (File file : files) {
      if (file.getName().toLowerCase(Locale.ROOT).endsWith(".iso")) {
        return true;
      }
    }
    return false;
  }

  private void askAllFilesAccess() {
    // Not cancelable, so the player must choose. Any choice dismisses it, and dismissing offers a
    // pending update.
    dialog = new AlertDialog.Builder(this)
      .setTitle("Storage access")
      .setMessage(
        "Black Android reads the game from the Black folder on your phone's storage:"
          + "\n\n/storage/emulated/0/Black\n\n"
          + (ALL_FILES_ACCESS
          ? "On the next screen turn on \"Allow access to manage all files\" for Black Android, then come back."
          : "Allow Black Android to access your storage on the next screen."))
      .setCancelable(false)
      .setPositiveButton("Allow access", (d, w) -> openAccessSettings())
      .setNegativeButton("Not now", (d, w) -> notNow = true)
      .setNeutralButton("Import game", (d, w) -> startImport())
      .setOnDismissListener(d -> tellOfUpdate())
      .show();
  }

  private void tellWhereTheGameGoes() {
    dialog = new AlertDialog.Builder(this)
      .setTitle("Game files")
      .setMessage(
        "Copy the game into the Black folder on your phone's storage:\n\n"
          + "/storage/emulated/0/Black\n\n"
          + "or into a Black folder at the top of your SD card.\n\n"
          + "Its disc image (.iso), or default.xbe with its folders."
          + " The game starts as soon as they are there.\n\n"
          + "Or import the disc image from your Downloads, a cloud drive"
          + " or a USB stick.")
      .setPositiveButton("OK", null)
      .setNeutralButton("Import game", (d, w) -> startImport())
      .setOnDismissListener(d -> tellOfUpdate())
      .show();
  }

  private void startImport() {
    // The import only counts as running when pick reports it started.
    importing = importer.pick();
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    // The request of the import file picker.
    if (req != GameImporter.REQUEST) {
      super.onActivityResult(req, res, data);
      return;
    }

    // Cancelled picker or no data ends the import with nothing copied.
    Uri picked = (res == RESULT_OK && data != null) ? data.getData() : null;
    if (picked == null) {
      importing = false;
      return;
    }

    // The shared Black folder when we can write there, else the app's own folder.
    File dest = hasStorageAccess()
      ? new File(Environment.getExternalStorageDirectory(), "Black")
      : new File(getExternalFilesDir(null), "assets");

    // importing is cleared first, because askForGame returns early while it is set.
    importer.copy(picked, dest, found -> {
      importing = false;
      if (!found) askForGame();
      tellOfUpdate();
    });
  }

  private void openAccessSettings() {
    if (!ALL_FILES_ACCESS) {
      // Rationale is false both before the first request and after a permanent denial.
      // storageAsked tells them apart.
      if (storageAsked
        && !shouldShowRequestPermissionRationale(
          android.Manifest.permission.READ_EXTERNAL_STORAGE))
        // Asked before and denied for good: only the app settings can grant it now.
        startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getPackageName())));
      else {
        storageAsked = true;
        requestPermissions(new String[] {
          android.Manifest.permission.READ_EXTERNAL_STORAGE,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
          STORAGE_REQUEST);
      }
      return;
    }
    try {
      // Per-app screen first, then the general list, then the app's details as a last resort.
      startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        Uri.parse("package:" + getPackageName())));
    } catch (ActivityNotFoundException e1) {
      try {
        // The general all files access list.
        startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
      } catch (ActivityNotFoundException e2) {
        startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getPackageName())));
      }
    }
  }

  // Has the storage permission been requested yet?
  private boolean storageAsked;

}
