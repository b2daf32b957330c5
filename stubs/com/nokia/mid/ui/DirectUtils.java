// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
  static final int FLIP_HORIZONTAL = 8192;

  /** Returns a DirectGraphics that draws onto g, inside its clip. */
  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      // Reads every short array as 4444 whatever format says, whereas Nokia's API honours the
      // format.
      public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            int p = pixels[offset + row * scanlength + col];
            int alpha = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
            argb[row * width + col] = alpha << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
          }
        }
        draw(g, argb, x, y, width, height, manipulation);
      }

      // Ignores transparencyMask, which Nokia's API applies.
      public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            int bit = offset + row * scanlength + col;
            boolean set = (pixels[bit >> 3] >> (7 - (bit & 7)) & 1) != 0;
            argb[row * width + col] = set ? 0xFF000000 : 0xFFFFFFFF;
          }
        }
        draw(g, argb, x, y, width, height, manipulation);
      }
    };
  }

  private static void draw(Graphics g, int[] argb, int x, int y, int width, int height, int manipulation) {
    // Other manipulations, such as Nokia's rotations and vertical flip, draw unflipped here.
    if (manipulation == FLIP_HORIZONTAL) {
      for (int row = 0; row < height; row++) {
        for (int start = row * width, end = start + width - 1; start < end; start++, end--) {
          int swap = argb[start];
          argb[start] = argb[end];
          argb[end] = swap;
        }
      }
    }
    g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
  }
}
