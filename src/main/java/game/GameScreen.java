/*
 * Runs a side-scrolling action game on one full-screen MIDP canvas and keeps nearly all game state
 * in static fields. The run loop paces frames to about 70 ms. Each paint first turns queued key
 * snapshots into held, newly pressed and double-pressed bits, then switches on state to a screen
 * that updates and draws itself. Screens change through setState, which drops the images of the
 * screen being left and loads or resets what the next one needs. Loading screens spread their work
 * over many frames through loadProgress. During play, updateGame moves pooled actors, activates
 * level objects near the view, runs cutscenes and keeps a wrapping tile buffer in step with the
 * camera; drawGame blits that buffer under the layer-sorted actors and the HUD.
 */
package game;

import MIDLET.Midlet;

import game.sms.ScrollEffect;
import game.sms.SmsSender;
import game2.Actor;
import media.SoundPlayer;
import media.Sprite;
import script.DialogueScript;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The Runnable side is the frame loop in run; it ends the MIDlet once quitRequested is set, so
 * state 91 quits by setting that flag rather than by calling the MIDlet directly.
 */
public final class GameScreen extends Canvas implements Runnable {
   /**
    * Used for platformRequest on the vendor link and for destroyApp and notifyDestroyed after the
    * frame loop ends, so it must be assigned before either can happen.
    */
   public static Midlet midlet;
   /**
    * Replaced from paint's argument at the start of every frame; drawLoadingBar and the HUD code
    * in drawGame draw through it, so they only work while paint is running.
    */
   public static Graphics gameGraphics;
   public static DirectGraphics directGraphics;
   /**
    * Loading-step counter that the loading screens switch on. State 5 adds 10 per frame, state 6
    * adds 20, and states 12 and 31 add 1. setState zeroes it on entering any state except 2, 3 and
    * 15.
    */
   private static int loadProgress;
   /**
    * Screen id that paint switches on. It is only assigned inside setState, so the exit and entry
    * work there runs on every change.
    */
   public static int state = 0;
   public static Sprite[] sprites;
   /**
    * The level's whole entry from the packed "/c" resource, read at load step 25; step 30 parses
    * the object records and the cutscene block out of it.
    */
   public static byte[] levelData;
   /**
    * Byte offset in levelData where each object record starts, filled at load step 30.
    */
   public static int[] objectOffsets;
   /**
    * Four shorts per object at index << 2: left, top, right, bottom, so the min corner comes
    * before the max corner as rectsOverlap expects.
    */
   public static short[] objectBounds;
   private static byte[] resourceIndex;
   /**
    * Incremented at the end of every paint and zeroed by startLevel; state 2 times out on it, and
    * debug state 13 uses it as its speed ramp.
    */
   private static int frameCounter;
   private static DataInputStream resourceStream;
   public static int spriteCount;
   private static byte[] spriteFlags;
   /**
    * Sized spriteCount << 1, so slot i and slot i + spriteCount both belong to sprite i;
    * resetWorld clears both halves.
    */
   public static Image[] spriteImages;
   public static SoundPlayer[] soundPlayers;
   /**
    * Set by startLevel. The next play frame draws only black, sets cameraSnap and clears this
    * flag, so the first real frame places the camera without easing.
    */
   public static boolean levelStarting;
   /**
    * When set, updateGame calls updateCamera(false) once, jumping straight to the target, and then
    * clears it.
    */
   private static boolean cameraSnap;
   public static int level = 0;
   private static int resourceCount;
   /**
    * Face 0, style 0 and size 8 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
    */
   private static Font defaultFont = Font.getFont(0, 0, 8);
   public static Font font;
   /**
    * Which hero is played. Only hero 0 gets hero images at load step 50 and dialogue lines in
    * prepareText.
    */
   public static int hero;
   /**
    * Exit delay shared by the menu screens. They set it to 0 when a choice is made, and their
    * check transitionTimer++ >= 0 passes on the next frame, so each switch happens one frame after
    * the confirming key.
    */
   private static int transitionTimer;
   private static boolean paused;
   private static int logoTimer;
   private static Image logoImage;
   /**
    * keyPressed ignores keys while this is 0; paint sets it back to 1 after each frame.
    */
   private static int inputEnabled;
   public static int speed;
   private static int pauseSelection;
   private static String[] pauseItems;
   private static int pausePhase;
   private static int shopSelection;
   private static int shopPhase;
   private static int shopCounter;
   private static int returnPhase;
   /**
    * -1 means no lock. With any other value, every play frame in which fire, a soft key or 0 is
    * not newly pressed clears all input, and level objects are not deactivated for leaving the
    * view.
    */
   private static int inputLock;
   private static int textTicks;
   /**
    * Characters of the current line, after its six header characters, that earlier pages have
    * already shown.
    */
   private static int textOffset;
   /**
    * Characters of the current chunk revealed so far. It grows by one per frame in state 104 and
    * stops one below the page length.
    */
   private static int textLength;
   /**
    * textFirst and textLast form an inclusive range of indices into DialogueScript.lines; both are
    * -1 while no dialogue is pending.
    */
   private static int textFirst;
   private static int textLast;
   /**
    * Index into textLines of the line on show; the dialogue ends once it passes the last one.
    */
   private static int textLine;
   private static String[] textLines;
   private static int textMargin;
   private static int textSelection;
   public static boolean menuFlag;
   /**
    * 0 while endTimer times the mission-complete text; at 1 the next frame returns to the main
    * menu.
    */
   private static byte endPhase;
   private static int endTimer;
   private static int fadeColor;
   private static Image titleImage;
   private static String[] menuItems;
   private static int menuPhase;
   private static int menuSelection;
   /**
    * Output of splitLines, with room for 50 lines; lineCount says how many entries are valid.
    */
   public static String[] lines;
   public static int lineCount;
   private static int helpPhase;
   private static int helpPage;
   private static String helpText;
   private static int aboutPhase;
   private static String aboutText;
   private static int scrollY;
   public static Image arrowImage;
   /**
    * soundPhase, quitPhase, returnPhase and the other *Phase fields share one pattern: 0 waits for
    * a choice, and a non-zero value is the exit in progress, taken when transitionTimer allows.
    */
   private static int soundPhase;
   private static int yesNoSelection;
   private static int quitPhase;
   private static Image menuTopImage;
   private static Image menuBottomImage;
   public static Image backgroundImage;
   private static Image[] headImages;
   private static Image scanlineImage;
   private static Image charactersImage;
   private static int choosePhase;
   private static int chooseAlpha;
   private static int scanOffset;
   private static int chooseSelection;
   private static String[] heroDescriptions;
   private static int descriptionScroll;
   /**
    * Two x positions per choice slot, at slot << 1 and (slot << 1) + 1, for the two aim markers;
    * -1 means that marker is not drawn.
    */
   private static int[] aimPositions;
   private static int chooseResult;
   private static Image[] stageImages;
   private static Image[] stageIcons;
   private static String[] stageNames;
   private static String[] chapterNames;
   private static Image[] chapterImages;
   private static Image[] soundImages;
   private static Image[] aimFrames;
   private static Image menuArrowImage;
   private static int chapterSelection;
   private static int stageSelection;
   private static int stagePhase;
   private static int aimFrame;
   private static Image[] resultImages;
   private static Image[] resultIcons;
   /**
    * Four counters that nextLevel clears before each level.
    */
   public static int[] scores;
   private static int[] scoreTicks;
   private static int resultPhase;
   private static int resultTimer;
   private static int debugSpeed;
   private static RecordStore recordStore;
   private static byte[] saveData;
   /**
    * Highest level index reached; it is saved with the game. Stage select offers chapters 0 to
    * maxLevel / 6, and in the last of these only the stages that maxLevel % 6 has opened.
    */
   private static int maxLevel;
   private static int savedLevel;
   /**
    * -1 until loadGame finds a record; while it is -1, the menu's continue item starts a fresh run
    * as hero 0.
    */
   private static int savedHero;
   private static int savedLives;
   private static int savedAmmo;
   private static int savedContinues;
   /**
    * Two ints per weapon, at weapon << 1 and (weapon << 1) + 1, the same layout as
    * Actor.weaponAmmo.
    */
   private static int[] savedWeaponAmmo;
   private static boolean[] savedWeaponUnlocked;
   /**
    * State left by the last setState. The sound, quit, help and about screens return to it when
    * closed; because setState itself overwrites this field, returning also records the dialog as
    * the new previous state.
    */
   private static int previousState;
   private static Image loadingBoard;
   private static int loadingTicks;
   /**
    * Wall-clock time in milliseconds at which the last level load finished and play began.
    */
   public static long levelStartTime;
   private static Image backdropImage;
   /**
    * 200 preallocated actor shells. Actors are reused through the free and active lists, never
    * reallocated during play.
    */
   public static Actor[] actors;
   /**
    * Next shell in whichever list a shell is on, active or free, with -1 ending the list.
    * actorPrev is the matching back link, which lets deactivateActor unlink a shell from the
    * middle without a search.
    */
   public static short[] actorNext;
   private static short[] actorPrev;
   /**
    * Head of the active list. activateActor pushes at the head, so the newest actors are visited
    * first.
    */
   public static int firstActive;
   /**
    * Head of the free list, -1 when all 200 shells are in use; activateActor then returns null.
    */
   private static int firstFree;
   /**
    * Draw-order links rebuilt by drawGame every frame, kept apart from actorNext so sorting does
    * not disturb the active list.
    */
   private static short[] drawNext;
   /**
    * Cursor shared by the actor walks in updateGame and drawGame. updateGame stores the next link
    * here before updating an actor, so an actor that deactivates its own shell does not send the
    * walk onto the free list.
    */
   private static int iterNext;
   /**
    * Current id of each shell when it holds a dynamic (not level-object) actor; see resetWorld and
    * getActorSlot for how these ids encode the shell.
    */
   private static int[] dynamicIds;
   /**
    * Number of shells on the active list; it is only reported in the trace messages.
    */
   private static int activeCount;
   /**
    * Layer 0 holds collision tiles, read by getTileType and never drawn; layers 1 and up are drawn
    * by drawTiles.
    */
   private static int layerCount;
   /**
    * Layer sizes in tiles; layerPixelWidths and layerPixelHeights hold the same sizes << 4, in
    * pixels.
    */
   public static int[] layerWidths;
   private static int[] layerHeights;
   public static byte[][] layerTiles;
   private static int[] layerPixelWidths;
   private static int[] layerPixelHeights;
   private static boolean drawBackground;
   /**
    * When set, the next updateGame repaints the whole buffer window instead of only the strips
    * that scrolled in; startLevel sets it.
    */
   public static boolean redrawAll;
   /**
    * Tile rectangle the buffer currently holds. updateGame compares it with the camera's rectangle
    * each frame to find new columns and rows.
    */
   private static int tileLeft;
   private static int tileRight;
   private static int tileTop;
   private static int tileBottom;
   /**
    * The buffer is 192 x 224, one 16-pixel tile wider and taller than the 176 x 208 screen, so its
    * 12 x 14 tiles also cover the partly visible tile at each edge.
    */
   private static int bufferWidth;
   private static int bufferHeight;
   private static Image bufferImage;
   private static Graphics bufferGraphics;
   private static DirectGraphics bufferDirectGraphics;
   private static Image[] extraImages;
   /**
    * Tiles per row in each layer's tileset image (image width / 16), set by startLevel and used to
    * find a tile's source position.
    */
   private static int[] tilesPerRow;
   private static SoundPlayer[] extraPlayers;
   private static Image[] tileImages;
   /**
    * Dirty rectangle that updateCamera and startLevel reset to empty (-1 origin, zero size).
    */
   private static int dirtyX;
   private static int dirtyY;
   private static int dirtyWidth;
   private static int dirtyHeight;
   /**
    * Limits on the view centre, applied after easing. cameraBottom and cameraRight reset to
    * Integer.MAX_VALUE once they have clamped, so each such limit acts once.
    */
   private static int cameraTop;
   private static int cameraBottom;
   private static int cameraLeft;
   private static int cameraRight;
   /**
    * Top-left of the view in world pixels; drawGame also reads the wrapped buffer from here.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Eased per-frame camera movement carried between frames by updateCamera(true).
    */
   private static int cameraVelX;
   private static int cameraVelY;
   /**
    * View rectangle (left, top, right, bottom) matching cameraX and cameraY; updateGame tests it
    * against object bounds to decide which objects activate.
    */
   private static short[] viewRect;
   private static int viewCenterX;
   private static int viewCenterY;
   /**
    * Horizontal arena limits; when both are set (not -1), the camera and the player are held
    * between them.
    */
   private static int lockLeft;
   private static int lockRight;
   /**
    * cameraX from the previous updateCamera; in a locked arena the camera falls back to it instead
    * of crossing lockRight.
    */
   private static int lastCameraX;
   private static boolean lockedX;
   private static boolean lockedY;
   /**
    * Floor for cameraX; 0 means no floor.
    */
   private static int minCameraX;
   private static int cameraOffsetTimer;
   /**
    * Horizontal lead added to the player's x when the camera targets the player.
    */
   private static int cameraOffset;
   /**
    * Set by updateCamera when the target was pulled back to the map's right end or the right door
    * slot.
    */
   private static boolean atRightEdge;
   /**
    * In levels with level % 3 != 2, the eased camera only moves right, and it does not move
    * horizontally at all while this is set.
    */
   public static boolean cameraHold;
   private static int cutsceneCount;
   /**
    * Per cutscene: its length in frames, the number of actors it moves, those actors' ids, and one
    * path per actor at 8 bytes per step.
    */
   private static short[] cutsceneLengths;
   private static byte[] cutsceneActorCounts;
   private static short[][] cutsceneActors;
   public static byte[][][] cutscenePaths;
   /**
    * Index of the cutscene that is playing or about to play, -1 for none; once it is set, the next
    * updateGame starts it.
    */
   public static int cutscene;
   /**
    * -1 before the cutscene starts; afterwards it counts frames up to the cutscene's length.
    */
   public static int cutsceneFrame;
   /**
    * Advances by 3 per cutscene frame.
    */
   public static int cutsceneTime;
   /**
    * Object index whose live actor is deactivated when the cutscene ends.
    */
   public static int cutsceneTrigger;
   /**
    * Actor the camera tracks while cameraFollowsActor is set.
    */
   public static Actor focusActor;
   private static boolean cutscenePlaying;
   /**
    * While set, the camera tracks focusActor, only dynamic actors run their full update, object
    * actors only follow their cutscene paths, and no object activates because of the view.
    */
   public static boolean cameraFollowsActor;
   private static boolean cutsceneDone;
   /**
    * While set, updateGame does nothing else until a bit of awaitedKey is newly pressed.
    */
   public static boolean waitingForKey;
   private static int awaitedKey;
   /**
    * Number of object records in the level, read at load step 30.
    */
   public static int objectCount;
   public static int[] objectFlags;
   /**
    * Shell index of each object's live actor, -1 while it is inactive; startLevel fills it with
    * -1.
    */
   private static short[] objectShells;
   /**
    * Object index that activates even outside the view unless it has flag 0x400; -1 for none, and
    * it is cleared when a cutscene ends.
    */
   private static int forcedObject;
   /**
    * While shaking, shakeAmount flips sign every frame and is added to cameraY until shakeCount
    * runs out, so the view jitters up and down.
    */
   private static boolean shaking;
   private static int shakeCount;
   private static int shakeAmount;
   /**
    * While flashing, drawGame covers the play field in white for flashCount frames.
    */
   private static boolean flashing;
   private static int flashCount;
   public static int score;
   private static Image topBoard;
   private static Image pauseIcon;
   private static Image grenadeIcon;
   private static Image[] headIcons;
   private static Image[] gunIcons;
   private static Image topBoardRight;
   private static Image shopIcon;
   public static Image shopFrame;
   public static Image shopTitle;
   public static Image shopItems;
   public static Image shopStatus;
   private static Image digitsImage;
   /**
    * HUD positions read by index in drawGame: 0,1 head icon; 2,3 gun icon; 6,7 ammo; 10 health bar
    * width; 13,14 score; 15,16 lives; 19,20 weapon ammo.
    */
   private static int[] hudLayout;
   public static int hudSize;
   /**
    * Advanced once per drawn play frame; its parity picks which of the shop icon's two 29-pixel
    * frames is drawn.
    */
   private static int shopBlink;
   /**
    * Milliseconds spent in states 15 to 24, added up by run.
    */
   private static int playTime;
   private static long frameStart;
   private static boolean quitRequested;
   /**
    * Minimum frame time in milliseconds that run waits for.
    */
   private static int frameDelay;
   private static Random random;
   /**
    * Key bit sets in mapKey's encoding. keysHeld is the snapshot for this frame; keysPressed holds
    * bits down now but not in the previous snapshot; keysDouble holds a key pressed again within a
    * few frames.
    */
   private static int keysHeld;
   private static int keysPressed;
   private static int keysDouble;
   /**
    * lastPressed is the press waiting to be doubled, and pressTicks counts frames since it.
    */
   private static int lastPressed;
   private static int pressTicks;
   /**
    * Live key bits, changed by key and pointer events on the event thread; each change is also
    * pushed onto keyQueue.
    */
   private static int keyState;
   /**
    * Ring buffer of keyState snapshots. One slot always stays empty so that a full queue can be
    * told from an empty one, leaving room for five; queueTail is where the next snapshot goes and
    * queueHead the next to read.
    */
   private static int[] keyQueue;
   private static int queueTail;
   private static int queueHead;

