/*
 * Runs the per-frame game loop for a tile-based map game and draws parts of its menu. tick()
 * advances timers, the day script, the hero, NPCs, monsters, friends and bullets, then turns
 * whatever the hero triggered into a new screen mode through setMode. Most state sits in static
 * fields (hero, enemies, allies, mapData, flagBuffer, dayProgress), so the order inside tick
 * matters: timers first, then actor updates, then sorting, then the hero's triggers in a fixed
 * priority. runDaySequence steps through the dayScript table one sub-state per call, and
 * collectSortedObjects gathers the visible actors into one array. The rest sets up and switches
 * the GUI and draws a tabbed panel, wrapped text and blinking frame corners.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold menu, battle and input state for this screen, while the public statics can
 * be reached from other classes without an instance.
 */
public class SpriteKing extends GameMIDlet implements GameListener {

    private static int screenWidth2 = 0;
    private static int screenHeight2 = 0;
    public static Image menuImage = null;
    public static Command exitCommand = null;
    private int pendingCount;
    /**
     * Filled by collectSortedObjects, which clears slots 0 to 16, so the array must hold at least
     * 17 entries.
     */
    private static Actor[] playerSprites = null;
    /**
     * Holds the number of entries collectSortedObjects placed in playerSprites, not a state code.
     */
    private static int lastSeenState = 0;
    /**
     * tick sets this to 8 when a pending action arrives in mode 0, and runDaySequence sets it to
     * 2; switchGUI skips the hero reset when it is 1 or 11.
     */
    private static byte screenState = 0;

    private boolean fightBusy;
    private int cooldownRate;
    public static int battleTimer = 0;
    public static int escapeCount = 0;
    public static int chargeTime = 0;
    private int comboCount;
    private int keyCode;
    private String[] keyLabels;
    private int escapeMode;
    public static int npcCount = 0;
    /**
     * Selects the branch of tick: 2 runs the scripted timers and boss tracking, 1 runs friends,
     * bullets, combo and alarm, and 0 turns a pending hero action into screenState 8.
     */
    public static int debugMode = 0;
    /**
     * Used as a row index: itemFlags[stage * 6 + node] and achievementCounters[stage] both depend
     * on it.
     */
    public static int stage = 0;
    public int gold;
    public int comboRate;
    private static int lastTouchY = 0;
    private boolean initialized2;
    private int panelWidth;
    private int panelHeight;
    private int battleStep;
    private int panelY;
    private boolean dirty;
    /**
     * drawPanel reads slots 3, 7 and 9, so those must be loaded before the panel is drawn.
     */
    private static Image[] badgeImages = new Image[10];
    private int frameCounter2;
    private int drawIndex;
    private int hearts;
    private int heartSpacing;
    private int animTick;
    private String[][] subMenuItems;
    /**
     * A value of -1 makes loadText return without touching subMenuItems.
     */
    private int selectedIndex;
    private boolean blinkOn;
    /**
     * Selects the panel page (0 to 5), the tab position and the icon frame in drawPanel.
     */
    private int equipSlot;
    private int escapeX;
    private int escapeY;

    public static int enemyCount = 0;          // Number of monsters
    public static int autoFight = 0;
    private int auxCounter;

    public static boolean[] sessionFlags = {false, false};
    public static String[] skillNames = {"\u7cbe\u7075\u65cb\u98ce", "\u70bc\u9b54\u706b\u72f1", "\u5730\u7cbe\u5b88\u62a4",
            "\u5723\u5149\u7834", "\u72f1\u95ea\u77ac\u6740", "\u65cb\u70c8\u66b4\u708e"};
    public static int messageTimer = 0;
    public static boolean alarmActive = false;
    public static int alarmTimer = 0;
    public static int deadlineTick = 0;
    private boolean active;
    public static int effectTimer = 0;
    private int quakeAmount;
    public static int[] achievementCounts = null;
    /**
     * Day script, four bytes per row:
     *   [0] day threshold that starts the row
     *   [1] stage     stage to switch to
     *   [2] heroLocX  tile X of hero spawn
     *   [3] heroLocY  tile Y of hero spawn
     * Row dayIndex is read in runDaySequence().
     */
    private static final byte[] dayScript = {
            4, 2, 18, 25,
            10, 2, 18, 25,
            14, 2, 18, 25,
            17, 2, 18, 25,
            20, 2, 18, 25,
            25, 41, 10, 14,
            127, 41, 10, 14
    };
    /** Scene text id shown for each day row. */
    private static short[] dayScene = {31, 103, 178, 179, 180, 180};
    /**
     * Only step 4 of runDaySequence increments this. The final row's threshold is 127, the largest
     * byte value, so that row starts only once dayProgress reaches 127.
     */
    private static int dayIndex = 0;           // Current row index in dayScript table
    /**
     * Steps 0 to 4 of runDaySequence; while it is non-zero, tick skips the NPC proximity check.
     */
    private int daySubState;
    /**
     * tick sets it before calling runDaySequence, and step 3 needs it to move the escape point.
     */
    private boolean dayPassed;
    private boolean lastCommandShown;
    private boolean acceptingInput;
    private boolean releasePending;
    private int pressCount;

