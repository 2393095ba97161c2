/*
 * Declares the callbacks a game screen implements: GUI setup and switching, an engine step,
 * drawing with an optional fade, key press, repeat and release events, and command handling.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameListener {
   int STATE_ACTIVE = 1;
   int STATE_IDLE = 0;

   void switchGUI();
   void initGUI();
   void engine(int keysPressed, int dataSize);
   void draw(Graphics g, boolean fade);

   void keyPressed(int keyCode, int function);
   void keyRepeated(int keyCode, int function);
   void keyReleased(int keyCode, int function);

   void commandAction(Command command);
}
