/*
 * Full-screen MIDP canvas that forwards painting, key events and visibility changes to a
 * GameMIDlet and draws up to two soft-key labels or icons in the bottom 18 pixels. setGame must be
 * called before events arrive, since every callback dereferences game; each callback's try/catch
 * swallows whatever is thrown, including a null game. Key codes -6 and -7 fire the left and right
 * commands registered through setSoftKey, which sorts commands by MIDP command type. activate
 * works with showNotify and hideNotify through two one-shot flags, so a display switch the code
 * makes itself neither resumes nor pauses the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    protected GameMIDlet game;
    /**
     * One-shot flags set by activate; each is cleared by the next matching notification, which
     * then skips its game call.
     */
    private boolean ignoreShowNotify;
    private boolean ignoreHideNotify;
    private Command leftCommand;
    private Command rightCommand;
    private Image leftIcon;
    private Image rightIcon;
    /**
     * Set on the Graphics before soft keys are drawn; text labels then switch to black and white
     * themselves.
     */
    private int color;
    private Font font;
    /**
     * Top y of each soft key, computed in setSoftKey so the label or icon is vertically centered
     * in the bottom bar.
     */
    private int leftY;
    private int rightY;

    public GameCanvas()
    {
        setFullScreenMode(true);
        game = null;
        ignoreShowNotify = false;
        ignoreHideNotify = false;
        leftCommand = null;
        rightCommand = null;
        leftIcon = null;
        rightIcon = null;
        setColor(-1);
        // Proportional, bold, medium font (MIDP constants 32, 1, 8), used both to draw labels and
        // to center them in setSoftKey.
        font = Font.getFont(32, 1, 8);
    }

    public void setGame(GameMIDlet game2)
    {
        game = game2;
    }

    public void paint(Graphics g)
    {
        try
        {
            game.paint(g);
            // The soft-key bar is drawn over the game frame, except when SettingsStore.difficulty
            // is 5.
            if(SettingsStore.difficulty != 5)
                paintSoftKeys(g);
        }
        catch(Throwable e) { }
    }

    protected void keyPressed(int keyCode)
    {
        try
        {
            // -6 triggers the left soft-key command and -7 the right one; with no command on that
            // side the press is dropped rather than passed to game.keyPressed.
            if(keyCode == -6)
            {
                if(leftCommand != null)
                    game.commandAction(leftCommand, this);
            } else
            if(keyCode == -7)
            {
                if(rightCommand != null)
                    game.commandAction(rightCommand, this);
            } else
            {
                game.keyPressed(keyCode);
            }
        }
        catch(Throwable e) { }
    }

    protected void keyRepeated(int keyCode)
    {
        try
        {
            // Soft-key repeats and releases are not forwarded, matching keyPressed, which never
            // hands those codes to the game.
            if(keyCode == -6 || keyCode == -7)
                return;
            game.onKeyRepeated(keyCode);
        }
        catch(Throwable e) { }
    }

    protected void keyReleased(int keyCode)
    {
        try
        {
            if(keyCode == -6 || keyCode == -7)
            {
                return;
            } else
            {
                game.onKeyReleased(keyCode);
                return;
            }
        }
        catch(Throwable e) { }
    }

    protected void hideNotify()
    {
        try
        {
            // A hide announced by activate(false) is consumed here without pausing; any other hide
            // pauses the game.
            if(ignoreHideNotify)
                ignoreHideNotify = false;
            else
                game.pauseApp();
        }
        catch(Throwable e) { }
    }

    protected void showNotify()
    {
        try
        {
            if(ignoreShowNotify)
                ignoreShowNotify = false;
            else
                game.startGame();
        }
        catch(Throwable e) { }
    }

    /**
     * true marks the coming showNotify as self-caused so startGame is not called, then makes this
     * canvas current; false only arms the hideNotify skip for the caller's own display switch.
     */
    public void activate(boolean doit)
    {
        if(doit)
        {
            ignoreShowNotify = true;
            Display.getDisplay(game).setCurrent(this);
        } else
        {
            ignoreHideNotify = true;
        }
    }

    public void setSoftKey(Command cmd, Image icon)
    {
        // The bar is the bottom 18 pixels and y centers the font or icon in it, e.g. screenHeight
        // 320 and font height 14 give 302 + (4 >> 1) = 304.
        int h = GameMIDlet.screenHeight;
        h -= 18;
        int y;
        if(icon == null)
            y = h + ((18 - font.getHeight()) >> 1);
        else
            y = h + ((18 - icon.getHeight()) >> 1);
        // MIDP types SCREEN, OK, HELP and ITEM go left; BACK, CANCEL, STOP and EXIT go right.
        // Other types are ignored, and a new command replaces whatever held that side.
        switch(cmd.getCommandType())
        {
        case 1: // '\001'
        case 4: // '\004'
        case 5: // '\005'
        case 8: // '\b'
            leftCommand = cmd;
            leftIcon = icon;
            leftY = y;
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
            rightCommand = cmd;
            rightIcon = icon;
            rightY = y;
            break;
        }
    }

    public void removeSoftKey(Command cmd)
    {
        // Clears a side by command type, not identity, so any command of a matching type removes
        // the current one; leftY and rightY keep their values.
        switch(cmd.getCommandType())
        {
        case 1: // '\001'
        case 4: // '\004'
        case 5: // '\005'
        case 8: // '\b'
            leftCommand = null;
            leftIcon = null;
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
            rightCommand = null;
            rightIcon = null;
            break;
        }
    }

    public void setColor(int c)
    {
        color = c;
    }

    private void paintSoftKeys(Graphics g)
    {
        // Clips to the strip from one pixel above the higher soft key down to the screen bottom,
        // so drawing stays within the bar.
        int top = Math.min(leftY, rightY) - 1;
        g.setClip(0, top, GameMIDlet.screenWidth, GameMIDlet.screenHeight - top);
        g.setFont(font);
        g.setColor(color);
        if(leftCommand != null)
            if(leftIcon != null)
            {
                // Anchor 20 is TOP|LEFT; the right side uses 24, TOP|RIGHT, so it aligns against
                // screenWidth - 2.
                g.drawImage(leftIcon, 2, leftY, 20);
            } else
            {
                int x = 3;
                int y = leftY;
                // Four black copies offset one pixel left, up, right and down, then white on top,
                // give the label a one-pixel outline that reads on any background.
                g.setColor(0);
                g.drawString(leftCommand.getLabel(), x - 1, y, 20);
                g.drawString(leftCommand.getLabel(), x, y - 1, 20);
                g.drawString(leftCommand.getLabel(), x + 1, y, 20);
                g.drawString(leftCommand.getLabel(), x, y + 1, 20);
                g.setColor(0xffffff);
                g.drawString(leftCommand.getLabel(), x, y, 20);
            }
        if(rightCommand != null)
            if(rightIcon != null)
            {
                g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, rightY, 24);
            } else
            {
                int x = GameMIDlet.screenWidth - 2;
                int y = rightY;
                g.setColor(0);
                g.drawString(rightCommand.getLabel(), x - 1, y, 24);
                g.drawString(rightCommand.getLabel(), x, y - 1, 24);
                g.drawString(rightCommand.getLabel(), x + 1, y, 24);
                g.drawString(rightCommand.getLabel(), x, y + 1, 24);
                g.setColor(0xffffff);
                g.drawString(rightCommand.getLabel(), x, y, 24);
            }
    }
}
