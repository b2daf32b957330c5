/*
 * Unit tests of GameData and LevelCanvas.readSprite. Most tests share one canvas, built once after
 * the emulator reaches the main menu. Sprites are built in memory by the sprite helper, and the
 * overlap and hit rules are measured against 10×10 one-colour boxes. The shared canvas keeps every
 * sprite it reads, so ids grow from test to test, and each test uses the id readSprite returns
 * rather than a fixed number.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The saved settings, the sprite reader and the collision tests that the game rests on. */
public class GameDataTest {
  static LevelCanvas canvas;

  @BeforeClass
  public static void phone() {
    // Reaching the main menu starts the emulator and SpyGirl through Phone.start, so the canvas
    // below is built on a running MIDlet.
    Phone.mainMenu();
    canvas = new LevelCanvas(Phone.start());
  }

  /** Reads a sprite of one colour through readSprite and returns its id. */
  static int sprite(LevelCanvas canvas, int width, int height, int hotspotX, int hotspotY) throws Exception {
    // readSprite reads width, height and hotspot x and y, then one big-endian 16-bit pixel per
    // cell; a 3×2 sprite takes 4 + 12 = 16 bytes.
    byte[] raw = new byte[4 + 2 * width * height];
    raw[0] = (byte) width;
    raw[1] = (byte) height;
    raw[2] = (byte) hotspotX;
    raw[3] = (byte) hotspotY;
    for (int i = 4; i < raw.length; i += 2) {
      raw[i] = (byte) 0xF1;
      raw[i + 1] = 0x23;
    }
    return canvas.readSprite(new DataInputStream(new ByteArrayInputStream(raw)));
  }

  @Test
  public void persistSettingsKeepsTheLow24BitsOfTheScoreAndReadsBackWhatItSaved() {
    GameData.soundOn = false;
    GameData.vibrationOn = false;
    GameData.hintsOn = false;
    // 0x1234567 needs 25 bits; the test expects only the low 24 bits, 0x234567, to survive the
    // save.
    GameData.score = 0x1234567;
    GameData.maxLevel = 5;
    GameData.persistSettings(true);
    GameData.soundOn = GameData.vibrationOn = GameData.hintsOn = true;
    GameData.score = 0;
    GameData.maxLevel = 0;
    // false reads the record back over the values just overwritten.
    GameData.persistSettings(false);
    assertFalse(GameData.soundOn || GameData.vibrationOn || GameData.hintsOn);
    assertEquals(0x234567, GameData.score);
    assertEquals(5, GameData.maxLevel);
  }

  @Test
  public void readSpriteNumbersSpritesFromOneAndGrowsItsTables() throws Exception {
    // A new canvas, so ids start at 1 whatever the other tests have read.
    LevelCanvas fresh = new LevelCanvas(Phone.start());
    assertEquals(1, sprite(fresh, 3, 2, 1, 2));
    for (int id = 2; id <= 7; id++) {
      assertEquals(id, sprite(fresh, 1, 1, 0, 0));
    }
    // spriteData[id] holds the four header bytes in entry 0, and the index of the pixel array in
    // sprites at entry[1][0].
    byte[][] entry = fresh.data.spriteData[1];
    assertArrayEquals(new byte[] { 3, 2, 1, 2 }, entry[0]);
    short[] pixels = fresh.sprites[entry[1][0]];
    // 3×2 gives 6 pixels, and the last one, index 5, must still be 0xF123.
    assertEquals(6, pixels.length);
    assertEquals((short) 0xF123, pixels[5]);
  }

  @Test
  public void spritesOverlapOnlyBeyondTheirTwoPixelFringeAndMirroringMovesTheHotspot() throws Exception {
    GameData data = canvas.data;
    int box = sprite(canvas, 10, 10, 0, 0);
    int offset = sprite(canvas, 10, 10, 8, 0);
    // Sprite id 0 is expected never to overlap.
    assertFalse(data.spritesOverlap(0, 0, 0, box, 0, 0));
    assertTrue(data.spritesOverlap(box, 0, 0, box, 5, 5));
    // With 2 px trimmed from every edge, the boxes at 0 and 6 have cores 2..8 and 8..14, which
    // only touch; at 5 apart the cores 2..8 and 7..13 overlap.
    assertFalse(data.spritesOverlap(box, 0, 0, box, 6, 0));
    assertFalse(data.spritesOverlap(box, 0, 0, box, 0, 6));
    // Hotspot x 8 at x 12 puts the box at 4..14, core 6..12, which meets the other core at 6..8.
    assertTrue(data.spritesOverlap(offset, 12, 0, box, 0, 0));
    // A negative id mirrors the sprite; the test expects the hotspot to flip with it, moving the
    // box right and clear of the core at 2..8.
    assertFalse(data.spritesOverlap(-offset, 12, 0, box, 0, 0));
  }

  @Test
  public void loadMapReusesALargerTileArrayForASmallerMap() throws Exception {
    GameData data = new GameData();
    data.loadMap(new byte[] { 3, 2, 1, 2, 3, 4, 5, 6 });
    // The 2×1 map needs only two tiles, so the six-byte array is kept and only its first two
    // entries change; the rest keep the old map's values.
    data.loadMap(new byte[] { 2, 1, 7, 8 });
    assertEquals(2, data.mapWidth);
    assertArrayEquals(new byte[] { 7, 8, 3, 4, 5, 6 }, data.tiles);
  }

  @Test
  public void spriteHitTestsEitherPointAgainstTheBox() throws Exception {
    GameData data = canvas.data;
    int box = sprite(canvas, 10, 10, 0, 0);
    int offset = sprite(canvas, 10, 10, 8, 0);
    // The box at 20,20 covers 20..30 on each axis, edges included, so (20,30) hits although (0,0)
    // does not.
    assertTrue(data.spriteHit(20, 30, 0, 0, box, 20, 20));
    assertTrue(data.spriteHit(0, 0, 30, 25, box, 20, 20));
    // Both points lie just outside, one on each side, so the segment between them is not tested.
    assertFalse(data.spriteHit(19, 25, 31, 25, box, 20, 20));
    assertFalse(data.spriteHit(25, 25, 25, 25, 0, 20, 20));
    // Hotspot x 8 moves the box to 12..22, which misses x 25; mirrored, the box shifts right and
    // covers it.
    assertFalse(data.spriteHit(25, 25, 25, 25, offset, 20, 20));
    assertTrue(data.spriteHit(25, 25, 25, 25, -offset, 20, 20));
  }
}
