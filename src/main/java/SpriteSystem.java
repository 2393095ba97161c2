/**
 * Keeps a fixed pool of 40 sprites as parallel static arrays indexed by slot, with positions in
 * 16.16 fixed point. create takes the next slot at count; aimAt, setVelocityByAngle or activate
 * set it moving; and update advances every slot in state 1 each step. During that advance,
 * moveAndCollide picks a target position by kind and sweeps a hit box toward it, testing against
 * the hero or against the actors in SpriteKing.allies. A slot is handed out again only after
 * resetFrom rewinds count past it. Angles use quarter-wave tables in which 4096 stands for 1.0.
 */
public final class SpriteSystem {
   /**
    * Pool size, set to 40 in the static initializer; every per-slot array has this length.
    */
   private static final int capacity;
   /**
    * 16.16 fixed point: 65536 is one unit, so 1507328 is 23 << 16.
    */
   public static int[] posX = null;
   public static int[] posY = null;
   public static int[] velX = null;
   public static int[] velY = null;
   /**
    * For kind 10 this is the rate travelled grows by per step. For the eased-path kinds, such as
    * kind 0, it is the path length that ends the flight.
    */
   public static int[] speed = null;
   /**
    * Kinds 8 and 10 pass it, shifted right by 5, to SpriteKing's sin and cos.
    */
   public static int[] travelled = null;
   private static int[] startX = null;
   private static int[] startY = null;
   /**
    * Target distance for eased-path kinds; it scales the progress fraction, where 32768 means 1.
    */
   private static int[] scale = null;
   /**
    * Set after a reflection, so a sprite is reflected at most once per launch.
    */
   private static boolean[] bounced = null;
   public static int[] life = null;
   public static byte[] hitType;
   /**
    * Integer part of the position (x >> 16). aimAt measures its direction from here.
    */
   public static short[] originX = null;
   public static short[] originY = null;
   /**
    * Only slots in state 1 move and collide in update. Creation and enemy hits set 0; kill,
    * resetFrom and expiry set 2.
    */
   public static byte[] state = null;
   public static int count = 0;
   public static byte[] type = null;
   public static boolean[] finished = null;
   /**
    * 91 entries each, for 0 to 90 degrees, where 4096 stands for 1.0.
    */
   static short[] cosTable;
   static short[] sinTable;

   /**
    * resetFrom(0) empties the whole pool.
    */
   public static void resetFrom(int start) {
      for(int i = start; i < capacity; ++i) {
         state[i] = 2;
      }

      count = start;
   }

   public static void kill(int index) {
      // count is left unchanged, so the slot is not handed out again until resetFrom rewinds past
      // it.
      state[index] = 2;
   }

   /**
    * The slot starts in state 0, so update ignores it until it is launched. With
    * SpriteKing.detailLevel 1, kind 10 is created already in state 2 with zero life, yet the slot
    * is still used up.
    */
   public static int create(int kind) {
      int index = count;
      type[index] = (byte)kind;
      state[index] = 0;
      finished[index] = true;
      bounced[index] = false;
      if (kind == 10 && SpriteKing.detailLevel == 1) {
         state[index] = 2;
         life[index] = 0;
      }

      ++count;
      return index;
   }

   /**
    * Takes 16.16 coordinates and keeps their integer parts in originX and originY as shorts.
    */
   public static void setPosition(int x, int y, int index) {
      posX[index] = x;
      posY[index] = y;
      originX[index] = (short)(x >> 16);
      originY[index] = (short)(y >> 16);
   }

   /**
    * While the freeze timer runs, kind 0 and 1 sprites are held; the others move on.
    */
   public static void update(int step) {
      for(int i = 0; i < count; ++i) {
         if (state[i] == 1) {
            if (SpriteKing.freezeTimer > 0 && (type[i] == 0 || type[i] == 1)) {
               continue;
            }

            moveAndCollide(step, i);
            if (type[i] == 10) {
               // Only kinds 10 and 8 lose life. At zero or below they go to state 2, and kind 8
               // also has both velocities reset to 32.
               life[i] -= step;
               if (life[i] <= 0) {
                  state[i] = 2;
                  finished[i] = true;
               }
            }

            if (type[i] == 8) {
               life[i] -= step;
               if (life[i] <= 0) {
                  velX[i] = 32;
                  velY[i] = 32;
                  state[i] = 2;
                  finished[i] = true;
               }
            }
         }

         if (type[i] == 10) {
            // This sits outside the state test, so every kind 10 slot below count keeps advancing,
            // whatever its state.
            travelled[i] += step * speed[i];
         }
      }

   }

