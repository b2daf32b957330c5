// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves.
package com.nokia.mid.ui;

/**
 * Draws raw pixel arrays. Manipulation 0 draws as given, 8192 mirrors left to right. Formats:
 * 4444 (short per pixel: 4 bits each of alpha, red, green, blue) and 1 (one bit a pixel, set is
 * black).
 */
public interface DirectGraphics {
  /**
   * Nokia's DirectGraphics also has shape drawing, pixel reading and format queries.
   */
  void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

  void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
