/*
 * Tests of the main menu's instructions, credits and options screens. Each screen is reached by
 * selecting a main-menu entry through Phone and left through the MIDlet's own back or done
 * command. The sound test captures System.out while a level starts, because a played tone prints a
 * line that begins "tone: ".
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The main menu's forms and options. */
public class MenuTest {
  static String shownForm(int entry, String title) {
    Phone.mainMenu();
    Phone.select("Jane vs the Martians", entry);
    Phone.waitForScreen(title);
    Form form = (Form) Phone.screen();
    String text = ((StringItem) form.get(0)).getText();
    // The MIDlet's back command is read by reflection and handed to commandAction, as if the soft
    // key had been pressed.
    Phone.start().commandAction((Command) Phone.get(Phone.start(), "backCommand"), form);
    Phone.waitForScreen("Jane vs the Martians");
    return text;
  }

  @Test
  public void instructionsGiveTheKeysAndBackReturnsToTheMainMenu() {
    assertTrue(shownForm(1, "instructions").contains("2-Jump up"));
  }

  @Test
  public void creditsBackReturnsToTheMainMenu() {
    assertTrue(shownForm(3, "credits").startsWith("Jane vs the Martians"));
  }

  /** Plays level 1 and returns what the stand-in speaker printed while it loaded. */
  static String tonesOfALevelStart() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // autoflush true, so each printed line reaches the buffer before it is read.
    System.setOut(new PrintStream(printed, true));
    try {
      Phone.play(0, 0);
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  @Test
  public void withSoundsOffNoTonePlays() {
    // With the default settings a level start must sound, which the last assertion compares
    // against.
    assertTrue(tonesOfALevelStart().contains("tone: "));
    Phone.mainMenu();
    Phone.select("Jane vs the Martians", 2);
    Phone.waitForScreen("options");
    List options = (List) Phone.screen();
    // Entry 0 is sound and entry 1 vibration, both on by default.
    assertTrue(options.isSelected(0) && options.isSelected(1));
    options.setSelectedIndex(0, false);
    Phone.start().commandAction((Command) Phone.get(Phone.start(), "doneCommand"), options);
    Phone.waitForScreen("Jane vs the Martians");
    assertFalse(GameData.soundOn);
    assertTrue(GameData.vibrationOn);
    assertFalse(tonesOfALevelStart().contains("tone: "));
  }
}
