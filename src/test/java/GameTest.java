/*
 * End-to-end tests that drive the running MIDlet through Phone: they pick menu entries, press key
 * codes on the live LevelCanvas and poll its fields while the game thread plays frames. All tests
 * share one MIDlet and one record store, so each one starts from the main menu through Phone.play
 * or Phone.mainMenu. Key codes are the characters' codes: 50 is '2' (jump), 52 is '4' (left), 54
 * is '6' (right) and 56 is '8'; -6 and -7 are the soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The jobs of a game, played through SpyGirl's menus and the game thread. */
public class GameTest {
  static final int FLOOR = 125; // feet of a player standing on row 7 of levels 1 and 2

  static int x(LevelCanvas game) {
    // Coordinates carry 8 fraction bits, so >> 8 gives whole pixels; 125 << 8 = 32000 is pixel
    // 125.
    return game.player[1] >> 8;
  }

  static int y(LevelCanvas game) {
    return game.player[2] >> 8;
  }

  @Test
  public void playListsTheUnlockedLevelsThenTheDifficultyThenTheLevelWithItsMessage() {
    Phone.mainMenu();
    GameData.maxLevel = 2;
    Phone.select("Jane vs the Martians", 0);
    Phone.waitForScreen("choose level");
    List levels = (List) Phone.screen();
    // maxLevel is the index of the highest unlocked level, so 2 lists three entries, levels 1 to
    // 3.
    assertEquals(3, levels.size());
    assertEquals("level 3 of 8", levels.getString(2));
    Phone.select("choose level", 1);
    Phone.select("choose difficulty", 1);
    LevelCanvas game = Phone.game();
    Phone.waitFor("level 2's message", () -> Phone.screen() == game && Phone.number(game, "messageHeight") > 0);
    assertEquals(1, Phone.number(game, "messageIndex"));
    // Difficulty entry 1 gives friction 128, against 640 for entry 0 in the next test.
    assertEquals(128, LevelCanvas.friction);
    int height = Phone.number(game, "messageHeight");
    Phone.waitFor("the message to scroll", () -> Phone.number(game, "messageHeight") < height);
    // '8' skips the message once it has begun to scroll.
    game.keyPressed(56);
    Phone.waitFor("the game", () -> Phone.number(game, "messageHeight") == 0);
    assertEquals(1, Phone.number(game, "levelIndex"));
    Phone.waitFor("Jane on the floor", () -> game.onGround);
  }

  @Test
  public void keysWalkAndJumpAndTheCameraFollows() {
    LevelCanvas game = Phone.play(0, 0);
    assertEquals(640, LevelCanvas.friction);
    Phone.waitFor("Jane on the floor", () -> game.onGround && y(game) == FLOOR);
    assertEquals("hint arrow to the Choc-Drop on the right", 9, game.hintDir);
    int start = x(game);
    game.keyPressed(54);
    Phone.waitFor("a walk right past the screen's middle", () -> x(game) > 100);
    game.keyReleased(54);
    Phone.waitFor("a stop", () -> Phone.number(game, "velX") == 0);
    // A walk past x 100 must have moved the camera off its starting 0.
    assertTrue(Phone.number(game, "cameraX") > 0);
    int stop = x(game);
    game.keyPressed(50);
    // A jump is counted only once the feet rise more than 20 px, above y 105.
    Phone.waitFor("a jump", () -> y(game) < FLOOR - 20);
    Phone.waitFor("the landing", () -> game.onGround && y(game) == FLOOR);
    game.keyPressed(52);
    Phone.waitFor("a walk left", () -> x(game) < stop - 16);
    game.keyReleased(52);
    assertTrue(start < stop);
  }

