/*
 * Drives the screen flow of a game built on MIDP lcdui. setMode starts a change to a target state
 * by entering state 1, and updateState, called once per step, advances frameTick through that
 * target's sequence before making it the current screenState. For the main game states that
 * sequence is initGame, whose numbered steps reset stage data, load images, build the hero and
 * boss-area actors, load a map, place sprites and save progress. Popup states map the current text
 * id to actionCode or badgeIndex2 before drawing it, and scanEvents opens those popups from event
 * records. Most state is static fields shared across calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteKing extends GameMIDlet implements GameListener {
  /**
   * Screen size in pixels, used to lay out text boxes and selector panels and to reset the clip
   * before the status bars are drawn.
   */
  private static int screenWidth2 = 0;
  private static int screenHeight2 = 0;
  
  public static Image[] spriteImages = null;
  private Image bannerImage;
  private Image auraImage; 
  private Image badgeImage; 
  private Image shadowImage;
  /**
   * screenState 1 means a loading sequence is running; lastState holds the state it switches to
   * when done, and nextState holds the state that was current when setMode was called.
   */
  private static byte screenState = 0;
  private static byte lastState = 0;
  private static byte nextState = 0;
  private int frameTick; // step counter of the current loading sequence
  private boolean fightBusy;
  private boolean hasSaved;
  public static int battleTimer =0;
  private int comboCount;
  private int countdown;
  private int keyCode; // id of the text shown in the current popup
  private String[] keyLabels;
  private int exitSide;
  private int escapeMode;
  public static int debugMode =0;
  public static int stage =0 ;
  public static int fightMapIndex=0;
  private int frameSpeed;
  private short[] keyGroupA; // sorted text ids, searched by containsSorted
  private short[] blockedTiles;
  private short[] doorTiles;
  private short[] keyGroupD;
  private short[] keyGroupE;
  public static MidiPlayer navigator =null ;
  private static int lastTouchY =0;
  private boolean initialized2;
  private boolean inputLocked;
  public static boolean mapLoaded = false; 
  private static Image frameImage =null;
  private static Image[] badgeImages = new Image[10];
  private int frameCounter2;
  private int selectedIndex;
  private boolean needsLayout;
  private boolean blinkOn;
  private boolean cancelPending;
  public static int enemyCount =0;
  public static int autoFight =0;
  private int bonusScore;
  private int bonusAccum;
  private boolean needsRedraw;
  private byte[][] encounterTable;
  private static int bonusIndex =0;
  /**
   * Indices into achievementCounts; bonusIndex picks the one that gates the fading timer color.
   */
  private static byte[] bonusFlags = new byte[] {3, 4, 5, 6};
  private short[] mapIds;
  public static boolean[] pairFlags = new boolean[] {false, false};
  private static int delayTimer = 0; 
  private Image aimImage;
  
  public static int deadlineTick= 0;
  public static int lastKey = 0;
  private int pauseTicks;
  public static int effectTimer  =0;
  public static int[] achievementCounts = null;
  private static int dayIndex = 0;
  private boolean dayPassed;
  
  public static Actor hero = null;
  public static Image backgroundImage = null;
  private int bounceY;
  private int bounceState;
  private boolean finished;
  private boolean confirmed;
  private boolean battleEnded;
  private int activeNpcIndex;
  public static Image badgeImage3 = null;
  public static Image badgeImage2 = null;
  
  public static int actionCode = -1;
  public static int badgeIndex2 = -1;
  private int dialogIndex;
  private byte[] monsterData;
  private static byte defaultTile = 16;
  public static int tileSize= 16;
  private static byte itemSlots = 13;
  private static Image cursorImage = null;
  private static final byte[] levelTable = {
     1, 2, 3, 4, 5 , 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
  private byte[] eventData; // records of three bytes: event counter, text id, unused
  
  private static boolean eventPending = false; 
  public static int dialogCooldown= 0;
  public static final byte ITEM_STRIDE = 6;
  public static int pendingMap = -1;
  private int exitCount;
  public static int dayProgress  = 0;
  public static byte[] achievementCounters = null;
  private static byte[] iconLevels = null;
  private byte[] cellFlags;
  /**
   * Indexed by stage at loading step 10; a positive entry marks that stage's cell flag while the
   * stage is not cleared.
   */
  private static final byte[] keyMap = new byte[] {
     33, -1, 33, 43, 44, 32, 31, -1, -1, 23, -1, 13, -1, -1, 53, 63, -1, -1, 34, 35,
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 54, -1, -1 };
  /**
   * Boss-area actors, each built once at step 11 and reused on later loads; flags[i] decides
   * whether actor i gets a frame set.
   */
  public static Actor[] bossAreaSprites = new Actor[SpriteKing.bossAreaSize];
  private int eventIndex;
  
  public static boolean[] flags =null;
  private static final int MENU_ROWS= 9;
  public static int eventCounter = 0; 

  // runs one step of the game loading sequence per call
  private void initGame() {
	  
	  // frameTick rises by one per call, so these branches run in numeric order from 1 to 16
	  // whatever their order in the source, and ticks with no branch do nothing. debugMode 2 takes
	  // a shorter path with no hero, monsters or save.
	  if(debugMode == 2) {
	      if (frameTick == 1) {
	          resetStage();
	          GameRecord.resetFrom(0);
	          eventPending = true;
	          hasSaved = false;
	          activeNpcIndex = -1;
	          actionCode = -1;
	          badgeIndex2 = -1;
	          // With tileSize 16 and itemSlots 13 this image is 96 by 208 pixels, and it is
	          // created only on the first load.
	          if (cursorImage == null)
	            cursorImage = Image.createImage(6 * tileSize, itemSlots * tileSize);
	        } else if (frameTick == 2) {
	          pendingMap = -1;
	        } else if (frameTick == 5) {
	          if (shadowImage == null)
	            shadowImage = Resources.loadImage(25);
	        } else if (frameTick == 9) {
	          try {
	            autoFight = 0;
	            mapLoaded = false;
	            initialized2 = true;    
	            // dayProgress below 1 gives map 64 until eventCounter reaches 12, then 65; below
	            // 20 gives 66; any other value gives 67.
	            if (dayProgress < 1) {
	            	if(eventCounter<12)
	            		loadMap(64);
	            	else
	            		loadMap(65);
	            } else if(dayProgress < 20){
	                loadMap(66);
	            }else {
	            	loadMap(67);
	            }
	            
	          } catch (Exception ex) {
	            // A map error is only logged, so later steps still run, and cancelPending is
	            // cleared either way.
	            System.out.println(new StringBuffer().append("animation map error ").append(ex).toString());
	          }
	          cancelPending = false;
	        } else if (frameTick == 10) {
	          // The cell flag is set only when stage is inside cellFlags, the stage is not cleared
	          // and keyMap has a positive entry; nothing here clears it.
	          if (stage < cellFlags.length && (!isStageCleared(stage) && (keyMap[stage] > 0)))
	            cellFlags[stage] = 1;
	          markSprites();
	        } else if (frameTick == 6) {
	        	
	          if (bannerImage == null)
	            bannerImage = Resources.loadImage(26);
	          if ( frameImage == null)
	              frameImage = Resources.loadImage(48);
	              
	           for (int i = 0; i < badgeImages.length; ++i) 
	              if ( badgeImages[i] == null)
	                  badgeImages[i] = Resources.loadImage(49 + i);
	                
	          
	        } else if (frameTick == 11) {
	        	
	          for (int i =0; i <  Actor.primaryIds; ++i)
	            flags[i] = false; 
	        	collectSortedObjects();
	            
	        } else if (frameTick == 12) {
	          resetBoard();
	          refreshMap();
	        } else if (frameTick == 7) {
	          if ( badgeImage3 == null)
	            badgeImage3 = Resources.loadImage(27);
	          if ( badgeImage2 == null)
	            badgeImage2 = Resources.loadImage(28);
	          if (aimImage == null)
	            aimImage = Resources.loadImage(44);
	        } else if (frameTick == 8) {
	          if (badgeImage == null)
	            badgeImage = Resources.loadImage(45);
	          if (auraImage == null)
	            auraImage = Resources.loadImage(46);
	        } else if (frameTick == 13) {
	          // needsRedraw is true when debugMode is nonzero or the stage's achievement counter
	          // is still 0.
	          if ((debugMode != 0) || (achievementCounters[stage] == 0))
	            needsRedraw = true;
	          else
	            needsRedraw = false;
	        } else if (frameTick == 16) {
	          // fightBusy becomes true at the last step, so step 4 of any later load skips hero
	          // placement and icon setup.
	          Resources.closeStreams();
	          finished = false;
	          fightBusy = true;
	        }
	  	} else {
		    if (frameTick == 1) {
		          resetStage();
		          GameRecord.resetFrom(0);
		          eventPending = true;
		          hasSaved = false;
		          activeNpcIndex = -1;
		          actionCode = -1;
		          badgeIndex2 = -1;
		          if (cursorImage == null)
		            cursorImage = Image.createImage(6 * tileSize, itemSlots * tileSize);
		        } else if (frameTick == 2) {
		          pendingMap = -1;
		          // The hero image is loaded here so step 3 can read spriteImages at the same id;
		          // the hero is built from that entry.
		          loadImageObject(Actor.magicPower[12]);
		        } else if (frameTick == 3) {
		          // The hero is created once and refreshed on every load; its image also becomes
		          // backgroundImage.
		          if (hero == null) {
		            byte spriteId = Actor.magicPower[12];
		            backgroundImage = spriteImages[spriteId];
		            hero = new Actor(0, 0, spriteImages[spriteId]);
		          }
		          hero.refresh();
		          resetHeroState();
		          countdown = 0;
		          // Per-load reset of hero target, alpha and timers; targetX -500 places the
		          // target far left of x 0.
		          hero.targetX = -500;
		          hero.targetY = 0;
		          hero.alpha = 127;
		          dialogCooldown = 0;
		          effectTimer = 0;
		          deadlineTick = 0;
		          comboCount = 0;
		          battleTimer = 0;
		          // A cleared stage starts with speed level 2000 and a dialog cooldown of the same
		          // 2000.
		          if (isStageCleared(stage)) {
		            setSpeedLevel(2000);
		            dialogCooldown = 2000;
		          }
		        } else if (frameTick == 4) {
		          if (!fightBusy) {
		            hero.update();
		            placeSprites();
		            setupIcons();
		            hasSaved = true;
		          }
		        } else if (frameTick == 5) {
		          if (shadowImage == null)
		            shadowImage = Resources.loadImage(25);
		          clearEffects();
		        } else if (frameTick == 9) {
		          autoFight = 0;
		          mapLoaded = false;
		          initialized2 = true;
		          // debugMode 0 loads the stage's own map; any other value loads the fight map,
		          // spawns monsters from the hero's encounter row, sets up the boss arena and
		          // copies the resulting enemyCount into autoFight.
		          if (debugMode == 0) {
		            try {
		              loadMap(stage);
		            } catch (Exception ex) {
		              System.out.println(new StringBuffer().append("load big map  ").append(stage).append("  error ").append(ex.toString()).toString());
		            }
		          } else {
		            try {
		              loadMap(fightMapIndex);
		            } catch (Exception ex) {
		              System.out.println(new StringBuffer().append("load fight map  ").append(fightMapIndex).append("  error ").append(ex.toString()).toString());
		            }
		            createMonsters(hero.encounterIndex);
		            setupBossArena();
		            autoFight = enemyCount;
		            
		          }
		          cancelPending = false;
		        } else if (frameTick == 10) {
		          if (stage < cellFlags.length && (!isStageCleared(stage) && (keyMap[stage] > 0)))
		            cellFlags[stage] = 1;
		          markSprites();
		        } else if (frameTick == 6) {
		          if (bannerImage == null)
		            bannerImage = Resources.loadImage(26);
		          if ( frameImage == null)
		              frameImage = Resources.loadImage(48);
		              
		           for (int i = 0; i < badgeImages.length; ++i) 
		              if ( badgeImages[i] == null)
		                  badgeImages[i] = Resources.loadImage(49 + i);
		                
		          
		        } else if (frameTick == 11) {
		          for (int i =0; i <  Actor.primaryIds; ++i)
		            flags[i] = false;
		          // The image is loaded before the actor is built because the constructor takes
		          // spriteImages at that id.
		          if (bossAreaSprites[0] == null) {
		            byte spriteId = Actor.magicPower[13];
		            loadImageObject(spriteId);
		            bossAreaSprites[0] = new Actor(0, 1, spriteImages[spriteId]);
		          }
		          
		          if (bossAreaSprites[1] == null) {
		            byte spriteId = Actor.magicPower[14];
		            loadImageObject(spriteId);
		            bossAreaSprites[1] = new Actor(0, 2, spriteImages[spriteId]);
		          }
		          
		          bossAreaSprites[0].refresh();
		          bossAreaSprites[1].refresh();
		          hero.reset();
		          
		          
		          // flags[0] is raised for dayProgress 6 to 19 and flags[1] for 12 to 25, each
		          // only when hero.inRange reports that area; after collectSortedObjects, flagged
		          // actors get a frame from dayIndex.
		          if ((dayProgress > 5) && (dayProgress < 20) && hero.inRange(0))
		            flags[0] = true;
		          if ((dayProgress > 11) && (dayProgress < 26) && hero.inRange(1))
		            flags[1] = true;
		          collectSortedObjects();
		          
		          for (int i = 0; i < Actor.primaryIds; ++i) {
		            if (flags[i])
		              bossAreaSprites[i].setFrame(i, dayIndex);         
		          }
		          
		        } else if (frameTick == 12) {
		          resetBoard();
		          refreshMap();
		        } else if (frameTick == 7) {
		          if ( badgeImage3 == null)
		            badgeImage3 = Resources.loadImage(27);
		          if ( badgeImage2 == null)
		            badgeImage2 = Resources.loadImage(28);
		          if (aimImage == null)
		            aimImage = Resources.loadImage(44);
		        } else if (frameTick == 8) {
		          if (badgeImage == null)
		            badgeImage = Resources.loadImage(45);
		          if (auraImage == null)
		            auraImage = Resources.loadImage(46);
		        } else if (frameTick == 13) {
		          // Only in normal play after a battle: the hero is aimed and its bounds are
		          // copied into the actor bounds.
		          if ((debugMode == 0) && battleEnded) {
		            aimHero();
		            setActorBounds(hero.boundsX, hero.boundsY, hero.boundsW(), hero.boundsH);
		          }
		          if ((debugMode != 0) || (achievementCounters[stage] == 0))
		            needsRedraw = true;
		          else
		            needsRedraw = false;
		        } else if (frameTick == 14) {
		        	// dayProgress 27 or more resets setting 8 to 0 and clears the save instead of
		        	// saving; below that, progress is saved for every value except 25.
		        	if (dayProgress >= 27) {
		        		Settings.setSetting(8, 0);
		        		
		                clearSave();
		                
		        	} else {
			          // When a day has passed and dayIndex is 0 to 4, a bounce starts at y -15
			          // with state 2, escape mode 0 and exit side 1.
			          if ((dayPassed) && (dayIndex >= 0) && (dayIndex <= 4)) {
			            bounceY = -15;
			            bounceState = 2;
			            escapeMode = 0;
			            exitSide = 1;
			          }
			          if (dayProgress != 25) {
			        	  saveProgress();
			          }
		      }
		        // dayPassed is cleared at step 14 on both branches, so a passed day starts the
		        // bounce at most once.
		        dayPassed = false;
		        } else if (frameTick == 16) {
		          Resources.closeStreams();
		          // In debugMode 1 a 700 countdown starts and screenState is set to 8.
		          if ( debugMode == 1) {
		            countdown = 700;
		            screenState = 8;
		          }
		          finished = false;
		          fightBusy = true;
		        }
	  }
  }//end initGame

  /**
   * Reads row index of encounterTable: byte 0 as unsigned bonusAccum, byte 1 as a signed monster
   * count, then one col,row pair per monster. Example: row {-56, 2, 3, 4, 5, 6} gives bonusAccum
   * 200, slot 0 at (3, 4) and slot 1 at (5, 6); a count of 0 or less spawns nothing.
   */
  private void createMonsters(int index) { 
    int pos = 0;
    bonusAccum = (encounterTable[index][pos++] & 255);
    int count = encounterTable[index][pos++];
    bonusScore = 0;
    int slot = 0;
    while (count > 0) {
      byte col = encounterTable[index][pos++];
      byte row = encounterTable[index][pos++];
      // A spawn error is logged and skipped, but slot still advances, so later monsters keep their
      // slot numbers.
      try {
        spawnMonster(slot, index, col, row);
      } catch (Exception ex) {
        System.out.println(new StringBuffer().append("createMonsters error:").append(ex.toString()).toString());
      }
      ++slot;
      --count;
    }
  }

  /**
   * Binary search, so values must be in ascending order. An empty array returns false at once
   * because hi starts at -1. Example: {3, 7, 9} with key 9 checks 7 first, moves lo to 2, then
   * matches.
   */
  public static boolean containsSorted(short[] values, int key) {
    int lo = 0;
    int hi = values.length - 1;
    int spare = 0;
    while (lo <= hi) {// binary search over a sorted array
      int mid = (lo + hi) / 2;
      if (key == values[mid])
        return true;
      if (key > values[mid]) {
        lo = mid + 1;
        continue;
      }
      hi = mid - 1;
    }
    return false;
  }


  // runs one step of the sequence chosen by setMode
  private void updateState() {
	  	
	    // Dispatches on the target state: 4, 6 and 7 are popups, 3 and 9 are menu screens, 5 is
	    // the end screen, and all others run initGame.
	    if ((lastState == 4) || (lastState == 6)
	    		|| (lastState == 7)) {
	      if (frameTick == 1) {
	        actionCode = -1;
	        badgeIndex2 = -1;
	        if (debugMode == 2) {
	          // In debugMode 2, text ids 185 and 187 preset actionCode 7, which stays unless a
	          // later branch in the chain below overwrites it.
	          if ((keyCode == 185)
	              || (keyCode == 187))
	            actionCode = 7;
	        }
	        // The first match wins, so an id in several groups takes the earliest branch; ids
	        // matching nothing leave both actionCode and badgeIndex2 at -1.
	        if (keyCode == 75)
	          actionCode = 7;
	        else if (keyCode == Resources.TEXT_NOTICE)
	          actionCode = 6;
	        else if (keyCode == 21)
	          badgeIndex2 = 0;
	        else if (keyCode == 53)
	          badgeIndex2 = 1;
	        else if (keyCode == 117)
	          badgeIndex2 = 3;
	        else if (keyCode == 134)
	          badgeIndex2 = 2;
	        else if (keyCode == 145)
	          badgeIndex2 = 4;
	        else if ((keyCode == Resources.TEXT_GET_ITEM) || (keyCode == Resources.TEXT_GET_GOLD)
	            || (keyCode == Resources.TEXT_GET_SKILL))
	          actionCode = 5;
	        else if ((keyCode == Resources.TEXT_ALERT) || (keyCode == Resources.TEXT_DANGER)
	            || (keyCode == Resources.TEXT_TRAP) || (keyCode == Resources.TEXT_LOCKED))
	          actionCode = 4;
	        else if (containsSorted(keyGroupE, keyCode))
	          badgeIndex2 = 5;
	        else if (containsSorted(keyGroupA, keyCode))
	          actionCode = 0;
	        else if (containsSorted(blockedTiles, keyCode)) 
	          actionCode = 3;
	        else if (containsSorted(doorTiles, keyCode))
	          actionCode = 1;
	        else if (containsSorted(keyGroupD, keyCode))
	          actionCode = 2;
	        else if ((keyCode == Resources.TEXT_PLAIN) || (keyCode == Resources.TEXT_SCORE)
	            || (keyCode == Resources.TEXT_STORY) || (keyCode == Resources.TEXT_TALK)
	            || (keyCode == 100) || (keyCode == 40)
	            || (keyCode == 57))
	          actionCode = -1;
	        // A formatting or drawing error is logged, and the popup sequence still finishes.
	        try {
	          drawMessage(Resources.getFormattedString(keyCode, keyLabels));
	        } catch (Exception ex) {
	          System.out.println(new StringBuffer().append("init pop error ").append(ex.toString()).toString());
	        }
	        // Jumping to 16 ends the popup in three calls: frameTick is 0, then 1 (this branch),
	        // then 17, where the state switch happens.
	        frameTick = 16;
	      }
	    } else if (lastState == 3) {
	      // Title, option and score screens are prepared on steps 1 to 3, one per call.
	      if (frameTick == 1) {
	        showTitle();
	      } else if (frameTick == 2) {
	        handleOption();
	      } else if (frameTick == 3) {
	        showScores();
	      } else if (frameTick == 4) {
	        for (int i = 0; i < bonusFlags.length; ++i) {
	          if (achievementCounts[bonusFlags[i]] != 0) {
	            selectedIndex = i;
	            needsLayout = true;
	            break;
	          }
	        }
	        
	        frameCounter2 = 0;
	        selectedIndex = 0;
	        blinkOn = false;
	        needsLayout = true;
	        frameTick = 16;
	      }
	    } else if (lastState == 9) {
	      if (frameTick == 1) {
	        frameCounter2 = 0;
	        // The panel is 4/5 of the screen height and centered vertically; a height of 320 gives
	        // a 256-pixel panel at y 32. Its text takes frameSpeed as its only argument.
	        int panelH = screenHeight2 * 4 / 5;
	        TextBox.showSelector(0, (screenHeight2 - panelH) >> 1, screenWidth2, panelH, 0, 1, -1);
	        String[] args = { new StringBuffer().append("").append(frameSpeed).toString() };
	        TextBox.setText(Resources.getFormattedString(Resources.TEXT_SCORE,args));
	        comboCount = 0;
	        frameTick = 16;
	      }
	    } else if (lastState == 5) {
	      // inputLocked is cleared on every step of the end-screen sequence, not only the first.
	      inputLocked = false;
	      if (frameTick == 1) {
	        showEndScreen();
	        frameTick = 16;
	      }
	    } else {
	      // An exception thrown from a loading step is logged, and the next call still moves on to
	      // the next step.
	      try {
	        initGame();
	      } catch (Exception ex) {
	        System.out.println(new StringBuffer().append("_initGame error:").append(ex.toString()).toString());
	      }
	    }
	    // A collection is requested after each step, so image loading and cleanup are spread over
	    // separate calls.
	    System.gc();
	    // Step 17 ends every sequence: confirmed is set and the target state becomes current.
	    if (frameTick == 17) {
	      confirmed = true;
	      screenState = lastState;
	    }
	    frameTick++;
	  }

  /**
   * Requests are ignored while a load is running. Mode 11 switches at once, showing intro images
   * on day 0 or the text for keyCode otherwise; any other mode goes through state 1 with frameTick
   * reset to 0.
   */
  private void setMode(byte mode) {
    if (screenState != 1) {
      if (mode == 11) {
        if (dayProgress <= 0)
          loadIntroImages();
        else {
          frameCounter2 = 0;
          // The margins are 1/16 of the screen: for a width of 240 the box starts at x 15 and is
          // 210 wide.
          TextBox.showText(Resources.getString(keyCode),
              screenWidth2 >> 4,
              screenHeight2 >> 4, screenWidth2 - (screenWidth2 >> 3),
              screenHeight2 - (screenHeight2 >> 4), -1, false, false);
        }
        screenState = mode;
      } else {// state 1 runs the loading sequence of the requested state
        nextState = screenState;
        screenState = 1;
        lastState = mode;
        frameTick = 0;
        TextBox.snapStyleB = 0;
      }
    }
  }

  /**
   * Once comboCount reaches 8000 and the selected achievement count is nonzero, the color cycles
   * every 1024 ticks. It blends linearly over 400 ticks from (200, 200, 255) to target, then holds
   * target for the rest of the cycle. Otherwise color is returned unchanged.
   */
  private int fadeColor(int color, int target) {
    if ((comboCount >= 8000)
        && (achievementCounts[bonusFlags[bonusIndex]] != 0)) {
      int combo = comboCount;
      // Example: comboCount 8200 gives phase 8200, fade 200 and keep 200, so red becomes r/2 +
      // 100. At 9024 the masked offset wraps to 0, and the blend restarts at full fade.
      int phase = 8000 + ((comboCount - 8000) & 1023);
      if (phase > 8400)
        phase = 8400;
      int fade = 8400 - phase;
      int keep = 400 - fade;
      return (((target >> 16) & 255) * keep / 400 + fade * 200 / 400) << 16
          | ((((target & 65280) >> 8) * keep / 400 + fade * 200 / 400) << 8)
          | ((target & 255) * keep / 400 + fade * 255 / 400);
    }
    return color;
  }

  /**
   * Bar width is hp*33/maxHp pixels and its height is 2; hp 50 of 100 gives 16. The clip is reset
   * first so earlier clipping cannot hide the bar.
   */
  private void drawHealthBar(int x, int y, Graphics graphics) {
    int px = x;
    int py = y;
    graphics.setClip(0, 0, screenWidth2, screenHeight2);
    graphics.setColor(16531777);
    graphics.fillRect(px, py, (hero.hp * 33) / hero.maxHp, 2);
  }

  /**
   * comboCount is clamped to 0..8000 and scaled to at most 32 pixels; 4000 gives 16. Its color
   * comes from fadeColor, so it cycles during a combo.
   */
  private void drawTimerBar(int x, int y, Graphics graphics) {
    int px = x;
    int py = y;
    int timer = comboCount;
    if (timer > 8000)
      timer = 8000;
    else if (timer < 0)
      timer = 0;
    graphics.setClip(0, 0, screenWidth2, screenHeight2);
    graphics.setColor(fadeColor(-12993537, -14090241));
    graphics.fillRect(px, py, (timer * 32) / 8000, 2);
  }

  /**
   * The track restarts only when scene differs from the last one played, so repeated calls with
   * the same scene leave playback alone.
   */
  private void setScene(int scene) {
    if (lastTouchY != scene) {
      navigator.stop();
      navigator.playTrack(scene, -1);
      lastTouchY = scene;
    }
  }

  /**
   * Finds the first three-byte record whose counter byte equals eventCounter and opens its text as
   * a popup through setMode(4). eventCounter is raised, so that record never matches again. At
   * most one event fires per call, and trailing bytes beyond a multiple of three are ignored.
   */
  private void scanEvents() {
    int count = eventData.length / 3;
    int offset = 0;
    int index = 0;
    while (index < count) {
      if (eventData[offset + 0] == eventCounter) {
        ++eventCounter;
        dialogCooldown = 500;
        keyCode = (eventData[offset + 1] & 255);
        // dialogIndex follows the new text id unless it equals the text byte of the first record.
        if (keyCode != eventData[1])
          dialogIndex = keyCode;
        keyLabels = null;
        setMode((byte) 4);
        break;
      }
      offset += 3;
      ++index;
    }
  }
  
}//end class
