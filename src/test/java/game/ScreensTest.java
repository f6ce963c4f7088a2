/*
 * Walks the screens before play through the Emulator helpers, checking state numbers and
 * GameScreen fields after each key press. Most tests reach the main menu with toMenu. The
 * stage-select and continue tests first write a save through this file's save helper and reopen
 * the menu before using it. One test starts the game from a copied class directory with an edited
 * config and wraps the MicroEmulator in a proxy that records platform requests. The After method
 * stops the emulator so each test starts fresh.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The screens before play: start, main menu, help and about, quit, stage select, continue.
 */
public class ScreensTest {

   @After
   public void tearDown() throws Exception {
      stop();
   }

   @Test
   public void startShowsLogoThenLoadsSpritesAndOpensTheMenu() throws Exception {
      // start shows state 0 with the logo loaded. States 5 and then 3 follow, and one more frame
      // is run before reading 66 sprites and the title image.
      start();
      assertEquals(0, state());
      assertNotNull(get("game.GameScreen", "logoImage"));
      waitState(5);
      waitState(3);
      frames(1);
      Object[] sprites = (Object[]) get("game.GameScreen", "sprites");
      assertEquals(66, sprites.length);
      assertEquals(7, ((int[]) get("media.Sprite", "frameCounts"))[5]);
      assertNotNull(get("game.GameScreen", "titleImage"));
   }

   @Test
   public void menuCyclesItsFiveItemsBothWays() throws Exception {
      toMenu();
      // Selection wraps both ways: from 0, RIGHT gives 1, two LEFTs give 4 by wrapping below 0,
      // and RIGHT from 4 gives 0, so the menu has five items.
      press(RIGHT);
      assertEquals(1, getInt("game.GameScreen", "menuSelection"));
      press(LEFT);
      press(LEFT);
      assertEquals(4, getInt("game.GameScreen", "menuSelection"));
      press(RIGHT);
      assertEquals(0, getInt("game.GameScreen", "menuSelection"));
   }

