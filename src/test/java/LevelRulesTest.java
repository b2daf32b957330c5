/*
 * Rule tests that step a LevelCanvas one frame at a time by calling findCollisions, updateSprites
 * and updatePlayer in that order. No game thread is involved. Each test loads a shipped level into
 * a new canvas and places Jane on a chosen object by writing player[1], player[2] and the ground
 * flags. It then runs a frame and checks lives, score, timers and sprite fields. Sprite entries
 * are int arrays with the type at index 0 and fixed-point x and y at 1 and 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of updatePlayer and updateSprites on the shipped levels, a frame at a time on a canvas
 * of the test's own (never shown, so no game thread drives it).
 */
public class LevelRulesTest {
  @BeforeClass
  public static void phone() {
    Phone.mainMenu();
    // StartTest finds loading true on the title screen; the rules here run with it false.
    GameData.loading = false;
  }

  static LevelCanvas level(int index) {
    LevelCanvas canvas = new LevelCanvas(Phone.start());
    // Progress is reset before the level loads, so lives start at 3, the count every lives
    // assertion below works from.
    canvas.resetProgress();
    canvas.loadLevel(index);
    return canvas;
  }

  static void frame(LevelCanvas canvas) {
    canvas.findCollisions();
    canvas.updateSprites();
    canvas.updatePlayer();
  }

  static int[] first(LevelCanvas canvas, int type) {
    for (Object element : canvas.levelSprites) {
      if (((int[]) element)[0] == type) {
        return (int[]) element;
      }
    }
    // Thrown as an AssertionError, so a level without that type fails the test rather than
    // erroring it.
    throw new AssertionError("no sprite of type " + type);
  }

  /** Puts Jane's feet on the object's floor, or 5 px above it in the air, for the next frame. */
  static void placeAt(LevelCanvas canvas, int[] object, boolean airborne) {
    canvas.player[1] = object[1];
    canvas.player[2] = object[2] + (airborne ? 0 : 5 << 8);
    canvas.onGround = !airborne;
    // Clearing falling and velY keeps motion from an earlier frame out of the staged one.
    canvas.falling = false;
    Phone.set(canvas, "velY", 0);
  }

  @Test
  public void touchingAnAlienKillsUnlessShieldedAndAStompStunsSquishesOrBounces() {
    LevelCanvas canvas = level(7);
    int[] kinds = { 2, 3, 10 }; // stunned for +1, squished for +20, immortal
    int[] points = { 1, 20, 0 };
    placeAt(canvas, first(canvas, LevelCanvas.TYPE_SHIELD), false);
    frame(canvas);
    // Taking the shield sets invulnTimer to 31.
    assertEquals("the shield taken", 31, canvas.invulnTimer);
    for (int i = 0; i < kinds.length; i++) {
      int[] alien = first(canvas, kinds[i]);
      // Set back to 31 each round, so a spared touch shows one frame's countdown, to 30.
      canvas.invulnTimer = 31;
      placeAt(canvas, alien, false);
      frame(canvas);
      assertEquals("the shield spares and starts to run out", 30, canvas.invulnTimer);
      assertEquals(3, Phone.number(canvas, "lives"));
      // Without the shield the same touch must cost a life.
      canvas.invulnTimer = 0;
      placeAt(canvas, alien, false);
      frame(canvas);
      assertEquals("a touch kills", 2, Phone.number(canvas, "lives"));
      Phone.set(canvas, "lives", 3);
      int score = Phone.number(canvas, "score");
      placeAt(canvas, alien, true);
      frame(canvas);
      // -768 is -3 px a frame in 8-bit fixed point, the bounce a stomp gives whatever the alien.
      assertEquals(-768, Phone.number(canvas, "velY"));
      assertEquals(3, Phone.number(canvas, "lives"));
      assertEquals(score + points[i], Phone.number(canvas, "score"));
      // Index 4 is the alien's state: 4 after a stomp on the two mortal kinds, any other value on
      // the immortal one.
      if (kinds[i] == 10) {
        assertNotEquals(4, alien[4]);
      } else {
        assertEquals(4, alien[4]);
      }
    }
  }

  @Test
  public void theExitOpensOnlyAfterTheLastChocDrop() {
    LevelCanvas canvas = level(0);
    // Touching the exit while Choc-Drops remain must leave levelIndex at 0.
    placeAt(canvas, canvas.goal, false);
    frame(canvas);
    assertEquals("closed", 0, Phone.number(canvas, "levelIndex"));
    // A copy, so whatever a frame does to levelSprites cannot disturb this loop.
    for (Object element : canvas.levelSprites.toArray()) {
      int[] sprite = (int[]) element;
      if (sprite[0] == LevelCanvas.TYPE_COLLECTIBLE) {
        // The timer must still be 0 before every drop, so only the last drop starts the message.
        assertEquals(0, Phone.number(canvas, "messageTimer"));
        placeAt(canvas, sprite, false);
        frame(canvas);
      }
    }
    assertEquals(0, Phone.number(canvas, "itemsLeft"));
    assertEquals("DOOR OPENED", 20, Phone.number(canvas, "messageTimer"));
    placeAt(canvas, canvas.goal, false);
    frame(canvas);
    assertEquals(1, Phone.number(canvas, "levelIndex"));
    assertTrue(GameData.maxLevel >= 1);
  }