  @Test
  public void levelOnePlayedToItsExitLoadsAndUnlocksLevelTwo() {
    LevelCanvas game = Phone.play(0, 0);
    game.keyPressed(54);
    Phone.waitFor("the first Choc-Drop", () -> Phone.number(game, "score") == 10);
    // x 124 is where the jump straight up reaches the second Choc-Drop.
    Phone.waitFor("the spot below the second", () -> x(game) >= 124);
    game.keyPressed(50);
    Phone.waitFor("the second Choc-Drop", () -> Phone.number(game, "score") == 20);
    Phone.waitFor("the landing by the wall", () -> x(game) > 160 && game.onGround);
    game.keyPressed(50);
    // Each Choc-Drop adds 10, so the third brings the score to 30 and starts the DOOR OPENED
    // timer.
    Phone.waitFor("DOOR OPENED after the last Choc-Drop", () -> Phone.number(game, "messageTimer") > 0);
    assertEquals(30, Phone.number(game, "score"));
    Phone.waitFor("level 2's message", () -> Phone.number(game, "levelIndex") == 1 && Phone.number(game, "messageHeight") > 0);
    // the frame that loaded level 2 clears the keys when it ends, so the next test waits for it
    int height = Phone.number(game, "messageHeight");
    Phone.waitFor("the message to scroll", () -> Phone.number(game, "messageHeight") < height);
    game.keyReleased(54);
    assertTrue(GameData.maxLevel >= 1);
  }

  @Test
  public void fallingOffTheMapCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
    Phone.mainMenu();
    // maxLevel 7 lists all eight levels, so entry 1 here and entry 7 below can be picked.
    GameData.maxLevel = 7;
    LevelCanvas game = Phone.play(1, 0);
    game.keyPressed(54);
    // The checkpoint phone scores 10 and is where the next life starts.
    Phone.waitFor("the checkpoint phone", () -> Phone.number(game, "score") == 10);
    Phone.waitFor("a fall into the gap", () -> Phone.number(game, "lives") == 2);
    Phone.waitFor("the respawn", () -> game.onGround);
    assertEquals("respawned at the phone", 120, x(game));
    // With one life left, the next fall ends the game.
    Phone.set(game, "lives", 1);
    game.keyPressed(54);
    Phone.waitFor("game over", () -> (Boolean) Phone.get(game, "finished"));
    assertTrue(GameData.score >= 10);
    byte[] saved = Phone.savedRecord();
    // Bytes 3 to 5 of the record hold the score as a big-endian 24-bit number.
    assertEquals("best score saved", GameData.score, (saved[3] & 0xFF) << 16 | (saved[4] & 0xFF) << 8 | saved[5] & 0xFF);
    game.keyPressed(56);
    Phone.waitForScreen("Jane vs the Martians");
  }

  @Test
  public void theExitOfLevelEightShowsTheFinalMessageThenTheFinishedScreen() {
    Phone.mainMenu();
    GameData.maxLevel = 7;
    LevelCanvas game = Phone.play(7, 0);
    // toArray copies the list first, so the loop does not walk levelSprites while the game thread
    // plays frames on it.
    for (Object element : game.levelSprites.toArray()) {
      int[] sprite = (int[]) element;
      if (sprite[0] == LevelCanvas.TYPE_COLLECTIBLE) {
        int left = Phone.number(game, "itemsLeft");
        game.player[1] = sprite[1];
        // 5 << 8 puts her feet 5 px below the sprite's y, the same offset placeAt uses to stand
        // her on an object.
        game.player[2] = sprite[2] + (5 << 8);
        Phone.waitFor("a Choc-Drop", () -> Phone.number(game, "itemsLeft") == left - 1);
      }
    }
    game.player[1] = game.goal[1];
    game.player[2] = game.goal[2] + (5 << 8);
    // Message 8 follows level index 7, the last level.
    Phone.waitFor("the final message", () -> Phone.number(game, "messageIndex") == 8 && Phone.number(game, "messageHeight") > 0);
    game.keyPressed(56);
    Phone.waitFor("the finished screen", () -> (Boolean) Phone.get(game, "finished"));
    game.keyPressed(56);
    Phone.waitForScreen("Jane vs the Martians");
  }

  @Test
  public void aSoftKeyOrThePhonePausingOpensThePauseMenu() {
    LevelCanvas game = Phone.play(0, 0);
    game.keyPressed(-7);
    Phone.pauseMenu(0);
    Phone.waitFor("the game to continue", () -> !game.paused);
    // pauseApp, as the phone calls it, must open the same pause menu as the soft key.
    Phone.start().pauseApp();
    Phone.pauseMenu(1);
    Phone.waitForScreen("Jane vs the Martians");
  }
}
