package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;

/**
 * Test helper: starts MIDLET.Midlet in MicroEmulator without a window, as the README's run does,
 * presses keys through the emulator's display and reads the game's static fields. The MIDlet's
 * classes live in the emulator's MIDlet class loader, so they are reached by reflection. Frames
 * run every 10 ms instead of 70 to keep the tests short.
 */
public final class Emulator {
   public static final int KEY_1 = 49, KEY_3 = 51, KEY_5 = 53, STAR = 42, HASH = 35;
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   /** the class loader of the MIDlet started last */
   private static ClassLoader loader;

   /** the frame the emulator's display painted last */
   private static volatile MutableImage screen;

   /** Starts the MIDlet from target/classes with a memory record store. */
   public static void start() throws Exception {
      start(new File("target/classes"), true);
   }

   public static void start(File classes, boolean memoryStore) throws Exception {
      String path = "file:" + classes.getAbsolutePath() + "/";
      Headless.main(memoryStore ? new String[] {"--rms", "memory", "-cp", path, "MIDLET.Midlet"} : new String[] {"--rms", "file", "-cp", path, "MIDLET.Midlet"});
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      Field context = Common.class.getDeclaredField("emulatorContext");
      context.setAccessible(true);
      NoUiDisplayComponent display = (NoUiDisplayComponent) ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
      display.addDisplayRepaintListener(image -> screen = image);
      set("game.GameScreen", "frameDelay", Integer.valueOf(10));
   }

   /** The colour of a pixel of the frame painted last. */
   public static int pixel(int x, int y) {
      MutableImage image = screen;
      return image.getData()[y * image.getWidth() + x] & 0xffffff;
   }

   /** Ends the game loop, which destroys the MIDlet. */
   public static void stop() throws Exception {
      set("game.GameScreen", "quitRequested", Boolean.TRUE);
      Thread.sleep(100);
   }

