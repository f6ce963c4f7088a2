package game2;

import game.DigitPopups;
import game.GameScreen;
import game.sms.SmsSender;
import media.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * One shell of GameScreen's 200-actor pool: the player, an enemy, a bullet, a pickup... A shell is
 * given either to a level object of /c (actorId >= 0) or to an actor spawned at run time
 * (spawnRelative, negative actorId). Positions are in 1/256 pixel, posY being the feet. Level
 * object record, at GameScreen.objectOffsets[id] in GameScreen.levelData: bytes 0-1 length, 2
 * kind, 3 parameter, 4-7 flags, 8-9 x, 10-11 y (pixels), 12-13 a second parameter, 14-21 the
 * bounds GameScreen activates the object by.
 */
public final class Actor {
   // Kinds of level objects, then of spawned actors. 62 is the key prompt GameScreen spawns.
   private static final int PLAYER = 0;
   private static final int ENEMY = 1;
   private static final int ROBOT = 2;
   private static final int PICKUP = 3;
   private static final int LEVEL_END = 4;
   private static final int BOSS = 5;
   private static final int CAMERA_LIMIT = 6;
   private static final int CUTSCENE_TRIGGER = 7;
   private static final int EXTRA = 8;
   private static final int BULLET = 10;
   private static final int GRENADE = 11;
   private static final int EXPLOSION = 12;
   private static final int SPARK = 13;
   public static final int KEY_PROMPT = 62;
   /** the player's state while dying; GameScreen keeps the soft keys closed meanwhile */
   public static final int DYING = 42;
   private static final int LYING = 1;
   /** 0.5 pixel per frame per frame */
   private static final int GRAVITY = 128;
   private static final int JUMP_SPEED = 7 << 8;
   /** frames between two shots of weapons 0-3 */
   private static final int[] weaponDelay = {6, 3, 10, 14};
   private static final int[] weaponDamage = {1, 1, 1, 4};

   public static Actor player;
   /**
    * Camera limits while their objects are active: [0] the view's left edge may not go below its
    * x, [1] its top below its y, [2] its right edge past its x, [3] its bottom past its y.
    */
   public static Actor[] doorSlots = new Actor[4];
   /** Scratch rectangle {left, top, right, bottom} shared with GameScreen. */
   public static short[] bounds = new short[4];
   private static short[] otherBounds = new short[4];
   public static int lives;
   /** grenades */
   public static int ammo;
   public static int continues;
   public static boolean[] weaponUnlocked = new boolean[5];
   /** Two values per weapon; 2i is the ammo of weapon i, shown on the HUD. */
   public static int[] weaponAmmo = new int[10];
   public static int currentWeapon;
   /** Enemies and bosses only move and shoot while this is set (from load step 95 on). */
   public static boolean aiEnabled;
   public static boolean hudReady;
   /** Demo replay buffer and its index, for state 105; this version records none. */
   public static byte[] replayData;
   public static int[] replayIndex;
   /** Lines of DialogueScript shown when the running cutscene ends; -1 for none. */
   public static int dialogueStart = -1;
   public static int dialogueEnd = -1;
   public static int rank;
   /**
    * Level objects that are gone for good (a killed enemy, a taken pickup, a used trigger): their
    * activation is refused. The table belongs to the levelData array it was made for, so every
    * level load starts a fresh one.
    */
   private static boolean[] objectDone;
   private static byte[] doneLevel;

   public int posX;
   public int posY;
   public int actorId;
   /** the GameScreen.sprites slot drawn; 17 is the player inside the robot */
   public int animationId;
   /** the frame of that sprite */
   public int actionId;
   public int shellIndex = -1;
   public Sprite sheet;
   public int counter;
   /** 2 hides the actor: not updated outside cutscenes, not drawn */
   public int flags;
   /** draw order; negative is not drawn */
   public int layer = -1;
   public int pathIndex = -1;
   public int pathStep;
   /** health, maximum health, robot health, robot maximum */
   public int[] vitals = new int[4];
   /** 0 standing or walking, 1 lying, 42 dying */
   public int state;
   private int kind = -1;
   private int parameter;
   private int velX;
   private int velY;
   private boolean mirrored;
   private boolean onGround;
   private int dropTicks;
   private int hurtTicks;
   private int fireTicks;
   private int holdTicks;
   private int pathTicks;
   private int damage;
   private boolean hostile;
   private int homeX;
   private Actor robot;

