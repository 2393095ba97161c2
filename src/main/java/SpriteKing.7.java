/*
 * Runs the game screen of a MIDP midlet: it switches a byte screen state when a message or a role
 * action starts, keeps a four-sprite set of hero slots made through SpriteSystem, runs a 25-slot
 * spawn field, and draws items, bullets, arrows, particles, flags and actors. Most state sits in
 * static arrays that the update and paint methods share. startSpawnPhase fills spawnPos.
 * updateSpawns moves spawnState and ends the phase once messageTimer drops below zero. paintSpawns
 * reads the same slots only while active is set. Every paint method clips to screenWidth2 by
 * screenHeight2 and blits from bannerImage, badgeImage or aimImage, so these must be set before
 * any drawing.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteKing extends GameMIDlet implements GameListener {
   /**
    * The selector box is set up before the text is handed to MenuRenderer; both calls use only the
    * static screen size.
    */
   private static void showMessage(String msg) {
      MenuRenderer.showSelector(-SpriteKing.screenWidth2, SpriteKing.screenHeight2 / 2 - 10, SpriteKing.screenWidth2, 50, 1, 1, 16777215);
      MenuRenderer.setText(msg);
   }

    private static int screenWidth2 = 0;
    private static int screenHeight2 = 0;
    private static Random random = new Random();
    private Image bannerImage;
    private Image badgeImage;
    /**
     * screenState is the current screen. Every switch in this file first copies it into nextState,
     * so nextState keeps the screen that was left, and only then copies the new value into
     * lastState.
     */
    private static byte screenState = 0;
    private static byte lastState = 0;
    private static byte nextState = 0;

    public static int chargeTime = 0;
    private int comboCount;
    public static int animTime = 0;
    public static int debugMode = 0;
    public static int stage = 0;
    public static int enemyCount = 0;
    private static int bonusIndex = 0;
    public static boolean[] toggles = new boolean[]{false, false};
    private static int magicPower = 0;
    private Image aimImage;
    public static int messageTimer = 0;
    public static boolean alarmActive = false;
    private int saveSlot;
    public static int spawnCount = 0;
    private long lastSpawnTime;
    /**
     * Spawn origins in whole pixels, one x/y pair per slot; respawnSpawn shifts them left 16 bits
     * into spawnState.
     */
    private static int[][] spawnPos = new int[25][2];
    // per slot: x and y in 16.16 fixed point, active time left, fade time left
    public static int[][] spawnState = new int[25][4];
    /**
     * Drift per unit of dt in 16.16 fixed point, set by resetDrift to -8192 and 16384, that is
     * -1/8 pixel in x and +1/4 pixel in y.
     */
    public static int[] drift = new int[2];
    public static boolean[] spawnActive = new boolean[25];
    private boolean active;
    public static int effectTimer = 0;
    private int quakeAmount;
    
    public static Actor hero = null;
    private static int statusX = 0;
    private static int statusY = 0;
    public static Actor[] allies = null;

    private static byte defaultTile = 16;
    public static int tileSize = 16;
    /**
     * Bytes per item record in flagBuffer. Offsets 0 and 1 are tile column and row, 2 the kind, 4
     * picks which counter gates the item, and 5 is the value that counter must reach. itemFlags is
     * indexed with the same stride, per stage.
     */
    public static final byte ITEM_STRIDE = 6;
    public static byte[] flagBuffer = null;
    public static int itemCount = 0;
    public static byte[] itemFlags = null;
    public static int dayProgress = 0;
    public static byte[] achievementCounters = null;
    public static Actor[] bossAreaSprites = new Actor[SpriteKing.bossAreaSize];
    public static int bulletCount = 0;
    public static int[] effectX = null;
    public static int[] durationTable = null;
    public static int[] bulletY = null;
    public static int eventCounter = 0;

    private static int counter = 0;
   
/**
 * Index 0 to 3 all give the hero, 4 and 5 give the first two bossAreaSprites, and any other index
 * gives null.
 */
