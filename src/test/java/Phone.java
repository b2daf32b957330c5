import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone of the tests: MicroEmulator started with no window, running SpyGirl once per test JVM
 * (each test class has its own JVM, so its own fresh record store), and what a player does with it.
 */
class Phone {
  static SpyGirl midlet;

  static SpyGirl start() {
    if (midlet == null) {
      // The system class loader makes the MIDlet's classes the ones the tests reach, so statics
      // like GameData.score are shared.
      Headless.main(new String[] { "--usesystemclassloader", "SpyGirl" });
      midlet = (SpyGirl) MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  static LevelCanvas game() {
    return (LevelCanvas) get(start(), "gameView");
  }

  static Displayable screen() {
    return Display.getDisplay(start()).getCurrent();
  }

  static String title() {
    Displayable current = screen();
    // A canvas has no title, so it is named by its toString.
    return current instanceof Screen ? ((Screen) current).getTitle() : String.valueOf(current);
  }

  /** Polls until the condition holds; the game runs at 100 ms a frame. */
  static void waitFor(String what, BooleanSupplier condition) {
    // 20 s allows about 200 frames; polling every 5 ms catches a change within a frame.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + " (screen: " + title() + ")");
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  static void waitForScreen(String title) {
    waitFor(title, () -> title.equals(title()));
  }

  /** Picks an entry of the list on screen, as the phone's select key does. */
  static void select(String title, int index) {
    waitForScreen(title);
    List list = (List) screen();
    list.setSelectedIndex(index, true);
    start().commandAction(List.SELECT_COMMAND, list);
  }

  /** Leaves the title, a game or the game-over screen for the main menu. */
  static void mainMenu() {
    waitFor("a screen", () -> screen() != null);
    // On the title, the loading screen or the finished screen, key 56 leaves; during play, the -6
    // soft key opens the pause menu, then EXIT.
    if (screen() == game() && (GameData.loading || (Boolean) get(game(), "finished"))) {
      game().keyPressed(56);
    } else if (screen() == game()) {
      game().keyPressed(-6);
      pauseMenu(1);
    }
    waitForScreen("Jane vs the Martians");
  }

  /** In the pause menu: up or down to the entry (0 CONTINUE, 1 EXIT), then a soft key. */
  static void pauseMenu(int entry) {
    LevelCanvas game = game();
    waitFor("the pause menu", () -> game.paused);
    // a key pressed before the menu's loop starts is dropped, so it is pressed again
    waitFor("the entry chosen", () -> {
      if (number(game, "menuIndex") == entry) {
        return true;
      }
      // Pressed only when pendingKey is 0, so a press still waiting is not doubled and the entry
      // overshot.
      if (number(game, "pendingKey") == 0) {
        game.keyPressed(-2);
      }
      return false;
    });
    game.keyPressed(-6);
  }

  /** From the main menu: play, the level, the difficulty, then skips the level's message. */
  static LevelCanvas play(int level, int difficulty) {
    mainMenu();
    select("Jane vs the Martians", 0);
    select("choose level", level);
    select("choose difficulty", difficulty);
    waitFor("the level's message", () -> screen() == game() && number(game(), "messageHeight") > 0);
    game().keyPressed(56);
    waitFor("the game", () -> number(game(), "messageHeight") == 0);
    return game();
  }

  /** Record 1 of the record store "executor", where SpyGirl saves its settings. */
  static byte[] savedRecord() throws Exception {
    RecordStore store = RecordStore.openRecordStore("executor", false);
    try {
      // The first record added to a record store gets id 1.
      return store.getRecord(1);
    } finally {
      store.closeRecordStore();
    }
  }

  static int number(Object owner, String name) {
    return ((Number) get(owner, name)).intValue();
  }

  static Object get(Object owner, String name) {
    try {
      return field(owner, name).get(owner);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  static void set(Object owner, String name, Object value) {
    try {
      field(owner, name).set(owner, value);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private static Field field(Object owner, String name) {
    // Walks up the superclasses, since a field may be declared in a parent class.
    for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
      }
    }
    // No class up the chain declares the field.
    throw new IllegalArgumentException(name);
  }
}
