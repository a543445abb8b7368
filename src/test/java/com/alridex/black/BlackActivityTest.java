package com.alridex.black;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import github.ReleaseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BlackActivityTest {
  private File shared;
  private Path releases;
  private HttpServer api;
  private ActivityController<BlackActivity> controller;
  private BlackActivity activity;

  @Before
  public void phone() throws Exception {
    ShadowEnvironment.addExternalDir("emulated/0");
    shared = new File(Environment.getExternalStorageDirectory(), "Black");
    releases = Files.createTempDirectory("releases").resolve(UpdateChecker.REPO);
    Files.createDirectories(releases);
    api = ReleaseServer.start(0, releases.getParent().getParent());
    System.setProperty("black.api", "http://127.0.0.1:" + api.getAddress().getPort());
  }

  @After
  public void stop() {
    Locale.setDefault(Locale.US);
    api.stop(0);
  }

  private void start() throws Exception {
    controller = Robolectric.buildActivity(BlackActivity.class).setup();
    activity = controller.get();
    settle();
  }

  // Waits for the update check and the import, then runs what they posted.
  private static void settle() throws Exception {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("UpdateCheck") || t.getName().equals("GameImport"))
        t.join(10000);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static AlertDialog dialog() {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    return d != null && d.isShowing() ? d : null;
  }

  private static String title() {
    AlertDialog d = dialog();
    return d == null ? null : shadowOf(d).getTitle().toString();
  }

  private static void click(int button) {
    dialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private File own() {
    return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "assets");
  }

  private static File game(File dir, String name) throws Exception {
    dir.mkdirs();
    File f = new File(dir, name);
    Files.write(f.toPath(), new byte[] { 1, 2, 3 });
    return f;
  }

  // All files access: MODE_ERRORED takes it away, MODE_ALLOWED gives it back.
  private static void access(int mode) {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class))
      .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
        RuntimeEnvironment.getApplication().getPackageName(), mode);
  }

  private View surface() {
    return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
      .getChildAt(0);
  }

  private void release(String name, String json) throws Exception {
    Files.writeString(releases.resolve(name + ".json"), json.replace('\'', '"'));
  }

  private static final String NEWER = "{'tag_name': 'v1.1', 'name': 'Black 1.1',"
    + " 'html_url': 'https://example.com/page', 'draft': false, 'prerelease': false,"
    + " 'created_at': '2026-02-01T00:00:00Z', 'assets': [{'name': 'Black.APK',"
    + " 'browser_download_url': 'https://example.com/black.apk'}],"
    + " 'body': '## What\\u0027s Changed\\n* Faster start by @dev in https://x/1\\n'}";

  @Test
  public void startsWithSurfaceOwnFolderAndUpdateCheck() throws Exception {
    release("newer", NEWER);
    game(own(), "default.xbe");
    start();
    assertTrue(surface() instanceof SurfaceView);
    assertTrue(own().isDirectory());
    assertEquals("Update available", title());
  }

  @Test
  public void searchesSharedAndCardFoldersThenAsksForTheGame() throws Exception {
    start();
    assertTrue(shared.isDirectory());
    assertEquals("Game files", title());
    // One dialog at a time.
    controller.pause().resume();
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    dialog().dismiss();

    File card = ShadowEnvironment.addExternalDir("1234-5678");
    shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(
      new StorageVolumeBuilder("card", card, "SD card", Process.myUserHandle(), "mounted")
        .setIsPrimary(false).build());
    assertArrayEquals(new String[] { new File(card, "Black").getPath() }, activity.cardFolderPaths());
    game(new File(card, "Black/assets"), "GAME.ISO");
    controller.pause().resume();
    assertNull(dialog());
  }

  @Test
  public void gameInOwnFolderNeedsNoAccess() throws Exception {
    access(AppOpsManager.MODE_ERRORED);
    game(own(), "game.iso");
    start();
    assertNull(dialog());
  }

  @Test
  public void upperCaseDiscImageIsAGameInEveryLocale() throws Exception {
    Locale.setDefault(new Locale("tr", "TR"));
    start();
    importGame(game(Files.createTempDirectory("downloads").toFile(), "GAME.ISO"));
    assertTrue(new File(shared, "GAME.ISO").isFile());
    controller.pause().resume();
    assertNull(dialog());
  }

  @Test
  public void storageAccessPromptButtons() throws Exception {
    access(AppOpsManager.MODE_ERRORED);
    start();
    assertEquals("Storage access", title());
    click(AlertDialog.BUTTON_POSITIVE);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
    assertEquals(Uri.parse("package:com.alridex.black"), settings.getData());

    controller.pause().resume();
    click(AlertDialog.BUTTON_NEGATIVE);
    // "Not now" keeps this instance quiet.
    controller.pause().resume();
    assertNull(dialog());
  }

  // Picks through "Import game" and answers the picker with the file, or cancels it.
  private void importGame(File picked) throws Exception {
    click(AlertDialog.BUTTON_NEUTRAL);
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(35345, pick.requestCode);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    shadowOf(activity).receiveResult(pick.intent,
      picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
      picked == null ? null : new Intent().setData(Uri.fromFile(picked)));
    settle();
  }

  @Test
  public void importCopiesDiscImageIntoOwnOrSharedFolder() throws Exception {
    File downloads = Files.createTempDirectory("downloads").toFile();
    access(AppOpsManager.MODE_ERRORED);
    start();
    importGame(game(downloads, "Game.iso"));
    assertTrue(new File(own(), "Game.iso").isFile());
    assertNull(dialog());
    controller.pause().resume();
    assertNull(dialog());

    new File(own(), "Game.iso").delete();
    access(AppOpsManager.MODE_ALLOWED);
    controller.pause().resume();
    importGame(game(downloads, "Other.iso"));
    assertTrue(new File(shared, "Other.iso").isFile());
    assertNull(dialog());
  }

  @Test
  public void importOfNonGameOrCancelAsksAgain() throws Exception {
    start();
    importGame(game(Files.createTempDirectory("downloads").toFile(), "notes.txt"));
    assertFalse(new File(shared, "notes.txt").exists());
    assertEquals("Game files", title());
    importGame(null);
    assertNull(dialog());
    controller.pause().resume();
    assertEquals("Game files", title());
  }

  private static KeyEvent key(int action, int code, int repeat, int source, int device) {
    return new KeyEvent(0, 0, action, code, repeat, 0, device, 0, 0, source);
  }

  private static MotionEvent move(int source, int device) {
    return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
      new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
      new MotionEvent.PointerCoords[] { new MotionEvent.PointerCoords() },
      0, 0, 1, 1, device, 0, source, 0);
  }

  @Test
  public void loosePadsGoToNativeCode() throws Exception {
    start();
    int pad = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
    for (int code : new int[] { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_LEFT }) {
      assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, 0, pad, 7)));
      // A repeat is swallowed, so SDL never sees the key either.
      assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, 1, pad, 7)));
      assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code, 0, pad, 7)));
    }
    assertTrue(activity.dispatchGenericMotionEvent(move(InputDevice.SOURCE_JOYSTICK, 7)));
    controller.windowFocusChanged(false);
  }

  @Test
  public void sdlJoysticksOtherSourcesAndBrokenLibrariesGoToSdl() throws Exception {
    start();
    InputDevice joystick = new InputDevice.Builder().setId(8)
      .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
    shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(joystick);
    int pad = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
    assertFalse(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, pad, 8)));
    assertFalse(activity.dispatchGenericMotionEvent(move(InputDevice.SOURCE_JOYSTICK, 8)));
    // A keyboard's arrow keys and a mouse.
    assertFalse(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0,
      InputDevice.SOURCE_KEYBOARD, 7)));
    assertFalse(activity.dispatchGenericMotionEvent(move(InputDevice.SOURCE_MOUSE, 7)));

    ReflectionHelpers.setStaticField(org.libsdl.app.SDLActivity.class, "mBrokenLibraries", true);
    assertFalse(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, pad, 7)));
    assertFalse(activity.dispatchGenericMotionEvent(move(InputDevice.SOURCE_JOYSTICK, 7)));
  }

  @Test
  public void capturedPointerGoesToSdl() throws Exception {
    start();
    View surface = surface();
    ReflectionHelpers.callInstanceMethod(surface.getViewRootImpl(), "dispatchPointerCaptureChanged",
      ReflectionHelpers.ClassParameter.from(boolean.class, true));
    shadowOf(Looper.getMainLooper()).idle();
    MotionEvent moved = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 2, 0);
    moved.addBatch(1, 3, 4, 1, 1, 0);
    for (MotionEvent e : new MotionEvent[] { moved,
      MotionEvent.obtain(0, 0, MotionEvent.ACTION_BUTTON_PRESS, 0, 0, 0),
      MotionEvent.obtain(0, 0, MotionEvent.ACTION_BUTTON_RELEASE, 0, 0, 0),
      MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 0, 0, 0),
      MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 0, 0, 0) })
      assertTrue(surface.dispatchCapturedPointerEvent(e));
  }

  @Test
  public void systemBarsHideOnFocus() throws Exception {
    start();
    controller.windowFocusChanged(true);
    assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes()
      & WindowInsets.Type.systemBars());
  }

  private static ViewGroup updateBox() {
    return (ViewGroup) shadowOf(dialog()).getView();
  }

  private Uri opened() {
    return shadowOf(activity).getNextStartedActivity().getData();
  }

  @Test
  public void startupCheckOffersNewerReleaseUntilSkipped() throws Exception {
    release("newer", NEWER);
    game(own(), "default.xbe");
    start();
    assertEquals("Update available", title());
    assertTrue(((TextView) updateBox().getChildAt(0)).getText().toString().startsWith(
      "Black 1.1 is available (you have 1.0).\n\nWhat's new:\n• Faster start\n\n"));
    ((CheckBox) updateBox().getChildAt(1)).setChecked(true);
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Uri.parse("https://example.com/black.apk"), opened());

    start();
    assertNull(dialog());
    activity.checkForUpdates();
    settle();
    assertEquals("Update available", title());
  }

  @Test
  public void startupCheckShowsNothingWithoutNewerRelease() throws Exception {
    game(own(), "default.xbe");
    start();
    assertNull(dialog());
    release("same", NEWER.replace("v1.1", "1.0"));
    start();
    assertNull(dialog());
    api.stop(0);
    start();
    assertNull(dialog());
  }

  @Test
  public void updateWaitsForTheDialogOnScreen() throws Exception {
    release("newer", NEWER);
    start();
    assertEquals("Game files", title());
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Update available", title());
  }

  @Test
  public void startupCheckCanBeTurnedOff() throws Exception {
    assertTrue(BlackActivity.isStartupCheckEnabled(RuntimeEnvironment.getApplication()));
    BlackActivity.setStartupCheckEnabled(RuntimeEnvironment.getApplication(), false);
    release("newer", NEWER);
    game(own(), "default.xbe");
    start();
    assertNull(dialog());
  }

  @Test
  public void manualCheckAnswersEveryTime() throws Exception {
    BlackActivity.setStartupCheckEnabled(RuntimeEnvironment.getApplication(), false);
    game(own(), "default.xbe");
    start();
    activity.checkForUpdates();
    activity.checkForUpdates();
    settle();
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals("No update", title());
    assertEquals("You have the latest version (1.0).", shadowOf(dialog()).getMessage().toString());
    click(AlertDialog.BUTTON_POSITIVE);

    release("newer", NEWER.replace("'assets'", "'files'"));
    activity.checkForUpdates();
    settle();
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Uri.parse("https://example.com/page"), opened());

    // A refusal such as a rate limit is no answer either.
    api.createContext("/repos/" + UpdateChecker.REPO + "/releases/latest", ex -> {
      ex.sendResponseHeaders(403, -1);
      ex.close();
    });
    activity.checkForUpdates();
    settle();
    assertEquals("Update check failed", title());
    click(AlertDialog.BUTTON_POSITIVE);

    api.stop(0);
    activity.checkForUpdates();
    settle();
    assertEquals("Update check failed", title());
  }

  @Test
  public void versionsCompareByNumericParts() {
    assertTrue(UpdateChecker.compare("1.10", "1.9") > 0);
    assertEquals(0, UpdateChecker.compare("v1.2", "1.2.0"));
    assertEquals(0, UpdateChecker.compare("2-beta2", "2"));
    assertTrue(UpdateChecker.compare("1.0.1", "1") > 0);
    assertEquals(0, UpdateChecker.compare("3rc1.x", "3.0"));
    assertTrue(UpdateChecker.compare("1.1", null) > 0);
  }

  private static String changes(String body) {
    return ReflectionHelpers.callStaticMethod(UpdateChecker.class, "changes",
      ReflectionHelpers.ClassParameter.from(String.class, body));
  }

  @Test
  public void whatsChangedItems() {
    assertEquals("", changes("* Not listed\n"));
    assertEquals("• Fix by @a\n• Other", changes("Intro\n## What's Changed\n"
      + "* Fix by @a by @dev in https://x/1\n- Other in https://x/2\n## New\n* Later"));
    assertEquals("• A", changes("## What's Changed\r\n* A\r\n**Full Changelog**: x\n* B"));
    StringBuilder many = new StringBuilder("## What's Changed\n");
    for (int i = 1; i <= 12; i++) many.append("* ").append(i).append('\n');
    assertTrue(changes(many.toString()).endsWith("• 10\n• …"));
  }
}
