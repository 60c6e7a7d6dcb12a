/*
 * Stand-in for Nokia's com.nokia.mid.ui.DeviceControl, which no registry serves:
 * the emulator has no backlight, so setting the lights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
  public static void setLights(int num, int level) {
  }
}