   /**
    * Gives the sprite 12000 life without touching its velocity.
    */
   public static void activate(int index) {
      finished[index] = false;
      life[index] = 12000;
      state[index] = 1;
   }

   /**
    * Computes a target position by kind, then moves a hit box from the old position toward it in
    * 2^shift equal substeps, testing hits at each substep. The final box centre becomes the new
    * position, except on an enemy hit, which returns early and leaves the position unchanged.
    */
   private static void moveAndCollide(int step, int index) {
      byte kind = type[index];
      int fromX = posX[index];
      int fromY = posY[index];
      int width = 1507328;
      int height = 1507328;
      int toX;
      int toY;
      if (kind == 10) {
         int cellFrom = travelled[index] >> 5;
         // Minus binds tighter than shift, so this is (travelled - step) >> 5.
         int cellTo = travelled[index] - step >> 5;
         // Kind 10 takes both endpoints as offsets of 68 times SpriteKing's cos and sin from the
         // stored position.
         toX = posX[index] + 68 * SpriteKing.cos(cellFrom);
         toY = posY[index] + 68 * SpriteKing.sin(cellFrom);
         fromX = posX[index] + 68 * SpriteKing.cos(cellTo);
         fromY = posY[index] + 68 * SpriteKing.sin(cellTo);
      } else if (kind == 8) {
         int cellFrom = travelled[index] >> 5;
         int cellTo = travelled[index] - step >> 5;
         // Kind 8 grows both velocities by step / 4 each step and uses them as the scale for its
         // offsets, with sin on x and cos on y.
         velX[index] += step >> 2;
         velY[index] += step >> 2;
         toX = posX[index] + velX[index] * SpriteKing.sin(cellFrom);
         toY = posY[index] + velY[index] * SpriteKing.cos(cellFrom);
         fromX = posX[index] + velX[index] * SpriteKing.sin(cellTo);
         fromY = posY[index] + velY[index] * SpriteKing.cos(cellTo);
      } else if (kind != 1 && kind != 3 && kind != 2 && kind != 4 && kind != 5) {
         // Progress along the path, mirrored after the halfway point
         int progress = travelled[index];
         // progress rises to half of speed and then falls back, so the offset goes out to its peak
         // and returns to the start point.
         int half = speed[index] >> 1;
         if (progress > half) {
            progress = half - (progress - half);
         }

         int rampStart = half - 200;
         int fraction;
         if (progress < rampStart) {
            fraction = (progress << 15) / (rampStart + 200);
         } else {
            int over = progress - rampStart;
            int total = 200 + rampStart;
            int base = (rampStart << 15) / total;
            // 6553600 is 200 << 15, so ramp equals over / total in 1/32768 units. For speed 1000
            // (half 500, rampStart 300), progress 400 gives base 19660, ramp 6553 and fraction
            // 19660 + 1310 = 20970.
            int ramp = (over << 15) / 200 * (6553600 / total) >> 15;
            fraction = base + (ramp * ramp >> 15);
         }

         int offset = fraction * scale[index] >> 15;
         // When the path ends, the sprite drops to state 0, but this step's move still runs.
         if (travelled[index] >= speed[index]) {
            state[index] = 0;
            finished[index] = true;
         }

         toX = startX[index] + velX[index] * offset;
         toY = startY[index] + velY[index] * offset;
         // Eased-path kinds use a 13-unit box (851968 is 13 << 16).
         width = 851968;
         height = 851968;
         travelled[index] += step;
      } else {
         // Kinds 1 to 5 move in a straight line by velocity times step.
         toX = posX[index] + velX[index] * step;
         toY = posY[index] + velY[index] * step;
         // This test uses the position from before the move.
         if (isOutOfBounds(index)) {
            state[index] = 0;
            finished[index] = true;
         }

         if (kind != 3 && (kind == 2 || kind == 5)) {
            // Kinds 2 and 5 use a 1-unit box, and in the sweep they hit enemies instead of the
            // hero.
            width = 65536;
            height = 65536;
         }
      }

      int dx = toX - fromX;
      int dy = toY - fromY;
      // The returned shift splits the move into 2^shift substeps, and the low bits that the shifts
      // drop are lost.
      int shift = SpriteKing.getRangeBand(dx, dy);
      dx = dx >> shift;
      dy = dy >> shift;
      toX = fromX;
      toY = fromY;
      int boxW = width - (width >> 2);
      // Width and height are equal in every branch, so the box is square. For example, 23 units
      // gives sides of 1130496, which is 17.25 units.
      int boxH = height - (boxW >> 2);
      int boxX = toX - (boxW >> 1);
      int boxY = toY - (boxH >> 1);
      boolean canHitPlayer = true;
      Actor player = SpriteKing.hero;
      if (player.isInvulnerable()) {
         canHitPlayer = false;
      }

      int dimension;
      // Direction for knockBack, decided by the larger axis with ties going to y: 0 for negative
      // x, 3 for positive x, 1 for negative y, 2 for positive y.
      if (Math.abs(dx) > Math.abs(dy)) {
         dimension = dx < 0 ? 0 : 3;
      } else {
         dimension = dy < 0 ? 1 : 2;
      }

      // Sweep the hit box from the previous to the new position in 2^shift steps
      for(int i = 1 << shift; i >= 1; --i) {
         if (kind != 2 && kind != 5) {
            if (kind == 8) {
               int enemyCount = SpriteKing.enemyCount;

               for(int n = 0; n < enemyCount; ++n) {
                  Actor enemy = SpriteKing.allies[n];
                  // An enemy can be hit only if its mode isn't 4, its rank is below the hero's
                  // rankLimit, and its timer is at most 0 or above 1000; kinds 2 and 5 use the
                  // same test.
                  if (enemy.mode != 4 && enemy.rank < player.rankLimit && (enemy.timer <= 0 || enemy.timer > 1000) && Actor.intersects(boxX, boxY, boxW, boxH, enemy)) {
                     if (enemy.takeDamage(hitType[index])) {
                        enemy.knockBack(dimension);
                     }

                     // Kind 8 stops at the first enemy it touches and stays in state 1, so it can
                     // hit again on a later step.
                     return;
                  }
               }
            } else if (SpriteKing.reflectTimer > 0 && kind != 10 && kind != 0) {
               // Kinds 1 and 3 within 13 units of player.left and 17 units of the hero's centre
               // line are turned back on each axis where they are heading toward the hero.
               if ((kind == 1 || kind == 3) && !bounced[index] && boxX < player.left + 851968 && boxX + boxW >= player.left - 851968) {
                  int playerY = Actor.getCenterY(SpriteKing.hero);
                  if (boxY < playerY + 1114112 && boxY + boxH >= playerY - 1114112) {
                     bounced[index] = true;
                     int centerX = boxX + (boxW >> 1);
                     int centerY = boxY + (boxH >> 1);
                     if (centerX < player.left && dx > 0 || centerX >= player.right && dx < 0) {
                        velX[index] = -velX[index];
                        dx = -dx;
                     }

                     if (centerY < playerY && dy > 0 || centerY >= playerY && dy < 0) {
                        velY[index] = -velY[index];
                        dy = -dy;
                     }

                     // Each reflection uses one charge, and spending the last one ends the reflect
                     // time.
                     --SpriteKing.reflectCharges;
                     if (SpriteKing.reflectCharges <= 0) {
                        SpriteKing.reflectTimer = 0;
                     }
                  }
               }
            } else if (canHitPlayer && Actor.intersects(boxX, boxY, boxW, boxH, player) && !SpriteKing.playerShielded) {
               // The hero is damaged at most once per sweep, and the sprite keeps flying.
               canHitPlayer = false;
               if (player.takeDamage(hitType[index])) {
                  player.knockBack(dimension);
               }
            }
         } else {
            int enemyCount = SpriteKing.enemyCount;

            for(int n = 0; n < enemyCount; ++n) {
               Actor enemy = SpriteKing.allies[n];
               if (kind == 2) {
                  // Kinds 2 and 5 test only the box's top-left corner and end on the first enemy
                  // hit.
                  if (enemy.mode != 4 && enemy.rank < player.rankLimit && (enemy.timer <= 0 || enemy.timer > 1000) && enemy.containsPoint(boxX, boxY)) {
                     state[index] = 0;
                     finished[index] = true;
                     // Enemies with flag bit 0 set take 1 damage and no knockback.
                     if ((enemy.flags & 1) == 0) {
                        enemy.takeDamage(hitType[index]);
                        enemy.knockBack(dimension);
                     } else {
                        enemy.takeDamage(1);
                     }

                     return;
                  }
               } else if (enemy.mode != 4 && enemy.rank < player.rankLimit && (enemy.timer <= 0 || enemy.timer > 1000) && enemy.containsPoint(boxX, boxY)) {
                  state[index] = 0;
                  finished[index] = true;
                  enemy.takeDamage(hitType[index]);
                  enemy.knockBack(dimension);
                  return;
               }
            }
         }

         boxX += dx;
         boxY += dy;
      }

      // The box centre after the full sweep becomes the new position.
      setPosition(boxX + (boxW >> 1), boxY + (boxH >> 1), index);
   }