    /**
     * When null, tick stops right after the day script, so no timers, actors or triggers run.
     */
    public static Actor hero = null;    // Player character
    public static Actor currentBoss = null;
    private boolean finished;
    private boolean confirmed;
    private boolean battleEnded;
    /**
     * Indexed 0 to npcCount - 1 and paired row for row with npcRanges; tick advances them and may
     * pick one as currentBoss.
     */
    public static Actor[] enemies = null;
    private int activeNpcIndex;
    public static int actionCode = -1;
    public static int badgeIndex2 = -1;
    /**
     * Row k: byte 0 selects a triple starting at 1 + type * 3, whose first two bytes are the first
     * day and the exclusive end day on which NPC k is present.
     */
    public static byte[][] npcRanges = (byte[][]) null;
    private int dialogIndex;
    /**
     * Indexed 0 to enemyCount - 1; the comments in tick call these the monsters.
     */
    public static Actor[] allies = null;
    private static byte defaultTile = 16;
    public static int tileSize = 16;       // Tile width/height in pixels
    private static Image spareImage = null;
    public static byte[] mapData = null;  // Current map data
    private static final byte[] orderTable = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    /**
     * Triples of trigger value, dialog id and kind, read by checkDialogTriggers; eventData[1] is
     * the first entry's dialog id and is used for comparison in two places.
     */
    private byte[] eventData;
    /**
     * When true, tick calls checkDialogTriggers once the cooldown has elapsed and the mode is not
     * 2; that method clears it.
     */
    private static boolean eventPending = false;
    /**
     * tick lowers it by cooldownRate every frame, and it can go below zero; scanEvents and dialog
     * checks run only while it is at most zero.
     */
    public static int dialogCooldown = 0;
    public static final byte ITEM_STRIDE = 6;
    /**
     * Rows of six bytes per node: byte 2 picks the pickup kind, and bytes 3 and 4 choose whether
     * and how commitEvent2 runs.
     */
    public static byte[] flagBuffer = null;
    /**
     * Rows of six per stage; tick writes 127 at stage * 6 + nodeIndex once a node's pickup is
     * done.
     */
    public static byte[] itemFlags = null;
    /**
     * Value -1 means nothing is queued; tick consumes any other value once, as a screen id.
     */
    public static int pendingMap = -1;
    public static int dayProgress = 0;
    public static byte[] achievementCounters = null;
    /**
     * Inventory item id per slot, where -1 marks a free slot; iconLevels holds the stack count for
     * the same slot.
     */
    private static short[] cooldownTable = null;
    private static byte[] iconLevels = null;
    /**
     * The friendIndex values of hero index into this array.
     */
    public static Actor[] bossAreaSprites = new Actor[SpriteKing.bossAreaSize];
    private int extraOffset;
    public static int bulletCount = 0;
    /**
     * In mode 1, each tick moves every entry by -2 * dt; for example dt 50 lowers it by 100.
     */
    public static int[] bulletY = null;      // Bullet offsets per slot
    private static final int MAX_COUNT = 15;
    public static int eventCounter = 0;
    public static boolean bossDefeated = false;
    /**
     * Together with bossY, holds the position of currentBoss in mode 2, or of the hero otherwise.
     */
    private static int attackBonus = 0;
    private static int bossY = 0;
    private static int lastIndex = 0;
    public static int endTime = 0;
    public static int lifeTimer = 0;
    public static int guardTimer = 0;
    public static int bonusTimer = 0;
    public static int poisonTimer = 0;
    static int shieldTimer = 0;
    static int bossScore = 0;