private Actor roleAt(int index) {
      Actor role = null;
      switch (index) {
         case 0:
         case 1:
         case 2:
         case 3:
            role = hero;
            break;
         case 4:
            role = SpriteKing.bossAreaSprites[0];
            break;
         case 5:
            role = SpriteKing.bossAreaSprites[1];
            break;
         default:
            break;
      }

      return role;
   }
   

   
	
   /**
    * Sets magicPower to 1200 and shows the text, then enters screen state 10 with the previous
    * state kept in nextState.
    */
   public static void showTimedMessage(String message) {
		      magicPower = 1200;
		      showMessage(message);
		      nextState = screenState;
		      screenState = 10;
		      lastState = screenState;
		   }

   /**
    * The switch to screen state 2 comes before the action, so it holds even when the action
    * throws; exceptions are printed, not rethrown. Role 0 runs the effect chosen by bonusIndex (0
    * to 3, anything else does nothing), and roles 1 and 2 pass their own role number to
    * commitStats.
    */
   public void runRoleAction(Actor role) {
      try {
         nextState = screenState;
         screenState = 2;
         lastState = screenState;
         switch(role.role) {
            case 0:
               switch(bonusIndex) {
                  case 0:
                     activateTimer();
                     break;
                  case 1:
                     loadHeroItems();
                     break;
                  case 2:
                     resetCountdown();
                     break;
                  case 3:
                     startSpawnPhase();
                     break;
                  default:
                     break;
               }
               break;
            case 1:
            case 2:
               role.commitStats(role.role);
               break;
            default:
               break;
         }
      } catch (Exception e) {
         System.out.println("return from magic error  " + e.getMessage());
      }

   }

   /**
    * Replaces hero.slots with a fresh five-entry array and fills its first four entries through
    * allocateSlots. It must run before loadHeroItems, which reads hero.slots[0] to [3].
    */
   private void initSlots() {
      hero.slots = null;
      hero.slots = new int[5];
      this.allocateSlots();
   }

   /**
    * Kills the four sprites listed in hero.slots and marks them finished, then restarts saveSlot
    * at 0 and re-arms up to four slots in order through spawnNextSlot.
    */
   private void loadHeroItems() {
      int n = 0;
      for(n = 0; n < 4; ++n) {
         int i = hero.slots[n];
         SpriteSystem.kill(i);
         SpriteSystem.finished[i] = true;
      }

      this.saveSlot = 0;

      for(n = 0; n < 4; ++n) {
         this.spawnNextSlot();
      }

   }

   /**
    * Arms the sprite at index saveSlot: zero velocity, life 700 and state 1, with that life copied
    * into messageTimer. saveSlot wraps to 0 on reaching spawnCount, so with spawnCount 4, four
    * calls arm 0, 1, 2 and 3 and leave saveSlot at 0. With spawnCount 0 nothing happens. Arming
    * slot 0 also starts effectTimer at 300.
    */
   private void spawnNextSlot() {
      if(this.saveSlot < spawnCount) {
         if(this.saveSlot == 0) {
            effectTimer = 300;
         }


         SpriteSystem.velX[this.saveSlot] = 0;
         SpriteSystem.velY[this.saveSlot] = 0;
         SpriteSystem.finished[this.saveSlot] = false;
         SpriteSystem.life[this.saveSlot] = 700;
         SpriteSystem.state[this.saveSlot] = 1;
         messageTimer = SpriteSystem.life[this.saveSlot];
         ++this.saveSlot;
         if(this.saveSlot == spawnCount) {
            this.saveSlot = 0;
         }
      }

   }

   /**
    * Resets spawnCount, then creates four type-8 sprites, so hero.slots[0..3] hold their ids and
    * spawnCount ends at 4.
    */
   private void allocateSlots() {
      spawnCount = 0;

      int i;
      for(i = 0; i < 4; ++i) {
         hero.slots[spawnCount++] = SpriteSystem.create(8);
      }

      int n = 0;

      // travelled is staggered by 4096 per slot (0, 4096, 8192, 12288). hitType is twice the hero
      // level, so level 3 gives 6; from level 64 the byte cast wraps.
      for(i = 0; i < 4; ++i) {
         n = hero.slots[i];
         SpriteSystem.travelled[n] = 4096 * i;
         SpriteSystem.hitType[n] = (byte)(hero.level * 2);
      }

      this.saveSlot = 0;
   }

   private void resetDrift() {
      drift[0] = -8192;
      drift[1] = 16384;
   }

   /**
    * A slot that is still active is left alone. Otherwise it gets a new pixel position, which is
    * stored in 16.16 form, plus an active time of 500 and a fade time of 320.
    */
   private void respawnSpawn(int i, int dt) {
      if(spawnActive[i]) {
         return;
      }
      // For a 240-pixel width this is 192 + 120 - randomColor() % 240, so x is 312 minus the
      // random remainder.
      spawnPos[i][0] = 4 * screenWidth2 / 5 + (screenWidth2 / 2 - randomColor() % screenWidth2);
      spawnPos[i][1] = 2 * screenHeight2 / 3 - randomColor() % screenHeight2;
      spawnState[i][0] = spawnPos[i][0] << 16;
      spawnState[i][1] = spawnPos[i][1] << 16;
      spawnState[i][2] = 500;
      spawnState[i][3] = 320;
      spawnActive[i] = true;
   }

   /**
    * messageTimer 3000 is the length of the phase that updateSpawns watches, and active lets
    * paintSpawns draw. Slots are cleared and given new positions, but spawnState keeps its old
    * values, so each slot's old fade counter still decides when it first respawns.
    */
   private void startSpawnPhase() {
      this.resetDrift();
      messageTimer = 3000;
      this.active = true;
      for(int i = 0; i < 25; ++i) {
         spawnActive[i] = false;
         spawnPos[i][0] = 4 * screenWidth2 / 5 + (screenWidth2 / 2 - randomColor() % screenWidth2);
         spawnPos[i][1] = 2 * screenHeight2 / 3 - randomColor() % screenHeight2;
      }

   }

   /**
    * Steps all 25 slots by dt. An active slot counts down its active time while drifting. An
    * inactive slot counts down its fade time and, once that is negative, may respawn.
    */
   private void updateSpawns(int dt) {
      for(int i = 0; i < 25; ++i) {
         if(spawnActive[i]) {
            spawnState[i][2] -= dt;
            if(spawnState[i][2] <= 0) {
               // Active time is left at 1, not 0, and effectTimer is restarted at 150 only if it
               // is not already running.
               spawnState[i][2] = 1;
               spawnActive[i] = false;
               if(effectTimer <= 0) {
                  effectTimer = 150;
               }
            } else {
               // In 16.16, with dt 16 the x step is -8192 * 16 = -131072, which is 2 pixels left,
               // and y moves 4 pixels down.
               spawnState[i][0] += drift[0] * dt;
               spawnState[i][1] += drift[1] * dt;
            }
         } else {
            spawnState[i][3] -= dt;
            if(spawnState[i][3] < 0) {
               // Either branch calls respawnSpawn; a one-in-eight random hit skips the time check,
               // and only the timed branch stamps lastSpawnTime.
               if(randomColor() % 8 == 0) {
                  this.respawnSpawn(i, dt);
               } else if(System.currentTimeMillis() - this.lastSpawnTime > 0L) {
                  this.respawnSpawn(i, dt);
                  this.lastSpawnTime = System.currentTimeMillis();
               }
            }
         }
      }

      // Ends the phase. Every ally except kind 4 whose timer is at or below 0, or above 1000, gets
      // life 20 and status 0. allies must hold at least enemyCount entries. All slots go inactive
      // with zero fade time, so nothing is left to paint.
      if(messageTimer < 0) {
            for(int i = 0; i < enemyCount; ++i) {
               Actor role = allies[i];
               if(role.kind != 4 && (role.timer <= 0 || role.timer > 1000)) {
                  role.setLife(20);
                  role.setStatus(0);
               }
            }

            this.active = false;

            for(int i = 0; i < 25; ++i) {
               spawnActive[i] = false;
               spawnState[i][3] = 0;
            }
         }
   }

   private void paintSpawns(Graphics graphics) {
      if(!this.active) {
         return;
      } else {
         int iw = 50;
         int ih = 49;

         for(int i = 0; i < 25; ++i) {
            if(spawnActive[i]) {
               // x is the horizontal centre and y the bottom edge of the frame, so left and top
               // are derived from them.
               int x = spawnState[i][0] >> 16;
               int y = spawnState[i][1] >> 16;
               int left = x - (iw >> 1);
               int top = y - ih;
               // One frame per 125 units of active time. With 260 units left, (500 - 260) / 125 =
               // 1, so the sheet is shifted by 233 plus one frame width.
               int frame = (500 - spawnState[i][2]) / 125;
               graphics.setClip(0, 0, screenWidth2, screenHeight2);
               graphics.clipRect(left, top, iw, ih);
               graphics.drawImage(aimImage, left - 233 - frame * iw, top, 20);
            } else if(spawnState[i][3] > 0) {
               iw = 16;
               ih = 49;
               int x = spawnState[i][0] >> 16;
               int y = spawnState[i][1] >> 16;
               if(effectTimer > 0) {
                  y += this.quakeAmount * (effectTimer >> 4);
               }

               int left = x - (iw >> 1);
               int top = y - ih;
               int frame = (320 - spawnState[i][3]) / 80;
               if(frame > 3) {
                  frame = 3;
               }

               graphics.setClip(0, 0, screenWidth2, screenHeight2);
               graphics.clipRect(left, top, iw, ih);
               graphics.drawImage(aimImage, left - 433 - frame * iw, top, 20);
            }
         }

      }
   }

   /**
    * Fills a 50-pixel band across mid-screen first, so the menu body is drawn over it.
    */
   private void paintPause(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth2, screenHeight2);
      graphics.setColor(0);
      graphics.fillRect(0, screenHeight2 / 2 - 25, screenWidth2, 50);
      MenuRenderer.drawBody(graphics, false, false);
   }

   /**
    * Draws three circles around the target's position relative to x and y, raised 12 pixels. The
    * outer diameter shrinks linearly from baseSize as time rises toward maxSize, and each inner
    * ring is 3/4 of the one outside it. A non-boss ring quarters its time: time 400 becomes 100,
    * giving diameters (300 - 100) * 62 / 300 = 41, then 30, then 22.
    */
   private void drawRing(int x, int y, int targetX, int targetY, int time, Graphics graphics, boolean isBoss) {
      int dx = targetX - x;
      int dy = targetY - y;
      graphics.setClip(0, 0, screenWidth2, screenHeight2);
      int maxSize = 300;
      int baseSize = 80;
      if(!isBoss) {
         maxSize = 300;
         baseSize = 62;
         time >>= 2;
      }

      int size = (maxSize - time) * baseSize / maxSize;
      graphics.setColor(-21672);
      graphics.drawArc(dx - (size >> 1), dy - (size >> 1) - 12, size, size, 0, 360);
      int size2 = size * 3 >> 2;
      graphics.setColor(-2329833);
      graphics.drawArc(dx - (size2 >> 1), dy - (size2 >> 1) - 12, size2, size2, 0, 360);
      int size3 = size2 * 3 >> 2;
      graphics.setColor(-9817600);
      graphics.drawArc(dx - (size3 >> 1), dy - (size3 >> 1) - 12, size3, size3, 0, 360);
   }

   private void drawItems(int camX, int camY, Graphics graphics, boolean onlyHeroItem) {//画道具
      int bw = 0;
      int bh = 0;

      for(int i = 0; i < itemCount; ++i) {
         // An item is drawn when its stage flag is 1 and its gate is met: gate type 0 compares
         // with dayProgress, gate type 1 with achievementCounters[stage]. With onlyHeroItem false,
         // only the hero's carried item passes.
         if(itemFlags[stage * ITEM_STRIDE + i] == 1 && (onlyHeroItem || i == hero.heroItem) && (flagBuffer[i * ITEM_STRIDE + 4] == 0 && flagBuffer[i * ITEM_STRIDE + 5] <= dayProgress || flagBuffer[i * ITEM_STRIDE + 4] == 1 && flagBuffer[i * ITEM_STRIDE + 5] <= achievementCounters[stage])) {
            int kind = flagBuffer[i * ITEM_STRIDE + 2];
            bw = 22;
            bh = 22;
            // The shift binds after the subtraction, so (16 - 22) >> 1 = -3 centres the 22-pixel
            // icon on a 16-pixel tile.
            int screenX = flagBuffer[i * ITEM_STRIDE + 0] * tileSize - camX + (tileSize - bw >> 1);
            int screenY = flagBuffer[i * ITEM_STRIDE + 1] * tileSize - camY + (tileSize - bh >> 1);
            int finalY;
            if(i == hero.heroItem) {
               screenX = hero.posX - camX - (bw >> 1);
               // The carried item floats above the hero's head and rises as chargeTime falls. At
               // chargeTime 0 it is lifted a further 1000 * 22 / 2000 = 11 pixels.
               finalY = hero.posY - camY - (bh >> 1) - hero.height - (1000 - chargeTime) * bh / 2000;
            } else {
               // Each index adds 1234 to the phase, so items bob out of step with one another.
               int phase = animTime + i * 1234;
               finalY = screenY + tileSize * sin(phase >> 3) / 229376;
            }

            if(this.isOnScreen(screenX, finalY, bw, bh)) {
               int srcX;
               if(kind == 9) {
                  setClipRegion(graphics, screenX, finalY, 15, 16);
                  if(flagBuffer[i * ITEM_STRIDE + 2] >= 6) {
                     graphics.drawImage(badgeImage, screenX - 233, finalY, 20);
                  }
               } else {
                  // Kinds 0 to 6 map to column kind * 22 and kinds 10 to 12 to columns 7 to 9, so
                  // kind 11 starts at pixel 176. Any other kind is used directly as the pixel
                  // offset.
                  if(kind >= 0 && kind <= 6) {
                     srcX = kind * bw;
                  } else if(kind >= 10 && kind <= 12) {
                     srcX = (kind - 3) * bw;
                  } else {
                     srcX = kind;
                  }

                  setClipRegion(graphics, screenX, finalY, bw, bh);
                  graphics.drawImage(bannerImage, screenX - srcX, finalY, 20);
               }
            }
         }
      }

   }

   /**
    * Chooses a badgeImage frame by sprite type and draws it centred on the sprite origin. Type 2
    * is drawn as a vector arrow and type 8 comes from aimImage. Sprites in state 2 are skipped,
    * and most types draw only in state 1.
    */
   private void drawBulletSprite(int i, int camX, int camY, Graphics graphics) {
      if(SpriteSystem.state[i] == 2) {
         return;
      }

      byte type = SpriteSystem.type[i];
      byte bw = SpriteSystem.state[i];
      int bx = SpriteSystem.originX[i] - camX;
      int by = SpriteSystem.originY[i] - camY;
      int srcX = 0;
      int bh = 0;
      int bw2 = 0;
      if(type == 0) {
         if(bw == 1) {
            bw2 = 12;
            bh = 12;
            srcX = 260;
            // animTime >> 5 & 3 moves to the next phase every 32 units; phases 0 and 2 both use
            // column 260.
            int phase = animTime >> 5 & 3;
            if(phase == 1) {
               srcX = 248;
            } else if(phase == 2) {
               srcX = 260;
            } else if(phase == 3) {
               srcX = 272;
            }
         }
      } else if(type == 3) {
         if(bw != 1) {
            return;
         }

         bw2 = 23;
         bh = 20;
         srcX = 284;
         // Math.abs keeps the phase in 0 to 3 when animTime is negative; the frame changes every
         // 83 units.
         int phase = Math.abs(animTime / 83) % 4;
         if(phase == 1) {
            srcX = 307;
         } else if(phase == 2) {
            srcX = 330;
         } else if(phase == 3) {
            srcX = 352;
         }
      } else if(type == 4) {
         if(bw != 1) {
            return;
         }

         bw2 = 17;
         bh = 19;
         srcX = 376;
         int phase = Math.abs(animTime / 83) % 4;
         if(phase != 1 && phase != 3) {
            if(phase == 2) {
               srcX = 410;
            }
         } else {
            srcX = 393;
         }
      } else if(type != 1 && type != 10 && type != 5) {
         if(type == 2) {
            if(bw != 1) {
               return;
            }

            drawArrow(i, bx, by, graphics);
         } else if(SpriteSystem.state[i] == 1 && type == 8) {
            if(bw == 1) {
               int size = 14;
               int size2 = 49;

               // A 14-pixel-wide frame is picked every 64 units of animTime and drawn from
               // aimImage at sheet x 117.
               short frame = (short)((short)(Math.abs(animTime >> 6) % 4) * size);
               int dx = bx - (size >> 1);
               int dy = by - (size2 >> 1);
               if(this.isOnScreen(dx, dy, size, size2)) {
                  setClipRegion(graphics, dx, dy, size, size2);
                  graphics.drawImage(aimImage, dx - 117 - frame, dy, 20);
               }

               return;
            }

            return;
         }
      } else {
         if(bw != 1) {
            return;
         }

         bw2 = 22;
         bh = 23;
         srcX = 427;
         int phase = Math.abs(animTime >> 6) % 3;
         if(phase == 1) {
            srcX = 449;
         } else if(phase == 2) {
            srcX = 471;
         }
      }

      int dx = bx - (bw2 >> 1);
      int dy = by - (bh >> 1);
      if(this.isOnScreen(dx, dy, bw2, bh)) {
         setClipRegion(graphics, dx, dy, bw2, bh);
         graphics.drawImage(badgeImage, dx - srcX, dy, 20);
      }
   }

   /**
    * Afterwards drawParticles draws nothing, since bulletCount is 0 and -1 fails its 1 to 999
    * range check. bulletY must already be allocated.
    */
   void clearEffects() {
      bulletCount = 0;

      for(int i = 0; i < bulletY.length; ++i) {
         bulletY[i] = -1;
      }

   }

   /**
    * The velocity divided by 96 gives a direction that the >> 7 shifts scale down. For velocity
    * (9600, 0), dx is 100 and the shaft runs 1100 >> 7 = 8 pixels behind the origin. The head's
    * back corners are the direction turned by plus and minus 45 degrees (the dx - dy and dx + dy
    * pairs), at 200 >> 7 = 1 pixel in each axis in this example.
    */
   private void drawArrow(int slot, int originX, int originY, Graphics graphics) {
      graphics.setClip(0, 0, screenWidth2, screenHeight2);
      int dx = SpriteSystem.velX[slot] / 96;
      int dy = SpriteSystem.velY[slot] / 96;
      int len = 11;
      int ax = len * dx - 0 * dy;
      int ay = 0 * dx + len * dy;
      int ux = ax >> 7;
      int uy = ay >> 7;
      graphics.setColor(-16777216);
      graphics.drawLine(originX, originY, originX - ux, originY - uy);
      int wing = 2;
      int[] px = new int[3];
      int[] py = new int[3];
      px[0] = originX;
      py[0] = originY;
      int bx = wing * dx - wing * dy;
      int by = wing * dx + wing * dy;
      int bux = bx >> 7;
      int buy = by >> 7;
      px[1] = originX - bux;
      py[1] = originY - buy;
      int cx = wing * dx - -wing * dy;
      int cy = -wing * dx + wing * dy;
      int cux = cx >> 7;
      int cuy = cy >> 7;
      px[2] = originX - cux;
      py[2] = originY - cuy;
      graphics.setColor(-8355712);
      graphics.fillTriangle(px[0], py[0], px[1], py[1], px[2], py[2]);
      graphics.setColor(-16777216);
      int sx = originX - ux;
      int sy = originY - uy;
      int steps = 4;
      // The strokes start at the tail and step a quarter of the shaft toward the head, so the two
      // strokes sit on the back half.
      int stepX = ux / steps;
      int stepY = uy / steps;

      // two feather strokes along the shaft
      for(int i = 0; i < 2; ++i) {
         graphics.drawLine(sx, sy, sx - bux, sy - buy);
         graphics.drawLine(sx, sy, sx - cux, sy - cuy);
         sx += stepX;
         sy += stepY;
      }

   }

   /**
    * Draws each live particle (bulletY between 1 and 999) as a rectangle 1/64 of the screen in
    * each axis. Its age t = 1000 - bulletY moves it along the slot sprite's velocity: x by ux * t
    * / 512, and y up for odd i and down for even i. effectX, durationTable and bulletY must hold
    * at least bulletCount entries.
    */
   private void drawParticles(int slot, int camX, int camY, Graphics graphics) {
      if(bulletCount <= 0) {
         return;
      }

      int[] cs = new int[]{16754990, 16765521, 16775796, 16578694};
      graphics.setClip(0, 0, screenWidth2, screenHeight2);
      int w = screenWidth2 >> 6;
      int h = screenHeight2 >> 6;
      int dx = SpriteSystem.velX[slot] / 96;
      int dy = SpriteSystem.velY[slot] / 96;
      int len = 11;
      int ss = 5;
      int ax = len * dx;
      int ay = ss * dy;
      int ux = ax >> 7;
      int uy = ay >> 7;
      int ox = camX + w / 2;
      int oy = camY + h / 2;

      for(int i = 0; i < bulletCount; ++i) {
         if(bulletY[i] > 0 && bulletY[i] < 1000) {
            int t = 1000 - bulletY[i];
            int px = effectX[i] - ox;
            int py = durationTable[i] - oy;
            px += ux * t >> 9;
            int mag = uy * t >> 9;
            if((i & 1) == 0) {
               py += mag;
            } else {
               py -= mag;
            }

            // i & 3 cycles the four colours, so neighbouring particles differ.
            int ci = i & 3;
            graphics.setColor(cs[ci]);
            graphics.fillRect(px, py, w, h);
         }
      }

   }

   private void drawFlag(int camX, int camY, Graphics graphics) {
      int x = statusX - 9 - camX;
      // The flag frame (15 by 19, sheet x 218) sits 9 left and 6 above the status point and bobs
      // with animTime.
      int y = statusY - 6 - camY + 18 * sin(animTime >> 3) / 229376;
      if(this.isOnScreen(x, y, 15, 19)) {
         setClipRegion(graphics, x, y, 15, 19);
         graphics.drawImage(badgeImage, x - 218, y, 20);
      }

   }

   /**
    * Draws one actor in this order: shadow, ring, body, overhead icons, health strip and floating
    * number. imgID is looked up in Actor.magicPower by faction and role, and faction 1 uses the
    * role number directly.
    */
   private void drawRole(Actor role, int camX, int camY, Graphics graphics) {
      if(role.isActive() && role.energy > 0) {
         drawShadow(role, camX, camY, graphics);
      }

      byte imgID = -1;
      if(role.faction == 0) {
          if (role.role == 0) {
              imgID = Actor.magicPower[12];
          } else if (role.role == 1) {
              imgID = Actor.magicPower[13];
          } else if (role.role == 2) {
              imgID = Actor.magicPower[14];
          }
      } else if(role.faction == 1) {
         imgID = Actor.magicPower[role.role];
      } else if(role.faction == 2) {
         if(role.role == 11) {
        	 imgID = Actor.magicPower[13];
         } else if(role.role == 12) {
            imgID = Actor.magicPower[14];
         } else if(role.role == 13) {
            imgID = Actor.magicPower[13];
         } else if(role.role == 14) {
                imgID = Actor.magicPower[11];
             } else {
            imgID = Actor.magicPower[15];
         }
      } else if(role.faction == 3) {
         if(role.role == 0) {
            imgID = Actor.magicPower[12];
         } else if(role.role == 1) {
            imgID = Actor.magicPower[13];
         } else if(role.role == 2) {
            imgID = Actor.magicPower[14];
         } else if(role.role == 11) {
            imgID = Actor.magicPower[11];
         }
      }

      // Faction 3 role 11 is not drawn once dayProgress is above 1 and eventCounter has reached 4.
      if(role.faction == 3 && role.role == 11 && dayProgress > 1 && eventCounter >= 4) {
         return;
      }

      int frame = role.getFrame();
      // bit 8 marks a frame counted from the end of the strip
      if((frame & 256) == 256) {
         // With 10 frames, frame value 256 + 2 becomes 10 - 2 - 1 = 7.
         frame = Actor.frameCounts[imgID] - (frame & 255) - 1;
      }

      int x = role.getFrameX(imgID, frame) - camX;
      int y = role.getY() - camY;
      // The frame width is the gap between this frame's offset and the next one in the strip.
      int w = Actor.frameOffsets[imgID][frame + 1] - Actor.frameOffsets[imgID][frame];
      int h = role.height;
      // An inactive actor's body is drawn only for faction 0. When the alarm and debugMode 1 apply
      // to that image, drawTarget replaces the body.
      if((role.isActive() || role.faction == 0) && this.isOnScreen(x, y, w, h)) {
         if(role.ringSize > 0) {
            this.drawRing(camX, camY, role.ringX, role.ringY, role.ringSize, graphics, false);
         }

         if(alarmActive && imgID == Actor.magicPower[12] && debugMode == 1) {
            this.drawTarget(graphics, camX, camY);
         } else {
            
            try {
               int flip = 0;
               short offsetX = Actor.frameOffsets[imgID][frame];
               setClipRegion(graphics, x, y, w, h);
               graphics.drawImage(role.sprite, x - offsetX, y, 20);
            } catch (Exception e) {
               System.out.println("drawGameRole error:" + e);
               System.out.println("imageID = " + imgID + ", imgFrame = " + frame);
            }
         }
      }

      if(role.isActive()) {
         if(role.badgeCount > 0) {
            this.drawFloatingIcon(role, camX, camY, graphics);
         }

         this.drawActorBadge(role, camX, camY, graphics);
      } else if(role.faction == 0) {
         this.drawFloatingIcon(role, camX, camY, graphics);
      } else if(role.faction == 1) {
         drawSpriteGlow(role, camX, camY, graphics);
      }

      int fx = role.textOffset;
      // A textOffset above -500 means a number is showing. Offset 0 gives rx 500 and (750 - 500) *
      // 10 >> 9 = 4, so the number sits 19 pixels above the sprite top.
      if(fx > -500) {
         int rx = fx + 500;
         int duration = 750;
         if(role.faction == 1 && role.isActive()) {
            // The strip is 17 pixels at full HP and shrinks in proportion. It switches colour
            // above 11 pixels, so 8 of 12 HP gives 11 and keeps the first colour.
            int hw = 17 * role.curHp / role.maxHp;
            int hy = y - 17;
            int hx = role.posX - camX - 8;
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            int hc = -65536;
            if(hw > 11) {
               hc = -16711936;
            }

            graphics.setColor(hc);
            graphics.fillRect(hx, hy, hw, 2);
         }

         int fy = y - (15 + ((duration - rx) * 10 >> 9));
         int scale = -1;
         int type;
         // Type 0 is used only for a non-negative value on faction 0; every other case uses type
         // 1.
         if(role.aimAngle >= 0 && role.faction == 0) {
            type = 0;
         } else {
            type = 1;
         }

         drawNumber(role.posX - camX - 4, fy, role.aimAngle, graphics, true, type);
         if(fx > 0 && role.aimAngle < 0 && role.isActive()) {
            this.drawHealthBar(role, camX, camY, fx, graphics);
         }
      }

   }

   /**
    * Draws a 30 by 33 badge frame centred on the actor's middle. id picks the column: below 83
    * gives sheet x 158, below 166 gives 188 (so id 100 uses 188), and anything else gives 128.
    */
   private void drawHealthBar(Actor role, int camX, int camY, int id, Graphics graphics) {
      int x = role.posX - camX;
      int y = role.getY() + (role.height >> 1) - camY;
      x -= 16;
      y -= 16;
      if(this.isOnScreen(x, y, 30, 33)) {
         int offsetX = 128;
         int diva = 83;
         if(id < diva) {
            offsetX = 158;
         } else if(id < diva * 2) {
            offsetX = 188;
         }

         setClipRegion(graphics, x, y, 30, 33);
         graphics.drawImage(badgeImage, x - offsetX, y, 20);
      }

   }
}