   /**
    * Takes a shell for a level object, or for a spawned actor when objectId is negative. A level
    * object that is gone for good is refused.
    */
   public boolean activate(int shell, int objectId) {
      if(objectId >= 0) {
         if(doneLevel != GameScreen.levelData) {
            objectDone = new boolean[GameScreen.objectCount];
            doneLevel = GameScreen.levelData;
         }
         if(objectDone[objectId]) {
            return false;
         }
      }

      reset();
      shellIndex = shell;
      actorId = objectId;
      return true;
   }

   /**
    * The player is never released; a released actor's reset drops any camera limit it holds.
    */
   public boolean deactivate() {
      return this != player;
   }

   /**
    * Reads the level object's record and sets the actor up for its kind.
    */
   public void initKind() {
      byte[] data = GameScreen.levelData;
      int o = GameScreen.objectOffsets[actorId];
      kind = data[o + 2];
      parameter = data[o + 3] & 0xff;
      posX = GameScreen.toShort(data[o + 8], data[o + 9]) << 8;
      posY = GameScreen.toShort(data[o + 10], data[o + 11]) << 8;
      homeX = posX;
      int level = GameScreen.level;
      switch(kind) {
      case PLAYER:
         player = this;
         hudReady = true;
         setSprite(5, 3);
         vitals[0] = vitals[1] = 100;
         vitals[3] = 1;
         if(!weaponUnlocked[currentWeapon] || weaponAmmo[currentWeapon << 1] <= 0) {
            currentWeapon = 0;
         }
         break;
      case ENEMY:
         setSprite(19, 2);
         vitals[0] = vitals[1] = 3 + level / 6;
         break;
      case ROBOT:
         setSprite(16, 1);
         vitals[0] = vitals[1] = 60;
         break;
      case PICKUP:
         setSprite(63, 1);
         actionId = parameter;
         break;
      case LEVEL_END:
         // the end marker comes from the environment sheet of the level's chapter
         setSprite(level <= 5 ? 25 : level <= 11 ? 32 : 44, 0);
         break;
      case BOSS:
         setSprite(level <= 5 ? 56 : level <= 11 ? 59 : 60, 2);
         vitals[0] = vitals[1] = 40 + level * 2;
         mirrored = true;
         break;
      case CAMERA_LIMIT:
         doorSlots[parameter] = this;
         break;
      case CUTSCENE_TRIGGER:
         // bytes 12 and 13: first and last dialogue line
         homeX = data[o + 12] << 8 | data[o + 13] & 0xff;
         break;
      case EXTRA:
         // a figure of the story (stage_new_actors), frame = parameter
         setSprite(55, 0);
         actionId = parameter;
         mirrored = true;
         break;
      default:
         break;
      }
   }

   /**
    * Empties the shell: no kind, not drawn, no path, and no camera limit held.
    */
   public void reset() {
      for(int i = 0; i < 4; i++) {
         if(doorSlots[i] == this) {
            doorSlots[i] = null;
         }
      }
      kind = -1;
      shellIndex = -1;
      actorId = -1;
      posX = posY = velX = velY = 0;
      animationId = actionId = 0;
      sheet = null;
      counter = flags = state = 0;
      layer = -1;
      pathIndex = -1;
      pathStep = pathTicks = 0;
      vitals[0] = vitals[1] = vitals[2] = vitals[3] = 0;
      mirrored = onGround = hostile = false;
      dropTicks = hurtTicks = fireTicks = holdTicks = damage = 0;
      robot = null;
   }