    /**
     * Per-frame game update: scripted mode-2 timers, the day-progression
     * script, hero, NPC, friend and monster updates, and the reaction to
     * whatever the hero triggered this frame.
     *
     * @param dt time elapsed since the previous call
     */
    private void tick(int dt) {
        // Scripted timers, mode 2 only.
        if (debugMode == 2) {
            // Chained timers: when endTime runs out, achievement counter 37 goes up and a 1000
            // lifeTimer starts, whose own expiry adds one event. For example, endTime 100 with dt
            // 50 expires on the second frame.
            if (endTime > 0) {
                endTime -= dt;
                if (endTime <= 0) {
                    achievementCounters[37]++;
                    lifeTimer = 1000;
                }
            }
            if (lifeTimer > 0) {
                lifeTimer -= dt;
                if (lifeTimer <= 0) {
                    eventCounter++;
                }
            }
            // Expiry adds one event and also starts the 1799 bonusTimer, which only counts down.
            if (guardTimer > 0) {
                guardTimer -= dt;
                if (guardTimer <= 0) {
                    eventCounter++;
                    bonusTimer = 1799;
                }
            }
            if (bonusTimer > 0) {
                bonusTimer -= dt;
            }
            // On stage 41 this expiry also advances the day, which can start the day script on
            // this same frame.
            if (poisonTimer > 0) {
                poisonTimer -= dt;
                if (poisonTimer <= 0) {
                    eventCounter++;
                    if (stage == 41) {
                        dayProgress++;
                    }
                }
            }
            if (shieldTimer > 0) {
                shieldTimer -= dt;
                if (shieldTimer <= 0) {
                    eventCounter++;
                }
            }
            if (currentBoss != null) {
                attackBonus = currentBoss.posX;
                bossY = currentBoss.posY;
            }
            // Once 17 events have been counted, the counter restarts and the stage is entered
            // again, with fightBusy cleared before enterStage runs.
            if (eventCounter >= 0x11) {
                eventCounter = 0;
                fightBusy = false;
                enterStage();
            }
            // Consumed once: the flag is cleared before switching to mode 2, so the switch happens
            // a single time.
            if (bossDefeated) {
                bossDefeated = false;
                setMode((byte) 2);
            }
            if (dialogCooldown <= 0) {  // only run event check when cooldown elapsed
                try {
                    scanEvents();
                } catch (Exception _ex) {
                    System.out.println(new StringBuffer().append("promptAnimateDlg() error:").append(_ex).toString());
                }
            }
            try {
                // Picks the boss by day and event count: before day 1, NPCs with phaseFlag 1 while
                // eventCounter is 6 to 10 and phaseFlag 0 from 11; later, phaseFlag 0 before any
                // event and 11 after. The loop does not break, so the last match wins, and every
                // NPC is advanced.
                for (int k = 0; k < npcCount; k++) {
                    if (dayProgress < 1) {
                        if (eventCounter >= 6 && eventCounter <= 10 && enemies[k].phaseFlag == 1) {
                            currentBoss = enemies[k];
                        } else if (eventCounter >= 11 && enemies[k].phaseFlag == 0) {
                            currentBoss = enemies[k];
                        }
                    } else if (eventCounter < 1 && enemies[k].phaseFlag == 0) {
                        currentBoss = enemies[k];
                    } else if (eventCounter >= 1 && enemies[k].phaseFlag == 11) {
                        currentBoss = enemies[k];
                    }
                    enemies[k].advance(dt, mapData);
                }
            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("game NPC engine error  ").append(_ex.getMessage()).toString());
            }
        } else if (hero != null) {
            attackBonus = hero.posX;
            bossY = hero.posY;
        }
        // This runs in every mode, so the cooldown also elapses outside mode 2.
        dialogCooldown -= cooldownRate;

