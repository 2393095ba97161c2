/*
 * Draws the menu screens of a MIDP game. These are a table panel with two fixed header rows over a
 * scrolling body and an animated strip window, three scrolling icon columns (22, 20 and 32 px
 * cells) each beside a paged description pane, a 7x7 board with highlighted cells and a blinking
 * marker, and a centred message box. All list views share one set of scroll fields (frameCounter2,
 * itemCount2, encounterCount, atScrollEnd) and one set of text-paging fields (needsLayout,
 * boxWidth, boxHeight, choiceIndex, hasMoreLines, subMenuItems). Each grid draw clamps its scroll
 * window, draws the visible cells with the selected one framed, and lays out the selected entry's
 * text only when needsLayout is set. It then prints the current page of that text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteKing extends GameMIDlet implements GameListener {
    /**
     * Screen size used for every full-screen clip reset; draw steps reset to (0, 0, screenWidth2,
     * screenHeight2) before narrowing, because clipRect only intersects with the current clip.
     */
    private static int screenWidth2 = 0;
    private static int screenHeight2 = 0;
    /**
     * Sprite strips; drawLargeGrid reads entries 1 and 2 and shows one frame of each by clipping.
     */
    public static Image[] spriteImages = (Image[]) null; // Game sprite resources
    /**
     * Horizontal strip of 22-px-wide icons; the item and icon grids pick one by drawing the strip
     * shifted left under a 22x22 clip.
     */
    private Image bannerImage;
    private int comboCount; 
    private int frameSpeed;
    private int panelWidth;
    private int panelHeight;
    private int panelY;
    /**
     * Entry 2 is used as a strip of 8-px tiles for counts and levels, entry 6 as an 18-px-stride
     * strip in the small grid.
     */
    private static Image[] badgeImages = new Image[10];
    /**
     * Index of the first visible entry of the current scrolling list; each draw clamps it so the
     * window never runs past the last entry.
     */
    private int frameCounter2;
    /**
     * One past the last visible entry, equal to frameCounter2 plus encounterCount after clamping.
     */
    private int itemCount2;
    /**
     * Number of entries in the current grid list, used as its scroll limit.
     */
    private int drawIndex;
    /**
     * Set when the visible window reaches the last entry; while false a down arrow is drawn.
     */
    private boolean atScrollEnd;
    /**
     * How many entries fit in the visible area, capped at the number of entries.
     */
    private int encounterCount;
    /**
     * Rows in the table panel; rows 0 and 1 are fixed headers and the rest scroll.
     */
    private int rowCount;
    /**
     * Animation clock read by the frame pickers and the board marker blink.
     */
    private int animTick;
    /**
     * Laid-out description text as pages of lines; the draw step prints subMenuItems[choiceIndex]
     * line by line.
     */
    private String[][] subMenuItems;
    /**
     * The selected entry is framed in its grid and its text fills the description pane.
     */
    private int selectedIndex;
    /**
     * When set, the next draw fetches the selected entry's text, recounts its lines, reloads the
     * pages and returns to page 0, then clears the flag.
     */
    private boolean needsLayout;
    /**
     * While set, the list arrows are hidden, the selected cell gets a highlight fill, and the
     * pane's page arrows are drawn instead.
     */
    private boolean blinkOn;
    /**
     * Current page of the description text; a nonzero value shows the pane's up arrow.
     */
    private int choiceIndex;
    /**
     * True when the text has at least as many lines as a page holds, which shows the pane's down
     * arrow.
     */
    private boolean hasMoreLines;
    /**
     * Lines per description page: pane height less two line gaps, divided by line height, then
     * shrunk to the text's line count when the text is shorter.
     */
    private int boxWidth;
    /**
     * Total number of lines the selected text splits into at the pane width.
     */
    private int boxHeight;
    /**
     * Parallel per-row strings of the table panel; drawThreeLabels puts nameTexts at the left,
     * itemNames at the right edge and leftTexts just before itemNames.
     */
    private String[] nameTexts;
    private String[] itemNames;
    private String[] leftTexts;
    /**
     * Maps each small-grid slot to the achievementCounts entry that decides whether that slot is
     * shown.
     */
    private static byte[] bonusFlags = new byte[] {3, 4, 5, 6};
    /**
     * String ids handed to ResourceLoader: primaryIds for the small grid, mapIds for the item
     * grid, itemIds or keyItemIds (chosen by dayProgress) for the icon grid, infoIds for the large
     * grid.
     */
    private short[] primaryIds;
    private short[] mapIds;
    private short[] itemIds;
    private short[] keyItemIds;
    private short[] infoIds;
    /**
     * Gates the two large-grid slots; a false entry leaves that cell empty and its pane blank.
     */
    public static boolean[] spriteUnlocked = new boolean[] {
        false, false
    };
    /**
     * Animation frame step of -1, 0 or 1, recomputed by both the table panel and the large grid on
     * each draw.
     */
    private int frameIndex2;
    /**
     * Per-entry counts; zero hides an item-grid slot, and for slots 0 and 2 the count picks the
     * badge tile.
     */
    public static int[] achievementCounts = (int[]) null;
    /**
     * Strip drawn behind the table panel's animated window; skipped when null.
     */
    public static Image backgroundImage = (Image) null;
    /**
     * Board cell index that carries the blinking marker.
     */
    private int eventOffset;
    public static final byte ITEM_STRIDE = 6;
    /**
     * Below 25 the icon grid reads itemIds, otherwise keyItemIds; the value also indexes
     * specialCells to pick the board cell to highlight.
     */
    public static int dayProgress = 0;
    /**
     * Per-slot x offset into bannerImage for the icon grid; -1 marks an empty slot.
     */
    private static short[] cooldownTable = null;
    /**
     * Per-slot level for the icon grid; a value above 1 draws a badge tile chosen by the level.
     */
    private static byte[] iconLevels = null;
    /**
     * Parallel per-cell board arrays: a flag of 1 fills the cell, and column and row place it on
     * the 7x7 grid; cellColumns sets the count, so the other two must be at least as long.
     */
    private byte[] cellFlags;
    private byte[] cellColumns;
    private byte[] cellRows;
    /**
     * Indexed by dayProgress; the entry is compared with each board cell index and a match is
     * filled with the highlight colour, so a value matching no index highlights nothing.
     */
    private static final byte[] specialCells = new byte[] {
        0, 0, 0, 0,
        2, 3, 4, 2, 
        6, 6, 2, 9, 
        11, 11, 2, 15, 
        15, 2, 19, 19, 
        0, 38, 38, 38, 
        38, 38, 38, 38, 
        -1, -2, -1, -1, 
        -1, -1, -1, -1, 
        -1, -1, -2, -1
    };
    /**
     * Left inset of the table panel's body rows and of its drawGrid call.
     */
    private int marginX;
    /**
     * Draws the table panel: header rows 0 and 1, one animated frame of backgroundImage, then the
     * visible body rows starting at row 2.
     */
    private void drawTypeAPanel(int x, int y, int width, int maxHeight,
            Graphics graphics) {
        y += 6;
        // Font.getFont(0, 1, 8) is the MIDP system face, bold, small; every text routine here uses
        // the same font so measured widths agree.
        Font font = Font.getFont(0, 1, 8);
        int fontHeight = font.getHeight();
        // Two fifths of the font height; half of it offsets the first header row. Example:
        // fontHeight 15 gives 30 / 5 = 6, so the first row starts 3 px down.
        int lineGap = (fontHeight << 1) / 5;
        // Cell size for the 7x7 drawGrid call: the width left after the width of "abc", split six
        // ways, less 4.
        int gridUnit = ((width - font.stringWidth("abc")) / 6) - 4;
        drawGrid(graphics, x + marginX + 3, y - 4, gridUnit, 7, 7);
        int startY = y;
        graphics.setColor(-1);
        // Clip reset to full screen so header text is not cut by a clip left from drawGrid.
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        int textY = y + (lineGap >> 1);
        // Both header rows span the full panel width, starting 2 px left of x.
        for (int row = 0; row < 2; row++) {
            drawThreeLabels(
                nameTexts[row], 
                leftTexts[row], 
                itemNames[row], 
                graphics, 
                x - 2, 
                width, 
                textY
            );
            textY += fontHeight + 2;
        }
        int innerWidth = width - marginX;
        // Height left for the body after the headers and half a line. Example: maxHeight 120,
        // headers ending 34 px below y and fontHeight 14 give 120 - 34 - 7 = 79.
        int spare = maxHeight - (textY - y) - (fontHeight >> 1);
        int bodyY = textY;
        int bodyX = x + marginX;
        int frameY = bodyY + (fontHeight >> 1);
        byte[] frameOrder = new byte[] { 1, 0, 1, 2 };
        int zeroA = 0;
        int zeroB = 0;
        // animTick * 4 / 5 is wrapped to 0..511, divided by 120 and capped at 3 to give a phase;
        // frameOrder turns phases 0..3 into 1, 0, 1, 2 and subtracting 1 yields -1, 0, 1. Example:
        // animTick 200 gives 160, phase 1, frame -1.
        frameIndex2 = Math.min(((animTick * 4 / 5) & 0x1ff) / 120, 3);
        frameIndex2 = frameOrder[frameIndex2] - 1;
        // x position of the chosen frame relative to the strip's start; drawing the image shifted
        // left by it lines that frame up with x.
        int bgOffset = Actor.frameOffsets[0][frameIndex2 + 1 + 15] - Actor.frameOffsets[0][0];
        // Clip width runs to the next frame offset, so only one 34-px-tall frame of the strip
        // shows.
        graphics.setClip(
            x,
            frameY,
            Actor.frameOffsets[0][frameIndex2 + 2 + 15] - Actor.frameOffsets[0][frameIndex2 + 1 + 15],
            34
        );
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, x - bgOffset, frameY, 20);
        }
        // The arrows read frameCounter2 and atScrollEnd as the previous draw left them; both are
        // recomputed just below.
        if (frameCounter2 > 0) {
            MenuRenderer.drawArrowUp(
                graphics, 
                bodyX + (innerWidth >> 1), 
                frameY - 6, 
                true
            );
        }
        if (!atScrollEnd) {
            MenuRenderer.drawArrowDown(
                graphics, 
                bodyX + (innerWidth >> 1), 
                frameY + spare - 2 - 6, 
                false
            ); // draw Scroll buttons
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        // Example: spare 79 with fontHeight 14 gives 79 / 16 = 4 rows; with rowCount 4 the cap
        // lowers it to 2.
        encounterCount = spare / (fontHeight + 2); // set new visible items
        if (encounterCount > rowCount - 2) {
            encounterCount = rowCount - 2;
        }
        itemCount2 = frameCounter2 + encounterCount;
        atScrollEnd = false;
        // Example: rowCount 10, 4 visible and frameCounter2 6 would end at 10, past the 8 body
        // rows, so frameCounter2 becomes 4, itemCount2 8, and the end flag is set.
        if (itemCount2 >= rowCount - 2) {
            frameCounter2 = (rowCount - 2) - encounterCount;
            itemCount2 = rowCount - 2;
            atScrollEnd = true;
        }
        graphics.setColor(-1);
        int scratchY = frameY;
        // About 3.4% of screen width plus 4, as a 16-bit fixed-point product: a 240-px screen
        // gives (240 * 2234 >> 16) + 4 = 8 + 4 = 12. Body rows are indented by half of it and
        // narrowed by all of it.
        int labelWidth = (screenWidth2 * 2234 >> 16) + 4;
        int labelX = bodyX+ (labelWidth >> 1);
        int labelSpan = innerWidth - labelWidth;
        int labelY = frameY;
        // Body rows run from 2 + frameCounter2 up to 2 + itemCount2 - 1, skipping the two header
        // rows.
        for (int index = 2 + frameCounter2; index < 2 + itemCount2; index++) {
            drawThreeLabels(
                nameTexts[index], 
                leftTexts[index], 
                itemNames[index], 
                graphics, 
                labelX, 
                labelSpan, 
                labelY
            );
            labelY += fontHeight + 2;
        }
    }
    /**
     * Draws a scrolling column of 22-px icons from bannerImage beside a pane with the selected
     * entry's text, both shown only for entries with a nonzero achievementCounts value.
     */
    private void drawItemGrid(int x, int y, int width, int height,
            Graphics graphics) {
        int cellW = 22;
        int cellH = 22;
        // 22 >> 3 = 2, so rows step 24 px.
        int gap = cellW >> 3;
        // List arrows show only while blinkOn is clear and reflect the scroll state left by the
        // previous draw.
        if (!blinkOn) {
            if (frameCounter2 > 0) {
                MenuRenderer.drawArrowUp(
                    graphics, x + (cellW >> 2), y, true
                );
            }
            if (!atScrollEnd) {
                MenuRenderer.drawArrowDown(
                    graphics, 
                    x + (cellW >> 2), 
                    y + height - 2, 
                    false
                ); // draw Scroll buttons
            }
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        // Visible rows rounded to nearest: height less the two 12-px margins, plus half a row
        // step, divided by the step. Example: height 100 gives (76 + 12) / 24 = 3.
        encounterCount = ((height - 24) + ((cellH + gap) >> 1))
            / (cellH + gap); // set new visible items
        if (encounterCount > drawIndex) {
            encounterCount = drawIndex;
        }
        itemCount2 = frameCounter2 + encounterCount;
        atScrollEnd = false;
        // Same clamp as the table panel but against drawIndex. Example: drawIndex 5, 3 visible,
        // frameCounter2 4 gives frameCounter2 2 and itemCount2 5.
        if (itemCount2 >= drawIndex) {
            frameCounter2 = drawIndex - encounterCount;
            itemCount2 = drawIndex;
            atScrollEnd = true;
        }
        int firstX = x + (cellW >> 3);
        int rowY = y + 12;
        for (int slot = frameCounter2; slot < itemCount2; slot++) {
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            graphics.setColor(0);
            // Every cell is cleared to black first, so empty slots appear as black squares.
            graphics.fillRect(firstX, rowY, cellW, cellH);
            if (achievementCounts[slot] != 0) {
                if ((slot == selectedIndex) && blinkOn) {
                    graphics.setColor(0xfebb31);
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                    graphics.fillRect(firstX, rowY, cellW, cellH);
                }
                // Intersected with the full-screen clip this leaves a 22x22 window; shifting the
                // strip left by slot * 22 shows the slot's own icon. Example: slot 3 draws the
                // strip at firstX - 66.
                graphics.clipRect(firstX, rowY, 22, 22);
                graphics.drawImage(bannerImage, firstX - slot * 22, rowY, 20);
                // Clip goes to the panel rectangle, then to an 8x10 box at the cell's lower right;
                // drawing badgeImages[2] shifted by count * 8 puts the matching tile in that box.
                graphics.setClip(x, y, width, height);
                graphics.clipRect(firstX + 15, rowY + 12, 8, 10); // Count
                if ((slot == 2) || (slot == 0)) {
                    graphics.drawImage(
                        badgeImages[2], 
                        firstX + 15 - achievementCounts[slot] * 8, 
                        rowY + 12, 
                        20
                    );
                }
            }
            if (slot == selectedIndex) {
                drawFrameCorners(graphics, firstX, rowY, cellW, cellH); // corners
            }
            rowY += cellH + gap;
        }
        // The pane starts a cell and a quarter (22 + 5 = 27 px) right of the icons.
        int textX = firstX + (cellW + (cellW >> 2));
        int textY = y + 12;
        int textW = (x + width) - textX;
        int textH = height - 24;
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.fillRect(textX, textY, textW, textH);
        // For a zero-count entry the pane stays black; its text is neither laid out nor drawn and
        // needsLayout stays set.
        if (achievementCounts[selectedIndex] != 0) {
            Font font = Font.getFont(0, 1, 8);
            int lineH = font.getHeight() + 4;
            int lineGap = (lineH << 1) / 5;
            if (blinkOn) {
                if (choiceIndex > 0) {
                    MenuRenderer.drawArrowUp(
                        graphics, 
                        textX + (textW >> 1), 
                        textY - 6, 
                        true
                    );
                }
                if (hasMoreLines) {
                    MenuRenderer.drawArrowDown(
                        graphics, 
                        textX + (textW >> 1), 
                        (textY + textH) - 6, 
                        false
                    );
                }
            }
            // Example: textH 76, lineH 18 and lineGap 7 give (76 - 14) / 18 = 3 lines per page.
            boxWidth = (textH - ((lineGap << 1))) / lineH;
            if (needsLayout) {
                needsLayout = false;
                Object placeholder = null;
                String s;
                // A failing lookup falls back to empty text, which still goes through the line
                // count.
                try {
                    s = ResourceLoader.getString(mapIds[selectedIndex]);
                } catch (Exception exception) {
                    s = "";
                }
                boxHeight = MenuRenderer.splitLines(s, textW, font).length;
                // Example: 3 lines per page and 2 lines of text shrink boxWidth to 2 and drop the
                // down arrow; 3 per page and 3 lines keep hasMoreLines true.
                if (boxWidth > boxHeight) {
                    boxWidth = boxHeight;
                    hasMoreLines = false;
                } else {
                    hasMoreLines = true;
                }
                loadText(
                    mapIds, 
                    selectedIndex, 
                    boxWidth, 
                    textW, 
                    font
                );
                // Every relayout starts again at the first page.
                choiceIndex = 0;
            }
            if (subMenuItems != null) { // draw text
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, screenWidth2, screenHeight2);
                // Lines are anchored top-left (20 = TOP | LEFT), one lineH apart, starting lineGap
                // below the pane top.
                for (int line = 0; line < subMenuItems[choiceIndex].length; line++) {
                    graphics.drawString(
                        subMenuItems[choiceIndex][line], 
                        textX, 
                        textY + lineGap, 
                        20
                    );
                    textY += lineH;
                }
            }
        }
    }
    /**
     * Same layout as drawItemGrid, but an icon comes from its cooldownTable offset, -1 marks an
     * empty slot, and a level badge appears when iconLevels exceeds 1.
     */
    private void drawIconGrid(int x, int y, int width, int height,
            Graphics graphics) {
        int cellW = 22;
        int cellH = 22;
        int gap = cellW >> 3;
        if (!blinkOn) {
            if (frameCounter2 > 0) {
                MenuRenderer.drawArrowUp(
                    graphics, x + (cellW >> 2), y, true
                );
            }
            if (!atScrollEnd) {
                MenuRenderer.drawArrowDown(
                    graphics, 
                    x + (cellW >> 2), 
                    y + height - 2, 
                    false
                ); // draw Scroll buttons
            }
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        encounterCount = ((height - 24) + ((cellH + gap) >> 1))
            / (cellH + gap); // set new visible items
        if (encounterCount > drawIndex) {
            encounterCount = drawIndex;
        }
        itemCount2 = frameCounter2 + encounterCount;
        atScrollEnd = false;
        if (itemCount2 >= drawIndex) {
            frameCounter2 = drawIndex - encounterCount;
            itemCount2 = drawIndex;
            atScrollEnd = true;
        }
        int firstX = x + (cellW >> 3);
        int rowY = y + 12;
        for (int slot = frameCounter2; slot < itemCount2; slot++) {
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            graphics.setColor(0);
            graphics.fillRect(firstX, rowY, cellW, cellH);
            // The table holds a strip x offset, not a slot number, so any icon can sit in any
            // slot.
            if (cooldownTable[slot] != -1) {
                if ((slot == selectedIndex) && blinkOn) {
                    graphics.setColor(0xfebb31);
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                    graphics.fillRect(
                        firstX, 
                        rowY, 
                        cellW, 
                        cellH
                    );
                }
                // Clip reset first so clipRect starts from the full screen rather than the
                // highlight's clip.
                graphics.setClip(0, 0, screenWidth2, screenHeight2);
                graphics.clipRect(firstX, rowY, 22, 22);
                graphics.drawImage(
                    bannerImage, 
                    firstX - cooldownTable[slot], 
                    rowY, 
                    20
                );
                // The level badge sits 14 px in, one pixel left of the item grid's badge, and
                // shows the tile at level * 8 of badgeImages[2].
                if (iconLevels[slot] > 1) {
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                    graphics.clipRect(firstX + 14, rowY + 12, 8,
                            10);
                    graphics.drawImage(badgeImages[2], firstX + 14
                            - iconLevels[slot] * 8, rowY + 12, 20);
                }
            }
            if (slot == selectedIndex) {
                drawFrameCorners(graphics, firstX, rowY, cellW, cellH); // corners
            }
            rowY += cellH + gap;
        }
        int textX = firstX + (cellW + (cellW >> 2));
        int textY = y + 12;
        int textW = (x + width) - textX;
        int textH = height - 24;
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.fillRect(textX, textY, textW, textH);
        if (cooldownTable[selectedIndex] != -1) {
            // The icon's tile number in the strip, less 7, indexes the text id tables. Example:
            // offset 198 gives 198 / 22 - 7 = 2.
            int itemIndex = cooldownTable[selectedIndex] / 22 - 7;
            Font font = Font.getFont(0, 1, 8);
            int lineH = font.getHeight() + 4;
            int lineGap = (lineH << 1) / 5;
            if (blinkOn) {
                if (choiceIndex > 0) {
                    MenuRenderer.drawArrowUp(
                        graphics, 
                        textX + (textW >> 1), 
                        textY - 6, 
                        true
                    );
                }
                if (hasMoreLines) {
                    MenuRenderer.drawArrowDown(
                        graphics, 
                        textX + (textW >> 1), 
                        (textY + textH) - 6, 
                        false
                    );
                }
            }
            boxWidth = (textH - ((lineGap << 1))) / lineH;
            if (needsLayout) {
                needsLayout = false;
                String s = null;

                try {
                    // The id table switches at dayProgress 25; the same test picks the table for
                    // loadText below, so the line count and the pages come from the same string.
                    if (SpriteKing.dayProgress < 25) {
                        s = ResourceLoader.getString(itemIds[itemIndex]);
                    } else {
                        s = ResourceLoader.getString(keyItemIds[itemIndex]);
                    }
                } catch (Exception exception) {
                    // On failure the message is printed and s stays null.
                    System.out.println("get str eror " + exception.getMessage());
                }
                boxHeight = MenuRenderer.splitLines(s, textW, font).length;
                if (boxWidth > boxHeight) {
                    boxWidth = boxHeight;
                    hasMoreLines = false;
                } else {
                    hasMoreLines = true;
                }
                if (SpriteKing.dayProgress < 25) {
                    loadText(
                        itemIds, 
                        itemIndex, 
                        boxWidth, 
                        textW, 
                        font
                    );
                } else {
                    loadText(
                        keyItemIds, 
                        itemIndex, 
                        boxWidth, 
                        textW, 
                        font
                    );
                }
                choiceIndex = 0;
            }
            if (subMenuItems != null) { // draw text
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, screenWidth2, screenHeight2);
                for (int line = 0; line < subMenuItems[choiceIndex].length; line++) {
                    graphics.drawString(
                        subMenuItems[choiceIndex][line], 
                        textX, 
                        textY + lineGap, 
                        20
                    );
                    textY += lineH;
                }
            }
        }
    }
    /**
     * Same list-and-pane layout with 20-px cells taken from badgeImages[6]; slot visibility goes
     * through bonusFlags and the text comes from primaryIds.
     */
    private void drawSmallGrid(int x, int y, int width, int height,
            Graphics graphics) {
        int cellW = 20;
        int cellH = 20;
        // 20 >> 2 = 5, so rows step 25 px and the arrows sit 10 px in.
        int gap = cellW >> 2;
        if (!blinkOn) {
            if (frameCounter2 > 0) {
                MenuRenderer.drawArrowUp(
                    graphics, x + (cellW >> 1), y, true
                );
            }
            if (!atScrollEnd) {
                MenuRenderer.drawArrowDown(
                    graphics, 
                    x + (cellW >> 1), 
                    y + height - 2, 
                    false
                ); // draw Scroll buttons
            }
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        encounterCount = ((height - 24) + ((cellH + gap) >> 1))
            / (cellH + gap); // set new visible items
        if (encounterCount > drawIndex) {
            encounterCount = drawIndex;
        }
        itemCount2 = frameCounter2 + encounterCount;
        atScrollEnd = false;
        if (itemCount2 >= drawIndex) {
            frameCounter2 = drawIndex - encounterCount;
            itemCount2 = drawIndex;
            atScrollEnd = true;
        }
        int firstX = x + (cellW >> 2);
        int rowY = y + 12;
        for (int slot = frameCounter2; slot < itemCount2; slot++) {
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            graphics.setColor(0);
            graphics.fillRect(firstX, rowY, cellW, cellH);
            // bonusFlags turns the slot into its achievementCounts index, so slot and
            // selectedIndex must stay below bonusFlags.length, which is 4.
            if (achievementCounts[bonusFlags[slot]] != 0) {
                if ((slot == selectedIndex) && blinkOn) {
                    graphics.setColor(0xfebb31);
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                    graphics.fillRect(firstX, rowY, cellW, cellH);
                }
                // A 17x20 window 2 px in; the strip stride cellW - 2 = 18 selects the slot's tile.
                // Example: slot 2 draws at firstX + 2 - 36.
                graphics.clipRect(firstX + 2, rowY, 17, 20);
                graphics.drawImage(
                    badgeImages[6], 
                    firstX + 2 - slot * (cellW - 2), 
                    rowY, 
                    20
                );
            }
            if (slot == selectedIndex) {
                drawFrameCorners(graphics, firstX, rowY, cellW, cellH); // corners
            }
            rowY += cellH + gap;
        }
        // The pane starts 30 px (20 + 10) right of firstX.
        int textX = firstX + (cellW + (cellW >> 1));
        int textY = y + 12;
        int textW = (x + width) - textX;
        int textH = height - 24;
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.fillRect(textX, textY, textW, textH);
        if (achievementCounts[bonusFlags[selectedIndex]] != 0) {
            Font font = Font.getFont(0, 1, 8);
            int lineH = font.getHeight() + 4;
            int lineGap = (lineH << 1) / 5;
            if (blinkOn) {
                if (choiceIndex > 0) {
                    MenuRenderer.drawArrowUp(
                        graphics, 
                        textX + (textW >> 1), 
                        textY - 6, 
                        true
                    );
                }
                if (hasMoreLines) {
                    MenuRenderer.drawArrowDown(
                        graphics, 
                        textX + (textW >> 1), 
                        (textY + textH) - 6, 
                        false
                    );
                }
            }
            boxWidth = (textH - ((lineGap << 1))) / lineH;
            if (needsLayout) {
                needsLayout = false;
                Object placeholder = null;
                String s;
                try {
                    s = ResourceLoader.getString(primaryIds[selectedIndex]);
                } catch (Exception exception) {
                    s = "";
                }
                boxHeight = MenuRenderer.splitLines(s, textW, font).length;
                if (boxWidth > boxHeight) {
                    boxWidth = boxHeight;
                    hasMoreLines = false;
                } else {
                    hasMoreLines = true;
                }
                loadText(
                    primaryIds, 
                    selectedIndex, 
                    boxWidth, 
                    textW, 
                    font
                );
                choiceIndex = 0;
            }
            if (subMenuItems != null) { // draw text
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, screenWidth2, screenHeight2);
                for (int line = 0; line < subMenuItems[choiceIndex].length; line++) {
                    graphics.drawString(
                        subMenuItems[choiceIndex][line], 
                        textX, 
                        textY + lineGap, 
                        20
                    );
                    textY += lineH;
                }
            }
        }
    }
    /**
     * Shows the two sprite slots in 32-px cells: an unlocked slot shows one frame of
     * spriteImages[1] or [2], animated while selected, and the pane shows infoIds text.
     */
    private void drawLargeGrid(int x, int y, int width, int height,
            Graphics graphics) {
        int cellW = 32;
        int cellH = 32;
        // 32 >> 4 = 2, so rows step 34 px and cells start 2 px in.
        int gap = cellW >> 4;
        if (!blinkOn) {
            if (frameCounter2 > 0) {
                MenuRenderer.drawArrowUp(
                    graphics, x + (cellW >> 2), y, true
                );
            }
            if (!atScrollEnd) {
                MenuRenderer.drawArrowDown(
                    graphics, 
                    x + (cellW >> 2), 
                    y + height - 2, 
                    false
                ); // draw Scroll buttons
            }
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        encounterCount = ((height - 24) + ((cellH + gap) >> 1))
            / (cellH + gap); // set new visible items
        if (encounterCount > drawIndex) {
            encounterCount = drawIndex;
        }
        itemCount2 = frameCounter2 + encounterCount;
        atScrollEnd = false;
        if (itemCount2 >= drawIndex) {
            frameCounter2 = drawIndex - encounterCount;
            itemCount2 = drawIndex;
            atScrollEnd = true;
        }
        int firstX = x + (cellW >> 4);
        int rowY = y + 12;
        int padA = 0;
        int padB = 0;
        int padC = 0;
        for (int slot = frameCounter2; slot < itemCount2; slot++) {
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            graphics.setColor(0);
            graphics.fillRect(firstX, rowY, cellW, cellH);
            // Same ping-pong order as the table panel, giving frame steps -1, 0, 1.
            int[] frameOrder = new int[] { 1, 0, 1, 2 };
            // Unselected, slot 0 shows entry 8 of row 1 of Actor's tables: x offset and shift from
            // entry 8, width up to entry 9.
            if (slot == 0 && spriteUnlocked[0]) {
                int frameWidth = Actor.frameOffsets[1][8];
                byte frameShift = Actor.frameShifts[1][8];
                int frameSpan = Actor.frameOffsets[1][9] - Actor.frameOffsets[1][8];
                if ((slot == selectedIndex) && blinkOn) {
                    graphics.setColor(0xfebb31);
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                    graphics.fillRect(firstX, rowY, cellW, cellH);
                }
                if (slot == selectedIndex) {
                    // Selected, the step picks entry 9, 10 or 11: its x offset measured from entry
                    // 0, its shift, and its width up to the next offset.
                    frameIndex2 = Math.min(((animTick * 4 / 5) & 0x1ff) / 120, 3);
                    frameIndex2 = frameOrder[frameIndex2] - 1;
                    frameWidth = Actor.frameOffsets[1][frameIndex2+1+9] - Actor.frameOffsets[1][0];
                    frameShift = Actor.frameShifts[1][frameIndex2+10];
                    frameSpan = Actor.frameOffsets[1][frameIndex2+1+10] - Actor.frameOffsets[1][frameIndex2+10];
                }
                // The clip starts at the cell middle (firstX + 16) moved left by the frame's shift
                // and is one frame wide, so the shifted strip shows just that frame; slot 0 is
                // drawn 2 px lower than slot 1.
                graphics.setClip(
                    firstX + 16 - frameShift, 
                    rowY + 2, 
                    frameSpan, 
                    cellH
                );
                graphics.drawImage(
                    spriteImages[1], 
                    firstX + 16 - frameShift - frameWidth, 
                    rowY + 2, 
                    20
                );
            }
            if (slot == 1 && spriteUnlocked[1]) {
                int frameWidth = Actor.frameOffsets[2][8];
                byte frameShift = Actor.frameShifts[2][8];
                int frameSpan = Actor.frameOffsets[2][9] - Actor.frameOffsets[2][8];
                if ((slot == selectedIndex) && blinkOn) {
                    graphics.setColor(0xfebb31);
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                    graphics.fillRect(firstX, rowY, cellW, cellH);
                }
                if (slot == selectedIndex) {
                    frameIndex2 = Math.min(((animTick * 4 / 5) & 0x1ff) / 120, 3);
                    frameIndex2 = frameOrder[frameIndex2] - 1;
                    frameWidth = Actor.frameOffsets[2][frameIndex2+1+9] - Actor.frameOffsets[2][0];
                    frameShift = Actor.frameShifts[2][frameIndex2+10];
                    frameSpan = Actor.frameOffsets[2][frameIndex2+1+10] - Actor.frameOffsets[2][frameIndex2+10];
                }
                graphics.setClip(
                    firstX + 16 - frameShift, 
                    rowY, 
                    frameSpan, 
                    cellH
                );
                graphics.drawImage(
                    spriteImages[2], 
                    firstX + 16 - frameShift - frameWidth, 
                    rowY, 
                    20
                );
            }
            if (slot == selectedIndex) {
                drawFrameCorners(graphics, firstX, rowY, cellW, cellH); // corners
            }
            rowY += cellH + gap;
        }
        int textX = firstX + (cellW + (cellW >> 2));
        int textY = y + 12;
        int textW = (x + width) - textX;
        int textH = height - 24;
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.fillRect(textX, textY, textW, textH);
        // spriteUnlocked has two entries, so selectedIndex must be 0 or 1 here.
        if (spriteUnlocked[selectedIndex]) {
            Font font = Font.getFont(0, 1, 8);
            int lineH = font.getHeight() + 4;
            int lineGap = (lineH << 1) / 5;
            if (blinkOn) {
                if (choiceIndex > 0) {
                    MenuRenderer.drawArrowUp(
                        graphics, 
                        textX + (textW >> 1), 
                        textY - 6, 
                        true
                    );
                }
                if (hasMoreLines) {
                    MenuRenderer.drawArrowDown(
                        graphics, 
                        textX + (textW >> 1), 
                        (textY + textH) - 6, 
                        false
                    );
                }
            }
            boxWidth = (textH - ((lineGap << 1))) / lineH;
            if (needsLayout) {
                needsLayout = false;
                Object placeholder = null;
                String s;
                try {
                    s = ResourceLoader.getString(infoIds[selectedIndex]);
                } catch (Exception exception) {
                    s = "";
                }

                boxHeight = MenuRenderer.splitLines(s, textW, font).length;
                if (boxWidth > boxHeight) {
                    boxWidth = boxHeight;
                    hasMoreLines = false;
                } else {
                    hasMoreLines = true;
                }
                loadText(
                    infoIds, 
                    selectedIndex, 
                    boxWidth, 
                    textW, 
                    font
                );
                choiceIndex = 0;
            }
            if (subMenuItems != null) { // draw text
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, screenWidth2, screenHeight2);
                for (int line = 0; line < subMenuItems[choiceIndex].length; line++) {
                    graphics.drawString(
                        subMenuItems[choiceIndex][line], 
                        textX, 
                        textY + lineGap, 
                        20
                    );
                    textY += lineH;
                }
            }
        }
    }
    /**
     * Draws a 7x7 board inset 5 px, optionally rescrolls it, fills special and flagged cells,
     * blinks a marker on eventOffset and returns the board's full height.
     */
    private int drawBoardGrid(int x, int y, int width, int height,
            boolean z, Graphics graphics) {
        x += 5;
        y += 5;
        boolean shortBoard = false;
        int boardW = width;
        int boardH = height;
        // Each cell gets a seventh of the size after a 4-px border. Example: width 150 gives 146 /
        // 7 = 20.
        int cellW = (boardW - 4) / 7;
        int cellH = (boardH - 4) / 7;
        // With too little height the cells are forced to 2 px and the board becomes scrollable.
        if (cellH < 2) {
            shortBoard = true;
            cellH = 2;
        }
        int gridH = cellH * 7 + 4;
        int gridW = cellW * 7 + 4;
        // One scroll step moves a third of the board height.
        int stepY = gridH / 3;
        if (z) { // recompute the scroll offset of the board
            atScrollEnd = false;
            // A board that fits is pinned at offset 0 and marked as at the end.
            if (!shortBoard) {
                atScrollEnd = true;
                frameCounter2 = 0;
            } else {
                int limitH = gridH;
                // If the part below the offset is shorter than the view, the offset is rebuilt
                // from the overflow. Example: height 10 gives cellH 2, gridH 18, stepY 6; at
                // offset 2 the rest is 6 < 10, so the offset becomes 8 / 6 = 1, and since 18 - 6 =
                // 12 >= 10 it goes back up to 2 with the end flag set.
                if (limitH - (frameCounter2 * stepY) < height) {
                    frameCounter2 = Math.abs(limitH - height);
                    frameCounter2 /= stepY;
                    if (limitH - (frameCounter2 * stepY) >= height) {
                        frameCounter2++;
                    }
                    atScrollEnd = true;
                }
            }
        }
        graphics.setColor(0x8E8472);        
        // The board is drawn raised by the scroll offset; the outline is 2 px smaller than the
        // grid box.
        int top = y - (frameCounter2 * stepY);
        int left = x;
        graphics.drawRect(left, top, gridW - 2, gridH - 2);
        top+=2;
        left+=2;
        int startY = top;
        // Outer loop steps down by cellH, inner across by cellW, filling 49 cells one pixel short
        // of their pitch so a 1-px gap separates them.
        for (int column = 0; column < 7; column++) {
            int cellLeft = left;
            for (int row = 0; row < 7; row++) {
                graphics.setColor(0xC3B59F);
                graphics.fillRect(
                    cellLeft, 
                    top, 
                    cellW - 1, 
                    cellH - 1
                );
                cellLeft += cellW;
            }
            top += cellH;
        }
        // Half the smaller cell side, rounded up when odd. Example: 7 gives 3 + 1 = 4, 8 gives 4.
        int minSide = (cellH < cellW) ? cellH : cellW;
        int markSize;
        if ((minSide & 1) == 0) {
            markSize = (minSide >> 1);
        } else {
            markSize = (minSide >> 1);
            if (++markSize < 1) {
                markSize = 1;
            }
        }
        int count = cellColumns.length; // всего клеток
        int specialCount = specialCells.length;
        // the marker blinks: shown for half of every 512 ticks
        int blink = (((animTick & 0x1ff) < 256)) ? 1 : 0;
        for (int idx = 0; idx < count; idx++) {
            int cellTop = startY + (cellH * cellRows[idx]);
            int cellLeft = left + (cellW * cellColumns[idx]);
            // The bound check keeps the specialCells lookup inside the array, and the special fill
            // wins over the flag fill.
            if (dayProgress < specialCount && specialCells[dayProgress] == idx) {
                graphics.setColor(0xFFA200);
                graphics.fillRect(
                    cellLeft, 
                    cellTop, 
                    cellW - 1, 
                    cellH - 1
                );
            } else if (cellFlags[idx] == 1) {
                graphics.setColor(0x72A11C);
                graphics.fillRect(
                    cellLeft, 
                    cellTop, 
                    cellW - 1, 
                    cellH - 1
                );
            }
            // The marker is a centred square drawn only in the on half of the blink.
            if (eventOffset == idx) {
                if (blink != 0) {
                    graphics.setColor(0xFF0000);
                    graphics.fillRect(
                        cellLeft + ((cellW - markSize) >> 1), 
                        cellTop + ((cellH - markSize) >> 1), 
                        markSize, 
                        markSize
                    );
                }
            }
        }
        // Returns the unscrolled board height, not the visible part.
        return gridH;
    }
    /**
     * Puts s at x, right-aligns s2 to x + width and ends s1 where s2 begins; empty strings are
     * skipped, but none may be null because length() is read. Example: width 100 and s2 20 px wide
     * put s2 at x + 80.
     */
    private void drawThreeLabels(String s, String s1, String s2, Graphics graphics, int x, int width, int y) {
        Font font = Font.getFont(0, 1, 8);
        graphics.setFont(font);
        int rightX =x + width - font.stringWidth(s2);
        if (s.length() > 0)
            graphics.drawString(s, x, y , 0x14);
        if (s2.length() > 0)
            graphics.drawString(s2, rightX, y, 0x14);
        if (s1.length() > 0) {
            graphics.setFont(font);
            graphics.drawString(s1, rightX - font.stringWidth(s1), y, 0x14);
        }
    }
    /**
     * prepareScreen runs first, then a selector box 90% of panelWidth wide, centred on the screen,
     * three quarters of panelHeight tall and an eighth of panelHeight below panelY, and finally
     * the message is set. Example: panelWidth 200 on a 240-px screen gives a 180-px box at x 30;
     * panelHeight 160 gives height 120 at panelY + 20.
     */
    private void drawMessage(String message) { // используеться для показа каких-то сообщений.
        prepareScreen();
        int boxW = (panelWidth * 9) / 10; // box Width
        int boxX = (screenWidth2 - boxW) >> 1;
        int boxH = panelHeight - (panelHeight >> 2);//box Height
        MenuRenderer.showSelector(
            boxX, panelY + (panelHeight >> 3), boxW, boxH, 0, 
            MenuRenderer.boxStyle, -1
        );
        MenuRenderer.setText(message);
    }
}
