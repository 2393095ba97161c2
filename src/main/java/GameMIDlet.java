/*
 * Runs the game as a MIDlet whose single worker thread loops: it computes a smoothed frame delta,
 * picks the active GameListener screen, runs that screen's engine and then forces a synchronous
 * repaint, until exit or pause ends the loop. The value returned by SettingsStore.getDifficulty
 * selects the screen, so code that sets it switches screens on the next frame, and the loop calls
 * initGUI on each newly chosen screen. While no screen is chosen and menuActive is set,
 * updateState and drawState run a two-state machine that loads assets and then drives the
 * subclass's processKey and drawGameState. Canvas paint and key events go to the current screen or
 * to that machine. Call initialize before resume or the loop, since both use the canvas, player
 * and screens it creates.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏MIDlet抽象基类
 * 负责游戏生命周期管理、主循环、画面切换、输入处理等
 */
public abstract class GameMIDlet extends MIDlet implements Runnable, CommandListener, GameListener {
    /**
     * Worker thread running the loop; null when no loop runs, and cleared by pauseApp, destroyApp
     * and the loop's own exit path so that startGame or resume can start a new one.
     */
    Thread gameThread; // 游戏线程

    /**
     * Sum of the uncapped frame gaps in milliseconds since the last resetFrameTimes; engine
     * receives it as its second argument.
     */
    private int accumulatedTime; // 累计时间
    private long lastTime; // 上一帧时间戳
    private int frameIndex; // 当前帧索引
    /**
     * Ring of the last eight capped frame deltas; computeFrameDelta keeps timeAccumulator equal to
     * their sum, so the average updates in constant time.
     */
    private int[] frameTimes; // 帧时间数组
    private int timeAccumulator; // 时间累加器

    static GameMIDlet instance = null; // 单例
    /**
     * Screen the loop handled last; null while the menu state machine runs.
     */
    GameListener currentScreen; // 当前画面
    GameCanvas canvas; // 画布
    MidiPlayer loader; // midi播放器
    MainMenuScreen gameScreen; // 主菜单画面
    /**
     * Ends the loop; set by destroyApp, or by getNextScreen when the selector value is 4.
     */
    private boolean exitRequested; // 是否请求退出
    boolean started; // 是否已启动
    /**
     * Set by destroyApp so that the loop, once it ends, does not call notifyDestroyed itself.
     */
    private boolean destroying; // 是否正在销毁
    /**
     * Set by pauseApp and checked by the loop condition; startGame clears it.
     */
    private boolean paused; // 是否暂停
    /**
     * Set once cleanup has released resources, so cleanup does its work at most once.
     */
    private boolean initialized; // 是否已释放资源
    private boolean paintPending; // 是否有重绘挂起
    /**
     * True only while repaint services a repaint the loop asked for; paint draws nothing at any
     * other time.
     */
    private boolean painting; // 是否正在重绘
    /**
     * While set, getNextScreen returns null and the loop drives the updateState/drawState machine
     * instead of a screen.
     */
    boolean menuActive; // 菜单是否激活
    /**
     * In the menu machine, -1 means assets still have to be loaded and 1 means processKey and
     * drawGameState run each frame.
     */
    public int state; // 当前状态
    public static int screenWidth = 240; // 屏幕宽度
    public static int screenHeight = 320; // 屏幕高度
    /**
     * While set, the loop stops the MIDI player each frame and MenuScreen holds its prompt;
     * MenuScreen clears it when '*' is pressed.
     */
    public static boolean waitingForKey = false; // 是否等待按键

    /**
     * Screen returned for selector value 5, which startGame sets.
     */
    private MenuScreen returnScreen; // 返回画面

    // 按键编码常量
    static final byte CODE_NEG_1 = -1;
    static final byte CODE_NEG_2 = -2;
    static final byte CODE_NEG_3 = -3;
    static final byte CODE_NEG_4 = -4;
    static final byte CODE_NEG_5 = -5;
    static final byte CODE_NEG_6 = -6;
    static final byte CODE_NEG_7 = -7;

    /**
     * Same key code MenuScreen checks before leaving its prompt.
     */
    static final byte CODE_STAR = 42; // '*'
    static final byte CODE_HASH = 35; // '#'

    /**
     * The digit keys use their ASCII codes, as MIDP number keys do.
     */
    static final byte KEY_0 = 48;
    static final byte KEY_1 = 49;
    static final byte KEY_2 = 50;
    static final byte KEY_3 = 51;
    static final byte KEY_4 = 52;
    static final byte KEY_5 = 53;
    static final byte KEY_6 = 54;
    static final byte KEY_7 = 55;
    static final byte KEY_8 = 56;
    static final byte KEY_9 = 57;

