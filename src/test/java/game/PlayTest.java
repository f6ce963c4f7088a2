/*
 * Drives the game through the Emulator helpers, one scenario per test: each test puts a level in
 * play, feeds key presses and frames, then reads the game's fields by reflection to check
 * position, vitals, score, ammo, actors and state numbers. Most tests enter through play or
 * continueFrom with a chosen level, lives, grenade count, unlocked weapons and ammo, so each test
 * starts from a known loadout. Actors are picked out by kind number through actors, and until and
 * walkRightUntil wait on conditions between steps. The After method stops the emulator after each
 * test, so the next one starts a fresh run.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Play: levels load, the player's controls, weapons, the robot, death, level ends and continue.
 * Actor kinds as Actor numbers them: 1 enemy, 3 pickup, 5 boss, 10 bullet, 11 grenade.
 */
public class PlayTest {
   /**
    * Unlocks weapon slots 0 to 3 and leaves slot 4 locked. Tests pass it together with an ammo
    * array in the same slot order.
    */
   private static final boolean[] ALL = {true, true, true, true, false};

   @After
   public void tearDown() throws Exception {
      // Each test starts its own run through newGame or continueFrom, so the previous one must be
      // stopped first.
      stop();
   }

   /** Continues a save on the level with a new game's lives, grenades and weapons. */
   private static void play(int level) throws Exception {
      // Arguments are the level, 1 life, 10 grenades, only weapon 0 unlocked, and 9999 rounds for
      // slot 0 with none for the rest. Later tests read the 10 back as the ammo field and expect 9
      // after one throw.
      continueFrom(level, 1, 10, new boolean[] {true, false, false, false, false}, new int[] {9999, 0, 0, 0, 0});
   }

   @Test
   public void chosenStageLoadsAndPlayStartsOnTheGroundWithTheHud() throws Exception {
      newGame(0, 0);
      assertEquals(0, getInt("game.GameScreen", "level"));
      // y 176 is the ground line that the movement tests below return to; health, held in
      // vitals[0], starts at 100.
      assertEquals(176, playerY());
      assertEquals(100, ((int[]) get(player(), "vitals"))[0]);
      assertNotNull(get("game.GameScreen", "topBoard"));
      assertNotNull(get("game.GameScreen", "digitsImage"));
      assertNotNull(((Object[]) get("game.GameScreen", "gunIcons"))[0]);
   }

   @Test
   public void walkJumpLieDownAndDropThroughAPlatform() throws Exception {
      play(1);
      int x = playerX();
      hold(RIGHT, 20);
      // Holding RIGHT for 20 must carry the player more than 30 pixels, and 5 of LEFT must bring
      // them back some way.
      assertTrue(playerX() > x + 30);
      x = playerX();
      hold(LEFT, 5);
      assertTrue(playerX() < x);
      // Holding UP starts a jump: y falls below 176 within 6 frames, and 30 frames after release
      // the player is back on the ground.
      down(UP);
      frames(6);
      assertTrue(playerY() < 176);
      up(UP);
      frames(30);
      assertEquals(176, playerY());
      // DOWN lays the player down (state 1, action 4), and UP stands them up again (state 0).
      press(DOWN);
      assertEquals(1, getInt(player(), "state"));
      assertEquals(4, getInt(player(), "actionId"));
      press(UP);
      assertEquals(0, getInt(player(), "state"));
      // onto the platform of columns 20-24 (x 320-399, top 144)
      down(RIGHT);
      until(() -> playerX() >= 300);
      // UP goes down at x 300 while RIGHT stays held, so the jump arc clears the platform's left
      // edge. Releasing both at 340 leaves the player standing on the top at y 144.
      down(UP);
      until(() -> playerX() >= 340);
      up(RIGHT);
      up(UP);
      frames(30);
      assertEquals(144, playerY());
      // Two DOWN presses followed by 30 frames must take the player from 144 back to the ground at
      // 176.
      press(DOWN);
      press(DOWN);
      frames(30);
      assertEquals(176, playerY());
   }

