/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves:
 * hands out a DirectGraphics that converts 4444 ARGB pixels and draws them with drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
          int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            int p = pixels[offset + row * scanlength + col] & 0xFFFF;
            int argb = ((p >> 12) & 15) * 0x11000000 | ((p >> 8) & 15) * 0x110000
                | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
            rgb[row * width + col] = transparency ? argb : argb | 0xFF000000;
          }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
      }
    };
  }
}
