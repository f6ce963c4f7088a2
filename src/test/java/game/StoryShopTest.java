/*
 * Covers the story scene and dialogue, the shop and SMS purchases, the pause menu, pausing when
 * the canvas is hidden, and what a restart keeps, all through the Emulator helpers. Play starts
 * from continueFrom with a minimal loadout and a chosen number of lives. The buy helper keeps
 * sending through SmsSender until sentFlag is set, then presses the caller's confirm key. The
 * restart test clears target/home before its first start, and checks after a second start what the
 * first run bought and saved.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The story scene and dialogue, the shop and SMS purchases, the pause menu, hiding, and what
 * survives a restart.
 */
public class StoryShopTest {

   @After
   public void tearDown() throws Exception {
      stop();
   }

   private static void play(int level, int lives) throws Exception {
      // Same loadout as a new game, but with the lives chosen. With 1 life, the next death leads
      // to the revive offer.
      continueFrom(level, lives, 10, new boolean[] {true, false, false, false, false}, new int[] {9999, 0, 0, 0, 0});
   }

   /** Sends the SMS (left soft key) as often as the item needs, then confirms the success screen. */
   private static void buy(int confirmKey) throws Exception {
      press(LEFT_SOFT);
      // Waits for SmsSender to reach state 2 after each send. The loop repeats only while the
      // screen is 32, the sender is in state 2 and sentFlag is still false.
      until(() -> getInt("game.sms.SmsSender", "state") == 2);
      while(state() == 32 && getInt("game.sms.SmsSender", "state") == 2 && !((Boolean) get("game.sms.SmsSender", "sentFlag")).booleanValue()) {
         // more messages needed: any key shows the text again, then send once more
         press(FIRE);
         press(LEFT_SOFT);
         until(() -> getInt("game.sms.SmsSender", "state") == 2);
         frames(2);
      }
      // The shop and restart tests confirm with LEFT_SOFT, and the full-game and revive purchases
      // confirm with FIRE.
      press(confirmKey);
   }

   @Test
   public void firstLevelCutsceneLeadsToDialogueChunksAndAKeyPrompt() throws Exception {
      newGame(0, 0);
      // Walks until cameraFollowsActor turns true, with cutscene 0 running. Dialogue state 104
      // must then hold four text lines, with the player placed at x 240.
      walkRightUntil(() -> ((Boolean) get("game.GameScreen", "cameraFollowsActor")).booleanValue());
      assertEquals(0, getInt("game.GameScreen", "cutscene"));
      waitState(104);
      assertEquals(240, playerX());
      String[] lines = (String[]) get("game.GameScreen", "textLines");
      assertEquals(4, lines.length);
      assertEquals('长', lines[0].charAt(5));
      // the first confirm completes the chunk, the next ones move on, line by line
      press(FIRE);
      assertEquals(0, getInt("game.GameScreen", "textLine"));
      // Presses FIRE on each polled step while state 104 lasts. Play then resumes in 15 with
      // waitingForKey set and one kind-62 actor present.
      until(() -> {
         if(state() == 104) {
            press(FIRE);
         }
         return state() != 104;
      });
      assertEquals(15, state());
      assertTrue(((Boolean) get("game.GameScreen", "waitingForKey")).booleanValue());
      assertEquals(1, actors(62).size());
      int x = playerX();
      // While the key wait lasts, RIGHT must not move the player. KEY_5 ends the wait and removes
      // the kind-62 actor.
      hold(RIGHT, 10);
      assertEquals(x, playerX());
      press(KEY_5);
      assertFalse(((Boolean) get("game.GameScreen", "waitingForKey")).booleanValue());
      assertEquals(0, actors(62).size());
   }

   @Test
   public void shopSellsGrenadesOnceAndGoesBackToPlay() throws Exception {
      play(1, 1);
      // RIGHT_SOFT opens the shop (109), and its third item leads to SMS item 4. Buying it sets
      // grenades to 99 and makes purchaseCounts[4] positive.
      press(RIGHT_SOFT);
      waitState(109);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      waitState(32);
      assertEquals(4, getInt("game.sms.SmsSender", "currentItem"));
      buy(LEFT_SOFT);
      waitState(109);
      assertEquals(99, getInt("game2.Actor", "ammo"));
      assertTrue(((short[]) get("game.sms.SmsSender", "purchaseCounts"))[4] > 0);
      // A second FIRE must leave the shop in state 109 three frames later, rather than opening the
      // SMS screen again.
      press(FIRE);
      frames(3);
      assertEquals(109, state());
      press(RIGHT_SOFT);
      waitState(15);
   }

   /** Continues a save on level 2, whose load asks for purchase 0. */
   private static void continueToLevelTwo() throws Exception {
      toMenu();
      // Saves level 2 as the maximum level with one life. The continue stops at state 32 asking
      // for item 0 instead of loading.
      save(2, 2, 1, 10, new boolean[] {true, false, false, false, false}, new int[] {9999, 0, 0, 0, 0});
      reopenMenu();
      press(LEFT);
      press(FIRE);
      waitState(32);
   }