   public void update() {
      pathTicks = 0;
      switch(kind) {
      case PLAYER:
         updatePlayer();
         break;
      case ENEMY:
         updateEnemy();
         break;
      case ROBOT:
         // an empty robot only falls; a wrecked one explodes
         if(state == DYING) {
            objectDone[actorId] = true;
            spawnRelative(EXPLOSION, 0, false, 0, -20 << 8);
            remove();
            return;
         }
         fall();
         break;
      case PICKUP:
         if(touchesPlayer()) {
            take();
         }
         break;
      case LEVEL_END:
         if(touchesPlayer() && GameScreen.state == 15) {
            GameScreen.setState(103);
         }
         break;
      case BOSS:
         updateBoss();
         break;
      case CUTSCENE_TRIGGER:
         if(player.posX >= posX && GameScreen.cutscene < 0 && player.state != DYING) {
            startCutscene();
         }
         break;
      case BULLET:
         updateBullet();
         break;
      case GRENADE:
         posX += velX;
         velY += GRAVITY;
         posY += velY;
         if(++counter > 60 || solidAt(posX >> 8, posY >> 8)) {
            Actor blast = spawnRelative(EXPLOSION, 0, false, 0, 0);
            if(blast != null) {
               blast.damage = 5;
            }
            remove();
         }
         break;
      case EXPLOSION:
         if(counter == 0 && damage > 0) {
            blast();
         }
         actionId = counter / 4;
         if(++counter >= 16) {
            remove();
         }
         break;
      case SPARK:
         actionId = counter / 2;
         if(++counter >= 8) {
            remove();
         }
         break;
      case KEY_PROMPT:
         // updates run again only once the awaited key was pressed
         remove();
         break;
      default:
         break;
      }
   }

   /**
    * One frame of a cutscene path: point pathStep of GameScreen.cutscenePaths[cutscene][pathIndex]
    * is 8 bytes: frames to reach it, frame to show, 1 to face left, x and y (signed shorts, in
    * pixels), one unused byte. The actor moves an even share of the way each frame and goes on to
    * the next point once there; it stays on the last.
    */
   public void followPath() {
      byte[] path = GameScreen.cutscenePaths[GameScreen.cutscene][pathIndex];
      int p = pathStep << 3;
      if(p >= path.length) {
         return;
      }
      int frames = path[p] & 0xff;
      int x = GameScreen.toShort(path[p + 3], path[p + 4]) << 8;
      int y = GameScreen.toShort(path[p + 5], path[p + 6]) << 8;
      int left = frames - pathTicks;
      if(left <= 1) {
         posX = x;
         posY = y;
      } else {
         posX += (x - posX) / left;
         posY += (y - posY) / left;
      }
      actionId = path[p + 1];
      mirrored = path[p + 2] != 0;
      if(++pathTicks >= frames && p + 8 < path.length) {
         pathStep++;
         pathTicks = 0;
      }
   }

   /**
    * Draws the current frame relative to the camera; a hurt actor blinks.
    */
   public void draw(Graphics g) {
      if(sheet == null || (hurtTicks & 2) != 0) {
         return;
      }
      sheet = GameScreen.sprites[animationId];
      if(sheet.image == null) {
         sheet.image = GameScreen.spriteImages[animationId];
      }
      g.setClip(0, 0, 176, 208);
      sheet.draw(g, actionId, (posX >> 8) - GameScreen.cameraX, (posY >> 8) - GameScreen.cameraY, mirrored);
   }

   public void setAction(int action) {
      actionId = action;
      velX = 0;
   }

   /**
    * Spawns an actor of a run-time kind at this actor's position plus (dx, dy) in 1/256 pixel, dx
    * taken to the left when this actor faces left. faceLeft is the new actor's facing; action its
    * first frame. Returns null when the pool is full.
    */
   public Actor spawnRelative(int newKind, int action, boolean faceLeft, int dx, int dy) {
      Actor actor = GameScreen.activateActor(-1, false);
      if(actor == null) {
         return null;
      }
      actor.kind = newKind;
      actor.posX = posX + (mirrored ? -dx : dx);
      actor.posY = posY + dy;
      actor.mirrored = faceLeft;
      switch(newKind) {
      case BULLET:
      case GRENADE:
         actor.setSprite(14, 4);
         break;
      case EXPLOSION:
         actor.setSprite(24, 5);
         break;
      case SPARK:
         actor.setSprite(15, 5);
         break;
      case KEY_PROMPT:
         actor.setSprite(63, 6);
         break;
      default:
         break;
      }
      actor.actionId = action;
      return actor;
   }