   @Test
   public void shotsGoAheadDiagonallyAndUpAndKillAnEnemyForPoints() throws Exception {
      play(1);
      press(FIRE);
      // Bullets are kind 10. A plain shot has positive velX and zero velY, so it flies straight
      // ahead to the right.
      Object bullet = actors(10).get(0);
      assertTrue(getInt(bullet, "velX") > 0);
      assertEquals(0, getInt(bullet, "velY"));
      frames(10);
      // A single press of KEY_3 fires diagonally up and right. Held for 8 frames, it makes the
      // next bullet go straight up, with velX 0 and a negative velY.
      press(KEY_3);
      bullet = actors(10).get(0);
      assertTrue(getInt(bullet, "velX") > 0);
      assertTrue(getInt(bullet, "velY") < 0);
      frames(10);
      down(KEY_3);
      frames(8);
      bullet = actors(10).get(0);
      assertEquals(0, getInt(bullet, "velX"));
      assertTrue(getInt(bullet, "velY") < 0);
      up(KEY_3);
      // walk to the first enemy (x 420) and shoot until it dies
      walkRightUntil(() -> !actors(1).isEmpty());
      // popups is row 0 of DigitPopups.digitState, read before the kill. Its first entry must show
      // 100 afterwards, which works only if the game writes into this same array.
      int[] popups = ((int[][]) get("game.DigitPopups", "digitState"))[0];
      // Fires up to 40 times, 5 frames apart, and stops as soon as the score leaves 0. The kill
      // must award exactly 100.
      for(int i = 0; i < 40 && getInt("game.GameScreen", "score") == 0; i++) {
         press(FIRE);
         frames(5);
      }
      assertEquals(100, getInt("game.GameScreen", "score"));
      assertEquals(100, popups[0]);
   }

   @Test
   public void weaponPickupStarCyclesWeaponsAndGrenadesBlastEnemies() throws Exception {
      play(1);
      // ammo is kept as one array reference, so the checks below see changes only if the game
      // updates this array in place.
      int[] ammo = (int[]) get("game2.Actor", "weaponAmmo");
      // Weapon 1's rounds are counted in ammo[2]: 60 after the pickup, 59 after one shot.
      walkRightUntil(() -> ((boolean[]) get("game2.Actor", "weaponUnlocked"))[1]);
      assertEquals(1, getInt("game2.Actor", "currentWeapon"));
      assertEquals(60, ammo[2]);
      press(FIRE);
      assertEquals(59, ammo[2]);
      // STAR cycles among the unlocked weapons only. Here just 0 and 1 are unlocked, so it toggles
      // 1 to 0 and back to 1.
      press(STAR);
      assertEquals(0, getInt("game2.Actor", "currentWeapon"));
      press(STAR);
      assertEquals(1, getInt("game2.Actor", "currentWeapon"));
      // a grenade at the first enemy: one grenade less, and its blast kills the enemy
      walkRightUntil(() -> !actors(1).isEmpty());
      Object enemy = actors(1).get(0);
      // posX is stored shifted left by 8, so >> 8 puts it in playerX's pixel units. The grenade is
      // thrown once the enemy is within 70 pixels.
      until(() -> (getInt(enemy, "posX") >> 8) - playerX() <= 70);
      press(HASH);
      // HASH throws a grenade: the count drops from 10 to 9 and one kind-11 actor appears.
      assertEquals(9, getInt("game2.Actor", "ammo"));
      assertEquals(1, actors(11).size());
      // Gives the blast up to 100 single frames to score the kill.
      for(int i = 0; i < 100 && getInt("game.GameScreen", "score") == 0; i++) {
         frames(1);
      }
      assertEquals(100, getInt("game.GameScreen", "score"));
   }

   @Test
   public void theGrenadePickupPastTheFirstCrateAddsFiveGrenades() throws Exception {
      play(1);
      // jump the crate of columns 34-35 (x 544-575) and walk on over the pickup
      walkRightUntil(() -> playerX() >= 520);
      // RIGHT stays held throughout. UP is held from x 580 until 615, and the walk ends over the
      // pickup, which raises the 10 grenades to 15.
      down(RIGHT);
      down(UP);
      until(() -> playerX() >= 580);
      up(UP);
      until(() -> playerX() >= 615);
      up(RIGHT);
      assertEquals(15, getInt("game2.Actor", "ammo"));
   }

   @Test
   public void runTimeActorsInShellsAbove63AreFoundByTheirIds() throws Exception {
      play(1);
      // LEFT_SOFT opens state 106, where the game stops releasing actors.
      press(LEFT_SOFT);
      waitState(106);
      // while paused nothing releases actors; fill every free shell as a burst of shots would
      List<Object> spawned = new ArrayList<Object>();
      Object actor;
      // Calls activateActor(-1, false) until it returns null, which the loop takes to mean that no
      // shell is left.
      while((actor = call("game.GameScreen", "activateActor", -1, false)) != null) {
         spawned.add(actor);
      }
      // More than 64 spawned actors means shells above index 63 are in use.
      assertTrue(spawned.size() > 64);
      for(Object a : spawned) {
         // getActorSlot on each actor's actorId must return that actor's own shellIndex.
         assertEquals(getInt(a, "shellIndex"), call("game.GameScreen", "getActorSlot", getInt(a, "actorId")));
      }
   }

