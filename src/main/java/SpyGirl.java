/*
 * MIDlet entry point that loads saved settings, shows the canvas with a logo while its thread runs
 * in loading mode, and drives every menu through one command listener. The menus go from the main
 * list to the level list to the difficulty list. Picking a difficulty waits for the current canvas
 * thread to end, sets friction, clears GameData.loading, resets progress, loads the chosen level
 * and starts a new thread on the same canvas. The options list writes its checkboxes back into
 * GameData.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SpyGirl extends MIDlet implements CommandListener {
    private Display display;
    private LevelCanvas gameView;
    private Thread gameThread;
    private List mainMenu;
    private List optionsMenu;
    private List difficultyMenu;
    private List levelMenu;
    int selectedLevel;
    private Command backCommand = new Command("back", Command.BACK, 1);
    private Command doneCommand = new Command("done", Command.BACK, 2);

    public SpyGirl() {
        this.gameView = new LevelCanvas(this);
        this.display = Display.getDisplay(this);
        // Settings must be loaded before the option checkboxes below are initialised from them.
        GameData.persistSettings(false);
        this.mainMenu = new List("Jane vs the Martians", List.IMPLICIT);
        this.mainMenu.append("play", null);
        this.mainMenu.append("instructions", null);
        this.mainMenu.append("options", null);
        this.mainMenu.append("credits", null);
        this.mainMenu.append("quit", null);
        this.mainMenu.setCommandListener(this);
        // The options list has checkboxes; the other lists are IMPLICIT, so picking an entry fires
        // SELECT_COMMAND at once.
        this.optionsMenu = new List("options", List.MULTIPLE);
        this.optionsMenu.append("sounds", null);
        this.optionsMenu.append("vibrations", null);
        this.optionsMenu.addCommand(this.doneCommand);
        this.optionsMenu.setCommandListener(this);
        this.optionsMenu.setSelectedIndex(0, GameData.soundOn);
        this.optionsMenu.setSelectedIndex(1, GameData.vibrationOn);
        this.difficultyMenu = new List("choose difficulty", List.IMPLICIT);
        this.difficultyMenu.append("normal", null);
        this.difficultyMenu.append("advanced", null);
        this.difficultyMenu.setCommandListener(this);
        // Loading mode silences sound and vibration while the canvas runs behind the logo.
        GameData.loading = true;
        try {
            this.gameView.background = Image.createImage("/logo.png");
        } catch (Exception e) {
        }
        Display.getDisplay(this).setCurrent(this.gameView);
        this.gameThread = new Thread(this.gameView);
        this.gameThread.start();
    }

    public void startApp() throws MIDletStateChangeException {
    }

    void showMainMenu() {
        Display.getDisplay(this).setCurrent(this.mainMenu);
    }

    void unlockLevels() {
        // 7 is the last level index, so the level menu then lists all eight levels.
        GameData.maxLevel = 7;
    }

    public void pauseApp() {
        this.gameView.paused = true;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(null);
        // Writes the current options, score and unlocked level to the record store before the
        // MIDlet ends.
        GameData.persistSettings(true);
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            showMainMenu();
        } else if (command == doneCommand) {
            boolean[] flags = new boolean[3];
            optionsMenu.getSelectedFlags(flags);
            GameData.soundOn = flags[0];
            GameData.vibrationOn = flags[1];
            GameData.extraOption = flags[2];
            showMainMenu();
        } else if (command == List.SELECT_COMMAND && displayable == this.levelMenu) {
            // The zero-based level number is kept until a difficulty is chosen.
            this.selectedLevel = this.levelMenu.getSelectedIndex();
            Display.getDisplay(this).setCurrent(this.difficultyMenu);
        } else if (command == List.SELECT_COMMAND && displayable == this.difficultyMenu) {
            try {
                // The same canvas runs on each new thread, so the previous one is joined first; an
                // interrupt is ignored.
                if (this.gameThread != null && this.gameThread.isAlive()) {
                    this.gameThread.join();
                }
            } catch (Exception e) {
            }
            Display.getDisplay(this).setCurrent(this.gameView);
            // Advanced difficulty sets friction to 128 and normal sets it to 640.
            LevelCanvas.friction = this.difficultyMenu.getSelectedIndex() == 1 ? 128 : 640;
            // Cleared before the level loads, so sound and vibration work during play.
            GameData.loading = false;
            this.gameView.resetProgress();
            this.gameView.loadLevel(this.selectedLevel);
            this.gameThread = new Thread(this.gameView);
            this.gameThread.start();
        } else if (command == List.SELECT_COMMAND && displayable == this.mainMenu) {
            switch (this.mainMenu.getSelectedIndex()) {
                case 0:
                    this.levelMenu = new List("choose level", List.IMPLICIT);
                    // Rebuilt on every visit so it matches the current maxLevel; maxLevel 2 lists
                    // levels 1 to 3 of 8.
                    for (int i = 0; i <= GameData.maxLevel; i++) {
                        this.levelMenu.append("level " + (i + 1) + " of 8", null);
                    }
                    this.levelMenu.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(this.levelMenu);
                    return;
                case 1:
                    Form instructions = new Form("instructions");
                    instructions.append("Jane - Mick the Martian has arrived from outer space with his hoard of alien fiends, hell-bent on stealing the world's supply of Mars! Mick has created an army of alien monsters to guard his ship! There are 3 types of alien: those that are immortal; those that are stunned and the ones you can squish by jumping on their heads!\n\n" +
                            "1-Left high jump\n2-Jump up\n3-Right high jump\n4-Walk left\n6-Walk right\n7-Left low jump\n9-Right low jump\n Softkeys -Exit or continue\n" +
                            "You have three lives.\nThe arrow shows you the direction of the nearest Choc-Drop.\nTo the left there's the number of Choc-Drops that remain to be found.\nTo the right there's your score.\n" +
                            "Get on the spring and press 2 for the superjump.\nFind hearts for extra lives.\nFind the shield for a protective bubble.\nFind the phones for checkpoints.\n" +
                            "The arrow also shows the way to the exit.\nThe exit is usually found in the right bottom corner, but not always...");
                    instructions.addCommand(this.backCommand);
                    instructions.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(instructions);
                    return;
                case 2:
                    Display.getDisplay(this).setCurrent(this.optionsMenu);
                    return;
                case 3:
                    Form credits = new Form("credits");
                    credits.append("Jane vs the Martians\nDeveloped by Northgate Games"
                            + "\n\nCode\nAlex Stone"
                            + "\n\nGame Concept\nMark Rivers"
                            + "\n\nDesign\nMark Rivers\nAlex Stone\nFrank Lowell"
                            + "\n\nGraphics\nSam Hollis\nPaul Brent"
                            + "\n\nSound\nRob Tanner"
                            + "\n\nProducer\nLisa Marsh\n");
                    credits.addCommand(this.backCommand);
                    credits.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(credits);
                    return;
                case 4:
                    try {
                        // destroyApp saves the settings and ends the MIDlet; the case then falls
                        // through to the empty default.
                        destroyApp(true);
                    } catch (MIDletStateChangeException e2) {
                    }
                default:
            }
        }
    }
}
