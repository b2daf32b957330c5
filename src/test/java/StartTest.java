/*
 * Follows a fresh MIDlet from its start-up canvas through the intro frames and the title to the
 * main menu, then checks the menu's five entries in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
  @Test
  public void startShowsTheIntroThenTheTitleAndAnyKeyOpensTheMainMenu() {
    LevelCanvas game = Phone.game();
    Phone.waitFor("the canvas", () -> Phone.screen() == game);
    // introFrames counts the intro down to 0, after which the title shows.
    Phone.waitFor("30 frames of start.png", () -> game.introFrames == 0);
    // the title: logo.png behind the blinking PRESS KEY / RECORD box
    assertTrue(GameData.loading && game.background != null);
    // More than five blinks shows the title loop is running before the key is pressed.
    Phone.waitFor("the box to blink", () -> Phone.number(game, "blinkCounter") > 5);
    game.keyPressed(56);
    Phone.waitForScreen("Jane vs the Martians");
    List menu = (List) Phone.screen();
    String[] entries = new String[menu.size()];
    for (int i = 0; i < entries.length; i++) {
      entries[i] = menu.getString(i);
    }
    assertArrayEquals(new String[] { "play", "instructions", "options", "credits", "quit" }, entries);
  }
}