    public static int startCount = 0; // 启动次数

    /**
     * 获取单例实例
     */
    public static GameMIDlet getInstance() {
        return instance;
    }

    /**
     * 清理资源
     */
    private void cleanup() {
        if (!initialized) {
            unloadResources();
            ResourceLoader.closeStreams();
            initialized = true;
        }
    }

    /**
     * 启动应用
     */
    protected void startApp() {
        if (startCount == 0) {
            // Only the first start passes this MIDlet to a new Actor and starts it; every later
            // startApp goes to resume instead.
            Actor actor = new Actor(this, 0, 0, 0);
            actor.start();
            startCount++;
        } else {
            resume();
        }
    }

    /**
     * 暂停应用
     */
    protected void pauseApp() {
        try {
            // The subclass hook runs first; paused then makes the loop condition false, so the
            // join below can return.
            pauseGame();
            paused = true;
            if (gameThread != null) {
                try {
                    // The loop may be waiting in serviceRepaints for the event thread that runs
                    // this pauseApp; the interrupt ends that wait.
                    gameThread.interrupt();
                    gameThread.join();
                    gameThread = null;
                } catch (InterruptedException e) {
                    System.out.println("pauseApp join error:" + e);
                }
            }
        } catch (Throwable t) {
            System.out.println("pauseApp error:" + t);
        }
    }