   @Test
   public void upAtTheRobotClimbsInAndDownJumpsOut() throws Exception {
      play(1);
      // At x 455, UP climbs into the robot: animation 17, with vitals 2 and 3 both at 60.
      walkRightUntil(() -> playerX() >= 455);
      press(UP);
      assertEquals(17, getInt(player(), "animationId"));
      int[] vitals = (int[]) get(player(), "vitals");
      assertEquals(60, vitals[2]);
      assertEquals(60, vitals[3]);
      // DOWN gets out: animation 5, and the kind-2 actor's flags drop to 0.
      press(DOWN);
      assertEquals(5, getInt(player(), "animationId"));
      assertEquals(0, getInt(actors(2).get(0), "flags"));
   }

   @Test
   public void deathCostsALifeAndTheLastOneOffersTheRevivePurchase() throws Exception {
      // Two lives and all four weapons, so one death must leave exactly one life.
      continueFrom(1, 2, 10, ALL, new int[] {9999, 0, 0, 0, 0});
      // stand before the first enemy until its shots kill the player
      walkRightUntil(() -> !actors(1).isEmpty());
      // State 42 is reached first. Waiting until lives differ from 2 then catches the moment the
      // death is charged.
      until(() -> getInt(player(), "state") == 42);
      until(() -> getInt("game2.Actor", "lives") != 2);
      assertEquals(1, getInt("game2.Actor", "lives"));
      // After the first death, play resumes in state 15 with state 0 and full health. The next
      // death, on the last life, leads to state 32, where SmsSender offers item 1.
      assertEquals(0, getInt(player(), "state"));
      assertEquals(100, ((int[]) get(player(), "vitals"))[0]);
      assertEquals(15, state());
      waitState(32);
      assertEquals(1, getInt("game.sms.SmsSender", "currentItem"));
   }

   @Test
   public void theDyingPlayerIsDrawnThroughItsDyingFrames() throws Exception {
      continueFrom(1, 2, 10, ALL, new int[] {9999, 0, 0, 0, 0});
      walkRightUntil(() -> !actors(1).isEmpty());
      until(() -> getInt(player(), "state") == 42);
      // the middle of the lying body (30 x 10, colour 0x2060ff) on each of a few frames
      for(int i = 0; i < 5; i++) {
         frames(3);
         int x = playerX() - getInt("game.GameScreen", "cameraX");
         int y = playerY() - getInt("game.GameScreen", "cameraY") - 5;
         assertEquals(0x2060ff, pixel(x, y));
      }
   }

   @Test
   public void levelEndLoadsTheNextLevel() throws Exception {
      // Level 3, 3 lives, 9999 rounds for weapons 0 to 3.
      continueFrom(3, 3, 10, ALL, new int[] {9999, 9999, 9999, 9999, 0});
      // run right, firing the machine gun and jumping the crates
      down(RIGHT);
      down(FIRE);
      // Jumps every 12 frames for as long as the state stays 15. Once the level end changes the
      // state, state 12 must show level 4.
      while(state() == 15) {
         press(UP);
         frames(12);
      }
      up(FIRE);
      up(RIGHT);
      waitState(12);
      assertEquals(4, getInt("game.GameScreen", "level"));
   }

   @Test
   public void bossKilledOnTheLastLevelShowsMissionCompleteThenTheMenu() throws Exception {
      continueFrom(17, 3, 10, ALL, new int[] {9999, 9999, 9999, 9999, 0});
      // All four weapons are unlocked with ammo, so three STAR presses step from 0 to 3.
      press(STAR);
      press(STAR);
      press(STAR);
      assertEquals(3, getInt("game2.Actor", "currentWeapon"));
      // the camera limit before the boss holds the view from going back left
      walkRightUntil(() -> ((Object[]) get("game2.Actor", "doorSlots"))[0] != null);
      // After doorSlots[0] is set, 20 frames of LEFT must leave cameraX at 440 or more, with
      // exactly one kind-5 actor present.
      hold(LEFT, 20);
      assertTrue(getInt("game.GameScreen", "cameraX") >= 440);
      assertEquals(1, actors(5).size());
      press(RIGHT);
      // lying, under the boss's aimed shots, and firing rockets
      press(DOWN);
      // Lying down, the player fires every 12 frames until the state leaves 15. The state must
      // then pass through 75 and reach 3.
      while(state() == 15) {
         press(FIRE);
         frames(12);
      }
      waitState(75);
      waitState(3);
   }

