/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a MIDP Canvas that asks for the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
