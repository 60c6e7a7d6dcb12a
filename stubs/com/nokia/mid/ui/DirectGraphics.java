/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves:
 * only the pixel blit that the client calls, drawn through MIDP Graphics.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
  int TYPE_USHORT_4444_ARGB = 4444;

  void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
      int x, int y, int width, int height, int manipulation, int format);
}