        // Day-advance scripted sequence
        if (dayProgress >= dayScript[dayIndex * 4]) {
            // The threshold stays met until step 4 increments dayIndex, so runDaySequence runs on
            // several consecutive frames, one sub-state each.
            dayPassed = true;
            try {
                runDaySequence();
            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("processDayPass error:").append(_ex).toString());
            }
        }
        if (hero == null) {
            return;
        }

        // Timer decrements
        escapeCount -= dt;
        // Shifting by one halves the rate; dt 33 subtracts 16.
        effectTimer -= dt >> 1;   // half rate
        deadlineTick -= dt;
        messageTimer -= dt;
        // Alternates the sign every frame, so a shake offset swings back and forth.
        quakeAmount *= -1;            // flip sign each tick

        showMapNameTip();
        checkSpecialTile();
        triggerAction();
        updateCameraTarget();

        // On expiry onMonsterKilled runs once and the timer is parked at -1, so it cannot fire
        // again; a new 2000 ms battle arms only while it is exactly 0.
        if (battleTimer > 0) {
            battleTimer -= dt;
            if (battleTimer <= 0) {
                onMonsterKilled();
                battleTimer = -1;
            }
        }

        if (chargeTime > 0) {
            chargeTime -= dt;
            if (chargeTime <= 0) {
                // A node pickup finishes 1000 ms after it started; bytes 3 and 4 of the node row
                // decide whether commitEvent2 runs and with which argument. Marking the node 127
                // in itemFlags and on hero stops it from being picked up again.
                if (flagBuffer[hero.nodeIndex * 6 + 3] == 1) {
                    if (flagBuffer[hero.nodeIndex * 6 + 4] == 1) {
                        commitEvent2(false);
                    } else {
                        commitEvent2(true);
                    }
                }
                setMode((byte) 4);
                itemFlags[stage * 6 + hero.nodeIndex] = 127;
                hero.nodeIndex = 127;
            }
        }

        // Expiry advances the day; reaching day 27 shows text 176 in mode 11.
        if (bossScore > 0) {
            bossScore -= dt;
            if (bossScore <= 0) {
                dayProgress++;
                if (dayProgress == 27) {
                    keyCode = 176;
                    keyLabels = null;
                    setMode((byte) 11);
                }
            }
        }
        if (pendingMap != -1) {
            keyCode = pendingMap;
            keyLabels = null;
            pendingMap = -1;
            setMode((byte) 4);
        }

        // Reset update flags
        for (int idx = 0; idx < enemyCount; idx++) {
            // Clears the updated flags of monsters and NPCs before this frame's advance calls.
            allies[idx].updated = false;
        }
        for (int idx = 0; idx < npcCount; idx++) {
            enemies[idx].updated = false;
        }

        // Hero update
        if (hero != null) {
            try {
                hero.advance(dt, mapData);
            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("hero engine erro ").append(_ex.getMessage()).toString());
            }
            // Friend positions are looked up only once the hero reaches its target.
            if (hero.isAtTarget()) {
                try {
                    locateFriends();
                } catch (Exception _ex) {
                    System.out.println("get friend pos error ");
                }
            }
        }
        if (messageTimer > 0) {
            setSpeedLevel(messageTimer);
        }

        // Monster update
        try {
            for (int k = 0; k < enemyCount; k++) {
                allies[k].advance(dt, mapData);
            }
        } catch (Exception _ex) {
            System.out.println(new StringBuffer().append("game monsters engine error  ").append(_ex.getMessage()).toString());
        }

        // Mode 1 only: friends, bullets and timers
        if (debugMode == 1) {
            if (active) {
                updateSpawns(dt);
            }
            try {
                // Slots holding -1 have no friend; each live friend's flag is cleared right before
                // its own advance.
                for (int k = 0; k < hero.friendCount; k++) {
                    if (hero.friendIndex[k] != -1) {
                        bossAreaSprites[hero.friendIndex[k]].updated = false;
                        bossAreaSprites[hero.friendIndex[k]].advance(dt, mapData);
                    }
                }
            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("friend engine error:").append(_ex).toString());
            }
            try {
                SpriteSystem.update(dt);
                for (int k = 0; k < bulletCount; k++) {
                    bulletY[k] -= 2 * dt;
                }
            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("Bullet.engine error:").append(_ex).toString());
            }
            // Grows by comboRate * dt / 7 with integer division; comboRate 7 and dt 50 add 50.
            // With autoFight off it is reset to 0 each frame.
            comboCount += comboRate * dt / 7;
            if (autoFight == 0) {
                comboCount = 0;
            }
            // The alarm clears itself when its timer runs out, but only while it is active.
            if (alarmTimer > 0 && alarmActive) {
                alarmTimer -= dt;
                if (alarmTimer <= 0) {
                    alarmActive = false;
                    alarmTimer = 0;
                }
            }
        }

        try {
            // Sorting runs after every actor has moved, so the order reflects this frame's
            // positions.
            sortGameObjects();
        } catch (Exception _ex) {
            System.out.println(new StringBuffer().append("sortGameObject error:").append(_ex).toString());
        }
        // Only one hero trigger is handled per frame, in this priority: stage change, exit, next
        // screen, item node, then pending action or NPC search.
        if (hero.stageChanged) {
            stage = hero.nextStage;
            escapeMode = 1;
            battleEnded = true;
            setMode((byte) 2);
            hero.stageChanged = false;
        } else if (hero.exitFlag) {
            keyCode = ResourceLoader.exitMessageId;
            keyLabels = null;
            setMode((byte) 4);
            hero.exitFlag = false;
        } else if (hero.nextScreen != -1) {
            keyCode = hero.nextScreen;
            // On stage 0, a screen id other than the first event's dialog id is remembered as
            // dialogIndex.
            if (stage == 0 && keyCode != eventData[1]) {
                dialogIndex = keyCode;
            }
            keyLabels = null;
            setMode((byte) 4);
            hero.nextScreen = -1;
        } else if (hero.nodeIndex != 127 && chargeTime <= 0) {
            actionCode = -1;
            badgeIndex2 = -1;
            byte flag = flagBuffer[hero.nodeIndex * 6 + 2];

            keyLabels = null;
            int itemIndex = -1;
            int givePoints = 0;

        	// Each kind picks a message id and an achievement mark; kind 2 counts charges that are
        	// spent later through startWalk, 9 gives 10 gold, and 10 to 12 add items 154, 176 and
        	// 198. Other kinds leave keyCode at its previous value.
        	switch(flag){
        	case 0:
        		keyCode=76;
        		achievementCounts[0]=1;
        		break;
        	case 1:
        		keyCode=85;
        		achievementCounts[1]=1;
        		break;
        	case 2:
        		keyCode=77;
        		achievementCounts[2]++;
        			break;
        	case 3:
        		keyCode=78;
        		achievementCounts[3]=1;
        		break;
        	case 4:
        		achievementCounts[4]=1;
        		keyCode=79;
        		break;
        	case 5:
        		achievementCounts[5]=1;
        		keyCode=80;
        		break;
        	case 6:
        		achievementCounts[6]=1;
        		keyCode=81;
        		break;
        	case 9:
    			givePoints = 10;
    			break;
        	case 10:
        		keyCode=82;
        		itemIndex=154;
        			break;
        	case 11:
        		keyCode=83;
        		itemIndex=176;
        			break;
        	case 12:
        		keyCode=84;
        		itemIndex=198;
        			break;
        	default:
        		break;
        	}
        	// Add the item to the first free slot, or stack it onto its existing slot
        	if (itemIndex != -1) {
				// Scans for the first free slot or a slot already holding the item. Example: an
				// empty table gets 154 in slot 0 at level 1, and a second 154 stacks to level 2.
				// If a free slot comes before the existing one, indexOfKey jumps to that slot and
				// stacks there; a full table with no match drops the item.
				for (int j = 0; j < cooldownTable.length; j++) {
					if (cooldownTable[j] == (short) -1) {
						int k = -1;
						if (indexOfKey(itemIndex) != -1 ) {
							j = indexOfKey(itemIndex);
							k = 0;
						}
						cooldownTable[j] = (short) itemIndex;
						if (k == -1) {
							iconLevels[j] = 1;
							break;
						}
						iconLevels[j]++;
						break;
					} else if (cooldownTable[j] == (short) itemIndex) {
						iconLevels[j]++;
						break;
					}
				}
			}
			// The amount is passed as a one-element label array, used with the reward message id.
			if (givePoints > 0) {
				String[] temp = new String[1];
				temp[0] = (new StringBuffer()).append("").append(givePoints).toString();
				keyCode = ResourceLoader.rewardMessageId;
				keyLabels = temp;
				gold += givePoints;
			}

			// Starts the 1000 ms pickup delay that the chargeTime block above finishes.
			chargeTime=1000;
            setSpeedLevel(1000);
        } else {
            if (hero.pendingAction != -1) {
                if (debugMode == 0) {
                    screenState = 8;
                } else if (!hero.isBusy()) {
                    if (!finished) {
                        // Each stored charge buys one walk over half of frameCount and restarts
                        // waitTimer.
                        if (achievementCounts[2] != 0) {
                            hero.startWalk(hero.frameCount >> 1);
                            achievementCounts[2]--;
                            hero.waitTimer = 0;
                        } else {
                            // The test is for equality, so flag 74 is set only on a frame where
                            // waitTimer is exactly 2000.
                            if (hero.waitTimer == 2000) {
	                             loader.setFlag(74,1);
                           }
                            if (hero.waitTimer <= 0) {
                                triggerEscape();
                            }
                        }
                    }
                } else if (autoFight == 0 && battleTimer == 0) {
                    active = false;
                    alarmTimer = 0;
                    alarmActive = false;
                    deadlineTick = 0;
                    battleTimer = 2000;
                    setSpeedLevel(2000);

                    loader.setFlag(71,1);
                }
            } else {
                int npcFound;
                if (eventPending && dialogCooldown <= 0 && debugMode != 2) {
                    this.checkDialogTriggers();
                }
                npcFound = 0; // check NPC interaction
                if (daySubState == 0) {
                    for (int k = 0; k < npcCount; k++) {
                        // Both axes must be within 1.5 tiles; with tileSize 16 the limit is
                        // 1048576 + 524288 = 1572864. The first NPC in range whose day window
                        // holds the current day is taken.
                        if (Math.abs(hero.centerX - enemies[k].centerX) <= (tileSize << 16) + (tileSize << 15) && Math.abs(hero.centerY - enemies[k].centerY) <= (tileSize << 16) + (tileSize << 15)) {
                            byte dialogType = npcRanges[k][0];
                            byte startDay  = npcRanges[k][1 + dialogType * 3];
                            byte endDay  = npcRanges[k][1 + dialogType * 3 + 1];
                            if (dayProgress >= startDay && dayProgress < endDay) {
                                activeNpcIndex = k;
                                npcFound = 1;
                                break;
                            }
                        }
                    }
                }

                // -1 means no NPC is within reach on this frame.
                if (npcFound == 0) {
                    activeNpcIndex = -1; // no NPC nearby
                }

            }
            try {
                // Out-of-map checks are skipped in mode 2; any exception is only logged.
                if (debugMode != 2) {
                    checkEscape();
                }
            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("heroOutOfMap():").append(_ex).toString());
            }
        }
    }

    /**
     * Day-pass sequence, one step per call. Step {@code 2} shows the day's
     * scene text or calls resetGlyph(176) late in the game; step {@code 3}
     * switches to the day's stage and places the hero; step {@code 4}
     * moves on to the next day row.
     */
    private void runDaySequence() {
        // Case 0 falls through to case 1 to clear the pending action and badge. Over consecutive
        // frames the steps run 0 to 2, scene text, stage switch (3 to 4), then the next row (back
        // to 0).
        switch (daySubState) {
            case 0:
                actionCode = -1;
                badgeIndex2 = -1;
            case 1:
                daySubState = 2;
                screenState = 2;
                break;
            case 2:
                // Before day 23 the row's scene text opens in mode 4; from day 23 glyph 176 is
                // reset instead.
                if (dayProgress < 23) {
                    keyCode = dayScene[dayIndex];
                    keyLabels = null;
                    setMode((byte) 4);
                } else {
                    resetGlyph(176);
                }
                daySubState = 3;
                break;
            case 3:
                stage = dayScript[dayIndex * 4 + 1];
                battleEnded = false;
                setMode((byte) 2);
                // Only rows 0 to 4 move the escape point. For row 0 with tileSize 16: x = 18 * 16
                // + 8 = 296 and y = 25 * 16 + 16 = 416.
                if (dayPassed && dayIndex >= 0 && dayIndex <= 4) {
                    escapeX = dayScript[dayIndex * 4 + 2] * tileSize + 8;
                    escapeY = dayScript[dayIndex * 4 + 3] * tileSize + tileSize;
                }
                // Sets the target and then stops movement, so the hero is placed at the spawn tile
                // instead of walking there.
                hero.lastTick = hero.frameCount;
                hero.setTarget(dayScript[dayIndex * 4 + 2] * tileSize + 8, dayScript[dayIndex * 4 + 3] * tileSize + tileSize);
                hero.moveState = 1;
                hero.stopMoving();
                daySubState = 4;
                break;
            case 4:
                // Moves to the next row, so the threshold check in tick now reads the next day's
                // value.
                dayIndex++;
                MenuRenderer.snapStyleB = 1;
                daySubState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Scans the event list (three bytes per entry) for an entry whose trigger
     * matches the current state. Entries whose third byte is 1 compare against
     * {@code achievementCounters[stage]}; all others compare against
     * {@code dayProgress}. The first match opens its dialog.
     */
    private void checkDialogTriggers() {
        try {
            // Cleared before scanning, so even a failed scan leaves it false until something sets
            // it again.
            eventPending = false;
            // Trailing bytes that do not make a full triple are ignored.
            int eventCount = eventData.length / 3;
            int evtOffset = 0;
            for (int evtIdx = 0; evtIdx < eventCount; evtIdx++) {
                boolean isDayEvent = true;
                if (eventData[evtOffset + 2] == 1) {
                    isDayEvent = false;
                }
                // Because && binds tighter than ||, each kind compares only against its own
                // counter.
                if (isDayEvent && eventData[evtOffset + 0] == dayProgress ||
                        !isDayEvent && eventData[evtOffset + 0] == achievementCounters[stage]) {
                    if (isDayEvent) {
                        commitEvent2(true);
                    } else {
                        commitEvent2(false);
                    }
                    // Masking reads the byte as unsigned, so a stored -80 becomes dialog 176.
                    keyCode = eventData[evtOffset + 1] & 255;
                    if (keyCode != eventData[1]) {
                        dialogIndex = keyCode;
                    }
                    keyLabels = null;
                    setMode((byte) 4);
                    return;
                }
                evtOffset += 3;
            }
        } catch (Exception _ex) {
            System.out.println(new StringBuffer().append("promptDialog()  ").append(_ex).toString());
            return;
        }
    }

    /**
     * Collects the hero's friends, the hero, the NPCs active on the current
     * day and the monsters into {@link #playerSprites};
     * {@link #lastSeenState} receives their count.
     */
    private static void collectSortedObjects() {
        // All 17 slots are cleared so that entries from earlier calls do not linger.
        for (int k = 0; k < 17; k++) {
            playerSprites[k] = null;
        }
        lastSeenState = 0;
        // In mode 2 neither the hero nor the friends are collected.
        if (debugMode != 2) {
            for (int k = 0; k < hero.friendCount; k++) {
                playerSprites[k] = bossAreaSprites[hero.friendIndex[k]];
            }
            // The hero follows its friends, so after this the count is friendCount + 1.
            playerSprites[hero.friendCount] = hero;
            lastSeenState = 1 + hero.friendCount;
        }
        for (int k = 0; k < npcCount; k++) {
            byte rangeIdx = npcRanges[k][0];
            byte minVal = npcRanges[k][1 + rangeIdx * 3 + 0];
            byte maxVal = npcRanges[k][1 + rangeIdx * 3 + 1];
            // Uses the same day window as the NPC proximity check in tick.
            if (dayProgress >= minVal && dayProgress < maxVal) {
                playerSprites[lastSeenState] = enemies[k];
                lastSeenState++;
            }
        }
        // Monsters are appended last, and the total must fit in playerSprites.
        for (int k = 0; k < enemyCount; k++) {
            playerSprites[lastSeenState] = allies[k];
            lastSeenState++;
        }
    }

    protected void resetGameScreen() {
        // Setting 9 at zero mutes: flag 73 is set to -1 and the loader is paused.
        boolean mute = false;
        if (SettingsStore.getSetting(9) == 0) {
            mute = true;
            loader.setFlag(73, -1);
        }
        loader.setPaused(mute);
    }

    /**
     * Band 0 means within one tile on both axes, 1 within two tiles, and 2 farther. With tileSize
     * 16, x = 1200000 is over 1048576 but within 2097152, so the band is 1.
     */
    public static int getRangeBand(int x, int y) {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        if (absX <= tileSize << 16 && absY <= tileSize << 16) {
            return 0;
        }
        if (absX <= tileSize << 17 && absY <= tileSize << 17) {
            return 1;
        }
        return 2;
    }

    public void initGUI() {
        // Input bookkeeping restarts each time the GUI is shown.
        pendingCount = 0;
        acceptingInput = true;
        lastCommandShown = false;
        releasePending = false;
        pressCount = 0;
        canvas.setCommand(exitCommand, menuImage);
        try {
            SettingsStore.setDefault(15, 0);
        } catch (Exception _ex) {
            System.out.println(new StringBuffer().append("Wolfsoul.initGUI()").append(_ex).toString());
        }
        confirmed = true;
        // Setting 16 at zero starts a new game, which opens in mode 11 after the intro reset;
        // otherwise the saved menu snapshot is restored.
        if (SettingsStore.getSetting(16) == 0 ) {
            SettingsStore.setSetting(8, 1);
            loadNewGame();
            fightBusy = false;
            for (int i = 0; i < 2; i++) {
                sessionFlags[i] = false;
            }
            resetIntro();

            setMode((byte) 11);
        } else {
            if (MenuRenderer.hasSnapshot) {
                dirty = true;
                MenuRenderer.showSelector(MenuRenderer.snapX, MenuRenderer.snapY, MenuRenderer.snapW, MenuRenderer.snapH, MenuRenderer.snapStyleA,
                        MenuRenderer.snapStyleB, MenuRenderer.snapColor);
                MenuRenderer.setText(MenuRenderer.snapText);
                // Replays frameCounter2 single-line scrolls so the restored text shows the same
                // position as before.
                for (int i = 0; i < frameCounter2; i++) {
                    MenuRenderer.scroll(1);
                }
            }
            if (screenState == 11) {}
            // The stage is entered again only when no fight is in progress and the screen is not
            // 11.
            if (!fightBusy && screenState != 11) {
                enterStage();
            }
        }

        loader.clearFlags();

        initialized2 = true;
        lastTouchY = -65535;
    }

    protected void drawScreen(Graphics graphics) {
        // When the difficulty setting is not 1, the whole screen is cleared to black before
        // drawing.
        if (SettingsStore.getDifficulty() != 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
    }

    public void switchGUI() {
        // Value 1 goes to screen 1; value 2 first resets the hero, except in mode 2 or screen
        // states 1 and 11. The request is always cleared afterwards, so it acts only once.
        if (pendingCount == 1) {
            canvas.removeCommand(exitCommand);
            gameScreen.goTo(1);
        } else if (pendingCount == 2) {
            if (debugMode != 2 && hero != null  && screenState != 1&& screenState != 11) {
                hero.resetState();
            }
            loader.clearFlags();
            canvas.removeCommand(exitCommand);
            gameScreen.goTo(2);
        }
        pendingCount = 0;

    }

    private void drawPanel(Graphics graphics) {
        // The inner area is inset 12 pixels on every side; a 200 by 150 panel at battleStep 20
        // gives an inner area at x 32 with size 176 by 126.
        int innerX = battleStep + 12;
		int innerY = panelY + 12;
		int innerW = panelWidth - 24;
		int innerH = panelHeight - 24;
        graphics.setClip(innerX, innerY, innerW, innerH);
        if (equipSlot == 0) {
			drawTypeAPanel(innerX, innerY, innerW, innerH, graphics);
		} else if (equipSlot == 1) {
            drawIndex = 7;
            try {
				drawItemGrid(innerX, innerY, innerW, innerH, graphics);

            } catch (Exception _ex) {
                System.out.println("draw equip eror ");
            }

        } else if (equipSlot == 2) {
            drawIndex = 3;
            try {
				drawIconGrid(innerX, innerY, innerW, innerH, graphics);
            } catch (Exception _ex) {
                System.out.println("draw goods error ");
            }

        } else if (equipSlot == 3) {
            drawIndex = 4;
			drawSmallGrid(innerX, innerY, innerW, innerH, graphics);
		} else if (equipSlot == 4) {
            drawIndex = 2;
            try {
				drawLargeGrid(innerX, innerY, innerW, innerH, graphics);

            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("draw friend error:").append(_ex).toString());

            }
		} else if (equipSlot == 5) {

			try {
				drawBoardGrid(innerX + innerW / 10, innerY + innerH / 10, innerW * 4 / 5, innerH * 4 / 5, true, graphics);
			} catch (Exception _ex) {
				System.out.println(new StringBuffer().append("drawMicroMap error:").append(_ex).toString());
			}
		}

        // Side ornaments, sliding with animTick
        int wingW = badgeImages[7].getWidth() / 2;
        int wingH = badgeImages[7].getHeight();
        int drawX = battleStep - wingW / 2 + 5;
        int drawY = panelY - wingH;
        // Gives 0 to 6 pixels of outward slide per 512-tick cycle; animTick 511 gives 511 * 13 =
        // 6643, and 6643 >> 10 = 6.
        int slide = (animTick & 511) * 13 >> 10;
        drawX -= slide;
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.clipRect(drawX, drawY, wingW, wingH);
        graphics.drawImage(badgeImages[7], drawX, drawY, 20);
        // Image 7 holds two halves side by side; the clip shows one half, and shifting the image
        // left by wingW shows the right half on the right side.
        drawX = battleStep + panelWidth - wingW + 5 + slide;
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.clipRect(drawX, drawY, wingW, wingH);
        graphics.drawImage(badgeImages[7], drawX - wingW, drawY, 20);

        // Tab of the selected page and its icon
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        int tabW = 35;
        int tabH = 22;

        // Subtraction binds before the shift, so the whole difference is halved to centre the tab
        // row. With width 240, 6 hearts and spacing 36: (240 - 215) >> 1 = 12, and slot 2 gives
        // 84.
        drawX = (screenWidth2 - ((hearts - 1) * heartSpacing + tabW) >> 1) + equipSlot * heartSpacing;
        drawY = panelY - tabH + 4;
        graphics.clipRect(drawX, drawY, tabW, tabH);
        graphics.drawImage(badgeImages[3], drawX, drawY, 20);
        drawX += 6;
        drawY += 8;
        // Image 9 is a strip of six icons; clipping to one icon width and shifting the image by
        // equipSlot frames shows that page's icon.
        int iconW = badgeImages[9].getWidth() / 6;
        graphics.setClip(drawX, drawY, iconW, badgeImages[9].getHeight());
        graphics.drawImage(badgeImages[9], drawX - equipSlot * iconW, drawY, 20);
    }


    private void loadText(short[] textIds, int index, int width, int height, Font font) {
        // A missing or failing string becomes empty text, so subMenuItems is still rebuilt.
        if (selectedIndex == -1) {
            return;
        }
        String text = null;

        try {
            text = ResourceLoader.getString(textIds[index]);
        } catch (Exception _ex) {
            text = "";
        }

        subMenuItems = MenuRenderer.splitLines(text, width, height, font);
    }

    private void drawFrameCorners(Graphics graphics, int x, int y, int width, int height) {
        // Blinking: shrink the frame by one pixel on alternate 128 ms periods
        if (!this.blinkOn) {
            // (now >> 7) changes every 128 ms, so the frame shrinks by one pixel on each side
            // during alternate periods.
            long now = System.currentTimeMillis();
            if ((now >> 7) % 2L == 0L) {
                ++x;
                ++y;
                width -= 2;
                height -= 2;
            }
        }

        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        // Each corner is an L with 5-pixel arms: a black outer edge with a white edge one pixel
        // inside it.
        int arm = 5;
        int cornerX = x - 1;
        int cornerY = y - 1;
        graphics.setColor(0);
        graphics.fillRect(cornerX + 1, cornerY, arm, 1);
        graphics.fillRect(cornerX, cornerY + 1, 1, arm);
        graphics.setColor(16777215);
        graphics.fillRect(cornerX + 1, cornerY + 1, arm - 1, 1);
        graphics.fillRect(cornerX + 1, cornerY + 1, 1, arm - 1);
        cornerY = y + height;
        graphics.setColor(0);
        graphics.fillRect(cornerX, cornerY - arm, 1, arm);
        graphics.fillRect(cornerX + 1, cornerY, arm, 1);
        graphics.setColor(16777215);
        graphics.fillRect(cornerX + 1, cornerY - arm, 1, arm - 1);
        graphics.fillRect(cornerX + 1, cornerY - 1, arm - 1, 1);
        cornerX = x + width;
        cornerY = y - 1;
        graphics.setColor(0);
        graphics.fillRect(cornerX - arm, cornerY, arm, 1);
        graphics.fillRect(cornerX, cornerY + 1, 1, arm);
        graphics.setColor(16777215);
        graphics.fillRect(cornerX - arm, cornerY + 1, arm - 1, 1);
        graphics.fillRect(cornerX - 1, cornerY + 1, 1, arm - 1);
        cornerX = x + width;
        cornerY = y + height;
        graphics.setColor(0);
        graphics.fillRect(cornerX - arm, cornerY, arm, 1);
        graphics.fillRect(cornerX, cornerY - arm, 1, arm);
        graphics.setColor(16777215);
        graphics.fillRect(cornerX - arm, cornerY - 1, arm, 1);
        graphics.fillRect(cornerX - 1, cornerY - arm, 1, arm);
    }

}