   static {
      font = defaultFont;
      hero = 0;
      transitionTimer = 0;
      paused = false;
      logoTimer = 0;
      logoImage = null;
      inputEnabled = 1;
      speed = 30;
      pauseSelection = 0;
      // Four labels drawn by drawPause; state 106 acts on them by index: 0 resumes play, 1 opens
      // help, 2 asks about returning to the menu, 3 asks about quitting.
      pauseItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9\u6559\u7a0b", "\u8fd4\u56de\u4e3b\u83dc\u5355",
            "\u9000\u51fa\u6e38\u620f"};
      pausePhase = 0;
      shopSelection = 0;
      shopCounter = 0;
      returnPhase = 0;
      inputLock = -1;
      textTicks = 0;
      textOffset = 0;
      textLength = 0;
      textFirst = -1;
      textLast = -1;
      textLine = 0;
      textLines = null;
      textMargin = 10;
      textSelection = -1;
      menuFlag = false;
      endPhase = 0;
      endTimer = 0;
      fadeColor = 0;
      titleImage = null;
      // Labels for main-menu indices 0 to 4, which updateMainMenu maps to new game, continue,
      // help, about and quit.
      menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u7ee7\u7eed", "\u5e2e\u52a9\u6559\u7a0b",
            "\u5173\u4e8e\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f"};
      menuPhase = 1;
      menuSelection = 0;
      lines = new String[50];
      lineCount = 0;
      helpPhase = 0;
      helpPage = 0;
      // '|'-separated help lines, split by splitLines when help opens; each line, including the
      // last, ends with '|', which splitLines needs.
      helpText = "\u6e38\u620f\u5e2e\u52a9\uff1a|\u63094\u62166\u952e\u79fb\u52a8|\u63092\u952e\u8d77\u8df3|\u63094\u62166\u952e\u53ef\u5728\u7a7a\u4e2d\u79fb\u52a8|\u63098\u952e\u5367\u5012|\u63092\u952e\u7ad9\u8d77|\u5728\u5e73\u53f0\u4e0a\u5367\u5012\u7684\u65f6\u5019|\u518d\u63098\u952e\u4ece\u5e73\u53f0\u4e0a\u843d\u4e0b|\u63095\u952e\u5f00\u67aa\u653b\u51fb|\u63091\u62163\u952e\u659c\u4e0a\u5c04\u51fb|\u957f\u63091\u62163\u952e\u5411\u4e0a\u65b9\u5c04\u51fb|\u6309*\u952e\u5207\u6362\u5176\u4ed6\u6b66\u5668|\u6309#\u952e\u6295\u63b7\u624b\u69b4\u5f39|\u63092\u952e\u8fdb\u5165\u673a\u5668\u4eba|\u63098\u952e\u8df3\u51fa|";
      aboutPhase = 0;
      // '|'-separated lines for the about screen, in the same format as the help text.
      aboutText = "\u6e38\u620f\u540d\u79f0\uff1a|\u53cd\u6050\u5c16\u5175|\u65b0\u4e16\u7eaa\u673a\u7532v1.0|\u5f00\u53d1\u5546\uff1a|\u793a\u4f8b\u5de5\u4f5c\u5ba4|\u5ba2\u670d\u7535\u8bdd\uff1a|000-00000000|\u7535\u5b50\u90ae\u7bb1\uff1a|support@studio.example|\u7248\u6743\u4fe1\u606f\uff1a|\u793a\u4f8b\u5de5\u4f5c\u5ba4|\u7248\u6743\u6240\u6709(c)2010|";
      scrollY = 0;
      arrowImage = null;
      soundPhase = 0;
      yesNoSelection = 0;
      quitPhase = 0;
      menuTopImage = null;
      menuBottomImage = null;
      backgroundImage = null;
      headImages = new Image[]{null, null, null};
      scanlineImage = null;
      charactersImage = null;
      choosePhase = 0;
      chooseAlpha = 0;
      scanOffset = 0;
      chooseSelection = 0;
      // One scrolling description per slot on the choose screen, indexed by chooseSelection.
      heroDescriptions = new String[]{"\u6469\u6839.\u8fea\u666e\u66fc \u56fd\u7c4d\uff1a\u7f8e\u56fd \u5e74\u9f84\uff1a29\u5c81 \u8eab\u9ad8\uff1a182\u5398\u7c73 \u4f53\u91cd\uff1a70\u516c\u65a4 \u4ee3\u53f7\uff1a\u201c\u730e\u9e70\u201d",
            "\u6881\u5251 \u56fd\u7c4d\uff1a\u4e2d\u56fd \u5e74\u9f84\uff1a24\u5c81 \u8eab\u9ad8\uff1a179\u5398\u7c73 \u4f53\u91cd\uff1a60\u516c\u65a4 \u4ee3\u53f7\uff1a\u201c\u5b64\u72fc\u201d",
            "\u59d3\u540d\uff1a\u4e0d\u660e \u56fd\u7c4d\uff1a\u4e0d\u660e \u5e74\u9f84\uff1a\u4e0d\u660e \u8eab\u9ad8\uff1a181\u5398\u7c73 \u4f53\u91cd\uff1a65\u516c\u65a4 \u4ee3\u53f7\uff1a\u201c\u874e\u5b50\u201d",
            "\u5b89\u5fb7\u9c81.\u5e03\u6717 \u56fd\u7c4d\uff1a\u82f1\u56fd \u5e74\u9f84\uff1a35\u5c81 \u8eab\u9ad8\uff1a180\u5398\u7c73 \u4f53\u91cd\uff1a72\u516c\u65a4 \u4ee3\u53f7\uff1a\u201c\u96c4\u72ee\u201d"};
      descriptionScroll = 0;
      // Slot 0 has only its second marker and slot 3 only its first; neighbouring slots share x
      // positions 63, 119 and 175.
      aimPositions = new int[]{-1, 63, 63, 119, 119, 175, 175, -1};
      chooseResult = 0;
      stageImages = new Image[]{null, null, null};
      stageIcons = new Image[]{null, null, null, null};
      // Twelve stage names, four per chapter, read at i + (chapter << 2).
      stageNames = new String[]{"\u4e1b\u6797\u884c\u52a8", "\u5929\u964d\u654c\u624b", "\u9669\u5883\u6c42\u751f",
            "\u7eff\u76df\u8981\u585e", "\u6c99\u6d77\u6c89\u6d6e", "\u6f5c\u822a\u6740\u624b",
            "\u593a\u547d\u9677\u9631", "\u5e72\u6db8\u5730\u72f1", "\u9690\u79d8\u57fa\u5730",
            "\u51f6\u5668\u5de5\u5382", "\u94c1\u58c1\u5408\u56f4", "\u7edd\u5883\u53cd\u51fb"};
      chapterNames = new String[]{"\u70ed\u5e26\u98ce\u66b4", "\u6b7b\u4ea1\u8352\u6f20", "\u6df1\u5165\u654c\u7a74"};
      chapterImages = new Image[]{null, null, null};
      soundImages = new Image[]{null, null, null, null};
      aimFrames = new Image[]{null, null, null, null};
      menuArrowImage = null;
      chapterSelection = 0;
      stageSelection = 0;
      stagePhase = 0;
      aimFrame = 0;
      resultImages = new Image[]{null, null, null, null};
      resultIcons = new Image[]{null, null, null, null};
      scores = new int[]{0, 0, 0, 0};
      scoreTicks = new int[]{0, 0, 0, 0};
      resultPhase = 0;
      resultTimer = 0;
      // saveGame replaces this with the bytes it writes, so the initial size is only a
      // placeholder.
      saveData = new byte[1996];
      maxLevel = 0;
      savedLevel = 0;
      // -1 marks "no saved game" for the continue item.
      savedHero = -1;
      savedLives = 0;
      savedAmmo = 0;
      savedContinues = 0;
      savedWeaponAmmo = new int[10];
      savedWeaponUnlocked = new boolean[5];
      loadingBoard = null;
      loadingTicks = 0;
      levelStartTime = 0L;
      drawBackground = true;
      extraImages = new Image[]{null, null, null};
      tilesPerRow = new int[4];
      extraPlayers = new SoundPlayer[4];
      tileImages = new Image[4];
      viewRect = new short[4];
      lockedX = false;
      lockedY = false;
      cameraHold = false;
      waitingForKey = false;
      awaitedKey = 0;
      forcedObject = -1;
      shaking = false;
      shakeCount = 0;
      // Amplitude of the screen shake in pixels; only its sign changes while shaking.
      shakeAmount = 4;
      flashing = false;
      flashCount = 0;
      score = 0;
      topBoard = null;
      pauseIcon = null;
      grenadeIcon = null;
      headIcons = new Image[]{null, null};
      gunIcons = new Image[]{null, null, null, null, null};
      topBoardRight = null;
      shopIcon = null;
      shopFrame = null;
      shopTitle = null;
      shopItems = null;
      shopStatus = null;
      digitsImage = null;
      // Read by index in drawGame; see hudLayout.
      hudLayout = new int[]{0, 0, 117, 3, 49, 17, 147, 48, 57, 34, 60, 66, 10, 102, 22, 50, 22, 217, 39, 163, 26, 50, 37,
            183, 24, 205, 22};
      hudSize = 9;
      shopBlink = 0;
      // 70 ms per frame is about 14 frames a second.
      frameDelay = 70;
      random = new Random();
      // Six slots, five of them usable.
      keyQueue = new int[6];
   }

   public GameScreen() {
      // Full-screen mode gives the canvas the whole display, which the fixed 176 x 208 drawing
      // assumes.
      super.setFullScreenMode(true);
   }

   public static void initWorld() {
      try {
         // Must run before resetWorld or any loading state, which index these arrays.
         actors = new Actor[200];
         actorNext = new short[200];
         actorPrev = new short[200];
         drawNext = new short[200];
         dynamicIds = new int[200];
         for(int i = 0; i < 200; i++) {
            actors[i] = new Actor();
         }

         // 192 x 224 is the screen plus one tile each way; drawTiles and drawGame wrap positions
         // modulo these sizes.
         bufferWidth = 192;
         bufferHeight = 224;
         // The buffer image is created once; later calls reuse it and only refill it.
         if(bufferImage == null) {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
         }
         (bufferGraphics = bufferImage.getGraphics()).setColor(60, 30, 0);
         bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
         bufferDirectGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
      } catch (Exception e) {
         ErrorLog.log(e);
      }
   }

   /**
    * One frame of the game, called by repaint and serviceRepaints from run. It derives this
    * frame's key bits, then runs the update and drawing of the current state; exceptions thrown by
    * that state are logged and the frame still ends normally.
    */
   protected final void paint(Graphics g) {
      gameGraphics = g;
      directGraphics = DirectUtils.getDirectGraphics(g);
      gameGraphics.setFont(font);
      // take the next queued key state, or the live one when the queue is empty
      int keys;
      if(queueTail == queueHead) {
         keys = keyState;
      } else {
         keys = keyQueue[queueHead];
         queueHead = (queueHead + 1) % 6;
      }

      // Example: keysHeld was 4 and the snapshot is 5 (4 | 1), so keysPressed is 1 and the held
      // left bit is not reported as a new press.
      keysPressed = ~keysHeld & keys;
      keysHeld = keys;
      pressTicks++;
      if(keysPressed != 0) {
         // A second press of the same bit set within 4 frames counts as a double. Fire pressed at
         // one frame and again two frames later gives keysDouble 1048576; lastPressed is cleared
         // so that a third press starts a new pair.
         if(lastPressed != 0 && pressTicks < 4 && lastPressed == keysPressed) {
            keysDouble = keysPressed;
            lastPressed = 0;
         } else {
            pressTicks = 0;
            keysDouble = 0;
            lastPressed = keysPressed;
         }
      } else if(keysDouble != 0) {
         keysDouble = 0;
      }

      // Pause overlay set by hideNotify. Any newly pressed key resumes, and the early return skips
      // the state update, so play stays frozen meanwhile.
      if(paused) {
         g.setClip(0, 0, 176, 208);
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("游戏暂停", 88, 104, 17);
         if(isAnyKeyPressed()) {
            paused = false;
         }
         return;
      }

      try {
         switch(state) {
         // Logo screen: shows the logo centred for 50 frames if loadLogo found it, otherwise moves
         // on at once.
         case 0:
            if(logoImage != null) {
               g.setColor(16777215);
               g.fillRect(0, 0, 176, 208);
               g.drawImage(logoImage, 88, 104, 3);
               if(++logoTimer >= 50) {
                  setState(1);
                  logoImage = null;
               }
               break;
            }
            setState(1);
            break;
         case 1:
            setState(5);
            break;
         // Leaves for the main menu on any key, or for the shutter transition after 80 frames.
         case 2:
            if(isAnyKeyPressed()) {
               setState(3);
               break;
            }
            if(frameCounter > 80) {
               setState(7);
            }
            break;
         case 3:
            // updateMainMenu may already have switched state, so this state draws only if it is
            // still 3 and the menu is in phase 1 or 2.
            updateMainMenu();
            if(state == 3) {
               if(menuPhase != 1 && menuPhase != 2) {
                  break;
               }
               g.drawImage(titleImage, 0, 0, 0);
               g.setColor(21, 222, 238);
               // With a vendor link the menu has six positions; 4 and 5 get their own labels
               // because menuItems holds five.
               if(SmsSender.vendorUrl != null && SmsSender.vendorUrl.length() > 0) {
                  if(menuSelection == 4) {
                     if(SmsSender.vendorLabel != null && SmsSender.vendorLabel.length() > 0) {
                        g.drawString(SmsSender.vendorLabel, 88, 180, 33);
                     } else {
                        g.drawString("厂商专区", 88, 180, 33);
                     }
                  } else if(menuSelection == 5) {
                     g.drawString("退出游戏", 88, 180, 33);
                  } else {
                     g.drawString(menuItems[menuSelection], 88, 180, 33);
                  }
               } else {
                  g.drawString(menuItems[menuSelection], 88, 180, 65);
               }

               // Two arrows flank the label; the first uses transform 2, a mirror in drawRegion's
               // Sprite transform numbering.
               g.drawRegion(menuArrowImage, 0, 0, menuArrowImage.getWidth(), menuArrowImage.getHeight(), 2, 45, 168, 0);
               g.drawRegion(menuArrowImage, 0, 0, menuArrowImage.getWidth(), menuArrowImage.getHeight(), 0, 123, 168, 0);
            }
            break;
         // Initial loading: step 10 clears the world and step 40 reads the sprite table, once;
         // loadProgress rises by 10 per frame.
         case 5:
            try {
               switch(loadProgress) {
               case 10:
                  resetWorld();
                  break;
               case 40:
                  if(sprites == null) {
                     // "/a" starts with an unsigned short sprite count, then a flag byte and a
                     // long id per sprite, then the sprite records.
                     spriteCount = (resourceStream = new DataInputStream("/a".getClass().getResourceAsStream("/a")))
                           .readUnsignedShort();
                     // The image and sound arrays are sized once and kept across loads, so
                     // resetWorld can null their slots without reallocating.
                     if(spriteImages == null) {
                        spriteImages = new Image[spriteCount << 1];
                        soundPlayers = new SoundPlayer[spriteCount];
                     }

                     spriteFlags = new byte[spriteCount];
                     Sprite.resourceIds = new long[spriteCount];
                     for(int i = 0; i < spriteCount; i++) {
                        spriteFlags[i] = resourceStream.readByte();
                        Sprite.resourceIds[i] = resourceStream.readLong();
                     }

                     sprites = new Sprite[spriteCount];
                     Sprite.frameCounts = new int[spriteCount];
                     for(int i = 0; i < spriteCount; i++) {
                        // Each sprite record is preceded by an unsigned short that is read and
                        // discarded.
                        resourceStream.readUnsignedShort();
                        Sprite sprite = new Sprite();
                        sprites[i] = sprite;
                        sprite.load(resourceStream);
                        Sprite.frameCounts[i] = sprite.frameCount;
                     }

                     resourceStream.close();
                     resourceStream = null;
                  }
                  break;
               default:
                  break;
               }
            } catch (Exception exception) {
               ErrorLog.log(exception);
            }

            // Steps 0 to 100 in tens take 11 frames; the state leaves at 110, and drawLoadingBar
            // caps the shown value at 100.
            if((loadProgress += 10) > 100) {
               setState(3);
            }

            drawLoadingBar();
            break;
         case 6:
            try {
               switch(loadProgress) {
               case 0:
                  resetWorld();
                  collectGarbage();
                  break;
               case 20:
                  ((Sprite) null).image = Image.createImage("/if");
                  if(backdropImage == null) {
                     backdropImage = Image.createImage("/bj");
                  }
                  break;
               case 40:
                  prepareSounds(100);
                  break;
               default:
                  break;
               }
            } catch (Exception exception) {
               ErrorLog.log(exception);
            }

            // Steps 0, 20, 40, 60, 80 and 100 take six frames before switching to state 16.
            if((loadProgress += 20) > 100) {
               setState(16);
            }

            drawLoadingBar();
            break;
         case 7:
            ShutterTransition.drawTransition(g);
            break;
         // Level loading runs one loadLevelStep per frame and draws the progress bar after it.
         case 12:
            loadLevelStep();
            // While loading level 2, every loading frame asks SmsSender to start purchase 0; when
            // that returns true the SMS screen (state 32) takes over.
            if(level == 2) {
               if(SmsSender.startPurchase((byte)0)) {
                  setState(32);
                  break;
               }

               drawLoadingBar();
               break;
            }

            drawLoadingBar();
            break;
         // Debug free camera: direction keys move the player and the view centre directly, key 9
         // returns to play, and key 0 changes debugSpeed.
         case 13: {
            if(frameCounter > 36) {
               frameCounter = 36;
            }

            // The step grows by 2 pixels per frame while a direction is held, up to 72 with
            // frameCounter capped at 36. Positions move by step << 8 because actor coordinates
            // carry 8 fraction bits.
            int step = frameCounter << 1;
            if(isKeyPressed(8192)) {
               setState(15);
            } else if(isKeyHeld(4)) {
               Actor.player.posX -= step << 8;
               viewCenterX -= step;
            } else if(isKeyHeld(8)) {
               Actor.player.posX += step << 8;
               viewCenterX += step;
            } else if(isKeyHeld(1)) {
               Actor.player.posY -= step << 8;
               viewCenterY -= step;
            } else if(isKeyHeld(2)) {
               Actor.player.posY += step << 8;
               viewCenterY += step;
            } else if(isKeyPressed(16)) {
               // Cycles debugSpeed from 1 up to 9, then -3, -2, -1, and skips 0 by turning it into
               // 1.
               if(++debugSpeed > 9) {
                  debugSpeed = -3;
               }

               if(debugSpeed == 0) {
                  debugSpeed = 1;
               }
            } else {
               // With no key held the ramp restarts, so the next move starts slowly again.
               frameCounter = 0;
            }

            updateCamera(false);
            drawGame(g);
            break;
         }
         case 15:
            updateGame();
            // While a cutscene controls the camera, pressing 0 throws away all input.
            if(cameraFollowsActor && isKeyPressed(16)) {
               resetInput();
            }

            // First frame after startLevel: draws black and asks for a camera snap instead of
            // drawing the level.
            if(levelStarting) {
               g.setClip(0, 0, 176, 208);
               g.setColor(0);
               g.fillRect(0, 0, 176, 208);
               cameraSnap = true;
               levelStarting = false;
               break;
            }

            // updateGame can switch state (for example to dialogue), so the play field is drawn
            // only if play is still current.
            if(state == 15) {
               drawGame(g);
               // The soft keys open the pause menu (106) or the shop (109) only while the player
               // is not dying and no cutscene holds the camera.
               if(Actor.player.state != Actor.DYING && !cameraFollowsActor) {
                  if(isKeyPressed(65536)) {
                     setState(106);
                  } else if(isKeyPressed(131072)) {
                     setState(109);
                  }
               }
            }
            break;
         // Grey screen held for 101 frames before initial loading starts.
         case 31:
            gameGraphics.setClip(0, 0, 176, 208);
            gameGraphics.setColor(2105376);
            gameGraphics.fillRect(0, 0, 176, 208);
            gameGraphics.setColor(16777215);
            if(++loadProgress > 100) {
               setState(5);
            }
            break;
         case 32:
            // SmsSender runs its own update and may leave the state; it draws only if state 32 is
            // still current.
            SmsSender.updateSms();
            if(state == 32) {
               SmsSender.drawSmsScreen(g);
            }
            break;
         case 75:
            // Mission-complete timing: endTimer counts frames from 1 while endPhase is 0.
            endTimer++;
            if(endPhase == 0) {
               if(endTimer < 17) {
                  // 251658240 is 0x0F000000, a step of 15 in fadeColor's top byte. Frames 1 to 16
                  // take it from 0xFF000000 down to 0x0F000000, frames 17 to 40 hold it, frames 41
                  // to 56 bring it back to 0xFF000000, and frame 57 ends the phase.
                  fadeColor -= 251658240;
               } else if(endTimer > 40) {
                  if(endTimer < 57) {
                     fadeColor += 251658240;
                  } else {
                     endPhase = 1;
                     fadeColor = -16777216;
                     endTimer = 0;
                  }
               }
            } else {
               setState(3);
            }

            if(state == 75) {
               g.setClip(0, 0, 176, 208);
               g.setColor(0);
               g.fillRect(0, 0, 176, 208);
               if(endPhase == 0) {
                  g.setColor(21, 222, 238);
                  g.drawString("任务完成", 88, 104, 65);
               }
            }
            break;
         case 90:
            // Up and down pick a row; confirm or the back key starts the exit, and the screen
            // returns to previousState one frame later.
            if(soundPhase == 0) {
               if(isKeyPressed(1)) {
                  yesNoSelection = 0;
               }

               if(isKeyPressed(2)) {
                  yesNoSelection = 1;
               }

               if(isKeyPressed(65536) || isKeyPressed(1048576)) {
                  transitionTimer = 0;
                  DigitPopups.startScroll(1);
                  soundPhase = 1;
               } else if(isKeyPressed(131072)) {
                  transitionTimer = 0;
                  DigitPopups.startScroll(1);
                  soundPhase = 1;
               }
            } else if(transitionTimer++ >= 0) {
               setState(previousState);
            }

            if(state == 90) {
               g.drawImage(backgroundImage, 0, 0, 0);
               g.setColor(21, 222, 238);
               g.drawString("是否开启声音？", 88, 58, 17);
               g.drawString("是", 88, 86, 17);
               g.drawString("否", 88, 110, 17);
               // The arrows sit at x 58 (left, centred vertically) and, mirrored, at x 118 (right
               // edge); the second row is 20 pixels below the first.
               g.drawImage(arrowImage, 58, 90 + 20 * yesNoSelection + font.getHeight() / 2, 6);
               g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 118, 90 + 20 * yesNoSelection + font.getHeight() / 2, 10);
            }
            break;
         case 91:
            if(quitPhase == 0) {
               if(isKeyPressed(1)) {
                  yesNoSelection = 0;
               }

               if(isKeyPressed(2)) {
                  yesNoSelection = 1;
               }

               // "Yes" (row 0) sets quitRequested; run sees it after this frame and destroys the
               // MIDlet. "No" or back returns to previousState.
               if(isKeyPressed(65536) || isKeyPressed(1048576)) {
                  if(yesNoSelection == 0) {
                     quitRequested = true;
                  } else {
                     transitionTimer = 0;
                     DigitPopups.startScroll(1);
                     quitPhase = 1;
                  }
               } else if(isKeyPressed(131072)) {
                  transitionTimer = 0;
                  DigitPopups.startScroll(1);
                  quitPhase = 1;
               }
            } else if(transitionTimer++ >= 0) {
               setState(previousState);
            }

            if(state == 91) {
               g.setColor(0);
               g.fillRect(0, 0, 176, 208);
               g.drawImage(backgroundImage, 0, 0, 0);
               g.setColor(21, 222, 238);
               g.drawString("是否结束游戏？", 88, 58, 17);
               g.drawString("是", 88, 86, 17);
               g.drawString("否", 88, 110, 17);
               g.drawImage(arrowImage, 58, 90 + 20 * yesNoSelection + font.getHeight() / 2, 6);
               g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 118, 90 + 20 * yesNoSelection + font.getHeight() / 2, 10);
            }
            break;
         case 92:
            if(returnPhase == 0) {
               if(isKeyPressed(1)) {
                  yesNoSelection = 0;
               }

               if(isKeyPressed(2)) {
                  yesNoSelection = 1;
               }

               // "Yes" clears the world and goes to the main menu; "no" or back goes to the pause
               // menu, not to previousState.
               if(isKeyPressed(65536) || isKeyPressed(1048576)) {
                  DigitPopups.startScroll(1);
                  returnPhase = yesNoSelection == 0 ? 1 : 2;
                  transitionTimer = 0;
               } else if(isKeyPressed(131072)) {
                  returnPhase = 2;
                  DigitPopups.startScroll(1);
                  transitionTimer = 0;
               }
            } else if(transitionTimer++ >= 0) {
               if(returnPhase == 1) {
                  resetWorld();
                  setState(3);
               } else if(returnPhase == 2) {
                  setState(106);
               }
            }

            if(state == 92) {
               g.setColor(0);
               g.fillRect(0, 0, 176, 208);
               g.drawImage(backgroundImage, 0, 0, 0);
               g.setColor(21, 222, 238);
               g.drawString("返回菜单", 88, 20, 17);
               g.drawString("是否返回主菜单？", 88, 60, 17);
               g.drawString("是", 88, 96, 17);
               g.drawString("否", 88, 120, 17);
               g.drawImage(arrowImage, 58, 96 + 20 * yesNoSelection + font.getHeight() / 2, 6);
               g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 118, 96 + 20 * yesNoSelection + font.getHeight() / 2, 10);
            }
            break;
         case 101:
            // Character choice: left and right move over four slots clamped to 0..3; confirm
            // starts the selection effect, back returns to the menu.
            if(choosePhase == 0) {
               if(isKeyPressed(8)) {
                  chooseSelection++;
                  scanOffset = 0;
                  descriptionScroll = 700;
               }

               if(isKeyPressed(4)) {
                  chooseSelection--;
                  scanOffset = 0;
                  descriptionScroll = -200;
               }

               if(chooseSelection < 0) {
                  chooseSelection = 0;
               }

               if(chooseSelection > 3) {
                  chooseSelection = 3;
               }

               if(isKeyPressed(1048576) || isKeyPressed(65536)) {
                  choosePhase = 1;
                  scanOffset = 0;
                  chooseAlpha = 255;
               }

               if(isKeyPressed(131072)) {
                  chooseResult = 0;
                  choosePhase = 2;
                  transitionTimer = 0;
                  DigitPopups.startScroll(1);
               }
            } else if(choosePhase == 1) {
               // The slot order on screen differs from the hero numbering: slots 0 to 3 map to
               // heroes 1, 0, 3 and 2.
               if(chooseSelection == 0) {
                  hero = 1;
               } else if(chooseSelection == 1) {
                  hero = 0;
               } else if(chooseSelection == 2) {
                  hero = 3;
               } else if(chooseSelection == 3) {
                  hero = 2;
               }

               // chooseAlpha starts at 255 and drops by 15 per frame, so it reaches -400 or below
               // after 44 frames (255 - 44 * 15 = -405), and the screen then goes on to stage
               // select.
               if(chooseAlpha <= -400) {
                  chooseResult = 1;
                  choosePhase = 2;
                  transitionTimer = 0;
                  DigitPopups.startScroll(1);
               }
            } else if(choosePhase == 2 && transitionTimer++ >= 0) {
               if(chooseResult == 1) {
                  setState(102);
               } else {
                  setState(3);
               }
            }

            if(state == 101) {
               g.drawImage(menuTopImage, 0, 0, 0);
               g.drawImage(backgroundImage, 0, 0, 0);
               g.drawImage(menuBottomImage, 0, 208, 36);
               // While choosing, or after backing out, the coloured head strip shows with a moving
               // scanline; after a choice the selected-head strip shows under a fading overlay.
               if(choosePhase == 0 || choosePhase == 2 && chooseResult == 0) {
                  g.drawImage(headImages[0], 8, 67, 0);
                  g.drawRegion(headImages[1], 56 * chooseSelection, 0, 54, 93, 0, 8 + 56 * chooseSelection, 67, 0);
                  // Each slot's head is a 54 x 93 cell 56 pixels to the right of the previous one;
                  // markers with position -1 are skipped.
                  if(aimPositions[chooseSelection << 1] != -1) {
                     g.drawRegion(aimFrames[aimFrame % 4], 0, 0, 12, 29, 3, aimPositions[chooseSelection << 1], 100, 24);
                  }

                  if(aimPositions[(chooseSelection << 1) + 1] != -1) {
                     g.drawRegion(aimFrames[aimFrame % 4], 27, 0, 12, 29, 3, aimPositions[(chooseSelection << 1) + 1], 100, 0);
                  }

                  aimFrame++;
                  g.drawImage(scanlineImage, 8 + chooseSelection * 56, 67 + scanOffset, 0);
                  // The scanline moves down 3 pixels per frame and wraps to the top once it would
                  // pass the bottom of the head image.
                  if((scanOffset += 3) >= headImages[1].getHeight() - scanlineImage.getHeight()) {
                     scanOffset = 0;
                  }
               } else if(choosePhase == 1 || choosePhase == 2 && chooseResult == 1) {
                  g.drawImage(headImages[0], 8, 67, 0);
                  g.drawRegion(headImages[2], 56 * chooseSelection, 0, 54, 93, 0, 8 + 56 * chooseSelection, 67, 0);
                  // The alpha is clamped at 0 before it is shifted into the top byte, because
                  // chooseAlpha keeps falling below 0 until the exit.
                  ScrollEffect.draw(g, 8 + 56 * chooseSelection, 67, 54, 93, ((chooseAlpha < 0 ? 0 : chooseAlpha) << 24) + 16777215);
                  // The clip's top moves up 3 pixels per frame, revealing more of the character
                  // image from the bottom.
                  g.setClip(11 + chooseSelection * 55, 225 - scanOffset, 52, scanOffset);
                  g.drawImage(charactersImage, 0, 176, 0);
                  g.setClip(0, 0, 176, 208);
                  if(225 - scanOffset >= 170) {
                     g.drawImage(scanlineImage, 10 + chooseSelection * 55, 225 - scanOffset, 36);
                  }
                  scanOffset += 3;
                  chooseAlpha -= 15;
               }

               g.setClip(20, 238, 200, 100);
               g.setColor(14, 206, 222);
               g.drawString(heroDescriptions[chooseSelection], 20 - descriptionScroll, 238, 0);
               // The description scrolls left 5 pixels per frame and restarts at -200 after
               // passing 700.
               if((descriptionScroll += 5) > 700) {
                  descriptionScroll = -200;
               }

               g.setClip(0, 0, 176, 208);
            }
            break;
         case 102:
            // Stage select: left and right change the chapter, up and down the stage, confirm
            // loads the chosen level, back returns to the menu.
            if(stagePhase == 0) {
               int previousChapter = chapterSelection;
               if(isKeyPressed(4)) {
                  chapterSelection--;
               }

               if(isKeyPressed(8)) {
                  chapterSelection++;
               }

               // The chapter wraps between 0 and the highest chapter reached, maxLevel / 6.
               if(chapterSelection < 0) {
                  chapterSelection = maxLevel / 6;
               }

               if(chapterSelection > maxLevel / 6) {
                  chapterSelection = 0;
               }

               // Changing chapter puts the selection back on its first stage.
               if(previousChapter != chapterSelection) {
                  stageSelection = 0;
               }

               if(isKeyPressed(1)) {
                  stageSelection--;
               }

               if(isKeyPressed(2)) {
                  stageSelection++;
               }

               if(stageSelection < 0) {
                  stageSelection = 0;
               }

               int lastStage;
               // Earlier chapters offer all four stages. In the last chapter reached, maxLevel % 6
               // gives the last stage: 0→0, 1→1, 2→1, 3→2, 4→3, 5→3. For maxLevel 9, chapter 1
               // offers stages 0 to 2.
               if(chapterSelection < maxLevel / 6) {
                  lastStage = 3;
               } else if((lastStage = maxLevel % 6) == 2) {
                  lastStage = 1;
               } else if(lastStage >= 3 && lastStage <= 4) {
                  lastStage--;
               } else if(lastStage == 5) {
                  lastStage = 3;
               }

               if(stageSelection > lastStage) {
                  stageSelection = lastStage;
               }

               if(isKeyPressed(1048576) || isKeyPressed(65536)) {
                  DigitPopups.startScroll(1);
                  transitionTimer = 0;
                  stagePhase = 1;
               } else if(isKeyPressed(131072)) {
                  DigitPopups.startScroll(1);
                  transitionTimer = 0;
                  stagePhase = 2;
               }
            } else if(stagePhase == 1) {
               if(transitionTimer++ >= 0) {
                  // Six levels per chapter but four stages: stages 2 and 3 skip one level. Chapter
                  // 1 stage 3 gives 1 * 6 + 3 + 1 = 10, and stage 1 gives 7, so levels with index
                  // % 6 of 2 or 5 are never picked here.
                  level = chapterSelection * 6 + stageSelection;
                  if(chapterSelection == 0 && stageSelection >= 2) {
                     level++;
                  } else if(stageSelection >= 2) {
                     level++;
                  }

                  setState(12);
               }
            } else if(stagePhase == 2 && transitionTimer++ >= 0) {
               setState(3);
            }

            if(state == 102) {
               drawStageSelect(g);
            }
            break;
         case 103:
            nextLevel();
            break;
         case 104: {
            // Dialogue: reveals the current chunk one character per frame; confirm first completes
            // the chunk, then pages on, and after the last line returns to play.
            textTicks++;
            textLength++;
            // Page length from the box's inner width (176 minus two margins) over twice the width
            // of 'i'. With 'i' 3 pixels wide: 2 + 156 / 6 = 28, so a chunk reaches 27 characters.
            int pageLength = 2 + (176 - (textMargin << 1)) / (2 * font.charWidth('i'));
            if(textLength == pageLength) {
               textLength--;
            }

            if(isKeyPressed(1048576) || isKeyPressed(65536)) {
               if(textLength < pageLength - 1) {
                  textLength = pageLength - 1;
               } else {
                  // A line may end in a digit, '#' or '*'; that key character is not shown and
                  // does not count toward the text length.
                  char lastChar = textLines[textLine].charAt(textLines[textLine].length() - 1);
                  // The first six characters of a script line are a header that is never
                  // displayed.
                  int length = textLines[textLine].substring(6).length();
                  if(lastChar >= '0' && lastChar <= '9' || lastChar == '#' || lastChar == '*') {
                     length--;
                  }

                  // Pages on within the line while text is left, otherwise moves to the next line
                  // from its start.
                  if(textOffset + textLength < length) {
                     textOffset += textLength;
                     textLength = 0;
                  } else {
                     textOffset = 0;
                     textLength = 0;
                     textLine++;
                     // textFirst + textLine passes textLast exactly when every line in the range
                     // has been shown.
                     if(textFirst + textLine > textLast) {
                        // a trailing key character asks the player to press that key before play resumes
                        char keyChar;
                        if((keyChar = textLines[textLine - 1].charAt(textLines[textLine - 1].length() - 1)) >= '0'
                              && keyChar <= '9') {
                           waitingForKey = true;
                           // The digit's bit matches mapKey for keys 0, 1, 3, 7 and 9: '3' gives 1
                           // << 7 = 128, the bit key code 51 sets. Keys 2, 4, 6, 8 and 5 use the
                           // shared direction and fire bits instead.
                           awaitedKey = 1 << 4 + (keyChar - 48);
                           if(keyChar == '2') {
                              awaitedKey = 1;
                           }

                           if(keyChar == '4') {
                              awaitedKey = 4;
                           }

                           if(keyChar == '6') {
                              awaitedKey = 8;
                           }

                           if(keyChar == '8') {
                              awaitedKey = 2;
                           }

                           if(keyChar == '5') {
                              awaitedKey = 1048576;
                           }

                           // The last argument, -12288, is -48 << 8: forty-eight pixels in the
                           // actor's fixed-point units.
                           Actor.player.spawnRelative(Actor.KEY_PROMPT, 4 + (keyChar - 48), false, 0, -12288);
                        } else if(keyChar == '#') {
                           waitingForKey = true;
                           awaitedKey = 32768;
                           Actor.player.spawnRelative(Actor.KEY_PROMPT, 14, false, 0, -12288);
                        } else if(keyChar == '*') {
                           waitingForKey = true;
                           awaitedKey = 16384;
                           Actor.player.spawnRelative(Actor.KEY_PROMPT, 15, false, 0, -12288);
                        }

                        setState(15);
                     }
                  }
               }
            }

            if(state == 104) {
               drawGame(g);
               drawDialogue(g);
            }
            break;
         }
         case 105:
            // Back soft key returns to the menu; leaving this state also clears the world and the
            // replay data.
            if(isKeyPressed(131072)) {
               setState(3);
            }

            if(state == 105) {
               cameraX = 0;
               g.setColor(0);
               g.fillRect(0, 0, 176, 208);
               g.setClip(0, 0, 176, 208);
               ((Actor) null).draw(g);
               ((Actor) null).draw(g);
               g.setClip(0, 0, 176, 208);
               g.setColor(16777215);
               g.drawString("返回", 176, 208, 40);
            }
            break;
         case 106:
            // Pause menu: up and down move without wrapping, confirm acts on the item after the
            // transition frame, back resumes play.
            if(pausePhase == 0) {
               if(isKeyPressed(1)) {
                  if(--pauseSelection < 0) {
                     pauseSelection = 0;
                  }
               } else if(isKeyPressed(2)) {
                  if(++pauseSelection >= pauseItems.length) {
                     --pauseSelection;
                  }
               } else if(isKeyPressed(1048576) || isKeyPressed(65536)) {
                  pausePhase = 1;
                  DigitPopups.startScroll(1);
                  transitionTimer = 0;
               } else if(isKeyPressed(131072)) {
                  DigitPopups.startScroll(1);
                  transitionTimer = 0;
                  pausePhase = 2;
               }
            } else if(transitionTimer++ >= 0) {
               if(pausePhase == 1) {
                  // Help and the two confirm dialogs record 106 as previousState, so help returns
                  // here and the return dialog's "no" comes back here too.
                  switch(pauseSelection) {
                  case 0:
                     setState(15);
                     break;
                  case 1:
                     setState(107);
                     break;
                  case 2:
                     setState(92);
                     break;
                  case 3:
                     setState(91);
                     break;
                  default:
                     break;
                  }
               } else if(pausePhase == 2) {
                  setState(15);
               }
            }

            if(state == 106) {
               drawPause(g);
            }
            break;
         case 107:
            // Help screen: either soft key closes it, returning to previousState; left and right
            // change helpPage within 0 to 11.
            if(helpPhase == 0) {
               if(isKeyPressed(65536)) {
                  helpPhase = 1;
                  transitionTimer = 0;
                  DigitPopups.startScroll(1);
               } else if(isKeyPressed(131072)) {
                  helpPhase = 1;
                  transitionTimer = 0;
                  DigitPopups.startScroll(1);
               } else if(isKeyPressed(4)) {
                  if(--helpPage < 0) {
                     helpPage = 0;
                  }
               } else if(isKeyPressed(8) && ++helpPage == 12) {
                  --helpPage;
               }
            } else if(transitionTimer++ >= 0) {
               setState(previousState);
            }

            if(state == 107) {
               drawHelp(g);
            }
            break;
         case 108:
            // About screen: either soft key closes it, returning to previousState.
            if(aboutPhase == 0) {
               if(isKeyPressed(65536)) {
                  aboutPhase = 1;
                  transitionTimer = 0;
                  DigitPopups.startScroll(1);
               } else if(isKeyPressed(131072)) {
                  aboutPhase = 1;
                  transitionTimer = 0;
                  DigitPopups.startScroll(1);
               }
            } else if(transitionTimer++ >= 0) {
               setState(previousState);
            }

            if(state == 108) {
               drawAbout(g);
            }
            break;
         case 109:
            // Shop: up and down pick one of three items, confirm asks SmsSender to start that
            // item's purchase, back returns to play.
            if(shopPhase == 0) {
               if(isKeyPressed(1)) {
                  if(--shopSelection < 0) {
                     shopSelection = 0;
                  }
               } else if(isKeyPressed(2)) {
                  // Three shop items; item i is purchase id i + 2, the same index drawShop reads
                  // from SmsSender.purchaseCounts.
                  if(++shopSelection >= 2) {
                     shopSelection = 2;
                  }
               } else if(isKeyPressed(1048576) || isKeyPressed(65536)) {
                  // Only when SmsSender accepts the purchase does the SMS screen open; otherwise
                  // the shop stays.
                  if(SmsSender.startPurchase((byte)(2 + shopSelection))) {
                     setState(32);
                  }
               } else if(isKeyPressed(131072)) {
                  DigitPopups.startScroll(1);
                  transitionTimer = 0;
                  shopPhase = 2;
               }
            } else if(transitionTimer++ >= 0 && shopPhase == 2) {
               setState(15);
            }

            if(state == 109) {
               drawShop(g);
            }
            break;
         default:
            break;
         }
      } catch (Exception exception) {
         ErrorLog.log(exception);
      }

      // Runs after any state, even one that threw, so the frame count and key acceptance advance
      // every frame.
      frameCounter++;
      inputEnabled = 1;
   }

   /**
    * Loads the logo once; the logo state skips straight to the next state when the image is
    * missing.
    */
   public static void loadLogo() {
      try {
         if(logoImage == null) {
            logoImage = Image.createImage("/logo.png");
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   /**
    * Draws the pause menu: all items in the menu colour, 25 pixels apart from y 74, then the
    * selected item again in white over its row.
    */
   private static void drawPause(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      graphics.drawImage(backgroundImage, 0, 0, 0);
      graphics.setColor(21, 222, 238);
      graphics.drawString("游戏暂停", 88, 22, 17);

      for(int i = 0; i < pauseItems.length; ++i) {
         graphics.drawString(pauseItems[i], 88, 74 + i * 25, 33);
      }

      graphics.setColor(16777215);
      graphics.drawString(pauseItems[pauseSelection], 88, 74 + pauseSelection * 25, 33);
   }

   /**
    * Draws three shop rows 33 pixels apart. Each row gets a frame from the top half of shopFrame
    * when selected and from the bottom half otherwise, with a mirrored copy on the right.
    */
   private static void drawShop(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(backgroundImage, 0, 0, 0);
      g.setColor(21, 222, 238);
      g.drawString("商 店", 88, 22, 0);

      for(int i = 0; i < 3; i++) {
         if(i == shopSelection) {
            g.drawRegion(shopFrame, 0, 0, shopFrame.getWidth(), shopFrame.getHeight() / 2, 0, 58, 33 * shopSelection + 50, 17);
            g.drawRegion(shopFrame, 0, 0, shopFrame.getWidth(), shopFrame.getHeight() / 2, 2, 118, 33 * shopSelection + 50, 17);
         } else {
            g.drawRegion(shopFrame, 0, shopFrame.getHeight() / 2, shopFrame.getWidth(), shopFrame.getHeight() / 2, 0, 58, i * 33 + 50, 17);
            g.drawRegion(shopFrame, 0, shopFrame.getHeight() / 2, shopFrame.getWidth(), shopFrame.getHeight() / 2, 2, 118, i * 33 + 50, 17);
         }

         // shopItems holds four equal rows and the shop draws the first three.
         g.drawRegion(shopItems, 0, i * (shopItems.getHeight() / 4), shopItems.getWidth(), shopItems.getHeight() / 4, 0, 82, i * 33 + 55, 17);
         // Purchase ids 2 to 4 belong to rows 0 to 2; the top half of shopStatus marks items
         // already bought.
         if(SmsSender.purchaseCounts[i + 2] > 0) {
            g.drawRegion(shopStatus, 0, 0, shopStatus.getWidth(), shopStatus.getHeight() / 2, 0, 133, i * 33 + 55, 17);
         } else {
            g.drawRegion(shopStatus, 0, shopStatus.getHeight() / 2, shopStatus.getWidth(), shopStatus.getHeight() / 2, 0, 133, i * 33 + 55, 17);
         }
      }

      g.setClip(0, 0, 176, 208);
      g.drawImage(shopTitle, 28, 48, 17);
   }

   /**
    * The dialogue box over the bottom of the play field: the current chunk of the line, from
    * character 6 (after the head) plus textOffset, textLength characters long and without the
    * trailing key character, wrapped to the box width.
    */
   private static void drawDialogue(Graphics g) {
      String line = textLines[textLine];
      char lastChar = line.charAt(line.length() - 1);
      int end = line.length();
      if(lastChar >= '0' && lastChar <= '9' || lastChar == '#' || lastChar == '*') {
         end--;
      }

      // The start is clamped to the text end, so an offset past the end gives an empty chunk
      // rather than an exception.
      int start = Math.min(6 + textOffset, end);
      String chunk = line.substring(start, Math.min(start + textLength, end));
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      // The box covers the bottom 68 pixels of the screen, and text rows start at y 146 with 2
      // pixels between them.
      g.fillRect(0, 140, 176, 68);
      g.setColor(21, 222, 238);
      g.drawRect(2, 142, 171, 63);
      int y = 146;
      int from = 0;
      for(int i = 1; i <= chunk.length(); i++) {
         // a row ends before the character that would pass the box's inner width
         if(i == chunk.length() || font.stringWidth(chunk.substring(from, i + 1)) > 176 - (textMargin << 1)) {
            g.drawString(chunk.substring(from, i), textMargin, y, 20);
            y += font.getHeight() + 2;
            from = i;
         }
      }
   }

   /**
    * Copies the script lines textFirst to textLast into textLines and rewinds the dialogue
    * position; setState calls it on entering state 104, so both bounds must be set first.
    */
   private static void prepareText() {
      textLines = new String[textLast - textFirst + 1];

      for(int i = 0; i < textLines.length; ++i) {
         // Lines are copied only for hero 0.
         if(hero == 0) {
            textLines[i] = new String(DialogueScript.lines[textFirst + i]);
         }
      }

      textTicks = 0;
      textLine = 0;
      textOffset = 0;
   }

   /**
    * Main-menu logic: phase 0 waits for any key, phase 1 moves the selection and confirms, phase 2
    * performs the chosen item on the frame after confirming.
    */
   private static void updateMainMenu() {
      if(menuPhase == 0) {
         if(isAnyKeyPressed()) {
            menuPhase = 1;
            scanOffset = 0;
            return;
         }
      } else if(menuPhase == 1) {
         // Moving left past the first item wraps to the last, which is 5 with a vendor link and 4
         // without.
         if(isKeyPressed(4) && --menuSelection < 0) {
            if(SmsSender.vendorUrl != null && SmsSender.vendorUrl.length() > 0) {
               menuSelection = 5;
            } else {
               menuSelection = 4;
            }
         }

         if(isKeyPressed(8) && ++menuSelection > (SmsSender.vendorUrl != null && SmsSender.vendorUrl.length() > 0 ? 5 : 4)) {
            menuSelection = 0;
         }

         if(isKeyPressed(1048576) || isKeyPressed(65536)) {
            // Item 4 with a vendor link opens it through the platform and stays on the menu.
            if(menuSelection == 4 && SmsSender.vendorUrl != null && SmsSender.vendorUrl.length() > 0) {
               try {
                  midlet.platformRequest(SmsSender.vendorUrl);
                  return;
               } catch (Exception exception) {
                  exception.printStackTrace();
                  return;
               }
            }

            menuPhase = 2;
            DigitPopups.startScroll(1);
            transitionTimer = 0;
            return;
         }
      } else if(menuPhase == 2) {
         if(transitionTimer++ < 0) {
            return;
         }

         switch(menuSelection) {
         case 0:
            // Purchases 2, 3 and 4, the shop's three items, give three lives, full ammo for weapon
            // slots 2 to 8, and 99 ammo instead of 10.
            if(SmsSender.purchaseCounts[2] > 0) {
               Actor.lives = 3;
            } else {
               Actor.lives = 1;
            }

            if(SmsSender.purchaseCounts[4] > 0) {
               Actor.ammo = 99;
            } else {
               Actor.ammo = 10;
            }

            Actor.continues = 3;
            // A new game unlocks only weapon 0.
            Actor.weaponUnlocked[0] = true;

            for(int i = 1; i <= 4; ++i) {
               Actor.weaponUnlocked[i] = false;
            }

            // Weapon ammo is stored in pairs; the even entry of each pair is what the HUD shows.
            Actor.weaponAmmo[0] = 9999;
            Actor.weaponAmmo[1] = 9999;
            if(SmsSender.purchaseCounts[3] > 0) {
               Actor.weaponAmmo[2] = 9999;
               Actor.weaponAmmo[4] = 9999;
               Actor.weaponAmmo[6] = 9999;
               Actor.weaponAmmo[8] = 9999;
            } else {
               Actor.weaponAmmo[2] = 0;
               Actor.weaponAmmo[4] = 0;
               Actor.weaponAmmo[6] = 0;
               Actor.weaponAmmo[8] = 0;
            }

            Actor.weaponAmmo[3] = 1;
            Actor.weaponAmmo[5] = 1;
            Actor.weaponAmmo[7] = 2;
            Actor.weaponAmmo[9] = 0;
            // hero is set to 0 after the switch to stage select, so that screen starts with hero 0
            // chosen.
            setState(102);
            hero = 0;
            return;
         case 1:
            // Continue restores the saved run into Actor's fields and loads the saved level
            // directly.
            if(savedHero != -1) {
               hero = savedHero;
               level = savedLevel;
               Actor.lives = savedLives;
               Actor.ammo = savedAmmo;
               Actor.continues = savedContinues;

               for(int i = 0; i < 5; ++i) {
                  Actor.weaponUnlocked[i] = savedWeaponUnlocked[i];
                  Actor.weaponAmmo[i << 1] = savedWeaponAmmo[i << 1];
                  Actor.weaponAmmo[(i << 1) + 1] = savedWeaponAmmo[(i << 1) + 1];
               }

               setState(12);
               return;
            }
            hero = 0;
            setState(12);
            return;
         case 2:
            setState(107);
            return;
         case 3:
            setState(108);
            return;
         case 4:
         case 5:
            // Item 5 exists only with a vendor link; item 4 reaches here only without one, since
            // with a link it opens the link instead.
            setState(91);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Splits text at each '|' into lines and sets lineCount. Text after the last '|' is dropped, so
    * "a|b|" gives two lines and "a|b" only one; at most 50 lines fit.
    */
   public static void splitLines(String text) {
      int i = 0;
      int j = 0;

      String line;
      for(line = ""; i < text.length(); ++i) {
         char c;
         if((c = text.charAt(i)) == '|') {
            lines[j] = line;
            ++j;
            line = "";
         } else {
            line = line + c;
         }
      }

      lineCount = j;
   }

   /**
    * Scrolls the help lines upward 2 pixels per frame inside the clip from y 37 to 177, with lines
    * font height + 5 apart.
    */
   private static void drawHelp(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(backgroundImage, 0, 0, 0);
      g.setColor(21, 222, 238);
      g.setClip(0, 37, 176, 140);

      for(int i = 0; i < lineCount; ++i) {
         g.drawString(lines[i], 88, scrollY + i * (font.getHeight() + 5), 17);
      }

      // Starting from 104, the text leaves the top at -240 and comes back in from the bottom at
      // 208.
      if((scrollY -= 2) < -240) {
         scrollY = 208;
      }

      g.setClip(0, 0, 176, 208);
   }

   /**
    * Same scroller as drawHelp, but it restarts once scrollY falls below -200.
    */
   private static void drawAbout(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(backgroundImage, 0, 0, 0);
      g.setColor(21, 222, 238);
      g.setClip(0, 37, 176, 140);

      for(int i = 0; i < lineCount; ++i) {
         g.drawString(lines[i], 88, scrollY + i * (font.getHeight() + 5), 17);
      }

      if((scrollY -= 2) < -200) {
         scrollY = 208;
      }

      g.setClip(0, 0, 176, 208);
   }

   /**
    * Draws the chapter title between two arrows and the stage names open in this chapter, with the
    * arrow at the selected stage.
    */
   private static void drawStageSelect(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(backgroundImage, 0, 0, 0);
      g.setColor(21, 222, 238);
      g.drawString(chapterNames[chapterSelection], 88, 14, 17);
      g.drawRegion(menuArrowImage, 0, 0, menuArrowImage.getWidth(), menuArrowImage.getHeight(), 2, 45, 15, 0);
      g.drawRegion(menuArrowImage, 0, 0, menuArrowImage.getWidth(), menuArrowImage.getHeight(), 0, 124, 15, 0);
      int lastStage;
      if(chapterSelection < maxLevel / 6) {
         lastStage = 3;
      } else if((lastStage = maxLevel % 6) == 2) {
         lastStage = 1;
      } else if(lastStage >= 3 && lastStage <= 4) {
         --lastStage;
      } else if(lastStage == 5) {
         lastStage = 3;
      }

      g.setColor(21, 222, 238);

      // Stage names are looked up at i + (chapter << 2): four per chapter.
      for(int i = 0; i <= lastStage; ++i) {
         g.drawString(stageNames[i + (chapterSelection << 2)], 88, 46 + i * 25, 17);
      }

      g.setClip(0, 0, 176, 208);
      g.drawRegion(menuArrowImage, 0, 0, menuArrowImage.getWidth(), menuArrowImage.getHeight(), 0, 45, 46 + 25 * stageSelection, 0);
   }

   /**
    * Clears the per-level counters and loads the next level; after level 17 (eighteen levels in
    * all) it shows the ending instead.
    */
   private static void nextLevel() {
      for(int i = 0; i < 4; i++) {
         scores[i] = 0;
      }

      if(++level == 18) {
         setState(75);
         return;
      }

      setState(12);
   }

   /**
    * Reads record 1 of the "FLsav" store, creating the store if it is absent. Layout: max level,
    * level, hero, lives, ammo, continues, then per weapon a boolean and two ints. Returns true
    * when there is no record yet, false only on an error.
    */
   private static boolean loadGame() {
      try {
         if((recordStore = RecordStore.openRecordStore("FLsav", true)).getNumRecords() > 0) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dataStream;
            maxLevel = (dataStream = new DataInputStream(byteStream)).readInt();
            savedLevel = dataStream.readInt();
            savedHero = dataStream.readInt();
            savedLives = dataStream.readInt();
            savedAmmo = dataStream.readInt();
            savedContinues = dataStream.readInt();
            for(int i = 0; i < 5; i++) {
               savedWeaponUnlocked[i] = dataStream.readBoolean();
               savedWeaponAmmo[i << 1] = dataStream.readInt();
               savedWeaponAmmo[(i << 1) + 1] = dataStream.readInt();
            }
            dataStream.close();
            byteStream.close();
         }
         recordStore.closeRecordStore();
         return true;
      } catch (Exception e) {
         ErrorLog.log(e);
         return false;
      }
   }

   /**
    * Writes the fields loadGame reads, in the same order, from the live Actor values and the
    * current level, then closes the store.
    */
   private static boolean saveGame() {
      try {
         recordStore = RecordStore.openRecordStore("FLsav", true);
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream;
         (dataStream = new DataOutputStream(byteStream)).writeInt(maxLevel);
         dataStream.writeInt(level);
         dataStream.writeInt(hero);
         dataStream.writeInt(Actor.lives);
         dataStream.writeInt(Actor.ammo);
         dataStream.writeInt(Actor.continues);
         for(int i = 0; i < 5; i++) {
            dataStream.writeBoolean(Actor.weaponUnlocked[i]);
            dataStream.writeInt(Actor.weaponAmmo[i << 1]);
            dataStream.writeInt(Actor.weaponAmmo[(i << 1) + 1]);
         }
         dataStream.writeInt(maxLevel);
         saveData = byteStream.toByteArray();
         // The first record added to a RecordStore gets id 1, which is the id getRecord(1) and
         // setRecord(1) use.
         if(recordStore.getNumRecords() == 0) {
            int recordId = recordStore.addRecord(saveData, 0, saveData.length);
            System.out.println("Save to Record: " + recordId);
         } else {
            recordStore.setRecord(1, saveData, 0, saveData.length);
         }
         dataStream.close();
         byteStream.close();
         recordStore.closeRecordStore();
         return true;
      } catch (Exception e) {
         ErrorLog.log(e);
         return false;
      }
   }

   /**
    * Switches screens in two passes: first drops the images and state of the screen being left,
    * then loads and resets what the new screen needs. Each image load is skipped when the field is
    * already set.
    */
   public static void setState(int newState) {
      previousState = state;
      state = newState;
      // Exit work for the state being left.
      switch(previousState) {
      case 3:
         menuTopImage = null;
         menuBottomImage = null;
         titleImage = null;
         break;
      case 7:
         ShutterTransition.releaseImages();
         break;
      case 12:
         loadingBoard = null;
         break;
      case 90:
         for(int i = 0; i < 4; i++) {
            soundImages[i] = null;
            aimFrames[i] = null;
         }
         break;
      case 92:
         menuTopImage = null;
         menuBottomImage = null;
         break;
      case 101:
         menuTopImage = null;
         menuBottomImage = null;
         headImages[0] = null;
         headImages[1] = null;
         headImages[2] = null;
         scanlineImage = null;
         charactersImage = null;
         break;
      case 102:
         for(int i = 0; i < 2; i++) {
            stageImages[i] = null;
            stageIcons[i] = null;
         }
         chapterImages[2] = null;
         chapterImages[1] = null;
         chapterImages[0] = null;
         break;
      case 103:
         for(int i = 0; i < 4; i++) {
            resultImages[i] = null;
            resultIcons[i] = null;
            scoreTicks[i] = 0;
         }
         resultPhase = 0;
         break;
      case 104:
         textLines = null;
         textLast = -1;
         textFirst = -1;
         break;
      case 105:
         resetWorld();
         Actor.replayData = null;
         Actor.replayIndex = null;
         break;
      case 107:
         menuTopImage = null;
         menuBottomImage = null;
         break;
      case 108:
         menuTopImage = null;
         menuBottomImage = null;
         break;
      default:
         break;
      }

      // Entry work for the new state.
      switch(state) {
      case 3:
         try {
            if(titleImage == null) {
               titleImage = Image.createImage("/biaoti.png");
            }
            if(menuArrowImage == null) {
               menuArrowImage = Image.createImage("/Arrow.png");
            }
            menuPhase = 1;
            // The save is reread each time the menu is shown, so continue and stage select see the
            // latest save.
            loadGame();
         } catch (Exception e) {
         }
         SmsSender.refresh();
         break;
      case 5:
      case 12:
         // Entering a loading state calls randomInt(0, 6) and discards the result before the
         // loading board loads.
         randomInt(0, 6);
         if(loadingBoard == null) {
            try {
               loadingBoard = Image.createImage("/LoadingBoard.png");
            } catch (Exception e) {
            }
         }
         break;
      case 75:
         endTimer = 0;
         fadeColor = -16777216;
         endPhase = 0;
         break;
      case 90:
         try {
            // backgroundImage is shared by several screens and loaded only while null, so
            // whichever screen loads it first decides the image all of them draw.
            if(backgroundImage == null) {
               backgroundImage = Image.createImage("/240x320.png");
            }
            if(arrowImage == null) {
               arrowImage = Image.createImage("/Arrow.png");
            }
            soundPhase = 0;
            yesNoSelection = 0;
         } catch (Exception e) {
         }
         DigitPopups.startScroll(0);
         break;
      case 91:
         try {
            if(backgroundImage == null) {
               backgroundImage = Image.createImage("/176x220.png");
            }
            if(arrowImage == null) {
               arrowImage = Image.createImage("/Arrow.png");
            }
            yesNoSelection = 0;
            quitPhase = 0;
         } catch (Exception e) {
         }
         DigitPopups.startScroll(0);
         break;
      case 92:
         try {
            if(backgroundImage == null) {
               backgroundImage = Image.createImage("/176x220.png");
            }
            if(arrowImage == null) {
               arrowImage = Image.createImage("/Arrow.png");
            }
            returnPhase = 0;
            yesNoSelection = 0;
         } catch (Exception e) {
         }
         DigitPopups.startScroll(0);
         break;
      case 101:
         try {
            if(menuTopImage == null) {
               menuTopImage = Image.createImage("/MenuInterfaceTop.png");
            }
            if(menuBottomImage == null) {
               menuBottomImage = Image.createImage("/MenuInterfaceBottom.png");
            }
            if(backgroundImage == null) {
               backgroundImage = Image.createImage("/SCInterface.png");
            }
            if(charactersImage == null) {
               charactersImage = Image.createImage("/SC4Chars.png");
            }
            if(headImages[0] == null) {
               headImages[0] = Image.createImage("/HEAD_BLACK.png");
               headImages[1] = Image.createImage("/HEAD_COLOR.png");
               headImages[2] = Image.createImage("/HEAD_SELECTED.png");
            }
            if(scanlineImage == null) {
               scanlineImage = Image.createImage("/Scanline.png");
            }
            if(aimFrames[0] == null) {
               for(int i = 0; i < 4; i++) {
                  aimFrames[i] = Image.createImage("/Aim2Frame" + (i + 1) + ".png");
               }
            }
            chooseAlpha = 0;
            scanOffset = 0;
            descriptionScroll = -200;
            chooseSelection = 0;
            choosePhase = 0;
         } catch (Exception e) {
         }
         DigitPopups.startScroll(0);
         break;
      case 102:
         try {
            if(backgroundImage == null) {
               backgroundImage = Image.createImage("/176x220.png");
            }
            chapterSelection = 0;
            stageSelection = 0;
            stagePhase = 0;
         } catch (Exception e) {
         }
         DigitPopups.startScroll(0);
         break;
      case 104:
         prepareText();
         break;
      case 106:
         try {
            if(backgroundImage == null) {
               backgroundImage = Image.createImage("/176x220.png");
            }
            pausePhase = 0;
         } catch (Exception e) {
         }
         DigitPopups.startScroll(0);
         break;
      case 107:
         helpPage = 0;
         try {
            if(backgroundImage == null) {
               backgroundImage = Image.createImage("/176x220.png");
            }
            helpPhase = 0;
            scrollY = 104;
            splitLines(helpText);
         } catch (Exception e) {
         }
         DigitPopups.startScroll(0);
         break;
      case 108:
         try {
            if(backgroundImage == null) {
               backgroundImage = Image.createImage("/170x220.png");
            }
            aboutPhase = 0;
            scrollY = 104;
            splitLines(aboutText);
         } catch (Exception e) {
         }
         DigitPopups.startScroll(0);
         break;
      case 109:
         shopCounter = 0;
         try {
            if(backgroundImage == null) {
               backgroundImage = Image.createImage("/176x220.png");
            }
            shopPhase = 0;
         } catch (Exception e) {
         }
         DigitPopups.startScroll(0);
         break;
      default:
         break;
      }

      // Entering 2, 3 or 15 keeps loadProgress, so a finished load is not restarted by the switch.
      if(newState != 2 && newState != 15 && newState != 3) {
         loadProgress = 0;
      }
   }

   /**
    * Draws the loading screen: a bar filled in proportion to loadProgress, "loading" text with one
    * to three dots, and the percentage.
    */
   private static void drawLoadingBar() {
      if(loadProgress == 0) {
         loadingTicks = 0;
      }

      ++loadingTicks;
      gameGraphics.setColor(0);
      gameGraphics.fillRect(0, 0, 176, 208);
      gameGraphics.setClip(0, 0, 176, 208);
      gameGraphics.setColor(7196662);
      // Caps the stored loadProgress itself at 100, not just the drawn value.
      if(loadProgress > 100) {
         loadProgress = 100;
      }

      gameGraphics.setColor(21, 222, 238);
      gameGraphics.drawRect(10, 190, 158, 6);
      // Fill width is progress * 158 / 100; 50% gives 79 pixels inside the 158-pixel frame.
      gameGraphics.fillRect(11, 190, loadProgress * 158 / 100, 6);
      // The dots cycle through one, two and three with loadingTicks.
      gameGraphics.drawString("载入中" + (loadingTicks % 3 == 0?".":loadingTicks % 3 == 1?"..":"..."), 56, 169, 0);
      gameGraphics.drawString(loadProgress + "%", 161, 171, 24);
   }

   /**
    * Loads the current level one step per call, with loadProgress rising by 1 each frame; steps
    * fire at set values from 10 to 95, and after 100 play starts. Steps that end with break
    * loading skip the boss4 check after the switch.
    */
   private static void loadLevelStep() {
      loading: {
         try {
            switch(loadProgress) {
            case 10:
               // maxLevel is raised before saving, so reaching a level unlocks it in stage select.
               if(level > maxLevel) {
                  maxLevel = level;
               }
               saveGame();
               break loading;
            case 20:
               resetWorld();
               collectGarbage();
               break loading;
            case 25: {
               // The level number is the entry index in the packed "/c" resource.
               DataInputStream stream = openResource("/c", level);
               int size;
               levelData = new byte[size = resourceSize(level)];
               stream.readFully(levelData, 0, size);
               stream.close();
               System.gc();
               break loading;
            }
            case 30: {
               // Object records start after a 2-byte count; each has a 2-byte length at its start.
               objectOffsets = new int[objectCount = readBigEndian(levelData, 0, 2)];
               int offset = 2;
               objectBounds = new short[objectCount << 2];
               objectFlags = new int[objectCount];
               for(int i = 0; i < objectCount; i++) {
                  objectOffsets[i] = offset;
                  // Flags are four bytes, but the cast keeps only the low 16 bits, sign-extended;
                  // all flag bits tested elsewhere (2, 4, 0x10, 0x20, 0x400) lie in that range.
                  objectFlags[i] = (short) readBigEndian(levelData, offset + 4, 4);
                  objectBounds[i << 2] = (short) readBigEndian(levelData, offset + 14, 2);
                  objectBounds[(i << 2) + 1] = (short) readBigEndian(levelData, offset + 16, 2);
                  objectBounds[(i << 2) + 2] = (short) readBigEndian(levelData, offset + 18, 2);
                  objectBounds[(i << 2) + 3] = (short) readBigEndian(levelData, offset + 20, 2);
                  // A record takes 6 bytes plus its stored length, so a stored 20 puts the next
                  // record 26 bytes on.
                  offset += 6 + readBigEndian(levelData, offset, 2);
               }

               int pos = offset;
               // After the objects comes a cutscene count byte and, if it is non-zero, per
               // cutscene: a 2-byte length, an actor count byte, then per actor a 2-byte id, a
               // step count byte and 8 bytes per step.
               if((cutsceneCount = levelData[pos]) != 0) {
                  pos++;
                  cutsceneLengths = new short[cutsceneCount];
                  cutsceneActorCounts = new byte[cutsceneCount];
                  cutsceneActors = new short[cutsceneCount][];
                  cutscenePaths = new byte[cutsceneCount][][];
                  for(int scene = 0; scene < cutsceneCount; scene++) {
                     cutsceneLengths[scene] = getShort(levelData, pos);
                     pos += 2;
                     byte actorCount = levelData[pos];
                     pos++;
                     cutsceneActorCounts[scene] = actorCount;
                     cutsceneActors[scene] = new short[actorCount];
                     cutscenePaths[scene] = new byte[actorCount][];
                     for(int n = 0; n < actorCount; n++) {
                        cutsceneActors[scene][n] = getShort(levelData, pos);
                        pos += 2;
                        byte steps = levelData[pos];
                        pos++;
                        cutscenePaths[scene][n] = new byte[steps << 3];
                        copyBytes(levelData, pos, cutscenePaths[scene][n]);
                        pos += cutscenePaths[scene][n].length;
                     }
                  }
               }
               break loading;
            }
            case 35:
               try {
                  if(topBoard == null) {
                     topBoard = Image.createImage("/TOPBOARD");
                  }
                  if(topBoardRight == null) {
                     topBoardRight = Image.createImage("/TOPBOARD1.png");
                  }
                  if(pauseIcon == null) {
                     pauseIcon = Image.createImage("/zanting.png");
                  }
                  if(grenadeIcon == null) {
                     grenadeIcon = Image.createImage("/shoulei.png");
                  }
                  headIcons[0] = null;
                  if(headIcons[0] == null) {
                     headIcons[0] = Image.createImage("/Head1.png");
                  }
                  if(gunIcons[0] == null) {
                     gunIcons[0] = Image.createImage("/GUNICON1.png");
                     gunIcons[1] = Image.createImage("/GUNICON2.png");
                     gunIcons[2] = null;
                     gunIcons[3] = Image.createImage("/GUNICON3.png");
                     gunIcons[4] = null;
                     for(int i = 1; i - 1 != 3; i++) {
                        gunIcons[i - 1] = Image.createImage("/GUNICON" + i + ".png");
                     }
                  }
                  if(digitsImage == null) {
                     digitsImage = Image.createImage("/shuzi.png");
                  }
                  if(shopIcon == null) {
                     shopIcon = Image.createImage("/shop.png");
                  }
               } catch (Exception e) {
               }
               break loading;
            case 40:
               // The tileset depends on the chapter: levels 0 to 5, 6 to 11 and 12 to 17 each load
               // their own pair of images into layers 1 and 2.
               if(level <= 5) {
                  tileImages[2] = Image.createImage("/stage1_2");
                  tileImages[1] = Image.createImage("/stage1_1");
               } else if(level <= 11) {
                  tileImages[2] = Image.createImage("/stage3_2");
                  tileImages[1] = Image.createImage("/stage3_1");
               } else if(level <= 17) {
                  tileImages[2] = Image.createImage("/stage4_2");
                  tileImages[1] = Image.createImage("/stage4_1");
               }

               if(level <= 5) {
                  spriteImages[25] = Image.createImage("/stage1_enviroment");
                  // All environment sprites of a chapter share the one sheet loaded into the first
                  // slot of their range.
                  for(int i = 26; i <= 31; i++) {
                     spriteImages[i] = spriteImages[25];
                  }
               } else if(level <= 11) {
                  spriteImages[32] = Image.createImage("/stage3_enviroment");
                  for(int i = 33; i <= 43; i++) {
                     spriteImages[i] = spriteImages[32];
                  }
               } else if(level <= 17) {
                  spriteImages[44] = Image.createImage("/stage4_enviroment");
                  for(int i = 45; i <= 54; i++) {
                     spriteImages[i] = spriteImages[44];
                  }
               }

               extraImages[2] = null;
               extraImages[1] = null;
               extraImages[0] = null;
               break loading;
            case 45:
               spriteImages[14] = Image.createImage("/bullet");
               break loading;
            case 50:
               if(hero == 0) {
                  spriteImages[1] = Image.createImage("/hero_1_head_1");
                  spriteImages[2] = Image.createImage("/hero_1_head_2");
                  spriteImages[5] = Image.createImage("/hero1_body_1");
                  spriteImages[6] = Image.createImage("/hero1_body_2");
                  spriteImages[7] = Image.createImage("/hero1_vn");
               }
               spriteImages[8] = Image.createImage("/hero_weapon_1");
               spriteImages[9] = Image.createImage("/hero_weapon_2");
               spriteImages[10] = Image.createImage("/hero_weapon2_1");
               spriteImages[11] = Image.createImage("/hero_weapon2_2");
               spriteImages[12] = Image.createImage("/hero_weapon4_1");
               spriteImages[13] = Image.createImage("/hero_weapon4_2");
               break loading;
            case 55:
               spriteImages[19] = Image.createImage("/terrorist");
               spriteImages[21] = spriteImages[19];
               spriteImages[22] = spriteImages[19];
               spriteImages[20] = spriteImages[19];
               spriteImages[24] = Image.createImage("/baozha");
               spriteImages[15] = Image.createImage("/effect");
               // Boss images are loaded only for the levels that use them: boss1 for levels 2 and
               // 5, boss3 for 8 and 11, boss4 for 14 and 17.
               if(level == 2 || level == 5) {
                  spriteImages[56] = Image.createImage("/boss1");
                  spriteImages[57] = spriteImages[56];
                  spriteImages[58] = spriteImages[56];
               }
               // A plain break, unlike break loading, continues to the boss4 check after the
               // switch.
               if(level != 8 && level != 11) {
                  break;
               }
               spriteImages[59] = Image.createImage("/boss3");
               spriteImages[59 + spriteCount] = spriteImages[59];
               spriteImages[65] = Image.createImage("/boss3_shazi");
               break;
            case 60:
               break;
            case 65:
               spriteImages[63] = Image.createImage("/tubiao");
               spriteImages[55] = Image.createImage("/stage_new_actors");
               // Levels with level % 3 == 2 are the ones that load boss images; they also load
               // boss bullets here and skip the robot image at step 70.
               if(level % 3 == 2) {
                  spriteImages[64] = Image.createImage("/boss_bullet");
               }
               break loading;
            case 70:
               if(level % 3 != 2) {
                  spriteImages[16] = Image.createImage("/robot_h");
                  spriteImages[17] = spriteImages[16];
               }
               break loading;
            case 75:
               spriteImages[23] = Image.createImage("/enemy_effect");
               break loading;
            case 90:
               // The map is loaded near the end, after the sprite images have taken their memory.
               collectGarbage();
               loadMap(level);
               break loading;
            case 95:
               collectGarbage();
               startLevel();
               collectGarbage();
               Actor.aiEnabled = true;
               break loading;
            default:
               break loading;
            }

            // reached only from steps 55 and 60
            if(level == 14 || level == 17) {
               spriteImages[60] = Image.createImage("/boss4");
            }
         } catch (Exception exception) {
            ErrorLog.log(exception);
         }
      }

      // One step per frame means a level load takes 101 frames; levelStartTime is taken when play
      // begins.
      if(++loadProgress > 100) {
         setState(15);
         levelStartTime = System.currentTimeMillis();
         DigitPopups.startScroll(0);
      }
   }

   /**
    * Starts every sound player that belongs to a loaded sprite, then sets the volume of player 0
    * to 100.
    */
   private static void prepareSounds(int volume) {
      for(int i = 0; i < spriteCount; i++) {
         if(sprites[i] != null && soundPlayers[i] != null) {
            soundPlayers[i].start(0);
         }
      }

      SoundPlayer.setVolume(0, 100);
   }

   /**
    * Reads the map from "/l" + index (entry 0 of that packed file): a layer count byte, then per
    * layer a width and height in tiles, two skipped bytes and width * height tile bytes. A 200 x
    * 13 layer is 3200 x 208 pixels.
    */
   private static void loadMap(int index) throws IOException {
      DataInputStream stream = openResource("/l" + index, 0);
      int size;
      byte[] data = new byte[size = resourceSize(0)];
      stream.readFully(data, 0, size);
      stream.close();
      System.gc();
      int pos = 0;
      layerCount = data[0];
      pos++;
      layerTiles = new byte[layerCount][];
      layerWidths = new int[layerCount];
      layerHeights = new int[layerCount];
      layerPixelWidths = new int[layerCount];
      layerPixelHeights = new int[layerCount];

      for(int layer = 0; layer < layerCount; layer++) {
         layerWidths[layer] = getShort(data, pos);
         pos += 2;
         layerHeights[layer] = getShort(data, pos);
         pos += 2;
         layerPixelWidths[layer] = layerWidths[layer] << 4;
         layerPixelHeights[layer] = layerHeights[layer] << 4;
         pos++;
         pos++;
         layerTiles[layer] = new byte[layerWidths[layer] * layerHeights[layer]];
         copyBytes(data, pos, layerTiles[layer]);
         pos += layerTiles[layer].length;
      }

      System.gc();
   }

   /**
    * Takes the head of the free list and activates it for a level object (objectId >= 0) or a
    * dynamic actor (negative id). Returns null when no shell is free, when the object already has
    * a live actor and force is false, or when Actor.activate refuses.
    */
   public static Actor activateActor(int objectId, boolean force) {
      short shell;
      if((shell = (short) firstFree) < 0) {
         return null;
      }

      // With force set, the "already active" check is skipped; getActor uses this to bring in
      // cutscene actors.
      if(!(objectId >= 0 && !force && objectShells[objectId] >= 0) && actors[shell].activate(shell, objectId)) {
         if(objectId >= 0) {
            objectShells[objectId] = shell;
         } else {
            // A dynamic actor takes its shell's current id, so getActorSlot can later map it back
            // to the shell.
            objectId = actors[shell].actorId = dynamicIds[shell];
         }

         // Unlinks the shell from the front of the free list.
         if((firstFree = actorNext[shell]) >= 0) {
            actorPrev[firstFree] = -1;
         }

         // Pushes the shell onto the front of the active list.
         actorNext[shell] = (short) firstActive;
         if(firstActive >= 0) {
            actorPrev[firstActive] = shell;
         }

         firstActive = shell;
         activeCount++;
         ErrorLog.trace(new StringBuffer().append(" ++ _active_actors_count ").append(activeCount).append(" : actorID = ").append(objectId)
               .append(" : shellID = ").append(shell).append(", pos = (").append(actors[shell].posX >> 8).append(", ")
               .append(actors[shell].posY >> 8).append(")").append(", animationID(actionID) =  ")
               .append(objectId < 0 ? "unknown now"
               : new StringBuffer().append(actors[shell].animationId).append("(").append(actors[shell].actionId).append(")").toString()).toString());
         // Only level objects run initKind here.
         if(objectId >= 0) {
            actors[shell].initKind();
         }

         return actors[shell];
      }

      return null;
   }

   /**
    * Returns a shell to the free list if Actor.deactivate agrees, and frees the object's slot or
    * retires the dynamic id. Returns the actor, or null when it stayed active.
    */
   public static Actor deactivateActor(int shell) {
      if(actors[shell].deactivate()) {
         int id;
         if((id = actors[shell].actorId) >= 0) {
            objectShells[id] = -1;
         } else {
            // Lowering the id by 256 keeps the low eight bits for the next owner of this shell, but
            // makes ids handed out earlier fail getActorSlot's check. Shell 5 goes from -261 to
            // -517, and 517 & 255 is still 5.
            dynamicIds[shell] -= 256;
         }

         // Unlinks the shell from the active list, moving the head if it was first.
         if(actorPrev[shell] >= 0) {
            actorNext[actorPrev[shell]] = actorNext[shell];
         } else {
            firstActive = actorNext[shell];
         }

         if(actorNext[shell] >= 0) {
            actorPrev[actorNext[shell]] = actorPrev[shell];
         }

         // Pushes the shell onto the front of the free list.
         actorPrev[shell] = -1;
         actorNext[shell] = (short) firstFree;
         if(firstFree >= 0) {
            actorPrev[firstFree] = (short) shell;
         }

         firstFree = shell;
         activeCount--;
         ErrorLog.trace(new StringBuffer().append(" -- _active_actors_count ").append(activeCount).append(" : actorID = ").append(id)
               .append(" : shellID = ").append(shell).append(", pos = (").append(actors[shell].posX >> 8).append(", ")
               .append(actors[shell].posY >> 8).append(")").append(", animationID(actionID) = ").append(actors[shell].animationId).append("(")
               .append(actors[shell].actionId).append(")").toString());
         return actors[shell];
      }

      return null;
   }

   /**
    * Returns the shell holding an object's or a dynamic actor's id, or -1 when there is none.
    */
   public static int getActorSlot(int objectId) {
      if(objectId >= 0) {
         return objectShells[objectId];
      }

      // A dynamic actor id carries its shell in its low eight bits, room for all 200 shells.
      // resetWorld gives shell 5 the id -261, and 261 & 255 = 5. The id is accepted only while it
      // still equals dynamicIds[shell], so a handle kept after the shell was released no longer
      // resolves.
      int shell = -objectId & 0xff;
      if(objectId == dynamicIds[shell]) {
         return shell;
      }
      return -1;
   }

   /**
    * Resolves an id to its actor. An inactive level object is activated on demand with force; a
    * stale dynamic id gives null.
    */
   private static Actor getActor(int objectId) {
      int shell;
      if((shell = getActorSlot(objectId)) < 0) {
         if(objectId >= 0) {
            return activateActor(objectId, true);
         }
         return null;
      }

      return actors[shell];
   }

   /**
    * Copies a rectangle of the tile buffer to the screen by clipping to the destination and
    * drawing the whole buffer shifted so that (srcX, srcY) lands on (destX, destY).
    */
   private static void drawBufferRegion(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
      graphics.setClip(destX, destY, width, height);
      graphics.drawImage(bufferImage, destX - srcX, destY - srcY, 20);
   }

   /**
    * Redraws the tiles of the given inclusive tile rectangle into the wrapping buffer, layer by
    * layer. Layer 0 is skipped because it is not drawn.
    */
   private static void drawTiles(int left, int top, int right, int bottom) {
      if(left < 0) {
         left = 0;
      }

      if(top < 0) {
         top = 0;
      }

      // The range is clamped to layer 0's size, and the other layers are indexed with it, so each
      // drawn layer must be at least as large as layer 0.
      if(right >= layerWidths[0]) {
         right = layerWidths[0] - 1;
      }

      if(bottom >= layerHeights[0]) {
         bottom = layerHeights[0] - 1;
      }

      // the buffer wraps around, so tiles are drawn at positions modulo its size
      int bufferY = (top << 4) % bufferHeight;
      for(int row = top; row <= bottom; row++) {
         int bufferX = (left << 4) % bufferWidth;
         for(int col = left; col <= right; col++) {
            bufferGraphics.setClip(bufferX, bufferY, 16, 16);
            for(int layer = 0; layer < layerCount; layer++) {
               if(layer != 0) {
                  int index = layerWidths[layer] * row + col;
                  // The low 7 bits are the tile index in the tileset; bit 7 alone mirrors
                  // horizontally (transform 2), bits 7 and 6 together rotate 180 degrees
                  // (transform 3), and bit 6 alone has no effect.
                  int tile = layerTiles[layer][index] & 0xff;
                  int transform = 0;
                  int tileIndex;
                  // With 8 tiles per row, tile 0x8B is index 11: row 1, column 3, so the source is
                  // (48, 16), mirrored.
                  int srcY = (tileIndex = tile & 0x7f) / tilesPerRow[layer] << 4;
                  int srcX = tileIndex % tilesPerRow[layer] << 4;
                  if((tile & 0x80) != 0 && (tile & 0x40) != 0) {
                     transform = 3;
                  } else if((tile & 0x80) != 0) {
                     transform = 2;
                  }

                  // Index 127 marks an empty cell, which keeps whatever lower layers drew there.
                  if((tile & 0x7f) != 127) {
                     try {
                        if(transform == 0) {
                           bufferGraphics.setClip(bufferX, bufferY, 16, 16);
                           bufferGraphics.drawImage(tileImages[layer], bufferX - srcX, bufferY - srcY, 20);
                        } else {
                           drawTransformed(tileImages[layer], srcX, srcY, 16, 16, transform, bufferX, bufferY, 20, bufferGraphics, bufferDirectGraphics);
                        }
                     } catch (Exception exception) {
                        ErrorLog.log(exception);
                     }
                  }
               }
            }

            bufferX += 16;
            if(bufferX >= bufferWidth) {
               bufferX -= bufferWidth;
            }
         }

         bufferY += 16;
         if(bufferY >= bufferHeight) {
            bufferY -= bufferHeight;
         }
      }
   }

   /**
    * Moves the camera toward the tracked actor, clamps it to the map, door slots and arena,
    * applies shake, and updates viewRect and the view centre. With smooth false it jumps to the
    * target and drops any velocity.
    */
   public static void updateCamera(boolean smooth) {
      int x;
      int y;
      if(cameraFollowsActor) {
         x = focusActor.posX >> 8;
         y = focusActor.posY >> 8;
      } else {
         if(cameraOffsetTimer >= 0) {
            cameraOffsetTimer--;
         }

         x = (Actor.player.posX >> 8) + cameraOffset;
         y = Actor.player.posY >> 8;
      }

      // Puts the tracked actor 35 pixels from the view's left edge: at x 300 the target left is
      // 265.
      x -= 35;
      if(x <= 0) {
         x = 0;
      }

      int targetX = x;
      // Near the map's right end, the target stops at the map width minus the screen width.
      if(x >= layerPixelWidths[0] - 176) {
         targetX = (layerWidths[0] << 4) - 176;
         atRightEdge = true;
      } else {
         atRightEdge = false;
      }

      // Puts the tracked actor 176 pixels below the view's top, near the bottom of the 208-pixel
      // screen.
      y -= 176;
      if(y <= 0) {
         y = 0;
      }

      int targetY = y;
      if(y >= layerPixelHeights[0] - 208) {
         targetY = (layerHeights[0] << 4) - 208;
      }

      // Door slots 0 to 3 act as left, top, right and bottom walls for the camera when present.
      if(!cameraFollowsActor || focusActor != null) {
         if(Actor.doorSlots[2] != null && targetX >= (Actor.doorSlots[2].posX >> 8) - 176) {
            targetX = (Actor.doorSlots[2].posX >> 8) - 176;
            atRightEdge = true;
         }

         if(Actor.doorSlots[0] != null && targetX <= Actor.doorSlots[0].posX >> 8) {
            targetX = Actor.doorSlots[0].posX >> 8;
         }

         if(Actor.doorSlots[3] != null && targetY >= (Actor.doorSlots[3].posY >> 8) - 208) {
            targetY = (Actor.doorSlots[3].posY >> 8) - 208;
         }

         if(Actor.doorSlots[1] != null && targetY <= Actor.doorSlots[1].posY >> 8) {
            targetY = Actor.doorSlots[1].posY >> 8;
         }
      }

      if(smooth) {
         // Easing: the new velocity is (distance + old velocity) / 4. With a target 100 pixels
         // ahead and no velocity, the camera moves 25; the next frame gives (75 + 25) / 4 = 25
         // again. The step is capped at 30 pixels unless an actor is tracked.
         cameraVelX = targetX - cameraX + cameraVelX;
         cameraVelY = targetY - cameraY + cameraVelY;
         cameraVelX /= 4;
         cameraVelY /= 4;
         if(!cameraFollowsActor) {
            if(cameraVelX < -30) {
               cameraVelX = -30;
            }

            if(cameraVelX > 30) {
               cameraVelX = 30;
            }
         } else {
            if(cameraVelX < -20000) {
               cameraVelX = -20000;
            }

            if(cameraVelX > 20000) {
               cameraVelX = 20000;
            }
         }

         // Horizontal easing applies in levels with level % 3 == 2, while tracking an actor, or
         // when moving right and not held; otherwise the camera keeps its x.
         if(level % 3 == 2 || cameraFollowsActor || cameraVelX >= 0 && !cameraHold) {
            cameraX += cameraVelX;
         }

         cameraY += cameraVelY;
      } else {
         cameraX = targetX;
         cameraY = targetY;
         cameraVelX = 0;
         cameraVelY = 0;
      }

      // Keeps the view centre inside cameraTop, cameraBottom, cameraLeft and cameraRight.
      if(cameraY + 104 < 0) {
         cameraY = -104;
         cameraTop = 0;
      }

      if(cameraY + 104 > cameraBottom) {
         cameraY = cameraBottom - 104;
         cameraBottom = Integer.MAX_VALUE;
      }

      if(cameraX + 88 < 0) {
         cameraX = -88;
         cameraLeft = 0;
      }

      if(cameraX + 88 > cameraRight) {
         cameraX = cameraRight - 88;
         cameraRight = Integer.MAX_VALUE;
      }

      if(shaking) {
         // Shake alternates the offset's sign every frame until shakeCount goes below 0.
         shaking = --shakeCount >= 0;
         shakeAmount = -shakeAmount;
         cameraY += shakeAmount;
      }

      // In an arena the camera may not go left of lockLeft and stays at its last x instead of
      // reaching lockRight, the player is held between the two, and the view is raised 10 pixels.
      if(lockLeft != -1 && lockRight != -1) {
         if(cameraX <= lockLeft) {
            cameraX = lockLeft;
         }

         if(cameraX + 176 >= lockRight) {
            cameraX = lastCameraX;
         }

         if(Actor.player.posX >> 8 <= lockLeft) {
            Actor.player.posX = lockLeft << 8;
         }

         if(Actor.player.posX >> 8 >= lockRight) {
            Actor.player.posX = lockRight << 8;
         }

         cameraY -= 10;
      }

      // viewRect and the centre come from cameraX before the minCameraX floor below, which changes
      // cameraX only.
      lastCameraX = cameraX;
      viewRect[0] = (short)cameraX;
      viewRect[1] = (short)cameraY;
      viewRect[2] = (short)(cameraX + 176);
      viewRect[3] = (short)(cameraY + 208);
      viewCenterX = cameraX + 88;
      viewCenterY = cameraY + 104;
      dirtyWidth = 0;
      dirtyHeight = 0;
      dirtyX = -1;
      dirtyY = -1;
      if(minCameraX != 0 && cameraX <= minCameraX) {
         cameraX = minCameraX;
      }
   }

   /**
    * Empties the world: every shell back on the free list in order, every actor reset, dynamic ids
    * reseeded, level images and sound players released, cutscene data dropped and sound channels 0
    * to 3 stopped.
    */
   private static void resetWorld() {
      activeCount = 0;
      for(int i = 0; i < 200; ++i) {
         // Chains shells 0 to 199 into the free list, fixing both ends below.
         actorNext[i] = (short)(i + 1);
         actorPrev[i] = (short)(i - 1);
         actors[i].shellIndex = -1;
         if(actors[i].sheet != null && (actors[i].sheet.image != null || actors[i].sheet.flippedImage != null)) {
            actors[i].sheet.image = null;
            actors[i].sheet.flippedImage = null;
         }

         actors[i].reset();
         // Seeds each shell's id so that its negation masked with 0xff gives back the shell index.
         // The extra -256 keeps the seed negative even for shell 0 (-256, and 256 & 255 = 0).
         dynamicIds[i] = -i - 256;
      }

      actorPrev[0] = -1;
      actorNext[199] = -1;
      firstActive = -1;
      firstFree = 0;
      Actor.doorSlots[0] = null;
      Actor.doorSlots[1] = null;
      Actor.doorSlots[2] = null;
      Actor.doorSlots[3] = null;
      cameraHold = false;
      Actor.player = null;
      backdropImage = null;
      tileImages[0] = null;
      tileImages[1] = null;
      tileImages[2] = null;
      tileImages[3] = null;
      extraPlayers[0] = null;
      extraPlayers[1] = null;
      extraPlayers[2] = null;
      // Clears both halves of the sprite image table and each sprite's images, so the next load
      // starts from nothing.
      if(spriteImages != null) {
         for(int i = 0; i < spriteImages.length / 2; ++i) {
            spriteImages[i] = null;
            spriteImages[i + spriteCount] = null;
            soundPlayers[i] = null;
            if(sprites[i] != null) {
               sprites[i].image = null;
               sprites[i].flippedImage = null;
            }
         }
      }

      cutsceneLengths = null;
      cutsceneActorCounts = null;
      cutsceneActors = null;
      cutscenePaths = null;
      cutscene = -1;
      cutsceneFrame = -1;
      cutsceneTrigger = -1;
      cutscenePlaying = false;
      inputLock = -1;
      cutsceneDone = false;
      SoundPlayer.stop(0, true);
      SoundPlayer.stop(1, true);
      SoundPlayer.stop(3, true);
      SoundPlayer.stop(2, true);
      Actor.hudReady = false;
      collectGarbage();
   }

   /**
    * Prepares play after the map is loaded: computes tileset row widths, marks all objects
    * inactive, opens the camera limits, clears the arena lock and asks for a full redraw.
    */
   private static void startLevel() {
      redrawAll = true;
      for(int i = 0; i < layerCount; i++) {
         if(i != 0) {
            tilesPerRow[i] = tileImages[i].getWidth() / 16;
         }
      }

      // objectShells is rebuilt at the size of the newly loaded level.
      objectShells = null;
      objectShells = new short[objectCount];
      for(int i = 0; i < objectCount; i++) {
         objectShells[i] = -1;
      }

      cameraTop = 0;
      cameraBottom = Integer.MAX_VALUE;
      cameraLeft = 0;
      cameraRight = Integer.MAX_VALUE;
      dirtyWidth = 0;
      dirtyHeight = 0;
      dirtyX = -1;
      dirtyY = -1;
      lockLeft = -1;
      lockRight = -1;
      levelStarting = true;
      frameCounter = 0;
   }

   /**
    * One play update: input gating, actor updates, object activation and deactivation, camera,
    * cutscene playback, and refreshing the tile buffer for the new camera position.
    */
   private static void updateGame() {
      if(cameraFollowsActor && cutscenePlaying && !isKeyPressed(16)) {
         resetInput();
      }

      // 1245200 is 1048576 + 131072 + 65536 + 16: fire, both soft keys and key 0.
      if(!isKeyPressed(1245200) && inputLock != -1) {
         resetInput();
      }

      // A key prompt freezes the whole play update until its key is newly pressed.
      if(waitingForKey) {
         if(!isKeyPressed(awaitedKey)) {
            return;
         }

         waitingForKey = false;
      }

      for(int shell = firstActive; shell >= 0; shell = iterNext) {
         iterNext = actorNext[shell];
         Actor actor = actors[shell];
         if(cameraFollowsActor) {
            if(actors[shell].actorId < 0) {
               actor.update();
            } else if(actor.pathIndex >= 0) {
               actor.followPath();
            }
         } else if((actor.flags & 2) == 0) {
            actor.update();
         }
      }

      for(int i = 0; i < objectCount; i++) {
         int flags = objectFlags[i];
         short shell;
         if((shell = objectShells[i]) < 0) {
            // An inactive object comes in when it has flag 0x10 or overlaps the view, has none of
            // flags 4, 0x400 and 2, and no cutscene holds the camera; the forced object comes in
            // unless it has flag 0x400.
            if((!cameraFollowsActor && (flags & 0x10) != 0 || !cameraFollowsActor && rectsOverlap(viewRect, getObjectBounds(i, Actor.bounds))) && (flags & 4) == 0 && (flags & 0x400) == 0
                  && (flags & 2) == 0 || forcedObject == i && (flags & 0x400) == 0) {
               activateActor(i, false);
            }
         } else {
            Actor actor;
            // A live object leaves only when no cutscene or input lock is on, it lacks flags 0x10
            // and 0x20, and it no longer overlaps the view; its actor is then reset.
            if(!cameraFollowsActor && inputLock == -1 && (flags & 0x10) == 0 && !rectsOverlap(viewRect, getObjectBounds(i, Actor.bounds)) && (flags & 0x20) == 0
                  && (actor = deactivateActor(shell)) != null) {
               actor.reset();
            }
         }
      }

      if(!cameraSnap && !levelStarting) {
         updateCamera(true);
      } else {
         updateCamera(false);
         cameraSnap = false;
      }

      // A cutscene starts on the frame after cutscene is set and runs for its stored number of
      // frames.
      if(cutscene >= 0) {
         if(cutsceneFrame < 0) {
            // Clears every active actor's path before assigning the cutscene's paths.
            for(int shell = firstActive; shell >= 0; shell = actorNext[shell]) {
               actors[shell].pathIndex = -1;
            }

            cutsceneFrame = 0;
            cutsceneTime = 0;
            // Actor i of the cutscene follows path i, and getActor brings it in even if it is
            // off-screen.
            for(int i = 0; i < cutsceneActorCounts[cutscene]; i++) {
               Actor actor;
               (actor = getActor(cutsceneActors[cutscene][i])).pathIndex = i;
               actor.pathStep = 0;
               actor.followPath();
            }

            cutsceneFrame = 1;
            cutsceneTime = 3;
            cutscenePlaying = true;
         } else {
            cutsceneTime += 3;
            if(++cutsceneFrame >= cutsceneLengths[cutscene]) {
               for(int i = 0; i < cutsceneActorCounts[cutscene]; i++) {
                  Actor actor;
                  if((actor = getActor(cutsceneActors[cutscene][i])) == Actor.player) {
                     // the player ends on the last point of its path
                     byte[] path = cutscenePaths[cutscene][i];
                     // The last 8-byte step of the path: with 5 steps (40 bytes) it starts at byte
                     // 32, and x is read from bytes 35 and 36.
                     int last = path.length / 8 - 1 << 3;
                     Actor.player.posX = toShort(path[last + 3], path[last + 4]) << 8;
                     Actor.player.posY = toShort(path[last + 5], path[last + 6]) << 8;
                  }

                  actor.pathIndex = -1;
               }

               // The trigger's shell is read before cutsceneTrigger is cleared, and its actor is
               // then deactivated.
               short triggerShell = objectShells[cutsceneTrigger];
               cutscene = -1;
               cutsceneFrame = -1;
               if(triggerShell >= 0) {
                  deactivateActor(actors[triggerShell].shellIndex);
               }

               cutsceneTrigger = -1;
               cutscenePlaying = false;
               cameraFollowsActor = false;
               forcedObject = -1;
               // A cutscene may hand over to dialogue: the player is stopped, input is cleared and
               // the range set by Actor is shown in state 104.
               if(Actor.dialogueStart != -1) {
                  textFirst = Actor.dialogueStart;
                  textLast = Actor.dialogueEnd;
                  setState(104);
                  Actor.player.counter = 0;
                  Actor.player.setAction(0);
                  resetInput();
               }
            }
         }
      }

      int x = cameraX;
      int y = cameraY;
      boolean redraw = redrawAll;
      redrawAll = false;
      int left;
      // The camera covers 12 columns and 14 rows starting at its top-left tile, matching the
      // buffer's capacity.
      int right = (left = x / 16) + 11;
      int top;
      int bottom = (top = y / 16) + 13;
      if(redraw) {
         drawTiles(left, top, right, bottom);
         tileLeft = left;
         tileTop = top;
         tileRight = right;
         tileBottom = bottom;
      }

      // redraw only the columns and rows that scrolled into view
      if(tileLeft != left || tileRight != right) {
         int from;
         int to;
         if(tileLeft < left) {
            from = tileRight + 1;
            to = right;
         } else {
            from = left;
            to = tileLeft - 1;
         }

         drawTiles(from, top, to, bottom);
         tileLeft = left;
         tileRight = right;
      }

      if(tileTop != top || tileBottom != bottom) {
         int from;
         int to;
         if(tileTop < top) {
            from = tileBottom + 1;
            to = bottom;
         } else {
            from = top;
            to = tileTop - 1;
         }

         drawTiles(left, from, right, to);
         tileTop = top;
         tileBottom = bottom;
      }
   }

   /**
    * Draws a play frame: the tile buffer (or black), actors sorted by layer, the flash and popup
    * effects, then the HUD from hudLayout.
    */
   private static void drawGame(Graphics graphics) {
      int x = cameraX;
      int y = cameraY;
      if(!drawBackground) {
         graphics.setColor(0);
         graphics.setClip(0, 0, 176, 208);
         graphics.fillRect(0, 0, 176, 208);
      } else {
         // The view may cross the buffer's wrap in x, y or both, needing 1, 2 or 4 copies. At
         // cameraX 100, srcX is 100 and endX 84, so 92 columns come from 100..191 and 84 from
         // 0..83.
         int srcX = x % bufferWidth;
         int srcY = y % bufferHeight;
         int endX = (x + 176) % bufferWidth;
         int endY = (y + 208) % bufferHeight;
         if(endX > srcX) {
            if(endY > srcY) {
               drawBufferRegion(graphics, srcX, srcY, 176, 208, 0, 0);
            } else {
               drawBufferRegion(graphics, srcX, srcY, 176, 208 - endY, 0, 0);
               drawBufferRegion(graphics, srcX, 0, 176, endY, 0, 208 - endY);
            }
         } else if(endY > srcY) {
            drawBufferRegion(graphics, srcX, srcY, 176 - endX, 208, 0, 0);
            drawBufferRegion(graphics, 0, srcY, endX, 208, 176 - endX, 0);
         } else {
            drawBufferRegion(graphics, srcX, srcY, 176 - endX, 208 - endY, 0, 0);
            drawBufferRegion(graphics, srcX, 0, 176 - endX, endY, 0, 208 - endY);
            drawBufferRegion(graphics, 0, srcY, endX, 208 - endY, 176 - endX, 0);
            drawBufferRegion(graphics, 0, 0, endX, endY, 176 - endX, 208 - endY);
         }
      }

      // sort active actors by layer into the draw list
      int head = -1;
      for(int shell = firstActive; shell >= 0; shell = actorNext[shell]) {
         int layer;
         // Actors with a negative layer are not drawn.
         if((layer = actors[shell].layer) >= 0) {
            int next = head;
            int prev = -1;
            // Insertion stops at the first actor with an equal or higher layer, so lower layers
            // are drawn first, and among equal layers an actor inserted later is drawn earlier.
            for(; next >= 0 && actors[next].layer < layer; next = drawNext[next]) {
               prev = next;
            }

            if(prev < 0) {
               head = shell;
            } else {
               drawNext[prev] = (short)shell;
            }

            drawNext[shell] = (short)next;
         }
      }

      iterNext = head;
      while(iterNext >= 0) {
         if((actors[iterNext].flags & 2) == 0) {
            actors[iterNext].draw(graphics);
         }

         iterNext = drawNext[iterNext];
      }

      // The white flash covers the play field but not the HUD drawn after it.
      if(flashing) {
         flashing = --flashCount > 0;
         gameGraphics.setColor(16777215);
         gameGraphics.fillRect(0, 0, 176, 208);
      }

      DigitPopups.applyScreenEffects(gameGraphics);
      DigitPopups.drawDigitPopups(gameGraphics);
      Graphics hud = gameGraphics;
      hud.drawImage(topBoard, 29, 0, 0);
      hud.drawImage(topBoardRight, 176, 0, 24);
      hud.drawImage(pauseIcon, 0, 208, 36);
      hud.drawImage(grenadeIcon, 176, 30, 24);
      hud.drawRegion(shopIcon, 29 * (shopBlink++ % 2), 0, 29, shopIcon.getHeight(), 0, 176, 208, 40);
      hud.drawImage(headIcons[0], hudLayout[0], hudLayout[1], 0);
      int barWidth = hudLayout[10];
      // Health bar width is current over maximum times the bar width: 30 of 100 with width 60
      // gives 18 pixels. Animation 17 shows the second pair of vitals in blue instead.
      int health = Actor.player.vitals[0] * barWidth / Actor.player.vitals[1];
      if(Actor.player.animationId == 17) {
         int robotHealth = Actor.player.vitals[2] * barWidth / Actor.player.vitals[3];
         hud.setColor(3825613);
         hud.fillRect(30, 5, robotHealth, 4);
      } else {
         hud.setColor(11403055);
         hud.fillRect(30, 5, health, 4);
      }

      drawNumber(Actor.ammo, hud, hudLayout[6], hudLayout[7], digitsImage);
      drawNumber(score, hud, hudLayout[13], hudLayout[14], digitsImage);
      drawNumber(Actor.lives, hud, hudLayout[15], hudLayout[16], digitsImage);
      hud.drawImage(gunIcons[Actor.currentWeapon], hudLayout[2], hudLayout[3], 0);
      // Shows the even entry of the current weapon's ammo pair.
      drawNumber(Actor.weaponAmmo[Actor.currentWeapon << 1], hud, hudLayout[19], hudLayout[20], digitsImage);
   }

   /**
    * Draws a non-negative number right-aligned (anchor 40, RIGHT | BOTTOM) at (x, y). The sheet
    * holds ten equal digit cells. Zero draws a single 0, and a negative number draws nothing. On a
    * 50-pixel sheet, 42 puts 2 at x and 4 at x - 6.
    */
   public static void drawNumber(int value, Graphics g, int x, int y, Image digits) {
      // Width of one digit cell in the sheet.
      int digitWidth = digits.getWidth() / 10;
      if(value == 0) {
         g.drawRegion(digits, value % 10 * digitWidth, 0, digitWidth, digits.getHeight(), 0, x, y, 40);
         return;
      }

      // digits are drawn right to left
      while(value > 0) {
         int digit = value % 10;
         value /= 10;
         g.drawRegion(digits, digit * digitWidth, 0, digitWidth, digits.getHeight(), 0, x, y, 40);
         x -= digitWidth + 1;
      }
   }

   /**
    * Returns layer 0's tile byte at a tile position. Cells left of, above or below the map read as
    * 10, and cells right of it read as -1.
    */
   public static int getTileType(int aX, int aY) {
      int ti;
      if((ti = aX >= 0 && aY >= 0 && aY < layerHeights[0] ? aX >= layerWidths[0] ? -2 : aY * layerWidths[0] + aX : -1) < 0) {
         if(ti == -2) {
            return -1;
         }
         return 10;
      }

      return layerTiles[0][ti];
   }

   /**
    * Moves both corners of a (left, top, right, bottom) rectangle by the same amounts.
    */
   public static void offsetRect(short[] rect, int dx, int dy) {
      rect[0] += dx;
      rect[2] += dx;
      rect[1] += dy;
      rect[3] += dy;
   }

   public final void showNotify() {
   }

   /**
    * Pauses only during play; the pause overlay in paint then waits for any key.
    */
   public final void hideNotify() {
      if(state == 15) {
         paused = true;
      }
   }

   /**
    * Frame loop: repaints, waits for paint to finish, then yields until frameDelay has passed
    * since the frame began. The wait also ends if the clock goes backwards.
    */
   public final void run() {
      while(!quitRequested) {
         // Play time counts only states 15 to 24, and only after a first frame has set frameStart.
         if(state >= 15 && state <= 24 && frameStart != 0L) {
            playTime = (int)(playTime + (System.currentTimeMillis() - frameStart));
         }

         frameStart = System.currentTimeMillis();
         repaint();
         serviceRepaints();

         do {
            Thread.yield();
         } while(System.currentTimeMillis() < frameStart + frameDelay && System.currentTimeMillis() >= frameStart);
      }

      midlet.destroyApp(false);
      midlet.notifyDestroyed();
   }

   /**
    * Returns a value in min..max inclusive: randomInt(0, 6) gives 0 to 6.
    */
   public static int randomInt(int min, int max) {
      return Math.abs(random.nextInt()) % (max - min + 1) + min;
   }

   /**
    * These readers throw IOException unchecked through sneakyThrow, so callers need not declare
    * it.
    */
   public static byte readByte(DataInputStream stream) {
      try {
         return stream.readByte();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static int readUnsignedByte(DataInputStream stream) {
      try {
         return stream.readByte() & 0xff;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static int readUnsignedShort(DataInputStream stream) {
      try {
         // Big-endian unsigned: bytes 0x01 0x2C give 300.
         return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static short readShort(DataInputStream stream) {
      try {
         // Big-endian signed: the high byte keeps its sign, so 0xFF 0xFE gives -2.
         return (short)(stream.readByte() << 8 | stream.readByte() & 0xff);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static int readInt(DataInputStream stream) {
      try {
         return (stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16
               | (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Reads count bytes one at a time into the start of buffer; the third parameter is ignored.
    * Returns -1 for a null buffer, a count larger than the buffer, or any read failure, even after
    * part was read.
    */
   public static int readBytes(DataInputStream stream, byte[] buffer, int unused, int count) {
      if(buffer == null) {
         return -1;
      }
      if(count > buffer.length) {
         return -1;
      }

      int read = 0;
      while(read < count) {
         try {
            buffer[read] = stream.readByte();
            ++read;
         } catch (Exception e) {
            return -1;
         }
      }

      return read;
   }

   /**
    * Fills the whole target from source starting at offset and returns the target.
    */
   private static byte[] copyBytes(byte[] source, int offset, byte[] target) {
      System.arraycopy(source, offset, target, 0, target.length);
      return target;
   }

   /**
    * Signed big-endian short at offset, the same result as toShort.
    */
   private static short getShort(byte[] data, int offset) {
      return (short)((data[offset] << 8) + (data[offset + 1] & 255));
   }

   /**
    * Draws a source rectangle of an image at a destination with one of eight transforms. It clips
    * to the destination and places the whole, possibly flipped or rotated, image so that the
    * chosen region lands in the clip.
    */
   public static void drawTransformed(Image image, int aSourceX, int aSourceY, int aWidth, int aHeight, int aTransform, int aDestX, int aDestY, int aAnchor, Graphics aGraphics, DirectGraphics aDirectGraphics) {
      aGraphics.setClip(aDestX, aDestY, aWidth, aHeight);
      int manipulation = 0;
      int drawX;
      int drawY;
      switch(aTransform) {
      case 1:
         // Manipulation values are DirectGraphics flags: 16384 FLIP_VERTICAL, 8192
         // FLIP_HORIZONTAL, 90/180/270 rotations, and combinations such as 16474 = 16384 + 90.
         manipulation = 16384;
         drawX = aDestX - aSourceX;
         drawY = aDestY - (image.getHeight() - aSourceY - aHeight);
         break;
      case 2:
         manipulation = 8192;
         // After a horizontal flip the region lies at width - srcX - w: in a 128-pixel image, x 48
         // and width 16 end up at 64, so the image is drawn at destX - 64.
         drawX = aDestX - (image.getWidth() - aSourceX - aWidth);
         drawY = aDestY - aSourceY;
         break;
      case 3:
         manipulation = 180;
         drawX = aDestX - (image.getWidth() - aSourceX - aWidth);
         drawY = aDestY - (image.getHeight() - aSourceY - aHeight);
         break;
      case 4:
         manipulation = 16474;
         drawX = aDestX - aSourceY;
         drawY = aDestY - aSourceX;
         break;
      case 5:
         manipulation = 270;
         drawX = aDestX - (image.getHeight() - aSourceY - aHeight);
         drawY = aDestY - aSourceX;
         break;
      case 6:
         manipulation = 90;
         drawX = aDestX - aSourceY;
         drawY = aDestY - (image.getWidth() - aSourceX - aWidth);
         break;
      case 7:
         manipulation = 16654;
         drawX = aDestX - (image.getHeight() - aSourceY - aHeight);
         drawY = aDestY - (image.getWidth() - aSourceX - aWidth);
         break;
      default:
         drawX = aDestX - aSourceX;
         drawY = aDestY - aSourceY;
      }

      // Untransformed regions go through plain Graphics; the rest need the Nokia DirectGraphics.
      if(manipulation == 0) {
         aGraphics.drawImage(image, drawX, drawY, 20);
      } else {
         aDirectGraphics.drawImage(image, drawX, drawY, 20, manipulation);
      }
   }

   /**
    * Joins two bytes into a signed big-endian short.
    */
   public static short toShort(byte high, byte low) {
      return (short)(high << 8 | low & 255);
   }

   /**
    * Reads length bytes big-endian into an int; lengths up to 4 fit.
    */
   public static int readBigEndian(byte[] data, int offset, int length) {
      int value = 0;

      for(int i = 0; i < length; ++i) {
         value = value << 8 | data[offset + i] & 255;
      }

      return value;
   }

   // opens a packed resource and skips to the start of the given entry
   private static DataInputStream openResource(String aResourceId, int aIndex) throws IOException {
      // Packed files start with an unsigned short count, then that many 4-byte end offsets, then
      // the data. Entry i starts where entry i - 1 ends, or at 0.
      DataInputStream stream;
      // The index is kept in a static field so that resourceSize, called after this, reads the
      // same file's offsets.
      resourceIndex = new byte[(resourceCount = (stream = new DataInputStream(aResourceId.getClass().getResourceAsStream(aResourceId))).readUnsignedShort()) << 2];
      stream.readFully(resourceIndex, 0, resourceCount << 2);
      int start = 0;
      if(aIndex > 0) {
         start = readBigEndian(resourceIndex, aIndex - 1 << 2, 4);
      }

      stream.skipBytes(start);
      return stream;
   }

   /**
    * Size of an entry in the last file opened: with end offsets 100 and 250, entry 1 starts at 100
    * and is 150 bytes long.
    */
   private static int resourceSize(int aIndex) {
      int start = 0;
      if(aIndex > 0) {
         start = readBigEndian(resourceIndex, aIndex - 1 << 2, 4);
      }

      return readBigEndian(resourceIndex, aIndex << 2, 4) - start;
   }

   /**
    * Copies an object's bounds into rect and returns it; callers pass the shared Actor.bounds.
    */
   private static short[] getObjectBounds(int index, short[] rect) {
      rect[0] = objectBounds[index << 2];
      rect[1] = objectBounds[(index << 2) + 1];
      rect[2] = objectBounds[(index << 2) + 2];
      rect[3] = objectBounds[(index << 2) + 3];
      return rect;
   }

   /**
    * True when two (left, top, right, bottom) rectangles overlap. A zero-width rectangle never
    * overlaps, and rectangles that only touch at an edge do not count.
    */
   public static boolean rectsOverlap(short[] first, short[] second) {
      if(first[0] != first[2] && second[0] != second[2] && first[0] < second[2] && first[2] > second[0] && first[1] < second[3] && first[3] > second[1]) {
         return true;
      }
      return false;
   }

   /**
    * Clears every key state, including the live bits and the queue, so keys held now must be
    * pressed again to register.
    */
   private static void resetInput() {
      keysHeld = 0;
      keysPressed = 0;
      keysDouble = 0;
      lastPressed = 0;
      pressTicks = 0;
      keyState = 0;
      for(int i = 0; i < 6; i++) {
         keyQueue[i] = 0;
      }
      queueHead = 0;
      queueTail = 0;
   }

   /**
    * Appends a key snapshot; when the queue is full the snapshot is dropped and false is returned.
    */
   private static boolean queueKeys(int keys) {
      if((queueTail + 1) % 6 == queueHead) {
         return false;
      }

      keyQueue[queueTail] = keys;
      queueTail = (queueTail + 1) % 6;
      return true;
   }

   /**
    * isKeyHeld, isAnyKeyPressed and isKeyPressed test this frame's snapshot, so they give the same
    * answer throughout one paint.
    */
   public static boolean isKeyHeld(int keys) {
      return (keysHeld & keys) != 0;
   }

   public static boolean isAnyKeyPressed() {
      return keysPressed != 0;
   }

   public static boolean isKeyPressed(int keys) {
      return (keysPressed & keys) != 0;
   }

   /**
    * Maps a key code to the game's key bit. Negative codes are the Nokia-style navigation (-1 to
    * -4), select (-5) and soft keys (-6, -7); 48 to 57, 35 and 42 are Canvas.KEY_NUM0 to KEY_NUM9,
    * KEY_POUND and KEY_STAR. A direction and its digit share a bit: -3 and 52 both give 4.
    */
   private static int mapKey(int keyCode) {
      switch(keyCode) {
      case -7:
         return 131072;
      case -6:
         return 65536;
      case -5:
      case 53:
         return 1048576;
      case -4:
      case 54:
         return 8;
      case -3:
      case 52:
         return 4;
      case -2:
      case 56:
         return 2;
      case -1:
      case 50:
         return 1;
      case 35:
         return 32768;
      case 42:
         return 16384;
      case 48:
         return 16;
      case 49:
         return 32;
      case 51:
         return 128;
      case 55:
         return 2048;
      case 57:
         return 8192;
      default:
         return 0;
      }
   }

   /**
    * Releasing the pointer clears all input, so every tapped key acts as a press followed by a
    * release.
    */
   protected final void pointerReleased(int x, int y) {
      resetInput();
   }

   /**
    * Turns taps into the same key bits that keys set, depending on the screen. Rows already
    * selected confirm with fire; other rows just move the selection.
    */
   protected final void pointerPressed(int x, int y) {
      switch(state) {
      case 3:
         if(x >= 74 && x <= 88 && y >= 278 && y <= 297) {
            keyState |= 4;
            queueKeys(keyState);
         } else if(x >= 153 && x <= 166 && y >= 278 && y <= 297) {
            keyState |= 8;
            queueKeys(keyState);
         } else if(x >= 206 && x <= 240 && y >= 298 && y <= 320) {
            keyState |= 1048576;
            queueKeys(keyState);
         } else if(x >= 91 && x <= 150 && y >= 276 && y <= 299 && (menuSelection == 0 || menuSelection == 1 || menuSelection == 2 || menuSelection == 3 || menuSelection == 4)) {
            keyState |= 1048576;
            queueKeys(keyState);
            return;
         }
         break;
      case 15: {
         // During play, taps are judged against the player's bounds, moved left by cameraX and
         // down by 48: on the player fires, left, right, above and below move, and the two upper
         // corners set the bits of keys 1 and 3.
         Actor.player.getBounds(0, Actor.bounds);
         int left = Actor.bounds[0] - cameraX;
         int top = Actor.bounds[1] + 48;
         int right = Actor.bounds[2] - cameraX;
         int bottom = Actor.bounds[3] + 48;
         if(x >= 206 && x <= 240 && y >= 298 && y <= 320) {
            keyState |= 131072;
            queueKeys(keyState);
         } else if(x >= 148 && x <= 220 && y >= 9 && y <= 28) {
            keyState |= 16384;
            queueKeys(keyState);
         } else if(x >= 0 && x <= 36 && y >= 274 && y <= 312) {
            keyState |= 32768;
            queueKeys(keyState);
         } else if(x >= left && x <= right && y >= top && y <= bottom) {
            keyState |= 1048576;
            queueKeys(keyState);
         } else if(x >= 0 && x <= left && y >= top && y <= bottom) {
            keyState |= 4;
            queueKeys(keyState);
         } else if(x >= right && x <= 176 && y >= top && y <= bottom) {
            keyState |= 8;
            queueKeys(keyState);
         } else if(x >= left && x <= right && y >= 0 && y <= top) {
            keyState |= 1;
            queueKeys(keyState);
         } else if(x >= left && x <= right && y >= bottom && y <= 208) {
            keyState |= 2;
            queueKeys(keyState);
         } else if(x >= 0 && x <= left && y >= 0 && y <= top) {
            keyState |= 32;
            queueKeys(keyState);
         } else if(x >= right && x <= 176 && y >= 0 && y <= top) {
            keyState |= 128;
            queueKeys(keyState);
         }
         break;
      }
      case 91:
      case 92:
         if(x >= 206 && x <= 240 && y >= 298 && y <= 320) {
            keyState |= 131072;
            queueKeys(keyState);
         } else if(x >= 0 && x <= 30 && y >= 298 && y <= 320) {
            keyState |= 65536;
            queueKeys(keyState);
         } else if(x >= 110 && x <= 128 && y >= 173 && y <= 188) {
            if(yesNoSelection == 0) {
               keyState |= 1048576;
               queueKeys(keyState);
            } else {
               keyState |= 1;
               queueKeys(keyState);
            }
         } else if(x >= 110 && x <= 128 && y >= 194 && y <= 210) {
            if(yesNoSelection == 1) {
               keyState |= 1048576;
               queueKeys(keyState);
            } else {
               keyState |= 2;
               queueKeys(keyState);
            }
         }
         break;
      case 102:
         if(x >= 206 && x <= 240 && y >= 298 && y <= 320) {
            keyState |= 131072;
            queueKeys(keyState);
         } else if(x >= 0 && x <= 30 && y >= 298 && y <= 320) {
            keyState |= 65536;
            queueKeys(keyState);
         } else if(x >= 24 && x <= 71 && y >= 60 && y <= 84) {
            // Chapter taps set the selection directly, without the wrap that key presses use.
            chapterSelection = 0;
         } else if(x >= 74 && x <= 120 && y >= 60 && y <= 84) {
            chapterSelection = 1;
         } else if(x >= 139 && x <= 206 && y >= 139 && y <= 156) {
            if(stageSelection == 0) {
               keyState |= 1048576;
               queueKeys(keyState);
            } else {
               stageSelection = 0;
            }
         } else if(x >= 139 && x <= 206 && y >= 164 && y <= 181) {
            if(stageSelection == 1) {
               keyState |= 1048576;
               queueKeys(keyState);
            } else {
               stageSelection = 1;
            }
         } else if(x >= 139 && x <= 206 && y >= 188 && y <= 205) {
            if(stageSelection == 2) {
               keyState |= 1048576;
               queueKeys(keyState);
            } else {
               stageSelection = 2;
            }
         } else if(x >= 139 && x <= 206 && y >= 211 && y <= 230) {
            if(stageSelection == 3) {
               keyState |= 1048576;
               queueKeys(keyState);
            } else {
               stageSelection = 3;
            }
         }
         break;
      case 104:
         if(x >= 0 && x <= 176 && y >= 0 && y <= 208) {
            keyState |= 1048576;
            queueKeys(keyState);
         }
         break;
      case 106:
         if(x >= 206 && x <= 240 && y >= 298 && y <= 320) {
            keyState |= 131072;
            queueKeys(keyState);
         } else if(x >= 0 && x <= 30 && y >= 298 && y <= 320) {
            keyState |= 65536;
            queueKeys(keyState);
         } else if(x >= 84 && x <= 152 && y >= 108 && y <= 127) {
            if(pauseSelection == 0) {
               keyState |= 1048576;
               queueKeys(keyState);
            } else {
               pauseSelection = 0;
            }
         } else if(x >= 84 && x <= 152 && y >= 136 && y <= 152) {
            if(pauseSelection == 1) {
               keyState |= 1048576;
               queueKeys(keyState);
            } else {
               pauseSelection = 1;
            }
         } else if(x >= 78 && x <= 162 && y >= 158 && y <= 179) {
            if(pauseSelection == 2) {
               keyState |= 1048576;
               queueKeys(keyState);
            } else {
               pauseSelection = 2;
            }
         } else if(x >= 85 && x <= 154 && y >= 183 && y <= 204) {
            if(pauseSelection == 3) {
               keyState |= 1048576;
               queueKeys(keyState);
            } else {
               pauseSelection = 3;
            }
         }
         break;
      case 107:
      case 108:
         if(x >= 206 && x <= 240 && y >= 298 && y <= 320) {
            keyState |= 131072;
            queueKeys(keyState);
            return;
         }

         if(x >= 0 && x <= 30 && y >= 298 && y <= 320) {
            keyState |= 65536;
            queueKeys(keyState);
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Adds the key's bit to the live state and queues a snapshot, so a press and a release within
    * one frame still show up on consecutive frames.
    */
   protected final void keyPressed(int keyCode) {
      if(inputEnabled == 0) {
         return;
      }

      keyState |= mapKey(keyCode);
      queueKeys(keyState);
   }

   /**
    * Removes the key's bit and queues the new snapshot.
    */
   protected final void keyReleased(int keyCode) {
      keyState &= ~mapKey(keyCode);
      queueKeys(keyState);
   }

   /**
    * Requests garbage collection, then yields up to 10 times, stopping early once free memory
    * reads lower than before the request.
    */
   private static void collectGarbage() {
      long freeMemory = Runtime.getRuntime().freeMemory();
      System.gc();

      for(int i = 0; i < 10; ++i) {
         Thread.yield();
         if(Runtime.getRuntime().freeMemory() < freeMemory) {
            break;
         }
      }
   }

   /**
    * Absolute value of an int.
    */
   public static int absoluteValue(int value) {
      return value < 0?-value:value;
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to the type parameter is unchecked, so any Throwable leaves without a throws
      // clause; the method never returns normally, and callers write throw sneakyThrow(...) only
      // to satisfy the compiler.
      throw (T) thrown;
   }
}
