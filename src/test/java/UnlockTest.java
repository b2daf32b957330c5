/*
 * Enters 1, 5, 4, 7, 6 on the title screen and expects the level list to offer all eight levels.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class UnlockTest {
  @Test
  public void keys15476OnTheTitleUnlockAllLevels() {
    LevelCanvas game = Phone.game();
    Phone.waitFor("the title", () -> Phone.screen() == game && game.introFrames == 0);
    // Key codes are the characters' codes: 49 is '1', 53 '5', 52 '4', 55 '7', 54 '6'.
    for (int key : new int[] { 49, 53, 52, 55, 54 }) {
      game.keyPressed(key);
    }
    Phone.waitForScreen("Jane vs the Martians");
    Phone.select("Jane vs the Martians", 0);
    Phone.waitForScreen("choose level");
    List levels = (List) Phone.screen();
    assertEquals(8, levels.size());
    assertEquals("level 8 of 8", levels.getString(7));
  }
}
