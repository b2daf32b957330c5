// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that owns the whole screen: in full-screen mode the soft keys reach keyPressed as -6
 * and -7 instead of being taken for commands.
 */
public abstract class FullCanvas extends Canvas {
  /**
   * Unlike Nokia's FullCanvas, addCommand is not refused.
   */
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
