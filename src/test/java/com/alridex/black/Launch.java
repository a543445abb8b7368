package com.alridex.black;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a phone would and prints the dialog it shows. Asserts nothing:
 * mvn -q -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void launch() throws Exception {
    // The phone's primary shared storage.
    ShadowEnvironment.addExternalDir("emulated/0");
    Robolectric.buildActivity(BlackActivity.class).setup();
    // The startup update check answers within a few seconds.
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("UpdateCheck")) t.join(20000);
    shadowOf(Looper.getMainLooper()).idle();

    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    if (d == null || !d.isShowing()) {
      System.err.println("No dialog is showing.");
      return;
    }
    System.err.println("== " + shadowOf(d).getTitle() + " ==");
    // The update dialog's message is a view of its own.
    View box = shadowOf(d).getView();
    System.err.println(box != null
      ? ((TextView) ((ViewGroup) box).getChildAt(0)).getText() : shadowOf(d).getMessage());
    for (int which : new int[] {
      AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
      Button b = d.getButton(which);
      if (b.getVisibility() == View.VISIBLE) System.err.println("[" + b.getText() + "]");
    }
  }
}
