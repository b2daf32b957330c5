/*
 * Holds the shared game state: static settings kept in a record store, a tile map of 16-pixel
 * tiles drawn through an off-screen buffer, sprite headers, and frame timing. loadMap or readMap
 * fill the map and set the cached scroll to -1, so the next SpriteCanvas.drawScrolled redraws
 * every tile; createBuffer and loadTileSheet must have run before that draw.
 * SpriteCanvas.readSprite fills spriteData, and the collision tests here read it. In those tests a
 * negative sprite id means the sprite is mirrored horizontally and id 0 means no sprite.
 * persistSettings(false) loads the settings at start-up and persistSettings(true) writes them
 * back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameData {
  static final boolean DEBUG = false;
  static boolean vibrationOn = true;
  static boolean soundOn = true;
  static boolean hintsOn = false;
  /**
   * While true, vibrate and playSound in SpriteCanvas do nothing; SpyGirl sets it during the
   * start-up logo and clears it when a level starts.
   */
  static boolean loading = false;
  /**
   * Saved as three bytes, so only the low 24 bits survive persistSettings; for example 70000 is
   * stored as 1, 17, 112.
   */
  static int score = 0;
  /**
   * Highest unlocked level index; the level menu lists maxLevel + 1 entries, so 0 offers one level
   * and 7 offers eight.
   */
  static byte maxLevel = 0;
  static boolean extraOption = false;
  static boolean introShown = true;
  static final int FLAG_ONE = 1;
  static final int FLAG_TWO = 2;
  static final int FLAG_FOUR = 4;
  /**
   * Off-screen image holding whole tiles for the current tile-level scroll position; it is redrawn
   * only when that position changes.
   */
  Image buffer;
  Graphics bufferGraphics;
  /**
   * Number of whole 16-pixel tiles that fit the buffer; for example 176 by 208 pixels gives 11 by
   * 13.
   */
  int tilesWide;
  int tilesHigh;
  Image tileSheet;
  int tilesPerRow;
  /**
   * Row-major tile indices, one unsigned byte per cell; after loadMap reuses a larger array it may
   * be longer than mapWidth * mapHeight.
   */
  byte[] tiles;
  int mapWidth;
  int mapHeight;
  int pixelWidth;
  int pixelHeight;
  /**
   * Tile position last drawn into the buffer; -1 never matches a clamped position, so it forces a
   * full redraw.
   */
  int scrollX;
  int scrollY;
  /**
   * Indexed by sprite id: [0] holds width, height, x hot spot and y hot spot; [1] holds the index
   * into SpriteCanvas.sprites; [2] is left null by readSprite. Slot 0 stays empty because id 0
   * means no sprite.
   */
  byte[][][] spriteData = new byte[1][][];
  int nextSpriteIndex = 1;
  static final int TYPE_NONE = 0;
  static final int TYPE_ONE = 1;
  static final int DIR_NONE = 0;
  static final int DIR_ONE = 1;
  static final int DIR_TWO = 2;
  static final int DIR_THREE = 3;
  private long previousTime;
  private long frameStart;
  long frameDelta;

  final void createBuffer(int w, int h) {
    // Shifting by 4 divides by 16 and drops the remainder, so a partial tile column or row at the
    // edge is not counted.
    this.tilesWide = (w >> 4);
    this.tilesHigh = (h >> 4);
    this.buffer = Image.createImage(w, h);
    this.bufferGraphics = this.buffer.getGraphics();
  }

  final void loadTileSheet(String name) throws Exception {
    try {
      this.tileSheet = Image.createImage(name);
      // Tiles are 16 pixels wide, so the sheet width divided by 16 gives how many tiles each sheet
      // row holds; if loading fails, the error is printed and the previous sheet is kept.
      this.tilesPerRow = (this.tileSheet.getWidth() >> 4);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Layout is byte 0 width, byte 1 height, then width*height tile bytes. The tile array is reused
   * when it is large enough, so a 10x10 map loaded after a 20x20 one keeps the 400-byte array and
   * copies only the first 100 bytes.
   */
  final void loadMap(byte[] raw) throws Exception {
    this.scrollX = (this.scrollY = -1);
    this.mapWidth = (raw[0] & 0xFF);
    this.mapHeight = (raw[1] & 0xFF);
    this.pixelWidth = (this.mapWidth << 4);
    this.pixelHeight = (this.mapHeight << 4);
    int size = this.mapWidth * this.mapHeight;
    if ((this.tiles == null) || (this.tiles.length < size)) {
      this.tiles = new byte[size];
    }
    System.arraycopy(raw, 2, this.tiles, 0, size);
  }

  /**
   * Same layout as loadMap but read from a stream, always into an array of exactly width*height
   * bytes; readFully throws if the stream ends early.
   */
  final void readMap(DataInputStream in) throws Exception {
    this.scrollX = (this.scrollY = -1);
    this.mapWidth = in.readUnsignedByte();
    this.mapHeight = in.readUnsignedByte();
    this.pixelWidth = (this.mapWidth << 4);
    this.pixelHeight = (this.mapHeight << 4);
    this.tiles = new byte[this.mapWidth * this.mapHeight];
    in.readFully(this.tiles);
  }

  /**
   * Cells outside the map count as free. With checkMirror the column is reflected, so in a 20-wide
   * map tileX 3 reads column 16. A cell is blocked when any of bits 4 to 7 of its value is set:
   * 0x12 is blocked and 0x02 is not.
   */
  static final boolean isTileBlocked(short[] map, int mapWidth, int mapHeight, int tileX, int tileY, boolean checkMirror) {
    if ((tileX >= mapWidth) || (tileY >= mapHeight) || (tileX < 0) || (tileY < 0)) {
      return false;
    }
    if (checkMirror) {
      tileX = mapWidth - tileX - 1;
    }
    return (map[(tileX + tileY * mapWidth)] & 0xF0) != 0;
  }

  /**
   * Places each sprite's bounding box so that its hot spot lands on the given point, shrinks both
   * boxes by a 2-pixel margin, and expresses box B relative to box A's top-left corner. They
   * overlap only if the interval from max(2, d+2) to min(sizeA-2, sizeB+d-2) is non-empty on both
   * axes. For two sprites 20 wide with dx 10: 18 > 12, so x overlaps; with dx 16: 18 > 18 is
   * false.
   */
  final boolean spritesOverlap(int spriteIdA, int x1, int y1, int spriteIdB, int x2, int y2) {
    if ((spriteIdA == 0) || (spriteIdB == 0)) {
      return false;
    }
    boolean mirrorA = spriteIdA < 0;
    spriteIdA = Math.abs(spriteIdA);
    byte wA = this.spriteData[spriteIdA][0][0];
    byte hA = this.spriteData[spriteIdA][0][1];
    boolean mirrorB = spriteIdB < 0;
    spriteIdB = Math.abs(spriteIdB);
    byte wB = this.spriteData[spriteIdB][0][0];
    byte hB = this.spriteData[spriteIdB][0][1];
    byte[] bufferA = this.spriteData[spriteIdA][2];
    byte[] bufferB = this.spriteData[spriteIdB][2];
    int hotSpotA = this.spriteData[spriteIdA][0][2];
    int hotSpotB = this.spriteData[spriteIdB][0][2];
    // A mirrored sprite's hot spot is measured from the opposite edge.
    if (mirrorA) {
      hotSpotA = wA - hotSpotA;
    }
    if (mirrorB) {
      hotSpotB = wB - hotSpotB;
    }
    int relativeX2 = x2 - hotSpotB;
    int relativeY2 = y2 - this.spriteData[spriteIdB][0][3];
    int relativeX1 = x1 - hotSpotA;
    int relativeY1 = y1 - this.spriteData[spriteIdA][0][3];
    int overlapX2 = relativeX2 - relativeX1;
    int overlapY2 = relativeY2 - relativeY1;
    return (Math.min(wA - 2, wB + overlapX2 - 2) > Math.max(2, overlapX2 + 2)) && (Math.min(hA - 2, hB + overlapY2 - 2) > Math.max(2, overlapY2 + 2));
  }

  // True if either of the two points lies inside the sprite's bounding box
  final boolean spriteHit(int x1, int y1, int x2, int y2, int spriteId, int spriteX, int spriteY) {
    if (spriteId == 0) {
      return false;
    }
    byte[][] header = this.spriteData[Math.abs(spriteId)];
    int xOffset = header[0][2];
    // For a negative id the hot spot is reflected, so width 16 with hot spot 4 becomes 12; the box
    // edges count as inside.
    if (spriteId < 0) {
      xOffset = header[0][0] - xOffset;
    }
    return ((x1 >= spriteX - xOffset) && (x1 <= spriteX - xOffset + header[0][0]) && (y1 >= spriteY - header[0][3]) && (y1 <= spriteY - header[0][3] + header[0][1])) || ((x2 >= spriteX - xOffset) && (x2 <= spriteX - xOffset + header[0][0]) && (y2 >= spriteY - header[0][3]) && (y2 <= spriteY - header[0][3] + header[0][1]));
  }

  /**
   * Frame 0 only records the start time. On later calls frameDelta becomes the milliseconds since
   * the previous non-zero call, and the thread sleeps for whatever remains of 100 ms, counted from
   * the time recorded at frame 0.
   */
  final void throttleFrame(long frame) {
    long sleepDuration;
    long now = System.currentTimeMillis();
    if (frame == 0L) {
      this.frameStart = now;
    } else {
      this.frameDelta = (now - this.previousTime);
      this.previousTime = now;
      sleepDuration = 100L - (now - this.frameStart);
      if (sleepDuration > 0L) {
        try {
          Thread.sleep(sleepDuration);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Copies the resource into memory byte by byte; any failure, including a missing resource,
   * returns null instead of throwing.
   */
  final byte[] readResource(String resourcePath) {
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int next;
      while ((next = in.read()) != -1) {
        out.write(next);
      }
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Record 1 of store "executor" holds eight bytes: sound, vibration, hints, score as three
   * big-endian bytes, extraOption, and maxLevel. Saving overwrites record 1 with setRecord, and
   * its errors are ignored; loading creates the record with defaults when getRecord fails.
   */
  static final void persistSettings(boolean save) {
    RecordStore records = null;
    if (save) {
      try {
        byte[] store = new byte[8];
        store[0] = ((byte)(soundOn ? 1 : 0));
        store[1] = ((byte)(vibrationOn ? 1 : 0));
        store[2] = ((byte)(hintsOn ? 1 : 0));
        store[3] = ((byte)(score >> 16 & 0xFF));
        store[4] = ((byte)(score >> 8 & 0xFF));
        store[5] = ((byte)(score & 0xFF));
        store[6] = ((byte)(extraOption ? 1 : 0));
        store[7] = maxLevel;
        records = RecordStore.openRecordStore("executor", true);
        records.setRecord(1, store, 0, store.length);
        records.closeRecordStore();
      } catch (Exception e) {
      }
    } else {
      try {
        records = RecordStore.openRecordStore("executor", true);
      } catch (Exception e) {
      }
      byte[] store;
      try {
        store = records.getRecord(1);
      } catch (Exception e) {
        // Defaults when record 1 cannot be read: sound, vibration and hints on, score 0, level 0,
        // and extraOption taken from supportsDirectDraw.
        store = new byte[8];
        store[0] = 1;
        store[1] = 1;
        store[2] = 1;
        store[3] = 0;
        store[4] = 0;
        store[5] = 0;
        store[6] = ((byte)(SpriteCanvas.supportsDirectDraw() ? 1 : 0));
        store[7] = 0;
        try {
          records.addRecord(store, 0, store.length);
        } catch (Exception exp) {
        }
      }
      try {
        records.closeRecordStore();
      } catch (Exception exp) {
      }
      // A record shorter than eight bytes updates only the fields before the first missing byte;
      // the rest keep their current values.
      try {
        soundOn = (store[0] == 1);
        vibrationOn = (store[1] == 1);
        hintsOn = (store[2] == 1);
        // Each byte is masked to 0-255 before shifting, so a stored 0x80 does not sign-extend into
        // the higher bits.
        score = ((store[3] & 0xFF) << 16 | (store[4] & 0xFF) << 8 | store[5] & 0xFF);
        extraOption = (store[6] == 1);
        // Read back as the signed byte it was saved as, so it round-trips with
        // persistSettings(true).
        maxLevel = store[7];
      } catch (Exception exp) {
      }
    }
  }
}
