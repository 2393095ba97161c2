/*
 * Runs the front-end menu, one frame at a time: an intro picture, a main list, text pages and a
 * one-item settings list. setState picks the current page by writing its number to
 * SettingsStore.soundLevel and raising needsRebuild. The next engine call then builds the page
 * through MenuRenderer and attaches the soft-key commands. keyPressed and commandAction only set
 * static flags, which engine reads and clears on its next tick, so input takes effect one frame
 * later. Leaving the menu takes two steps: a page sets targetScreen and switchPending, and
 * switchGUI later clears MenuRenderer and passes targetScreen to SettingsStore.setDifficulty.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen implements GameListener
{
    /**
     * Table returned by getPalette; only entry 0 is read here, passed to display.setColor in the
     * constructor.
     */
    private static int[] palette =
    {
        -1, -1, 5258276, 6697728, 0, 10190150, 16768256, 11250859, 5136016, 16777215
    };
    /**
     * Number of items that buildMenu added to the current list; engine uses it as the exclusive
     * upper bound for the cursor on pages 1 and 4, so 6 items allow cursor 0 to 5.
     */
    private static int menuIndex = 0;
    /**
     * Raised by setState for pages that must be built; engine builds the page and clears this on
     * its next call.
     */
    private static boolean needsRebuild = false;
    /**
     * These input flags are written by keyPressed and commandAction and consumed by engine, which
     * resets each one once acted on; only the last key pressed between two ticks counts.
     */
    private static boolean okPressed = false;
    private static boolean backPressed = false;
    /**
     * Up/down step of -1 or 1, read by pages 2, 3, 4 and 6.
     */
    private static int pendingScroll = 0;
    /**
     * Left/right step of -1 or 1, read only by the main list, page 1.
     */
    private static int pendingMove = 0;
    /**
     * Static, like all the state read by the input and frame methods, so every instance shares it;
     * soft keys are added and removed through it.
     */
    private static GameCanvas display = null;
    /**
     * Soft-key commands of the current page, created by buildMenu and removed again at the start
     * of setState.
     */
    private static Command[] commands = null;
    /**
     * Set when SettingsStore.getDifficulty differs from the wanted targetScreen; switchGUI applies
     * the change and clears the flag.
     */
    private static boolean switchPending = false;
    /**
     * Value later passed to SettingsStore.setDifficulty: 0 for pages 1, 2, 3, 4 and 6, 1 for page
     * 5, and 4 for the EXIT command or main item 5.
     */
    private static int targetScreen = 0;
    /**
     * Soft-key labels, indexed by the even entries of commandSpec.
     */
    private final String[] buttonLabels = 
    {
        "\u786e\u5b9a", "\u8FD4\u56DE", "\u9000\u51FA", "\u53D6\u6D88", "\u9009\u62E9"
    };
    /**
     * One row per page number minus one, holding (label index, Command type) pairs. Page 1's row
     * {0, 4, 2, 7} yields two commands: label 0 as an OK command (type 4) and label 2 as an EXIT
     * command (type 7). The rows for pages 5, 7 and 8 are empty and give no commands.
     */
    private final int[][] commandSpec = 
    {
        
        {
            0, 4, 2, 7
        }, 
        {
            1, 2
        }, 
        {
            1, 2
        }, 
        {
            4, 4, 1, 2
        }, 
        new int[0]
        , 
        {
            0, 4, 1, 2
        }, 
        new int[0]
        , 
        new int[0]
    };
    /**
     * Title at index 0 and body at index 1, shown by page 2.
     */
    private static final String[] helpTexts = 
    {
        "\u6e38\u620f\u4ecb\u7ecd", "\u7cbe\u7075\u65cf\u66fe\u662f\u5730\u9762\u4e0a\u6700\u5f31\u5c0f\u7684\u79cd\u65cf\uff0c\u7136\u800c\u7cbe\u7075\u738b\u5965\u5fb7\u5374\u5e26\u9886\u7cbe\u7075\u65cf\u4e0e\u5f3a\u5927\u7684\u9b54\u65cf\u5c55\u5f00\u8f83\u91cf\u3002\u5f53\u7cbe\u7075\u738b\u5965\u5fb7\u8bef\u5165\u9677\u9631\u6218\u6b7b\u6c99\u573a\u7684\u90a3\u4e00\u523b\uff0c\u795e\u88ab\u4ed6\u7684\u52c7\u6c14\u6240\u611f\u52a8\uff0c\u7cbe\u7075\u65cf\u4ece\u6b64\u5f97\u5230\u795e\u7684\u8d4f\u8d50\uff0c\u62e5\u6709\u4e86\u534a\u795e\u7684\u529b\u91cf\u3002\\n\\n2,4,6,8 - \u79fb\u52a8\\n5 - \u6218\u6597\u4e2d\u4f7f\u7528\u7279\u6280\\n9 - \u4f7f\u7528\u8840\u74f6\\n* - \u5207\u6362\u6280\u80fd\\n1,3 - \u4e0eNPC\u4ea4\u6613\u7269\u54c1\\n0 - \u5f00/\u5173 \u72b6\u6001\u9762\u677f\\n1/3 - \u5207\u6362\u72b6\u6001\u9762\u677f\\n5/8 - \u7ffb\u9875/\u5173\u95ed\u5bf9\u8bdd\\n# - \u663e\u793a\u5f53\u524d\u4efb\u52a1\u4fe1\u606f"
    };
    /**
     * Title and body shown by page 3.
     */
    private static final String[] aboutTexts = 
    {
        "\u5173\u4E8E", "\u7cbe\u7075\u738b\u6218\u7eaa\\n\\n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\\n\\n\u5ba2\u670d\u7535\u8bdd\uff1a\\n000-00000000\\n\\n\u5ba2\u670d\u90ae\u7bb1\uff1a\\nservice@studio.example\\n\\n\u5ba2\u670d\u7f51\u5740\uff1a\\nwww.studio.example"
    };
    /**
     * Title and body shown by page 6, which main item 1 reaches when SettingsStore setting 8
     * equals 1.
     */
    private static final String[] noticeTexts = 
    {
        "\u6CE8\u610F", "\u65B0\u6E38\u620F\u5C06\u5220\u9664\u539F\u6765\u7684\u6E38\u620F\u8BB0\u5F55\uFF01"
    };
    public static final int STATE_MAIN = 1;
    public static final int STATE_GAME = 2;
    public static final int STATE_SETTINGS = 3;
    public static final int STATE_ABOUT = 4;
    public static final int STATE_HELP = 5;
    public static final int STATE_SOUND = 6;
    public static final int STATE_EXIT = 8;
    private final int stateOne = 1;
    private final int stateZero = 0;
    private final int stateTwo = 2;
    private final int stateFour = 4;
    private final int stateFive = 5;
    private final int stateThree = 3;
    private final int stateSix = 6;
    private final int stateSeven = 7;
    /**
     * Item labels indexed by the ids in mainMenuOrder and settingsOrder; ids 0 to 5 form the main
     * list, and 6 and 7 are the two labels of the settings item.
     */
    public static final String menuLabels[] = 
    {
        "\u7ee7\u7eed\u6e38\u620f", "\u5f00\u59cb\u6e38\u620f",
        "\u8bbe  \u7f6e", "\u5173  \u4e8e", "\u5e2e  \u52a9", "\u9000  \u51fa",
        "\u58f0\u97f3 \u5f00", "\u58f0\u97f3 \u5173"
    };
    /**
     * Item ids of the main list in display order; engine maps the selected id to an action, so
     * moving an id here changes where its entry appears but not what it does.
     */
    private int[] mainMenuOrder =
    {
        0, 1, 2, 4, 3, 5
    };
    /**
     * Label ids shown for setting 9 values 0 and 1.
     */
    private int[] settingsOrder =
    {
        6, 7
    };
    /**
     * Item ids of the main list as built: either all of mainMenuOrder or all but its first entry.
     */
    public static int[] visibleMenu = null;
    /**
     * Only slots 0 and 2 are loaded; slot 1 is skipped and stays null.
     */
    public static Image[] icons = null;
    /**
     * Top-left corners of icon 0 (row 0) and of the two halves of icon 2 (rows 2 and 3); row 1 is
     * never set.
     */
    public static int[][] iconPositions = null;
    /**
     * Bit set for intro drawing: 1 after layoutIcons, then drawIcons adds 2, 4 and 8; bit 8
     * unlocks keyPressed and menu painting in draw.
     */
    private int drawPhase = 1;
    private static final int maxItems = 8;
    /**
     * Time accumulated by engine on page 1 and reset by initGUI; it drives the icon offset.
     */
    private int tick = 0;
    /**
     * Indexed by page number 0 to 8; a page's entry is false from setState until engine has built
     * it, so draw does not paint MenuRenderer in between.
     */
    private boolean[] needsRedraw = new boolean[9];
    public MainMenuScreen(final GameCanvas display)
    {
        MainMenuScreen.display = display;
        final int maxitems = MainMenuScreen.maxItems;
        display.setColor(MainMenuScreen.palette[0]);
        // Holds one saved cursor per page, read and written at index page minus one.
        SettingsStore.scores = new int[maxitems];
        MainMenuScreen.icons = new Image[3];
        // Loads resources 65 and 67 into slots 0 and 2.
        for(int i = 0; i < MainMenuScreen.icons.length; ++i)
        {
            if((i != 1) && (MainMenuScreen.icons[i] == null))
            {
                MainMenuScreen.icons[i] = ResourceLoader.loadImage(65 + i);
            }
        }
        // Every page starts marked drawable; setState(1) below clears the flag for page 1 until
        // engine builds it.
        for(int i = 8; i >= 0; i--)
        {
            this.needsRedraw[i] = true;
        }
        MainMenuScreen.iconPositions = new int[4][2];
        // layoutIcons reads icons[0], so it must run after the loading loop.
        this.layoutIcons();
        this.setState(1);
    }
    private void layoutIcons()
    {
        this.drawPhase = 1;
        // Centres icon 0: with a 240-pixel screen and a 200-pixel image, x = 40 >> 1 = 20.
        MainMenuScreen.iconPositions[0][0] = (GameMIDlet.screenWidth - MainMenuScreen.icons[0].getWidth()) >> 1;
        MainMenuScreen.iconPositions[0][1] = 0;
        // Both half-slots use fixed coordinates, whatever the screen size.
        MainMenuScreen.iconPositions[2][0] = 63;
        MainMenuScreen.iconPositions[2][1] = 244;
        MainMenuScreen.iconPositions[3][0] = 156;
        MainMenuScreen.iconPositions[3][1] = 244;
    }
    /**
     * One call that starts with bit 1 set runs all three blocks in turn, because each block sets
     * the bit the next one tests; drawPhase ends at 15.
     */
    private void drawIcons(final Graphics g)
    {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // Cycles through 0 to 3: tick 250 gives 3 and tick 330 gives 4 % 4 = 0, so the pattern
        // repeats every 320 ticks.
        final int offset = this.tick / 80 % 4;
        if((this.drawPhase & 1) != 0)
        {
            g.setClip(MainMenuScreen.iconPositions[0][0], MainMenuScreen.iconPositions[0][1], MainMenuScreen.icons[0].getWidth(),
                    MainMenuScreen.icons[0].getHeight());
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
            g.drawImage(MainMenuScreen.icons[0], MainMenuScreen.iconPositions[0][0], MainMenuScreen.iconPositions[0][1], 20);
            this.drawPhase |= 2;
        }
        if((this.drawPhase & 2) != 0)
        {
            // left and right halves of the same image drift apart with the tick
            g.setClip(MainMenuScreen.iconPositions[2][0] - offset, MainMenuScreen.iconPositions[2][1], MainMenuScreen.icons[2].getWidth() >> 1,
                    MainMenuScreen.icons[2].getHeight());
            // The clip is half the image wide and starts at the image's x, so only the image's
            // left half shows.
            g.drawImage(MainMenuScreen.icons[2], MainMenuScreen.iconPositions[2][0] - offset, MainMenuScreen.iconPositions[2][1], 20);
            g.setClip(MainMenuScreen.iconPositions[3][0] + offset, MainMenuScreen.iconPositions[3][1], MainMenuScreen.icons[2].getWidth() >> 1,
                    MainMenuScreen.icons[2].getHeight());
            // Drawing the image half its width left of the clip puts its right half inside the
            // clip; at offset 3 the halves sit 6 pixels further apart than at offset 0.
            g.drawImage(MainMenuScreen.icons[2], (MainMenuScreen.iconPositions[3][0]
                    - (MainMenuScreen.icons[2].getWidth() >> 1)) + offset, MainMenuScreen.iconPositions[3][1], 20);
            this.drawPhase |= 4;
        }
        // Bit 8 marks the intro as drawn.
        if((this.drawPhase & 4) != 0)
        {
            this.drawPhase |= 8;
        }
    }
    public int[] getPalette()
    {
        // Returns the shared static array itself, so changes by a caller affect every instance.
        return MainMenuScreen.palette;
    }
    /**
     * Drops the current soft keys and records the page in SettingsStore.soundLevel. It sets
     * targetScreen and needsRebuild for the page and flags a screen switch when SettingsStore's
     * current value differs from targetScreen. Page 8 is not stored but redirected.
     */
    public void setState(final int state)
    {
        if(MainMenuScreen.commands != null)
        {
            for(int i = 0; i < MainMenuScreen.commands.length; ++i)
            {
                if(MainMenuScreen.commands[i] != null)
                {
                    MainMenuScreen.display.removeSoftKey(MainMenuScreen.commands[i]);
                }
            }
        }
        MainMenuScreen.commands = null;
        // Page 8 resolves to page 6 or 5 by SettingsStore setting 8; the recursive call does all
        // the work, including the needsRedraw update.
        if(state == 8)
        {
            if(SettingsStore.getSetting(8) == 1)
            {
                this.setState(6);
            }
            else
            {
                this.setState(5);
            }
        }
        else
        {
            switch(state)
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                    MainMenuScreen.targetScreen = 0;
                    MainMenuScreen.needsRebuild = true;
                    break;
                // Page 5 does not raise needsRebuild, so no list or text is built for it.
                case 5:
                    MainMenuScreen.targetScreen = 1;
                    break;
            }
            // A page not listed above, such as 7, keeps the previous targetScreen.
            if(SettingsStore.getDifficulty() != MainMenuScreen.targetScreen)
            {
                MainMenuScreen.switchPending = true;
            }
            SettingsStore.soundLevel = state;
        }
        // Hides the page until engine rebuilds it and sets the flag again; page 5 raises no
        // rebuild, so its flag stays false unless a rebuild is already pending.
        this.needsRedraw[SettingsStore.soundLevel] = false;
    }
    /**
     * Builds the page named by its argument (engine passes soundLevel). It creates the commands
     * from commandSpec, fills MenuRenderer with a list or a text page, restores the page's saved
     * cursor and attaches the soft keys.
     */
    private void buildMenu(final int unused)
    {
        // Half the row length, since entries come in pairs; page 4's four entries give two
        // commands.
        final int len = this.commandSpec[unused - 1].length >> 1;
        MainMenuScreen.commands = new Command[len];
        for(int i = 0; i < len; ++i)
        {
            // Every command gets priority 1, so commandAction tells the soft keys apart only by
            // their type.
            MainMenuScreen.commands[i] = new Command(this.buttonLabels[this.commandSpec[unused - 1][(i * 2) + 0]],
                this.commandSpec[unused - 1][(i * 2) + 1], 1);
        }
        switch(unused)
        {
            case 1:
                final boolean vertical = true;
                String title = null;
                
                MainMenuScreen.visibleMenu = null;
                // With SettingsStore default 15 at 0, all six ids are shown; otherwise the first
                // id (0) is dropped, leaving {1, 2, 4, 3, 5}.
                if(SettingsStore.getDefault(15) == 0)
                {
                    MainMenuScreen.visibleMenu = this.mainMenuOrder;
                }
                else
                {
                    MainMenuScreen.visibleMenu = new int[this.mainMenuOrder.length - 1];
                    for(int i2 = 0; i2 < MainMenuScreen.visibleMenu.length; i2++)
                    {
                        MainMenuScreen.visibleMenu[i2] = this.mainMenuOrder[i2 + 1];
                    }
                }
                final int menuItemCount = MainMenuScreen.visibleMenu.length;
                // menuIndex restarts at 0 and ends equal to the item count, because it advances
                // even when setItem throws.
                MainMenuScreen.menuIndex = 0;
                int itemGap = 25;
                int menuTextHeight = 225;
                MenuRenderer.showList(menuItemCount, null, title,
                        (vertical == true ? 1 : 2), 0, menuTextHeight, -1, itemGap, false);
                for(int i = 0; i < menuItemCount; ++i)
                {
                    final String c = MainMenuScreen.menuLabels[MainMenuScreen.visibleMenu[i]];
                    try
                    {
                        MenuRenderer.setItem(MainMenuScreen.menuIndex, null, c, 0);
                    }
                    catch(Exception ee)
                    {
                        System.out.println("createCommand error:" + ee);
                    }
                    MainMenuScreen.menuIndex++;
                }
                break;
            case 2:
                final String helpTitle = MainMenuScreen.helpTexts[0];
                final String helpContent = MainMenuScreen.helpTexts[1];
                // Text height is three title-font lines minus 6 pixels, e.g. 3 * 16 - 6 = 42 for a
                // 16-pixel font.
                MenuRenderer.setupText(null, helpTitle, 0, 0, MenuRenderer.titleFont
                .getHeight()
                * 3
                - 6, -1, -1);
                MenuRenderer.setText(helpContent);
                break;
            case 3:
                final String aboutTitle = MainMenuScreen.aboutTexts[0];
                final String aboutContent = MainMenuScreen.aboutTexts[1];
                MenuRenderer.setupText(null, aboutTitle, 0, 0, MenuRenderer.titleFont
                .getHeight()
                * 3
                - 6, -1, -1);
                MenuRenderer.setText(aboutContent);
                break;
            // The settings page is a one-item list whose label follows SettingsStore setting 9: 0
            // shows label 6, and any other value shows label 7.
            case 4:
                final String settingsPrompt = "" + "\u6e38\u620f\u8bbe\u7f6e";
                MenuRenderer.showList(1, null, settingsPrompt, 0, 0,
                        (GameMIDlet.screenHeight / 3), -1, -1, true);
                String settingLabel;
                if(SettingsStore.getSetting(9) == 0)
                {
                    settingLabel = MainMenuScreen.menuLabels[this.settingsOrder[0]];
                }
                else
                {
                    settingLabel = MainMenuScreen.menuLabels[this.settingsOrder[1]];
                }
                // menuIndex becomes 1, so engine's bounds check only lets the cursor stay at 0.
                MainMenuScreen.menuIndex = 0;
                MenuRenderer.setItem(MainMenuScreen.menuIndex, null, settingLabel, 0);
                MainMenuScreen.menuIndex++;
                break;
            case 6:
                final String noticeTitle = MainMenuScreen.noticeTexts[0];
                final String noticeContent = MainMenuScreen.noticeTexts[1];
                MenuRenderer.setupText(null, noticeTitle, 0, 0, MenuRenderer.titleFont
                .getHeight()
                * 3
                - 6, -1, -1);
                MenuRenderer.setText(noticeContent);
                break;
        }
        // Restores the cursor saved for this page in scores[page - 1]; engine writes it back on
        // each move on pages 1 and 4, and main-menu actions reset to 0 the entry of the page they
        // open.
        SettingsStore.speedLevel = SettingsStore.scores[SettingsStore.soundLevel - 1];
        // Soft keys are attached only after the page content has been set up.
        for(int i = 0; i < len; ++i)
        {
            MainMenuScreen.display.setSoftKey(MainMenuScreen.commands[i], null);
        }
        MenuRenderer.scroll(0);
    }
    /**
     * Sets SettingsStore's screen value to 0, and returns to the main list when the argument is 2.
     */
    public void returnToMain(final int unused)
    {
        SettingsStore.setDifficulty(0);
        switch(unused)
        {
            case 2:
                this.setState(1);
                break;
        }
    }
    /**
     * Applies a switch requested by setState, by main item 5 or by the EXIT command; MenuRenderer
     * is cleared before setDifficulty receives targetScreen, and the flag is dropped so the switch
     * happens only once.
     */
    public void switchGUI()
    {
        if(MainMenuScreen.switchPending)
        {
            MenuRenderer.clear();
            SettingsStore.setDifficulty(MainMenuScreen.targetScreen);
            MainMenuScreen.switchPending = false;
        }
    }
    /**
     * Does nothing while Actor.isBusy() returns true; otherwise it reloads icon slots 0 and 2 only
     * if they are null and restarts the icon animation.
     */
    public void initGUI()
    {
        final Image firstIcon = null;
        if(Actor.isBusy())
        {
            return;
        }
        for(int i = 0; i < MainMenuScreen.icons.length; ++i)
        {
            if((i != 1) && (MainMenuScreen.icons[i] == null))
            {
                MainMenuScreen.icons[i] = ResourceLoader.loadImage(65 + i);
            }
        }
        this.tick = 0;
    }
    /**
     * Builds any pending page first, then applies the input flags for the current page; the second
     * argument is not read.
     */
    public void engine(final int dttick, final int unused)
    {
        if(MainMenuScreen.needsRebuild)
        {
            this.buildMenu(SettingsStore.soundLevel);
            MainMenuScreen.needsRebuild = false;
            // Input that arrived before the page was built is dropped, except backPressed, which
            // is not reset here.
            MainMenuScreen.pendingScroll = 0;
            MainMenuScreen.pendingMove = 0;
            MainMenuScreen.okPressed = false;
            // From now on, draw may paint this page.
            this.needsRedraw[SettingsStore.soundLevel] = true;
        }
        switch(SettingsStore.soundLevel)
        {
            case 1:
                this.tick += dttick;
                // Left/right moves the main-list cursor held in SettingsStore.speedLevel; a step
                // that would leave 0 to menuIndex - 1 is ignored, e.g. -1 at cursor 0.
                if(MainMenuScreen.pendingMove != 0)
                {
                    if((SettingsStore.speedLevel + MainMenuScreen.pendingMove >= 0) && (SettingsStore.speedLevel
                            + MainMenuScreen.pendingMove < MainMenuScreen.menuIndex))
                    {
                        SettingsStore.speedLevel += MainMenuScreen.pendingMove;
                        MenuRenderer.scroll(MainMenuScreen.pendingMove);
                        SettingsStore.scores[SettingsStore.soundLevel - 1] = SettingsStore.speedLevel;
                    }
                    MainMenuScreen.pendingMove = 0;
                }
                if(MainMenuScreen.okPressed)
                {
                    MainMenuScreen.okPressed = false;
                    // The cursor selects a position in visibleMenu and the id found there chooses
                    // the action, so dropping id 0 shifts positions without changing actions.
                    final int menuItem = MainMenuScreen.visibleMenu[SettingsStore.speedLevel];
                    int target = 0;
                    switch(menuItem)
                    {
                        // Id 0 stores 1 in setting 16 and opens page 5 with its cursor reset.
                        case 0:
                            SettingsStore.setSetting(16, 1);
                            target = 5;
                            SettingsStore.scores[target - 1] = 0;
                            this.setState(target);
                            break;
                        // Id 1 stores 0 in setting 16 and goes through page 8, which setState
                        // turns into page 6 or 5.
                        case 1:
                        	SettingsStore.setSetting(16, 0);
                            target = 8;
                            SettingsStore.scores[target - 1] = 0;
                            this.setState(target);
                            break;
                        // Ids 2, 3 and 4 open pages 4, 3 and 2 respectively.
                        case 2:
                            target = 4;
                            SettingsStore.scores[target - 1] = 0;
                            this.setState(target);
                            break;
                        case 3:
                            target = 3;
                            SettingsStore.scores[target - 1] = 0;
                            this.setState(target);
                            break;
                        case 4:
                            target = 2;
                            SettingsStore.scores[target - 1] = 0;
                            this.setState(target);
                            break;
                        // Id 5 asks switchGUI for target 4 without changing the page, the same as
                        // the EXIT command.
                        case 5:
                            MainMenuScreen.targetScreen = 4;
                            MainMenuScreen.switchPending = true;
                            break;
                    }
                }
                break;
            // Text pages pass up/down steps to MenuRenderer without a bounds check, and go back to
            // page 1 on BACK or CANCEL.
            case 2:
            case 3:
                if(MainMenuScreen.pendingScroll != 0)
                {
                    MenuRenderer.scroll(MainMenuScreen.pendingScroll);
                    MainMenuScreen.pendingScroll = 0;
                }
                if(MainMenuScreen.backPressed)
                {
                    MainMenuScreen.backPressed = false;
                    this.setState(1);
                }
                break;
            case 4:
                if(MainMenuScreen.pendingScroll != 0)
                {
                    // With a single item, menuIndex is 1, so a step of -1 or 1 from cursor 0 fails
                    // this check.
                    if((SettingsStore.speedLevel + MainMenuScreen.pendingScroll >= 0) && (SettingsStore.speedLevel
                            + MainMenuScreen.pendingScroll < MainMenuScreen.menuIndex))
                    {
                        SettingsStore.speedLevel += MainMenuScreen.pendingScroll;
                        MenuRenderer.scroll(MainMenuScreen.pendingScroll);
                        SettingsStore.scores[SettingsStore.soundLevel - 1] = SettingsStore.speedLevel;
                    }
                    MainMenuScreen.pendingScroll = 0;
                }
                if(MainMenuScreen.okPressed)
                {
                    MainMenuScreen.okPressed = false;
                    // Toggles setting 9: 0 becomes 1 and 1 becomes 0; any other stored value v
                    // becomes (v + 1) % 2.
                    final int setting = (SettingsStore.getSetting(9) + 1) % 2;
                    String setTitle = null;
                    try
                    {
                        SettingsStore.setSetting(9, setting);
                    }
                    catch(Exception ee)
                    {
                        System.out.println("setting error:" + ee);
                    }
                    // The label follows the computed value even if storing it threw.
                    setTitle = MainMenuScreen.menuLabels[this.settingsOrder[setting]];
                    MenuRenderer.setItem(SettingsStore.speedLevel, null, setTitle, 0);
                    MenuRenderer.scroll(0);
                }
                if(MainMenuScreen.backPressed)
                {
                    MainMenuScreen.backPressed = false;
                    this.setState(1);
                }
                break;
            // The notice page confirms with OK, opening page 5 with its cursor reset, or returns
            // to page 1 on BACK or CANCEL.
            case 6:
                if(MainMenuScreen.pendingScroll != 0)
                {
                    MenuRenderer.scroll(MainMenuScreen.pendingScroll);
                    MainMenuScreen.pendingScroll = 0;
                }
                if(MainMenuScreen.okPressed)
                {
                    MainMenuScreen.okPressed = false;
                    final int target = 5;
                    SettingsStore.scores[target - 1] = 0;
                    this.setState(target);
                }
                if(MainMenuScreen.backPressed)
                {
                    MainMenuScreen.backPressed = false;
                    this.setState(1);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Paints the intro icons on page 1, and the MenuRenderer content when the page's needsRedraw
     * flag is set; the boolean argument is not read.
     */
    public void draw(final Graphics g, boolean bool)
    {
        // Until bit 8 is set, only the icons are drawn and any error is printed rather than
        // thrown, so the first frame of page 1 shows no menu.
        if((SettingsStore.soundLevel == 1) && ((this.drawPhase & 8) == 0))
        {
            try
            {
                this.drawIcons(g);
            }
            catch(Exception ee)
            {
                System.out.println("drawMainmenuScreen error:" + ee);
            }
        }
        else
        {
            if(SettingsStore.soundLevel == 1)
            {
                this.drawIcons(g);
            }
            // Pages hidden by setState stay unpainted until engine has rebuilt them.
            if(this.needsRedraw[SettingsStore.soundLevel])
            {
                MenuRenderer.paint(g);
            }
        }
    }
    public void keyPressed(final int keyCode, final int gameAction)
    {
        // input is ignored until the intro images have been drawn
        if((this.drawPhase & 8) == 0)
        {
            return;
        }
        // Digit keys and MIDP game actions (UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8) are handled
        // alike, and each press sets at most one flag.
        if((keyCode == '2') || (gameAction == 1))
        {
            MainMenuScreen.pendingScroll = -1;
        }
        else if((keyCode == '8') || (gameAction == 6))
        {
            MainMenuScreen.pendingScroll = 1;
        }
        else if((keyCode == '4') || (gameAction == 2))
        {
            MainMenuScreen.pendingMove = -1;
        }
        else if((keyCode == '6') || (gameAction == 5))
        {
            MainMenuScreen.pendingMove = 1;
        }
        else if((keyCode == '5') || (gameAction == 8))
        {
            MainMenuScreen.okPressed = true;
        }
    }
    /**
     * Repeats and releases are ignored, so holding a key moves the cursor only once.
     */
    public void keyRepeated(final int keyCode, final int gameAction)
    {
    }
    public void keyReleased(final int keyCode, final int gameAction)
    {
    }
    /**
     * Maps soft keys by MIDP Command type: BACK (2) and CANCEL (3) raise backPressed, OK (4)
     * raises okPressed, and EXIT (7) requests target 4. Other types are ignored, and engine and
     * switchGUI act on these flags later.
     */
    public void commandAction(final Command c)
    {
        switch(c.getCommandType())
        {
            case 2:
            case 3:
                MainMenuScreen.backPressed = true;
                return;
            case 4:
                MainMenuScreen.okPressed = true;
                return;
            case 7:
                MainMenuScreen.targetScreen = 4;
                MainMenuScreen.switchPending = true;
                return;
        }
    }
}
