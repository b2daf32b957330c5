/*
 * A full-screen canvas base class that shows /start.png for the first introFrames paints and then
 * hands painting to the subclass's gPaint. It draws the tile map held in its GameData through an
 * off-screen buffer. It loads sprites from .raw resources into 4444 ARGB pixel arrays and draws
 * them with DirectGraphics, and it wraps sound and vibration behind the GameData settings.
 * graphics and directGraphics are set only inside paint, so drawScrolled and drawSprite work only
 * after paint has run and draw to that paint's Graphics.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class SpriteCanvas extends FullCanvas {
  GameData data = new GameData();
  Graphics graphics;
  /**
   * Pixel arrays indexed by the byte stored in each header's slot [1]; the array grows five slots
   * at a time.
   */
  short[][] sprites = new short[0][];
  int spriteCount = 0;
  /**
   * Next free sprite id; it starts at 1 so that 0 stays the no-sprite id.
   */
  int headerCount = 1;
  DirectGraphics directGraphics;
  private int width;
  private int height;
  /**
   * Number of paint calls that show the start image before gPaint takes over.
   */
  int introFrames = 30;

  SpriteCanvas() {
    this.width = getWidth();
    this.height = getHeight();
  }

  /**
   * Draws one pixel through a byte-array drawPixels call; returns false when the call succeeds and
   * true when it throws.
   */
  static boolean supportsDirectDraw() {
    try {
      byte[] buffer = { 0 };
      DirectGraphics drawer = DirectUtils.getDirectGraphics(Image.createImage(1, 1).getGraphics());
      drawer.drawPixels(buffer, null, 0, 8, -1, 0, 8, 1, 0, 1);
      return false;
    } catch (Exception e) {
    }
    return true;
  }

  public final void paint(Graphics g) {
    try {
      this.graphics = g;
      directGraphics = DirectUtils.getDirectGraphics(g);
      if (this.introFrames > 0) {
        // The start image is loaded again on every intro paint; any exception during painting is
        // dropped, leaving that frame as drawn so far.
        Image intro = Image.createImage("/start.png");
        g.drawImage(intro, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.introFrames--;
      } else {
        gPaint(g);
      }
    } catch (Exception e) {
    }
  }

  abstract void gPaint(Graphics g);

  final void vibrate(int duration, int magnitude) {
    try {
      // Skipped while GameData.loading is set, when vibration is off, or when either argument is
      // not positive.
      if (GameData.vibrationOn && duration > 0 && magnitude > 0 && !GameData.loading) {
        DeviceControl.startVibra(duration, magnitude);
      }
    } catch (Exception e) {
    }
  }

  final void playSound(Sound s) {
    try {
      if (GameData.soundOn && !GameData.loading) {
        s.play(1);
      }
    } catch (Exception e) {
    }
  }

  /**
   * offsetX and offsetY are pixel scroll positions. The tile part is clamped so the buffer never
   * reads past the map edge, and tiles are redrawn only when it changes. The sub-tile remainder
   * then shifts the buffer left and up by 0 to 15 pixels; for example offsetX 37 gives tile column
   * 2 and a 5-pixel shift.
   */
  final void drawScrolled(int offsetX, int offsetY) {
    try {
      int scrollX = offsetX >> 4;
      int scrollY = offsetY >> 4;
      if (scrollX < 0) {
        scrollX = 0;
      } else if (scrollX > this.data.mapWidth - this.data.tilesWide) {
        scrollX = this.data.mapWidth - this.data.tilesWide;
      }
      if (scrollY < 0) {
        scrollY = 0;
      } else if (scrollY > this.data.mapHeight - this.data.tilesHigh) {
        scrollY = this.data.mapHeight - this.data.tilesHigh;
      }
      Graphics g = this.data.bufferGraphics;
      if (scrollX != this.data.scrollX || scrollY != this.data.scrollY) {
        this.data.scrollX = scrollX;
        this.data.scrollY = scrollY;
        int tilesW = this.data.tilesWide;
        int tilesH = this.data.tilesHigh;
        byte[] map = this.data.tiles;
        int mapW = this.data.mapWidth;
        Image tileset = this.data.tileSheet;
        for (int ix = 0; ix < tilesW; ix++) {
          for (int iy = 0; iy < tilesH; iy++) {
            int index = map[ix + scrollX + (iy + scrollY) * mapW] & 255;
            g.setClip(ix << 4, iy << 4, 16, 16);
            // Clipping to the 16x16 cell and drawing the whole sheet offset by the tile's sheet
            // column and row shows just that tile; with 8 tiles per row, index 10 is sheet column
            // 2, row 1.
            g.drawImage(tileset, (ix - index % this.data.tilesPerRow) << 4, (iy - index / this.data.tilesPerRow) << 4, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      this.graphics.drawImage(this.data.buffer, -(offsetX & 0xF), -(offsetY & 0xF), Graphics.TOP | Graphics.LEFT);
    } catch (Exception e) {
    }
  }

  /**
   * Reads /name.raw and returns 0, the no-sprite id, on any failure.
   */
  int loadSprite(String name) {
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".raw"));
      int id = readSprite(in);
      in.close();
      return id;
    } catch (Exception e) {
    }
    return 0;
  }

  /**
   * Layout: unsigned width and height bytes, signed x and y hot-spot bytes, then width*height
   * 16-bit pixels. The sprite's slot in sprites is stored as a byte in header slot [1].
   */
  final int readSprite(DataInputStream in) throws Exception {
    int width = in.readUnsignedByte();
    int height = in.readUnsignedByte();
    byte[] header = new byte[4];
    header[0] = ((byte) width);
    header[1] = ((byte) height);
    header[2] = in.readByte();
    header[3] = in.readByte();
    int size = width * height;
    byte[] spriteIndex = new byte[1];
    spriteIndex[0] = ((byte) this.spriteCount);
    short[] spriteData = new short[size];
    for (int i = 0; i < spriteData.length; i++) {
      spriteData[i] = in.readShort();
    }
    // Both tables grow by five slots when full; they are counted separately because the header
    // table keeps slot 0 reserved.
    if (this.headerCount == this.data.spriteData.length) {
      byte[][][] newHeaders = new byte[this.headerCount + 5][][];
      System.arraycopy(this.data.spriteData, 0, newHeaders, 0, this.headerCount);
      this.data.spriteData = newHeaders;
    }
    if (this.spriteCount == this.sprites.length) {
      short[][] newSprites = new short[this.spriteCount + 5][];
      System.arraycopy(this.sprites, 0, newSprites, 0, this.spriteCount);
      this.sprites = newSprites;
    }
    this.data.spriteData[this.headerCount] = new byte[][] { header, spriteIndex, null };
    this.sprites[(this.spriteCount++)] = spriteData;
    // Returns the id before incrementing, so the first sprite loaded gets id 1.
    return this.headerCount++;
  }

  /**
   * The sign of id selects horizontal mirroring. A flip of 1 also mirrors, while 2 and 4 rotate by
   * 90 and 270 degrees, and any other flip keeps the id's choice. The sprite is drawn only when
   * its box, placed by the hot spot, touches the screen; pixels go to DirectGraphics as 4444 ARGB
   * shorts with transparency.
   */
  final void drawSprite(int id, int x0, int y0, int flip) {
    try {
      if (id == 0) {
        return;
      }
      byte[][] sprite = this.data.spriteData[Math.abs(id)];
      int xOffset = sprite[0][2];
      if (id < 0) {
        xOffset = sprite[0][0] - xOffset;
      }
      int x = x0 - xOffset;
      int y = y0 - sprite[0][3];
      byte w = sprite[0][0];
      byte h = sprite[0][1];
      if (x > -w && x <= this.width && y > -h && y <= this.height) {
        int manipulation = id > 0 ? 0 : 8192;
        manipulation = flip == 1 ? 8192 : flip == 2 ? 90 : flip == 4 ? 270 : manipulation;
        this.directGraphics.drawPixels(this.sprites[sprite[1][0]], true, 0, w, x, y, w, h, manipulation, 4444);
      }
    } catch (Exception e) {
    }
  }
}