   /**
    * The world pixel box of the current frame (which = 0, the body); a point for an actor
    * without a sprite.
    */
   public void getBounds(int which, short[] out) {
      if(sheet == null) {
         out[0] = out[2] = (short) (posX >> 8);
         out[1] = out[3] = (short) (posY >> 8);
         return;
      }
      sheet.getBox(actionId, posX >> 8, posY >> 8, mirrored, out);
   }

   private void setSprite(int slot, int drawLayer) {
      animationId = slot;
      sheet = GameScreen.sprites[slot];
      layer = drawLayer;
   }

   private void remove() {
      Actor actor = GameScreen.deactivateActor(shellIndex);
      if(actor != null) {
         actor.reset();
      }
   }

   /**
    * The player: keys as GameScreen's help text gives them. 4/6 walk, also in the air; 2 jumps,
    * stands up from lying, or climbs into a robot it stands at; 8 lies down, drops through a
    * platform when lying on one, or jumps out of the robot; 5 fires ahead, 1/3 diagonally up and,
    * held, straight up; * takes the next weapon with ammo; # throws a grenade.
    */
   private void updatePlayer() {
      if(state == DYING) {
         velX = 0;
         fall();
         if(++counter == 40) {
            endDeath();
         }
         return;
      }

      if(hurtTicks > 0) {
         hurtTicks--;
      }
      if(fireTicks > 0) {
         fireTicks--;
      }
      boolean inRobot = animationId == 17;
      velX = 0;
      if(state == LYING) {
         if(GameScreen.isKeyPressed(1)) {
            state = 0;
         } else if(GameScreen.isKeyPressed(2) && onGround && tileAt(posX >> 8, posY >> 8) == 2) {
            state = 0;
            dropTicks = 10;
         }
      } else {
         if(GameScreen.isKeyHeld(4)) {
            velX = -3 << 8;
            mirrored = true;
         } else if(GameScreen.isKeyHeld(8)) {
            velX = 3 << 8;
            mirrored = false;
         }

         if(GameScreen.isKeyPressed(1) && onGround) {
            Actor seat = inRobot ? null : robotHere();
            if(seat != null) {
               robot = seat;
               seat.flags |= 2;
               posX = seat.posX;
               vitals[2] = seat.vitals[0];
               vitals[3] = seat.vitals[1];
               animationId = 17;
            } else {
               velY = -JUMP_SPEED;
               onGround = false;
            }
         } else if(GameScreen.isKeyPressed(2)) {
            if(inRobot) {
               leaveRobot();
               velY = -JUMP_SPEED;
               onGround = false;
            } else if(onGround) {
               state = LYING;
            }
         }
      }

      if(GameScreen.isKeyPressed(1048576) || currentWeapon == 1 && GameScreen.isKeyHeld(1048576)) {
         fire(0);
      }
      if(GameScreen.isKeyPressed(32) || GameScreen.isKeyPressed(128)) {
         mirrored = GameScreen.isKeyPressed(32);
         holdTicks = 0;
         fire(1);
      } else if(GameScreen.isKeyHeld(32 | 128)) {
         if(++holdTicks > 5) {
            fire(2);
         }
      }
      if(GameScreen.isKeyPressed(16384)) {
         // the next weapon that is owned and has ammo; weapon 0 always has
         do {
            currentWeapon = (currentWeapon + 1) % 4;
         } while(currentWeapon != 0 && (!weaponUnlocked[currentWeapon] || weaponAmmo[currentWeapon << 1] <= 0));
      }
      if(GameScreen.isKeyPressed(32768) && ammo > 0 && state != LYING) {
         ammo--;
         Actor grenade = spawnRelative(GRENADE, 3, mirrored, 8 << 8, -24 << 8);
         if(grenade != null) {
            grenade.velX = mirrored ? -3 << 8 : 3 << 8;
            grenade.velY = -5 << 8;
         }
      }

      fall();
      // the player stays inside the view
      int x = posX >> 8;
      if(x < GameScreen.cameraX + 8) {
         posX = GameScreen.cameraX + 8 << 8;
      } else if(x > GameScreen.cameraX + 168) {
         posX = GameScreen.cameraX + 168 << 8;
      }

      counter++;
      if(state == LYING) {
         actionId = 4;
      } else if(!onGround) {
         actionId = 3;
      } else if(velX != 0) {
         actionId = 1 + (counter >> 2) % 2;
      } else if(GameScreen.isKeyHeld(32 | 128) && holdTicks > 5) {
         actionId = 6;
      } else {
         actionId = 0;
      }
   }