   @Test
   public void vendorUrlInTheConfigAddsAMenuItemThatOpensIt() throws Exception {
      // Copies target/classes whole into a temporary directory so the config can be edited without
      // touching the build output. Files.walk visits each directory before its contents, so every
      // target directory exists before a file is copied into it.
      Path copy = Files.createTempDirectory("classes");
      Path from = new File("target/classes").toPath();
      try (Stream<Path> files = Files.walk(from)) {
         for(Path p : (Iterable<Path>) files::iterator) {
            Path to = copy.resolve(from.relativize(p).toString());
            if(Files.isDirectory(p)) {
               Files.createDirectories(to);
            } else {
               Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
         }
      }
      Path config = copy.resolve("XKAbout.txt");
      // Fills the two empty entries of XKAbout.txt with a URL and a label. Each replace matches
      // only an entry that is empty and ends in CR LF.
      String text = new String(Files.readAllBytes(config), "UTF-8").replace("厂商网址:\r\n", "厂商网址:http://localhost/zone\r\n")
            .replace("厂商名称:\r\n", "厂商名称:精品专区\r\n");
      Files.write(config, text.getBytes("UTF-8"));
      start(copy.toFile(), true);
      final List<String> requests = new ArrayList<String>();
      final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
      // The proxy records the argument of every platformRequest and answers false, passing all
      // other calls to the real emulator. The finally block restores the real one even if an
      // assertion fails.
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MicroEmulator.class},
            new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  if(method.getName().equals("platformRequest")) {
                     requests.add((String) args[0]);
                     return Boolean.FALSE;
                  }
                  return method.invoke(emulator, args);
               }
            }));
      try {
         waitState(3);
         // With the URL entry set, the menu gains a sixth item, so LEFT from 0 wraps to 5. A
         // further LEFT and FIRE must have requested the configured URL exactly once, left the
         // menu at state 3 and set the label in vendorLabel.
         press(LEFT);
         assertEquals(5, getInt("game.GameScreen", "menuSelection"));
         press(LEFT);
         press(FIRE);
         assertEquals("[http://localhost/zone]", requests.toString());
         assertEquals(3, state());
         assertEquals("精品专区", get("game.sms.SmsSender", "vendorLabel"));
      } finally {
         MIDletBridge.setMicroEmulator(emulator);
      }
   }

   @Test
   public void helpScrollsAndRightSoftKeyGoesBack() throws Exception {
      toMenu();
      // Two RIGHTs and FIRE open state 107 with 15 lines, and scrollY falling over 5 frames shows
      // the text moving up.
      press(RIGHT);
      press(RIGHT);
      press(FIRE);
      waitState(107);
      assertEquals(15, getInt("game.GameScreen", "lineCount"));
      assertEquals("按8键跳出", ((String[]) get("game.GameScreen", "lines"))[14]);
      int y = getInt("game.GameScreen", "scrollY");
      frames(5);
      assertTrue(getInt("game.GameScreen", "scrollY") < y);
      press(RIGHT_SOFT);
      waitState(3);
   }

   @Test
   public void aboutScrollsAndLeftSoftKeyGoesBack() throws Exception {
      toMenu();
      // Two LEFTs and FIRE open state 108, whose item label is menuItems[3]; its 12 lines scroll
      // the same way.
      press(LEFT);
      press(LEFT);
      press(FIRE);
      waitState(108);
      assertEquals("关于信息", ((String[]) get("game.GameScreen", "menuItems"))[3]);
      assertEquals(12, getInt("game.GameScreen", "lineCount"));
      int y = getInt("game.GameScreen", "scrollY");
      frames(5);
      assertTrue(getInt("game.GameScreen", "scrollY") < y);
      press(LEFT_SOFT);
      waitState(3);
   }

   @Test
   public void quitAnswerNoReturnsAndYesEndsTheMidlet() throws Exception {
      // State 91 asks the question. DOWN and FIRE return to state 3, while FIRE held on the second
      // visit must set quitRequested and clear the MIDlet context within 5 seconds, checked every
      // 10 ms.
      toMenu();
      press(LEFT);
      press(FIRE);
      waitState(91);
      press(DOWN);
      press(FIRE);
      waitState(3);
      press(FIRE);
      waitState(91);
      down(FIRE);
      long end = System.currentTimeMillis() + 5000;
      while(MIDletBridge.getMIDletContext() != null && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
      assertTrue(((Boolean) get("game.GameScreen", "quitRequested")).booleanValue());
      assertNull(MIDletBridge.getMIDletContext());
   }

   @Test
   public void newGameOpensStageSelectWhereBackReturnsAndConfirmLoadsTheStage() throws Exception {
      toMenu();
      // FIRE on item 0 opens stage select (102). Without a save, RIGHT and DOWN cannot leave
      // chapter 0, stage 0.
      press(FIRE);
      waitState(102);
      press(RIGHT);
      press(DOWN);
      // nothing reached yet: chapter 0, stage 0 only
      assertEquals(0, getInt("game.GameScreen", "chapterSelection"));
      assertEquals(0, getInt("game.GameScreen", "stageSelection"));
      // RIGHT_SOFT backs out to state 3. FIRE twice then loads level 0 (state 12) and reaches
      // state 15.
      press(RIGHT_SOFT);
      waitState(3);
      press(FIRE);
      waitState(102);
      press(FIRE);
      waitState(12);
      assertEquals(0, getInt("game.GameScreen", "level"));
      waitState(15);
   }

   private static void save(int maxLevel, int level, int lives, int grenades) throws Exception {
      // Weapons 0 and 1 are unlocked. The 42 in slot 1 is the value the continue test expects back
      // in weaponAmmo[2].
      Emulator.save(maxLevel, level, lives, grenades, new boolean[] {true, true, false, false, false}, new int[] {9999, 42, 9999, 9999, 9999});
   }

   /** Saves progress up to maxLevel, then opens a new game's stage select from the main menu. */
   private static void stageSelectAfter(int maxLevel) throws Exception {
      toMenu();
      save(maxLevel, maxLevel, 1, 10);
      reopenMenu();
      press(LEFT);
      press(LEFT);
      press(FIRE);
      waitState(102);
   }

   @Test
   public void stageSelectOffersChaptersAndStagesUpToTheSavedMaxLevel() throws Exception {
      stageSelectAfter(7);
      // With the maximum level at 7, RIGHT moves to chapter 1, where three DOWNs stop at stage 1.
      // RIGHT wraps back to chapter 0, and the final LEFT, DOWN and FIRE must load level 7.
      press(RIGHT);
      press(DOWN);
      press(DOWN);
      press(DOWN);
      assertEquals(1, getInt("game.GameScreen", "chapterSelection"));
      assertEquals(1, getInt("game.GameScreen", "stageSelection"));
      press(RIGHT);
      assertEquals(0, getInt("game.GameScreen", "chapterSelection"));
      press(LEFT);
      press(DOWN);
      press(FIRE);
      waitState(12);
      assertEquals(7, getInt("game.GameScreen", "level"));
   }

   @Test
   public void stageSelectWithThreeLevelsFinishedStopsOnTheThirdRowAsDrawn() throws Exception {
      stageSelectAfter(3);
      // With the maximum level at 3, three DOWNs stop at stage 2.
      press(DOWN);
      press(DOWN);
      press(DOWN);
      assertEquals(2, getInt("game.GameScreen", "stageSelection"));
   }

   @Test
   public void continueResumesTheSavedLevelLivesAndWeapons() throws Exception {
      toMenu();
      // Saves level 4 with 2 lives and 7 grenades. LEFT and FIRE from the reopened menu go
      // straight to a load (12) that must restore all of these.
      save(4, 4, 2, 7);
      reopenMenu();
      press(LEFT);
      press(FIRE);
      waitState(12);
      assertEquals(4, getInt("game.GameScreen", "level"));
      assertEquals(2, getInt("game2.Actor", "lives"));
      assertEquals(7, getInt("game2.Actor", "ammo"));
      assertTrue(((boolean[]) get("game2.Actor", "weaponUnlocked"))[1]);
      assertEquals(42, ((int[]) get("game2.Actor", "weaponAmmo"))[2]);
   }
}