   @Test
   public void levelTwoAsksForTheFullGameAndBackReturnsToTheMenu() throws Exception {
      continueToLevelTwo();
      assertEquals(0, getInt("game.sms.SmsSender", "currentItem"));
      assertEquals(2, getInt("game.GameScreen", "level"));
      press(RIGHT_SOFT);
      waitState(3);
   }

   @Test
   public void levelTwoLoadsOnceTheFullGameIsBought() throws Exception {
      continueToLevelTwo();
      buy(FIRE);
      waitState(12);
      waitState(15);
      assertEquals(2, getInt("game.GameScreen", "level"));
   }

   @Test
   public void reviveAfterTheLastLifeResumesPlayWithFullHealth() throws Exception {
      play(1, 1);
      // Walking into the first enemy's fire on the last life leads to state 32 with item 1. Buying
      // it resumes play with one life, state 0 and health 100.
      walkRightUntil(() -> !actors(1).isEmpty());
      waitState(32);
      assertEquals(1, getInt("game.sms.SmsSender", "currentItem"));
      buy(FIRE);
      waitState(15);
      assertEquals(1, getInt("game2.Actor", "lives"));
      assertEquals(0, getInt(player(), "state"));
      assertEquals(100, ((int[]) get(player(), "vitals"))[0]);
   }

   @Test
   public void pauseMenuItemsContinueHelpReturnToMenuAndQuit() throws Exception {
      play(1, 1);
      // Pause is state 106: FIRE resumes play, the second item opens help (107) and RIGHT_SOFT
      // returns to the pause menu.
      press(LEFT_SOFT);
      waitState(106);
      press(FIRE);
      waitState(15);
      press(LEFT_SOFT);
      waitState(106);
      press(DOWN);
      press(FIRE);
      waitState(107);
      press(RIGHT_SOFT);
      waitState(106);
      // The third item leads to state 91 and RIGHT_SOFT returns. UP and FIRE reach 92, and FIRE
      // then ends at the menu (3) with no player left.
      press(DOWN);
      press(DOWN);
      press(FIRE);
      waitState(91);
      press(RIGHT_SOFT);
      waitState(106);
      press(UP);
      press(FIRE);
      waitState(92);
      press(FIRE);
      waitState(3);
      assertNull(player());
   }

   @Test
   public void hidingDuringPlayPausesUntilAKey() throws Exception {
      play(1, 1);
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      Displayable canvas = Display.getDisplay(midlet).getCurrent();
      // A Form replaces the canvas for one frame. Showing the canvas again must set paused.
      Display.getDisplay(midlet).setCurrent(new Form("call"));
      frames(1);
      Display.getDisplay(midlet).setCurrent(canvas);
      until(() -> ((Boolean) get("game.GameScreen", "paused")).booleanValue());
      // nothing updates while paused: the player's frame counter stands still
      int ticks = getInt(player(), "counter");
      frames(5);
      assertEquals(ticks, getInt(player(), "counter"));
      press(FIRE);
      assertFalse(((Boolean) get("game.GameScreen", "paused")).booleanValue());
      frames(5);
      assertTrue(getInt(player(), "counter") > ticks);
   }

   @Test
   public void purchasesAndProgressSurviveARestart() throws Exception {
      deleteAll(new File("target/home"));
      start(new File("target/classes"), false);
      waitState(3);
      // First run: save level 3, continue into play, buy the shop's second item and stop.
      save(3, 3, 1, 10, new boolean[] {true, false, false, false, false}, new int[] {9999, 0, 0, 0, 0});
      reopenMenu();
      press(LEFT);
      press(FIRE);
      waitState(15);
      frames(5);
      press(RIGHT_SOFT);
      waitState(109);
      press(DOWN);
      press(FIRE);
      waitState(32);
      buy(LEFT_SOFT);
      waitState(15);
      stop();

      start(new File("target/classes"), false);
      waitState(3);
      // After the restart, purchaseCounts[3] is still above zero, and the new game's stage select
      // already shows 9999 in weaponAmmo[2].
      assertTrue(((short[]) get("game.sms.SmsSender", "purchaseCounts"))[3] > 0);
      // a new game starts with the bought ammo
      press(FIRE);
      waitState(102);
      assertEquals(9999, ((int[]) get("game2.Actor", "weaponAmmo"))[2]);
      press(RIGHT_SOFT);
      waitState(3);
      // continue resumes the level saved before the restart
      press(RIGHT);
      press(FIRE);
      waitState(12);
      assertEquals(3, getInt("game.GameScreen", "level"));
   }

   private static void deleteAll(File file) {
      // Children are deleted before their parent because File.delete does not remove a non-empty
      // directory. listFiles returns null for a plain file or a missing path, which ends the
      // recursion.
      File[] children = file.listFiles();
      if(children != null) {
         for(File child : children) {
            deleteAll(child);
         }
      }
      file.delete();
   }
}