   /**
    * A shot of the current weapon, or of the robot's gun: direction 0 ahead, 1 diagonally up, 2
    * straight up. Weapons 1-3 spend a round a shot and give way to weapon 0 when empty; weapon 2
    * fires three bullets in a fan.
    */
   private void fire(int direction) {
      if(fireTicks > 0) {
         return;
      }
      int weapon = currentWeapon;
      int power = weaponDamage[weapon];
      if(animationId == 17) {
         power = 2;
         weapon = 0;
      } else if(weapon > 0 && --weaponAmmo[weapon << 1] <= 0) {
         weaponAmmo[weapon << 1] = 0;
         currentWeapon = 0;
      }
      fireTicks = weaponDelay[weapon];
      int shots = weapon == 2 ? 3 : 1;
      for(int i = 0; i < shots; i++) {
         int dx = direction == 2 ? 0 : 12 << 8;
         int dy = state == LYING ? -6 << 8 : direction == 0 ? -20 << 8 : -30 << 8;
         Actor bullet = spawnRelative(BULLET, weapon == 3 ? 2 : 0, mirrored, dx, dy);
         if(bullet == null) {
            return;
         }
         int speed = 6 << 8;
         int spread = (i - shots / 2) << 7;
         if(direction == 0) {
            bullet.velX = mirrored ? -speed : speed;
            bullet.velY = spread;
         } else if(direction == 1) {
            bullet.velX = (mirrored ? -speed : speed) * 3 / 4 + spread;
            bullet.velY = -speed * 3 / 4;
         } else {
            bullet.velX = spread;
            bullet.velY = -speed;
         }
         bullet.damage = power;
      }
   }

   /**
    * Bullets fly straight until they leave the view or hit a wall. The player's hurt enemies and
    * bosses, the others hurt the player.
    */
   private void updateBullet() {
      posX += velX;
      posY += velY;
      int x = posX >> 8;
      int y = posY >> 8;
      if(x < GameScreen.cameraX - 16 || x > GameScreen.cameraX + 192 || y < GameScreen.cameraY - 16 || y > GameScreen.cameraY + 224
            || solidAt(x, y)) {
         remove();
         return;
      }

      getBounds(0, bounds);
      if(hostile) {
         if(player.state != DYING && player.touches(bounds)) {
            player.hurt(damage);
            hit();
         }
         return;
      }

      for(int shell = GameScreen.firstActive; shell >= 0; shell = GameScreen.actorNext[shell]) {
         Actor target = GameScreen.actors[shell];
         if((target.kind == ENEMY || target.kind == BOSS) && target.vitals[0] > 0 && target.touches(bounds)) {
            target.vitals[0] -= damage;
            target.hurtTicks = 4;
            hit();
            return;
         }
      }
   }

   private void hit() {
      spawnRelative(SPARK, 0, false, 0, 0);
      remove();
   }

   /**
    * A grenade's blast, on its first frame: 5 damage to every enemy and boss within 40 pixels.
    */
   private void blast() {
      short[] area = otherBounds;
      area[0] = (short) ((posX >> 8) - 40);
      area[1] = (short) ((posY >> 8) - 40);
      area[2] = (short) ((posX >> 8) + 40);
      area[3] = (short) ((posY >> 8) + 40);
      for(int shell = GameScreen.firstActive; shell >= 0; shell = GameScreen.actorNext[shell]) {
         Actor target = GameScreen.actors[shell];
         if((target.kind == ENEMY || target.kind == BOSS) && target.vitals[0] > 0 && target.touches(area)) {
            target.vitals[0] -= damage;
            target.hurtTicks = 4;
         }
      }
   }