   private static Field field(String className, String name) throws Exception {
      Class<?> c = loader.loadClass(className);
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   public static Object get(String className, String name) throws Exception {
      return field(className, name).get(null);
   }

   public static int getInt(String className, String name) throws Exception {
      return ((Number) get(className, name)).intValue();
   }

   public static void set(String className, String name, Object value) throws Exception {
      field(className, name).set(null, value);
   }

   /** A static method of the game; int and boolean arguments stand for their primitive types. */
   public static Object call(String className, String name, Object... args) throws Exception {
      Class<?>[] types = new Class<?>[args.length];
      for(int i = 0; i < args.length; i++) {
         types[i] = args[i] instanceof Integer ? int.class : args[i] instanceof Boolean ? boolean.class : args[i].getClass();
      }
      Method m = loader.loadClass(className).getDeclaredMethod(name, types);
      // a method handle, since repeated Method.invoke makes an accessor the MIDlet loader refuses
      try {
         return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
      } catch(Throwable t) {
         throw new Exception(t);
      }
   }

   /** A field of an object of the game, such as the player actor. */
   public static Object get(Object object, String name) throws Exception {
      Field f = object.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(object);
   }

   public static int getInt(Object object, String name) throws Exception {
      return ((Number) get(object, name)).intValue();
   }

   public static int state() throws Exception {
      return getInt("game.GameScreen", "state");
   }

   public static Object player() throws Exception {
      return get("game2.Actor", "player");
   }

   /** Waits up to 20 s for the state; fails with the state reached otherwise. */
   public static void waitState(int wanted) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while(state() != wanted) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("state " + state() + " instead of " + wanted);
         }
         Thread.sleep(5);
      }
   }

   /** Waits for about n frames. */
   public static void frames(int n) throws Exception {
      int start = frame();
      long end = System.currentTimeMillis() + 20000 + n * 50L;
      while(frame() - start < n && frame() >= start && System.currentTimeMillis() < end && !((Boolean) get("game.GameScreen", "quitRequested")).booleanValue()) {
         Thread.sleep(2);
      }
   }

   private static int frame() throws Exception {
      return getInt("game.GameScreen", "frameCounter");
   }

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   public static void down(int keyCode) throws Exception {
      display().keyPressed(keyCode);
      frames(2);
   }

   public static void up(int keyCode) throws Exception {
      display().keyReleased(keyCode);
      frames(2);
   }

   /** A press and release, each seen by its own frame. */
   public static void press(int keyCode) throws Exception {
      down(keyCode);
      up(keyCode);
   }

   /** Holds a key for about n frames. */
   public static void hold(int keyCode, int n) throws Exception {
      display().keyPressed(keyCode);
      frames(n);
      up(keyCode);
   }

   /** From the start to the main menu, once it has read the save (setState does after the switch). */
   public static void toMenu() throws Exception {
      start();
      waitState(3);
      frames(2);
   }

   /** Main menu item 0 (new game), stage select, first stage, until play runs. */
   public static void newGame(int chapterMoves, int stageMoves) throws Exception {
      toMenu();
      press(FIRE);
      waitState(102);
      for(int i = 0; i < chapterMoves; i++) {
         press(RIGHT);
      }
      for(int i = 0; i < stageMoves; i++) {
         press(DOWN);
      }
      press(FIRE);
      waitState(15);
      frames(5);
   }

   /** The active actors of a kind (Actor's kind numbers). */
   public static List<Object> actors(int kind) throws Exception {
      Object[] all = (Object[]) get("game.GameScreen", "actors");
      short[] next = (short[]) get("game.GameScreen", "actorNext");
      List<Object> found = new ArrayList<Object>();
      for(int shell = getInt("game.GameScreen", "firstActive"); shell >= 0; shell = next[shell]) {
         if(getInt(all[shell], "kind") == kind) {
            found.add(all[shell]);
         }
      }
      return found;
   }

   /** The player's x or y in pixels. */
   public static int playerX() throws Exception {
      return getInt(player(), "posX") >> 8;
   }

   public static int playerY() throws Exception {
      return getInt(player(), "posY") >> 8;
   }

   /**
    * Writes record 1 of FLsav in the layout of GameScreen.saveGame: weapons 0 and 1 owned, weapon
    * i's ammo in ammo[i].
    */
   public static void save(int maxLevel, int level, int lives, int grenades, boolean[] owned, int[] ammo) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(maxLevel);
      out.writeInt(level);
      out.writeInt(0);
      out.writeInt(lives);
      out.writeInt(grenades);
      out.writeInt(3);
      for(int i = 0; i < 5; i++) {
         out.writeBoolean(owned[i]);
         out.writeInt(ammo[i]);
         out.writeInt(1);
      }
      out.writeInt(maxLevel);
      RecordStore store = RecordStore.openRecordStore("FLsav", true);
      byte[] data = bytes.toByteArray();
      if(store.getNumRecords() == 0) {
         store.addRecord(data, 0, data.length);
      } else {
         store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
   }

   /** Help and back, so the main menu opens again and rereads the save. The cursor ends on help. */
   public static void reopenMenu() throws Exception {
      while(getInt("game.GameScreen", "menuSelection") != 2) {
         press(RIGHT);
      }
      press(FIRE);
      waitState(107);
      press(RIGHT_SOFT);
      waitState(3);
   }

   /** Starts, saves the given progress and continues it, until play runs. */
   public static void continueFrom(int level, int lives, int grenades, boolean[] owned, int[] ammo) throws Exception {
      toMenu();
      save(level, level, lives, grenades, owned, ammo);
      reopenMenu();
      press(LEFT);
      press(FIRE);
      waitState(15);
      frames(5);
   }

   public interface Condition {
      boolean holds() throws Exception;
   }

   /** Waits up to 3000 frames for the condition, else fails telling where the game is. */
   public static void until(Condition condition) throws Exception {
      for(int i = 0; !condition.holds(); i++) {
         if(i > 3000) {
            Object p = player();
            throw new AssertionError("not reached: state " + state() + (p == null ? "" : ", player at " + playerX() + "," + playerY() + " state "
                  + getInt(p, "state") + " health " + ((int[]) get(p, "vitals"))[0]));
         }
         frames(1);
      }
   }

   /** Holds the right key until the condition holds (see until). */
   public static void walkRightUntil(Condition condition) throws Exception {
      down(RIGHT);
      until(condition);
      up(RIGHT);
   }
}
