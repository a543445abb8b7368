// Stand-in for SDL3's Java layer (org.libsdl.app), which no registry serves. Only the members that
// BlackActivity uses: it loads the native libraries and shows a surface, nothing more.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
  // Set when a library fails to load. The layout and surface are then left null.
  protected static boolean mBrokenLibraries;
  protected static SurfaceView mSurface;
  protected static ViewGroup mLayout;

  protected String[] getLibraries() {
    return new String[] { "SDL3", "main" };
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    mSurface = null;
    mLayout = null;
    try {
      for (String lib : getLibraries())
        System.loadLibrary(lib);
      mBrokenLibraries = false;
    } catch (UnsatisfiedLinkError e) {
      mBrokenLibraries = true;
      return;
    }
    mSurface = new SurfaceView(this);
    mLayout = new FrameLayout(this);
    mLayout.addView(mSurface);
    setContentView(mLayout);
  }

  public static native void onNativeMouse(int button, int action, float x, float y, boolean relative);
}
