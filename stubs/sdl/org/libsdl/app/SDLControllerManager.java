// Stand-in for SDL3's controller manager (org.libsdl.app): only the check BlackActivity calls.
package org.libsdl.app;

import android.view.InputDevice;

public class SDLControllerManager {
  // SDL opens every existing device with a joystick class source as a joystick.
  public static boolean isDeviceSDLJoystick(int deviceId) {
    InputDevice device = InputDevice.getDevice(deviceId);
    return device != null
      && (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0;
  }
}
