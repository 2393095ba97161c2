import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuRenderer
{
   public static boolean hasSnapshot; public static int snapX; public static int snapY; public static int snapW; public static int snapH;
   public static int snapStyleA; public static int snapStyleB; public static int snapColor; public static boolean hasSnapText;
   public static boolean snapBold; public static boolean snapFlag; public static String snapText;

   public static boolean paused;

   private static Image headerImage = null;
   private static String[] headerLines = null;
   private static int[] palette = null;
   /**
    * -1 before the first show call and 0 after reset; neither draws anything. Values 1 to 4 choose
    * the routine in paint.
    */
   private static int mode = -1;

   /**
    * 1 centers each line; other values align lines to the left.
    */
   private static int layoutMode = 0;
   private static boolean scrollable = false;
   private static int pageIndex;

   private static Image arrowImage;

   private static boolean atLastPage = false;

   // used for our menu
   private static int itemCount = 0;

   private static int selectedItem = 0;

   private static long startTime = 0L;

   private static Image iconImage;

   private static String[][] itemLines = null;

   private static int[] itemFlags;

   private static int maxIconHeight;

   private static int minItemHeight;

   // used for text and selections
   private static String[][] pages = null;

   private static int maxTextWidth = -1;

   // dimensions of the main window area
   private static int areaX = -1;

   /** Y position. */
   private static int areaY = -1;

   /** Width. */
   private static int areaWidth = -1;

   /** Height. */
   private static int areaHeight = -1;

   /** Frame type. */
   private static int frameFlag = -1;

   private static int textColor = -1;

   private static boolean headerIsImage = false;

   // Fonts
   /** Title font */
   public static Font titleFont = null;

   /** Text font */
   public static Font textFont = null;

   /** Small Text font */
   public static Font smallFont = null;

   public static Font defaultFont = null;

   public static Font boldFont = null;

   // text scrolling variables
   private static int textY = 0;

   private static int maxScroll = 0;

   private static boolean boldMode = false;

   public static boolean scrollDone = false;

   private static boolean drawIcons = true;

   private static int frameCounter = 0;

   private static int scrollDelay;




   /**
    @param palette color palette to be used
    */
   public static void init(int[] palette)
   {
      // This must run before any paint. The palette must hold at least 10 entries, since indices 0
      // to 9 are read.
      MenuRenderer.titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      MenuRenderer.textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      MenuRenderer.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      MenuRenderer.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      MenuRenderer.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      MenuRenderer.palette = palette;
      MenuRenderer.arrowImage = ResourceLoader.loadImage(0);

      SettingsStore.musicOn = true;
   }




   /**
    @param g graphics context to be used for painting
    */
   public static void paint(final Graphics g)
   {
      // Exceptions while drawing a list are printed and dropped, so the rest of paint still runs.
      final int m = MenuRenderer.mode;

      switch (m)
      {
         case 4:
            MenuRenderer.drawTextLines(g);
            break;

         case 1:

            try
            {
               MenuRenderer.drawWithMenu(g);
            } catch (final Exception e)
            {
               System.out.println("draw.drawScreenWithMenu:" + e);
            }

            break;

         case 2:
            MenuRenderer.drawPlain(g);
            break;

         case 3:
            MenuRenderer.drawFrame(g);
            break;

         default:
            break;
      }

      // drawWithMenu and drawFrame draw only while SettingsStore.vibration is set. Clearing it
      // here means each further frame needs a new request, or the header scroll setting it again.
      SettingsStore.vibration = false; // reset
   }




   /**
    Initialize menu and begin rendering
    @param itemCount number of menu items
    @param iconImage image for list icons
    @param title string for the menu title, or null if icon is rendered
    @param format rendering format
    @param x x coordinate
    @param y y coordinate
    @param width area width
    @param height area height
    @param displayIcons boolean flag to support display of icons
    */
   public static void showList(int itemCount, Image iconImage, String title, int format, int x, int y, int width, int height, boolean displayIcons)
   {
      MenuRenderer.selectedItem = 0;
      MenuRenderer.reset();
      MenuRenderer.iconImage = ResourceLoader.loadImage(68);
      MenuRenderer.itemLines = new String[itemCount][];
      MenuRenderer.itemFlags = new int[itemCount];

      MenuRenderer.areaX = x;
      MenuRenderer.areaY = y;
      MenuRenderer.areaWidth = width;

      if (MenuRenderer.areaWidth == -1)
      {
         MenuRenderer.areaWidth = GameMIDlet.screenWidth;
      }

      // A width of -1 means full screen width. Either way the area is clipped at the right screen
      // edge.
      MenuRenderer.areaWidth = Math.min(MenuRenderer.areaWidth, GameMIDlet.screenWidth - MenuRenderer.areaX);

      MenuRenderer.areaHeight = height;

      if (MenuRenderer.areaHeight == -1)
      {
         MenuRenderer.areaHeight = GameMIDlet.screenHeight;
      }

      MenuRenderer.mode = 1;
      MenuRenderer.layoutMode = format;

      // The iconImage argument becomes the header image. The image used to draw label rows is
      // loaded separately.
      MenuRenderer.setHeader(iconImage, title);

      MenuRenderer.startTime = 0L;

      SettingsStore.musicOn = true;
      MenuRenderer.drawIcons = displayIcons;
   }




   /**
    @param icon icon image for title, or null if title is text
    @param title string for the title, or null if icon is rendered
    @param format rendering format
    @param x x coordinate
    @param iconHeightMin minimum header height occupied by the icon.
    @param width area width
    @param height area height
    */
   public static void setupText(Image icon, String title, int format, int x, int iconHeightMin, int width, int height)
   {
      MenuRenderer.reset();

      MenuRenderer.mode = 2;
      MenuRenderer.setHeader(icon, title);

      int iconHeight = 0;

      if (MenuRenderer.headerIsImage && (MenuRenderer.headerImage != null))
      {
         iconHeight = Math.max(iconHeight, MenuRenderer.headerImage.getHeight());
      }

      iconHeight = Math.max(iconHeight, iconHeightMin);

      if (height == -1)
      {
         height = GameMIDlet.screenHeight;
      }

      if (width == -1)
      {
         width = GameMIDlet.screenWidth;
      }

      // Example: a 320 px screen, a 40 px header and height -1 give a 240 px text area starting at
      // y 40.
      MenuRenderer.layout(x, iconHeight, width, Math.min((GameMIDlet.screenHeight - iconHeight) - (height >> 3), height), 0xff, format);
      SettingsStore.musicOn = true;
   }




   /**
    @param x x coordinate
    @param y y coordinate
    @param width area width
    @param height area height
    @param frameType frame type
    @param format rendering format
    @param color text color, or -1 for the palette color
    */
   public static void showSelector(int x, int y, int width, int height, int frameType, int format, int color)
   {
      MenuRenderer.reset();

      MenuRenderer.mode = 3;
      MenuRenderer.layout(x, y, width, height, frameType, format);
      MenuRenderer.textColor = color;
      SettingsStore.musicOn = true;

      // When difficulty is 1, the arguments are recorded in the public snap fields. reset clears
      // those flags only under the same condition.
      if (SettingsStore.difficulty == 1)
      {
         MenuRenderer.snapX = x;
         MenuRenderer.snapY = y;
         MenuRenderer.snapW = width;
         MenuRenderer.snapH = height;
         MenuRenderer.snapStyleA = frameType;
         MenuRenderer.snapStyleB = format;
         MenuRenderer.snapColor = color;

         MenuRenderer.hasSnapshot = true;
      }

      // scrollWindow holds the window at the left edge until this delay is used up.
      MenuRenderer.scrollDelay = 500;
   }




   /**
    @param text text string to render
    @param x x coordinate
    @param y y coordinate
    @param width area width
    @param height area height
    @param color color
    @param bold bold if true, non-bold if false
    @param center center if true
    */
   public static void showText(String text, int x, int y, int width, int height, int color, boolean bold, boolean center)
   {
      MenuRenderer.reset();
      MenuRenderer.mode = 4;
      MenuRenderer.layout(x, y, width, height, 0, 0);
      MenuRenderer.textColor = color;
      MenuRenderer.boldMode = bold;

      final Font font = MenuRenderer.boldMode ? MenuRenderer.titleFont : MenuRenderer.textFont;
      SettingsStore.musicOn = true;

      if (SettingsStore.difficulty == 1)
      {
         MenuRenderer.snapText = text;
         MenuRenderer.snapX = x;
         MenuRenderer.snapY = y;
         MenuRenderer.snapW = width;
         MenuRenderer.snapH = height;
         MenuRenderer.snapColor = color;
         MenuRenderer.snapBold = bold;
         MenuRenderer.snapFlag = center;

         MenuRenderer.hasSnapText = true;
      }

      // The text starts just below the area and scrolls up into it, in drawTextLines.
      MenuRenderer.textY = MenuRenderer.areaY + MenuRenderer.areaHeight;
      MenuRenderer.pages = wrapText(text, -1, MenuRenderer.maxTextWidth, font);

      int m = 0;

      for (int i = 0; i < MenuRenderer.pages.length; ++i)
      {
         if (MenuRenderer.pages[i].length > m)
         {
            m = MenuRenderer.pages[i].length;
         }
      }

      // Example: 20 lines in a 100 px area with a 12 px font: 100/16 = 6 fit, so maxScroll is 14.
      // A value of 0 or less means the text stops at the top of the area.
      MenuRenderer.maxScroll = m - (MenuRenderer.areaHeight / (font.getHeight() + 4));
   }




   public static void clear()
   {
      MenuRenderer.reset();
      SettingsStore.musicOn = true;
   }




   /**
    @param index index in menu
    @param icon icon image for the menu item, or null if no image
    @param title string for menu item
    @param flags combination of visual enablement flags
    */
   public static void setItem(int index, Image icon, String title, int flags)
   {
      // Items are accepted only while a list is shown; in other modes the call has no effect.
      if (MenuRenderer.mode == 1)// menu
      {
         if (icon != null)
         {
            MenuRenderer.minItemHeight = Math.max(MenuRenderer.minItemHeight, 14);
            MenuRenderer.maxIconHeight = Math.max(MenuRenderer.maxIconHeight, icon.getHeight());
         }

         // itemCount grows by one only when index is past the current end. Items must therefore be
         // added in order from 0, and index must stay below the itemCount given to showList.
         if ((index + 1) > MenuRenderer.itemCount)
         {
            ++MenuRenderer.itemCount;
         }

         // The title is wrapped to the full area width, keeping only its first page.
         MenuRenderer.itemLines[index] = splitLines(title, MenuRenderer.areaWidth, MenuRenderer.textFont);
         MenuRenderer.itemFlags[index] = flags;
      }
   }




   /**
    @param text text for the page
    */
   public static void setText(String text)
   {
      // Page length is the number of lines that fit, e.g. a 100 px area with a 12 px font holds 6.
      // This needs a show call first, so that areaHeight and maxTextWidth are no longer -1.
      MenuRenderer.pages = wrapText(text, MenuRenderer.areaHeight / (MenuRenderer.textFont.getHeight() + 4), MenuRenderer.maxTextWidth,
                                    MenuRenderer.textFont);

      // A single page counts as the last page at once. With more pages, atLastPage stays false
      // until scroll reaches the end.
      MenuRenderer.pageIndex = 0;
      if (MenuRenderer.pages.length > 1)
      {
         MenuRenderer.scrollable = true;
         MenuRenderer.atLastPage = false;
      } else
      {
         MenuRenderer.scrollable = false;
         MenuRenderer.atLastPage = true;
      }

      SettingsStore.musicOn = true;

      if (SettingsStore.difficulty == 1)
      {
         MenuRenderer.snapText = text;
      }
   }




   /**
    @param count number of pages to scroll
    */
   public static void scroll(int count)
   {
      if (MenuRenderer.scrollable)
      {
         MenuRenderer.pageIndex += count;
         MenuRenderer.pageIndex = Math.max(0, MenuRenderer.pageIndex);
         // pageIndex stays within 0 to pages.length - 1. Calls while not scrollable leave it
         // unchanged.
         MenuRenderer.pageIndex = Math.min(MenuRenderer.pages.length - 1, MenuRenderer.pageIndex);
         MenuRenderer.atLastPage = (MenuRenderer.pageIndex == (MenuRenderer.pages.length - 1));
      }

      SettingsStore.musicOn = true;
      // This runs even when nothing scrolled, copying SettingsStore.speedLevel into selectedItem.
      MenuRenderer.selectedItem = SettingsStore.speedLevel;
   }




   /**
    @return <code>true</code> if the last page has been rendered, <code>false</code> otherwise
    */
   public static boolean isLastPage()
   {
      return MenuRenderer.atLastPage;
   }




   /**
    @param image icon image
    @param title text string
    */
   private static void setHeader(Image image, String title)
   {
      MenuRenderer.headerImage = image;
      MenuRenderer.headerIsImage = false;

      if (title == null)
      {
         // With no title, the single empty line makes the header draw only the centered image.
         MenuRenderer.headerLines = new String[]
         {
            ""
         };
         MenuRenderer.headerIsImage = true;
      } else
      {
         // Example: a 240 px screen wraps the title at 210 px.
         MenuRenderer.headerLines = splitLines(title
               , GameMIDlet.screenWidth - (GameMIDlet.screenWidth >> 3)
               , MenuRenderer.titleFont);
      }

      SettingsStore.musicOn = true;
   }




   /**
    @param x x coordinate
    @param y y coordinate
    @param width area width
    @param height area height
    @param frameType frame type
    @param format format for the layout module
    */
   private static void layout(int x, int y, int width, int height, int frameType, int format)
   {
      MenuRenderer.areaX = x;
      MenuRenderer.areaY = y;
      MenuRenderer.areaWidth = width;
      MenuRenderer.areaHeight = height;
      MenuRenderer.frameFlag = frameType;
      MenuRenderer.layoutMode = format;

      // update max text width
      MenuRenderer.areaWidth = Math.min(MenuRenderer.areaWidth, GameMIDlet.screenWidth - MenuRenderer.areaX);
      // Example: a 240 px area allows 225 px of text per line.
      MenuRenderer.maxTextWidth = MenuRenderer.areaWidth - (MenuRenderer.areaWidth >> 4);
   }




   private static void reset()
   {
      MenuRenderer.drawIcons = true;

      MenuRenderer.mode = 0;

      MenuRenderer.headerImage = null;
      MenuRenderer.headerLines = null;

      // scrolling support
      MenuRenderer.atLastPage = false;
      MenuRenderer.pageIndex = 0;

      // menu support
      MenuRenderer.itemCount = 0;
      MenuRenderer.selectedItem = 0;
      MenuRenderer.iconImage = null;

      MenuRenderer.itemLines = null;
      MenuRenderer.itemFlags = null;
      MenuRenderer.maxIconHeight = 0;
      MenuRenderer.minItemHeight = 0;

      // page support
      MenuRenderer.pages = null;
      MenuRenderer.maxTextWidth = -1;

      MenuRenderer.areaX = -1;
      MenuRenderer.areaY = -1;
      MenuRenderer.areaWidth = -1;
      MenuRenderer.areaHeight = -1;
      MenuRenderer.frameFlag = -1;

      MenuRenderer.textColor = -1;

      MenuRenderer.scrollable = false;

      MenuRenderer.textY = 0;
      MenuRenderer.maxScroll = 0;
      MenuRenderer.boldMode = false;

      MenuRenderer.scrollDone = false;

      // reset snapshot
      if (SettingsStore.difficulty == 1)
      {
         // Area fields of -1 mean full screen to showList, which replaces them.
         MenuRenderer.hasSnapshot = false;
         MenuRenderer.hasSnapText = false;
      }
   }




   /**
    Draws a menu.
    @param g graphics context to use for rendering.
    */
   private static void drawWithMenu(Graphics g)
   {
      // reset the clip to the full screen
      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

      try
      {
         MenuRenderer.drawHeader(g);
      } catch (final Exception e)
      {
         System.out.println("drawScreenWithMenu:" + e);
      }

      // This forces centered text for every list, whatever format showList received.
      MenuRenderer.layoutMode = 1;
      // Nothing below is drawn unless vibration was set for this frame.
      if (SettingsStore.vibration) {
         if(SettingsStore.soundLevel == 4)
         {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.setColor(0x000000);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            SettingsStore.musicOn = true;
         }
         // height of a single-line item
         final int itemHeight = Math.max(MenuRenderer.textFont.getHeight(), MenuRenderer.maxIconHeight + 2);

         // Example: a 12 px font with 16 px icons gives itemHeight 18 and linePadding 3.
         g.setFont(MenuRenderer.textFont);

         // vertical padding for a line of text within a single item
         final int linePadding = (itemHeight - MenuRenderer.textFont.getHeight()) >> 1;

         int textX = MenuRenderer.areaX + 16 + MenuRenderer.minItemHeight;

         if (MenuRenderer.layoutMode == 1)
         {
            textX = MenuRenderer.areaX + (MenuRenderer.areaWidth >> 1);
         }
         // The list starts at least 40 px down and below any image header. These max calls keep
         // the result unchanged when it is repeated every frame.
         MenuRenderer.areaY = Math.max(MenuRenderer.areaY, 52 - 12);
         if (MenuRenderer.headerIsImage && (MenuRenderer.headerImage != null))
         {
            MenuRenderer.areaY = Math.max(MenuRenderer.areaY, MenuRenderer.headerImage.getHeight());
         }

         final int itemY = MenuRenderer.areaY + 12 + 8;

         // The list stops 10 px above the screen bottom.
         MenuRenderer.areaHeight = Math.min(GameMIDlet.screenHeight - (MenuRenderer.areaY + 10), MenuRenderer.areaHeight);

         // top y coordinate of the box
         final int y1 = itemY;

         // box height must be restricted only by areaHeight
         // so this is the only factor where areaY is out of the
         // box height calculation (since areaY is actually the
         // height of the header)
         final int areaRange = MenuRenderer.areaHeight;

         // maximum number of items that will fit on the screen
         final int maxItems = areaRange / itemHeight;

         // middle item number for maxItems if maxItems were odd
         final int halfItems = (maxItems - 1) >> 1;

         // top y coordinate of the selected item
         int selectedItemY = itemHeight;

         // height of all items
         int maxHeight = 0;

         // number of line objects before selected item
         int offset = 0;

         for (int i = 0; i < MenuRenderer.itemCount; ++i)
         {
            final String[] lines = MenuRenderer.itemLines[i];

            // font is same so lines will have same height

            if (i == MenuRenderer.selectedItem)
            {
               selectedItemY = maxHeight;
            }

            if (i < MenuRenderer.selectedItem)
            {
               offset += lines.length;
            }

            // set height of entire box
            maxHeight += itemHeight + (MenuRenderer.textFont.getHeight() * (lines.length - 1));
         }

         // height to move the list
         final int yMove = selectedItemY - (halfItems * itemHeight);

         // The list is shifted so the selected item sits in slot halfItems. The shift is clamped
         // between 0 and the overflow of the full list. Example: itemHeight 16 and areaRange 100
         // give maxItems 6 and halfItems 2. Ten single-line items with the selection at 80 give
         // yMove 48 and a bound of 64, so the shift is 48. A list that fits gets shift 0.
         boolean beforeSelection = false;
         boolean afterSelection = false;

         // initial y offset for first item
         int y = y1 - Math.max(0, Math.min(yMove, maxHeight - (maxItems * itemHeight)));

         // render each item
         for (int i = 0; i < MenuRenderer.itemCount; ++i)
         {
            final String[] lines = MenuRenderer.itemLines[i];

            // selected item
            if (i == MenuRenderer.selectedItem)
            {
               // The highlight spans all wrapped lines of the selected item.
               if (MenuRenderer.drawIcons)
               {
                  // draw the highlight around the selected item
                  g.setColor(MenuRenderer.palette[7]);

                  if (GameMIDlet.getInstance().state == 1)
                  {
                     g.setColor(0x000000);
                     g.fillRect(8, y, GameMIDlet.screenWidth - 16, itemHeight + (MenuRenderer.textFont.getHeight() * (lines.length - 1)));
                  } else
                  {
                     g.fillRect(8, y, GameMIDlet.screenWidth - 16, itemHeight + (MenuRenderer.textFont.getHeight() * (lines.length - 1)));
                  }
               }
            }

            // draw each line
            if (MenuRenderer.itemFlags[i] == 2)
            {
               g.setColor(MenuRenderer.palette[6]);
            } else
            {
               g.setColor(MenuRenderer.palette[3]); //options menu text color

               if (GameMIDlet.getInstance().state == 1)
               {
                  g.setColor(0x000000);
               }

               if (i == MenuRenderer.selectedItem)
               {
                  {
                     g.setColor(MenuRenderer.palette[8]);

                     if (GameMIDlet.getInstance().state == 1)
                     {
                        g.setColor(0xFFFFFF);
                     }
                  }
               }
            }

            // anchor for the item text
            int anchor = Graphics.TOP | Graphics.HCENTER;

            if (MenuRenderer.layoutMode == 0)
            {
               anchor = Graphics.TOP | Graphics.LEFT;
            }

            // draw each line of text for the item
            for (int j = 0; j < lines.length; ++j)
            {
               // Only lines lying wholly inside the list range are drawn. A hidden line before the
               // selection turns on the up arrow; any other hidden line turns on the down arrow.
               final int textHeight = MenuRenderer.textFont.getHeight();

               // only draw the items that will fit onscreen
               if ((y >= itemY) && ((y + itemHeight) <= (itemY + areaRange)))
               {
                  // A line matching a menu label is drawn from iconImage, not as text. The clip
                  // opens a 53 by 14 window and the image is shifted up 14 px per label index, so
                  // label 2 is drawn 28 px higher.
                  if (SettingsStore.soundLevel == 1)
                  {
                     int centerlabelID = -1;

                     for (int k = 0; k < MainMenuScreen.menuLabels.length; ++k)
                     {
                        if (lines[j].equals(MainMenuScreen.menuLabels[k]))
                        {
                           centerlabelID = k;
                           break;
                        }
                     }

                     if (centerlabelID != -1)
                     {
                        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                        g.clipRect((GameMIDlet.screenWidth - 53) >> 1, y + linePadding, 53, 14);
                        g.drawImage(MenuRenderer.iconImage, (GameMIDlet.screenWidth - 53) >> 1, (y + linePadding) - (14 * centerlabelID),
                                    Graphics.TOP | Graphics.LEFT);
                     }
                  } else
                  {
                     // make text look like options menu text

                     g.setColor(0xFFFFFF); //outline color
                     // In this branch the text is always drawn in palette[8] over a white outline
                     // made from four 1 px offset copies.
                     g.drawString(lines[j], textX - 1, y + linePadding, anchor);
                     g.drawString(lines[j], textX, (y + linePadding) - 1, anchor);

                     g.drawString(lines[j], textX + 1, y + linePadding, anchor);
                     g.drawString(lines[j], textX, (y + linePadding) + 1, anchor);

                     g.setColor(MenuRenderer.palette[8]);
                     g.drawString(lines[j], textX, y + linePadding, anchor);
                  }
               }
               // no scrolling through text, just arrows, this is a menu not a book
               else if (i < MenuRenderer.selectedItem)
               {
                  beforeSelection = true;
               } else
               {
                  afterSelection = true;
               }

               // advance the y position for the next line
               if (j < (lines.length - 1))
               {
                  y += textHeight;
               }
            }

            // advance to the next item's y position
            y += itemHeight;
         }

         if (beforeSelection && MenuRenderer.drawIcons)
         {
            MenuRenderer.drawArrowUp(g, MenuRenderer.areaX + (MenuRenderer.areaWidth / 2) - 6, MenuRenderer.areaY + 8,
                                     true);
         }

         if (afterSelection && MenuRenderer.drawIcons)
         {
            MenuRenderer.drawArrowDown(g,
                                       MenuRenderer.areaX + (MenuRenderer.areaWidth / 2) - 6,
                                       MenuRenderer.areaY + MenuRenderer.areaHeight - 12, false);
         }
         SettingsStore.musicOn = true;
      }

   }




   /**
    Draws text with a menu title or presentation title.
    @param g graphics context to use for rendering
    */
   private static void drawPlain(Graphics g)
   {
      try
      {
         MenuRenderer.drawHeader(g);
      } catch (final Exception ex)
      {
         System.out.println("without menu title error " + ex.getMessage());
      }

      MenuRenderer.drawBody(g, false, true);
   }




   /**
    Draws a selection frame. */
   private static void drawFrame(Graphics g)
   {
      if (SettingsStore.vibration )
      {
         final int x = MenuRenderer.areaX;
         final int y = MenuRenderer.areaY;
         final int w = MenuRenderer.areaWidth;
         final int h = MenuRenderer.areaHeight;
         final int x1 = x + w;
         final int y1 = y + h;

         g.setClip(x, y, x1, y1);

         // Frame type 0 draws only the text, with no fill or outline.
         if (MenuRenderer.frameFlag != 0)
         {
            g.setColor(MenuRenderer.palette[5]);
            g.fillRect(x, y, w, h);

            // outline frame

            g.setColor(MenuRenderer.palette[9]);
            // top horizontal
            g.drawLine(x, y, x1, y);
            // vertical to the right
            g.drawLine(x1, y, x1, y1);
            // bottom horizontal
            g.drawLine(x, y1, x1, y1);
            // vertical to the left
            g.drawLine(x, y, x, y1);
         }

         // draw the text
         MenuRenderer.drawBody(g, true, true);
      }
   }




   private static void drawTextLines(Graphics g)
   {
      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

      final int x = MenuRenderer.areaX;
      final int x1 = MenuRenderer.areaX + MenuRenderer.areaWidth;
      final int y = MenuRenderer.areaY;
      final int y1 = MenuRenderer.areaY + MenuRenderer.areaHeight;

      final Font font = MenuRenderer.boldMode ? MenuRenderer.titleFont : MenuRenderer.textFont;
      final int textHeight = font.getHeight() + 4;

      int textX = x;

      if (MenuRenderer.textColor == -1)
      {
         g.setColor(MenuRenderer.palette[1]);
      } else
      {
         g.setColor(MenuRenderer.textColor);
      }

      g.setFont(font);

      int textY = MenuRenderer.textY;

      g.setClip(x, y, x1, y1);
      // clipRect intersects the current clip, so drawing is confined to the area rectangle.
      g.clipRect(x, y, MenuRenderer.areaWidth, MenuRenderer.areaHeight);

      for (int i = 0; i < MenuRenderer.pages[MenuRenderer.pageIndex].length; ++i)
      {
         g.drawString(MenuRenderer.pages[MenuRenderer.pageIndex][i], textX, textY, Graphics.TOP | Graphics.LEFT);
         textY += textHeight;
      }

      // frameCounter is static and never cleared, so the text moves 2 px on every third paint,
      // across screens.
      if (((MenuRenderer.frameCounter++) % 3) == 0)
      {
         final int prevDoneY = MenuRenderer.textY;

         // Example: areaY 50, maxScroll 14 and a 16 px line step stop the text at 50 - 224 = -174.
         // That leaves the last lines in view.
         if (MenuRenderer.maxScroll > 0)
         {
            MenuRenderer.textY = MenuRenderer.textY > (-((MenuRenderer.maxScroll * textHeight) - MenuRenderer.areaY)) ? MenuRenderer.textY - 2
                                 : -((MenuRenderer.maxScroll * textHeight) - MenuRenderer.areaY);

         } else
         {
            /* scroll up until the text reaches the top of the area */
            MenuRenderer.textY = MenuRenderer.textY > (MenuRenderer.areaY) ? MenuRenderer.textY - 2
                                 : MenuRenderer.areaY;
         }

         // scrollDone turns true on the first step that could not move the text any further.
         MenuRenderer.scrollDone = prevDoneY == MenuRenderer.textY;
      }
   }




   private static void drawHeader(Graphics g)
   {
      if ((GameMIDlet.getInstance().state == 2)
            || (GameMIDlet.getInstance().state == 1))
      {
         if (SettingsStore.vibration)
         {
            g.setColor(0xffffff); //pause background color
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

            if (GameMIDlet.getInstance().state == 2)
            {
               MenuRenderer.textColor = 0;

               // In state 2 pages must already be set. The image is raised by half the height of
               // its text block. areaY is then moved to the image's lower edge so the body starts
               // below it.
               final int y = ((GameMIDlet.screenHeight - 20) >> 1) - ((MenuRenderer.textFont.getHeight() * MenuRenderer.pages[MenuRenderer.pageIndex].length) >> 1);

               g.drawImage(MenuRenderer.headerImage, GameMIDlet.screenWidth >> 1, y, Graphics.VCENTER | Graphics.HCENTER);
               MenuRenderer.areaY = y + (MenuRenderer.headerImage.getHeight() >> 1);
            }
         }
      } else
      {
         {
            int y = MenuRenderer.titleFont.getHeight();
            int x = y;
            int imgSpace = 0;

            // draw an optional icon
            if (MenuRenderer.headerImage != null)
            {
               if (MenuRenderer.headerIsImage)
               {
                  g.drawImage(MenuRenderer.headerImage, (GameMIDlet.screenWidth / 2) - (MenuRenderer.headerImage.getWidth() / 2), 5,
                              Graphics.TOP | Graphics.LEFT);
               } else
               {
                  g.drawImage(MenuRenderer.headerImage, 1, 1, Graphics.TOP | Graphics.LEFT);
               }

               x = 26;
            }

            if (MenuRenderer.headerLines != null)
            {
               // draw the title of the menu/form
               g.setColor(MenuRenderer.palette[0]);
               g.setFont(MenuRenderer.titleFont);

               if (MenuRenderer.headerLines.length > 1)
               {
                  // The clock starts on the first header draw, not when the screen is shown.
                  // showList sets it back to 0.
                  if (MenuRenderer.startTime == 0L)
                  {
                     MenuRenderer.startTime = System.currentTimeMillis();
                  }

                  // each line is shown for 1500 ms, the last 500 ms of which scroll to the next line
                  final int time = 1500;

                  // get the elapsed time since the menu/form has begun
                  int t = (int) (System.currentTimeMillis() - MenuRenderer.startTime);

                  // time within one cycle over all lines plus a 500 ms pause
                  t = t % ((time * MenuRenderer.headerLines.length) + 500);

                  // current line
                  int ty = t / time;
                  // time within the current line, negative until its scrolling starts
                  t %= time;

                  // Example with 3 title lines: the cycle is 3*1500+500 = 5000 ms. Line k is
                  // static for 1000 ms and then scrolls for 500 ms. From 4500 to 5000 ms ty is
                  // past the end, so it becomes -1 and nothing is drawn.
                  if (ty < MenuRenderer.headerLines.length)
                  {
                     t -= 1000;
                  } else
                  {
                     ty = -1;
                  }

                  final int headerY = imgSpace;
                  final int headerX = x;
                  final int headerMaxWidth = GameMIDlet.screenWidth - 27;
                  final int headerMaxHeight = 30;

                  // save clip
                  final int originalClipX = g.getClipX();
                  // The scrolling window narrows the clip to a 30 px high strip, so the caller's
                  // clip is saved and then restored below.
                  final int originalClipY = g.getClipY();
                  final int originalClipWidth = g.getClipWidth();
                  final int originalClipHeight = g.getClipHeight();

                  // setClip() for the scrolling text area
                  g.setClip(headerX, headerY, headerMaxWidth, headerMaxHeight);

                  String line = null;
                  String nextLine = null;

                  if (ty >= 0)
                  {
                     line = MenuRenderer.headerLines[ty];
                  }

                  if (t < 0)
                  {
                     if (line != null)
                     {
                        // not scrolling yet
                        g.drawString(line, headerX, headerY + y, Graphics.TOP | Graphics.LEFT);
                     }
                  }

                  else
                  {
                     if ((ty + 1) < MenuRenderer.headerLines.length)
                     {
                        nextLine = MenuRenderer.headerLines[ty + 1];
                     }

                     // t runs from 0 to 499, so the offset runs from 0 to 29 of the 30 px window.
                     // At t = 250 both lines sit 15 px up. The last line scrolls out with no
                     // successor.
                     final int offset = (headerMaxHeight * t) / 500;

                     if (line != null)
                     {
                        g.drawString(line, headerX, headerY + y - offset, Graphics.TOP | Graphics.LEFT);
                     }

                     if (nextLine != null)
                     {
                        g.drawString(nextLine, headerX, headerY + y + headerMaxHeight - offset, Graphics.TOP | Graphics.LEFT);
                     }

                     // Setting vibration keeps drawWithMenu and drawFrame drawing on the next
                     // frames while the title moves. paint clears it after every frame.
                     SettingsStore.musicOn = true;
                     SettingsStore.vibration = true;
                  }

                  // restore clip
                  g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
               } else
               {
                  // draw the title normally
                  g.drawString(MenuRenderer.headerLines[0], GameMIDlet.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
               }
            }

         }

         if (!SettingsStore.vibration)
         {
         }
      }
   }




   /**
    Draws the body of the screen. This is a helper function used
    by other rendering implementations.
    @param g graphics context to use for rendering
    @param drawArrowDown indicates whether a down arrow will be rendered
    on the last page
    @param large selects the text font if true, the title font otherwise
    */
   public static void drawBody(Graphics g, boolean drawArrowDown, boolean large)
   {
      final Font font = large ? MenuRenderer.textFont : MenuRenderer.titleFont;

      // compute bounding box of the text area
      final int x = MenuRenderer.areaX;
      final int x1 = MenuRenderer.areaX + MenuRenderer.areaWidth;
      final int y = MenuRenderer.areaY;
      final int y1 = MenuRenderer.areaY + MenuRenderer.areaHeight;

      // text line height and origins for centered and left-aligned text
      final int textHeight = font.getHeight() + 4;
      // Centered lines use the middle of the area; left-aligned lines are inset by 1/16 of the
      // width. The first line also starts 1/16 of the height down.
      int textX = MenuRenderer.areaX + (MenuRenderer.areaWidth >> 1);
      final int textLeft = x + (MenuRenderer.areaWidth >> 4);
      int textY = y + (MenuRenderer.areaHeight >> 4);

      if (MenuRenderer.textColor == -1)
      {
         g.setColor(MenuRenderer.palette[1]);
      } else
      {
         g.setColor(MenuRenderer.textColor);
      }

      g.setFont(font);

      g.setClip(x, y, x1, y1); //region for info

      for (int i = 0; i < MenuRenderer.pages[MenuRenderer.pageIndex].length; ++i)
      {
         if (MenuRenderer.layoutMode == 1)
         {
            g.drawString(MenuRenderer.pages[MenuRenderer.pageIndex][i], textX, textY, Graphics.TOP | Graphics.HCENTER);
         } else
         {
            g.drawString(MenuRenderer.pages[MenuRenderer.pageIndex][i], textLeft, textY, Graphics.TOP | Graphics.LEFT);
         }
         textY += textHeight;
      }

      // draw up arrow
      if (MenuRenderer.scrollable)
      {
         if (MenuRenderer.pageIndex > 0)
         {
            int ix = textX - 6;
            int iy = y - 12;

            if (MenuRenderer.mode == 2)
            {
               iy += 5;
            }

            drawArrowUp(g, ix, iy, false);
         }
      }

      // draw down arrow
      if (MenuRenderer.atLastPage)
      {
         // On the last page a down arrow is drawn only when the caller asks for it, using the
         // submenu band. Otherwise a down arrow shows whenever more pages follow.
         if (drawArrowDown)
         {
            int ix = textX - 6;
            int iy = y1;

            if (MenuRenderer.mode == 2)
            {
               iy += 2;
            }

            drawArrowDown(g, ix, iy, true);
         }
      } else if (MenuRenderer.scrollable)
      {
         int ix = textX - 6;
         int iy = y1;

         if (MenuRenderer.mode == 2)
         {
            iy += 2;
         }

         drawArrowDown(g, ix, iy, false);
      }

      // reset the clip to the full screen
      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
   }




   /** Draw up arrow.*/
   public static void drawArrowUp(Graphics g, int x, int y, boolean submenu)
   {
      // The clip stays narrowed to the arrow square unless submenu is true.
      g.setClip(x, y, 12, 12);
      g.drawImage(MenuRenderer.arrowImage, x, y, Graphics.TOP | Graphics.LEFT);

      if (submenu)
      {
         g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      }
   }




   public static void drawArrowDown(Graphics g, int x, int y, boolean submenu)
   {
      if (submenu)
      {
         int ix = x - 24;
         g.setClip(x, y, 12, 12);
         g.drawImage(MenuRenderer.arrowImage, ix, y, Graphics.TOP | Graphics.LEFT);
      } else
      {
         g.setClip(x, y, 12, 12);
         // arrowImage is drawn left of its 12 px clip, so only one 12 px column band shows. Image
         // columns 12 to 23 show here, 24 to 35 in the submenu case, and 0 to 11 for the up arrow.
         g.drawImage(MenuRenderer.arrowImage, x - 12, y, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
   }




   public static String[] splitLines(String text, int maxWidth, final Font font)
   {
      // Only the first page is returned, so anything after a page marker in text is not part of
      // the result.
      final String[][] wrapped_text = wrapText(text, -1, maxWidth, font);
      return wrapped_text[0];
   }




   /**
    Breaks the text into pages of lines. Each element of the array returned
    is a page holding one text line in each element.
    @param text text to wrap
    @param maxNbLines maximum number of lines per page, or a value below 1 for no limit
    @param maxWidth width needed for text wrapping - usually screen width
    @param textFont font used to measure the text
    @return pages of text lines
    */
   public static String[][] wrapText(final String text, final int maxNbLines, final int maxWidth, final Font textFont)
   {
      final int textLength = text.length();
      int w = 0;
      int previous = 0;          // index of start of string
      int i = 0;
      String line = null;
      final Vector lines = new Vector();
      Vector page = null;
      int nbLines = 0;
      int begw = 0;              // width of the pending partial line
      int nextLINE = 0;
      int nextPAGE = 0;
      // The markers are the two-character sequences backslash-n and backslash-p inside the text,
      // not control characters. A line marker ends a line; a page marker ends both the line and
      // the page.
      final String NEWLINE = "\\n";
      final String NEWPAGE = "\\p";

      do            // for each line separated by newline feed
      {
         boolean breakLine = false;
         //flag showing if we have to insert the line in the page vector
         boolean addLine = false;
         int imax = -1;  // index of the last blank that fits
         boolean isSplitCaused = false; //used to know if the line was split on newline feed or not
         boolean cannotFitLine = false;

         if (page == null)
         {
            if (maxNbLines > 0)
            {
               page = new Vector(maxNbLines);
            } else
            {
               page = new Vector();
            }

            nbLines = 0;
         }

         //Get the first newline character, but only if the last search isn't passed it.
         if (nextLINE <= previous)
         {
            // The next marker positions are searched again only once the read position has moved
            // past them. When a line is cut at a blank first, the marker found earlier stays
            // pending for a later pass.
            nextLINE = text.indexOf(NEWLINE, previous);

            if (nextLINE == -1)
            {
               nextLINE = textLength;
            }
         }

         //Get the first newpage character, but only if the last search isn't passed it.
         if (nextPAGE <= previous)
         {
            nextPAGE = text.indexOf(NEWPAGE, previous);

            if (nextPAGE == -1)
            {
               nextPAGE = textLength;
            }
         }

         // search for an explicit NEWLINE or NEWPAGE in the text
         int beg, end, cont;

         // Whichever marker comes first bounds this segment. When neither is found, both equal
         // textLength and the segment runs to the end of the text, with nothing marked to be added
         // yet.
         if (nextPAGE < nextLINE)
         {
            beg = previous;
            end = nextPAGE ;
            cont = nextPAGE + NEWPAGE.length();
            breakLine = true;
            addLine = true;
         } else if (nextLINE < nextPAGE)
         {
            beg = previous;
            end = nextLINE ;
            cont = nextLINE + NEWLINE.length();
            addLine = true;
         } else
         {
            beg = previous;
            end = textLength ;
            cont = textLength ;
         }

         // search for blanks
         i = text.indexOf(' ', beg);      // no NEWLINE before

         if (i == -1) // no space
         {
            i = textLength;
         }

         // The first candidate break is the first blank, or the segment end if that comes sooner.
         // The loop below moves blank by blank while the width from previous stays under maxWidth.
         i = Math.min(i, end);

         // can add word
         w = begw + textFont.substringWidth(text, previous, i - previous);

         // Loop to space locations until you know which is last one that fits
         while (w < maxWidth && i != -1)
         {
            // Possible last one that fits
            imax = i;

            // if this is the last we can do, don't go looking for more
            if (imax == end)
            {
               break;
            }

            // Find the next one; might be too far (NOTE also stops at NEWLINE)
            i = text.indexOf(' ', i + 1);

            if (i > end || i == -1)
            {
               i = end;
            }

            // Update the width up to the new place
            w = begw + textFont.substringWidth(text, previous, i - previous);
         }

         // user can type in a word longer than maxWidth value
         if (imax == -1) //the first word can not be drawn
         {
            cannotFitLine = true;
         } else
         {
            // The line was cut at a blank before the segment end. Skip that blank and drop
            // breakLine, so a page marker further on takes effect only when its own segment is
            // reached. Example: for "ab cd" followed by a line marker, where only "ab" fits, this
            // emits "ab" and resumes at "cd".
            if (imax < end)
            {
               cont = imax + 1; //avoid the blank when displaying the next text
               end = imax;
               breakLine = false;
               addLine = true;
            }
         }

         // add the text piece
         w = begw + textFont.substringWidth(text, previous, end - previous);
         line = text.substring(previous, end);

         // line longer than what's left: take as many characters as fit
         if (cannotFitLine)
         {
            // Even the first word is wider than maxWidth. Take characters one at a time while the
            // prefix stays narrower than maxWidth, then back off the one that overflowed and
            // resume there.
            cont = previous;

            while (true)
            {
               cont++;
               final String part = text.substring(previous, cont);

               if (textFont.stringWidth(part) < maxWidth)
               {
                  line = part;

                  if (cont < textLength)
                  {
                     continue;
                  }
               } else
               {
                  cont--;
               }

               addLine = true;
               break;
            }
         }

         begw = w;

         // A segment without an end marker is left pending in line and returns here. It is flushed
         // after the loop, because previous has already reached textLength.
         if (addLine)
         {

            page.addElement(line);
            line = null;
            nbLines++;

            begw = 0;

            // With maxNbLines of 1 or more, a page is closed once it holds that many lines. Below
            // 1, only a page marker closes a page.
            if (maxNbLines > 0 && nbLines >= maxNbLines)
            {
               breakLine = true;
            }
         }

         if (breakLine)
         {
            lines.addElement(page);
            page = null;
         }

         if (isSplitCaused)
         {
            cont++;
         }

         // should be start of next line
         previous = cont;
         // while strings to go
      } while (previous < textLength);

      // Flushes the pending line. A text that ends in a marker leaves no empty trailing line or
      // page. Empty text with a positive maxWidth gives one page holding one empty line, so
      // pages[0] always exists.
      if (page != null)
      {
         if (line != null)
         {
            page.addElement(line);
            line = null;
         }

         lines.addElement(page);
         page = null;
      }

      String[][] listOfLines = new String[lines.size()][];

      for (i = 0; i < lines.size(); i++)
      {
         page = ((Vector) lines.elementAt(i));
         final int l = page.size();
         listOfLines[i] = new String[l];

         for (int j = 0; j < l; j++)
         {
            listOfLines[i][j] = (String) page.elementAt(j);
         }

         page = null;
      }

      return listOfLines;
   }




   /**
    @param delta distance to be scrolled, the sign denoting the scrolling direction.
    */
   public static void scrollWindow(int delta)
   {
      try
      {
         // hold the window at the left edge while the delay runs down
         if ((Math.abs(MenuRenderer.areaX) <= Math.abs(delta)) && (scrollDelay != 0))
         {
            // Example: with delta 4 and a delay of 500, the window is held at 0 for 125 calls,
            // then moves by delta on each call.
            MenuRenderer.areaX = 0;
            scrollDelay -= delta;
            if (scrollDelay < 0)
            {
               scrollDelay = delta;
            }
         } else
         {
            MenuRenderer.areaX += delta;
         }
      } catch (final Exception e)
      {
         System.out.println("viweUtility move windows error  " + e.getMessage());
      }

   }
}
