/*
 * Game screen logic that draws per-actor effects relative to a camera and turns raw key events
 * into game actions. keyPressed stores one mapped key and clears keyReady. processKey later
 * dispatches that key by currentMenuType, then re-arms keyReady, so at most one press waits at a
 * time. Conversations read contactTable rows keyed by storyStep. closeMessage picks the menu that
 * follows a message from nextMenuType and the scene or event state. Most game state (items,
 * storyStep, questStates, gameMode, player, npcs) is static and shared by all of these methods.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteKing extends BaseScreen implements CommandHandler {
  private static int screenWidth = 0;
  private static int screenHeight = 0;
  private Image burstImage;
  private Image iconSheet;
  private Image markerImage;
  public static Command exitCommand = null;
  /**
   * Set to 2 by commandAction when the exit command fires; no other value is written here.
   */
  private int commandState;
  /**
   * Selects the branch processKey runs: 1 ignores keys, 2 is field play, 3 the tabbed menu, 4 and
   * 5 message and fight prompts, 6 and 7 the shops, 9 scrolling text, 11 the end prompt.
   */
  private static byte currentMenuType = 0;
  /**
   * Menu type that closeMessage returns to once a message is dismissed.
   */
  private static byte nextMenuType = 0;
  private boolean fightPending;
  /**
   * Field keys in menu 2 are accepted only while this is zero or below; setInputLock sets it.
   */
  public static int inputLockTimer = 0;
  /**
   * In menu 2, casting needs at least 8000 and resets it to 0; in menu 9, scrolling works only
   * when it equals 1.
   */
  private int charge;
  private int switchTimer;
  public static int tick = 0;
  private int messageId;
  private String[] messageArgs;
  private int slotCount;
  private int stepCounter;
  public static int npcCount = 0;
  private byte[] flagTable;
  public static int gameMode = 0;
  public static int sceneId = 0;
  public int gold;
  private static final int REPEAT_CYCLE = 60;
  private boolean needsRedraw;
  /**
   * Current and target positions of two slot icons; switchMagic swaps the current pairs, and
   * easeToTargets or stepTowardTargets moves them toward the targets.
   */
  private int secondX;
  private int secondY;
  private int firstX;
  private int firstY;
  private int secondTargetX;
  private int secondTargetY;
  private int firstTargetX;
  private int firstTargetY;
  private boolean switching;
  /**
   * switchMagic changes the slot only while this is below 3000.
   */
  private int elapsed;
  private int scrollTop;
  private int visibleRows;
  private int totalRows;
  /**
   * Fight prompt stage: the first confirm moves 0 to 1, and stage 4 leaves the fight.
   */
  private int fightStage;
  private int tabCount;
  private int lineCount;
  private String[][] detailPages;
  private int cursor;
  private boolean cursorMoved;
  private boolean detailOpen;
  private int detailPage;
  private boolean hasMorePages;
  private int tab;
  private boolean sceneActive;
  private int auxCounter;
  /**
   * Index into magicItemSlots, which holds the items indices (3 to 6) whose counts show which
   * magic is owned.
   */
  private static int magicSlot = 0;
  private static byte[] magicItemSlots = {3, 4, 5, 6};
  /**
   * Tab 4 entries, unlocked when menu 3 opens at storyStep 6 and 12.
   */
  public static boolean[] unlocked = {false, false};
  public static String[] magicNames = {"\u7cbe\u7075\u65cb\u98ce", "\u70bc\u9b54\u706b\u72f1", "\u5730\u7cbe\u5b88\u62a4",
          "\u5723\u5149\u7834", "\u72f1\u95ea\u77ac\u6740", "\u65cb\u70c8\u66b4\u708e"};
  /**
   * Index into magicNames, assigned only when the selected slot's item is owned.
   */
  public static int castMagic = -1;
  public static boolean hasQuestItem = false;
  private boolean questDone;
  public static int progressValue = 0;
  /**
   * Indices used here: 0 upgrade level (max 4, next costs level times 100), 1 quest flag, 2
   * potions (max 5), 3 to 6 magic.
   */
  public static int[] items = null;
  private static int flagsPerSlot = 7;
  public static boolean keyDown = false;
  public static boolean keyHandled = false;
  private boolean keyPending;
  private int pressedKey;
  private int releasedKey;
  private boolean keyReady;
  private boolean releasePending;
  private int keysHeld;
  public static Actor player = null;
  private boolean restartRequested;
  private boolean scenePending;
  public static Actor[] npcs = null;
  /**
   * Row in contactTable and npcs for the pending conversation, or -1 for none; startTalk resets it
   * to -1.
   */
  private int talkTarget;
  public static int dialogType = -1;
  public static int dialogExtra = -1;
  /**
   * Per-NPC rows: entry count, then (story step, message, marked) triples sorted by step, then a
   * first and an end step.
   */
  public static byte[][] contactTable = (byte[][]) null;
  private static int npcX = 0;
  private static int npcY = 0;
  private static int markedNpc = 0;
  private int pendingMessage;
  private static byte blockSizeMultiplier = 16;
  public static int tileSize = 16;
  public static int mapColumns = 0;
  public static int mapRows = 0;
  private static final byte[] STEP_IDS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
  /**
   * When messageId equals element 1, startTalk leaves pendingMessage unchanged.
   */
  private byte[] specialMessages;
  public static final byte ITEMS_COUNT = 6;
  public static byte[] entryStates = null;
  public static int levelIndex = 0;
  public static byte[] levelData = null;
  public static int storyStep = 0;
  public static byte[] questStates = null;
  /**
   * An element of -1 marks an entry that tab 2 cannot open.
   */
  private static short[] gameProgress = null;
  private static final int MENU_PADDING = 9;
  private static final int COLONKA = 3;
  public static int eventStep = 0;
  /**
   * Free camera position in gameMode 2, moved 10 pixels per key.
   */
  private static int viewX = 0;
  private static int viewY = 0;
  public static int eventTimer = 0;
  static boolean exitRequested = false;

  // Expanding glow with rotating rays, then the animation frame chosen by the actor's effect time.
  private void drawBurst(Actor actor, int cameraX, int cameraY, Graphics graphics) {
    // Other draws shrink the clip to one sprite, so the full screen is restored before the glow
    // and rays.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    int effectTime = actor.effectTime;
    // The image holds four frames side by side; each is a quarter of its width.
    int frameWidth = burstImage.getWidth() / 4;
    int height = burstImage.getHeight();
    int centerX = actor.x - cameraX;
    int centerY = actor.getTop() + (actor.height >> 1) - cameraY + actor.offsetY;
    if (effectTime < 100) {
      int growth = frameWidth / 6;
      // Grows over the first 100 time units; for a 48-pixel frame it starts at 64 and reaches 71
      // at time 99.
      int diameter = (frameWidth << 2) / 3 + effectTime * growth / 100;
      // Gray fades from 255 to 192 at time 99; the same value goes into red, green and blue.
      int shade = 255 - (effectTime << 6) / 100;
      graphics.setColor(shade | (shade << 16 | shade << 8));
      graphics.fillArc(centerX - (diameter >> 1), centerY - (diameter >> 1), diameter, diameter, 0, 360);
      int rayLength = (diameter << 2) / 3;
      int shift = 0;
      for (int ray = 1; ray <= 4; ray++) {
        // The >> 15 below treats cos and sin as fixed point with 15 fraction bits; with shift 0
        // each ray turns at ray times the tick rate, so the four rays rotate at different speeds.
        int angle = ray * 256 + tick * (ray << shift);
        graphics.drawLine(centerX, centerY, centerX + (cos(angle) * rayLength >> 15), centerY + (sin(angle) * rayLength >> 15));
      }
    }
    int left = centerX - (frameWidth >> 1);
    int top = centerY - (height >> 1);
    if (isVisible(left, top, frameWidth, height)) {
      clipTo(graphics, left, top, frameWidth, height);
      // Shifts the strip left so the clip shows one frame: time 260 gives 1040 / 500 = 2, the
      // third frame.
      int imageX = left - effectTime * 4 / 500 * frameWidth;
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawImage(burstImage, imageX, top, 20);
    }
  }

  // Small wobbling sprite floating above the actor's head.
  private void drawSpark(Actor actor, int cameraX, int cameraY, Graphics graphics) {
    int baseX = actor.x - cameraX - 2;
    // Starts 22 pixels above the actor's top, 2 pixels left of its center.
    int baseY = actor.y - cameraY - actor.height - 22;
    // Phase changes every 256 ticks; adding actor.phase keeps actors from wobbling in step.
    int phase = (tick >> 8) + actor.phase;
    int wobbleX = baseX + (cos(phase * 1233) * 4 >> 15);
    int wobbleY = baseY + (sin(phase * 1293) * 4 >> 15);
    // Adds a circle of about 4 by 5 pixels on top of the plus-or-minus 4 pixel wobble.
    int left = wobbleX + (cos(tick >> 3) * 9 >> 15 >> 1);
    int top = wobbleY + (sin(tick >> 3) * 10 >> 15 >> 1);
    if (isVisible(left, top, 9, 24)) {
      clipTo(graphics, left, top, 9, 24);
      // The spark uses two 9-pixel cells at x 110 and 119 in the sheet, alternating with the phase
      // parity.
      left -= 110;
      if ((phase & 1) == 0) {
        left -= 9;
      }
      graphics.drawImage(iconSheet, left, top, 20);
    }
  }

  private void drawStatusIcon(Actor actor, int cameraX, int cameraY, Graphics graphics) {
    // Drawn only for team 1 actors with a running status timer in gameMode 1.
    if (actor.statusTime > 0 && actor.team == 1 && gameMode == 1) {
      int footX = actor.x - cameraX;
      int footY = actor.y - cameraY;
      int unusedX = 0;
      int unusedY = 0;
      int unusedFrame = 0;
      int iconWidth;
      int iconHeight;
      int sourceX;
      // Small actors use 22 by 24 cells at x 0 or 25; large ones use 27 by 27 cells at 50 or 78.
      // The second cell is used once statusTime drops below 100.
      if (actor.small) {
        iconWidth = 22;
        iconHeight = 24;
        sourceX = 0;
        if (actor.statusTime < 100) {
          iconWidth = 22;
          sourceX = 25;
        }
      } else {
        iconWidth = 27;
        iconHeight = 27;
        sourceX = 50;
        if (actor.statusTime < 100) {
          iconWidth = 27;
          sourceX = 78;
        }
      }
      // Bottom edge sits at the actor's feet, centered horizontally.
      int top = footY - iconHeight;
      int left = footX - (iconWidth >> 1);
      if (isVisible(left, top, iconWidth, iconHeight)) {
        clipTo(graphics, left, top, iconWidth, iconHeight);
        if (actor.facingRight) {
          graphics.drawImage(iconSheet, left - sourceX, top, 20);
        } else {
          // Uses the cell at the mirrored offset from the sheet's right edge: a 200-pixel sheet
          // with sourceX 50 and width 27 draws the cell starting at 123.
          drawMirrored(iconSheet, sourceX, iconWidth, left, top, graphics);
        }
      }
    }
  }

  private void drawMarker(Actor actor, int cameraX, int cameraY, Graphics graphics) {
    int width = markerImage.getWidth();
    int height = markerImage.getHeight();
    // Centered on the actor's x and y, not on its top.
    int left = actor.x - (width >> 1) - cameraX;
    int top = actor.y - (height >> 1) - cameraY;
    if (isVisible(left, top, width, height)) {
      clipTo(graphics, left, top, width, height);
      graphics.drawImage(markerImage, left, top, 20);
    }
  }

  // Cycles to the next owned magic and swaps the two slot positions.
  private void switchMagic() {
    // Starts the swap animation even when elapsed has passed 3000 and the slot stays unchanged.
    switchTimer = 300;
    switching = true;
    if (elapsed < 3000) {
      // Advances at most once per slot and stops at the first owned one; slot 0 with item 4 empty
      // and item 5 owned ends at 2. With nothing owned, four steps return to the start slot.
      int remaining = magicItemSlots.length;
      do {
        magicSlot = (magicSlot + 1) % magicItemSlots.length;
      } while (--remaining > 0 && items[magicItemSlots[magicSlot]] == 0);
      // Exchanges the two icon positions so the ease toward the targets animates the swap.
      int swapX = this.secondX;
      int swapY = this.secondY;
      this.secondX = firstX;
      this.secondY = firstY;
      firstX = swapX;
      firstY = swapY;
    }
  }

  // Halves the distance to the targets; true once all are within one pixel.
  private boolean easeToTargets() {
    if (Math.abs(firstX - firstTargetX) < 2 && Math.abs(firstY - firstTargetY) < 2 && Math.abs(secondX - secondTargetX) < 2 && Math.abs(secondY - secondTargetY) < 2) {
      return true;
    }
    // Averaging moves 0 toward 40 through 20, 30, 35, 37, 38, 39; 39 then counts as arrived.
    firstX += firstTargetX;
    firstX >>= 1;
    firstY += firstTargetY;
    firstY >>= 1;
    secondX += secondTargetX;
    secondX >>= 1;
    secondY += secondTargetY;
    secondY >>= 1;
    return false;
  }

  private boolean stepTowardTargets(int step) {
    // Returns false only when both Y values equal their targets exactly; X is never moved.
    if (firstY == firstTargetY && secondY == secondTargetY) {
      return false;
    }
    // Moves by a fixed step while far away, then halves the rest: from 10 toward 0 with step 4 it
    // goes 6, 2, 1, 0.
    if (Math.abs(firstY - firstTargetY) > step) {
      firstY += firstY < firstTargetY ? step : -step;
    } else {
      firstY += firstTargetY;
      firstY >>= 1;
    }
    if (Math.abs(secondY - secondTargetY) > step) {
      secondY += secondY < secondTargetY ? step : -step;
    } else {
      secondY += secondTargetY;
      secondY >>= 1;
    }
    return true;
  }

  private void closeMessage() {
    if (gameMode == 2) {
      // Scene 37 at event step 6 and scene 41 at step 8 end the scene: story advances and play
      // returns to gameMode 1.
      if (sceneId == 37 && eventStep == 6 || sceneId == 41 && eventStep == 8) {
        if (sceneId == 37) {
          storyStep++;
          gameMode = 1;
          eventStep = 0;
          scenePending = false;
          sceneActive = false;
        } else {
          questStates[41]++;
          storyStep++;
          gameMode = 1;
          stepCounter = 0;
          eventStep = 0;
          scenePending = false;
          sceneActive = false;
        }
      } else {
        if (sceneId == 41 && eventStep == 2) {
          // Reaching step 2 of scene 41 starts the event timer.
          eventTimer = 1799;
        }
        currentMenuType = nextMenuType;
      }
    } else if (nextMenuType == 6) {
      // Shop types reopen the shop prompt instead of returning directly.
      messageId = Messages.POTION_SHOP;
      messageArgs = null;
      setMenuType((byte) 6);
    } else if (nextMenuType == 7) {
      // At upgrade level 4 there is nothing to sell, so play returns to the field menu.
      if (items[0] == 4) {
        currentMenuType = 2;
      } else {
        // Price shown as text, for example level 2 gives 200.
        int price = items[0] * 100;
        String[] args = {new StringBuffer().append("").append(price).toString()};
        messageId = Messages.UPGRADE_OFFER;
        messageArgs = args;
        setMenuType((byte) 7);
      }
    } else {
      // Quest state thresholds promote the player once per rank, then refresh NPCs and state to
      // match.
      if (questStates[3] == 5 && player.rank == 0) {
        if (0 == 0) {
          player.promote(0);
        }
        refreshNpcs();
        refreshState();
      }
      if (questStates[10] == 14 && player.rank == 1) {
        if (0 == 0) {
          player.promote(1);
        }
        refreshNpcs();
        refreshState();
      }
      currentMenuType = nextMenuType;
    }
  }

  public void keyPressed(int keyCode, int gameAction) {
    // Set for every press, even one that is then ignored.
    keyDown = true;
    keyHandled = false;
    int key = mapKey(keyCode, gameAction);
    // Accepted only outside menu 1, after the previous key was processed, and for keys that map to
    // something.
    if (currentMenuType != 1 && keyReady && key != -1) {
      // Releases of ignored presses also decrement the count, so it can drop below zero.
      if (keysHeld < 0) {
        keysHeld = 0;
      }
      keysHeld++;
      keyReady = false;
      pressedKey = key;
      keyPending = true;
      // Clears held input so the player acts on this key alone.
      player.clearInput();
    }
  }

  public void processKey() {
    int key = this.pressedKey;
    if (currentMenuType == 11) {
      // Keys 2 and 4 confirm. At story step 27 progress resets and text menu 9 opens; at any other
      // step the game asks to exit.
      if (key == 2 || key == 4) {
        if (storyStep == 27) {
          for (int index = 0; index < 2; index++) {
            unlocked[index] = false;
          }
          restartRequested = true;
          storyStep = 0;
          stepCounter = 0;
          gameMode = 0;
          sceneId = 0;
          eventStep = 0;
          progressValue = 0;
          setMenuType((byte) 9);
        } else {
          exitRequested = true;
        }
      }
      // Returns early, so the player's input is not cleared in this menu.
      keyPending = false;
      keyReady = true;
      return;
    }
    if (player != null) {
      player.clearInput();
    }
    if (currentMenuType != 1) {
      // Key 8 switches magic in every menu outside 1 and 11 unless a conversation is pending.
      if (key == 8 && talkTarget == -1) {
        switchMagic();
      } else if (currentMenuType == 9) {
        // scrollTop counts lines scrolled, and downward scrolling stops once the scroller reports
        // the end.
        if (this.charge == 1) {
          if (key == 0 && scrollTop > 0) {
            TextScroller.scroll(-1);
            needsRedraw = true;
            scrollTop--;
          } else if (!TextScroller.atEnd() && (key == 2 || key == 4)) {
            TextScroller.scroll(1);
            needsRedraw = true;
            scrollTop++;
          }
        }
      } else if (currentMenuType == 2) {
        if (gameMode == 2) {
          // Free camera scrolling over the map
          if (key == 0) {
            viewY = viewY > 0 ? viewY - 10 : viewY;
          }
          if (key == 3) {
            viewX = viewX > 0 ? viewX - 10 : viewX;
          }
          if (key == 1) {
            // Grows by 10 until it reaches the map width; with 20 columns of 16 pixels it clamps
            // at 320.
            viewX = viewX < mapColumns * tileSize ? viewX + 10 : mapColumns * tileSize;
          }
          if (key == 2) {
            viewY = viewY < mapRows * tileSize ? viewY + 10 : mapRows * tileSize;
          }
        } else if (storyStep < 26 && inputLockTimer <= 0) {
          if (key == 5) {
            if (gameMode == 0 && currentMenuType != 4) {
              // Key 5 reopens the last conversation message, only in gameMode 0.
              messageId = pendingMessage;
              setMenuType((byte) 4);
            }
          } else if (key == 7) {
            if (storyStep >= 6) {
              unlocked[0] = true;
            }
            if (storyStep >= 12) {
              unlocked[1] = true;
            }
            setMenuType((byte) 3);
          } else if (player.canAct()) {
            if (key < 9) {
              player.handleKey(key);
            }
            // Key 11 drinks a potion only when one is owned and HP is not full, healing to full.
            if (key == 11 && items[2] != 0 && player.maxHp != player.hp) {
              player.heal(player.maxHp - player.hp);
              items[2]--;
            }
            if (key == 4) {
              // Casting needs an expired cooldown, at least 8000 charge and gameMode 1. Charge is
              // reset to 0 even when the slot's magic is not owned.
              if (player.cooldown <= 0 && this.charge >= 8000 && gameMode == 1) {
                if (magicSlot == 0 && items[3] != 0) {
                  castMagic = 0;
                } else if (magicSlot == 1 && items[4] != 0) {
                  castMagic = 1;
                } else if (magicSlot == 2 && items[5] != 0) {
                  castMagic = 2;
                } else if (magicSlot == 3 && items[6] != 0) {
                  castMagic = 3;
                }
                try {
                  if (castMagic >= 0 && castMagic < magicNames.length) {
                    initMagic(magicNames[castMagic]);
                  }
                } catch (Exception ex) {
                  System.out.println(new StringBuffer().append("initMagic error:").append(ex)
                          .toString());
                }
                this.charge = 0;
              }
              // The same key also starts a pending conversation.
              checkTalk();
            }
          }
        }
      } else if (currentMenuType == 6) {
        if (key == 0 && scrollTop > 0) {
          TextScroller.scroll(-1);
          needsRedraw = true;
          scrollTop--;
        } else if (key != 2 && key != 4) {
          if (key == 6) {
            messageArgs = null;
            // A potion costs 80 gold, with at most 5 held.
            if (gold >= 80 && items[2] < 5) {
              gold -= 80;
              items[2]++;
              messageId = Messages.POTION_BOUGHT;
              setMenuType((byte) 4);
            } else {
              messageId = Messages.POTION_REFUSED;
              setMenuType((byte) 4);
              // Only a refusal sets the next menu to the field, so closing it leaves the shop.
              nextMenuType = 2;
            }
          }
        } else if (TextScroller.atEnd()) {
          nextMenuType = 2;
          closeMessage();
        } else {
          TextScroller.scroll(1);
          scrollTop++;
          needsRedraw = true;
        }
      } else if (currentMenuType == 7) {
        if (key == 0 && scrollTop > 0) {
          TextScroller.scroll(-1);
          needsRedraw = true;
          scrollTop--;
        } else if (key != 2 && key != 4) {
          if (key == 6) {
            // Cost is the current level times 100: level 3 costs 300 and becomes 4.
            int price = items[0] * 100;
            messageArgs = null;
            if (gold < price) {
              messageId = Messages.NOT_ENOUGH_GOLD;
              setMenuType((byte) 4);
              nextMenuType = 2;
            } else {
              gold -= price;
              items[0]++;
              messageId = Messages.UPGRADE_DONE;
              setMenuType((byte) 4);
            }
          }
        } else if (TextScroller.atEnd()) {
          nextMenuType = 2;
          closeMessage();
        } else {
          TextScroller.scroll(1);
          scrollTop++;
          needsRedraw = true;
        }
      } else if (currentMenuType != 4 && currentMenuType != 5) {
        if (currentMenuType == 3) {
          if (key == 4) {
            // Key 4 toggles the detail view only for entries isSelectable accepts; tab 0 never
            // opens one.
            if (isSelectable(tab)) {
              detailOpen = !detailOpen;
            }
          } else if (key == 6) {
            // Keys 6 and 9 cycle tabs with wraparound and reset scrolling, cursor and detail
            // state.
            tab--;
            if (tab < 0) {
              tab = tabCount - 1;
            }
            scrollTop = 0;
            this.cursor = 0;
            detailOpen = false;
            cursorMoved = true;
          } else if (key == 9) {
            tab++;
            if (tab > tabCount - 1) {
              tab = 0;
            }
            scrollTop = 0;
            this.cursor = 0;
            detailOpen = false;
            cursorMoved = true;
          } else if (key == 7) {
            // Key 7 leaves the menu, and closeMessage then picks the next menu.
            leaveMenu();
            closeMessage();
          } else if (key == 0) {
            if (tab == 0) {
              if (scrollTop > 0) {
                scrollTop--;
              }
            } else if (detailOpen) {
              detailPage--;
              detailPage = Math.max(0, detailPage);
              if (detailPages != null) {
                // hasMorePages is false only on the last detail page.
                hasMorePages = detailPage != detailPages.length - 1;
              }
            } else {
              int previousCursor = this.cursor;
              this.cursor--;
              // Moving above scrollTop scrolls the window up, or at the top keeps the cursor at 0.
              if (this.cursor < scrollTop) {
                if (scrollTop > 0) {
                  scrollTop--;
                } else {
                  this.cursor = 0;
                }
              }
              cursorMoved = previousCursor != this.cursor;
            }
            needsRedraw = true;
          } else if (key == 2) {
            if (tab == 0) {
              if (visibleRows < lineCount - 2) {
                scrollTop++;
              }
            } else if (detailOpen) {
              detailPage++;
              if (detailPages != null) {
                detailPage = Math.min(detailPages.length - 1, detailPage);
                hasMorePages = detailPage != detailPages.length - 1;
              }
            } else {
              int previousCursor = this.cursor;
              this.cursor++;
              // Reaching visibleRows scrolls down while more rows exist; otherwise the cursor
              // stays on the last visible row.
              if (this.cursor >= visibleRows) {
                if (visibleRows < totalRows) {
                  scrollTop++;
                } else {
                  this.cursor = visibleRows - 1;
                }
              }
              cursorMoved = previousCursor != this.cursor;
            }
            needsRedraw = true;
          }
        }
      } else {
        try {
          // Confirm is key 5 in menu 4, or key 2 or 4 once the text reaches its end.
          if (key == 5 && currentMenuType == 4 || TextScroller.atEnd() && (key == 2 || key == 4)) {
            if (currentMenuType == 4) {
              // In gameMode 2 the message closes only at the end with key 2 or 4, and key 5 does
              // nothing.
              if (gameMode == 2) {
                if (TextScroller.atEnd() && (key == 2 || key == 4)) {
                  closeMessage();
                } else if (key == 0) {
                  TextScroller.scroll(-1);
                  needsRedraw = true;
                } else if (key == 2 || key == 4) {
                  TextScroller.scroll(1);
                  needsRedraw = true;
                }
              } else {
                // Dismissing a message turns a held quest item into a completed quest.
                if (hasQuestItem) {
                  hasQuestItem = false;
                  questDone = true;
                }
                closeMessage();
              }
            } else {
              try {
                // The first confirm only moves to stage 1; later confirms collect one reward each.
                // With no rewards left at stage 1 the fight finishes, and stage 4 leaves the
                // fight.
                if (fightStage == 0) {
                  fightStage = 1;
                } else if (hasReward()) {
                  collectReward();
                }
                if (!hasReward() && fightStage == 1) {
                  finishFight();
                } else if (fightStage == 4) {
                  fightPending = false;
                  leaveFight();
                } else {
                  setMenuType((byte) 5);
                }
              } catch (Exception ex) {
                System.out.println(new StringBuffer().append("fight over keyAction error  ").append(ex)
                        .toString());
              }
            }
          } else if (key == 0 && scrollTop > 0) {
            TextScroller.scroll(-1);
            needsRedraw = true;
            scrollTop--;
          } else if (key == 2 || key == 4) {
            TextScroller.scroll(1);
            needsRedraw = true;
            scrollTop++;
          }
        } catch (Exception ex) {
          System.out.println(new StringBuffer().append("prompt keyAction error  ").append(ex).toString());
        }
      }
    }
    // Re-arms input so keyPressed accepts the next key.
    keyPending = false;
    keyReady = true;
  }

  // Whether the entry under the cursor on the given tab can be opened.
  private boolean isSelectable(int tab) {
    // Clamps the cursor into the chosen tab's list and writes it back: cursor 9 on tab 3 becomes
    // 3.
    boolean selectable = false;
    switch (tab) {
      case 1:
        cursor = Math.max(cursor, 0);
        cursor = Math.min(cursor, items.length - 1);
        selectable = items[cursor] != 0;
        break;
      case 2:
        cursor = Math.max(cursor, 0);
        cursor = Math.min(cursor, gameProgress.length - 1);
        selectable = gameProgress[cursor] != -1;
        break;
      case 3:
        cursor = Math.max(cursor, 0);
        cursor = Math.min(cursor, magicItemSlots.length - 1);
        selectable = items[magicItemSlots[cursor]] != 0;
        break;
      case 4:
        cursor = Math.max(cursor, 0);
        cursor = Math.min(cursor, unlocked.length - 1);
        selectable = unlocked[cursor];
        break;
      default:
        break;
    }
    return selectable;
  }

  private void checkTalk() {
    // A conversation starts only after the cooldown ends and when a target is pending.
    if (player.cooldown <= 0 && talkTarget != -1) {
      startTalk();
    }
  }

  private void setInputLock(int timer) {
    SpriteKing.inputLockTimer = timer;
    player.clearInput();
  }

  // Each contact table row: entry count, then entries of (story step, message, marked), then the step range.
  private void startTalk() {
    dialogType = -1;
    dialogExtra = -1;
    int reply = -1;
    byte entryCount = contactTable[talkTarget][0];
    int offset = 1;
    int entry = 0;
    // Keeps the message of the last entry whose step is at or below storyStep. Entries (0,10,0),
    // (5,20,1), (9,30,0) give 20 at step 7, and at step 5 the marked entry stops the walk.
    while (entry < entryCount && storyStep >= contactTable[talkTarget][offset + 0]) {
      // Masking reads messages 128 to 255 as unsigned.
      reply = contactTable[talkTarget][offset + 1] & 0xff;
      if (storyStep != contactTable[talkTarget][offset + 0] || contactTable[talkTarget][offset + 2] != 1) {
        offset += 3;
        entry++;
        continue;
      }
      if (messageId != specialMessages[1]) {
        pendingMessage = reply;
      }
      setDialogActive(true);
      break;
    }
    messageArgs = null;
    // With no matching entry, the NPC role picks the exchange: 2 potion shop, 1 upgrade, 3 quest
    // item handover, 4 a fixed message.
    if (reply == -1) {
      if (npcs[talkTarget].role == 2) {
        dialogType = 5;
        messageId = Messages.POTION_SHOP;
        setMenuType((byte) 6);
      } else if (npcs[talkTarget].role == 1) {
        dialogType = 4;
        if (items[0] == 4) {
          messageId = Messages.UPGRADE_MAXED;
          setMenuType((byte) 4);
        } else {
          int price = items[0] * 100;
          String[] args = {new StringBuffer().append("").append(price).toString()};
          messageId = Messages.UPGRADE_OFFER;
          messageArgs = args;
          setMenuType((byte) 7);
        }
      } else if (npcs[talkTarget].role == 3) {
        dialogType = 6;
        if (hasQuestItem) {
          messageId = 101;
          items[1] = 1;
          applyEvent(154);
          refreshState();
        } else {
          messageId = Messages.QUEST_PENDING;
        }
        setMenuType((byte) 4);
      } else if (npcs[talkTarget].role == 4) {
        dialogType = 7;
        messageId = 75;
        setMenuType((byte) 4);
      }
    } else {
      // Scripted replies take the NPC role as the dialog type.
      dialogType = npcs[talkTarget].role;
      messageId = reply;
      setMenuType((byte) 4);
    }
    // Cleared so the next key 4 does not restart the conversation.
    talkTarget = -1;
  }

  // Finds the NPC that has a marked entry for the current story step.
  private static void findMarkedNpc() {
    // Values of -100 keep the marker off screen when no NPC is marked.
    markedNpc = -1;
    npcX = -100;
    npcY = -100;
    for (int npc = 0; npc < npcCount; npc++) {
      byte entryCount = contactTable[npc][0];
      // The step range follows the triples: with 2 entries it sits at indices 7 and 8, and
      // storyStep must fall in [first, end).
      byte firstStep = contactTable[npc][1 + entryCount * 3 + 0];
      byte lastStep = contactTable[npc][1 + entryCount * 3 + 1];
      if (storyStep >= firstStep && storyStep < lastStep) {
        int offset = 1;
        for (int entry = 0; entry < entryCount; entry++) {
          if (storyStep == contactTable[npc][offset + 0] && contactTable[npc][offset + 2] == 1) {
            markedNpc = npc;
            npcX = npcs[npc].x;
            // The marker is placed 17 pixels above the NPC's top; only the first matching NPC is
            // used.
            npcY = npcs[npc].getTop() - 17;
            return;
          }
          offset += 3;
        }
      }
    }
  }

  public void keyRepeated(int keyCode, int gameAction) {}

  public void keyReleased(int keyCode, int gameAction) {
    releasedKey = mapKey(keyCode, gameAction);
    if (releasedKey != -1) {
      // Only mapped keys count, matching the mapping done in keyPressed.
      keysHeld--;
    }
    releasePending = true;
  }

  public void processRelease() {
    try {
      // A release is handled only when no press awaits processKey; otherwise it stays pending.
      if (keyReady) {
        if (player != null) {
          player.clearInput();
        }
        releasePending = false;
      }
    } catch (Exception ex) {
      System.out.println(new StringBuffer().append("releaseKeyAction() error  ").append(ex).toString());
    }
  }

  public void commandAction(Command command) {
    if (command == exitCommand) {
      commandState = 2;
    }
  }

  private void drawMirrored(Image image, int sourceX, int width, int x, int y, Graphics graphics) {
    graphics.drawImage(image, x - (image.getWidth() - sourceX - width), y, 20);
  }

  private void clipTo(Graphics graphics, int x, int y, int width, int height) {
    if (y < 0) {
      // Trims the part above the screen: y -5 with height 20 becomes y 0 with height 15.
      height += y;
      y = 0;
    }
    // Trims the part below the screen: y 310 with height 20 on a 320 screen becomes height 10.
    // Width is not trimmed.
    if (y + height >= screenHeight) {
      height = screenHeight - y;
    }
    graphics.setClip(x, y, width, height);
  }

  private boolean isVisible(int x, int y, int width, int height) {
    // True when the rectangle overlaps the screen by at least one pixel.
    return x + width > 0 && x < screenWidth && y + height > 0 && y < screenHeight;
  }

  private void initSlots(int slotCount) {
    this.slotCount = slotCount;
    // Tables are allocated only on the first call; later calls only update slotCount.
    if (flagTable == null) {
      // For example, 10 slots give 10 * 8 * 7 = 560 flag bytes.
      int flagLength = slotCount * 8 * flagsPerSlot;
      flagTable = new byte[flagLength];
      for (int index = 0; index < flagLength; index++) {
        flagTable[index] = 0;
      }
      int entryLength = slotCount * 6;
      entryStates = new byte[entryLength];
      for (int index = 0; index < entryLength; index++) {
        // Every entry state starts at 1, six per slot.
        entryStates[index] = 1;
      }
      questStates = new byte[slotCount];
      for (int index = 0; index < slotCount; index++) {
        questStates[index] = 0;
      }
    }
  }
}