   /**
    * Enemies close in on the player, stop 60 pixels off and shoot every 40 frames while the player
    * is within 170 pixels. Killed, an enemy explodes, scores 100 and is gone for good.
    */
   private void updateEnemy() {
      if(vitals[0] <= 0) {
         objectDone[actorId] = true;
         GameScreen.score += 100;
         DigitPopups.addDigitPopup(100, posX >> 8, (posY >> 8) - 36);
         spawnRelative(EXPLOSION, 0, false, 0, -16 << 8);
         remove();
         return;
      }
      if(hurtTicks > 0) {
         hurtTicks--;
      }

      velX = 0;
      counter++;
      if(aiEnabled && player.state != DYING) {
         int distance = (player.posX >> 8) - (posX >> 8);
         mirrored = distance < 0;
         if(distance < 0) {
            distance = -distance;
         }
         if(distance > 60) {
            velX = mirrored ? -1 << 8 : 1 << 8;
         }
         if(counter % 40 == 20 && distance < 170) {
            Actor bullet = spawnRelative(BULLET, 1, mirrored, 12 << 8, -20 << 8);
            if(bullet != null) {
               bullet.hostile = true;
               bullet.damage = 10;
               bullet.velX = mirrored ? -3 << 8 : 3 << 8;
            }
         }
      }
      fall();
      actionId = counter % 40 >= 20 && counter % 40 < 26 ? 3 : velX != 0 ? 1 + (counter >> 2) % 2 : 0;
   }

   /**
    * A boss paces 80 pixels to the left of where it stands and back, and shoots three bullets
    * aimed at the player every 50 frames. Killed, it scores 5000, bursts in explosions for 48
    * frames and ends the level.
    */
   private void updateBoss() {
      if(state == DYING) {
         if(counter % 8 == 0) {
            spawnRelative(EXPLOSION, 0, false, GameScreen.randomInt(-24, 24) << 8, -GameScreen.randomInt(8, 56) << 8);
         }
         if(++counter >= 48) {
            objectDone[actorId] = true;
            GameScreen.setState(103);
         }
         return;
      }
      if(vitals[0] <= 0) {
         state = DYING;
         counter = 0;
         GameScreen.score += 5000;
         DigitPopups.addDigitPopup(5000, posX >> 8, (posY >> 8) - 60);
         return;
      }
      if(hurtTicks > 0) {
         hurtTicks--;
      }
      if(!aiEnabled) {
         return;
      }

      counter++;
      // 160 frames a round trip: 80 to the left, 80 back
      int step = counter % 160;
      posX = homeX - ((step < 80 ? step : 160 - step) << 8);
      mirrored = player.posX < posX;
      int phase = counter % 50;
      actionId = phase < 14 ? 1 : 0;
      if(phase == 0 || phase == 6 || phase == 12) {
         Actor bullet = spawnRelative(BULLET, 0, mirrored, 20 << 8, -30 << 8);
         if(bullet != null) {
            bullet.setSprite(64, 4);
            bullet.hostile = true;
            bullet.damage = 15;
            // aimed at a standing player's chest, at about 3 pixels per frame
            int dx = (player.posX >> 8) - (bullet.posX >> 8);
            int dy = (player.posY >> 8) - 22 - (bullet.posY >> 8);
            int length = Math.max(Math.abs(dx), Math.abs(dy)) + Math.min(Math.abs(dx), Math.abs(dy)) / 2 + 1;
            bullet.velX = dx * (3 << 8) / length;
            bullet.velY = dy * (3 << 8) / length;
         }
      }
   }

   private void take() {
      objectDone[actorId] = true;
      if(parameter == 0) {
         ammo += 5;
      } else {
         weaponUnlocked[parameter] = true;
         weaponAmmo[parameter << 1] = Math.min(9999, weaponAmmo[parameter << 1] + 60);
         currentWeapon = parameter;
      }
      remove();
   }

