/*
 * Renders every screen of the game into an off-screen buffer and then copies that buffer to the
 * device. draw picks layers from screenState, fightBusy, debugMode and dayProgress. drawGameWorld
 * scrolls the tile map and stacks sprites, bullets and effects on it. drawGameGui adds HUD cells
 * cut from image strips. Text panels are built with TextTable and MessageBox and framed by
 * drawTiledFrame. The dirty flag asks for a one-time repaint of message screens. The confirmed
 * flag forces the world to redraw for one frame and is cleared at the end of each fightBusy frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteKing extends GameMIDlet implements GameListener
{
    /**
     * These private statics hide GameMIDlet's fields of the same name. All drawing here uses them,
     * except the final copy in draw.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * Every layer is painted here first. Layers that are not repainted stay in the buffer from
     * earlier frames, and message screens rely on that.
     */
    Image backBuffer;
    private Image badgeImage;
    private static Actor[] playerSprites = null;
    private static int spriteCount = 0;
    private static byte screenState = 0;
    private static byte lastState = 0;
    private int frameTick;
    private boolean fightBusy;
    private boolean hasSaved;
    public static int chargeTime = 0;
    private int comboCount;
    private int countdown;
    public static int debugMode = 0;
    public static int stage = 0;
    public int gold;
    private int level;
    public int playerX;
    public int playerY;
    /**
     * There are 30 ascending thresholds, indexed by playerY + 1. The gaps grow by 12 each step:
     * 17, 29, 41, 53 and so on.
     */
    private static final int[] stageScores = {
        0, 17, 46, 87, 140, 205, 282, 371, 472, 585, 710, 847, 996, 1157, 1330, 1515, 1712, 1921, 2142, 2375, 2620, 2877,
        3146, 3427, 3720, 4025, 4342, 4671, 5012, 5365
    };
    /**
     * levelTiers and levelCaps are read at playerY and playerY + 1, so playerY must stay within
     * 0..28 when showStatusDialog runs with dialogKind 1.
     */
    private static final int[] levelTiers = {
        1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9,
        9, 10
    };
    private static final int[] levelCaps = {
        1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6,
        7, 7
    };
    private boolean inputLocked;
    private static Image frameImage = null;
    private int panelWidth;
    private int panelHeight;
    private int battleStep;
    private int panelY;
    /**
     * Marks a pending repaint. Message screens in draw paint only while it is set, and
     * drawTiledFrame clears it.
     */
    private boolean dirty;
    private int iconX;
    private int iconY;
    private int prevCamX;
    private int prevCamY;
    private int camX;
    private int camY;
    /**
     * Image strips, each cut into cells by clipping. Indices used here: 0 and 1 for the gauge
     * parts, 2 for the 8-px digits, 3 for the hearts, 4 for the icon frame, 5 for the 24-px icon
     * cells, 6 for the 17x20 slot cells and 8 for the slot frame.
     */
    private static Image[] badgeImages = new Image[10];
    private int dialogKind;
    private int hearts;
    private int heartSpacing;
    private int encounterRate;
    private int rowCount;
    private String[] nameTexts;
    private String[] itemNames;
    private String[] leftTexts;
    public static int autoFight = 0;
    private int bonusScore;
    private int bonusAccum;
    private static int bonusIndex = 0;
    /**
     * Maps bonus slot 0..3, picked by bonusIndex, to achievementCounts entries 3..6.
     * achievementCounts must therefore have at least seven entries before drawGameGui runs.
     */
    private static byte[] bonusFlags = {
        3, 4, 5, 6
    };
    private static int magicPower = 0;
    public static int deadlineTick = 0;
    public static int lastKey = 0;
    private boolean active;
    public static int effectTimer = 0;
    private int quakeAmount;
    public static int[] achievementCounts = null;
    /**
     * Read in groups of four. Only the first byte of group dayIndex is read here, as a dayProgress
     * threshold, so dayIndex must stay within 0..6.
     */
    private static final byte[] dayScript = {
        4, 2, 18, 25, 10, 2, 18, 25, 14, 2, 18, 25, 17, 2, 18, 25, 20, 2, 18, 25, 25, 41,
        10, 14, 127, 41, 10, 14
    };
    private static int dayIndex = 0;
    private int daySubState;
    public static Actor hero = null;
    private boolean confirmed;
    public static Image badgeImage3 = null;
    public static Image badgeImage2 = null;
    public static int badgeIndex = -1;
    public static int badgeIndex2 = -1;
    private static int activeZone = 0;
    /**
     * Map tile size in pixels, used by drawGameWorld for map extents and clamping. drawTiledFrame
     * declares its own local 14 under the same name.
     */
    public static int tileSize = 0x10;
    public static int mapCols = 0;
    public static int mapRows = 0;
    public static int dayProgress = 0;
    public static int eventCounter = 0;
    private static int attackBonus = 0;
    private static int bossY = 0;
    private static int lastOffsetX = 0;
    private static int lastOffsetY = 0;

    /**
     * dialogKind 0 fills TAG_6 with bonusScore and bonusAccum. Kind 1 builds a level text and
     * appends TAG_8 or TAG_9 when the next tier or cap rises. For example, playerY 1 compares
     * levelTiers 2 with 2 (no TAG_8) and levelCaps 2 with 1 (adds TAG_9). Any other kind shows
     * TAG_11.
     */
    private void showStatusDialog() {
        String infoText;
        if (dialogKind == 0) {
            infoText = TextTable.getFormattedString(TextTable.TAG_6, new String[] { (new StringBuffer()).append("").append(bonusScore).toString(), "" + bonusAccum });
        } else if (dialogKind == 1) {
            infoText = TextTable.getFormattedString(TextTable.TAG_7, new String[] { "" + (playerY + 2) });
            if(levelTiers[playerY + 1] > levelTiers[playerY]) {
                infoText += TextTable.getString(TextTable.TAG_8);
            }
            if(levelCaps[playerY + 1] > levelCaps[playerY]) {
                infoText += TextTable.getString(TextTable.TAG_9);
            }
            infoText += TextTable.getString(TextTable.TAG_10);
        } else {
            infoText = TextTable.getString(TextTable.TAG_11);
        }
        MessageBox.snapStyleB = 1;
        drawMessage(infoText);
    }

    private void updateTextWidth() {
        // addInfoRow wraps text to this width, so this must run after panelWidth is set and before
        // fillInfoRows.
        encounterRate = panelWidth - 24;
    }

    private int marginX;

    private void fillInfoRows() {
        // The five rows share these 18 slots, and a wrapped row takes several. Slots start as
        // empty strings so that unfilled slots hold text, not null.
        nameTexts = new String[18];
        itemNames = new String[18];
        leftTexts = new String[18];
        for(int index = 0; index < 18; index++) {
            nameTexts[index] = "";
            itemNames[index] = "";
            leftTexts[index] = "";
        }
        rowCount = 0;
        // Each call returns the next free slot, so rowCount threads through all five rows in
        // order.
        rowCount = addInfoRow(TextTable.getString(TextTable.TAG_3), "" + (playerY + 1), "", nameTexts, leftTexts, itemNames, rowCount);
        String bundleText = "";
        // The "/next" suffix is left off on the last entry, so stageScores is never read at index
        // 30.
        if(playerY < stageScores.length - 1) {
            bundleText = (new StringBuffer()).append("").append('/').append(stageScores[playerY + 1]).toString();
        }
        rowCount = addInfoRow(TextTable.getString(TextTable.TAG_4), "" + level, bundleText, nameTexts, leftTexts, itemNames, rowCount);
        // hero must be non-null here, because its hp, maxHp and ammo are read directly.
        rowCount = addInfoRow(TextTable.getString(TextTable.TAG_1), "" + hero.hp, "" +  '/' + hero.maxHp, nameTexts, leftTexts, itemNames, rowCount);
        rowCount = addInfoRow(TextTable.getString(TextTable.TAG_0), "" + hero.ammo, "" +  '/' + 10, nameTexts, leftTexts, itemNames, rowCount);
        rowCount = addInfoRow(TextTable.getString(TextTable.TAG_2), "" + playerX, "" +  '/' + 7, nameTexts, leftTexts, itemNames, rowCount);
    }

    // Wraps the label into rows; value and suffix go on the last label row when they fit, else on the next row
    private int addInfoRow(String labelText, String valueText, String bundle, String[] labels, String[] values, String[] bundles, int index) {
        // Example: encounterRate 120 and marginX 0 give fullWidth 120. A label wider than that
        // splits into several lines, and all but the last take a slot of their own.
        int fullWidth = encounterRate - marginX;
        String[] textLines = MessageBox.splitLines(labelText, fullWidth, MessageBox.smallFont);
        int lineCount = textLines.length;
        for(int idx = 0; idx < lineCount - 1; idx++) {
            labels[index++] = textLines[idx];
        }

        // The trailing space acts as the gap between the label and the value.
        int lastLineWidth = MessageBox.smallFont.stringWidth(textLines[lineCount - 1] + " ");
        int valueWidth = MessageBox.smallFont.stringWidth(valueText);
        int bundleWidth = MessageBox.smallFont.stringWidth(bundle);
        labels[index] = textLines[lineCount - 1];
        // Example with fullWidth 120 and a last label line of 80 px: a 30-px value fits beside it.
        // A 20-px bundle then gives 130 and goes alone on the next row. A 50-px value would move
        // value and bundle together to the next row.
        if(lastLineWidth + valueWidth <= fullWidth) {
            values[index] = valueText;
            if(lastLineWidth + valueWidth + bundleWidth <= fullWidth) {
                bundles[index] = bundle;
            } else {
                bundles[++index] = bundle;
            }
        } else {
            values[++index] = valueText;
            bundles[index] = bundle;
        }
        // Moves past the last slot written, so the caller's next row starts on a fresh slot.
        index++;
        return index;
    }

    private void clearInfoRows() {
        nameTexts = null;
        itemNames = null;
        leftTexts = null;
    }

    /**
     * Draws a nine-part frame from an image laid out as a 3x3 grid of 14-px cells. The first row
     * and column use cell 0, middle ones use cell 1, and the last use cell 2. With emphasize in
     * screenState 3 it first draws a centred row of hearts above the panel.
     */
    public void drawTiledFrame(int x, int y, int width, int height, Image image, Graphics graphics, boolean emphasize) {
        int columnIndex;
        if (emphasize && screenState == 3) {
            columnIndex = 35;
            int rowIndex = 22;
            // The hearts span (hearts - 1) * heartSpacing + 35 px. For example, 3 hearts with
            // spacing 20 on a 240-px screen span 75 px and start at x 82.
            int offsetX = (screenWidth - ((hearts - 1) * heartSpacing + columnIndex)) >> 1;
            int offsetY = panelY - 10;
            for (int idx = 0; idx < hearts; idx++) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Each heart is clipped to 35x22 after a full-screen reset. They are placed from
                // right to left.
                graphics.clipRect(offsetX + (hearts - 1 - idx) * heartSpacing, offsetY, columnIndex, rowIndex);
                graphics.drawImage(badgeImages[3], offsetX + (hearts - 1 - idx) * heartSpacing, offsetY, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Cleared here so the emphasized frame in screenState 3 does not count as a pending
        // message repaint.
        dirty = false;
        columnIndex = 0;
        int rowIndex = 0;
        int tileSize = 14;
        int cx = x;
        int cy = y;
        // Example: x 0 and width 50 put middle tiles at 0, 14 and 28 and the right edge at 36.
        // That edge is drawn after the tile at 28, so it covers the 6-px overlap.
        while (cy < (y + height) - tileSize) {
            columnIndex = cy == y ? 0 : 1;
            while (cx < (x + width) - tileSize) {
                rowIndex = cx == x ? 0 : 1;
                graphics.setClip(cx, cy, tileSize, tileSize);
                graphics.drawImage(image, cx - rowIndex * tileSize, cy - columnIndex * tileSize, Graphics.LEFT | Graphics.TOP);
                cx += tileSize;
            }
            // The image is shifted left by two cells so the clip shows cell 2 of the current row.
            graphics.setClip((x + width) - tileSize, cy, tileSize, tileSize);
            graphics.drawImage(image, ((x + width) - tileSize) - 2 * tileSize, cy - columnIndex * tileSize, Graphics.LEFT | Graphics.TOP);
            cy += tileSize;
            cx = x;
        }
        // The bottom row reuses the column choice and shifts the image up by two cells for cell
        // row 2.
        while (cx < (x + width) - tileSize) {
            rowIndex = cx == x ? 0 : 1;
            graphics.setClip(cx, (y + height) - tileSize, tileSize, tileSize);
            graphics.drawImage(image, cx - rowIndex * tileSize, ((y + height) - tileSize) - 2 * tileSize, Graphics.LEFT | Graphics.TOP);
            cx += tileSize;
        }
        graphics.setClip((x + width) - tileSize, (y + height) - tileSize, tileSize, tileSize);
        graphics.drawImage(image, ((x + width) - tileSize) - 2 * tileSize, ((y + height) - tileSize) - 2 * tileSize, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a value as 9-px-spaced digit cells. With shift, a sign cell comes first: cell 10, or
     * cell 11 for negatives and for zero with marker not 0. Example: 237 without shift draws 2, 3
     * and 7 at x-4, x+5 and x+14.
     */
    private void drawNumber(int x, int y, int value, Graphics graphics, boolean shift, int marker) {
        int base = value;
        int absolute = Math.abs(value);
        if (shift) {
            int drawX = 4;
            if (absolute >= 10) {
                drawX = 9;
            }
            x -= drawX;
            if (base > 0 || (base == 0 && marker == 0)) {
                drawDigit(x, y, 10, marker, graphics);
            } else {
                drawDigit(x, y, 11, marker, graphics);
            }
            x += 9;
        }
        if (absolute >= 100) {
            if (!shift) {
                x -= 4;
            }
            // This assumes absolute is below 1000. Otherwise hundreds is 10 or more and selects a
            // cell beyond digit 9.
            int hundreds = absolute / 100;
            drawDigit(x, y, hundreds, marker, graphics);
            absolute -= hundreds * 100;
            x += 9;
            int tens = absolute / 10;
            drawDigit(x, y, tens, marker, graphics);
            absolute -= tens * 10;
            x += 9;
        } else if (absolute >= 10) {
            if (!shift) {
                x -= 4;
            }
            int tens = absolute / 10;
            drawDigit(x, y, tens, marker, graphics);
            absolute -= tens * 10;
            x += 9;
        }
        drawDigit(x, y, absolute, marker, graphics);
    }

    /**
     * Selects a digit by sliding badgeImages[2] left by digit * 8 under an 8x10 clip. Anchor 20 is
     * TOP | LEFT. Only marker 1 draws anything.
     */
    private void drawDigit(int x, int y, int digit, int marker, Graphics graphics) {
        if (isOnScreen(x, y, 8, 10)) {
            setClipRegion(graphics, x, y, 8, 10);
            if (marker == 1) {
                graphics.drawImage(badgeImages[2], x - digit * 8, y, 20);
            }
        }
    }

    /**
     * Draws four HUD parts in turn: the icon box, the two gauges, the two bonus slots and the gold
     * counter. Each is placed relative to iconX/iconY, prevCamX/prevCamY or the screen's right
     * edge. Clips are reset before each part because clipRect only narrows the current clip.
     */
    private void drawGameGui(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int hudX = iconX;
        int hudY = iconY;
        graphics.clipRect(hudX, hudY, 34, 34);
        graphics.drawImage(badgeImages[4], hudX, hudY, Graphics.LEFT | Graphics.TOP);
        graphics.clipRect(hudX + 5, hudY + 5, 24, 24);
        // Shows icon cell 1 when comboCount reaches 8000 and the current bonus count is nonzero.
        // Cell 2 shows while hero is not ready, and cell 0 otherwise.
        if(comboCount >= 8000 && achievementCounts[bonusFlags[bonusIndex]] != 0) {
            graphics.drawImage(badgeImages[5], hudX + 5 - 24, hudY + 5, Graphics.LEFT | Graphics.TOP);
        } else if (hero != null && !hero.isReady()) {
            graphics.drawImage(badgeImages[5], hudX + 5 - 24 * 2, hudY + 5, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(badgeImages[5], hudX + 5, hudY + 5, Graphics.LEFT | Graphics.TOP);
        }
        int gaugeX = this.iconX + 36;
        int gaugeY = iconY + 3;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(gaugeX, gaugeY, 42, 11);
        graphics.drawImage(badgeImages[1], gaugeX, gaugeY, Graphics.LEFT | Graphics.TOP);
        drawHealthBar(gaugeX + 5, gaugeY + 4, graphics);
        graphics.clipRect(gaugeX + 44, gaugeY, 13, 11);
        graphics.drawImage(badgeImages[0], gaugeX + 44, gaugeY, Graphics.LEFT | Graphics.TOP);
        gaugeX = this.iconX + 36;
        gaugeY = iconY + 18;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(gaugeX, gaugeY, 42, 11);
        graphics.drawImage(badgeImages[1], gaugeX, gaugeY, Graphics.LEFT | Graphics.TOP);
        // The second gauge's bar is drawn only while autoFight is positive and the current bonus
        // count is nonzero.
        if (autoFight > 0 && achievementCounts[bonusFlags[bonusIndex]] != 0) {
            drawTimerBar(gaugeX + 5, gaugeY + 4, graphics);
        }
        graphics.setClip(gaugeX + 44, gaugeY, 13, 11);
        graphics.drawImage(badgeImages[0], gaugeX + 31, gaugeY, Graphics.LEFT | Graphics.TOP);
        // The first slot shows the next bonus, (bonusIndex + 1) % 4. Its column is 17 px per slot
        // index.
        int slotX = prevCamX;
        int slotY = prevCamY;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setClip(slotX, slotY, 19, 29);
        graphics.drawImage(badgeImages[8], slotX, slotY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(slotX + 2, slotY + 2, 17, 20);
        // A nonzero count shows the top cell row. A zero count lifts the strip 20 px to show the
        // second row.
        if(achievementCounts[bonusFlags[(bonusIndex + 1) % 4]] != 0) {
            graphics.drawImage(badgeImages[6], slotX - 17 * ((bonusIndex + 1) % 4), slotY + 2, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(badgeImages[6], slotX - 17 * ((bonusIndex + 1) % 4), (slotY + 2) - 20, Graphics.LEFT | Graphics.TOP);
        }
        slotX = camX;
        slotY = camY;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setClip(slotX, slotY, 19, 29);
        graphics.drawImage(badgeImages[8], slotX, slotY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(slotX + 2, slotY + 2, 17, 20);
        // (bonusIndex + 4) % 4 equals bonusIndex, so this slot shows the current bonus.
        if(achievementCounts[bonusFlags[(bonusIndex + 4) % 4]] != 0) {
            graphics.drawImage(badgeImages[6], slotX - 17 * ((bonusIndex + 4) % 4), slotY + 2, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(badgeImages[6], slotX - 17 * ((bonusIndex + 4) % 4), (slotY + 2) - 20, Graphics.LEFT | Graphics.TOP);
        }
        int goldWidth = 15;
        int lineHeight = 16;
        int baseY = iconY;
        // The gold icon sits 62 px left of the right screen edge, and the digits start 3 px after
        // it.
        int goldX = (screenWidth - 15 - 32) - goldWidth;
        graphics.setClip(goldX, baseY, goldWidth, lineHeight);
        graphics.drawImage(badgeImage, goldX - 233, baseY, Graphics.LEFT | Graphics.TOP);
        baseY += lineHeight - 10;
        int remaining = gold;
        int startX = goldX + goldWidth + 3;
        // step is the highest power of ten up to 1000 that is not above gold. For example, gold
        // 305 gives step 100 and digits 3, 0, 5. Gold 0 gives step 1 and a single 0.
        int step = 1;
        if(remaining >= 1000) {
            step = 1000;
        } else if(remaining >= 100) {
            step = 100;
        } else if(remaining >= 10) {
            step = 10;
        }
        while (step != 0) {
            int digit = remaining / step;
            drawNumber(startX, baseY, digit, graphics, false, 1);
            remaining -= digit * step;
            startX += 9;
            step /= 10;
        }
    }

    /**
     * Draws nothing. It clamps a copy of countdown to 0..700. With debugMode 0 it starts hero's
     * stage once the clamped value reaches 700. Otherwise it returns to screenState 2 when the
     * value is 0.
     */
    private void drawClearScreen(Graphics graphics) {
        int countdown = this.countdown;
        if(countdown > 700) {
            countdown = 700;
        } else if(countdown < 0) {
            countdown = 0;
        }
        if(debugMode == 0) {
            if(countdown == 700) {
                startLevel(hero.stageIndex);
            }
        } else if(countdown == 0) {
            screenState = 2;
        }
    }

    /**
     * Most layers are built only while fightBusy is set. The loading bar and screenState 11 are
     * handled regardless. The buffer is always copied out at the end, so an idle frame shows the
     * previous image.
     */
    public void draw(Graphics graphics, boolean isPaused) {
        Graphics gfx = backBuffer.getGraphics();
        if (fightBusy) {
            if (dirty) {
                GameCanvas.vibration = true;
            }
            // The message screen paints on black only once per dirty request, then clears dirty
            // and confirmed.
            if (screenState == 9 && comboCount == 1) {
                try {
                    if (dirty) {
                        gfx.setColor(0);
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        MessageBox.paint(gfx);
                        dirty = false;
                        confirmed = false;
                    }
                } catch (Exception e) {
                    System.out.println((new StringBuffer()).append("draw pass states error   ").append(e.getMessage()).toString());
                }
            } else if (screenState == 2 || confirmed) {
                try {
                    drawGameWorld(gfx);
                } catch (Exception e) {
                    System.out.println((new StringBuffer()).append("_drawGame error:").append(e).toString());
                }
            }
            // State 3 redraws the world every frame and then overlays the framed panel and its
            // hearts.
            if (screenState == 3) {
                drawGameWorld(gfx);
                drawTiledFrame(battleStep, panelY, panelWidth, panelHeight, frameImage, gfx, true);
                drawPanel(gfx);
            }
            // States 4 to 7 do not redraw the world unless confirmed is set. The portrait, frame
            // and message are painted over the buffer only when a repaint is pending.
            if (dirty && (screenState == 4 || screenState == 5 || screenState == 6 || screenState == 7)) {
                int cellW;
                int cellH;
                // This test is true whenever badgeIndex is not 0. Index 0 takes the else branch,
                // with the portrait at the panel's left. Indices 1..7 pick a cell of badgeImage3
                // at the right edge. Anything else falls back to badgeImage2's cells 0..5.
                if (badgeIndex == -1 || badgeIndex != 0) {
                    if (badgeIndex != -1 && badgeIndex < 8) {
                        cellW = badgeImage3.getWidth() / 8;
                        cellH = badgeImage3.getHeight();
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.clipRect(battleStep + panelWidth - cellW, (panelY - cellH) + 5, cellW, cellH);
                        gfx.drawImage(badgeImage3, (battleStep + panelWidth - cellW) - (badgeIndex * cellW), (panelY - cellH) + 5, Graphics.LEFT | Graphics.TOP);
                    } else {
                        if (badgeIndex2 != -1 && badgeIndex2 < 6) {
                            cellW = badgeImage2.getWidth() / 6;
                            cellH = badgeImage2.getHeight();
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                            gfx.clipRect(battleStep + panelWidth - cellW, (panelY - cellH) + 5, cellW, cellH);
                            gfx.drawImage(badgeImage2, (battleStep + panelWidth - cellW) - (badgeIndex2 * cellW), (panelY - cellH) + 5, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } else {
                    cellW = badgeImage3.getWidth() / 8;
                    cellH = badgeImage3.getHeight();
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.clipRect(battleStep, (panelY - cellH) + 5, cellW, cellH);
                    gfx.drawImage(badgeImage3, battleStep, (panelY - cellH) + 5, Graphics.LEFT | Graphics.TOP);
                }
                drawTiledFrame(battleStep, panelY, panelWidth, panelHeight, frameImage, gfx, false);
                MessageBox.paint(gfx);
                // inputLocked acts as a latch here, so the sound plays only once while the
                // level-up dialog stays in state 5.
                if (screenState == 5 && dialogKind == 1 && !inputLocked) {
                    super.loader.play(70, 1);
                    inputLocked = true;
                }
            }
            if (screenState == 10) {
                drawGameWorld(gfx);
                paintPause(gfx);
            }
            // The HUD is skipped in debugMode 2, in states 9 and 11, and in state 1 unless
            // confirmed is set. It is also hidden once dayProgress reaches the current dayScript
            // threshold or 26.
            if (debugMode != 2 && ((screenState != 1 || confirmed) && screenState != 9 && screenState != 11)) {
                if (dayProgress < dayScript[dayIndex * 4] && dayProgress < 26) {
                    try {
                        drawGameGui(gfx);
                    } catch (Exception e) {
                        System.out.println((new StringBuffer()).append("drawGameGUI error:").append(e).toString());
                    }
                }
            }
            if (screenState == 8) {
                try {
                    drawClearScreen(gfx);
                } catch (Exception e) {
                    System.out.println((new StringBuffer()).append("drawClearScreen error:").append(e).toString());
                }
            }
            // Cleared on every fightBusy frame, so a forced world redraw lasts a single frame.
            confirmed = false;
        }
        // The loading bar shows only when state 1 was entered from state 2 or 11.
        if (screenState == 1 && (lastState == 2 || lastState == 11)) {
            try {
                drawLoadingBar(gfx);
            } catch (Exception e) {
                System.out.println((new StringBuffer()).append("drawLoading error:").append(e).toString());
            }
        } else if (screenState == 11) {
            try {
                if (dirty) {
                    // With no dayProgress, the intro is painted instead of the message-on-black
                    // screen.
                    if (dayProgress <= 0) {
                        dirty = false;
                        confirmed = false;
                        GameCanvas.vibration = true;
                        paintIntro(gfx);
                    } else {
                        gfx.setColor(0);
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        MessageBox.paint(gfx);
                        dirty = false;
                        confirmed = false;
                    }
                }
            } catch (Exception e) {
                System.out.println((new StringBuffer()).append("draw roll screen error  ").append(e.getMessage()).toString());
            }
        }
        // The copy uses GameMIDlet's own screen size, not this class's hidden statics.
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Example on 240x320: the bar is 160 wide at x 40 and y 305, and 4 px high (7 - 3). frameTick
     * 17 fills it. frameTick 8 fills 75 - 2 = 73 px, and frameTick 0 gives a negative width, so no
     * fill is drawn.
     */
    private void drawLoadingBar(Graphics graphics) {
        int fullWidth = screenWidth * 2 / 3;
        int barHeight = screenHeight / 42;
        int barY = screenHeight - screenHeight / 21;
        int barX = (screenWidth - fullWidth) >> 1;
        int filledWidth = fullWidth * frameTick / 17;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        barHeight -= 3;
        barHeight = barHeight < 1 ? 1 : barHeight;
        graphics.setColor(0x841010);
        graphics.fillRect(barX, barY, fullWidth, barHeight);
        graphics.setColor(0xff3030);
        graphics.fillRect(barX, barY, filledWidth - 2, barHeight);
    }

    private void drawGameWorld(Graphics graphics) {
        // The view is the screen, reduced to the map's size when the map is smaller. outsideX and
        // outsideY then centre the map.
        int viewWidth = screenWidth < mapCols * tileSize ? screenWidth : mapCols * tileSize;
        int viewHeight = screenHeight < mapRows * tileSize ? screenHeight : mapRows * tileSize;
        int outsideX = (screenWidth - viewWidth) >> 1;
        int outsideY = (screenHeight - viewHeight) >> 1;
        int lowerX = 0;
        int lowerY = 0;
        int spawnIndex = 0;
        int scrollX = 0;
        int scrollY = 0;

        if(debugMode == 2) {
            // In debugMode 2 the camera aims to centre the view on attackBonus and bossY.
            int targetX = attackBonus - (viewWidth >> 1);
            int targetY = bossY - (viewHeight >> 1);
            // Easing starts from the last frame's draw offset, which includes outsideX and any
            // quake shift. Example: from 0 toward 100 the midpoint gap of 50 is capped to 16. From
            // 90 it moves to 95.
            int startX = lastOffsetX;
            int startY = lastOffsetY;
            // Move the camera halfway toward the target, at most 16 pixels per frame
            if(((startX + targetX) >> 1) - startX > 16) {
                scrollX = startX + 16;
            } else if(((startX + targetX) >> 1) - startX < -16) {
                scrollX = startX - 16;
            } else {
                scrollX = (startX + targetX) >> 1;
            }
            if(((startY + targetY) >> 1) - startY > 16) {
                scrollY = startY + 16;
            } else if(((startY + targetY) >> 1) - startY < -16) {
                scrollY = startY - 16;
            } else {
                scrollY = (startY + targetY) >> 1;
            }
        } else {
            // Otherwise the view centres on hero. hero.height is added so the vertical centre
            // falls on the sprite's middle, not its top.
            scrollX = hero.posX - (viewWidth >> 1);
            scrollY = hero.posY - ((viewHeight + hero.height) >> 1);
        }
        // Example: 20 columns of 16 px make a 320-px map. A 240-px view then clamps scrollX to
        // 0..80.
        if(scrollX < 0) {
            scrollX = 0;
        } else if(scrollX + viewWidth > mapCols * tileSize) {
            scrollX = mapCols * tileSize - viewWidth;
        }
        if(scrollY < 0) {
            scrollY = 0;
        } else if(scrollY + viewHeight > mapRows * tileSize) {
            scrollY = mapRows * tileSize - viewHeight;
        }
        // Converts the map scroll into a screen offset. A world point is drawn at world minus
        // lowerX, and the subtraction adds the centring margin.
        lowerX = scrollX - outsideX;
        lowerY = scrollY - outsideY;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // While effectTimer runs, the world shakes by quakeAmount * (effectTimer >> 5) on both
        // axes. For example, timer 70 and amount 3 give a 6-px shift.
        if(effectTimer <= 0) {
            if(active) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                drawScrolledMap(graphics, 0, 0, screenWidth, screenHeight, lowerX, lowerY);
            }
        } else {
            if(active) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // With active set the background is plain black, and only the vertical offset
                // shakes, using the stronger effectTimer >> 4.
                lowerY += quakeAmount * (effectTimer >> 4);
            } else {
                drawScrolledMap(graphics, quakeAmount * (effectTimer >> 5), quakeAmount * (effectTimer >> 5), screenWidth, screenHeight, lowerX, lowerY);
                drawScrolledMap(graphics, quakeAmount * (effectTimer >> 5) + outsideX, quakeAmount * (effectTimer >> 5) + outsideY, viewWidth, viewHeight, lowerX, lowerY);
                lowerX += quakeAmount * (effectTimer >> 5);
                lowerY += quakeAmount * (effectTimer >> 5);
            }
        }
        // Layers are painted back to front: items, animation, actors, bullets and particles,
        // spawns, five effect passes, then the top items, marker, orbit and flag.
        drawItems(lowerX, lowerY, graphics, true);
        try {
            drawAnimation(graphics, lowerX, lowerY);
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("animation draw_friend1() ").append(e).toString());
        }
        try {
            for(spawnIndex = 0; spawnIndex < spriteCount; spawnIndex++) {
                // Actors of type 4 and invisible actors are never drawn here.
                if(playerSprites[spawnIndex].type != 4 && playerSprites[spawnIndex].visible) {
                    drawRole(playerSprites[spawnIndex], lowerX, lowerY, graphics);
                }
            }
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("draw gameRole error  ").append(e).toString());
        }
        // Bullets are drawn from the last index down to 0. Particles are added only for indices 5
        // and above.
        spawnIndex = SpriteSystem.count;
        for(int idx = spawnIndex - 1; idx >= 0; idx--) {
            drawBulletSprite(idx, lowerX, lowerY, graphics);
            if(idx >= 5) {
                drawParticles(idx, lowerX, lowerY, graphics);
            }
        }
        paintSpawns(graphics);
        try {
            drawEffectsA(graphics, lowerX, lowerY);
            drawEffectsB(graphics, lowerX, lowerY);
            drawEffectsC(graphics, lowerX, lowerY);
            drawEffectsD(graphics, lowerX, lowerY);
            drawEffectsE(graphics, lowerX, lowerY);
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("draw game animation error ").append(e).toString());
        }
        // The second items pass draws over the effects only while chargeTime is positive.
        if(chargeTime > 0) {
            drawItems(lowerX, lowerY, graphics, false);
        }
        drawMarker(graphics, lowerX, lowerY);
        if(deadlineTick > 0) {
            drawOrbit(lowerX, lowerY, graphics);
        }
        if(activeZone != -1) {
            drawFlag(lowerX, lowerY, graphics);
        }
        if(debugMode == 2 && stage == 37 && eventCounter == 5) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Past the day threshold the scene is blacked out once daySubState is positive or hasSaved
        // is set. Below it, hasSaved is reset for the next crossing.
        if(dayProgress >= dayScript[dayIndex * 4]) {
            if((!hasSaved && daySubState > 0) || hasSaved) {
                graphics.setColor(0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
        } else {
            hasSaved = false;
        }
        // Draws 30-px black bars at the top and bottom in debugMode 2 or once dayProgress reaches
        // 26.
        if(debugMode == 2 || dayProgress >= 26) {
            spawnIndex = 30;
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, spawnIndex);
            graphics.fillRect(0, screenHeight - spawnIndex, screenWidth, spawnIndex);
        }
        // Saved so the next debugMode 2 frame eases from this frame's final offset.
        lastOffsetX = lowerX;
        lastOffsetY = lowerY;
    }

}