   private static boolean isOutOfBounds(int index) {
      int x = posX[index];
      int y = posY[index];
      // True once the position is more than 34 units (2228224 is 34 << 16) past the left or top
      // edge, or more than two tiles past the map's right or bottom edge.
      return x < -2228224
              || y < -2228224
              || x > SpriteKing.mapCols * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 17)
              || y > SpriteKing.mapRows * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 17);
   }

   /**
    * Kind 0 gets a unit direction in 16.16 and the eased path, with a length of power * distance +
    * 400 steps. Other kinds get dx * (power << 7) / distance per axis: dx 3, dy 4, distance 5 and
    * power 2 give velX 153 and velY 204. With distance 0 the division is skipped.
    */
   public static void aimAt(int x, int y, int power, int index) {
      int dx = x - originX[index];
      int dy = y - originY[index];
      int distance = SpriteKing.approxDistance(dx, dy);
      byte kind = type[index];
      travelled[index] = 0;
      int vx;
      int vy;
      if (kind == 0) {
         vx = dx << 16;
         vy = dy << 16;
         startX[index] = posX[index];
         startY[index] = posY[index];
         speed[index] = power;
         if (distance != 0) {
            speed[index] *= distance;
            speed[index] += 400;
         }

         scale[index] = distance;
      } else {
         int factor = power << 7;
         vx = dx * factor;
         vy = dy * factor;
      }

      if (distance != 0) {
         vx /= distance;
         vy /= distance;
      }

      bounced[index] = false;
      velX[index] = vx;
      velY[index] = vy;
      state[index] = 1;
      finished[index] = false;
   }

   public static void setVelocityByAngle(int angle, int power, int index) {
      bounced[index] = false;
      travelled[index] = 0;
      // At angle 0 with power 32, velX is 4096 * 32 >> 5 = 4096 and velY is 0.
      velX[index] = cos(angle) * power >> 5;
      velY[index] = sin(angle) * power >> 5;
      state[index] = 1;
      finished[index] = false;
   }

   /**
    * Folds any angle in degrees into 0 to 90, with 180 to 359 negative. For example, 210 becomes
    * 150 and then 30, with sign -1, giving -2047.
    */
   public static int sin(int angle) {
      int sign = 1;

      while(angle < 0) {
         angle += 360;
      }

      while(angle >= 360) {
         angle -= 360;
      }

      if (angle >= 180) {
         sign = -1;
         angle = 360 - angle;
      }

      if (angle > 90) {
         angle = 180 - angle;
      }

      return sign * sinTable[angle];
   }

   /**
    * Mirrors 180 to 359 onto 180 down to 1 and negates 91 to 179. For example, 120 becomes 60,
    * giving -2048.
    */
   public static int cos(int angle) {
      int sign = 1;

      while(angle < 0) {
         angle += 360;
      }

      while(angle >= 360) {
         angle -= 360;
      }

      if (angle >= 180) {
         angle = 360 - angle;
      }

      if (angle > 90) {
         sign = -1;
         angle = 180 - angle;
      }

      return sign * cosTable[angle];
   }

   static {
      capacity = 40;
      type = new byte[capacity];
      state = new byte[capacity];
      posX = new int[capacity];
      posY = new int[capacity];
      velX = new int[capacity];
      velY = new int[capacity];
      originX = new short[capacity];
      originY = new short[capacity];
      speed = new int[capacity];
      travelled = new int[capacity];
      life = new int[capacity];
      startX = new int[capacity];
      startY = new int[capacity];
      scale = new int[capacity];
      bounced = new boolean[capacity];
      hitType = new byte[capacity];
      finished = new boolean[capacity];
      cosTable = new short[]{4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4033, 4020, 4006, 3991, 3974, 3956, 3937, 3917, 3895, 3872, 3848, 3823, 3797, 3770, 3741, 3712, 3681, 3649, 3616, 3582, 3547, 3510, 3473, 3435, 3395, 3355, 3313, 3271, 3227, 3183, 3137, 3091, 3043, 2995, 2946, 2896, 2845, 2793, 2740, 2687, 2632, 2577, 2521, 2465, 2407, 2349, 2290, 2230, 2170, 2109, 2048, 1985, 1922, 1859, 1795, 1731, 1665, 1600, 1534, 1467, 1400, 1333, 1265, 1197, 1129, 1060, 990, 921, 851, 781, 711, 640, 570, 499, 428, 356, 285, 214, 142, 71, 0};
      sinTable = new short[]{0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};
   }
}