   @Test
   public void continueRestoresWhatTheLevelLoadSaved() throws Exception {
      newGame(0, 0);
      // The new game's level load has already stored the grenade count, and this throw lowers the
      // live count from 10 to 9.
      press(HASH);
      assertEquals(9, getInt("game2.Actor", "ammo"));
      // Pause, two DOWN presses and FIRE reach state 92. A further FIRE reaches state 3, and the
      // menu keys then start a load (state 12).
      press(LEFT_SOFT);
      waitState(106);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      waitState(92);
      press(FIRE);
      waitState(3);
      press(LEFT);
      press(LEFT);
      press(LEFT);
      press(LEFT);
      press(FIRE);
      waitState(12);
      // The load must restore level 0 with 10 grenades, the count stored at the level load rather
      // than the 9 left after the throw.
      assertEquals(0, getInt("game.GameScreen", "level"));
      assertEquals(10, getInt("game2.Actor", "ammo"));
   }

   @Test
   public void anEmptyWeaponGivesWayAndStarSkipsWeaponsWithoutAmmo() throws Exception {
      // Weapons 0 to 3 are unlocked but their ammo is uneven.
      continueFrom(1, 1, 10, new boolean[] {true, true, true, true, false}, new int[] {9999, 1, 0, 5, 0});
      int[] ammo = (int[]) get("game2.Actor", "weaponAmmo");
      // STAR from weapon 0 lands on 1. One shot empties ammo[2] and drops back to 0, then STAR
      // goes to 3 and back to 0, passing over the empty weapon.
      press(STAR);
      assertEquals(1, getInt("game2.Actor", "currentWeapon"));
      press(FIRE);
      assertEquals(0, ammo[2]);
      assertEquals(0, getInt("game2.Actor", "currentWeapon"));
      press(STAR);
      assertEquals(3, getInt("game2.Actor", "currentWeapon"));
      press(STAR);
      assertEquals(0, getInt("game2.Actor", "currentWeapon"));
   }

   @Test
   public void aKilledEnemyStaysDeadWhenItsPlaceComesBackIntoView() throws Exception {
      // level 5 lets the view scroll back left; its first enemy stands at x 250
      continueFrom(5, 3, 10, ALL, new int[] {9999, 9999, 9999, 9999, 0});
      walkRightUntil(() -> !actors(1).isEmpty());
      // Fires on each polled step until the score shows the kill.
      until(() -> {
         press(FIRE);
         return getInt("game.GameScreen", "score") > 0;
      });
      // Walks right until the camera passes 270, then back left until cameraX is under 150. No
      // kind-1 actor may stand at x 250 after that.
      walkRightUntil(() -> getInt("game.GameScreen", "cameraX") > 270);
      down(LEFT);
      until(() -> getInt("game.GameScreen", "cameraX") < 150);
      up(LEFT);
      for(Object enemy : actors(1)) {
         assertNotEquals(250, getInt(enemy, "posX") >> 8);
      }
   }

   @Test
   public void enemyShotsPassOverALyingPlayer() throws Exception {
      play(1);
      walkRightUntil(() -> !actors(1).isEmpty());
      // Lying down (state 1) for 150 frames in front of the first enemy must leave health at 100.
      press(DOWN);
      frames(150);
      assertEquals(100, ((int[]) get(player(), "vitals"))[0]);
      assertEquals(1, getInt(player(), "state"));
   }

   @Test
   public void aWreckedRobotThrowsThePlayerOut() throws Exception {
      play(1);
      walkRightUntil(() -> playerX() >= 455);
      press(UP);
      assertEquals(17, getInt(player(), "animationId"));
      // Health is read while inside the robot so that it can be compared after the robot is
      // wrecked.
      int health = ((int[]) get(player(), "vitals"))[0];
      // the enemies' shots wear the robot down, not the player
      until(() -> getInt(player(), "animationId") != 17);
      assertEquals(0, ((int[]) get(player(), "vitals"))[2]);
      assertEquals(health, ((int[]) get(player(), "vitals"))[0]);
      frames(5);
      assertTrue(actors(2).isEmpty());
   }
}
