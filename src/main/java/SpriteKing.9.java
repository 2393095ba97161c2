/*
 * Loads a numbered map resource into shared static tables and spawns the actors it describes, then
 * keeps the books when a map battle is set up, won, fled or committed. loadMap reads the tile-set
 * list, the tile grid and a stream of tagged event records. It draws the needed tile sheets into
 * one composite image, then creates monsters and NPCs, skipping monsters whose defeat flag is set
 * for the current map and day. createMapMonster, createMonsters and createMonster append actors to
 * allies, with enemyCount as the fill count. winBattle and commitBattleResult write the defeat
 * flags that later loads read through spriteIndex, and commitEvent advances dayProgress and
 * eventCounters before refreshing flags, triggers and map events.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteKing extends BaseScreen implements GameInterface {
    public static Image[] spriteImages = null;
    private int stepCount;
    private static int frameCounter = 0;
    private int timer;
    private int mapStride;
    private int entryFlag;
    public static int npcCount = 0;
    private byte[] monsterData;
    private byte[] flagBuffer2;
    public static int debugMode = 0;
    private int previousStage;
    public static int stage = 0;
    public int gold;
    private int bonusAccum;
    private int defeatedCount;
    private int battleResult;
    private int escapeX;
    private int escapeY;
    private int escapeCol;
    private int chestCount;
    private boolean battlePending;
    private int currentIndex;
    public static int enemyCount = 0;
    private int gapX;
    private int gapY;
    private int bonusScore;
    private int goldReward;
    private int[] enemyHp;
    private int positionSetIndex;
    /**
     * Indexed by map number; each entry picks a row of positionSets for loadMap, and -1 means the
     * map has no position set, so the packing loop is skipped.
     */
    private static final byte[] tileSetLookup = {0, 1, -1, -1, 2, 3, 4, 5, 6, 7, 5, 8, 5, 6, 2, 9, 5, 6, 4, 10, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, 6, 3, 0, 0, 6};
    /**
     * Two-slot ring of recently loaded map indices, written alternately through mapHistoryIndex.
     */
    private int[] mapHistory;
    private int mapHistoryIndex;
    private byte[][] encounterTable;
    /**
     * Rows of four bytes, one row per magicPower value. Byte 0 replaces monster ids on special
     * maps, bytes 1 and 2 give the stage and hero entry point used when escaping, and byte 3
     * replaces the third cave byte.
     */
    private static final byte[] specialMapTable = {16, 0, 0, 0, 19, 6, 0, 0, 23, 11, 0, 0, 24, 15, 0, 0, 25, 19, 0, 0, 26, 38, 0, 0};
    private int[] eventArgs;
    private static int magicPower = 0;
    /**
     * One map number per day index; on a normal map load the row-0 defeat flag for that day's
     * entry is cleared so that monster appears again.
     */
    public static final int[] allDayMonsterIds = {1, 8, 13, 17, 37, 41};
    private static int waitTicks = 0;
    private Image backgroundImage;
    private int pageIndex;
    public static int rewardLevel = 0;
    public static int[] statCounters = null;
    private static int maxDayState = 7;
    private static final byte[] dayScript = {4, 2, 18, 25, 10, 2, 18, 25, 14, 2, 18, 25, 17, 2, 18, 25, 20, 2, 18, 25, 25, 41,
            10, 14, 127, 41, 10, 14};
    private static int dayIndex = 0;
    private boolean paused;
    public static Actor hero = null;
    public static Actor currentBoss = null;
    private int lastNormalMap;
    private boolean escaped;
    public static Actor[] enemies = null;
    public static byte[][] npcRanges = (byte[][]) null;
    private byte[][] npcScripts;
    private int selection;
    public static Actor[] allies = null;
    private byte[] monsterStats;
    private static byte defaultTile = 16;
    public static int tileSize = 16;
    private Image[] slotImages;
    private byte[] slotBuffer;
    private byte[] slotTimers;
    private int tileSetCount;
    private byte[] slotState;
    private static Image cursorImage = null;
    public static byte[] mapTiles = null;
    public static int sw = 0;
    public static int sh = 0;
    /**
     * Holds 1 to 16 in order, so loadMap turns each tile id k in that range into slot k - 1.
     */
    private static final byte[] levelTable = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private byte[] promptData;
    private static boolean eventsDirty = false;
    public static byte[] scriptData = null;
    private static byte[] impassableData = null;
    private static byte[][] regionTable = (byte[][]) null;
    private static int impassableCount = 0;
    public static final byte ITEM_STRIDE = 6;
    public static byte[] flagBuffer = null;
    public static int itemCount = 0;
    public static int[] triggerData = null;
    public static int lastEventIndex = 0;
    private byte[] exitData;
    private int exitCount;
    public static byte[] caveData = null;
    public static int caveCount = 0;
    public static int dayProgress = 0;
    public static byte[] eventCounters = null;
    private static final byte[] keyMap = {33, -1, 33, 43, 44, 32, 31, -1, -1, 23, -1, 13, -1, -1, 53, 63, -1, -1, 34, 35,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 54, -1, -1};
    public static int bossAreaSize = 2;
    public static Actor[] bossAreaSprites = new Actor[SpriteKing.bossAreaSize];
    public static Image[] bossAreaImages = new Image[SpriteKing.bossAreaSize];
    /**
     * Rows hold (column, row) tile pairs for party members in the boss arena; setupBossArena uses
     * row bossAreaSize - 1, so the default size 2 gives two members.
     */
    private static int[][] bossAreaLayout = {{6, 15}, {6, 15, 12, 15}, {6, 15, 12, 15, 9, 13}};
    private static final int bossCols = 9;
    private static final int bossRows = 15;
    public static byte[] animationData = null;
    public static int animationCount = 0;
    public static boolean debugFlag = false;
    private static int attackBonus = 0;
    private static int bossY = 0;
    static int rewardTimer = 0;
    /**
     * Ten records of four ints; commitEvent zeroes all of them when eventCounters[41] reaches 10.
     */
    static int[][] records = new int[10][4];
    static int recordCount = 0;

    public void loadMap(int mapIndex) throws IOException {
        // remember the last two maps
        mapHistory[mapHistoryIndex] = mapIndex;
        // Addition binds tighter than &, so this toggles the slot between 0 and 1: (1 + 1) & 1
        // gives 0 and (0 + 1) & 1 gives 1.
        mapHistoryIndex = mapHistoryIndex + 1 & 1;
        // Sized by defaultTile (16), which caps the tile sets a map file may list.
        byte[] tileIds = new byte[SpriteKing.defaultTile];
        // Three bytes per entry (column, row, id), so up to eight monsters and eight NPCs per map.
        byte[] monsterInfo = new byte[24];
        byte[] npcInfo = new byte[24];
        npcRanges = (byte[][]) null;
        regionTable = (byte[][]) null;
        promptData = null;
        animationData = null;
        animationCount = 0;
        animationData = new byte[32];
        npcRanges = new byte[8][];
        regionTable = new byte[7][];
        mapTiles = null;
        int scriptCount = 0;
        int monsterCount = 0;
        exitCount = 0;
        caveCount = 0;
        npcCount = 0;
        itemCount = 0;
        lastEventIndex = 0;
        impassableCount = 0;
        enemyCount = 0;
        Object null1 = null;

        int null2 = 0;
        // promptData was nulled above, so this always allocates a fresh 180-byte buffer. The fill
        // below marks every unused triple with -1.
        if (this.promptData == null) {
            this.promptData = new byte[180];
        }
        for (int i = 0; i < this.promptData.length; i++) {
            this.promptData[i] = -1;
        }
        int promptIndex = 0;
        // Holds two 10-byte script records; a third would overflow and be caught and logged in the
        // tag-5 branch.
        scriptData = new byte[20];
        allocateBuffers(44);
        // Remembers the last stage that is not special and has a positive keyMap entry.
        if (!isSpecialMap(stage) && keyMap[stage] > 0) {
            this.lastNormalMap = stage;
        }

        // An out-of-range mapIndex leaves positionSetIndex at its previous value.
        if (mapIndex >= 0 && mapIndex < tileSetLookup.length) {
            positionSetIndex = tileSetLookup[mapIndex];
        }
        if (positionSetIndex >= 0 && positionSetIndex < positionSets.length) {
            int index = 0;
            // positions are packed as (x << 16) | y
            for (int i = 0; i < positionSets[positionSetIndex].length; i += 2) {
                // Example: x 6 and y 15 pack to 6 << 16 | 15 = 393231. createMonsters unpacks the
                // pair with >> 16 and & 0xffff when debugMode is 1.
                enemyHp[index] = positionSets[positionSetIndex][i] << 16;
                enemyHp[index] |= (positionSets[positionSetIndex][i + 1]);
                index++;
            }
        }
        // The resource name is "map" followed by the index, such as "map3" for mapIndex 3.
        DataInputStream stream = Resources.openStream(new StringBuffer()
            .append("map")
            .append(mapIndex)
            .toString()
        );
        tileSetCount = stream.read();
        for (int i = 0; i < tileSetCount; i++) {
            tileIds[i] = (byte) stream.read();
        }
        // Replaces each tile id with its slot in levelTable, so id 5 becomes slot 4. An id with no
        // match keeps its raw value.
        for (int i = 0; i < tileSetCount; i++) {
            for (byte tileType = 0; tileType < levelTable.length; tileType++) {
                if (tileIds[i] == levelTable[tileType]) {
                    tileIds[i] = tileType;
                    break;
                }
            }
        }
        // The file stores width and height in tiles, then two bytes that are read and discarded,
        // then sw * sh tile bytes.
        sw = stream.read();
        sh = stream.read();
        int mapArea = sw * sh;
        mapTiles = new byte[mapArea];
        stream.read();
        stream.read();
        for (int m = 0; m < mapArea; m++) {
            mapTiles[m] = stream.readByte();
        }
        // Each event starts with a tag byte and a fixed-size payload. A record that throws is
        // logged and its count is not advanced, even though some of its bytes may already have
        // been consumed.
        int eventCount = stream.read();
        for (int ev = 0; ev < eventCount; ev++) {
            switch ((int) stream.readByte()) {
                case 1:
                    try {
                        // Exit records are five bytes each, stored back to back in exitData.
                        int slot = exitCount * 5;
                        exitData[slot++] = stream.readByte();
                        exitData[slot++] = stream.readByte();
                        exitData[slot++] = stream.readByte();
                        exitData[slot++] = stream.readByte();
                        exitData[slot] = stream.readByte();

                        exitCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read exit error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 2:
                    try {
                        int slot = caveCount * 6;
                        // On special maps a cave record still consumes six bytes from the file,
                        // but its third byte comes from specialMapTable and its fifth is forced to
                        // 0.
                        if (isSpecialMap(stage)) {
                            caveData[slot++] = stream.readByte();
                            caveData[slot++] = stream.readByte();
                            stream.readByte();
                            caveData[slot++] = specialMapTable[magicPower * 4 + 3];
                            caveData[slot++] = stream.readByte();
                            stream.readByte();
                            caveData[slot++] = 0;
                            caveData[slot] = stream.readByte();

                        } else {
                            caveData[slot++] = stream.readByte();
                            caveData[slot++] = stream.readByte();
                            caveData[slot++] = stream.readByte();
                            caveData[slot++] = stream.readByte();
                            caveData[slot++] = stream.readByte();
                            caveData[slot] = stream.readByte();
                        }
                        caveCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read cave error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 3:
                    try {
                        int slot = impassableCount * 7;
                        for (int n = 0; n < 7; n++) {
                            impassableData[slot] = stream.readByte();
                            slot++;
                        }
                        impassableCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read impassible error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 4:
                    try {
                        // Prompts keep no count of their own; promptIndex advances three bytes per
                        // record, and the slots that remain -1 mark the end.
                        this.promptData[promptIndex++] = stream.readByte();
                        this.promptData[promptIndex++] = stream.readByte();
                        this.promptData[promptIndex++] = stream.readByte();
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read prompt error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 5:
                    try {
                        int slot = scriptCount * 10;
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot] = stream.readByte();

                        scriptCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read mapScript error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 6:
                    try {
                        int slot = npcCount * 3;
                        npcInfo[slot++] = ((byte) stream.read());
                        npcInfo[slot++] = ((byte) stream.read());
                        npcInfo[slot] = ((byte) stream.read());
                        // scriptRef is 1-based into npcScripts, and 0 means the NPC has no script.
                        int scriptRef = stream.read();
                        int pos;
                        if (scriptRef > 0) {
                            int refLength = npcScripts[scriptRef - 1].length;
                            // Layout: [number of 3-byte script entries][copied script bytes][two
                            // bytes from the file]. For example, a 6-byte script gives a 9-byte
                            // array with element 0 equal to 2.
                            npcRanges[npcCount] = new byte[1 + refLength + 2];
                            npcRanges[npcCount][0] = ((byte) (refLength / 3));
                            pos = 1;
                            for (int k = 0; k < refLength; k++) {
                                npcRanges[npcCount][(pos++)] = npcScripts[scriptRef - 1][k];
                            }
                        } else {
                            npcRanges[npcCount] = new byte[3];
                            npcRanges[npcCount][0] = 0;
                            pos = 1;
                        }
                        npcRanges[npcCount][(pos++)] = stream.readByte();
                        npcRanges[npcCount][pos] = stream.readByte();

                        npcCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read NPC info error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 7:
                    try {
                        int monsterCol = stream.read();
                        int monsterRow = stream.read();
                        int monsterId = stream.read();
                        // On special maps every monster takes the id from the current
                        // specialMapTable row, whatever the file says.
                        if (isSpecialMap(stage)) {
                            monsterId = specialMapTable[magicPower * 4];
                        }
                        int slot = monsterCount * 3;
                        monsterInfo[slot++] = ((byte) monsterCol);
                        monsterInfo[slot++] = ((byte) monsterRow);
                        monsterInfo[slot] = ((byte) monsterId);
                        int dataSlot = monsterCount * 3;
                        // Three flag bytes per monster, read later by commitBattleResult at offset
                        // currentIndex * 3.
                        monsterData[dataSlot++] = stream.readByte();
                        monsterData[dataSlot++] = stream.readByte();
                        monsterData[dataSlot] = stream.readByte();
                        monsterCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read monster error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 8:
                    try {
                        // Treasure records use ITEM_STRIDE-sized (6-byte) slots in flagBuffer.
                        int slot = itemCount * 6;
                        for (int n = 0; n < 6; n++) {
                            flagBuffer[slot++] = stream.readByte();
                        }
                        itemCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read treasure error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 9:
                    try {
                        int slot = lastEventIndex * 9;
                        for (int n = 0; n < 9; n++) {
                            // Trigger bytes are read unsigned with read(), unlike the signed
                            // readByte() used for the other records.
                            triggerData[slot++] = stream.read();
                        }
                        lastEventIndex++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read trigger error  ").append(ex.toString()).toString());
                    }
                    break;
                case 10:
                    try {
                        // animationData is 32 bytes, so it holds four 8-byte records.
                        int slot = animationCount * 8;
                        for (int n = 0; n < 8; n++) {
                            animationData[(slot++)] = stream.readByte();
                        }
                        animationCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read animationScript error ").append(ex).toString());
                    }
                    break;
                // Unknown tags consume no payload, so the next byte in the stream is read as the
                // following tag.
                default:
                    break;
            }
        }
        stream.close();
        // Packs the map's tile sheets vertically into cursorImage, one band per tile set, and
        // records each sheet's height in tiles (slotBuffer) and total tile count (slotTimers).
        Graphics graphics = cursorImage.getGraphics();
        short[] spanTiles = new short[256];
        short[] spanStarts = new short[SpriteKing.defaultTile];
        short spanIndex = 0;
        int tileRow = 0;
        for (int row = 0; row < tileSetCount; row++) {
            byte tileType = tileIds[row];
            // slotState remembers which set was drawn at each row. If the same set is already at
            // this row from an earlier load, no image is loaded or drawn, and the cached
            // slotBuffer and slotTimers are reused.
            if (slotState[tileRow] != tileType) {
                slotState[tileRow] = tileType;
                if (slotImages[tileType] == null) {
                    this.slotImages[tileType] = Resources.loadImage(levelTable[tileType]);
                }
                // Example with tileSize 16: a 32x48 sheet gives h = 3 and a tile count of 3 * (32
                // / 16) = 6.
                int h = slotImages[tileType].getHeight() / tileSize;
                this.slotBuffer[tileType] = (byte) h;
                this.slotTimers[tileType] = (byte) (h * (slotImages[tileType].getWidth() / tileSize));
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each sheet's top-left corner lands
                // at y = tileRow * tileSize.
                graphics.drawImage(slotImages[tileType], 0, tileRow * tileSize, 20);
                // The per-set image reference is dropped once it has been copied into the
                // composite; the System.gc call below can then reclaim it.
                slotImages[tileType] = null;
            }
            // spanStarts records where each set's tiles begin in the flat spanTiles run built just
            // below.
            spanStarts[tileType] = spanIndex;
            for (int n = 0; n < slotTimers[tileType]; n++) {
                spanTiles[spanIndex] = ((short) tileType);
                spanIndex = (short) (spanIndex + 1);
            }
            for (int n = 1; n < slotBuffer[tileType]; n++) {
                // Rows covered by a multi-row sheet are marked 127, which no set slot (0 to 15)
                // equals, so a set starting there on a later load is always redrawn.
                slotState[tileRow + n] = 127;
            }
            tileRow += slotBuffer[tileType];
        }
        Object null4 = null;
        Object null5 = null;
        Object null6 = null;
        System.gc();
        this.releaseKeyActions();
        if (!isSpecialMap(stage)) {
            try {
                if (dayIndex < allDayMonsterIds.length) {
                    // Clears the row-0 defeat flag on the map listed for today, so that monster
                    // spawns again; days past the table's six entries are skipped.
                    flagBuffer2[spriteIndex(0, allDayMonsterIds[dayIndex], dayIndex)] = 0;
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("allDayMonstersState error:").append(ex).toString());
            }
        }
        int infoIndex = 0;
        for (int i = 0; i < monsterCount; i++) {
            try {
                byte monsterCol = monsterInfo[infoIndex++];
                byte monsterRow = monsterInfo[infoIndex++];
                byte monsterId = monsterInfo[infoIndex++];
                // A monster spawns only while its flag for (slot, stage, dayIndex) is 0. winBattle
                // and commitBattleResult set the flag to 1.
                if (flagBuffer2[spriteIndex(i, stage, dayIndex)] == 0) {
                    createMapMonster(monsterId, i, monsterCol, monsterRow);
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("create monster error ").append(ex).toString());
            }
        }
        Object null7 = null;
        if (npcCount > 0) {
            int infoPos = 0;
            for (int i = 0; i < npcCount; i++) {
                byte npcCol = npcInfo[infoPos++];
                byte npcRow = npcInfo[infoPos++];
                byte npcType = npcInfo[infoPos++];
                byte imageIndex = 0;
                // Types below 100 are plain NPCs (actor kind 2) that keep their own type. Their
                // image comes from Actor.imageIndex: types 11 and 13 use entry 13, 12 uses 14, 14
                // uses 11, and all others use 15.
                if (npcType < 100) {
                    byte imageRef;
                    if (npcType == 11) {
                        imageRef = Actor.imageIndex[13];
                    } else if (npcType == 12) {
                        imageRef = Actor.imageIndex[14];
                    } else if (npcType == 13) {
                        imageRef = Actor.imageIndex[13];
                    } else if (npcType == 14) {
                        imageRef = Actor.imageIndex[11];
                    } else {
                        imageRef = Actor.imageIndex[15];
                    }
                    loadImageObject(imageRef);
                    enemies[i] = new Actor(2, npcType, spriteImages[imageRef]);
                    // Positions are the horizontal middle and bottom edge of the tile: column 3,
                    // row 2 gives (56, 48) with tileSize 16.
                    enemies[i].setPosition(npcCol * tileSize + 8, npcRow * tileSize + tileSize);
                } else {
                    int kind = 0;
                    // Types of 100 and up become kind-3 actors grouped by type. A type not listed
                    // here keeps kind 0 and image slot 0.
                    if (npcType == 100 || npcType == 102 || npcType == 108) {
                        kind = 0;
                        imageIndex = Actor.imageIndex[12];
                        // currentBoss is cleared first, so it ends up pointing at the last
                        // boss-type NPC on the map, or at null if none is found later.
                        currentBoss = null;
                    } else {
                        if (npcType == 101 || npcType == 103 || npcType == 107) {
                            kind = 1;
                            imageIndex = Actor.imageIndex[13];
                        } else {
                            if (npcType == 104 || npcType == 109) {
                                kind = 2;
                                imageIndex = Actor.imageIndex[14];
                            } else {
                                if (npcType == 105 || npcType == 106) {
                                    kind = 11;
                                    imageIndex = Actor.imageIndex[11];
                                }
                            }
                        }
                    }
                    loadImageObject(imageIndex);
                    enemies[i] = new Actor(3, kind, spriteImages[imageIndex]);
                    enemies[i].setPosition(npcCol * tileSize + 8, npcRow * tileSize + tileSize);
                    if (npcType == 100 || npcType == 102 || npcType == 108) {
                        currentBoss = enemies[i];
                        // The boss's starting coordinates are kept in attackBonus and bossY.
                        attackBonus = currentBoss.x;
                        bossY = currentBoss.y;
                    }
                }
            }
        }

        Object null8 = null;
        try {
            // When a battle is still pending (except when dayProgress is 20), the monster slot
            // found through currentIndex is moved to the saved gap position.
            if (this.battlePending && SpriteKing.dayProgress != 20) {
                int levelIndex = findLevelIndex(this.currentIndex);
                allies[levelIndex].placeAt(gapX, gapY);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("excep getMonsterID ").append(ex).toString());
        }
        // Leaving a special map for a normal one advances magicPower, which selects the next
        // specialMapTable row and eventArgs entry.
        if (isSpecialMap(this.previousStage) && !isSpecialMap(stage)) {
            magicPower++;
        }
        // Updated last, so the check above compares against the stage of the previous load.
        this.previousStage = stage;
    }

    /**
     * Each map has eight monster slots, and each day spans mapStride maps. Example: slot 2, map 3,
     * day 1 with mapStride 42 gives 2 + 24 + 336 = 362.
     */
    private int spriteIndex(int row, int col, int dayIdx) {
        if (dayIdx > dayScript.length - 1) {
            dayIdx = dayScript.length - 1;
        }
        return row + 8 * col + dayIdx * 8 * this.mapStride;
    }

    /**
     * The encounter row holds a count at index 1, then two-byte pairs whose first byte is a bonus.
     * The highest bonus, never below 0, becomes the stats record passed to createMonsters.
     * Example: count 2 with bonuses 3 and 5 selects record 5.
     */
    private void createMapMonster(int monsterType, int index, int col, int row) {
        try {
            byte maxBonus = 0;
            int pos = 1;
            for (int count = this.encounterTable[monsterType][pos++]; count > 0; --count) {
                byte bonus = this.encounterTable[monsterType][pos];
                pos += 2;
                if (bonus > maxBonus) {
                    maxBonus = bonus;
                }
            }
            // Arguments shift here: monsterType is passed as the group and maxBonus as the stats
            // record.
            this.createMonsters(index, monsterType, maxBonus, 1);
            // Re-initialises the newly added actor with the map slot, type and tile position, in
            // place of the values createMonster used.
            allies[enemyCount - 1].init(index, monsterType, col, row);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("create map monster error  ").append(ex).toString());
        }
    }

    /**
     * Reads one 17-byte stats record and creates count actors that share it, adding the record's
     * power byte to bonusScore once per actor.
     */
    private void createMonsters(int startIndex, int groupType, int monsterType, int count) {
        try {
            int idx = monsterType;
            // each monster type has a 17-byte stats record
            int baseOff = idx * 17;
            byte sx = this.monsterStats[baseOff++];
            byte sy = this.monsterStats[baseOff++];
            int hp = this.monsterStats[baseOff++] & 0xFF;

            if (isSpecialMap(stage) && idx > 6) {
                // On special maps, records past 6 take their hit points from eventArgs[magicPower]
                // instead of the table.
                hp = this.eventArgs[magicPower];
            }
            int power = this.monsterStats[baseOff++] & 0xFF;
            byte level = this.monsterStats[baseOff++];
            // gain and reach are stored as tenths and scaled by 10; cooldown is scaled by 1000
            // from a signed byte.
            int gain = (this.monsterStats[baseOff++] & 0xFF) * 10;

            byte attack = this.monsterStats[baseOff++];
            byte defense = this.monsterStats[baseOff++];
            byte speed = this.monsterStats[baseOff++];
            int cooldown = this.monsterStats[baseOff++] * 1000;
            int reach = this.monsterStats[baseOff++] * 10;
            byte attackType = this.monsterStats[baseOff++];
            byte moveType = this.monsterStats[baseOff++];
            byte aiType = this.monsterStats[baseOff++];
            byte dropItem = this.monsterStats[baseOff++];
            byte dropRate = this.monsterStats[baseOff++];
            byte element = this.monsterStats[baseOff];
            for (int n = 0; n < count; n++) {
                if (SpriteKing.debugMode == 1) {
                    // With debugMode 1, each new actor takes the packed position stored for its
                    // enemyCount slot; otherwise it starts at (0, 0).
                    this.createMonster(startIndex, groupType, monsterType, this.enemyHp[enemyCount] >> 16, this.enemyHp[enemyCount] & 0xffff);
                } else {
                    this.createMonster(startIndex, groupType, monsterType, 0, 0);
                }
                startIndex++;
                // enemyCount was just advanced by createMonster, so index enemyCount - 1 is the
                // actor created on this pass.
                allies[enemyCount - 1].setStats(sx, sy, hp, level, gain, attack, defense, speed, cooldown, reach, attackType, moveType, aiType, dropItem, dropRate, element);
                this.bonusScore += power;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("create monsters error &&  ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Appends one kind-1 actor at allies[enemyCount] and advances the count. The caller must keep
     * enemyCount below the length of allies.
     */
    private void createMonster(int row, int col, int type, int x, int y) {
        byte imageRef = Actor.imageIndex[type];
        loadImageObject(imageRef);
        allies[enemyCount] = new Actor(1, type, spriteImages[imageRef]);

        allies[enemyCount].init(row, col, x, y);
        enemyCount++;
    }

    /**
     * Loads a sprite image the first time its slot is requested and reuses it afterwards. If
     * loading fails, the error is logged and the slot stays null.
     */
    public static void loadImageObject(int index) {
        try {
            if (spriteImages[index] == null) {
                spriteImages[index] = Resources.loadImage(Actor.imageIds[index]);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("createImgObject error  ").append(index).toString());
        }
    }

    private void setupBossArena() {
        // Saves the hero's position, facing and state into escapeX, escapeY, chestCount and
        // escapeCol before moving the hero.
        this.escapeX = hero.x;
        this.escapeY = hero.y;
        this.chestCount = hero.facing;
        this.escapeCol = hero.getState();
        // Places the hero at tile (9, 15), which is pixel (152, 240) with tileSize 16, facing
        // direction 1.
        hero.setPosition(9 * tileSize + 8, 15 * tileSize);
        hero.facing = 1;
        for (int i = 0; i < hero.partyCount; i++) {
            // Party member i uses layout pair i: with bossAreaSize 2, member 0 goes to tile (6,
            // 15) and member 1 to (12, 15).
            bossAreaSprites[hero.partyMembers[i]].setPosition(bossAreaLayout[bossAreaSize - 1][2 * i + 0] * tileSize + 8, bossAreaLayout[bossAreaSize - 1][2 * i + 1] * tileSize);
            bossAreaSprites[hero.partyMembers[i]].facing = 1;
        }
        this.setSpeedLevel(300);
    }

    private void finishBattle() {
        // Results are committed before clearBattle runs, and only then is the pending flag
        // dropped.
        commitBattleResult();
        clearBattle();
        battlePending = false;
    }

    private void winBattle() {
        // Marks this map slot as defeated for today only, so the monster returns on a later day
        // unless commitBattleResult also sets the flags for later days.
        flagBuffer2[spriteIndex(currentIndex, stage, dayIndex)] = 1;
        defeatedCount += enemyCount;
        battleResult = 0;
        setGameState((byte) 5);
    }

    private void escapeBattle() {
        // Result code 4 marks an escape, against 0 for a win.
        battleResult = 4;
        setGameState((byte) 5);
        escaped = true;
        if (isSpecialMap(stage)) {
            // On special maps, escaping sends the hero to the stage and entry point stored in the
            // current specialMapTable row.
            stage = specialMapTable[magicPower * 4 + 1];
            hero.entryPoint = specialMapTable[magicPower * 4 + 2];
            entryFlag = 1;
        }
        returnToMap();
    }

    /**
     * Reads the defeated monster's three flag bytes. Byte 0 equal to 1 commits an event, with byte
     * 1 choosing commitEvent(false) when it is 1 and commitEvent(true) otherwise. Byte 2 equal to
     * 1 keeps the monster gone on later days.
     */
    private void commitBattleResult() {
        try {
            int offset = currentIndex * 3;
            if (monsterData[offset + 0] == 1) {
                if (monsterData[offset + 1] == 1) {
                    commitEvent(false);
                } else {
                    commitEvent(true);
                }
            }
            if (monsterData[offset + 2] == 1) {
                // Example: dayIndex 3 with maxDayState 7 sets the flags for days 3 through 6.
                for (int day = SpriteKing.dayIndex; day < maxDayState; day++) {
                    flagBuffer2[spriteIndex(currentIndex, stage, day)] = 1;
                }
            }
            // Rewards are added even when no flag byte is set, and an exception above skips them.
            bonusAccum += bonusScore;
            gold += goldReward;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("commint error ").append(ex).toString());
        }
    }

    /**
     * With true, eventCounters[stage] is bumped only at the listed dayProgress values (and
     * eventCounters[9] too at 11), then dayProgress always advances by one. With false, progress
     * depends on the counters instead.
     */
    public static void commitEvent(boolean z) {
        try {
            if (z) {
                if (dayProgress == 2 || dayProgress == 4 || dayProgress == 5 || dayProgress == 7 || dayProgress == 10
                        || dayProgress == 11 || dayProgress == 14 || dayProgress == 17 || dayProgress == 20
                        || dayProgress == 21 || dayProgress == 25) {
                    eventCounters[stage]++;
                }
                if (dayProgress == 11) {
                    eventCounters[9]++;
                }
                dayProgress++;
            } else {
                // These checks run before eventCounters[stage] is incremented below, so they see
                // the counts as they stood before this event.
                if (eventCounters[1] == 7 || eventCounters[4] == 9) {
                    dayProgress++;
                }
                if (eventCounters[3] == 2) {
                    statCounters[2]++;
                }
                if (eventCounters[41] == 10) {
                    // When eventCounters[41] is 10, rewardLevel becomes 150, rewardTimer becomes
                    // 4000, and all ten records are zeroed.
                    rewardLevel = 150;
                    rewardTimer = 4000;
                    for (int i = 9; i >= 0; i--) {
                        records[i][0] = 0;
                        records[i][1] = 0;
                        records[i][2] = 0;
                        records[i][3] = 0;
                    }
                }
                eventCounters[stage]++;
            }
            // The dirty flag is set before the three refresh calls, which run in this fixed order
            // after every commit.
            eventsDirty = true;
            applyEventFlags();
            updateTriggers();
            updateMapEvents();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("commitEvent() ").append(ex).toString());
        }
    }
}
