/*
 * Runs the game: a timed engine step that dispatches on screenState, saving and loading progress
 * in a record store, camera panning between two corner points, tile map unpacking and drawing into
 * an off-screen image, a follower trail, and a fixed-point sine table. engine is the per-frame
 * entry point. It adds the elapsed time it is given to cooldownRate and runs an update only once
 * 25 units have built up, then passes that whole amount to the handler for the current screen.
 * saveGame and loadGame use one fixed field order in record 1 of store "SpriteKing", so a change
 * to one must be matched in the other. Most game state is static, so it is shared through the
 * class rather than through this instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SpriteKing extends GameMIDlet implements GameListener {
    private static int screenWidth2 = 0;
    private static int screenHeight2 = 0;
    private static int[] sinTable = null;
    private int pendingCount;
    private static Actor[] playerSprites = null;
    private static int lastSeenState = 0;
    /**
     * Chooses which branch of engine runs: 1 loads resources instead of updating, and 2, 8, 9, 10
     * and 11 each have their own update step.
     */
    private static byte screenState = 0;
    private int frameTick;
    /**
     * Elapsed time gathered across engine calls; it is used and reset to 0 once it reaches 25.
     */
    private int cooldownRate;
    private int comboCount;
    private int delayFrames;
    private int countdown;
    public static int scoreDelta = 0;
    private int keyCode;
    private int exitSide;
    private int escapeMode;
    private byte[] flagBuffer2;
    public static int debugMode = 0;
    private int cursorX;
    public static int stage = 0;
    public static int fightMapIndex = 0;
    public int gold;
    private int level;
    public int playerX;
    public int playerY;
    private int frameSpeed;
    private boolean initialized2;
    private boolean dirty;
    private int iconX;
    private int screenBottom;
    private int prevCamX;
    private int prevCamY;
    private int camX;
    private int camY;
    private int boundsTop;
    private int boundsBottom;
    private int boundsLeft;
    private int boundsRight;
    private int touchX;
    private int touchY;
    private boolean cameraMoving;
    private boolean canWalk;
    private boolean canTalk;
    private boolean canSave;
    private int cycleCounter;
    private int animTick;
    private int currentIndex;
    public static int enemyCount = 0;
    private int spawnX;
    private int flashTimer;
    /**
     * Indexed by enemyTurn in startFight, so enemyTurn must stay within 0..14.
     */
    private static final byte[] fightOffsets = {20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    private int enemyTurn;
    private static int bossStage = 0;
    public static final int[] allDayMonsterIds = {1, 8, 13, 17, 37, 41};
    private static int bonusIndex = 0;
    private static byte[] bonusFlags = {3, 4, 5, 6};
    public static int selectedMagic = -1;
    private static int magicPower = 0;
    public static int[] achievementCounts = null;
    private static int dayIndex = 0;
    private boolean lastCommandShown;
    private boolean releasePending;
    public static Actor hero = null;
    private int bounceY;
    private int bounceState;
    private int eventOffset;
    private boolean finished;
    private boolean confirmed;
    private boolean battleEnded;
    public static Actor[] enemies = null;
    private int dialogIndex;
    public static Actor[] levelNodes = null;
    public static int tileSize = 16;
    private byte[] slotBuffer;
    private byte[] slotTimers;
    private int scriptLength;
    private byte[] slotState;
    private static Image mapImage = null;
    private static Graphics mapGraphics = null;
    private static int windowCols = 0;
    private static int windowRows = 0;
    public static byte[] tileBits = null;
    public static byte[] tileData = null;
    public static int mapCols = 0;
    public static int mapRows = 0;
    /**
     * One bit mask per shape index, unpacked one bit per cell by unpackTileBits.
     */
    private static final int[] tileMasks = {1023, 14913080, 65535, 258503, 4087, 48, 262143, 258391, 4095, 229223, 262136,
        196303, 3719, 32, 57, 1073642463};
    public static final byte ITEM_STRIDE = 6;
    public static byte[] itemFlags = null;
    public static int dayProgress = 0;
    public static byte[] achievementCounters = null;
    private static short[] cooldownTable = null;
    private static byte[] iconLevels = null;
    private byte[] cellFlags;
    public static Actor[] bossAreaSprites = new Actor[SpriteKing.bossAreaSize];
    /**
     * Each row holds 28 ints, which is 7 ring slots of 4 values: x, y, screen x and side; row r is
     * the entry r shifts older than row 0.
     */
    public static int[][] positionHistory = new int[SpriteKing.bossAreaSize][28];
    private int eventIndex;
    private static int lastOffsetY = 0;

    // Records the hero's position into a ring of 7 slots and moves the followers along the trail.
    private void recordFollowTrail() {
        // Only the column for the current slot shifts down one row here, so rows of that slot grow
        // older from 0 downward and the last row's old value is lost.
        for (int i1 = positionHistory.length - 1; i1 > 0; i1--) {
            positionHistory[i1][eventIndex * 4 + 0] = positionHistory[i1 - 1][eventIndex * 4 + 0];
            positionHistory[i1][eventIndex * 4 + 1] = positionHistory[i1 - 1][eventIndex * 4 + 1];
            positionHistory[i1][eventIndex * 4 + 2] = positionHistory[i1 - 1][eventIndex * 4 + 2];
            positionHistory[i1][eventIndex * 4 + 3] = positionHistory[i1 - 1][eventIndex * 4 + 3];
        }
        positionHistory[0][eventIndex * 4 + 0] = hero.x;
        positionHistory[0][eventIndex * 4 + 1] = hero.y;
        positionHistory[0][eventIndex * 4 + 2] = hero.getScreenX();
        positionHistory[0][eventIndex * 4 + 3] = hero.side;
        // Moves to the next slot, so eventIndex now names the oldest of the 7 slots. Follower i
        // reads row i of that slot, which is the hero state recorded 7*i+6 calls earlier: follower
        // 0 lags 6 calls and follower 1 lags 13.
        eventIndex = ++eventIndex % 7;
        if (debugMode == 0 && hero.followerCount > 0) {
            for (int i1 = 0; i1 < hero.followerCount; i1++) {
                // followerCount must not exceed the number of rows in positionHistory, because
                // follower i reads row i.
                bossAreaSprites[hero.followerIds[i1]].setPosition(positionHistory[i1][eventIndex * 4 + 0],
                        positionHistory[i1][eventIndex * 4 + 1]);
                bossAreaSprites[hero.followerIds[i1]].frame = calcFrame(positionHistory[i1][eventIndex * 4 + 2],
                        positionHistory[i1][eventIndex * 4 + 3], bossAreaSprites[hero.followerIds[i1]].spriteType);
            }
        }
    }

    /**
     * Sorts the first lastSeenState sprites in ascending y. Each outer pass swaps the largest y of
     * 0..i1 into slot i1, and equal y values are never swapped.
     */
    private void sortSpritesByY() {
        for (int i1 = lastSeenState - 1; i1 >= 0; i1--) {
            for (int i2 = 0; i2 < i1; i2++) {
                if (playerSprites[i2].y > playerSprites[i1].y) {
                    Actor actor = playerSprites[i2];
                    playerSprites[i2] = playerSprites[i1];
                    playerSprites[i1] = actor;
                }
            }
        }
    }

    // Expands each shape's bit mask into one byte per cell.
    private void unpackTileBits() {
        // i1 is the write position in tileBits; i2 is the read position in slotState and advances
        // by the shape's stride, not by one.
        int i1 = 0;
        int i2 = 0;
        for (int i3 = 0; i3 < scriptLength; i3++) {
            byte shape = slotState[i2];
            int i4 = tileMasks[shape];
            // slotTimers[shape] gives how many low bits of the mask to emit. tileBits must hold
            // the sum of these counts over all scriptLength entries.
            for (int i5 = 0; i5 < slotTimers[shape]; i5++) {
                // Gives 0 or 1 for bit i5, starting with the lowest bit. With mask 48 (binary
                // 110000), bits 0..5 come out as 0,0,0,0,1,1.
                tileBits[i1] = (byte) ((i4 & 1 << i5) >> i5);
                i1++;
            }
            i2 += slotBuffer[shape];
        }
    }

    /**
     * Creates the off-screen map image only on the first call; later calls only redraw every tile
     * into it.
     */
    private void buildMapImage() {
        if (mapImage == null) {
            GarbageHelper.collect();
            // Covers the screen plus one spare tile, and one more when the width is not a multiple
            // of the tile size. Width 176 with tile 16 gives 11+1 = 12 columns; width 170 gives
            // 10+1+1 = 12.
            windowCols = screenWidth2 / tileSize + 1;
            if (screenWidth2 % tileSize != 0) {
                windowCols++;
            }
            windowRows = screenHeight2 / tileSize + 1;
            if (screenHeight2 % tileSize != 0) {
                windowRows++;
            }
            mapImage = Image.createImage(windowCols * tileSize, windowRows * tileSize);
            mapGraphics = mapImage.getGraphics();
        }
        // tileData is read row by row, so it must hold at least mapRows*mapCols entries.
        int i1 = 0;
        for (int i2 = 0; i2 < mapRows; i2++) {
            for (int i3 = 0; i3 < mapCols; i3++) {
                drawTile(i3, i2, tileData[i1++]);
            }
        }
    }

    // Fixed-point sine table with 512 steps per full turn, amplitude 32768.
    private void initSinTable() {
        int i1 = 0;
        int i2 = 32768;
        sinTable = new int[512];
        for (int i3 = 0; i3 < 512; i3++) {
            sinTable[i3] = i1;
            // Turns the point (i1, i2) by a small angle each step, with 402/32768 close to
            // 2*pi/512, so i1 traces one sine period over the 512 entries, starting at 0.
            i2 -= i1 * 402 >> 15;
            i1 += i2 * 402 >> 15;
        }
    }

    public static int sin(int i1) {
        // The mask wraps any angle, negative ones included, into 0..511; for example 513 reads
        // entry 1.
        return sinTable[i1 & 0x1ff];
    }

    public static int sinMinusQuarter(int i1) {
        // Steps back a quarter turn (128 of 512), which gives the negative cosine. For input 0 it
        // reads entry -128 & 0x1ff = 384, which is close to -32768.
        return sin(i1 - 128);
    }

    protected void onDestroy() {
        releaseSprites();
    }

    protected void onPause() {
        pendingCount = 2;
    }

    /**
     * Counts a save as present when openInput returns non-null, and closes the store again in both
     * cases.
     */
    private boolean hasSaveRecord() {
        RecordHelper.closeStore();
        if (RecordHelper.openInput("SpriteKing", 1) == null) {
            return false;
        }
        RecordHelper.closeStore();
        return true;
    }

    private void loadGame() {
        if (hasSaveRecord()) {
            RecordHelper.closeStore();
            try {
                DataInputStream stream = RecordHelper.openInput("SpriteKing", 1);
                // Fields must be read in exactly the order saveGame writes them. Values written
                // with writeByte are read back with read() as 0..255, so they round-trip only
                // inside that range.
                stage = stream.read();
                cursorX = stage;
                eventOffset = stream.read();
                dayIndex = stream.read();
                dayProgress = stream.read();
                frameSpeed = stream.readInt();
                bonusIndex = stream.readByte();
                gold = stream.readInt();
                level = stream.readInt();
                playerY = stream.read();
                playerX = stream.read();
                hero.level = stream.read();
                hero.hp = stream.read();
                hero.maxHp = stream.read();
                // readByte matches the signed byte that saveGame wrote for followerCount and each
                // follower id.
                hero.followerCount = stream.readByte();
                for (int i1 = 0; i1 < hero.followerIds.length; i1++) {
                    hero.followerIds[i1] = stream.readByte();
                }
                int i1 = 0;
                int length = cellFlags.length;
                for (int i2 = 0; i2 < length; i2++) {
                    cellFlags[i2] = stream.readByte();
                }
                for (int i2 = 0; i2 < achievementCounts.length; i2++) {
                    achievementCounts[i2] = stream.read();
                }
                for (int i2 = 0; i2 < cooldownTable.length; i2++) {
                    cooldownTable[i2] = stream.readShort();
                    iconLevels[i2] = stream.readByte();
                }
                // cellFlags, achievementCounts, cooldownTable and iconLevels keep their current
                // lengths, so their sizes must match those used when the save was written.
                bossStage = stream.readByte();
                dialogIndex = stream.read();
                keyCode = stream.read();
                int readInt = stream.readInt();
                // Variable-length arrays are rebuilt from the stored length: an int for the first
                // two, and a single unsigned byte for achievementCounters.
                flagBuffer2 = new byte[readInt];
                for (int i2 = 0; i2 < readInt; i2++) {
                    flagBuffer2[i2] = stream.readByte();
                }
                int readInt1 = stream.readInt();
                itemFlags = new byte[readInt1];
                for (int i2 = 0; i2 < readInt1; i2++) {
                    itemFlags[i2] = stream.readByte();
                }
                int read = stream.read();
                achievementCounters = new byte[read];
                for (int i2 = 0; i2 < read; i2++) {
                    achievementCounters[i2] = stream.readByte();
                }
                battleEnded = true;
                escapeMode = stream.read();
                hero.status = stream.read();
                // The exit side and bounce values are read only when escapeMode is 0; they are the
                // last fields, so skipping them leaves nothing after them unread.
                if (escapeMode == 0) {
                    exitSide = stream.read();
                    bounceY = stream.readInt();
                    bounceState = stream.readInt();
                    hero.side = exitSide;
                }
                RecordHelper.closeStore();
            } catch (Exception ex) {}
        }
    }

    private void saveGame() {
        RecordHelper.closeStore();
        DataOutputStream stream = RecordHelper.openOutput("SpriteKing", 1);
        try {
            stream.writeByte(stage);
            stream.writeByte(eventOffset);
            stream.writeByte(dayIndex);
            stream.writeByte(dayProgress);
            stream.writeInt(frameSpeed);
            stream.writeByte(bonusIndex);
            stream.writeInt(gold);
            stream.writeInt(level);
            stream.writeByte(playerY);
            stream.writeByte(playerX);
            stream.writeByte(hero.level);
            // When finished is set, half of maxHp is stored as hp; maxHp 80 stores 40.
            if (finished) {
                stream.writeByte(hero.maxHp >> 1);
            } else {
                stream.writeByte(hero.hp);
            }
            stream.writeByte(hero.maxHp);
            stream.writeByte(hero.followerCount);
            for (int i1 = 0; i1 < hero.followerIds.length; i1++) {
                stream.writeByte(hero.followerIds[i1]);
            }
            int i1 = 0;
            int length = cellFlags.length;
            for (int i2 = 0; i2 < length; i2++) {
                stream.writeByte(cellFlags[i2]);
            }
            for (int i2 = 0; i2 < achievementCounts.length; i2++) {
                stream.writeByte(achievementCounts[i2]);
            }
            for (int i2 = 0; i2 < cooldownTable.length; i2++) {
                stream.writeShort(cooldownTable[i2]);
                stream.writeByte(iconLevels[i2]);
            }
            stream.writeByte(bossStage);
            stream.writeByte(dialogIndex);
            stream.writeByte(keyCode);
            int length1 = flagBuffer2.length;
            stream.writeInt(length1);
            for (int i2 = 0; i2 < length1; i2++) {
                stream.writeByte(flagBuffer2[i2]);
            }
            int length2 = itemFlags.length;
            stream.writeInt(length2);
            for (int i2 = 0; i2 < length2; i2++) {
                stream.writeByte(itemFlags[i2]);
            }
            int length3 = achievementCounters.length;
            // This length is written as one byte, so achievementCounters must stay at 255 entries
            // or fewer to load back correctly.
            stream.writeByte(length3);
            for (int i2 = 0; i2 < length3; i2++) {
                stream.writeByte(achievementCounters[i2]);
            }
            stream.writeByte(escapeMode);
            stream.writeByte(hero.status);
            // These three are always written, while loadGame reads them only when escapeMode is 0.
            stream.writeByte(exitSide);
            stream.writeInt(bounceY);
            stream.writeInt(bounceState);
        } catch (Exception ex) {}
        RecordHelper.closeStore();
    }

    private void deleteSaveRecord() {
        try {
            if (hasSaveRecord()) {
                RecordStore.deleteRecordStore("SpriteKing");
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("deletaGameRecord error:").append(ex).toString());
        }
    }

    public void engine(int i1, int i2) {
        try {
            if (screenState != 1) {
                if (i1 > 150) {
                    // Caps a single call's elapsed time at 150, so a long stall cannot feed a huge
                    // step into the timers.
                    i1 = 150;
                }
                cooldownRate += i1;
                // frameTick 18 drops the built-up time and moves to 19. At 19 it calls refresh,
                // goes back to 0 and drops the time again; nothing here increments it from 0.
                if (frameTick == 18) {
                    cooldownRate = 0;
                    frameTick++;
                } else if (frameTick == 19) {
                    frameTick = 0;
                    ((GameMIDlet) this).refresh();
                    cooldownRate = 0;
                }
                // With steps of 10, the update runs on the third call with cooldownRate 30, and
                // all 30 is handed to the handlers.
                if (cooldownRate >= 25) {
                    delayFrames -= cooldownRate;
                    if (lastCommandShown) {
                        try {
                            handleAction();
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("acceptKeyAction:").append(ex).toString());
                        }
                    }
                    if (initialized2) {
                        if (debugMode == 1) {
                            setScene(72);
                        } else {
                            setScene(69);
                        }
                        initialized2 = false;
                    }
                    // Each screen handler has its own try-catch, so a failure is printed and the
                    // camera and timer steps below still run in the same update.
                    if (screenState == 11) {
                        dirty = true;
                        confirmed = false;
                        // The intro advances only while dayProgress is 0 or below.
                        if (dayProgress <= 0) {
                            updateIntro(i1, i2);
                        }
                    } else if (screenState == 10) {
                        try {
                            MagicEffect.update(cooldownRate);
                            // magicPower counts down by the elapsed time; once it goes below 0,
                            // the role action of selectedMagic runs, and it keeps running each
                            // update until magicPower is raised again.
                            magicPower -= cooldownRate;
                            if (magicPower < 0) {
                                runRoleAction(roleAt(selectedMagic));
                            }
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("draw magic str error   ")
                                    .append(ex.getMessage()).toString());
                        }
                    } else if (screenState == 2) {
                        try {
                            tick(cooldownRate);
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("_gameEngine():").append(ex).toString());
                        }
                        scoreDelta += cooldownRate;
                    } else if (screenState == 9) {
                        // comboCount makes this a one-time step: after the first update it stays 1
                        // until something else clears it.
                        if (this.comboCount == 0) {
                            confirmed = true;
                            dirty = true;
                            confirmed = false;
                            this.comboCount = 1;
                        }
                    } else if (screenState == 8) {
                        // The countdown counts up when debugMode is 0 and down otherwise.
                        if (debugMode == 0) {
                            countdown += cooldownRate;
                        } else {
                            countdown -= cooldownRate;
                        }
                        confirmed = true;
                    }
                    if (debugMode != 2 && releasePending) {
                        releaseKeyActions();
                        if (cameraMoving && screenState != 11) {
                            cameraMoving = false;
                            canWalk = false;
                            // This restores boundsBottom and boundsRight from touchX and touchY,
                            // which hold the values from before the +50 shift below, and starts a
                            // camera move back. This happens only after the 3000 hold and when
                            // both saved values are nonzero.
                            if (canTalk && cycleCounter > 3000) {
                                canTalk = false;
                                if (touchX != 0 && boundsRight != 0) {
                                    boundsBottom = touchX;
                                    boundsRight = touchY;
                                    canSave = true;
                                }
                            }
                        }
                    }
                    if (debugMode != 2 && screenState == 2) {
                        try {
                            if (debugMode == 0) {
                                // After the camera settles, canTalk holds it still until
                                // cycleCounter passes 3000. Then the current corner is saved and
                                // shifted by 50, and canSave starts a camera move toward it.
                                if (canTalk && cycleCounter < 3000 && !cameraMoving) {
                                    cycleCounter += cooldownRate;
                                    if (cycleCounter > 3000) {
                                        touchX = boundsBottom;
                                        touchY = boundsRight;
                                        boundsBottom += 50;
                                        boundsRight += 50;
                                        canSave = true;
                                    }
                                }
                                if (canSave) {
                                    // moveCameraBy keeps being called each update for as long as
                                    // it returns true.
                                    canSave = moveCameraBy(2);
                                    if (!canTalk && !canSave) {
                                        canWalk = false;
                                        int length = bonusFlags.length;
                                        // Advance to the next bonus slot that has a count left.
                                        do {
                                            // Visits at most bonusFlags.length slots and stops at
                                            // the first with a nonzero count. From index 0, with
                                            // counts for flags 4 and 5 at zero and flag 6 nonzero,
                                            // it ends at 3; if all counts are zero, it comes back
                                            // to where it started.
                                            bonusIndex = (bonusIndex + 1) % bonusFlags.length;
                                        } while (--length > 0 && achievementCounts[bonusFlags[bonusIndex]] == 0);
                                        // Swaps the (prevCamX, prevCamY) and (camX, camY) pairs,
                                        // so the next pan goes back the other way.
                                        int prevCamX = this.prevCamX;
                                        int prevCamY = this.prevCamY;
                                        this.prevCamX = camX;
                                        this.prevCamY = camY;
                                        camX = prevCamX;
                                        camY = prevCamY;
                                    }
                                }
                            }
                            // When no move is pending, settleCamera runs each update; once it
                            // returns true, the hold timer starts from 0.
                            if (!canSave && !canWalk) {
                                canWalk = settleCamera();
                                if (canWalk) {
                                    canTalk = true;
                                    cycleCounter = 0;
                                }
                            }
                            if (cameraMoving && cycleCounter < 3000) {
                                moveCameraBy(2);
                            }
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("switchBox error:").append(ex).toString());
                        }
                    }
                    animTick += cooldownRate;
                    cooldownRate = 0;
                }
            } else {
                try {
                    // State 1 only loads resources; no timers advance on that call.
                    loadResources();
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("loadResource error:").append(ex).toString());
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Brightfen engine error  ").append(ex).toString());
        }
    }

    public void startFight(int currentIndex) {
        this.currentIndex = currentIndex;
        // The id must exist among the first enemyCount level nodes, because a -1 from
        // findLevelNode would index outside levelNodes.
        int nodeIndex = findLevelNode(currentIndex);
        spawnX = levelNodes[nodeIndex].nodeX;
        flashTimer = levelNodes[nodeIndex].nodeY;
        debugMode = 1;
        canSave = false;
        cycleCounter = 0;
        // Sets the two camera corners. The previous point is (iconX, screenBottom-24), the current
        // point is (iconX+8, screenHeight2-24), and both end 24 short of the bottom edges.
        boundsTop = iconX;
        boundsBottom = screenBottom - 24;
        boundsLeft = iconX + 8;
        boundsRight = screenHeight2 - 24;
        prevCamX = boundsTop;
        prevCamY = boundsBottom;
        camX = boundsLeft;
        camY = boundsRight;
        confirmed = true;
        fightMapIndex = this.currentIndex + dayIndex;
        fightMapIndex %= 1;
        fightMapIndex += fightOffsets[enemyTurn];
        battleEnded = false;
        // Cleared flags, the zeroed hold timer and the corners set above together give the camera
        // logic in engine a fresh start.
        setMode((byte) 2);
    }

    private int findLevelNode(int i1) {
        int i2 = -1;
        // Searches only the first enemyCount entries and returns the first match, or -1 when none
        // matches.
        for (int i3 = 0; i3 < enemyCount; i3++) {
            if (levelNodes[i3].id == i1) {
                return i3;
            }
        }
        return i2;
    }

    private void releaseSprites() {
        GarbageHelper.collect();
        releaseAll(enemies);
        releaseAll(levelNodes);
    }

    /**
     * Entries are released and set to null, so a second call skips them. The array itself must be
     * non-null.
     */
    private void releaseAll(Actor[] actors) {
        int length = actors.length;
        for (int i1 = 0; i1 < length; i1++) {
            if (actors[i1] != null) {
                actors[i1].release();
                actors[i1] = null;
            }
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Linear membership test over allDayMonsterIds; ids that are not listed return false.
     */
    public static boolean isAllDayMonster(int i1) {
        boolean z = false;
        for (int i2 = 0; i2 < allDayMonsterIds.length; i2++) {
            if (i1 == allDayMonsterIds[i2]) {
                z = true;
                break;
            }
        }
        return z;
    }
}