    /**
     * 启动游戏主循环
     */
    protected void startGame() {
        try {
            // Restarting the clock here keeps the paused interval out of the first frame's delta.
            lastTime = Actor.currentTime();
            paused = false;
            if (state != -1) {
                MenuRenderer.scroll(0);
            }
            // Set before the loop starts, so its first frame already shows the pause screen.
            waitingForKey = true;
            // Selector value 5 makes getNextScreen pick returnScreen, the '*' prompt, on the next
            // frame.
            SettingsStore.setDifficulty(5);
            // pauseApp nulls the thread after joining it, so a resumed game gets a fresh loop
            // here, while a loop that is still running is left alone.
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * 销毁应用
     */
    protected void destroyApp(boolean unconditional) {
        try {
            // exitRequested ends the loop so the join below returns, and destroying keeps the loop
            // from calling notifyDestroyed itself.
            destroying = true;
            exitRequested = true;
            loader.stop();
            if (gameThread != null) {
                try {
                    gameThread.join();
                    gameThread = null;
                } catch (InterruptedException e) {
                    System.out.println("destroyApp join error:" + e);
                }
            }
            // Resources are released only after the loop has ended, so no frame can still be using
            // them.
            cleanup();
        } catch (Throwable t) {
            System.out.println("destroyApp error:" + t);
        }
    }

    /**
     * 主循环入口
     */
    public void run() {
        try {
            while (!exitRequested && !paused) {
                // The value passed to engine is the eight-frame average, while accumulatedTime
                // grows by the raw gap.
                int delta = computeFrameDelta();
                // switchGUI may change the selector value, so the choice is read again right after
                // it.
                currentScreen = getNextScreen();
                if (currentScreen != null) {
                    currentScreen.switchGUI();
                    GameListener nextScreen = getNextScreen();
                    // A new choice gets initGUI and a fresh frame clock, so the time the previous
                    // screen used never counts as its first delta.
                    if (currentScreen != nextScreen) {
                        if (nextScreen != null) {
                            nextScreen.initGUI();
                            resetFrameTimes();
                        }
                        currentScreen = nextScreen;
                    } else if (currentScreen == this.gameScreen) {
                        resetGameScreen();
                    }
                    if (waitingForKey) {
                        loader.stop();
                    }
                    if (!exitRequested && !paused) {
                        try {
                            currentScreen.engine(delta, accumulatedTime);
                        } catch (Exception e) {
                            System.out.println("GameMIDlet.run() engine():" + e);
                        }
                        repaint();
                    }
                } else if (menuActive) {
                    boolean running = updateState(delta, accumulatedTime);
                    if (!exitRequested && !paused && running) {
                        repaint();
                    }
                }
                Thread.yield();
                try {
                    // A frame shorter than a millisecond would add 0 to every timer and stall them.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
            if (exitRequested && !destroying) {
                // The platform may call pauseApp and destroyApp from inside notifyDestroyed on
                // this thread, so they must not wait for it to end.
                gameThread = null;
                notifyDestroyed();
            }
        } catch (Throwable t) {
            System.out.println("GameMIDlet.run error:" + t);
        }
    }

    /**
     * 重绘画面
     */
    public void repaint() {
        // serviceRepaints blocks until paint has run, so painting is true exactly during the
        // loop's own paints and the next frame never starts before drawing ends.
        painting = true;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        painting = false;
    }

    /**
     * 绘制主方法
     */
    public void paint(javax.microedition.lcdui.Graphics g) {
        if (Actor.isSuspended())
            return;
        if (!painting)
            return;
        if (currentScreen != null) {
            if (currentScreen != this) {
                // A one-shot step: the first such paint of a screen other than this MIDlet draws
                // drawScreen before the screen itself, then clears musicOn and sets vibration so
                // it does not repeat.
                if (SettingsStore.musicOn) {
                    drawScreen(g);
                    SettingsStore.musicOn = false;
                    SettingsStore.vibration = true;
                }
            }
            try {
                currentScreen.draw(g, paintPending);
            } catch (Exception e) {
                System.out.println("draw error:" + e);
            }
        } else if (menuActive) {
            drawState(g);
        }
    }

    /**
     * 按键处理
     */
    public void keyPressed(int keyCode) {
        if (Actor.isInputLocked())
            return;
        if (currentScreen != null) {
            // Screens receive both the raw key code and the canvas game action for it.
            currentScreen.keyPressed(keyCode, this.canvas.getGameAction(keyCode));
        } else if (menuActive) {
            handleGameKey(keyCode, this.canvas.getGameAction(keyCode));
        }
    }

    /**
     * 按键重复
     */
    public void onKeyRepeated(int keyCode) {
        if (currentScreen != null) {
            currentScreen.keyRepeated(keyCode, this.canvas.getGameAction(keyCode));
        }
    }

    /**
     * 按键释放
     */
    public void onKeyReleased(int keyCode) {
        if (currentScreen != null) {
            currentScreen.keyReleased(keyCode, this.canvas.getGameAction(keyCode));
        }
    }

    /**
     * 命令处理
     */
    public void commandAction(Command command, Displayable displayable) {
        if (Actor.isInputLocked())
            return;
        if (currentScreen != null) {
            currentScreen.commandAction(command);
        } else if (command == SpriteKing.exitCommand) {
            SpriteKing.commandReceived = true;
            SpriteKing.inputPending = true;
            SpriteKing.commandLocked = false;
        }
    }

    /**
     * 重置帧时间
     */
    protected void resetFrameTimes() {
        // The ring is refilled with 40 ms frames, so the average restarts at 320 >> 3 = 40 rather
        // than ramping up from zero.
        accumulatedTime = 0;
        lastTime = Actor.currentTime();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        timeAccumulator = 320;
    }

    /**
     * 计算帧时间差
     */
    final int computeFrameDelta() {
        long now = Actor.currentTime();
        // Only the value fed into the average is capped at 500 ms; accumulatedTime takes the full
        // gap.
        int delta = (int) (now - lastTime);
        accumulatedTime += delta;
        lastTime = now;
        if (delta > 500) {
            delta = 500;
        }
        // Worked example after a reset: a 600 ms gap is capped to 500, the sum becomes 320 - 40 +
        // 500 = 780, and 780 >> 3 = 97 is returned.
        timeAccumulator -= frameTimes[frameIndex];
        timeAccumulator += delta;
        frameTimes[frameIndex] = delta;
        // & 0x7 wraps the index over the eight slots.
        frameIndex = (frameIndex + 1) & 0x7;
        return timeAccumulator >> 3;
    }

    /**
     * 获取下一个画面
     */
    private GameListener getNextScreen() {
        if (Actor.isSuspended())
            return null;
        if (menuActive)
            return null;
        // Values 2 and 3, and any value not listed, keep the current screen; value 4 also requests
        // exit and yields no screen.
        switch(SettingsStore.getDifficulty()) {
            case 0: return gameScreen;
            case 1: return this;
            case 2: return currentScreen;
            case 3: return currentScreen;
            case 4: exitRequested = true; return null;
            case 5: return returnScreen;
        }
        return currentScreen;
    }

    /**
     * 处理游戏状态下的按键
     */
    private void handleGameKey(int keyCode, int action) {
        if (state == 1) {
            // Any key skips the splash image on show, like the soft key in commandAction.
            SpriteKing.inputPending = true;
            // Forwards the key to the two-argument keyPressed of the GameListener interface this
            // class implements.
            keyPressed(keyCode, action);
        }
    }

    /**
     * 更新状态
     */
    private boolean updateState(int delta, int accumulated) {
        boolean running = true;
        switch(state) {
            case -1:
                // Assets load once, then the recursive call runs the first state-1 step in the
                // same frame, and only after that is the soft key installed.
                loadAssets();
                state = 1;
                SpriteKing.commandLocked = false;
                running = updateState(delta, accumulated);
                canvas.setSoftKey(SpriteKing.exitCommand, SpriteKing.menuImage);
                break;
            case 1:
                running = false;
                // When processKey returns false, the machine goes back to -1 and clears
                // menuActive, so later frames use the screen selector instead.
                if (processKey(delta, accumulated)) {
                    running = true;
                } else {
                    state = -1;
                    menuActive = false;
                }
                break;
        }
        return running;
    }

    /**
     * 绘制状态
     */
    private void drawState(Graphics g) {
        if (state == 1) {
            drawGameState(g);
        }
    }

    // 以下为子类需实现的抽象方法
    protected abstract void loadAssets();
    /**
     * Receives the averaged frame delta and the accumulated time.
     */
    protected abstract boolean processKey(int p1, int p2);
    protected abstract void drawGameState(Graphics g);
    protected abstract void unloadResources();
    protected abstract void pauseGame();
    protected abstract void drawScreen(Graphics g);
    protected abstract void resetGameScreen();

    /**
     * 初始化方法，负责资源和对象的初始化
     */
    public void initialize() {
        this.gameThread = null;
        this.accumulatedTime = 0;
        this.lastTime = 0L;
        this.frameIndex = 0;
        this.frameTimes = null;
        this.timeAccumulator = 0;
        this.currentScreen = null;
        this.canvas = null;
        this.loader = null;
        this.gameScreen = null;
        this.exitRequested = false;
        this.started = false;
        this.destroying = false;
        this.paused = false;
        this.initialized = false;
        this.paintPending = false;
        this.painting = false;
        this.menuActive = false;
        this.state = 0;
        this.returnScreen = null;
        this.returnScreen = null;
        waitingForKey = false;
        this.accumulatedTime = -1;
        this.lastTime = -1L;
        this.frameIndex = -1;
        this.frameTimes = null;
        this.timeAccumulator = -1;
        this.currentScreen = null;
        this.canvas = null;
        this.loader = null;
        this.gameScreen = null;
        this.exitRequested = false;
        this.started = false;
        this.destroying = false;
        this.paused = false;
        this.initialized = false;
        this.paintPending = false;
        this.painting = false;
        this.menuActive = false;
        this.state = -1;
        this.gameThread = null;
        // instance is set before the objects below are built, so getInstance already returns this
        // while they are created.
        instance = this;
        try {
            // The ring must exist before resetFrameTimes writes into it.
            this.frameTimes = new int[8];
            resetFrameTimes();
            this.canvas = new GameCanvas();
            this.loader = new MidiPlayer();
            // Order matters here: the canvas comes before the main screen, the player and main
            // screen come before the prompt screen, and the main screen comes before
            // MenuRenderer.init reads its palette.
            this.gameScreen = new MainMenuScreen(this.canvas);
            this.returnScreen = new MenuScreen(this.loader, this.gameScreen);
            SettingsStore.load();
            ResourceLoader.load();
            MenuRenderer.init(this.gameScreen.getPalette());
            SettingsStore.setDefault(10, 1);
            SettingsStore.setDefault(13, 1);
            SettingsStore.setDefault(14, 1);
        } catch (Throwable t) {
            System.out.println("GameMIDlet error:" + t);
        }
    }

    /**
     * 恢复游戏运行，重新初始化画布和状态
     */
    public void resume() {
        try {
            if (this.started) {
                // Resuming advances the frame clock (the pause time goes into accumulatedTime,
                // and the capped delta limits its effect on the average), then restarts the loop
                // on the pause screen, as showNotify does.
                computeFrameDelta();
                startGame();
            } else {
                // First resume: enter the menu machine, attach the canvas to this game and start
                // the loop; started then sends later resumes through startGame.
                this.menuActive = true;
                SettingsStore.setDefault(11, 1);
                this.canvas.setGame(this);
                this.canvas.activate(true);
                if (this.gameThread == null) {
                    this.gameThread = new Thread(this);
                    this.gameThread.start();
                }
                this.started = true;
            }
        } catch (Throwable t) {
            System.out.println("startApp error:" + t);
        }
    }
}