  @Test
  public void aPhoneIsTheRespawnPointAHeartALifeAndADeadlyTileCostsOne() {
    LevelCanvas canvas = level(7);
    int[] phone = first(canvas, LevelCanvas.TYPE_CHECKPOINT);
    placeAt(canvas, phone, false);
    frame(canvas);
    assertEquals(10, Phone.number(canvas, "score"));
    // Taking the phone removes it from the level's sprites.
    assertFalse(canvas.levelSprites.contains(phone));
    placeAt(canvas, first(canvas, LevelCanvas.TYPE_EXTRA_LIFE), false);
    frame(canvas);
    assertEquals(4, Phone.number(canvas, "lives"));
    // x = 37 × 16 + 8 = 600 px, the middle of column 37 of 16 px tiles, in fixed point; y stays on
    // the heart's floor.
    canvas.player[1] = (37 * 16 + 8) << 8; // on level 8's deadly row
    frame(canvas);
    assertEquals(3, Phone.number(canvas, "lives"));
    assertEquals("respawned at the phone", phone[1], canvas.player[1]);
  }

  @Test
  public void platformsCarryTheirRiderAndACrumblingOneSinksAwayWithoutTheOthers() {
    LevelCanvas canvas = level(7);
    int[] moving = null;
    int[] crumbling = null;
    for (Object element : canvas.levelSprites) {
      int[] sprite = (int[]) element;
      // On level 8, index 12 is -1 for the moving platform and something else for the crumbling
      // one; the loop keeps the last of each kind.
      if (sprite[0] == LevelCanvas.TYPE_PLATFORM && sprite[12] == -1) {
        moving = sprite;
      } else if (sprite[0] == LevelCanvas.TYPE_PLATFORM) {
        crumbling = sprite;
      }
    }
    int start = moving[1];
    placeAt(canvas, moving, true);
    for (int i = 0; i < 5; i++) {
      frame(canvas);
    }
    assertNotEquals(start, moving[1]);
    assertEquals(moving[1], canvas.player[1]);
    // 768 is 3 px in fixed point: the rider's feet sit 3 px above the platform's y and move with
    // it.
    assertEquals(moving[2] - 768, canvas.player[2]);
    placeAt(canvas, crumbling, true);
    // State 2 at index 13 is taken as the start of the sinking; the loop gives up after 100
    // frames.
    for (int i = 0; i < 100 && crumbling[13] != 2; i++) {
      frame(canvas);
    }
    int top = crumbling[2];
    frame(canvas);
    assertTrue("sinks with its rider", crumbling[2] > top && canvas.player[2] == crumbling[2] - 768);
    // A bare array with only x and y, 344 and 136 px, stands her on plain floor beside the
    // platform.
    placeAt(canvas, new int[] { 0, 344 << 8, 136 << 8 }, false); // on the floor beside it
    int feet = canvas.player[2];
    for (int i = 0; i < 100 && canvas.levelSprites.contains(crumbling); i++) {
      frame(canvas);
    }
    assertFalse(canvas.levelSprites.contains(crumbling));
    // Her feet must not move while the platform sinks and goes, and no life may be lost.
    assertEquals("the floor still holds Jane", feet, canvas.player[2]);
    assertEquals(3, Phone.number(canvas, "lives"));
  }

  @Test
  public void theSpringGivesTheSuperjump() {
    LevelCanvas canvas = level(7);
    // The exit, still shut while Choc-Drops remain, serves as plain floor for a normal jump.
    placeAt(canvas, canvas.goal, false);
    frame(canvas);
    canvas.keyPressed(50);
    frame(canvas);
    // A normal jump starts at -2816, that is -11 px a frame; the spring gives -6656, that is -26
    // px.
    assertEquals(-2816, Phone.number(canvas, "velY"));
    placeAt(canvas, first(canvas, LevelCanvas.TYPE_SPRING), false);
    frame(canvas);
    canvas.keyPressed(50);
    frame(canvas);
    assertEquals(-6656, Phone.number(canvas, "velY"));
  }

  @Test
  public void aWrongKeyRestartsTheUnlockSequence() {
    LevelCanvas canvas = new LevelCanvas(Phone.start());
    // The keys below are read as the unlock sequence only when finished is set.
    Phone.set(canvas, "finished", true);
    GameData.maxLevel = 0;
    // '1', '5', '7': the third key should be '4', so cheatIndex drops back to 0.
    for (int key : new int[] { 49, 53, 55 }) {
      canvas.keyPressed(key);
    }
    assertEquals(0, canvas.cheatIndex);
    for (int key : new int[] { 49, 53, 52, 55 }) {
      canvas.keyPressed(key);
    }
    // '1', '5', '4', '7' is still one key short, so nothing is unlocked yet.
    assertEquals(0, GameData.maxLevel);
    canvas.keyPressed(54);
    assertEquals(7, GameData.maxLevel);
    // '6' completes the sequence: all levels open, and cheatIndex -1 ends it.
    assertEquals(-1, canvas.cheatIndex);
  }
}
