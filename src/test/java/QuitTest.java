/*
 * Checks the eight-byte settings record: the defaults a first start writes, the record written
 * when quit is chosen, and persistSettings(false) reading it back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
  @Test
  public void quitSavesTheSettingsAndTheNextStartReadsThemBack() throws Exception {
    Phone.mainMenu();
    assertArrayEquals("the first start writes the defaults", new byte[] { 1, 1, 1, 0, 0, 0, 0, 0 }, Phone.savedRecord());
    GameData.soundOn = false;
    GameData.score = 1234;
    Phone.start().unlockLevels();
    // Entry 4 is quit, which must save the record and end the MIDlet.
    Phone.select("Jane vs the Martians", 4);
    assertNull("the MIDlet ended", MIDletBridge.getMIDletContext(Phone.midlet));
    // Sound 0, vibration 1 and hints 1, then 1234 as the three bytes 0x00 0x04 0xD2, then maxLevel
    // 7 from unlockLevels.
    assertArrayEquals(new byte[] { 0, 1, 1, 0, 4, (byte) 0xD2, 0, 7 }, Phone.savedRecord());
    GameData.soundOn = true;
    GameData.score = 0;
    GameData.maxLevel = 0;
    GameData.persistSettings(false); // what the next start does first
    assertFalse(GameData.soundOn);
    assertTrue(GameData.vibrationOn);
    assertEquals(1234, GameData.score);
    assertEquals(7, GameData.maxLevel);
  }
}
