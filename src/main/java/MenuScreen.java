/*
 * Shows a pause prompt: a black screen with one centred white line. Once '*' clears waitingForKey,
 * the next switchGUI call sends the main screen back with returnToMain(2).
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class MenuScreen implements GameListener {
    MidiPlayer loader = null;
    protected MainMenuScreen gameScreen = null;

    public MenuScreen(MidiPlayer loader, MainMenuScreen gameScreen) {
        this.loader = loader;
        this.gameScreen = gameScreen;
    }

    public void switchGUI() {
        if (!GameMIDlet.waitingForKey) {
            this.gameScreen.returnToMain(2);
        }
    }

    public void initGUI() {
        // Becoming the current screen stops MIDI playback.
        this.loader.stop();
    }

    public void engine(int delta, int elapsed) {
    }

    public void draw(Graphics g, boolean paintPending) {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // The colour -1 gives white, and anchor 17 is HCENTER|TOP, so the top centre of the text
        // sits at the middle of the screen.
        g.setColor(-1);
        g.drawString("按*键返回游戏", GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 17);
    }

    public void keyPressed(int keyCode, int gameAction) {
        if (keyCode == 42) {
            GameMIDlet.waitingForKey = false;
        }
    }

    public void keyRepeated(int keyCode, int gameAction) {
    }

    public void keyReleased(int keyCode, int gameAction) {
    }

    public void commandAction(Command command) {
    }
}