   /**
    * The player takes damage, in the robot's health while inside it. Afterwards the player is
    * safe for 30 frames. A wrecked robot throws the player out; at no health the player dies,
    * without the blink, so the dying frames are seen.
    */
   private void hurt(int amount) {
      if(hurtTicks > 0 || state == DYING) {
         return;
      }
      hurtTicks = 30;
      if(animationId == 17) {
         if((vitals[2] -= amount) <= 0) {
            vitals[2] = 0;
            robot.state = DYING;
            leaveRobot();
         }
         return;
      }
      if((vitals[0] -= amount) <= 0) {
         vitals[0] = 0;
         state = DYING;
         counter = hurtTicks = 0;
         actionId = 5;
      }
   }

   /**
    * After the dying frames a life is lost. With lives left the player goes on where it fell, with
    * full health; with none, the revive purchase is offered (SmsSender revives on success), and
    * the main menu follows when it cannot be bought.
    */
   private void endDeath() {
      if(--lives > 0) {
         state = 0;
         vitals[0] = vitals[1];
         hurtTicks = 60;
         setAction(0);
         return;
      }
      lives = 0;
      if(SmsSender.startPurchase((byte) 1)) {
         GameScreen.setState(32);
      } else {
         GameScreen.setState(3);
      }
   }

   private void leaveRobot() {
      robot.flags &= ~2;
      robot.posX = posX;
      robot.posY = posY;
      robot.vitals[0] = vitals[2];
      robot = null;
      animationId = 5;
   }

   private Actor robotHere() {
      getBounds(0, bounds);
      for(int shell = GameScreen.firstActive; shell >= 0; shell = GameScreen.actorNext[shell]) {
         Actor actor = GameScreen.actors[shell];
         if(actor.kind == ROBOT && (actor.flags & 2) == 0 && actor.state != DYING && actor.touches(bounds)) {
            return actor;
         }
      }
      return null;
   }

   /**
    * Starts the level's cutscene number parameter, with the player in focus, and the dialogue
    * lines this trigger names for its end.
    */
   private void startCutscene() {
      objectDone[actorId] = true;
      dialogueStart = homeX >> 8;
      dialogueEnd = homeX & 0xff;
      player.state = 0;
      player.setAction(0);
      GameScreen.cutscene = parameter;
      GameScreen.cutsceneFrame = -1;
      GameScreen.cutsceneTrigger = actorId;
      GameScreen.focusActor = player;
      GameScreen.cameraFollowsActor = true;
   }

   private boolean touchesPlayer() {
      player.getBounds(0, bounds);
      return player.state != DYING && touches(bounds);
   }

   private boolean touches(short[] box) {
      getBounds(0, otherBounds);
      return GameScreen.rectsOverlap(otherBounds, box);
   }

   /**
    * Horizontal move unless a wall stands at the leading side, then gravity. Falling feet land on
    * the top of a solid tile, or of a platform tile (type 2) when not dropping through, if they
    * were above that top the frame before; a head hitting a solid tile stops the rise.
    */
   private void fall() {
      if(dropTicks > 0) {
         dropTicks--;
      }
      if(velX != 0) {
         int side = (posX + velX >> 8) + (velX > 0 ? 6 : -6);
         int y = posY >> 8;
         if(!solidAt(side, y - 2) && !solidAt(side, y - 16)) {
            posX += velX;
         }
      }

      velY += GRAVITY;
      if(velY > 6 << 8) {
         velY = 6 << 8;
      }
      int x = posX >> 8;
      int oldY = posY >> 8;
      int newY = posY + velY >> 8;
      onGround = false;
      if(velY >= 0) {
         int tile = tileAt(x, newY);
         int top = newY & ~15;
         if((isSolid(tile) || tile == 2 && dropTicks == 0) && oldY <= top) {
            posY = top << 8;
            velY = 0;
            onGround = true;
            return;
         }
      } else if(solidAt(x, newY - 28)) {
         velY = 0;
         return;
      }
      posY += velY;
   }

   private static int tileAt(int x, int y) {
      return GameScreen.getTileType(x >> 4, y >> 4);
   }

   /**
    * Layer 0 tile types: 1 is solid; so is what lies outside the map (10 left, above and below,
    * -1 past the right edge). 2 is a platform, only stood on from above.
    */
   private static boolean isSolid(int tile) {
      return tile == 1 || tile == 10 || tile == -1;
   }

   private static boolean solidAt(int x, int y) {
      return isSolid(tileAt(x, y));
   }
}
