/*
 * Runs a full-screen game on a Nokia canvas. Each pass of run repaints once, and paint both
 * advances and draws the screen that screenId names: splash, menus, loading, play, dialog, score,
 * ending and shop. Screens change through setScreen, which frees the images the old screen loaded
 * and loads the new screen's images. Play uses a fixed pool of 200 actors kept in linked active
 * and free lists, a tile map and spawn table read from bundled archives, and a camera clamped to
 * the map and to bounding actors. Key callbacks queue snapshots that paint turns into per-frame
 * key state; nearly all state is static and shared.
 */
package game;

import MIDLET.Midlet;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import actor.GameActor;
import media.SoundChannel;
import media.SpriteSheet;
import platform.AlphaDrawer;
import platform.PurchaseStore;
import platform.SoundManager;
import text.TextTable;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static Midlet appMidlet;

	public static Graphics currentGraphics;
	public static DirectGraphics directGraphics;

	/**
	 * Progress counter for the loading screens 5, 6 and 12, shown by drawLoading as a percentage.
	 * setScreen resets it to 0 unless the new screen is 2, 3 or 15.
	 */
	private static int loadStep;

	/**
	 * Selects which branch of paint runs each frame; in this class it changes through setScreen,
	 * which also records the old value in previousScreenId.
	 */
	public static int screenId = 0;

	/**
	 * One sprite sheet per archive resource, built once from "/a" on the boot loading screen;
	 * later code indexes it by resource number, for example 118 for the help animation.
	 */
	public static SpriteSheet[] spriteSheets;
	/**
	 * Raw bytes of the current stage's entry from the "/c" archive; loadStage step 30 parses the
	 * spawn table and event scripts out of it.
	 */
	public static byte[] levelData;
	/**
	 * Byte offset in levelData where each spawn record starts, one per spawn entry.
	 */
	public static int[] levelOffsets;
	/**
	 * Four shorts per spawn entry (left, top, right, bottom) read from the spawn record;
	 * updateGame compares them with viewBounds to decide when an entry spawns or is released.
	 */
	public static short[] tileBounds;

	/**
	 * End-offset table of the archive most recently opened by openArchiveEntry, 4 bytes per entry.
	 * archiveEntrySize reads it, so it must be called after opening the same archive.
	 */
	private static byte[] archiveIndex;
	/**
	 * Counts painted frames. paint raises it at the end of every frame; screen 2 leaves once it
	 * passes 80, and screen 13 resets it and uses it as scroll speed.
	 */
	private static int idleTicks;
	private static DataInputStream archiveStream;

	public static int resourceCount;
	private static byte[] resourceTypes;
	/**
	 * Twice resourceCount long. Index i holds the image for resource i, and i + resourceCount
	 * holds a second image for the same resource; loadStage often fills both with one shared
	 * Image.
	 */
	public static Image[] resourceImages;

	/**
	 * One sound channel per resource, same indexing as spriteSheets; stopResourcePlayers stops
	 * every entry whose sprite sheet exists.
	 */
	public static SoundChannel[] resourcePlayers;

	/**
	 * Set by initSpawnSlots when a stage finishes loading. On the next play frame, paint draws a
	 * black frame, clears this flag and sets cameraSnapped so the camera jumps instead of easing.
	 */
	public static boolean cameraResetPending;

	/**
	 * Makes the next updateGame snap the camera with updateCamera(false) and then clears itself.
	 */
	private static boolean cameraSnapped;
	public static int stageIndex = 0;
	private static int archiveEntryCount;

	private static Font smallFont = Font.getFont(0, 0, 8);
	public static Font bodyFont = smallFont;
	public static int heroIndex = 0;
	private static int transitionTimer = 0;
	private static Image soundOptionImage;
	private static boolean pausedFlag;

	private static Image splashImage;
	private static int splashTicks;

	/**
	 * Result of ScreenTransition.draw at the end of each frame; while it is 0, keyPressed drops
	 * presses, but releases are still recorded.
	 */
	private static int inputEnabled = 1;
	public static int targetFps = 30;
	private static int pauseMenuCursor = 0;
	/**
	 * Pause menu rows; the order must match the switch on pauseMenuCursor in screen 106 (resume,
	 * help, settings, return to menu, exit).
	 */
	private static String[] pauseMenuItems = new String[] {"\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9\u6559\u7a0b",
			"\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
	private static int pauseMenuResult = 0;

	/**
	 * Shop screen state: 0 accepts input, and 2 means the player backed out and a 20-frame fade
	 * runs before play resumes.
	 */
	private static int shopState;

	private static int shopFlag = 0;

	private static int shopCursor = 0;

	private static int returnMenuResult = 0;

	/**
	 * While not -1, updateGame clears input on frames without one of the confirm or cancel keys
	 * and does not release spawned actors that leave the view. This class only resets it to -1.
	 */
	private static int pendingEventId = -1;
	private static int textScrollTick = 0;
	private static int textScrollOffset = 0;
	private static int textScrollStep = 0;

	/**
	 * Inclusive index range into the current hero's dialog table; set before entering screen 104
	 * and cleared to -1 when that screen is left.
	 */
	public static int textRangeStart = -1;
	public static int textRangeEnd = -1;
	private static int textLineIndex = 0;

	private static String[] textLines;
	private static int textMarginX = 10;
	private static int textHighlightIndex = -1;

	private static Image boxTopEdge;
	private static Image boxLeftEdge;
	private static Image boxCorner;
	private static Image boxInner;
	private static Image buttonStrip;
	private static int buttonFrameTick;
	/**
	 * Speaker portraits for dialog; loadStage step 45 loads indexes 4 to 6 and the one equal to
	 * heroIndex, and drawDialog picks one from the sixth character of each line.
	 */
	private static Image[] dialogHeads = new Image[7];
	/**
	 * Set by other code to run a follow-up after the current dialog ends. The dialog screen then
	 * runs updateGame with GameActor.simulationEnabled off, and afterwards branches by stage.
	 */
	public static boolean pendingAction;
	private static Image resultImage;
	/**
	 * Ending screen phase: 0 shows the prologue text, and 1 shows the result image and reveals the
	 * hero's ending lines.
	 */
	private static byte resultPhase;
	private static int resultTick;
	private static int resultFadeColor;
	private static int resultRevealCount;
	private static Image optionBlockImage;
	private static Image okCharImage;
	private static Image returnCharImage;

	private static Image mainMenuBanner;
	/**
	 * Main menu entries for cursor 0 to 5; when a vendor link is configured, cursor 5 becomes the
	 * vendor entry and 6 becomes exit, both drawn from literals instead.
	 */
	private static String[] mainMenuItems = new String[] {"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u7ee7\u7eed",
			"\u6e38\u620f\u8bbe\u7f6e", "\u5e2e\u52a9\u6559\u7a0b", "\u5173\u4e8e\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f"};
	/**
	 * Main menu state: 0 waits for any key, 1 takes input, 2 runs the 20-frame fade and then
	 * dispatches on mainMenuCursor.
	 */
	private static int mainMenuState = 1;

	private static int mainMenuTick;
	private static int mainMenuCursor;
	private static Image menuArrowImage;
	/**
	 * Lines filled by splitMessage; 30 slots, so a message with more than 30 separators overruns
	 * the array.
	 */
	public static String[] messageLines = new String[30];
	public static int messageLineCount = 0;
	private static int helpState;
	private static int helpPageIndex;
	private static Image[] helpImages;
	private static SpriteSheet helpActor;
	private static Image scoreNumImage;
	private static Image plusSignImage;

	private static int helpActorIndex;

	private static int helpActorFrame;
	private static int helpAnimOffset;
	/**
	 * One text per help page, indexed by helpPageIndex; pages 0 and 1 show only an image, so their
	 * texts are empty.
	 */
	private static String[] helpTexts = new String[] {"", "", "\u63094\u62166\u952e\u79fb\u52a8",
			"\u63092\u952e\u8d77\u8df3\uff0c\u63094\u62166\u952e\u53ef\u4ee5\u5728\u7a7a\u4e2d\u79fb\u52a8",
			"\u63098\u952e\u5367\u5012\uff0c\u63092\u952e\u7ad9\u8d77",
			"\u5728\u5e73\u53f0\u4e0a\u5367\u5012\u7684\u65f6\u5019\uff0c\u518d\u6309\u4e00\u4e0b8\u952e\u4ece\u5e73\u53f0\u4e0a\u843d\u4e0b",
			"\u63095\u952e\u5f00\u67aa\u653b\u51fb",
			"\u63091\u62163\u952e\u659c\u4e0a\u5c04\u51fb\uff0c\u957f\u63091\u62163\u952e\u5411\u6b63\u4e0a\u65b9\u5c04\u51fb",
			"\u6309*\u952e\u5207\u6362\u5176\u4ed6\u6b66\u5668", "\u6309#\u952e\u6295\u63b7\u624b\u69b4\u5f39",
			"\u63097\u952e\u53d1\u52a8\u5168\u5c4f\u653b\u51fb",
			"\u63092\u952e\u8fdb\u5165\u673a\u5668\u4eba\uff0c\u63098\u952e\u8df3\u51fa"};
	private static int helpTextX;
	private static int aboutState;
	private static String aboutText = "\u6e38\u620f\u540d\u79f0\uff1a|\u53cd\u6050\u5c16\u5175|\u65b0\u4e16\u7eaa\u673a\u7532v1.0|\u5f00\u53d1\u5546\uff1a|\u793a\u4f8b\u5de5\u4f5c\u5ba4|\u5ba2\u670d\u7535\u8bdd\uff1a|000-00000000|\u7535\u5b50\u90ae\u7bb1\uff1a|support@studio.example|\u7248\u6743\u4fe1\u606f\uff1a|\u793a\u4f8b\u5de5\u4f5c\u5ba4|\u7248\u6743\u6240\u6709(c)2010|";
	private static int aboutScrollY;

	public static Image innerBoardImage;

	public static Image yesImage;

	public static Image noImage;

	private static Image optionCharImage;
	public static Image arrowImage;
	private static int soundMenuState;

	private static int selectedOption;
	private static Image exitGameImage;
	private static int exitConfirmState;

	private static Image scInterfaceImage;

	private static Image[] headImages = new Image[3];
	private static Image scanlineImage;
	private static Image sc4CharsImage;

	private static int sc101State;

	private static int fadeAlpha;

	private static int scanlineOffset;

	private static int selectedCharacter;

	private static Image lockImage;
	private static Image lockLineImage;

	/**
	 * Bio text per character-select slot, drawn scrolling under the portraits.
	 */
	private static String[] characterBios = new String[] {
			"\u6469\u6839.\u8fea\u666e\u66fc \u56fd\u7c4d\uff1a\u7f8e\u56fd \u5e74\u9f84\uff1a29\u5c81 \u8eab\u9ad8\uff1a182\u5398\u7c73 \u4f53\u91cd\uff1a70\u516c\u65a4 \u4ee3\u53f7\uff1a\u201c\u730e\u9e70\u201d",
			"\u6881\u5251 \u56fd\u7c4d\uff1a\u4e2d\u56fd \u5e74\u9f84\uff1a24\u5c81 \u8eab\u9ad8\uff1a179\u5398\u7c73 \u4f53\u91cd\uff1a60\u516c\u65a4 \u4ee3\u53f7\uff1a\u201c\u5b64\u72fc\u201d",
			"\u59d3\u540d\uff1a\u4e0d\u660e \u56fd\u7c4d\uff1a\u4e0d\u660e \u5e74\u9f84\uff1a\u4e0d\u660e \u8eab\u9ad8\uff1a181\u5398\u7c73 \u4f53\u91cd\uff1a65\u516c\u65a4 \u4ee3\u53f7\uff1a\u201c\u874e\u5b50\u201d",
			"\u5b89\u5fb7\u9c81.\u5e03\u6717 \u56fd\u7c4d\uff1a\u82f1\u56fd \u5e74\u9f84\uff1a35\u5c81 \u8eab\u9ad8\uff1a180\u5398\u7c73 \u4f53\u91cd\uff1a72\u516c\u65a4 \u4ee3\u53f7\uff1a\u201c\u96c4\u72ee\u201d"};
	private static int bioScrollX;

	// two marker x positions per character, -1 where no marker is drawn
	private static int[] aimMarkerPositions = new int[] {-1, 103, 103, 159, 159, 215, 215, -1};

	/**
	 * Which character-select slots can be chosen; slot 1 starts open, and finishing the ending as
	 * certain heroes opens the others.
	 */
	private static boolean[] unlockedCharacters = new boolean[] {false, true, false, false};

	private static int sc101Result;

	private static Image stageSelectImage;

	private static Image stageNumImage;
	private static Image[] stageMaps = new Image[4];
	private static Image[] stageBigNameImages = new Image[4];
	private static Image[] stageSmallNameImages = new Image[4];
	private static Image[] stageSmallNameHighlightImages = new Image[4];

	private static Image[] aimFrame1Images = new Image[4];
	private static Image[] aimFrame2Images = new Image[4];

	private static int selectedStageColumn;

	private static int selectedStageRow;

	private static int stageSelectState;

	private static int aimAnimTick;

	private static Image calcGridImage;

	private static Image[] enemyIconImages = new Image[4];

	private static Image[] csCharImages = new Image[4];

	private static Image csNumImage;

	private static Image csBlockImage;

	private static Image totalScoreCharImage;

	public static Image boardBackgroundImage;

	private static Image stopSignImage;

	public static Image boardTopImage;
	public static Image shopBarImage;

	public static Image shopTitleImage;

	public static Image shopItemIconsImage;

	public static Image shopCheckImage;

	private static Image mcCharImage;

	public static int[] calcScores = new int[4];

	private static int[] calcDisplayScores = new int[4];

	private static int calcDisplayTotal;

	private static int calcTargetTotal;

	private static int calcRevealedIndex;

	private static int weaponCycleIndex;
	private static RecordStore saveStore;

	/**
	 * Holds the last serialized save; writeSave replaces it with the array produced by the output
	 * stream.
	 */
	private static byte[] saveBuffer = new byte[1996];
	private static int bestStageCleared;
	private static int savedProgress;
	/**
	 * Hero of the loaded save, or -1 when no save record was read; the main menu's continue entry
	 * checks it.
	 */
	private static int savedHero = -1;
	private static int savedLivesCount;
	private static int savedAmmoCount;
	private static int savedBombCount;

	/**
	 * Ten values read from the save, two per weapon slot, in the same layout as
	 * GameActor.weaponAmmo.
	 */
	private static int[] savedActionValues = new int[10];
	private static boolean[] savedUnlockedFlags = new boolean[5];

	/**
	 * Screen that was current before the last setScreen; the settings, exit, help and about
	 * screens return to it.
	 */
	private static int previousScreenId;

	private static int loadingTextIndex;
	private static Image loadingBoardImage;
	private static Image loadingArrowImage;
	private static int loadingTick;
	public static long calcStartTimeMs;
	public static Image boss3BottomImage;
	private static Image backgroundImage;

	// actor pool: active and free actors are kept in doubly linked lists by slot index
	public static GameActor[] actorPool;
	/**
	 * Next link of each slot. Slots on the active list chain from activeListHead, free slots chain
	 * from freeActorHead, and -1 ends a chain.
	 */
	public static short[] activeNext;
	private static short[] activePrev;
	public static int activeListHead;
	private static int freeActorHead;
	/**
	 * Per-frame links of the draw-order list that drawGame builds by insertion sort; only valid
	 * during that frame's drawing.
	 */
	private static short[] drawOrderNext;
	/**
	 * Next slot saved before an actor is updated or drawn, so an actor can release itself without
	 * breaking the walk over the list.
	 */
	private static int iterNextIndex;
	/**
	 * The currently valid negative id of each slot, seeded by resetActors and lowered by 256 on
	 * each release, as findActorSlot describes.
	 */
	private static int[] actorIdSlots;
	private static int activeActorCount;

	/**
	 * Number of map layers; layer 0 is read by getTileAt and is not drawn, and layers from 1 up
	 * are drawn from tilesetImages.
	 */
	private static int mapLayerCount;
	/**
	 * Columns per layer; layer 0's width in tiles also bounds the camera and the progress bar.
	 */
	public static int[] mapColumns;
	private static int[] mapRows;
	public static byte[][] mapTileLayers;
	private static int[] mapPixelWidths;
	private static int[] mapPixelHeights;
	/**
	 * Background image paths per world (stageIndex / 6) and layer 0 to 2; an empty path leaves
	 * that layer out.
	 */
	private static String[][] stageBackgroundNames = new String[][] {{"/S1BKI001", "/S1BKI002", "/S1BKI003"},
			{"", "", "/S2BKI003"}, {"/S3BKI001", "/S3BKI002", "/S3BKI003"}, {"", "", "/S4BKI003"}, new String[0],
			new String[0]};
	/**
	 * Bottom y of each background layer per world; drawGame anchors the layers at bottom-left.
	 */
	private static int[][] backgroundYs = new int[][] {{200, 200, 201}, {200, 200, 215}, {160, 170, 250},
			{200, 200, 205}};
	private static Image[] stageBackgroundLayers = new Image[3];

	private static int backgroundScrollX;
	/**
	 * Tiles per row of each layer's tileset (image width / 16), set in initSpawnSlots and used to
	 * turn a tile id into source x and y.
	 */
	private static int[] tilesPerRow = new int[4];

	private static SoundChannel[] layerPlayers = new SoundChannel[4];
	private static Image[] tilesetImages = new Image[4];
	private static int cameraPrevX;
	private static int cameraPrevY;
	private static int cameraDeltaX;
	private static int cameraDeltaY;
	/**
	 * Scroll limits used in updateCamera; the bottom and right limits are set back to
	 * Integer.MAX_VALUE right after they clamp the camera once.
	 */
	private static int scrollClampTop;
	private static int scrollBottomLimit;
	private static int scrollClampLeft;
	private static int scrollRightLimit;
	public static int cameraX;
	public static int cameraY;
	private static int cameraVelX;
	private static int cameraVelY;
	private static short[] viewBounds = new short[4];
	private static int viewCenterX;
	private static int viewCenterY;

	/**
	 * Horizontal lock range for camera and hero; -1 in either one disables the lock, and
	 * initSpawnSlots sets both to -1.
	 */
	private static int lockMinX;
	private static int lockMaxX;
	private static int lastCameraX;
	private static boolean pauseRequested;
	private static boolean pauseLatched;
	/**
	 * When nonzero, updateCamera keeps cameraX from going left of this x.
	 */
	private static int cameraFloorX;
	/**
	 * While counting down, updateCamera adds shiftOffsetX to the hero's x before it computes the
	 * camera target.
	 */
	private static int shiftTicks;
	private static int shiftOffsetX;
	private static boolean edgeReached;

	/**
	 * While set on normal stages, smooth camera movement stops moving right; resetActors clears
	 * it.
	 */
	public static boolean cameraLocked;
	private static int eventCount;
	/**
	 * Event scripts parsed from levelData: steps per event, actors per event, each actor's spawn
	 * id, and each actor's path of 8-byte points.
	 */
	private static short[] eventStepCounts;
	private static byte[] eventActorCounts;
	private static short[][] eventActorIds;
	public static byte[][][] eventPaths;

	/**
	 * Index of the event script being played, or -1; eventPhase -1 means it has not started, and
	 * updateGame sets it up on the next frame.
	 */
	public static int runningEvent;
	public static int eventPhase;
	public static int eventTimer;
	/**
	 * Spawn entry whose actor is released when the running event ends.
	 */
	public static int pendingEventSlot;
	public static GameActor followTarget;
	private static boolean eventRunning;
	public static boolean followingActor;
	private static boolean eventLocked;
	/**
	 * While set, updateGame returns before doing anything until a key in keyWaitMask is newly
	 * pressed; the dialog screen sets it from the last character of its final line.
	 */
	public static boolean keyWaitActive;
	private static int keyWaitMask;
	public static int spawnCount;
	/**
	 * Flag bits per spawn entry, read from the spawn record. Bit 0x10 spawns regardless of view
	 * and keeps the actor when it leaves view; 0x20 also keeps it; 2, 4 and 0x400 stop a normal
	 * spawn; 0x400 is set when the hero is replaced.
	 */
	public static int[] spawnFlags;
	private static short[] spawnSlotActors;
	/**
	 * Spawn entry that updateGame spawns whatever the view, unless its flags hold 0x400; the end
	 * of an event sets it back to -1.
	 */
	private static int forcedSpawnIndex = -1;

	/**
	 * Screen shake: while active, each updateCamera flips shakeOffsetY and adds it to cameraY, so
	 * successive frames add -4 then +4 until shakeTicks runs out.
	 */
	private static boolean shakeActive;
	private static int shakeTicks;
	/**
	 * Starts at 4 and changes sign on every shaken frame.
	 */
	private static int shakeOffsetY = 4;
	private static boolean flashActive;
	private static int flashTicks;
	public static int totalScore;
	private static Image topBoardImage;
	private static Image bottomBoardImage;
	private static Image[] headPortraits = new Image[2];
	private static Image[] gunIcons = new Image[5];
	private static Image ammoIcon;
	private static Image digitalFont1;
	private static Image digitalFont2;
	private static Image digitalFont3;
	public static Image fontN1Image;
	public static Image fontN2Image;
	public static Image fontN3Image;

	private static Image[] ekgFrames = new Image[3];
	private static Image[] ekgBackgroundFrames = new Image[3];
	private static Image[] heroHpBars = new Image[4];
	private static int ekgOffset;
	private static int ekgWidth = 20;

	private static Image progressBackImage;
	private static Image progressFillImage;
	private static Image mapProcessImage;
	private static Image bossSkullIcon;
	private static Image processPointImage;

	private static int processPointFrame;

	private static Image shopStrip;
	/**
	 * HUD positions read by drawGame as x,y pairs: portrait 0-1, gun icon 2-3, progress bar 4-5,
	 * grenades 6-7, health bar 8-9, bar width 10, heart trace 11-12, score 13-14, lives 15-16,
	 * ammo icons 17-18, ammo count 19-20, map marker 21-22, skull 23-24, full-screen attacks
	 * 25-26. Some y values are offsets above the bottom board.
	 */
	private static int[] hudLayout = new int[] {4, 5, 228, 8, 89, 8, 80, 23, 149, 8, 60, 66, 10, 137, 21, 80,
			31, 286, 32, 218, 30, 87, 45, 218, 18, 245, 22};
	/**
	 * Number of ammo icons drawn in the HUD, each 4 px left of the previous one.
	 */
	public static int ammoSlots = 9;
	private static int shopFrame = 0;

	/**
	 * Time spent on screens 15 to 24, summed by run from frame to frame.
	 */
	private static int playTimeMs;
	private static long lastFrameTimeMs;

	private static boolean exitRequested;
	/**
	 * Shortest time between the starts of two frames; 70 ms gives at most about 14 frames per
	 * second.
	 */
	private static int frameIntervalMs = 70;

	private static Random random = new Random();

	// key state: held keys, keys newly pressed this frame, and a small queue of raw key masks
	private static int heldKeys;
	/**
	 * Bits that are down this frame but were not down the frame before; the isKeyPressed and
	 * anyKeyPressed checks read it.
	 */
	private static int pressedKeys;
	private static int doubleTapKeys;
	private static int lastPressedKeys;
	private static int keyPressFrames;
	/**
	 * Key bits as the callbacks see them, updated on every press and release; paint uses it
	 * directly when the queue is empty.
	 */
	private static int rawKeyMask;
	/**
	 * Ring buffer of six key snapshots; one slot is always left empty to tell full from empty, so
	 * at most five wait.
	 */
	private static int[] keyQueue = new int[6];
	private static int keyQueueTail;
	private static int keyQueueHead;

	/**
	 * Builds the 200 actor objects and their link and id arrays, then loads and starts the
	 * purchase store. The lists are not linked here: their arrays start at zero, so resetActors
	 * must run before any spawn. An exception is logged, and the pool may be left partly built.
	 */
	public static void initialize() {
		try {
			actorPool = new GameActor[200];
			activeNext = new short[200];
			activePrev = new short[200];
			drawOrderNext = new short[200];
			actorIdSlots = new int[200];

			for(int i = 0; i < 200; ++i) {
				actorPool[i] = new GameActor();
			}

			PurchaseStore.loadConfig("/XKAbout.txt");
			PurchaseStore.init();
		} catch(Exception e) {
			ErrorLogger.logError(e);
		}
	}

	/**
	 * Runs one frame. It turns the next key snapshot into held, newly pressed and double-tap bits,
	 * then shows the pause screen or runs the current screen's update and drawing. Last, it counts
	 * idleTicks and lets ScreenTransition draw its overlay; the value that call returns decides
	 * whether keyPressed accepts presses.
	 */
	protected final void paint(Graphics g) {
		currentGraphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		currentGraphics.setFont(bodyFont);

		// take the next queued key state, or the live one when the queue is empty
		int queuedKeys;
		// Reading one snapshot per frame lets a press and release that both happen between two
		// frames still show as a press.
		if(keyQueueTail == keyQueueHead) {
			queuedKeys = rawKeyMask;
		} else {
			queuedKeys = keyQueue[keyQueueHead];
			keyQueueHead = (keyQueueHead + 1) % 6;
		}

		// Newly pressed bits are those in the new snapshot that were not held before. Example:
		// held 0b01 and snapshot 0b11 give pressed 0b10.
		pressedKeys = ~heldKeys & queuedKeys;
		heldKeys = queuedKeys;
		// A double tap is the same pressed bits again while fewer than 4 frames have passed since
		// the first press. Trace: the first press sets keyPressFrames to 0, two frames later it
		// has reached 2, and the repeat sets doubleTapKeys.
		keyPressFrames++;
		if(pressedKeys != 0) {
			if(lastPressedKeys != 0 && keyPressFrames < 4 && lastPressedKeys == pressedKeys) {
				doubleTapKeys = pressedKeys;
				lastPressedKeys = 0;
			} else {
				keyPressFrames = 0;
				doubleTapKeys = 0;
				lastPressedKeys = pressedKeys;
			}
		} else if(doubleTapKeys != 0) {
			doubleTapKeys = 0;
		}

		// While paused, only the black message screen is drawn and any new key resumes sound.
		// Because of the early return, idleTicks and the transition overlay do not advance.
		if(pausedFlag) {
			g.setClip(0, 0, 320, 240);
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.setColor(16777215);
			g.drawString("游戏暂停", 160, 120, 17);
			if(anyKeyPressed()) {
				pausedFlag = false;
				SoundManager.resume();
			}

			return;
		}

		// An exception in any screen is logged, and the frame still finishes with idleTicks and
		// the transition overlay.
		try {
			switch(screenId) {
				case 0:
					// The splash is shown for 50 frames, at least 3.5 s at the 70 ms frame
					// interval; with no splash loaded, the sound prompt follows at once.
					if(splashImage != null) {
						g.drawImage(splashImage, 160, 120, 3);
						if(++splashTicks >= 50) {
							setScreen(1);
							splashImage = null;
						}
						break;
					}

					setScreen(1);
					break;
				case 1:
					try {
						if(soundOptionImage == null) {
							soundOptionImage = Image.createImage("/IfMusic.png");
						}
					} catch(Exception e) {
					}

					g.drawImage(soundOptionImage, 0, 0, 0);
					currentGraphics.setColor(16777215);
					// 1130496 is the fire bit (1048576), 65536 and the * bit (16384), and answers
					// yes to sound. 163840 is 131072 plus the # bit (32768) and answers no. Both
					// lead to the boot loading screen.
					if(isKeyPressed(1130496)) {
						SoundManager.enabled = true;
						setScreen(5);
						soundOptionImage = null;
						break;
					}

					if(isKeyPressed(163840)) {
						SoundManager.enabled = false;
						setScreen(5);
						soundOptionImage = null;
					}
					break;
				case 2:
					if(anyKeyPressed()) {
						setScreen(3);
						break;
					}

					// idleTicks is not reset on entering this screen, so a count left over from an
					// earlier screen shortens the wait.
					if(idleTicks > 80) {
						setScreen(7);
					}
					break;
				case 3:
					updateMainMenu();
					// updateMainMenu can move to another screen, and the menu is drawn only when
					// it stayed here and is in state 1 or 2.
					if(screenId == 3) {
						if(mainMenuState != 1 && mainMenuState != 2) {
							break;
						}

						g.fillRect(0, 0, 320, 240);
						g.drawImage(mainMenuBanner, 0, 240, 36);
						g.setColor(21, 222, 238);
						// With a vendor link configured, the menu has seven entries: cursor 5
						// shows the vendor label or a default label, and 6 shows the exit text.
						if(PurchaseStore.vendorUrl != null && PurchaseStore.vendorUrl.length() > 0) {
							if(mainMenuCursor == 5) {
								if(PurchaseStore.vendorLabel != null && PurchaseStore.vendorLabel.length() > 0) {
									g.drawString(PurchaseStore.vendorLabel, 160, 224, 33);
								} else {
									g.drawString("厂商专区", 160, 224, 33);
								}
							} else if(mainMenuCursor == 6) {
								g.drawString("退出游戏", 160, 224, 33);
							} else {
								g.drawString(mainMenuItems[mainMenuCursor], 160, 224, 33);
							}
						} else {
							g.drawString(mainMenuItems[mainMenuCursor], 160, 225, 33);
						}

						// Transform 2 mirrors the arrow, so the two copies point inward from both
						// sides of the item text.
						g.drawRegion(menuArrowImage, 0, 0, menuArrowImage.getWidth(), menuArrowImage.getHeight(), 2, 107, 209, 0);
						g.drawRegion(menuArrowImage, 0, 0, menuArrowImage.getWidth(), menuArrowImage.getHeight(), 0, 205, 209, 0);
						drawSoftKeys(g, true, false);
					}
					break;
				case 5:
					try {
						// Boot loading: loadStep runs 0, 10, ... 100 over 11 frames, step 10
						// clears the pool and step 40 reads the sprite archive; once past 100 the
						// main menu opens.
						switch(loadStep) {
							case 10:
								resetActors();
								break;
							case 40:
								// the "/a" archive lists every sprite resource
								if(spriteSheets == null) {
									// Archive "/a": an unsigned short count, then a type byte and
									// an 8-byte hash per resource, then per resource a skipped
									// unsigned short and the sprite data that SpriteSheet.load
									// reads. The image and sound arrays are allocated only the
									// first time.
									archiveStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
									resourceCount = archiveStream.readUnsignedShort();
									if(resourceImages == null) {
										resourceImages = new Image[resourceCount << 1];
										resourcePlayers = new SoundChannel[resourceCount];
									}

									resourceTypes = new byte[resourceCount];
									SpriteSheet.resourceHashes = new long[resourceCount];

									for(int spriteIndex = 0; spriteIndex < resourceCount; ++spriteIndex) {
										resourceTypes[spriteIndex] = archiveStream.readByte();
										SpriteSheet.resourceHashes[spriteIndex] = archiveStream.readLong();
									}

									spriteSheets = new SpriteSheet[resourceCount];
									SpriteSheet.frameTotals = new int[resourceCount];

									for(int spriteIndex = 0; spriteIndex < resourceCount; ++spriteIndex) {
										archiveStream.readUnsignedShort();
										SpriteSheet spriteSheet = new SpriteSheet();
										spriteSheets[spriteIndex] = spriteSheet;
										spriteSheet.load(archiveStream);
										SpriteSheet.frameTotals[spriteIndex] = spriteSheet.frameTotal;
									}

									archiveStream.close();
									archiveStream = null;
								}
								break;
							default:
								break;
						}
					} catch(Exception e) {
						ErrorLogger.logError(e);
					}

					// Advancing after the work means a step that throws is not retried; the next
					// frame moves on.
					loadStep += 10;
					if(loadStep > 100) {
						setScreen(3);
					}

					drawLoading();
					break;
				case 6:
					try {
						switch(loadStep) {
							// This loading pass advances by 20 per frame and opens screen 16 once
							// past 100.
							case 0:
								resetActors();
								runGarbageCollect();
								break;
							case 20:
								// the null target throws here, so "/bj" is never reached
								((SpriteSheet) null).image = Image.createImage("/if");
								if(backgroundImage == null) {
									backgroundImage = Image.createImage("/bj");
								}
								break;
							case 40:
								stopResourcePlayers(100);
								break;
							default:
								break;
						}
					} catch(Exception e) {
						ErrorLogger.logError(e);
					}

					loadStep += 20;
					if(loadStep > 100) {
						setScreen(16);
					}

					drawLoading();
					break;
				case 12:
					// loadStage does one step per frame, so a stage takes about 101 frames; stages
					// 0 to 5 begin a transition, later ones end it.
					loadStage();
					if(stageIndex <= 5) {
						ScreenTransition.begin(true, 85, true, 50);
					} else {
						ScreenTransition.end();
					}

					drawLoading();
					break;
				case 13: {
					// Free-move mode: the step grows by 2 px each frame a direction is held,
					// capped at 72 px because idleTicks is capped at 36; any frame without a
					// direction, key 9 or key 0 resets the speed.
					if(idleTicks > 36) {
						idleTicks = 36;
					}

					int step = idleTicks << 1;
					if(isKeyPressed(8192)) {
						setScreen(15);
					} else if(isKeyHeld(4)) {
						// Actor positions are fixed point with 8 fractional bits, so the pixel
						// step is shifted left by 8 before it is added.
						GameActor.hero.posX -= step << 8;
						viewCenterX -= step;
					} else if(isKeyHeld(8)) {
						GameActor.hero.posX += step << 8;
						viewCenterX += step;
					} else if(isKeyHeld(1)) {
						GameActor.hero.posY -= step << 8;
						viewCenterY -= step;
					} else if(isKeyHeld(2)) {
						GameActor.hero.posY += step << 8;
						viewCenterY += step;
					} else if(isKeyPressed(16)) {
						// Key 0 cycles weaponCycleIndex through -3 to 9, skipping 0.
						if(++weaponCycleIndex > 9) {
							weaponCycleIndex = -3;
						}

						if(weaponCycleIndex == 0) {
							weaponCycleIndex = 1;
						}
					} else {
						idleTicks = 0;
					}

					updateCamera(false);
					drawGame(g);
					break;
				}
				case 15:
					// updateGame may change the screen (to the dialog, for example), so drawing
					// below checks screenId again.
					updateGame();
					if(followingActor && isKeyPressed(16)) {
						resetInputState();
					}

					// On the frame after a stage loads, a black frame is drawn instead of the
					// scene, and cameraSnapped makes the next updateGame snap the camera.
					if(cameraResetPending) {
						g.setClip(0, 0, 320, 240);
						g.setColor(0);
						g.fillRect(0, 0, 320, 240);
						cameraSnapped = true;
						cameraResetPending = false;
						break;
					}

					if(screenId == 15) {
						drawGame(g);
						// Pause (bit 65536) and shop (bit 131072) open only when the hero is not
						// in state 42 and no event is steering the camera.
						if(GameActor.hero.state != 42 && !followingActor) {
							if(isKeyPressed(65536)) {
								setScreen(106);
							} else if(isKeyPressed(131072)) {
								setScreen(109);
							}
						}

					}
					break;
				case 31:
					currentGraphics.setClip(0, 0, 320, 240);
					currentGraphics.setColor(2105376);
					currentGraphics.fillRect(0, 0, 320, 240);
					currentGraphics.setColor(16777215);
					// Blank wait of about 100 frames, counting loadStep by one, before the boot
					// loading screen.
					if(++loadStep > 100) {
						setScreen(5);
					}
					break;
				case 32:
					PurchaseStore.update();
					// PurchaseStore.update may leave this screen, so drawing is skipped after a
					// change.
					if(screenId == 32) {
						PurchaseStore.draw(g);
					}
					break;
				case 75:
					++resultTick;
					// Phase 0 fades the prologue in over ticks 1 to 16, holds until tick 40, fades
					// out over ticks 41 to 56, then switches to phase 1.
					if(resultPhase == 0) {
						if(resultTick < 17) {
							// 251658240 is 0x0F000000, one step in the overlay color's top byte;
							// 16 steps from 0xFF leave 0x0F, and 16 steps back restore 0xFF.
							resultFadeColor -= 251658240;
						} else if(resultTick > 40) {
							if(resultTick > 40 && resultTick < 57) {
								resultFadeColor += 251658240;
							} else {
								resultPhase = 1;
								resultFadeColor = -16777216;
								resultTick = 0;
								resultRevealCount = 0;
							}
						}
					} else if(resultTick < 17) {
						// Phase 1 fades in over ticks 1 to 16, reveals one more character per
						// frame through tick 110, fades out until tick 126, then returns to the
						// menu.
						resultFadeColor -= 251658240;
					} else if(resultTick <= 110) {
						++resultRevealCount;
					} else if(resultTick > 110 && resultTick < 127) {
						resultFadeColor += 251658240;
					} else {
						setScreen(3);
						// With the slot-to-hero mapping in the character screen, finishing as slot
						// 1's hero opens slot 0, as slot 0's hero opens slot 2, and as slot 2's
						// hero opens slot 3.
						if(heroIndex == 0) {
							unlockedCharacters[0] = true;
						}

						if(heroIndex == 1) {
							unlockedCharacters[2] = true;
						}

						if(heroIndex == 3) {
							unlockedCharacters[3] = true;
						}
					}

					if(screenId == 75) {
						drawEnding(g);
					}
					break;
				case 90:
					// Up and down pick yes or no; fire or the 65536 key applies the choice, the
					// 131072 key cancels, and both start a 20-frame fade that returns to the
					// screen that opened this one.
					if(soundMenuState == 0) {
						if(isKeyPressed(1)) {
							selectedOption = 0;
						}

						if(isKeyPressed(2)) {
							selectedOption = 1;
						}

						if(!isKeyPressed(65536) && !isKeyPressed(1048576)) {
							if(isKeyPressed(131072)) {
								transitionTimer = 0;
								ScreenTransition.fade(1);
								soundMenuState = 1;
							}
						} else {
							if(selectedOption == 0) {
								SoundManager.enabled = true;
							} else {
								SoundManager.enabled = false;
								SoundManager.stop();
							}

							transitionTimer = 0;
							ScreenTransition.fade(1);
							soundMenuState = 1;
						}
					} else if(transitionTimer++ >= 20) {
						setScreen(previousScreenId);
					}

					if(screenId == 90) {
						g.setColor(0);
						g.fillRect(0, 0, 320, 240);
						g.drawImage(boardBackgroundImage, 0, 0, 0);
						g.drawImage(innerBoardImage, 160, 48, 17);
						g.drawImage(boardTopImage, 160, 17, 17);
						g.drawImage(optionCharImage, 160, 24, 17);
						g.setColor(21, 222, 238);
						g.drawString("是否开启声音？", 160, 80, 17);
						g.drawString("是", 160, 130, 17);
						g.drawString("否", 160, 150, 17);
						// Rows sit 20 px apart, and the two arrows, the second one mirrored by
						// transform 2, are vertically centred on the chosen row.
						g.drawImage(arrowImage, 130, 132 + 20 * selectedOption + bodyFont.getHeight() / 2, 6);
						g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 190, 132 + 20 * selectedOption + bodyFont.getHeight() / 2, 10);
						drawSoftKeys(g, true, true);
					}
					break;
				case 91:
					if(exitConfirmState == 0) {
						if(isKeyPressed(1)) {
							selectedOption = 0;
						}

						if(isKeyPressed(2)) {
							selectedOption = 1;
						}

						if(!isKeyPressed(65536) && !isKeyPressed(1048576)) {
							if(isKeyPressed(131072)) {
								transitionTimer = 0;
								ScreenTransition.fade(1);
								exitConfirmState = 1;
							}
						} else if(selectedOption == 0) {
							exitRequested = true;
						} else {
							transitionTimer = 0;
							ScreenTransition.fade(1);
							exitConfirmState = 1;
						}
					} else if(transitionTimer++ >= 20) {
						setScreen(previousScreenId);
					}

					if(screenId == 91) {
						g.setColor(0);
						g.fillRect(0, 0, 320, 240);
						g.drawImage(boardBackgroundImage, 0, 0, 0);
						g.drawImage(innerBoardImage, 160, 48, 17);
						g.drawImage(boardTopImage, 160, 17, 17);
						g.drawImage(exitGameImage, 160, 24, 17);
						g.setColor(21, 222, 238);
						g.drawString("是否结束游戏？", 160, 90, 17);
						g.drawString("是", 160, 130, 17);
						g.drawString("否", 160, 160, 17);
						g.drawImage(arrowImage, 130, 132 + 27 * selectedOption + bodyFont.getHeight() / 2, 6);
						g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 190, 132 + 27 * selectedOption + bodyFont.getHeight() / 2, 10);
						drawSoftKeys(g, true, true);
					}
					break;
				case 92:
					// returnMenuResult 1 means yes (clear the pool and open the main menu), 2
					// means no or cancel (back to the pause menu); the move waits 20 frames.
					if(returnMenuResult == 0) {
						if(isKeyPressed(1)) {
							selectedOption = 0;
						}

						if(isKeyPressed(2)) {
							selectedOption = 1;
						}

						if(!isKeyPressed(65536) && !isKeyPressed(1048576)) {
							if(isKeyPressed(131072)) {
								returnMenuResult = 2;
								ScreenTransition.fade(1);
								transitionTimer = 0;
							}
						} else {
							ScreenTransition.fade(1);
							returnMenuResult = selectedOption == 0 ? 1 : 2;
							transitionTimer = 0;
						}
					} else if(transitionTimer++ >= 20) {
						if(returnMenuResult == 1) {
							resetActors();
							setScreen(3);
						} else if(returnMenuResult == 2) {
							setScreen(106);
						}
					}

					if(screenId == 92) {
						g.setColor(0);
						g.fillRect(0, 0, 320, 240);
						g.drawImage(boardBackgroundImage, 0, 0, 0);
						g.drawImage(innerBoardImage, 160, 48, 17);
						g.drawImage(boardTopImage, 160, 17, 17);
						g.setColor(21, 222, 238);
						g.drawString("返回菜单", 160, 18, 17);
						g.drawString("是否返回主菜单？", 160, 80, 17);
						g.drawString("是", 160, 130, 17);
						g.drawString("否", 160, 150, 17);
						g.drawImage(arrowImage, 130, 132 + 20 * selectedOption + bodyFont.getHeight() / 2, 6);
						g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 190, 132 + 20 * selectedOption + bodyFont.getHeight() / 2, 10);
						drawSoftKeys(g, true, true);
					}
					break;
				case 101:
					if(sc101State == 0) {
						// The cursor keeps its old slot when the slot it would move to is locked,
						// so locked slots cannot be picked.
						int cursorPos = selectedCharacter;
						if(isKeyPressed(8)) {
							++selectedCharacter;
							scanlineOffset = 0;
							bioScrollX = 700;
						}

						if(isKeyPressed(4)) {
							--selectedCharacter;
							scanlineOffset = 0;
							bioScrollX = -200;
						}

						if(selectedCharacter < 0) {
							selectedCharacter = 0;
						}

						if(selectedCharacter > 3) {
							selectedCharacter = 3;
						}

						if(!unlockedCharacters[selectedCharacter]) {
							selectedCharacter = cursorPos;
						}

						// Confirming starts the reveal animation; drawCharacterSelect lowers
						// fadeAlpha by 15 a frame from 255, so it reaches -400 after 44 frames and
						// the stage screen follows.
						if(isKeyPressed(1048576) || isKeyPressed(65536)) {
							sc101State = 1;
							scanlineOffset = 0;
							fadeAlpha = 255;
						}

						if(isKeyPressed(131072)) {
							sc101Result = 0;
							sc101State = 2;
							transitionTimer = 0;
							ScreenTransition.fade(1);
						}
					} else if(sc101State == 1) {
						// Selection slots do not equal hero numbers: slot 0 is hero 1, slot 1 hero
						// 0, slot 2 hero 3 and slot 3 hero 2.
						if(selectedCharacter == 0) {
							heroIndex = 1;
						} else if(selectedCharacter == 1) {
							heroIndex = 0;
						} else if(selectedCharacter == 2) {
							heroIndex = 3;
						} else if(selectedCharacter == 3) {
							heroIndex = 2;
						}

						if(fadeAlpha <= -400) {
							sc101Result = 1;
							sc101State = 2;
							transitionTimer = 0;
							ScreenTransition.fade(1);
						}
					} else if(sc101State == 2 && transitionTimer++ >= 20) {
						if(sc101Result == 1) {
							setScreen(102);
						} else {
							setScreen(3);
						}
					}

					if(screenId == 101) {
						drawCharacterSelect(g);
					}
					break;
				case 102:
					// Columns are worlds and rows are stages within a world. Left and right wrap
					// between world 0 and the last open world, bestStageCleared / 6, and changing
					// world resets the row.
					if(stageSelectState == 0) {
						int oldColumn = selectedStageColumn;
						if(isKeyPressed(4)) {
							--selectedStageColumn;
						}

						if(isKeyPressed(8)) {
							++selectedStageColumn;
						}

						if(selectedStageColumn < 0) {
							selectedStageColumn = bestStageCleared / 6;
						}

						if(selectedStageColumn > bestStageCleared / 6) {
							selectedStageColumn = 0;
						}

						if(oldColumn != selectedStageColumn) {
							selectedStageRow = 0;
						}

						if(isKeyPressed(1)) {
							--selectedStageRow;
						}

						if(isKeyPressed(2)) {
							++selectedStageRow;
						}

						if(selectedStageRow < 0) {
							selectedStageRow = 0;
						}

						// In earlier worlds all four rows are open; in the last open world, with r
						// = bestStageCleared % 6, r of 0 or 1 allows rows 0 to r, r of 2 allows 1,
						// r of 3 or 4 allows r - 1, and r of 5 allows 3. Example: best 9 gives
						// world 1, r 3, rows 0 to 2.
						int maxRow;
						if(selectedStageColumn < bestStageCleared / 6) {
							maxRow = 3;
						} else if((maxRow = bestStageCleared % 6) == 2) {
							maxRow = 1;
						} else if(maxRow >= 3 && maxRow <= 4) {
							maxRow--;
						} else if(maxRow == 5) {
							maxRow = 3;
						}

						if(selectedStageRow > maxRow) {
							selectedStageRow = maxRow;
						}

						if(!isKeyPressed(1048576) && !isKeyPressed(65536)) {
							if(isKeyPressed(131072)) {
								ScreenTransition.fade(1);
								transitionTimer = 0;
								stageSelectState = 2;
							}
						} else {
							ScreenTransition.fade(1);
							transitionTimer = 0;
							stageSelectState = 1;
						}
					} else if(stageSelectState == 1) {
						if(transitionTimer++ >= 20) {
							// Rows skip stages: world 0 maps rows 0 to 3 to stages 0, 2, 3, 4,
							// other worlds map them to offsets 0, 1, 3, 4. Example: world 1 row 2
							// is 6 + 2 + 1 = 9. Stages 1, 5, 8, 11, 14, 17, 20 and 23 are never
							// picked here.
							stageIndex = selectedStageColumn * 6 + selectedStageRow;
							if(selectedStageColumn == 0 && selectedStageRow >= 1) {
								++stageIndex;
							} else if(selectedStageRow >= 2) {
								++stageIndex;
							}

							setScreen(12);
						}
					} else if(stageSelectState == 2 && transitionTimer++ >= 20) {
						setScreen(101);
					}

					if(screenId == 102) {
						g.setClip(0, 0, 320, 240);
						g.drawImage(boardBackgroundImage, 0, 0, 0);
						g.drawImage(stageSelectImage, 160, 130, 3);
						// The world number strip has one 46 px cell every 48 px.
						g.drawRegion(stageNumImage, 48 * selectedStageColumn, 0, 46, stageNumImage.getHeight(), 0, 65 + 48 * selectedStageColumn, 46, 0);
						g.drawImage(stageMaps[selectedStageColumn], 78, 154, 0);
						g.drawImage(aimFrame1Images[aimAnimTick % 4], 198, 120 + 30 * selectedStageRow, 0);
						g.drawImage(aimFrame2Images[aimAnimTick % 4], 194, 122 + 30 * selectedStageRow, 0);
						++aimAnimTick;
						int maxVisibleRow;
						if(selectedStageColumn < bestStageCleared / 6) {
							maxVisibleRow = 3;
						} else if((maxVisibleRow = bestStageCleared % 6) == 2) {
							maxVisibleRow = 1;
						} else if(maxVisibleRow >= 3 && maxVisibleRow <= 4) {
							maxVisibleRow--;
						} else if(maxVisibleRow == 5) {
							maxVisibleRow = 3;
						}

						g.drawImage(stageBigNameImages[selectedStageColumn], 85, 81, 0);
						// The first clip shows only the open rows, 29 px each; the second then
						// redraws the highlighted strip over just the selected row.
						g.setClip(174, 130, 146, 29 * (maxVisibleRow + 1));
						g.drawImage(stageSmallNameImages[selectedStageColumn], 174, 130, 0);
						g.setClip(174, 130 + 29 * selectedStageRow, 146, 29);
						g.drawImage(stageSmallNameHighlightImages[selectedStageColumn], 174, 130, 0);
						g.setClip(0, 0, 320, 240);
						drawSoftKeys(g, true, true);
					}
					break;
				case 103:
					updateScoreScreen();
					if(screenId == 103) {
						drawScoreScreen(g);
					}
					break;
				case 104: {
					if(pendingAction) {
						GameActor.simulationEnabled = false;
						updateGame();
					}

					// Reveals one more character per frame, up to maxTextColumns - 1 per page.
					++textScrollTick;
					++textScrollStep;
					// maxTextColumns is 2 plus the usable width divided by half the width of a
					// wide character. Example: margin 10 and a 12 px character give 2 + 300 / 6 =
					// 52.
					int maxTextColumns = 2 + (320 - (textMarginX << 1)) / (bodyFont.charWidth('\u6211') / 2);
					if(textScrollStep == maxTextColumns) {
						--textScrollStep;
					}

					if(isKeyPressed(1048576) || isKeyPressed(65536)) {
						// The first confirm completes the page; later ones page through the line,
						// then go to the next line.
						if(textScrollStep < maxTextColumns - 1) {
							textScrollStep = maxTextColumns - 1;
						} else {
							char lastChar = textLines[textLineIndex].charAt(textLines[textLineIndex].length() - 1);
							// Lines start with a six-character header, and a final digit, # or *
							// is a key marker rather than text, so it is not counted.
							int trailing = textLines[textLineIndex].substring(6).length();
							if(lastChar >= '0' && lastChar <= '9' || lastChar == '#' || lastChar == '*') {
								--trailing;
							}

							if(textScrollOffset + textScrollStep < trailing) {
								textScrollOffset += textScrollStep;
								textScrollStep = 0;
							} else {
								textScrollOffset = 0;
								textScrollStep = 0;
								++textLineIndex;
								// After the final line, the dialog closes; its marker can make
								// play wait for a key.
								if(textRangeStart + textLineIndex > textRangeEnd) {
									// the last character of the final line names the key the player must press next
									char action = textLines[textLineIndex - 1].charAt(textLines[textLineIndex - 1].length() - 1);
									if(action >= '0' && action <= '9' && action != '7') {
										keyWaitActive = true;
										// 1 << (4 + digit) matches keyCodeToMask for keys 0, 1, 3
										// and 9 (16, 32, 128, 8192); keys 2, 4, 6, 8 and 5 are
										// given their direction and fire bits below.
										keyWaitMask = 1 << 4 + (action - 48);
										if(action == '2') {
											keyWaitMask = 1;
										}

										if(action == '4') {
											keyWaitMask = 4;
										}

										if(action == '6') {
											keyWaitMask = 8;
										}

										if(action == '8') {
											keyWaitMask = 2;
										}

										if(action == '5') {
											keyWaitMask = 1048576;
										}

										GameActor.hero.spawnChild(113, 4 + (action - 48), false, 0, -12288);
									} else if(action == '#') {
										keyWaitActive = true;
										keyWaitMask = 32768;
										GameActor.hero.spawnChild(113, 14, false, 0, -12288);
									} else if(action == '*') {
										keyWaitActive = true;
										keyWaitMask = 16384;
										GameActor.hero.spawnChild(113, 15, false, 0, -12288);
									} else if(action == '7' && ++GameActor.fullScreenAttacks > 99) {
										GameActor.fullScreenAttacks = 99;
									}

									setScreen(15);
									// After the follow-up dialog, stage 1 offers a purchase,
									// stages with index % 6 == 5 spawn two actors and swap the
									// hero, and other stages go to the score screen.
									if(pendingAction) {
										if(stageIndex == 1) {
											if(PurchaseStore.requestPurchase((byte) 0)) {
												setScreen(32);
											} else {
												setScreen(103);
											}
										} else if(stageIndex % 6 == 5) {
											GameActor.spawn(39, 0, cameraX << 8, cameraY << 8, false);
											GameActor.spawn(117, 1, cameraX + 160 << 8, 25600, false);
											int oldHealth = GameActor.hero.health[0];
											int oldMaxHealth = GameActor.hero.health[1];
											GameActor temp = GameActor.hero;
											// The new hero is spawned as a child of the old one
											// with kind heroIndex + 19. The old slot is released
											// and its spawn entry marked 0x400 so it does not
											// spawn again. Health and its maximum carry over.
											GameActor.hero = GameActor.hero.spawnChild(heroIndex + 19, 0, GameActor.hero.flipped, 0, 0);
											releaseActor(temp.slot);
											spawnFlags[temp.id] |= 1024;
											GameActor.hero.health[0] = oldHealth;
											GameActor.hero.health[1] = oldMaxHealth;
										} else {
											setScreen(103);
										}

										pendingAction = false;
									}
								}
							}
						}
					}

					if(screenId == 104) {
						drawDialog(g);
					}
					break;
				}
				case 105:
					// The 131072 key returns to the main menu.
					if(isKeyPressed(131072)) {
						setScreen(3);
					}

					if(screenId == 105) {
						cameraX = 0;
						g.setColor(0);
						g.fillRect(0, 0, 320, 240);
						g.setClip(0, 0, 320, 240);
						((GameActor) null).draw(g);
						((GameActor) null).draw(g);
						g.setClip(0, 0, 320, 240);
						g.setColor(16777215);
						g.drawString("返回", 320, 240, 40);
					}
					break;
				case 106:
					if(pauseMenuResult == 0) {
						// The cursor stops at the first and last rows instead of wrapping.
						if(isKeyPressed(1)) {
							if(--pauseMenuCursor < 0) {
								pauseMenuCursor = 0;
							}
						} else if(isKeyPressed(2)) {
							if(++pauseMenuCursor >= pauseMenuItems.length) {
								--pauseMenuCursor;
							}
						} else if(!isKeyPressed(1048576) && !isKeyPressed(65536)) {
							if(isKeyPressed(131072)) {
								ScreenTransition.fade(1);
								transitionTimer = 0;
								pauseMenuResult = 2;
							}
						} else {
							pauseMenuResult = 1;
							ScreenTransition.fade(1);
							transitionTimer = 0;
						}
					} else if(transitionTimer++ >= 20) {
						// Result 1 runs the chosen row; result 2 (the 131072 key) resumes play.
						if(pauseMenuResult == 1) {
							switch(pauseMenuCursor) {
								case 0:
									setScreen(15);
									break;
								case 1:
									setScreen(107);
									break;
								case 2:
									setScreen(90);
									break;
								case 3:
									setScreen(92);
									break;
								case 4:
									setScreen(91);
									break;
								default:
									break;
							}
						} else if(pauseMenuResult == 2) {
							setScreen(15);
						}
					}

					if(screenId == 106) {
						drawPauseMenu(g);
					}
					break;
				case 107:
					if(helpState == 0) {
						// Either soft key leaves help through a 20-frame fade back to the screen
						// that opened it.
						if(isKeyPressed(65536)) {
							helpState = 1;
							transitionTimer = 0;
							ScreenTransition.fade(1);
						} else if(isKeyPressed(131072)) {
							helpState = 1;
							transitionTimer = 0;
							ScreenTransition.fade(1);
						} else if(isKeyPressed(4)) {
							if(--helpPageIndex < 0) {
								helpPageIndex = 0;
							} else {
								helpActorIndex = helpPageIndex;
								helpActorFrame = 0;
								helpTextX = 200;
							}
						} else if(isKeyPressed(8)) {
							// Pages run 0 to 11, and changing page restarts the animation and the
							// scrolling text.
							if(++helpPageIndex == 12) {
								--helpPageIndex;
							} else {
								helpActorIndex = helpPageIndex;
								helpActorFrame = 0;
								helpTextX = 200;
							}
						}
					} else if(transitionTimer++ >= 20) {
						setScreen(previousScreenId);
					}

					if(screenId == 107) {
						g.setColor(0);
						g.fillRect(0, 0, 320, 240);
						g.drawImage(boardBackgroundImage, 0, 0, 0);
						g.drawImage(innerBoardImage, 160, 50, 17);
						g.drawImage(boardTopImage, 160, 17, 17);
						g.drawImage(optionCharImage, 160, 24, 17);
						// Pages 0 and 1 are single images. Later pages play help animation number
						// pageIndex, show the page image, and scroll the page text through a
						// clipped strip.
						if(helpPageIndex <= 1) {
							g.drawImage(helpImages[helpPageIndex], 160, 128, 3);
						} else {
							// Frame entries are stored as bytes, so adding 256 turns negative
							// values into frame indexes 128 to 255.
							if((helpAnimOffset = helpActor.frames[helpActorIndex][helpActorFrame << 1]) < 0) {
								helpAnimOffset += 256;
							}

							helpActor.drawFrame(0, helpAnimOffset, 96, 180, false, false, g);
							if(++helpActorFrame >= helpActor.animationLengths[helpActorIndex]) {
								helpActorFrame = 0;
							}

							g.setClip(0, 0, 320, 240);
							g.drawImage(helpImages[helpPageIndex], 190, 135, 3);
							g.setClip(70, 180, 183, 210);
							g.setColor(21, 222, 238);
							g.drawString(helpTexts[helpPageIndex], helpTextX, 200, 0);
							helpTextX -= 5;
							// The width uses the wide character for every character, and the text
							// restarts at x 200 once it has moved fully left of x 70.
							int textWidth = helpTexts[helpPageIndex].length() * bodyFont.charWidth('\u6211');
							if(helpTextX < 70 - textWidth) {
								helpTextX = 200;
							}

							g.setClip(0, 0, 320, 240);
						}

						// Draws the current page number and the total 12, with a small separator
						// cut from the sign image between them.
						drawNumber(helpPageIndex + 1, g, 150, 201, scoreNumImage);
						drawNumber(12, g, 180, 201, scoreNumImage);
						g.drawRegion(plusSignImage, 7, 0, 4, 6, 0, 160, 201, 33);
						drawSoftKeys(g, false, true);
					}
					break;
				case 108:
					if(aboutState == 0) {
						if(isKeyPressed(65536)) {
							aboutState = 1;
							transitionTimer = 0;
							ScreenTransition.fade(1);
						} else if(isKeyPressed(131072)) {
							aboutState = 1;
							transitionTimer = 0;
							ScreenTransition.fade(1);
						}
					} else if(transitionTimer++ >= 20) {
						setScreen(previousScreenId);
					}

					if(screenId == 108) {
						drawAbout(g);
					}
					break;
				case 109:
					// The cursor stays within items 0 to 3. Confirm asks PurchaseStore for item 2
					// + cursor and opens the purchase screen only when that call returns true; the
					// 131072 key fades back to play.
					if(shopState == 0) {
						if(isKeyPressed(1)) {
							if(--shopCursor < 0) {
								shopCursor = 0;
							}
						} else if(isKeyPressed(2)) {
							if(++shopCursor >= 3) {
								shopCursor = 3;
							}
						} else if(!isKeyPressed(1048576) && !isKeyPressed(65536)) {
							if(isKeyPressed(131072)) {
								ScreenTransition.fade(1);
								transitionTimer = 0;
								shopState = 2;
							}
						} else if(PurchaseStore.requestPurchase((byte) (2 + shopCursor))) {
							setScreen(32);
						}
					} else if(transitionTimer++ >= 20 && shopState == 2) {
						setScreen(15);
					}

					if(screenId == 109) {
						drawShop(g);
					}
					break;
				default:
					break;
			}
		} catch(Exception e) {
			ErrorLogger.logError(e);
		}

		// The frame counter and the input gate update even when a screen changed this frame.
		++idleTicks;
		inputEnabled = ScreenTransition.draw(currentGraphics);
	}

	public static void loadSplash() {
		try {
			if(splashImage == null) {
				splashImage = Image.createImage("/logo.png");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws every pause row in the accent colour, then redraws the selected row in white over it;
	 * rows are 25 px apart and anchored at their bottom.
	 */
	private static void drawPauseMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.drawImage(boardBackgroundImage, 0, 0, 0);
		g.drawImage(innerBoardImage, 160, 48, 17);
		g.drawImage(boardTopImage, 160, 17, 17);
		g.setColor(21, 222, 238);
		g.drawString("游戏暂停", 160, 19, 17);

		for(int i = 0; i < pauseMenuItems.length; ++i) {
			g.drawString(pauseMenuItems[i], 160, 90 + i * 25, 33);
		}

		g.setColor(16777215);
		g.drawString(pauseMenuItems[pauseMenuCursor], 160, 90 + pauseMenuCursor * 25, 33);
		drawSoftKeys(g, true, true);
	}

	/**
	 * The top half of the bar image marks the selected row and the bottom half the others; each
	 * row is drawn twice, the second copy mirrored. The check image's top half shows when
	 * PurchaseStore.purchased[i + 2] is above 0.
	 */
	private static void drawShop(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.drawImage(boardBackgroundImage, 0, 0, 0);
		g.drawImage(innerBoardImage, 160, 50, 17);
		g.drawImage(boardTopImage, 160, 17, 17);
		g.setColor(21, 222, 238);
		g.drawString("商 店", 152, 18, 0);

		for(int i = 0; i < 4; ++i) {
			if(i == shopCursor) {
				g.drawRegion(shopBarImage, 0, 0, shopBarImage.getWidth(), shopBarImage.getHeight() / 2, 0, 130, 33 * shopCursor + 72, 17);
				g.drawRegion(shopBarImage, 0, 0, shopBarImage.getWidth(), shopBarImage.getHeight() / 2, 2, 190, 33 * shopCursor + 72, 17);
			} else {
				g.drawRegion(shopBarImage, 0, shopBarImage.getHeight() / 2, shopBarImage.getWidth(), shopBarImage.getHeight() / 2, 0, 130, i * 33 + 72, 17);
				g.drawRegion(shopBarImage, 0, shopBarImage.getHeight() / 2, shopBarImage.getWidth(), shopBarImage.getHeight() / 2, 2, 190, i * 33 + 72, 17);
			}

			g.drawRegion(shopItemIconsImage, 0, i * (shopItemIconsImage.getHeight() / 4), shopItemIconsImage.getWidth(), shopItemIconsImage.getHeight() / 4, 0, 154, i * 33 + 78, 17);
			if(PurchaseStore.purchased[i + 2] > 0) {
				g.drawRegion(shopCheckImage, 0, 0, shopCheckImage.getWidth(), shopCheckImage.getHeight() / 2, 0, 205, i * 33 + 78, 17);
			} else {
				g.drawRegion(shopCheckImage, 0, shopCheckImage.getHeight() / 2, shopCheckImage.getWidth(), shopCheckImage.getHeight() / 2, 0, 205, i * 33 + 78, 17);
			}
		}

		g.setClip(0, 0, 320, 240);
		g.drawImage(shopTitleImage, 100, 70, 17);
		drawSoftKeys(g, true, true);
	}

	/**
	 * Copies lines textRangeStart to textRangeEnd from the table of the current hero (0 to 3) and
	 * resets the reveal state. Any other heroIndex leaves the lines null.
	 */
	private static void prepareDialog() {
		textLines = new String[textRangeEnd - textRangeStart + 1];
		for(int textLineCount = 0; textLineCount < textLines.length; ++textLineCount) {
			if(heroIndex == 0) {
				textLines[textLineCount] = new String(TextTable.firstHeroDialogs[textRangeStart + textLineCount]);
			} else if(heroIndex == 1) {
				textLines[textLineCount] = new String(TextTable.secondHeroDialogs[textRangeStart + textLineCount]);
			} else if(heroIndex == 2) {
				textLines[textLineCount] = new String(TextTable.thirdHeroDialogs[textRangeStart + textLineCount]);
			} else if(heroIndex == 3) {
				textLines[textLineCount] = new String(TextTable.fourthHeroDialogs[textRangeStart + textLineCount]);
			}
		}

		textScrollTick = 0;
		textLineIndex = 0;
		textScrollOffset = 0;
	}

	/**
	 * Draws the scene, then a dialog box two text rows tall plus 30 px at the bottom, the speaker
	 * portrait, and the revealed characters of the current page, each outlined in grey.
	 */
	private static void drawDialog(Graphics g) {
		drawGame(g);
		g.setColor(16777215);
		g.setClip(0, 0, 320, 240);
		int fontHeight = bodyFont.getHeight();
		int dialogHeight = (fontHeight << 1) + 30;
		int dialogY = 240 - (fontHeight << 1) - 30;
		g.setClip(0, 0, 320, 240);
		g.drawImage(boxCorner, 0, dialogY, 0);
		// The four corners come from one image with transforms: 2 mirrors it for the top right, 1
		// turns it upside down and mirrors it for the bottom left, and 3 rotates it 180 degrees
		// for the bottom right.
		g.drawRegion(boxCorner, 0, 0, boxCorner.getWidth(), boxCorner.getHeight(), 2, 320, dialogY, 24);
		g.drawRegion(boxCorner, 0, 0, boxCorner.getWidth(), boxCorner.getHeight(), 1, 0, dialogY + dialogHeight, 36);
		g.drawRegion(boxCorner, 0, 0, boxCorner.getWidth(), boxCorner.getHeight(), 3, 320, dialogY + dialogHeight, 40);

		int edgeX = boxCorner.getWidth();
		while(edgeX < 320 - boxCorner.getWidth()) {
			// Each edge tile is drawn with its right edge at edgeX; the last one is pulled back to
			// the corner, so it may overlap the previous tile instead of leaving a gap.
			if((edgeX += boxTopEdge.getWidth()) > 320 - boxCorner.getWidth()) {
				edgeX = 320 - boxCorner.getWidth();
			}

			g.drawImage(boxTopEdge, edgeX, dialogY, 24);
			g.drawRegion(boxTopEdge, 0, 0, boxTopEdge.getWidth(), boxTopEdge.getHeight(), 3, edgeX, dialogY + dialogHeight, 40);
		}

		int edgeY = dialogY + boxCorner.getHeight();
		while(edgeY < dialogY + dialogHeight - boxCorner.getHeight()) {
			if((edgeY += boxLeftEdge.getHeight()) > dialogY + dialogHeight - boxCorner.getHeight()) {
				edgeY = dialogY + dialogHeight - boxCorner.getHeight();
			}

			g.drawImage(boxLeftEdge, 0, edgeY, 36);
			g.drawRegion(boxLeftEdge, 0, 0, boxLeftEdge.getWidth(), boxLeftEdge.getHeight(), 2, 320, edgeY, 40);

			int columnX = boxCorner.getWidth();
			while(columnX < 320 - boxCorner.getWidth()) {
				if((columnX += boxInner.getWidth()) > 320 - boxCorner.getWidth()) {
					columnX = 320 - boxCorner.getWidth();
				}

				g.drawImage(boxInner, columnX, edgeY, 40);
			}
		}

		// The button animation has three 14 px frames; the third is drawn 1 px higher.
		g.drawRegion(buttonStrip, 14 * (buttonFrameTick % 3), 0, 14, 17, 0, 310, 240 - (buttonFrameTick % 3 == 2 ? 5 : 4), 40);
		++buttonFrameTick;
		// the sixth character of a line selects the speaker portrait
		int headChar;
		// A speaker digit of 1 or 2 draws portraits 0 or 1 at the left; 5 to 7 draw portraits 4 to
		// 6 mirrored at the right; other digits draw none.
		if((headChar = textLines[textLineIndex].charAt(5) - 48 - 1) >= 0 && headChar <= 1) {
			g.drawImage(dialogHeads[headChar], 0, 240 - (fontHeight << 1) - 28, 36);
		} else if(headChar >= 4 && headChar <= 6) {
			g.drawRegion(dialogHeads[headChar], 0, 0, dialogHeads[headChar].getWidth(), dialogHeads[headChar].getHeight(), 2, 320, 240 - (fontHeight << 1) - 28, 40);
		}

		String msgText = textLines[textLineIndex].substring(6);
		char lastChar = msgText.charAt(msgText.length() - 1);
		if(lastChar >= '0' && lastChar <= '9' || lastChar == '*' || lastChar == '#') {
			msgText = msgText.substring(0, msgText.length() - 1);
		}

		int startX = textMarginX;
		int msgY = 240 - (bodyFont.getHeight() << 1) - 20;
		int lineCount = 1;

		// Draws textScrollStep characters from textScrollOffset, one cell per wide-character
		// width, wrapping at the right margin. Drawing stops after two rows or at the end of the
		// text.
		for(int i = textScrollOffset; i < textScrollOffset + textScrollStep; ++i) {
			g.setColor(6710886);
			g.drawString(msgText.charAt(i) + "", startX - 1, msgY, 0);
			g.drawString(msgText.charAt(i) + "", startX + 1, msgY, 0);
			g.drawString(msgText.charAt(i) + "", startX, msgY - 1, 0);
			g.drawString(msgText.charAt(i) + "", startX, msgY + 1, 0);
			g.setColor(16777215);
			g.drawString(msgText.charAt(i) + "", startX, msgY, 0);
			if((startX += bodyFont.charWidth('\u6211')) > 320 - textMarginX) {
				if(++lineCount > 2) {
					return;
				}

				startX = textMarginX;
				msgY += bodyFont.getHeight();
			}

			if(i >= msgText.length() - 1) {
				break;
			}
		}
	}

	/**
	 * Draws the ending over black, then covers everything with resultFadeColor through AlphaDrawer
	 * so the fade set up in paint applies.
	 */
	private static void drawEnding(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		if(resultPhase == 0) {
			int startX = 20;
			int startY = 40;
			g.setColor(16777215);

			// The prologue wraps when x passes 300, with rows 3 px further apart than the font
			// height.
			for(int charIndex = 0; charIndex < TextTable.endingPrologue[0].length(); ++charIndex) {
				g.drawString(TextTable.endingPrologue[0].charAt(charIndex) + "", startX, startY, 0);
				if((startX += smallFont.charWidth('\u6211')) > 300) {
					startX = 20;
					startY += smallFont.getHeight() + 3;
				}
			}

			AlphaDrawer.fillAlpha(g, 0, 0, 320, 240, resultFadeColor);
			return;
		}

		int startX = 20;
		g.drawImage(resultImage, 160, 58, 3);
		int startY = 20 + (resultImage.getHeight() - 39);
		g.setColor(16777215);
		int shownCount = 0;

		// Each hero has three ending lines, starting at heroIndex * 3. Characters appear until
		// resultRevealCount have been drawn across all three lines.
		for(int line = heroIndex * 3; line < heroIndex * 3 + 3; ++line) {
			for(int charIndex = 0; charIndex < TextTable.endingTexts[line].length() && shownCount < resultRevealCount; ++charIndex) {
				++shownCount;
				g.drawString(TextTable.endingTexts[line].charAt(charIndex) + "", startX, startY, 0);
				if((startX += smallFont.charWidth('\u6211')) > 300) {
					startX = 20;
					startY += smallFont.getHeight() + 1;
				}
			}

			startX = 20;
			startY += smallFont.getHeight() + 3;
		}

		AlphaDrawer.fillAlpha(g, 0, 0, 320, 240, resultFadeColor);
	}

	/**
	 * Loads the soft key images on first use; a failed load leaves the field null. The left block
	 * carries the OK label at bottom-left, the right block the return label at bottom-right.
	 */
	public static void drawSoftKeys(Graphics g, boolean drawLeft, boolean drawRight) {
		try {
			if(optionBlockImage == null) {
				optionBlockImage = Image.createImage("/OptionBlock.png");
			}

			if(okCharImage == null) {
				okCharImage = Image.createImage("/OKChar.png");
			}

			if(returnCharImage == null) {
				returnCharImage = Image.createImage("/ReturnChar.png");
			}
		} catch(Exception e) {
		}

		if(drawLeft) {
			g.drawImage(optionBlockImage, 0, 240, 36);
			g.drawImage(okCharImage, optionBlockImage.getWidth() / 2, 240 - optionBlockImage.getHeight() / 2, 3);
		}

		if(drawRight) {
			g.drawImage(optionBlockImage, 320, 240, 40);
			g.drawImage(returnCharImage, 320 - optionBlockImage.getWidth() / 2, 240 - optionBlockImage.getHeight() / 2, 3);
		}
	}

	/**
	 * Moves the main menu through its states. In state 1 left and right wrap the cursor over six
	 * entries, or seven with a vendor link; confirm fades out. In state 2, after 20 frames, it
	 * opens the chosen screen.
	 */
	private static void updateMainMenu() {
		if(mainMenuState == 0) {
			if(anyKeyPressed()) {
				mainMenuState = 1;
				mainMenuTick = 0;
				scanlineOffset = 0;
				return;
			}
		} else if(mainMenuState == 1) {
			if(isKeyPressed(4) && --mainMenuCursor < 0) {
				if(PurchaseStore.vendorUrl != null && PurchaseStore.vendorUrl.length() > 0) {
					mainMenuCursor = 6;
				} else {
					mainMenuCursor = 5;
				}
			}

			if(isKeyPressed(8) && ++mainMenuCursor > (PurchaseStore.vendorUrl != null && PurchaseStore.vendorUrl.length() > 0 ? 6 : 5)) {
				mainMenuCursor = 0;
			}

			if(isKeyPressed(1048576) || isKeyPressed(65536)) {
				// The vendor entry opens the link through the MIDlet and stays in the menu; a
				// failure is printed.
				if(mainMenuCursor == 5 && PurchaseStore.vendorUrl != null && PurchaseStore.vendorUrl.length() > 0) {
					try {
						appMidlet.platformRequest(PurchaseStore.vendorUrl);
						return;
					} catch(Exception e) {
						e.printStackTrace();
						return;
					}
				}

				mainMenuState = 2;
				ScreenTransition.fade(1);
				transitionTimer = 0;
				return;
			}
		} else if(mainMenuState == 2) {
			if(transitionTimer++ < 20) {
				return;
			}

			switch(mainMenuCursor) {
				case 0:
					// A new game's lives, grenades, full-screen attacks and extra weapon ammo
					// depend on whether purchase items 2, 4, 5 and 3 are owned.
					if(PurchaseStore.purchased[2] > 0) {
						GameActor.lives = 3;
					} else {
						GameActor.lives = 1;
					}

					if(PurchaseStore.purchased[4] > 0) {
						GameActor.grenades = 99;
					} else {
						GameActor.grenades = 10;
					}

					if(PurchaseStore.purchased[5] > 0) {
						GameActor.fullScreenAttacks = 99;
					} else {
						GameActor.fullScreenAttacks = 0;
					}

					GameActor.weaponOwned[0] = true;

					for(int unlockIndex = 1; unlockIndex <= 4; ++unlockIndex) {
						GameActor.weaponOwned[unlockIndex] = false;
					}

					// Even indexes of weaponAmmo hold the count the HUD shows for each weapon; the
					// odd entries get the fixed starting values below.
					GameActor.weaponAmmo[0] = 9999;
					GameActor.weaponAmmo[1] = 9999;
					if(PurchaseStore.purchased[3] > 0) {
						GameActor.weaponAmmo[2] = 9999;
						GameActor.weaponAmmo[4] = 9999;
						GameActor.weaponAmmo[6] = 9999;
						GameActor.weaponAmmo[8] = 9999;
					} else {
						GameActor.weaponAmmo[2] = 0;
						GameActor.weaponAmmo[4] = 0;
						GameActor.weaponAmmo[6] = 0;
						GameActor.weaponAmmo[8] = 0;
					}

					GameActor.weaponAmmo[3] = 1;
					GameActor.weaponAmmo[5] = 1;
					GameActor.weaponAmmo[7] = 2;
					GameActor.weaponAmmo[9] = 0;
					setScreen(101);
					return;
				case 1:
					// Continue restores hero, stage and supplies from the save. Without a save it
					// starts hero 0 at the stage already in stageIndex.
					if(savedHero != -1) {
						heroIndex = savedHero;
						stageIndex = savedProgress;
						GameActor.lives = savedLivesCount;
						GameActor.grenades = savedAmmoCount;
						GameActor.fullScreenAttacks = savedBombCount;

						for(int slot = 0; slot < 5; ++slot) {
							GameActor.weaponOwned[slot] = savedUnlockedFlags[slot];
							GameActor.weaponAmmo[slot << 1] = savedActionValues[slot << 1];
							GameActor.weaponAmmo[(slot << 1) + 1] = savedActionValues[(slot << 1) + 1];
						}

						setScreen(12);
						return;
					}

					heroIndex = 0;
					setScreen(12);
					return;
				case 2:
					setScreen(90);
					return;
				case 3:
					setScreen(107);
					return;
				case 4:
					setScreen(108);
					return;
				case 5:
				// Without a vendor link cursor 5 is exit; with one, cursor 5 left through the link
				// branch, so only 6 comes here.
				case 6:
					setScreen(91);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Splits msg at each '|' into messageLines and sets messageLineCount. Text after the last '|'
	 * is dropped, so "a|b|" gives two lines and "a|b" gives one.
	 */
	public static void splitMessage(String msg) {
		int i = 0;
		int line = 0;
		String msgBuffer = "";

		while(i < msg.length()) {
			if(msg.charAt(i) == '|') {
				messageLines[line++] = msgBuffer;
				msgBuffer = "";
				++i;
				continue;
			}

			msgBuffer = msgBuffer + msg.charAt(i);
			++i;
		}

		messageLineCount = line;
	}

	/**
	 * Resets help to page 0 and loads the board images, the 12 page images and the help animation
	 * (resource 118). Any load failure stops the rest silently, so this needs the sprite archive
	 * loaded first.
	 */
	private static void initHelp() {
		helpPageIndex = 0;

		try {
			if(boardBackgroundImage == null) {
				boardBackgroundImage = Image.createImage("/CSBoard.png");
			}

			if(innerBoardImage == null) {
				innerBoardImage = Image.createImage("/InnerBoard.png");
			}

			if(boardTopImage == null) {
				boardTopImage = Image.createImage("/BoardUP.png");
			}

			if(optionCharImage == null) {
				optionCharImage = Image.createImage("/HelpChar.png");
			}

			if(helpImages == null) {
				helpImages = new Image[12];

				for(int helpIndex = 0; helpIndex < 12; ++helpIndex) {
					helpImages[helpIndex] = Image.createImage("/help" + (helpIndex + 1) + ".png");
				}
			}

			if(scoreNumImage == null) {
				scoreNumImage = Image.createImage("/ScoreNum.png");
			}

			if(plusSignImage == null) {
				plusSignImage = Image.createImage("/PlusSignEtc.png");
			}

			resourceImages[118] = Image.createImage("/bangzhu");
			helpActor = spriteSheets[118];
			helpActor.image = resourceImages[118];
			helpState = 0;
			helpAnimOffset = 0;
		} catch(Exception e) {
		}
	}

	/**
	 * Scrolls the about lines up 2 px per frame inside a clip from y 70 to 210, starting at y 120
	 * and restarting at 240 once the top passes -240.
	 */
	private static void drawAbout(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.drawImage(boardBackgroundImage, 0, 0, 0);
		g.drawImage(innerBoardImage, 160, 50, 17);
		g.drawImage(boardTopImage, 160, 17, 17);
		g.drawImage(optionCharImage, 160, 24, 17);
		g.setColor(21, 222, 238);
		g.setClip(0, 70, 320, 140);

		for(int msgIndex = 0; msgIndex < messageLineCount; ++msgIndex) {
			g.drawString(messageLines[msgIndex], 160, aboutScrollY + msgIndex * (bodyFont.getHeight() + 5), 17);
		}

		if((aboutScrollY -= 2) < -240) {
			aboutScrollY = 240;
		}

		g.setClip(0, 0, 320, 240);
		drawSoftKeys(g, false, true);
	}

	/**
	 * In state 0, or while cancelling, draws every portrait dark, marks locked slots, highlights
	 * the selected portrait with aim markers and a looping scan line. After confirm it fades a
	 * white cover off the chosen portrait and reveals the character art upward 3 px per frame.
	 */
	private static void drawCharacterSelect(Graphics g) {
		g.drawImage(boardBackgroundImage, 0, 0, 0);
		g.drawImage(scInterfaceImage, 160, 130, 3);
		if(sc101State != 0 && (sc101State != 2 || sc101Result != 0)) {
			if(sc101State == 1 || sc101State == 2 && sc101Result == 1) {
				g.drawImage(headImages[0], 48, 38, 0);
				g.drawRegion(headImages[2], 56 * selectedCharacter, 0, 54, 93, 0, 48 + 56 * selectedCharacter, 38, 0);
				AlphaDrawer.fillAlpha(g, 48 + 56 * selectedCharacter, 38, 54, 93, ((fadeAlpha < 0 ? 0 : fadeAlpha) << 24) + 16777215);
				g.setClip(51 + selectedCharacter * 55, 225 - scanlineOffset, 52, scanlineOffset);
				g.drawImage(sc4CharsImage, 43, 146, 0);
				g.setClip(0, 0, 320, 240);
				if(225 - scanlineOffset >= 170) {
					g.drawImage(scanlineImage, 51 + selectedCharacter * 55, 200 - scanlineOffset, 36);
				}

				scanlineOffset += 3;
				fadeAlpha -= 15;
			}
		} else {
			g.drawImage(headImages[0], 48, 38, 0);

			for(int i = 0; i < 4; ++i) {
				if(!unlockedCharacters[i]) {
					g.drawImage(lockImage, 54 + i * headImages[0].getWidth() / 4, 87, 0);
				}

				g.drawImage(lockLineImage, 50 + i * headImages[0].getWidth() / 4, 115, 0);
				g.drawImage(lockLineImage, 50 + i * headImages[0].getWidth() / 4, 55, 0);
			}

			g.drawRegion(headImages[1], 56 * selectedCharacter, 0, 54, 93, 0, 48 + 56 * selectedCharacter, 38, 0);
			if(aimMarkerPositions[selectedCharacter << 1] != -1) {
				g.drawRegion(aimFrame2Images[aimAnimTick % 4], 0, 0, 12, 29, 3, aimMarkerPositions[selectedCharacter << 1], 69, 24);
			}

			if(aimMarkerPositions[(selectedCharacter << 1) + 1] != -1) {
				g.drawRegion(aimFrame2Images[aimAnimTick % 4], 27, 0, 12, 29, 3, aimMarkerPositions[(selectedCharacter << 1) + 1], 69, 0);
			}

			++aimAnimTick;
			g.drawImage(scanlineImage, 48 + selectedCharacter * 56, 38 + scanlineOffset, 0);
			if((scanlineOffset += 3) >= headImages[1].getHeight() - scanlineImage.getHeight()) {
				scanlineOffset = 0;
			}
		}

		g.setClip(60, 208, 205, 100);
		g.setColor(14, 206, 222);
		// The bio is drawn at 20 - bioScrollX, so raising bioScrollX by 5 a frame moves it left,
		// and it restarts at -200 after passing 700.
		g.drawString(characterBios[selectedCharacter], 20 - bioScrollX, 208, 0);
		if((bioScrollX += 5) > 700) {
			bioScrollX = -200;
		}

		g.setClip(0, 0, 320, 240);
		drawSoftKeys(g, true, true);
	}

	/**
	 * Loads the images for the four worlds, named with letters A to D from (char)(i + 65), and
	 * resets the selection to world 0, row 0.
	 */
	private static void initStageSelect() {
		try {
			if(stageSelectImage == null) {
				stageSelectImage = Image.createImage("/SelectStaget.png");
			}

			if(stageNumImage == null) {
				stageNumImage = Image.createImage("/StageNum.png");
			}

			if(stageMaps[0] == null) {
				for(int i = 0; i < 4; ++i) {
					stageMaps[i] = Image.createImage("/Stage" + (char) (i + 65) + "Map.png");
					stageBigNameImages[i] = Image.createImage("/BStageString" + (char) (i + 65) + ".png");
					stageSmallNameImages[i] = Image.createImage("/SStageString" + (char) (i + 65) + ".png");
					stageSmallNameHighlightImages[i] = Image.createImage("/SStageString" + (char) (i + 65) + "1.png");
					aimFrame1Images[i] = Image.createImage("/Aim1Frame" + (i + 1) + ".png");
					aimFrame2Images[i] = Image.createImage("/Aim2Frame" + (i + 1) + ".png");
				}
			}

			selectedStageColumn = 0;
			selectedStageRow = 0;
			stageSelectState = 0;
		} catch(Exception e) {
		}
	}

	private static void initScoreScreen() {
		try {
			if(calcGridImage == null) {
				calcGridImage = Image.createImage("/CalScoreGrid.png");
			}

			if(enemyIconImages[0] == null) {
				for(int i = 0; i < 4; ++i) {
					enemyIconImages[i] = Image.createImage("/EnemyIcon" + (i + 1) + ".png");
					csCharImages[i] = Image.createImage("/CSChar" + (i + 1) + ".png");
				}
			}

			if(csNumImage == null) {
				csNumImage = Image.createImage("/CSNum.png");
			}

			if(csBlockImage == null) {
				csBlockImage = Image.createImage("/CSBlock.png");
			}

			if(totalScoreCharImage == null) {
				totalScoreCharImage = Image.createImage("/TotalScoreChar.png");
			}

			if(boardBackgroundImage == null) {
				boardBackgroundImage = Image.createImage("/CSBoard.png");
			}

			if(stopSignImage == null) {
				stopSignImage = Image.createImage("/StopSign.png");
			}

			if(boardTopImage == null) {
				boardTopImage = Image.createImage("/BoardUP.png");
			}

			if(mcCharImage == null) {
				mcCharImage = Image.createImage("/MCChar.png");
			}

			// calcScores[3] becomes the seconds since the stage started, from calcStartTimeMs,
			// which loadStage sets when play begins.
			calcScores[3] = (int) (System.currentTimeMillis() - calcStartTimeMs) / 1000;
			// The first three scores are counts weighted 100, 500 and 300. Time above 300 s costs
			// 10 per second and time below earns 5 per second, with a floor of 0. Example: 20, 1,
			// 2 at 250 s gives 2000 + 500 + 600 + 250 = 3350.
			calcTargetTotal = calcScores[0] * 100 + calcScores[1] * 500 + calcScores[2] * 300;
			if(calcScores[3] > 300) {
				calcTargetTotal -= (calcScores[3] - 300) * 10;
			} else if(calcScores[3] < 300) {
				calcTargetTotal += (300 - calcScores[3]) * 5;
			}

			if(calcTargetTotal < 0) {
				calcTargetTotal = 0;
			}

			calcDisplayTotal = 0;
			calcRevealedIndex = 0;
		} catch(Exception e) {
		}
	}

	/**
	 * Draws the four score cells in a 2 by 2 grid with a stop sign on each finished cell, then the
	 * running total, with a prompt that is hidden on every sixth frame.
	 */
	private static void drawScoreScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.drawImage(boardBackgroundImage, 0, 0, 0);
		g.drawImage(boardTopImage, 160, 15, 17);
		g.drawImage(mcCharImage, 160, 22, 17);

		for(int scoreIndex = 0; scoreIndex < 4; ++scoreIndex) {
			int drawX = 45 + scoreIndex % 2 * calcGridImage.getWidth();
			int drawY = 45 + scoreIndex / 2 * calcGridImage.getHeight();
			g.drawImage(calcGridImage, drawX, drawY, 0);
			g.drawImage(enemyIconImages[scoreIndex], drawX + 60, drawY + 18, 17);
			g.drawImage(csCharImages[scoreIndex], drawX + 20, drawY + 56, 0);
			if(scoreIndex <= calcRevealedIndex) {
				g.drawImage(stopSignImage, drawX + 60, drawY + 18, 17);
			}

			if(scoreIndex == 3) {
				// Shows the time as minutes, a separator cut from the total-score label, and
				// two-digit seconds. Numbers end at their x, so a 0 is added before seconds below
				// 10; 125 s shows as 2 and 05.
				int minutes = calcDisplayScores[3] / 60;
				int seconds = calcDisplayScores[3] - minutes * 60;
				drawNumber(seconds, g, drawX + 91, drawY + 70, csNumImage);
				if(seconds < 10) {
					drawNumber(0, g, drawX + 85, drawY + 70, csNumImage);
				}

				drawNumber(minutes, g, drawX + 75, drawY + 70, csNumImage);
				g.drawRegion(totalScoreCharImage, 37, 0, 3, 13, 0, drawX + 79, drawY + 71, 40);
			} else {
				drawNumber(calcDisplayScores[scoreIndex], g, drawX + 91, drawY + 67, csNumImage);
			}
		}

		g.drawImage(csBlockImage, 160, 240, 17);
		g.drawImage(totalScoreCharImage, 40, 249, 0);
		drawNumber(calcDisplayTotal, g, 200, 261, csNumImage);
		if(calcDisplayTotal == calcTargetTotal) {
			g.setColor(16777215);
			if(mainMenuTick++ % 6 != 0) {
				g.drawString("- 按任意键继续 -", 160, 230, 33);
			}
		} else {
			g.setColor(16777215);
			if(mainMenuTick++ % 6 != 0) {
				g.drawString("- 按任意键加速 -", 160, 230, 33);
			}
		}
	}

	/**
	 * Counts the four cells up 2 per frame, one cell at a time, then the total up 5 per frame;
	 * fire skips the current count. Once the total is shown, any key adds it to totalScore and
	 * loads the next stage, or shows the ending after stage 23.
	 */
	private static void updateScoreScreen() {
		if(calcDisplayTotal == calcTargetTotal && anyKeyPressed()) {
			totalScore += calcTargetTotal;

			for(int i = 0; i < 4; ++i) {
				calcScores[i] = 0;
			}

			if(++stageIndex == 24) {
				setScreen(75);
				return;
			}

			setScreen(12);
			return;
		}

		int scoreIndex;
		// Finds the first cell whose shown value has not reached its score; 4 means all four are
		// done, and the cell before it is the last finished one.
		for(scoreIndex = 0; scoreIndex < 4 && calcDisplayScores[scoreIndex] >= calcScores[scoreIndex]; ++scoreIndex) {
		}

		calcRevealedIndex = scoreIndex - 1;
		if(scoreIndex == 4) {
			if((calcDisplayTotal += 5) >= calcTargetTotal) {
				calcDisplayTotal = calcTargetTotal;
			}

			if(isKeyPressed(1048576) && calcDisplayTotal < calcTargetTotal) {
				calcDisplayTotal = calcTargetTotal;
			}
			return;
		}

		calcDisplayScores[scoreIndex] += 2;
		if(calcDisplayScores[scoreIndex] > calcScores[scoreIndex]) {
			calcDisplayScores[scoreIndex] = calcScores[scoreIndex];
		}

		if(isKeyPressed(1048576)) {
			calcDisplayScores[scoreIndex] = calcScores[scoreIndex];
		}
	}

	/**
	 * Reads record 1 of store "FLsav" if it has any records: six ints (best stage, stage, hero,
	 * lives, grenades, full-screen attacks), then per weapon slot a boolean and two ints. It
	 * returns false on any failure, with the saved fields partly read.
	 */
	private static boolean loadSave() {
		try {
			saveStore = RecordStore.openRecordStore("FLsav", true);
			if(saveStore.getNumRecords() > 0) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(saveStore.getRecord(1));
				DataInputStream inputStream = new DataInputStream(byteStream);
				bestStageCleared = inputStream.readInt();
				savedProgress = inputStream.readInt();
				savedHero = inputStream.readInt();
				savedLivesCount = inputStream.readInt();
				savedAmmoCount = inputStream.readInt();
				savedBombCount = inputStream.readInt();

				for(int i = 0; i < 5; ++i) {
					savedUnlockedFlags[i] = inputStream.readBoolean();
					savedActionValues[i << 1] = inputStream.readInt();
					savedActionValues[(i << 1) + 1] = inputStream.readInt();
				}

				inputStream.close();
				byteStream.close();
			}

			saveStore.closeRecordStore();
			return true;
		} catch(Exception e) {
			ErrorLogger.logError(e);
			return false;
		}
	}

	/**
	 * Writes the layout loadSave reads, followed by one more copy of bestStageCleared that
	 * loadSave does not read. It adds the record the first time and overwrites record 1 after
	 * that.
	 */
	private static boolean writeSave() {
		try {
			saveStore = RecordStore.openRecordStore("FLsav", true);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(outputStream);
			dataStream.writeInt(bestStageCleared);
			dataStream.writeInt(stageIndex);
			dataStream.writeInt(heroIndex);
			dataStream.writeInt(GameActor.lives);
			dataStream.writeInt(GameActor.grenades);
			dataStream.writeInt(GameActor.fullScreenAttacks);

			for(int i = 0; i < 5; ++i) {
				dataStream.writeBoolean(GameActor.weaponOwned[i]);
				dataStream.writeInt(GameActor.weaponAmmo[i << 1]);
				dataStream.writeInt(GameActor.weaponAmmo[(i << 1) + 1]);
			}

			dataStream.writeInt(bestStageCleared);
			saveBuffer = outputStream.toByteArray();
			if(saveStore.getNumRecords() == 0) {
				int id = saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
				System.out.println("Save to Record: " + id);
			} else {
				saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
			}

			dataStream.close();
			outputStream.close();
			saveStore.closeRecordStore();
			return true;
		} catch(Exception e) {
			ErrorLogger.logError(e);
			return false;
		}
	}

	/**
	 * Records the old screen, frees the images the old screen loaded, then loads and resets what
	 * the new screen needs. Images load lazily behind null checks, so screens that share boards
	 * reload them after one of them has freed them.
	 */
	public static void setScreen(int newScreenId) {
		previousScreenId = screenId;
		screenId = newScreenId;

		// release what the screen being left had loaded
		switch(previousScreenId) {
			case 3:
				mainMenuBanner = null;
				menuArrowImage = null;
				break;
			case 12:
				loadingBoardImage = null;
				loadingArrowImage = null;
				break;
			case 90:
				boardBackgroundImage = null;
				innerBoardImage = null;
				boardTopImage = null;
				yesImage = null;
				noImage = null;
				optionCharImage = null;

				for(int i = 0; i < 4; ++i) {
					aimFrame1Images[i] = null;
					aimFrame2Images[i] = null;
				}
				break;
			case 92:
				boardBackgroundImage = null;
				innerBoardImage = null;
				boardTopImage = null;
				yesImage = null;
				noImage = null;
				break;
			case 101:
				scInterfaceImage = null;
				headImages[0] = null;
				headImages[1] = null;
				headImages[2] = null;
				scanlineImage = null;
				sc4CharsImage = null;

				for(int i = 0; i < 4; ++i) {
					aimFrame2Images[i] = null;
				}
				break;
			case 102:
				stageSelectImage = null;
				stageNumImage = null;

				for(int i = 0; i < 4; ++i) {
					stageMaps[i] = null;
					stageBigNameImages[i] = null;
					stageSmallNameImages[i] = null;
					stageSmallNameHighlightImages[i] = null;
					aimFrame1Images[i] = null;
					aimFrame2Images[i] = null;
				}
				break;
			case 103:
				calcGridImage = null;
				boardBackgroundImage = null;

				for(int i = 0; i < 4; ++i) {
					enemyIconImages[i] = null;
					csCharImages[i] = null;
					calcDisplayScores[i] = 0;
				}

				calcDisplayTotal = 0;
				csNumImage = null;
				csBlockImage = null;
				totalScoreCharImage = null;
				boardBackgroundImage = null;
				stopSignImage = null;
				boardTopImage = null;
				mcCharImage = null;
				break;
			case 104:
				textLines = null;
				textRangeEnd = -1;
				textRangeStart = -1;
				break;
			case 105:
				resetActors();
				GameActor.previewHero = null;
				GameActor.previewEnemy = null;
				break;
			case 107:
				boardBackgroundImage = null;
				innerBoardImage = null;
				boardTopImage = null;
				optionCharImage = null;
				break;
			case 108:
				boardBackgroundImage = null;
				innerBoardImage = null;
				boardTopImage = null;
				optionCharImage = null;
				break;
			default:
				break;
		}

		switch(screenId) {
			case 3:
				try {
					if(mainMenuBanner == null) {
						mainMenuBanner = Image.createImage("/MainmenuStaringImg.png");
					}

					if(menuArrowImage == null) {
						menuArrowImage = Image.createImage("/Arrow.png");
					}

					mainMenuState = 1;
					mainMenuTick = 0;
					loadSave();
				} catch(Exception e) {
				}

				PurchaseStore.refresh();
				SoundManager.play(1);
				break;
			case 5:
			case 12:
				loadingTextIndex = randomRange(0, 6);
				SoundManager.stop();
				if(loadingBoardImage == null) {
					try {
						loadingBoardImage = Image.createImage("/LoadingBoard.png");
					} catch(Exception e) {
					}
				}

				if(loadingArrowImage == null) {
					try {
						loadingArrowImage = Image.createImage("/LoadingArrow.png");
					} catch(Exception e) {
					}
				}
				break;
			case 7:
				SoundManager.play(0);
				break;
			case 15:
				// Stages 1, 5, 8, 11, 14, 17, 20 and 23, the ones loadStage gives boss images,
				// play track 7; other stages play the track for their world, 3 to 6.
				if(stageIndex != 1 && (stageIndex % 3 != 2 || stageIndex == 2)) {
					if(stageIndex <= 5) {
						SoundManager.play(3);
						break;
					}

					if(stageIndex <= 11) {
						SoundManager.play(4);
						break;
					}

					if(stageIndex <= 17) {
						SoundManager.play(5);
						break;
					}

					if(stageIndex <= 23) {
						SoundManager.play(6);
					}
					break;
				}

				SoundManager.play(7);
				break;
			case 75:
				resetActors();
				resultTick = 0;
				resultFadeColor = -16777216;
				resultPhase = 0;
				try {
					resultImage = Image.createImage("/GAOI" + (heroIndex + 1) + ".png");
				} catch(Exception e) {
				}

				SoundManager.play(8);
				break;
			case 90:
				try {
					if(boardBackgroundImage == null) {
						boardBackgroundImage = Image.createImage("/CSBoard.png");
					}

					if(innerBoardImage == null) {
						innerBoardImage = Image.createImage("/InnerBoard.png");
					}

					if(boardTopImage == null) {
						boardTopImage = Image.createImage("/BoardUP.png");
					}

					if(yesImage == null) {
						yesImage = Image.createImage("/YesYesYes.png");
					}

					if(noImage == null) {
						noImage = Image.createImage("/NoNoNo.png");
					}

					if(optionCharImage == null) {
						optionCharImage = Image.createImage("/OptionChar.png");
					}

					if(arrowImage == null) {
						arrowImage = Image.createImage("/Arrow.png");
					}

					soundMenuState = 0;
					selectedOption = SoundManager.enabled ? 0 : 1;
				} catch(Exception e) {
				}

				ScreenTransition.fade(0);
				break;
			case 91:
				try {
					if(boardBackgroundImage == null) {
						boardBackgroundImage = Image.createImage("/CSBoard.png");
					}

					if(innerBoardImage == null) {
						innerBoardImage = Image.createImage("/InnerBoard.png");
					}

					if(boardTopImage == null) {
						boardTopImage = Image.createImage("/BoardUP.png");
					}

					if(yesImage == null) {
						yesImage = Image.createImage("/YesYesYes.png");
					}

					if(noImage == null) {
						noImage = Image.createImage("/NoNoNo.png");
					}

					if(exitGameImage == null) {
						exitGameImage = Image.createImage("/ExitGameImg.png");
					}

					if(arrowImage == null) {
						arrowImage = Image.createImage("/Arrow.png");
					}

					selectedOption = 0;
					exitConfirmState = 0;
				} catch(Exception e) {
				}

				ScreenTransition.fade(0);
				break;
			case 92:
				try {
					if(boardBackgroundImage == null) {
						boardBackgroundImage = Image.createImage("/CSBoard.png");
					}

					if(innerBoardImage == null) {
						innerBoardImage = Image.createImage("/InnerBoard.png");
					}

					if(boardTopImage == null) {
						boardTopImage = Image.createImage("/BoardUP.png");
					}

					if(yesImage == null) {
						yesImage = Image.createImage("/YesYesYes.png");
					}

					if(noImage == null) {
						noImage = Image.createImage("/NoNoNo.png");
					}

					if(arrowImage == null) {
						arrowImage = Image.createImage("/Arrow.png");
					}

					returnMenuResult = 0;
					selectedOption = 0;
				} catch(Exception e) {
				}

				ScreenTransition.fade(0);
				break;
			case 101:
				try {
					if(boardBackgroundImage == null) {
						boardBackgroundImage = Image.createImage("/CSBoard.png");
					}

					if(scInterfaceImage == null) {
						scInterfaceImage = Image.createImage("/SCInterface.png");
					}

					if(sc4CharsImage == null) {
						sc4CharsImage = Image.createImage("/SC4Chars.png");
					}

					if(headImages[0] == null) {
						headImages[0] = Image.createImage("/HEAD_BLACK.png");
						headImages[1] = Image.createImage("/HEAD_COLOR.png");
						headImages[2] = Image.createImage("/HEAD_SELECTED.png");
					}

					if(scanlineImage == null) {
						scanlineImage = Image.createImage("/Scanline.png");
					}

					if(aimFrame2Images[0] == null) {
						for(int i = 0; i < 4; ++i) {
							aimFrame2Images[i] = Image.createImage("/Aim2Frame" + (i + 1) + ".png");
						}
					}

					if(lockImage == null) {
						lockImage = Image.createImage("/suoding.png");
					}

					if(lockLineImage == null) {
						lockLineImage = Image.createImage("/suodingline.png");
					}

					fadeAlpha = 0;
					scanlineOffset = 0;
					bioScrollX = -200;
					selectedCharacter = 1;
					sc101State = 0;
				} catch(Exception e) {
				}

				ScreenTransition.fade(0);
				break;
			case 102:
				SoundManager.play(2);
				initStageSelect();
				ScreenTransition.fade(0);
				break;
			case 103:
				initScoreScreen();
				break;
			case 104:
				prepareDialog();
				break;
			case 105:
				SoundManager.play(9);
				break;
			case 106:
				try {
					if(boardBackgroundImage == null) {
						boardBackgroundImage = Image.createImage("/CSBoard.png");
					}

					if(innerBoardImage == null) {
						innerBoardImage = Image.createImage("/InnerBoard.png");
					}

					if(boardTopImage == null) {
						boardTopImage = Image.createImage("/BoardUP.png");
					}

					pauseMenuResult = 0;
				} catch(Exception e) {
				}

				ScreenTransition.fade(0);
				break;
			case 107:
				initHelp();
				ScreenTransition.fade(0);
				break;
			case 108:
				try {
					if(boardBackgroundImage == null) {
						boardBackgroundImage = Image.createImage("/CSBoard.png");
					}

					if(innerBoardImage == null) {
						innerBoardImage = Image.createImage("/InnerBoard.png");
					}

					if(boardTopImage == null) {
						boardTopImage = Image.createImage("/BoardUP.png");
					}

					if(optionCharImage == null) {
						optionCharImage = Image.createImage("/AboutChar.png");
					}

					aboutState = 0;
					aboutScrollY = 120;
					splitMessage(aboutText);
				} catch(Exception e) {
				}

				ScreenTransition.fade(0);
				break;
			case 109:
				shopFlag = 0;

				try {
					if(boardBackgroundImage == null) {
						boardBackgroundImage = Image.createImage("/CSBoard.png");
					}

					if(innerBoardImage == null) {
						innerBoardImage = Image.createImage("/InnerBoard.png");
					}

					if(boardTopImage == null) {
						boardTopImage = Image.createImage("/BoardUP.png");
					}

					shopState = 0;
				} catch(Exception e) {
				}

				ScreenTransition.fade(0);
				break;
			default:
				break;
		}

		// The play, menu and attract screens keep the current loadStep, so entering them does not
		// reset the counter.
		if(newScreenId != 2 && newScreenId != 15 && newScreenId != 3) {
			loadStep = 0;
		}
	}

	/**
	 * Draws the loading board, the current tip wrapped at x 236, four arrows sliding right, an
	 * animated label with one to three dots, and the clamped percentage at the right.
	 */
	private static void drawLoading() {
		if(loadStep == 0) {
			loadingTick = 0;
		}

		++loadingTick;
		currentGraphics.setColor(0);
		currentGraphics.fillRect(0, 0, 320, 240);
		currentGraphics.setClip(0, 0, 320, 240);
		currentGraphics.setColor(7196662);
		if(loadingBoardImage != null) {
			currentGraphics.drawImage(loadingBoardImage, 160, 48, 17);
		}

		int textX = 80;
		int textY = 97;
		currentGraphics.setColor(21, 222, 238);
		int charWidth = bodyFont.charWidth('\u6211');

		for(int charIndex = 0; charIndex < TextTable.loadingTips[loadingTextIndex].length(); ++charIndex) {
			currentGraphics.drawString(TextTable.loadingTips[loadingTextIndex].charAt(charIndex) + "", textX, textY, 0);
			if((textX += charWidth) > 236) {
				textX = 80;
				textY += bodyFont.getHeight();
			}
		}

		if(loadingArrowImage != null) {
			// ((loadingTick % 5) - 4) * 16 moves the first arrow from -64 to 0 in 16 px steps, and
			// each arrow is 80 px after the previous one.
			int arrowX = loadingTick % 5 - 4 << 4;

			for(int arrowIndex = 0; arrowIndex < 4; ++arrowIndex) {
				currentGraphics.drawImage(loadingArrowImage, arrowX, 220, 20);
				arrowX += 80;
			}
		}

		if(loadStep > 100) {
			loadStep = 100;
		}

		String climbText = "载入中";

		for(int i = 0; i < loadingTick % 3 + 1; ++i) {
			climbText = climbText + ".";
		}

		currentGraphics.drawString(climbText, 200, 199, 0);
		currentGraphics.drawString(loadStep + "%", 315, 199, 24);
	}

	// loads one piece of the stage per frame; loadStep advances by one each call
	private static void loadStage() {
		// Only some loadStep values do work, the rest just advance. A step that throws is logged
		// and still advances, so a failed image stays missing for the stage.
		stepDone: {
			try {
				switch(loadStep) {
					case 10:
						// Progress is saved before the stage loads; the best stage only rises, and
						// stages 0 and 1 never raise it.
						if(stageIndex > bestStageCleared && stageIndex > 1) {
							bestStageCleared = stageIndex;
						}

						writeSave();
						break stepDone;
					case 15:
						SoundManager.reset();
						break stepDone;
					case 20:
						resetActors();
						runGarbageCollect();
						break stepDone;
					case 25: {
						DataInputStream stream = openArchiveEntry("/c", stageIndex);
						int size;
						// The stage's entry is picked by stageIndex in "/c", and its size comes
						// from the index table that openArchiveEntry just read.
						levelData = new byte[size = archiveEntrySize(stageIndex)];
						stream.readFully(levelData, 0, size);
						stream.close();
						System.gc();
						break stepDone;
					}
					case 30: {
						// Each spawn record starts with a 2-byte length L and is 6 + L bytes long;
						// flags sit at +4 and bounds at +14. The flags are cast to short, so only
						// their low 16 bits survive. Example: the first record at 2 with L = 20 is
						// followed by one at 28.
						levelOffsets = new int[spawnCount = readBigEndian(levelData, 0, 2)];
						int offset = 2;
						tileBounds = new short[spawnCount << 2];
						spawnFlags = new int[spawnCount];

						for(int actorIndex = 0; actorIndex < spawnCount; ++actorIndex) {
							levelOffsets[actorIndex] = offset;
							spawnFlags[actorIndex] = (short) readBigEndian(levelData, offset + 4, 4);
							tileBounds[actorIndex << 2] = (short) readBigEndian(levelData, offset + 14, 2);
							tileBounds[(actorIndex << 2) + 1] = (short) readBigEndian(levelData, offset + 16, 2);
							tileBounds[(actorIndex << 2) + 2] = (short) readBigEndian(levelData, offset + 18, 2);
							tileBounds[(actorIndex << 2) + 3] = (short) readBigEndian(levelData, offset + 20, 2);
							offset += 6 + readBigEndian(levelData, offset, 2);
						}

						// After the spawn table: a byte event count. Each event has a short step
						// count and an actor count byte, then per actor a short spawn id, a point
						// count byte and 8 bytes per point.
						if((eventCount = levelData[offset]) != 0) {
							++offset;
							eventStepCounts = new short[eventCount];
							eventActorCounts = new byte[eventCount];
							eventActorIds = new short[eventCount][];
							eventPaths = new byte[eventCount][][];

							for(int i = 0; i < eventCount; ++i) {
								eventStepCounts[i] = readShortAt(levelData, offset);
								offset += 2;
								byte actorCount = levelData[offset];
								++offset;
								eventActorCounts[i] = actorCount;
								eventActorIds[i] = new short[actorCount];
								eventPaths[i] = new byte[actorCount][];

								for(int j = 0; j < actorCount; ++j) {
									eventActorIds[i][j] = readShortAt(levelData, offset);
									offset += 2;
									byte numSteps = levelData[offset];
									++offset;
									eventPaths[i][j] = new byte[numSteps << 3];
									copyBytes(levelData, offset, eventPaths[i][j]);
									offset += eventPaths[i][j].length;
								}
							}
						}
						break stepDone;
					}
					case 35:
						try {
							ekgOffset = 0;

							if(topBoardImage == null) {
								topBoardImage = Image.createImage("/TOPBOARD");
							}

							if(bottomBoardImage == null) {
								bottomBoardImage = Image.createImage("/BOTTOMBOARD");
							}

							// The portraits and progress images are cleared first so they are
							// reloaded for the current hero and world.
							headPortraits[1] = null;
							headPortraits[0] = null;
							if(headPortraits[0] == null) {
								headPortraits[0] = Image.createImage("/Head" + ((heroIndex << 1) + 1) + ".png");
								headPortraits[1] = Image.createImage("/Head" + ((heroIndex << 1) + 2) + ".png");
							}

							if(gunIcons[0] == null) {
								for(int i = 1; i <= 4; ++i) {
									gunIcons[i - 1] = Image.createImage("/GUNICON" + i + ".png");
								}
							}

							progressBackImage = null;
							progressFillImage = null;
							if(progressBackImage == null) {
								progressBackImage = Image.createImage("/WORLD" + (stageIndex / 6 + 1) + "PROBK");
							}

							if(progressFillImage == null) {
								progressFillImage = Image.createImage("/WORLD" + (stageIndex / 6 + 1) + "PROING");
							}

							if(mapProcessImage == null) {
								mapProcessImage = Image.createImage("/MAPPROCESS");
							}

							if(bossSkullIcon == null) {
								bossSkullIcon = Image.createImage("/BOSSSKULLICON");
							}

							if(processPointImage == null) {
								processPointImage = Image.createImage("/PROCESSPOINT");
							}

							if(digitalFont1 == null) {
								digitalFont1 = Image.createImage("/DIGITAL1");
							}

							if(digitalFont2 == null) {
								digitalFont2 = Image.createImage("/DIGITAL2");
							}

							if(digitalFont3 == null) {
								digitalFont3 = Image.createImage("/DIGITAL3");
							}

							if(fontN1Image == null) {
								fontN1Image = Image.createImage("/FONT_N1.png");
								fontN2Image = Image.createImage("/FONT_N2.png");
								fontN3Image = Image.createImage("/FONT_N3.png");
							}

							if(ekgFrames[0] == null) {
								for(int i = 1; i <= 3; ++i) {
									ekgFrames[i - 1] = Image.createImage("/EKGIMG" + i);
								}
							}

							if(ekgBackgroundFrames[0] == null) {
								for(int i = 1; i <= 3; ++i) {
									ekgBackgroundFrames[i - 1] = Image.createImage("/EKGBKIMG" + i);
								}
							}

							if(heroHpBars[0] == null) {
								for(int i = 1; i <= 4; ++i) {
									heroHpBars[i - 1] = Image.createImage("/HEROHP" + i);
								}
							}

							if(ammoIcon == null) {
								ammoIcon = Image.createImage("/BULLETINUI");
							}

							if(shopStrip == null) {
								shopStrip = Image.createImage("/shop.png");
							}
							break stepDone;
						} catch(Exception e) {
							break stepDone;
						}
					case 40:
						if(stageIndex <= 5) {
							// Tileset 2 and 1 and, for world 2, an extra boss image depend on the
							// world (stageIndex / 6); index 0 stays unloaded because layer 0 is
							// never drawn.
							tilesetImages[2] = Image.createImage("/stage1_2");
							tilesetImages[1] = Image.createImage("/stage1_1");
						} else if(stageIndex <= 11) {
							tilesetImages[2] = Image.createImage("/stage2_2");
							tilesetImages[1] = Image.createImage("/stage2_1");
						} else if(stageIndex <= 17) {
							tilesetImages[2] = Image.createImage("/stage3_2");
							tilesetImages[1] = Image.createImage("/stage3_1");
							if(boss3BottomImage == null) {
								boss3BottomImage = Image.createImage("/Boss3Bottom.png");
							}
						} else {
							tilesetImages[2] = Image.createImage("/stage4_2");
							tilesetImages[1] = Image.createImage("/stage4_1");
						}

						if(stageIndex <= 5) {
							resourceImages[57] = Image.createImage("/stage1_enviroment");

							// A world's environment resources share one image, so only the first
							// index in the range is loaded.
							for(int i = 58; i <= 68; ++i) {
								resourceImages[i] = resourceImages[57];
							}
						} else if(stageIndex <= 11) {
							resourceImages[69] = Image.createImage("/stage2_enviroment");

							for(int i = 70; i <= 78; ++i) {
								resourceImages[i] = resourceImages[69];
							}
						} else if(stageIndex <= 17) {
							resourceImages[79] = Image.createImage("/stage3_enviroment");

							for(int i = 80; i <= 92; ++i) {
								resourceImages[i] = resourceImages[79];
							}
						} else if(stageIndex <= 23) {
							resourceImages[93] = Image.createImage("/stage4_enviroment");

							for(int i = 94; i <= 103; ++i) {
								resourceImages[i] = resourceImages[93];
							}
						}

						stageBackgroundLayers[2] = null;
						stageBackgroundLayers[1] = null;
						stageBackgroundLayers[0] = null;
						// Stages 8 and 11 use only the far layer of world 1's backgrounds; other
						// stages load every named layer of their world.
						if(stageIndex != 8 && stageIndex != 11) {
							for(int i = 0; i < stageBackgroundNames[stageIndex / 6].length; ++i) {
								if(stageBackgroundNames[stageIndex / 6][i].length() != 0) {
									stageBackgroundLayers[i] = Image.createImage(stageBackgroundNames[stageIndex / 6][i]);
								}
							}
							break stepDone;
						}

						stageBackgroundLayers[2] = Image.createImage("/S2BKI003");
						break stepDone;
					case 45:
						try {
							for(int i = 0; i < 7; ++i) {
								// Loads the shared speaker portraits 4 to 6 and the current hero's
								// own portrait, keeping any already loaded.
								if(dialogHeads[i] == null && (i >= 4 || heroIndex == i)) {
									dialogHeads[i] = Image.createImage("/DialogHead" + (i + 1) + ".png");
								}
							}

							if(boxTopEdge == null) {
								boxTopEdge = Image.createImage("/BoxTopEdge.png");
							}

							if(boxLeftEdge == null) {
								boxLeftEdge = Image.createImage("/BoxLeftEdge.png");
							}

							if(boxCorner == null) {
								boxCorner = Image.createImage("/BoxCorner.png");
							}

							if(boxInner == null) {
								boxInner = Image.createImage("/BoxInner.png");
							}

							if(buttonStrip == null) {
								buttonStrip = Image.createImage("/5Button.png");
							}
						} catch(Exception e) {
						}

						resourceImages[117] = Image.createImage("/wancheng");
						resourceImages[31] = Image.createImage("/bullet");
						break stepDone;
					case 50:
						if(heroIndex == 0) {
							resourceImages[1] = Image.createImage("/hero_1_head_1");
							resourceImages[2] = Image.createImage("/hero_1_head_2");
							resourceImages[11] = Image.createImage("/hero1_body_1");
							resourceImages[12] = Image.createImage("/hero1_body_2");
							resourceImages[19] = Image.createImage("/hero1_vn");
						} else if(heroIndex == 1) {
							resourceImages[3] = Image.createImage("/hero_2_head_1");
							resourceImages[4] = Image.createImage("/hero_2_head_2");
							resourceImages[13] = Image.createImage("/hero2_body_1");
							resourceImages[14] = Image.createImage("/hero2_body_2");
							resourceImages[20] = Image.createImage("/hero2_vn");
						} else if(heroIndex == 2) {
							resourceImages[5] = Image.createImage("/hero_3_head_1");
							resourceImages[6] = Image.createImage("/hero_3_head_2");
							resourceImages[15] = Image.createImage("/hero3_body_1");
							resourceImages[16] = Image.createImage("/hero3_body_2");
							resourceImages[21] = Image.createImage("/hero3_vn");
						} else {
							resourceImages[7] = Image.createImage("/hero_4_head_1");
							resourceImages[8] = Image.createImage("/hero_4_head_2");
							resourceImages[17] = Image.createImage("/hero4_body_1");
							resourceImages[18] = Image.createImage("/hero4_body_2");
							resourceImages[22] = Image.createImage("/hero4_vn");
						}

						resourceImages[122] = Image.createImage("/niyin");
						resourceImages[23] = Image.createImage("/hero_weapon_1");
						resourceImages[24] = Image.createImage("/hero_weapon_2");
						resourceImages[25] = Image.createImage("/hero_weapon2_1");
						resourceImages[26] = Image.createImage("/hero_weapon2_2");
						resourceImages[27] = Image.createImage("/hero_weapon3_1");
						resourceImages[28] = Image.createImage("/hero_weapon3_2");
						resourceImages[29] = Image.createImage("/hero_weapon4_1");
						resourceImages[30] = Image.createImage("/hero_weapon4_2");
						break stepDone;
					case 55:
						resourceImages[41] = Image.createImage("/terrorist");
						resourceImages[42] = resourceImages[41];
						resourceImages[46] = resourceImages[41];
						resourceImages[44] = resourceImages[41];
						resourceImages[45] = resourceImages[41];
						resourceImages[43] = resourceImages[41];
						resourceImages[47] = Image.createImage("/tech_enemy");
						resourceImages[48] = resourceImages[47];
						resourceImages[55] = Image.createImage("/enemy_effect");
						resourceImages[50] = Image.createImage("/enemy_robot");
						resourceImages[51] = resourceImages[50];
						resourceImages[52] = resourceImages[50];
						// Adding resourceCount fills the second image slot of the same resource
						// with the shared image.
						resourceImages[50 + resourceCount] = resourceImages[50];
						resourceImages[51 + resourceCount] = resourceImages[50];
						resourceImages[52 + resourceCount] = resourceImages[50];
						resourceImages[56] = Image.createImage("/baozha");
						resourceImages[32] = Image.createImage("/effect");
						if(stageIndex == 5) {
							resourceImages[106] = Image.createImage("/boss1");
							resourceImages[107] = resourceImages[106];
							resourceImages[108] = resourceImages[106];
							resourceImages[106 + resourceCount] = resourceImages[106];
							resourceImages[107 + resourceCount] = resourceImages[106];
							resourceImages[108 + resourceCount] = resourceImages[106];
						}

						if(stageIndex == 8 || stageIndex == 11) {
							resourceImages[109] = Image.createImage("/boss2");
							resourceImages[109 + resourceCount] = resourceImages[109];
						}

						resourceImages[39] = Image.createImage("/carrier");
						resourceImages[113] = Image.createImage("/hint");
						// This plain break leaves the switch without leaving stepDone, so step 55
						// goes on to the boss images below.
						break;
					case 60:
						break;
					case 65:
						resourceImages[114] = Image.createImage("/tubiao");
						resourceImages[104] = Image.createImage("/stage_new_actors");
						// The five extra images load only for the stages given boss images (1, 5,
						// 8, 11, 14, 17, 20 and 23).
						if(stageIndex != 1 && (stageIndex <= 2 || stageIndex % 3 != 2)) {
							break stepDone;
						}

						resourceImages[105] = Image.createImage("/boss8");
						resourceImages[119] = Image.createImage("/nv");
						resourceImages[120] = Image.createImage("/jianying");
						resourceImages[121] = Image.createImage("/men");
						resourceImages[115] = Image.createImage("/boss_bullet");
						break stepDone;
					case 70:
						resourceImages[33] = Image.createImage("/robot_h");
						resourceImages[34] = resourceImages[33];
						resourceImages[35] = resourceImages[33];
						resourceImages[36] = resourceImages[33];
						resourceImages[37] = resourceImages[33];
						resourceImages[33 + resourceCount] = resourceImages[33];
						resourceImages[34 + resourceCount] = resourceImages[33];
						resourceImages[35 + resourceCount] = resourceImages[33];
						resourceImages[36 + resourceCount] = resourceImages[33];
						resourceImages[37 + resourceCount] = resourceImages[33];
						break stepDone;
					case 75:
						// Skipped for stage 1 and for stages above 2 with index % 3 == 2; stages
						// 0, 2 and the others load the two vehicle images.
						if(stageIndex != 0 && stageIndex != 2 && (stageIndex <= 2 || stageIndex % 3 == 2)) {
							break stepDone;
						}

						resourceImages[49] = Image.createImage("/gunship");
						resourceImages[49 + resourceCount] = resourceImages[49];
						resourceImages[53] = Image.createImage("/enemy_tank");
						resourceImages[54] = resourceImages[53];
						resourceImages[53 + resourceCount] = resourceImages[53];
						resourceImages[54 + resourceCount] = resourceImages[53 + resourceCount];
						break stepDone;
					case 90:
						runGarbageCollect();
						loadMap(stageIndex);
						break stepDone;
					case 95:
						runGarbageCollect();
						initSpawnSlots();
						runGarbageCollect();
						// The last real step turns simulation back on after initSpawnSlots has
						// reset the spawn state and camera limits.
						GameActor.simulationEnabled = true;
						break stepDone;
					default:
						break stepDone;
				}

				// reached after steps 55 and 60
				if(stageIndex == 14 || stageIndex == 17) {
					resourceImages[110] = Image.createImage("/boss3");
					resourceImages[110 + resourceCount] = resourceImages[110];
					resourceImages[116] = Image.createImage("/boss3_shazi");
				}

				if(stageIndex == 1 || stageIndex == 20 || stageIndex == 23) {
					resourceImages[111] = Image.createImage("/boss4");
					resourceImages[111 + resourceCount] = resourceImages[111];
				}
			} catch(Exception e) {
				ErrorLogger.logError(e);
			}
		}

		// After the frame where loadStep is 100, play starts, the stage timer begins for the score
		// screen, and a fade-in starts.
		if(++loadStep > 100) {
			setScreen(15);
			calcStartTimeMs = System.currentTimeMillis();
			ScreenTransition.fade(0);
		}
	}

	/**
	 * Stops the player of every resource that has a sprite sheet, then sets channel 0's volume;
	 * the argument is not read.
	 */
	private static void stopResourcePlayers(int unused) {
		for(int i = 0; i < resourceCount; ++i) {
			if(spriteSheets[i] != null && resourcePlayers[i] != null) {
				resourcePlayers[i].stop(0);
			}
		}

		SoundChannel.setVolume(0, 100);
	}

	/**
	 * Reads entry 0 of archive "/l" plus the map number. Layout: a layer count byte, then per
	 * layer columns and rows as shorts, two skipped bytes and columns * rows tile bytes. Pixel
	 * sizes are 16 per tile.
	 */
	private static void loadMap(int mapIndex) throws IOException {
		DataInputStream stream = openArchiveEntry("/l" + mapIndex, 0);
		int size;
		byte[] data = new byte[size = archiveEntrySize(0)];
		stream.readFully(data, 0, size);
		stream.close();
		System.gc();
		int offset = 0;
		mapLayerCount = data[0];
		++offset;
		mapTileLayers = new byte[mapLayerCount][];
		mapColumns = new int[mapLayerCount];
		mapRows = new int[mapLayerCount];
		mapPixelWidths = new int[mapLayerCount];
		mapPixelHeights = new int[mapLayerCount];

		for(int layer = 0; layer < mapLayerCount; ++layer) {
			mapColumns[layer] = readShortAt(data, offset);
			offset += 2;
			mapRows[layer] = readShortAt(data, offset);
			offset += 2;
			mapPixelWidths[layer] = mapColumns[layer] << 4;
			mapPixelHeights[layer] = mapRows[layer] << 4;
			++offset;
			++offset;
			mapTileLayers[layer] = new byte[mapColumns[layer] * mapRows[layer]];
			copyBytes(data, offset, mapTileLayers[layer]);
			offset += mapTileLayers[layer].length;
		}

		System.gc();
	}

	/**
	 * Takes the head of the free list and initialises it as spawn entry actorIndex, or as an actor
	 * without an entry when actorIndex is negative. It returns null when the pool is full, when
	 * the entry already has a live actor and forceSpawn is false, or when init fails.
	 */
	public static GameActor spawnActor(int actorIndex, boolean forceSpawn) {
		short slot;
		if((slot = (short) freeActorHead) < 0) {
			return null;
		}

		boolean canSpawn = !(actorIndex >= 0 && !forceSpawn && spawnSlotActors[actorIndex] >= 0);
		if(canSpawn && actorPool[slot].init(slot, actorIndex)) {
			if(actorIndex >= 0) {
				spawnSlotActors[actorIndex] = slot;
			} else {
				// Actors without a spawn entry take the slot's current negative id, which
				// findActorSlot can later match.
				actorIndex = actorPool[slot].id = actorIdSlots[slot];
			}

			// move the slot from the free list to the head of the active list
			if((freeActorHead = activeNext[slot]) >= 0) {
				activePrev[freeActorHead] = -1;
			}

			activeNext[slot] = (short) activeListHead;
			if(activeListHead >= 0) {
				activePrev[activeListHead] = slot;
			}

			activeListHead = slot;
			++activeActorCount;
			ErrorLogger.logMessage(" ++ _active_actors_count " + activeActorCount + " : actorID = " + actorIndex + " : shellID = " + slot + ", pos = (" + (actorPool[slot].posX >> 8) + ", " + (actorPool[slot].posY >> 8) + ")" + ", animationID(actionID) =  " + (actorIndex < 0 ? "unknown now" : actorPool[slot].animationId + "(" + actorPool[slot].actionId + ")"));
			// activate runs only for actors from the spawn table.
			if(actorIndex >= 0) {
				actorPool[slot].activate();
			}

			return actorPool[slot];
		}

		return null;
	}

	/**
	 * Runs deactivate; if it returns true, the slot leaves the active list and becomes the head of
	 * the free list. A spawn-table actor frees its entry so it can spawn again. It returns the
	 * released actor, or null when deactivate returned false.
	 */
	public static GameActor releaseActor(int slot) {
		if(actorPool[slot].deactivate()) {
			int actorId;
			if((actorId = actorPool[slot].id) >= 0) {
				spawnSlotActors[actorId] = -1;
			} else {
				// Lowering the id by 256 keeps its low 8 bits but makes every id handed out earlier
				// stale. Slot 5 goes from -261 to -517, so findActorSlot(-261) now returns -1.
				actorIdSlots[slot] -= 256;
			}

			if(activePrev[slot] >= 0) {
				activeNext[activePrev[slot]] = activeNext[slot];
			} else {
				activeListHead = activeNext[slot];
			}

			if(activeNext[slot] >= 0) {
				activePrev[activeNext[slot]] = activePrev[slot];
			}

			activePrev[slot] = -1;
			activeNext[slot] = (short) freeActorHead;
			if(freeActorHead >= 0) {
				activePrev[freeActorHead] = (short) slot;
			}

			freeActorHead = slot;
			--activeActorCount;
			ErrorLogger.logMessage(" -- _active_actors_count " + activeActorCount + " : actorID = " + actorId + " : shellID = " + slot + ", pos = (" + (actorPool[slot].posX >> 8) + ", " + (actorPool[slot].posY >> 8) + ")" + ", animationID(actionID) = " + actorPool[slot].animationId + "(" + actorPool[slot].actionId + ")");
			return actorPool[slot];
		}

		return null;
	}

	/**
	 * For spawn ids, returns the slot holding that entry's actor, or -1 when none is live.
	 */
	public static int findActorSlot(int actorIndex) {
		if(actorIndex >= 0) {
			return spawnSlotActors[actorIndex];
		}

		// Negative ids name actors that have no level spawn entry. The low 8 bits of the negated
		// id give the pool slot, room for all 200, and actorIdSlots holds the id that is currently
		// valid for that slot. Example: slot 5 starts at -261, and 261 & 255 = 5. An id that no
		// longer equals actorIdSlots[slot] gives -1.
		int slot = -actorIndex & 0xff;
		if(actorIndex == actorIdSlots[slot]) {
			return slot;
		}

		return -1;
	}

	/**
	 * Looks up an actor by id and spawns spawn-table actors on demand, forcing past the
	 * one-actor-per-entry check; a stale negative id gives null.
	 */
	private static GameActor getOrSpawnActor(int actorIndex) {
		int slot;
		if((slot = findActorSlot(actorIndex)) < 0) {
			if(actorIndex >= 0) {
				GameActor actor = spawnActor(actorIndex, true);
				return actor;
			}

			return null;
		}

		return actorPool[slot];
	}

	/**
	 * Aims the camera so the hero, or followTarget during an event, sits 64 px from the left and
	 * 157 px below the top of the 320 by 189 play view. It then clamps the camera to the map, to
	 * the bounding actors, to the scroll limits and to the lock range, and fills viewBounds for
	 * spawn checks.
	 */
	public static void updateCamera(boolean smooth) {
		int targetX;
		int targetY;
		if(followingActor) {
			targetX = followTarget.posX >> 8;
			targetY = followTarget.posY >> 8;
		} else {
			if(shiftTicks >= 0) {
				--shiftTicks;
			}

			targetX = (GameActor.hero.posX >> 8) + shiftOffsetX;
			targetY = GameActor.hero.posY >> 8;
		}

		targetX -= 64;
		if(targetX <= 0) {
			targetX = 0;
		}

		int clampedX = targetX;
		// The view is 320 px wide, so the rightmost camera x is the map width minus 320; reaching
		// it sets edgeReached.
		if(targetX >= mapPixelWidths[0] - 320) {
			clampedX = (mapColumns[0] << 4) - 320;
			edgeReached = true;
		} else {
			edgeReached = false;
		}

		targetY -= 157;
		if(targetY <= 0) {
			targetY = 0;
		}

		int clampedY = targetY;
		if(targetY >= mapPixelHeights[0] - 189) {
			clampedY = (mapRows[0] << 4) - 189;
		}

		// cameraBounds holds up to four actors whose positions bound the camera: 0 left, 1 top, 2
		// right, 3 bottom.
		if(!followingActor || followTarget != null) {
			if(GameActor.cameraBounds[2] != null && clampedX >= (GameActor.cameraBounds[2].posX >> 8) - 320) {
				clampedX = (GameActor.cameraBounds[2].posX >> 8) - 320;
				edgeReached = true;
			}

			if(GameActor.cameraBounds[0] != null && clampedX <= GameActor.cameraBounds[0].posX >> 8) {
				clampedX = GameActor.cameraBounds[0].posX >> 8;
			}

			if(GameActor.cameraBounds[3] != null && clampedY >= (GameActor.cameraBounds[3].posY >> 8) - 189) {
				clampedY = (GameActor.cameraBounds[3].posY >> 8) - 189;
			}

			if(GameActor.cameraBounds[1] != null && clampedY <= GameActor.cameraBounds[1].posY >> 8) {
				clampedY = GameActor.cameraBounds[1].posY >> 8;
			}
		}

		if(smooth) {
			// Each frame the velocity becomes (distance + old velocity) / 4. Example: from 0
			// toward 100 with no velocity it moves 25, then 25 again, then 18.
			cameraVelX = clampedX - cameraX + cameraVelX;
			cameraVelY = clampedY - cameraY + cameraVelY;
			cameraVelX /= 4;
			cameraVelY /= 4;
			if(!followingActor) {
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

			// On normal stages the camera moves only right, and not while cameraLocked, unless it
			// follows an event actor; the special stages let it move both ways.
			if(stageIndex != 1 && (stageIndex % 3 != 2 || stageIndex == 2)) {
				if(followingActor || cameraVelX >= 0 && !cameraLocked) {
					cameraX += cameraVelX;
				}
			} else {
				cameraX += cameraVelX;
			}

			cameraY += cameraVelY;
		} else {
			cameraX = clampedX;
			cameraY = clampedY;
			cameraVelX = 0;
			cameraVelY = 0;
		}

		// 94 and 160 are half the view height and width, so these checks compare the view centre
		// with the limits.
		if(cameraY + 94 < 0) {
			cameraY = -94;
			scrollClampTop = 0;
		}

		if(cameraY + 94 > scrollBottomLimit) {
			cameraY = scrollBottomLimit - 94;
			scrollBottomLimit = Integer.MAX_VALUE;
		}

		if(cameraX + 160 < 0) {
			cameraX = -160;
			scrollClampLeft = 0;
		}

		if(cameraX + 160 > scrollRightLimit) {
			cameraX = scrollRightLimit - 160;
			scrollRightLimit = Integer.MAX_VALUE;
		}

		if(shakeActive) {
			shakeActive = --shakeTicks >= 0;
			shakeOffsetY = -shakeOffsetY;
			cameraY += shakeOffsetY;
		}

		// With a lock range set, the camera cannot go left of lockMinX; if its right edge would
		// reach lockMaxX it keeps last frame's x. The hero is clamped to the range, and the view
		// is raised 10 px.
		if(lockMinX != -1 && lockMaxX != -1) {
			if(cameraX <= lockMinX) {
				cameraX = lockMinX;
			}

			if(cameraX + 320 >= lockMaxX) {
				cameraX = lastCameraX;
			}

			if(GameActor.hero.posX >> 8 <= lockMinX) {
				GameActor.hero.posX = lockMinX << 8;
			}

			if(GameActor.hero.posX >> 8 >= lockMaxX) {
				GameActor.hero.posX = lockMaxX << 8;
			}

			cameraY -= 10;
		}

		lastCameraX = cameraX;
		viewBounds[0] = (short) cameraX;
		viewBounds[1] = (short) cameraY;
		viewBounds[2] = (short) (cameraX + 320);
		viewBounds[3] = (short) (cameraY + 189);
		viewCenterX = cameraX + 160;
		viewCenterY = cameraY + 94;
		cameraDeltaX = 0;
		cameraDeltaY = 0;
		cameraPrevX = -1;
		cameraPrevY = -1;
		// The floor is applied after viewBounds and viewCenter were filled.
		if(cameraFloorX != 0 && cameraX <= cameraFloorX) {
			cameraX = cameraFloorX;
		}
	}

	/**
	 * Empties the pool. It relinks all 200 slots into one free list 0 to 199, reseeds the negative
	 * ids, and clears camera bounds, tilesets, resource images and event tables. It also stops
	 * four sound channels and collects garbage.
	 */
	private static void resetActors() {
		activeActorCount = 0;

		for(int i = 0; i < 200; ++i) {
			activeNext[i] = (short) (i + 1);
			activePrev[i] = (short) (i - 1);
			actorPool[i].slot = -1;
			if(actorPool[i].sprite != null && (actorPool[i].sprite.image != null || actorPool[i].sprite.frameCache != null)) {
				actorPool[i].sprite.image = null;
				actorPool[i].sprite.frameCache = null;
			}

			actorPool[i].reset();
			// This seeds the negative id scheme that findActorSlot decodes. Starting at -256 keeps
			// every seed below zero, including slot 0's.
			actorIdSlots[i] = -i - 256;
		}

		activePrev[0] = -1;
		activeNext[199] = -1;
		activeListHead = -1;
		freeActorHead = 0;
		GameActor.cameraBounds[0] = null;
		GameActor.cameraBounds[1] = null;
		GameActor.cameraBounds[2] = null;
		GameActor.cameraBounds[3] = null;
		cameraLocked = false;
		GameActor.hero = null;
		backgroundImage = null;
		tilesetImages[0] = null;
		tilesetImages[1] = null;
		tilesetImages[2] = null;
		tilesetImages[3] = null;
		layerPlayers[0] = null;
		layerPlayers[1] = null;
		layerPlayers[2] = null;
		if(resourceImages != null) {
			for(int i = 0; i < resourceImages.length / 2; ++i) {
				resourceImages[i] = null;
				resourceImages[i + resourceCount] = null;
				resourcePlayers[i] = null;
				if(spriteSheets[i] != null) {
					spriteSheets[i].image = null;
					spriteSheets[i].mirrorImage = null;
					spriteSheets[i].frameCache = null;
				}
			}
		}

		eventStepCounts = null;
		eventActorCounts = null;
		eventActorIds = null;
		eventPaths = null;
		runningEvent = -1;
		eventPhase = -1;
		pendingEventSlot = -1;
		eventRunning = false;
		pendingEventId = -1;
		eventLocked = false;
		SoundChannel.stopChannel(0, true);
		SoundChannel.stopChannel(1, true);
		SoundChannel.stopChannel(3, true);
		SoundChannel.stopChannel(2, true);
		GameActor.sceneLocked = false;
		runGarbageCollect();
	}

	/**
	 * Finishes stage setup after loadMap. It computes tiles per row for each drawn layer, marks
	 * every spawn entry as having no actor, resets scroll and lock limits, and requests a camera
	 * snap. Layers from 1 up need their tileset image loaded.
	 */
	private static void initSpawnSlots() {
		for(int i = 0; i < mapLayerCount; ++i) {
			if(i != 0) {
				tilesPerRow[i] = tilesetImages[i].getWidth() / 16;
			}
		}

		spawnSlotActors = null;
		spawnSlotActors = new short[spawnCount];

		for(int i = 0; i < spawnCount; ++i) {
			spawnSlotActors[i] = -1;
		}

		scrollClampTop = 0;
		scrollBottomLimit = Integer.MAX_VALUE;
		scrollClampLeft = 0;
		scrollRightLimit = Integer.MAX_VALUE;
		cameraDeltaX = 0;
		cameraDeltaY = 0;
		cameraPrevX = -1;
		cameraPrevY = -1;
		lockMinX = -1;
		lockMaxX = -1;
		cameraResetPending = true;
		idleTicks = 0;
	}

	/**
	 * Advances play by one frame. It updates actors, spawns or releases spawn entries by view,
	 * moves the camera, and plays the running event script. At the end of a script it opens a
	 * dialog when GameActor.dialogStart is set.
	 */
	private static void updateGame() {
		if(followingActor && eventRunning && !isKeyPressed(16)) {
			resetInputState();
		}

		if(!isKeyPressed(1245200) && pendingEventId != -1) {
			resetInputState();
		}

		// While waiting for a hinted key, nothing moves and the camera stays put until that key is
		// newly pressed.
		if(keyWaitActive) {
			if(!isKeyPressed(keyWaitMask)) {
				return;
			}

			keyWaitActive = false;
		}

		// While an event steers the camera, only actors without a spawn entry (other than
		// animation 111) update normally, and actors in the event follow their paths; otherwise
		// every actor without flag 2 updates.
		for(int i = activeListHead; i >= 0; i = iterNextIndex) {
			iterNextIndex = activeNext[i];
			GameActor actor = actorPool[i];
			if(followingActor) {
				if(actorPool[i].id < 0 && actorPool[i].animationId != 111) {
					actor.update();
				} else if(actor.eventSlot >= 0) {
					actor.updateEvent();
				}
			} else if(!followingActor && (actor.flags & 2) == 0) {
				actor.update();
			}
		}

		// spawn entries that came into view and release those that left it
		for(int i = 0; i < spawnCount; ++i) {
			int flags = spawnFlags[i];
			short slot;
			if((slot = spawnSlotActors[i]) < 0) {
				// A free entry spawns when, outside an event, it has flag 0x10 or its bounds meet
				// the view, and none of flags 2, 4 and 0x400 is set; the forced entry spawns
				// unless it has 0x400.
				if((!followingActor && (flags & 0x10) != 0 || !followingActor && rectsOverlap(viewBounds, loadTileBounds(i, GameActor.tempRect))) && (flags & 4) == 0 && (flags & 0x400) == 0 && (flags & 2) == 0 || forcedSpawnIndex == i && (flags & 0x400) == 0) {
					spawnActor(i, false);
				}
			} else {
				GameActor released;
				// A live entry's actor is released and reset once it leaves the view, unless an
				// event runs, it has flag 0x10 or 0x20, or pendingEventId is set.
				if(!followingActor && pendingEventId == -1 && (flags & 0x10) == 0 && !rectsOverlap(viewBounds, loadTileBounds(i, GameActor.tempRect)) && (flags & 0x20) == 0 && (released = releaseActor(slot)) != null) {
					released.reset();
				}
			}
		}

		if(!cameraSnapped && !cameraResetPending) {
			updateCamera(true);
		} else {
			updateCamera(false);
			cameraSnapped = false;
		}

		if(runningEvent >= 0) {
			// On the first frame of a script every actor leaves any old event, and each listed
			// actor is fetched or spawned, given its path index and moved to its first point.
			if(eventPhase < 0) {
				for(int i = activeListHead; i >= 0; i = activeNext[i]) {
					actorPool[i].eventSlot = -1;
				}

				eventPhase = 0;
				eventTimer = 0;

				for(int i = 0; i < eventActorCounts[runningEvent]; ++i) {
					short eventActor = eventActorIds[runningEvent][i];
					GameActor actor = getOrSpawnActor(eventActor);
					actor.eventSlot = i;
					actor.eventFrame = 0;
					actor.updateEvent();
				}

				eventPhase = 1;
				eventTimer = 3;
				eventRunning = true;
				return;
			}

			// Later frames count steps until the script's step count is reached; eventTimer grows
			// by 3 per frame.
			eventTimer += 3;
			if(++eventPhase >= eventStepCounts[runningEvent]) {
				for(int i = 0; i < eventActorCounts[runningEvent]; ++i) {
					short eventActor = eventActorIds[runningEvent][i];
					GameActor actor;
					if((actor = getOrSpawnActor(eventActor)) == GameActor.hero) {
						// put the hero at the last point of its path
						byte[] path = eventPaths[runningEvent][i];
						// Offset of the last 8-byte point: with 5 points (40 bytes) it is (5 - 1)
						// * 8 = 32; bytes 3-4 hold x and 5-6 hold y in pixels.
						int lastPoint = path.length / 8 - 1 << 3;
						GameActor.hero.posX = combineShort(path[lastPoint + 3], path[lastPoint + 4]) << 8;
						GameActor.hero.posY = combineShort(path[lastPoint + 5], path[lastPoint + 6]) << 8;
					}

					actor.eventSlot = -1;
				}

				// The actor of pendingEventSlot is looked up before the fields are cleared and is
				// released once the event ends.
				short slot = spawnSlotActors[pendingEventSlot];
				runningEvent = -1;
				eventPhase = -1;
				if(slot >= 0) {
					releaseActor(actorPool[slot].slot);
				}

				pendingEventSlot = -1;
				eventRunning = false;
				followingActor = false;
				forcedSpawnIndex = -1;
				if(GameActor.dialogStart != -1) {
					textRangeStart = GameActor.dialogStart;
					textRangeEnd = GameActor.dialogEnd;
					setScreen(104);
					GameActor.hero.moveSpeed = 0;
					GameActor.hero.setAction(0);
					resetInputState();
				}
			}
		}
	}

	/**
	 * Draws the play area between y 35 and 224: far backdrop, three background layers, the tile
	 * layers, then actors sorted by zOrder. A flash fill, the transition layers and the HUD
	 * boards, bars and counters follow.
	 */
	private static void drawGame(Graphics g) {
		int viewX = cameraX;
		int viewY = cameraY;
		int mapViewStartX = viewX;
		currentGraphics.setClip(0, 35, 320, 189);
		if(tilesetImages[3] != null && stageIndex <= 3) {
			currentGraphics.drawImage(tilesetImages[3], 0, 35, 20);
		}

		int scrollX = mapViewStartX;
		currentGraphics.setClip(0, 35, 320, 189);
		if(stageBackgroundLayers[0] != null) {
			// Layer 0 drifts left 1 px per frame on its own as well as with the camera, and three
			// copies cover the view.
			if(--backgroundScrollX < -stageBackgroundLayers[0].getWidth()) {
				backgroundScrollX = 0;
			}

			int layerX;
			for(layerX = backgroundScrollX - cameraX; layerX < -stageBackgroundLayers[0].getWidth(); layerX += stageBackgroundLayers[0].getWidth()) {
			}

			stageBackgroundLayers[0].getWidth();

			for(int i = 0; i < 3; ++i) {
				currentGraphics.drawImage(stageBackgroundLayers[0], layerX + i * stageBackgroundLayers[0].getWidth(), backgroundYs[stageIndex / 6][0], 36);
			}
		}

		if(stageBackgroundLayers[1] != null) {
			int mapWidth = mapColumns[0] << 4;
			// Layer 1 crosses the view in proportion to the camera's place on the map. Example:
			// width 640, map 3200, camera 1600 gives 320 - 960 * 1600 / 3200 = -160; from world 2
			// on the formula (320 - 640) * 1600 / 3200 also gives -160.
			int layerX = -((stageBackgroundLayers[1].getWidth() + 320) * scrollX / mapWidth) + 320;
			if(stageIndex >= 12) {
				layerX = (-stageBackgroundLayers[1].getWidth() + 320) * scrollX / mapWidth;
			}

			currentGraphics.drawImage(stageBackgroundLayers[1], layerX, backgroundYs[stageIndex / 6][1], 36);
		}

		if(stageBackgroundLayers[2] != null) {
			int parallaxX;
			// World 1 (stages 6 to 11) scrolls the far layer at camera speed, the others at half
			// speed.
			if(stageIndex > 5 && stageIndex < 12) {
				parallaxX = scrollX;
			} else {
				parallaxX = scrollX / 2;
			}

			int layerShift = parallaxX % stageBackgroundLayers[2].getWidth();
			int layerY = backgroundYs[stageIndex / 6][2];

			for(int i = 0; i < 3; ++i) {
				currentGraphics.drawImage(stageBackgroundLayers[2], -layerShift + i * stageBackgroundLayers[2].getWidth(), layerY, 36);
			}
		}

		int tileStartX;
		// Covers 21 columns and 13 rows from the camera's tile, one more than the view, so part
		// tiles at the edges are drawn, clamped to the map.
		int endTileX = (tileStartX = mapViewStartX / 16) + 20;
		int tileStartY;
		int tileEndY = (tileStartY = viewY / 16) + 12;
		if(tileStartX < 0) {
			tileStartX = 0;
		}

		if(tileStartY < 0) {
			tileStartY = 0;
		}

		if(endTileX >= mapColumns[0]) {
			endTileX = mapColumns[0] - 1;
		}

		if(tileEndY >= mapRows[0]) {
			tileEndY = mapRows[0] - 1;
		}

		int tileY = -(viewY % 16) + 35;
		for(int tileRowIdx = tileStartY; tileRowIdx <= tileEndY; ++tileRowIdx) {
			int tileX = -(mapViewStartX % 16);

			for(int tileColumn = tileStartX; tileColumn <= endTileX; ++tileColumn) {
				// Clipping each cell to 16 by 16 lets an untransformed tile be drawn as the whole
				// tileset shifted, which avoids a region copy.
				currentGraphics.setClip(tileX, tileY, 16, 16);

				for(int layer = 0; layer < mapLayerCount; ++layer) {
					if(layer != 0) {
						// low 7 bits pick the tile, the top bits pick the mirror transform
						int tileIndex = mapColumns[layer] * tileRowIdx + tileColumn;
						int tileByte = mapTileLayers[layer][tileIndex] & 0xff;
						int transform = 0;
						int tileId;
						int sourceY = (tileId = tileByte & 0x7f) / tilesPerRow[layer] << 4;
						int sourceX = tileId % tilesPerRow[layer] << 4;
						if((tileByte & 0x80) != 0 && (tileByte & 0x40) != 0) {
							transform = 3;
						} else if((tileByte & 0x80) != 0) {
							transform = 2;
						}

						if((tileByte & 0x7f) != 127) {
							try {
								if(transform == 0) {
									currentGraphics.drawImage(tilesetImages[layer], tileX - sourceX, tileY - sourceY, 20);
								} else {
									currentGraphics.drawRegion(tilesetImages[layer], sourceX, sourceY, 16, 16, transform, tileX, tileY, 20);
								}
							} catch(Exception e) {
								ErrorLogger.logError(e);
							}
						}
					}
				}

				tileX += 16;
			}

			tileY += 16;
		}

		// insertion sort of the visible actors by draw order
		int sortedHead = -1;
		// Actors with negative zOrder are not drawn. Each actor is placed before the first with an
		// equal or higher zOrder, so among equal values later slots in the active list draw first.
		for(int i = activeListHead; i >= 0; i = activeNext[i]) {
			int order;
			if((order = actorPool[i].zOrder) >= 0) {
				int next = sortedHead;
				int previous = -1;
				for(; next >= 0 && actorPool[next].zOrder < order; next = drawOrderNext[next]) {
					previous = next;
				}

				if(previous < 0) {
					sortedHead = i;
				} else {
					drawOrderNext[previous] = (short) i;
				}

				drawOrderNext[i] = (short) next;
			}
		}

		iterNextIndex = sortedHead;
		// Actor drawing reads cameraY, so lowering it by 35 moves actors into the play area below
		// the top board; it is restored right after.
		cameraY -= 35;

		while(iterNextIndex >= 0) {
			if((actorPool[iterNextIndex].flags & 2) == 0) {
				actorPool[iterNextIndex].draw(g);
			}

			iterNextIndex = drawOrderNext[iterNextIndex];
		}

		cameraY += 35;
		if(flashActive) {
			flashActive = --flashTicks > 0;
			currentGraphics.setColor(16777215);
			currentGraphics.fillRect(0, 35, 320, 189);
		}

		ScreenTransition.drawBack(currentGraphics);
		ScreenTransition.drawFront(currentGraphics);
		Graphics hud = currentGraphics;
		hud.setClip(0, 0, 320, 240);
		hud.drawImage(topBoardImage, 0, 0, 0);
		hud.drawImage(bottomBoardImage, 0, 240, 36);
		// The portrait shows its second frame on one frame in 16.
		hud.drawImage(GameActor.hero.tick % 16 == 15 ? headPortraits[1] : headPortraits[0], hudLayout[0], hudLayout[1], 0);
		if(stageIndex != 1 && (stageIndex % 3 != 2 || stageIndex == 2)) {
			hud.drawImage(progressBackImage, hudLayout[4], 240 - bottomBoardImage.getHeight() + hudLayout[5], 0);
			// The fill grows with cameraX over the scrollable width. Example: a 3200 px map and
			// cameraX 1440 give 1440 / 2880, half the bar, and the marker at 50 + 69.
			int fillWidth = progressFillImage.getWidth() * cameraX / ((mapColumns[0] << 4) - 320);
			hud.drawRegion(progressFillImage, 0, 0, fillWidth, progressFillImage.getHeight(), 0, hudLayout[4], 240 - bottomBoardImage.getHeight() + hudLayout[5], 0);
			hud.drawImage(mapProcessImage, hudLayout[21], 240 - bottomBoardImage.getHeight() + hudLayout[22], 0);
			if(stageIndex == 1 || stageIndex % 3 == 2 && stageIndex != 2) {
				hud.drawImage(bossSkullIcon, hudLayout[23], 240 - bottomBoardImage.getHeight() + hudLayout[24], 0);
			}

			int pointX = 138 * cameraX / ((mapColumns[0] << 4) - 320) + 50;
			hud.drawRegion(processPointImage, processPointFrame * 5, 0, 5, 5, 0, pointX, 240 - bottomBoardImage.getHeight() + hudLayout[22], 0);
			processPointFrame = ++processPointFrame % 4;
		} else {
			hud.drawImage(progressFillImage, hudLayout[4], 240 - bottomBoardImage.getHeight() + hudLayout[5], 0);
			hud.drawImage(bossSkullIcon, hudLayout[23], 240 - bottomBoardImage.getHeight() + hudLayout[24], 0);
		}

		int barWidth = hudLayout[10];
		int healthWidth;
		int healthLevel;
		// Health picks one of three bar colours: level is width * 3 / bar width, capped at 2.
		// Example: half health on a 60 px bar is 30 px, level 1.
		if((healthLevel = (healthWidth = GameActor.hero.health[0] * barWidth / GameActor.hero.health[1]) * 3 / barWidth) > 2) {
			healthLevel = 2;
		}

		// Animations 34 to 37 show the vehicle's health from health[2] and health[3] with the
		// fourth bar image instead.
		if(GameActor.hero.animationId >= 34 && GameActor.hero.animationId <= 37) {
			int robotWidth = GameActor.hero.health[2] * barWidth / GameActor.hero.health[3];
			hud.drawRegion(heroHpBars[3], 0, 0, robotWidth, heroHpBars[healthLevel].getHeight(), 0, hudLayout[8], hudLayout[9], 0);
		} else {
			hud.drawRegion(heroHpBars[healthLevel], 0, 0, healthWidth, heroHpBars[healthLevel].getHeight(), 0, hudLayout[8], hudLayout[9], 0);
		}

		hud.drawImage(ekgBackgroundFrames[healthLevel], hudLayout[11], hudLayout[12] - 2, 0);
		// The trace is revealed 2 px further each frame across 20 px, then restarts; the dim line
		// beyond the reveal starts 3 px after it.
		hud.drawRegion(ekgFrames[healthLevel], 0, 0, ekgOffset, 9, 0, hudLayout[11], hudLayout[12], 0);
		if(ekgOffset + 3 <= ekgWidth) {
			hud.drawRegion(ekgFrames[healthLevel], 0, 10, ekgWidth - ekgOffset - 3, 3, 0, hudLayout[11] + ekgOffset + 3, hudLayout[12] + 3, 0);
		}

		if((ekgOffset += 2) > ekgWidth) {
			ekgOffset = 0;
		}

		drawNumber(GameActor.grenades, hud, hudLayout[6], 240 - bottomBoardImage.getHeight() + hudLayout[7], digitalFont2);
		drawNumber(GameActor.fullScreenAttacks, hud, hudLayout[25], 240 - bottomBoardImage.getHeight() + hudLayout[26], digitalFont2);
		drawNumber(totalScore, hud, hudLayout[13], hudLayout[14], digitalFont1);
		drawNumber(GameActor.lives, hud, hudLayout[15], hudLayout[16], digitalFont3);
		hud.drawImage(gunIcons[GameActor.currentWeapon], hudLayout[2], hudLayout[3], 0);

		for(int i = 0; i < ammoSlots; ++i) {
			hud.drawImage(ammoIcon, hudLayout[17] - (i << 2), hudLayout[18], 40);
		}

		drawNumber(GameActor.weaponAmmo[GameActor.currentWeapon << 1], hud, hudLayout[19], hudLayout[20], digitalFont2);
		hud.drawRegion(shopStrip, shopFrame * (shopStrip.getWidth() / 2), 0, shopStrip.getWidth() / 2, shopStrip.getHeight(), 0, 320, 240, 40);
		shopFrame = ++shopFrame % 2;
	}

	// draws the digits right to left, ending at (x, y)
	public static void drawNumber(int value, Graphics g, int x, int y, Image digits) {
		// digits is a strip of ten equal cells, 0 to 9. Zero draws one 0, and a negative value
		// draws nothing. Example: 305 at x 100 with 8 px cells draws 5 ending at 100, 0 at 91 and
		// 3 at 82.
		int digitWidth = digits.getWidth() / 10;
		if(value == 0) {
			g.drawRegion(digits, value % 10 * digitWidth, 0, digitWidth, digits.getHeight(), 0, x, y, 40);
			return;
		}

		while(value > 0) {
			int digit = value % 10;
			value /= 10;
			g.drawRegion(digits, digit * digitWidth, 0, digitWidth, digits.getHeight(), 0, x, y, 40);
			x -= digitWidth + 1;
		}
	}

	/**
	 * Reads layer 0 at a tile position. Inside the map it returns the signed tile byte; left of,
	 * above or below the map it returns 10; right of it returns -1.
	 */
	public static int getTileAt(int tileX, int tileY) {
		int index;
		if((index = tileX >= 0 && tileY >= 0 && tileY < mapRows[0] ? tileX >= mapColumns[0] ? -2 : tileY * mapColumns[0] + tileX : -1) < 0) {
			if(index == -2) {
				return -1;
			}

			return 10;
		}

		return mapTileLayers[0][index];
	}

	/**
	 * Moves a left, top, right, bottom rect in place.
	 */
	public static void moveRect(short[] rect, int dx, int dy) {
		rect[0] += dx;
		rect[2] += dx;
		rect[1] += dy;
		rect[3] += dy;
	}

	public final void showNotify() {
	}

	/**
	 * Leaving the display during play pauses the game until a key is pressed; sound stops on any
	 * screen.
	 */
	public final void hideNotify() {
		if(screenId == 15) {
			pausedFlag = true;
		}

		SoundManager.stop();
	}

	/**
	 * Repaints once per pass and waits until the frame interval has passed since the pass began;
	 * the wait also ends if the clock goes backwards. Play time counts only on screens 15 to 24,
	 * and setting exitRequested ends the MIDlet.
	 */
	public final void run() {
		while(!exitRequested) {
			if(screenId >= 15 && screenId <= 24 && lastFrameTimeMs != 0L) {
				playTimeMs = (int) (playTimeMs + (System.currentTimeMillis() - lastFrameTimeMs));
			}

			lastFrameTimeMs = System.currentTimeMillis();
			repaint();
			serviceRepaints();

			do {
				Thread.yield();
			} while(System.currentTimeMillis() < lastFrameTimeMs + frameIntervalMs && System.currentTimeMillis() >= lastFrameTimeMs);
		}

		appMidlet.destroyApp(false);
		appMidlet.notifyDestroyed();
	}

	/**
	 * Returns a value from min to max inclusive. Example: randomRange(0, 6) picks one of seven
	 * loading tips.
	 */
	public static int randomRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * These readers decode big-endian values byte by byte and pass any failure on unchecked
	 * through rethrow.
	 */
	public static byte readSignedByte(DataInputStream stream) {
		try {
			return stream.readByte();
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public static int readUnsignedByte(DataInputStream stream) {
		try {
			return stream.readByte() & 0xff;
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public static int readUnsignedShort(DataInputStream stream) {
		try {
			return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public static short readShort(DataInputStream stream) {
		try {
			return (short) (stream.readByte() << 8 | stream.readByte() & 0xff);
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public static int readInt(DataInputStream stream) {
		try {
			return (stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16 | (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Reads count bytes into buffer from index 0; the third argument is not read. It returns -1
	 * for a null or short buffer or when a read fails, with the bytes read so far left in place.
	 */
	public static int readBytesInto(DataInputStream stream, byte[] buffer, int unused, int count) {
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
			} catch(Exception e) {
				return -1;
			}
		}

		return read;
	}

	/**
	 * Fills all of target from source starting at offset and returns target.
	 */
	private static byte[] copyBytes(byte[] source, int offset, byte[] target) {
		System.arraycopy(source, offset, target, 0, target.length);
		return target;
	}

	/**
	 * Big-endian signed short at offset: bytes 0xFF 0xFE give -2.
	 */
	private static short readShortAt(byte[] data, int offset) {
		return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
	}

	public static short combineShort(byte high, byte low) {
		return (short) (high << 8 | low & 0xff);
	}

	/**
	 * Big-endian unsigned value of up to four bytes; with four the result can be negative.
	 * Example: bytes 0x01 0x02 give 258.
	 */
	public static int readBigEndian(byte[] data, int offset, int length) {
		int value = 0;

		for(int i = 0; i < length; ++i) {
			value = value << 8 | data[offset + i] & 0xff;
		}

		return value;
	}

	// archive layout: entry count, then one end offset (4 bytes) per entry, then the entry data
	private static DataInputStream openArchiveEntry(String path, int entry) throws IOException {
		// Example: end offsets 100, 250, 400 make entry 2 start 250 bytes after the table, with
		// size 150; offsets count from the end of the table.
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		archiveEntryCount = stream.readUnsignedShort();
		archiveIndex = new byte[archiveEntryCount << 2];
		stream.readFully(archiveIndex, 0, archiveEntryCount << 2);
		int skip = 0;
		if(entry > 0) {
			skip = readBigEndian(archiveIndex, entry - 1 << 2, 4);
		}

		stream.skipBytes(skip);
		return stream;
	}

	/**
	 * Entry size from the table of the last archive opened, as its end offset minus the previous
	 * entry's end, or minus 0 for entry 0.
	 */
	private static int archiveEntrySize(int entry) {
		int start = 0;
		if(entry > 0) {
			start = readBigEndian(archiveIndex, entry - 1 << 2, 4);
		}

		return readBigEndian(archiveIndex, entry << 2, 4) - start;
	}

	/**
	 * Copies spawn entry index's four bounds into rect and returns it, so one shared rect serves
	 * every check.
	 */
	private static short[] loadTileBounds(int index, short[] rect) {
		rect[0] = tileBounds[index << 2];
		rect[1] = tileBounds[(index << 2) + 1];
		rect[2] = tileBounds[(index << 2) + 2];
		rect[3] = tileBounds[(index << 2) + 3];
		return rect;
	}

	/**
	 * True when two left, top, right, bottom rects share area; a rect with zero width never
	 * overlaps, and rects that only touch do not.
	 */
	public static boolean rectsOverlap(short[] first, short[] second) {
		if(first[0] != first[2] && second[0] != second[2] && first[0] < second[2] && first[2] > second[0] && first[1] < second[3] && first[3] > second[1]) {
			return true;
		}

		return false;
	}

	/**
	 * Forgets every held, pressed and queued key, so a key still down must be released and pressed
	 * again to count.
	 */
	public static void resetInputState() {
		heldKeys = 0;
		pressedKeys = 0;
		doubleTapKeys = 0;
		lastPressedKeys = 0;
		keyPressFrames = 0;
		rawKeyMask = 0;

		for(int i = 0; i < 6; ++i) {
			keyQueue[i] = 0;
		}

		keyQueueHead = 0;
		keyQueueTail = 0;
	}

	/**
	 * Adds a snapshot unless the ring is full, returning false when it drops it; rawKeyMask is
	 * kept either way, so paint catches up once the queue empties.
	 */
	private static boolean queueKey(int keys) {
		if((keyQueueTail + 1) % 6 == keyQueueHead) {
			return false;
		}

		keyQueue[keyQueueTail] = keys;
		keyQueueTail = (keyQueueTail + 1) % 6;
		return true;
	}

	public static boolean isKeyHeld(int mask) {
		if((heldKeys & mask) != 0) {
			return true;
		}

		return false;
	}

	public static boolean anyKeyPressed() {
		if(pressedKeys != 0) {
			return true;
		}

		return false;
	}

	public static boolean isKeyPressed(int mask) {
		if((pressedKeys & mask) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Maps key codes to bits: directions 1 up, 2 down, 4 left and 8 right, fire 1048576, the -6
	 * and -7 keys 65536 and 131072, * 16384, # 32768, and keys 0, 1, 3, 7 and 9 16, 32, 128, 2048
	 * and 8192. Each key also has a letter code, and unknown codes give 0.
	 */
	private static int keyCodeToMask(int keyCode) {
		switch(keyCode) {
			case -7:
				return 131072;
			case -6:
				return 65536;
			case -5:
			case 53:
			case 103:
				return 1048576;
			case -4:
			case 54:
			case 104:
				return 8;
			case -3:
			case 52:
			case 102:
				return 4;
			case -2:
			case 56:
			case 98:
				return 2;
			case -1:
			case 50:
			case 116:
				return 1;
			case 35:
			case 106:
				return 32768;
			case 42:
			case 117:
				return 16384;
			case 48:
			case 109:
				return 16;
			case 49:
			case 114:
				return 32;
			case 51:
			case 121:
				return 128;
			case 55:
			case 118:
				return 2048;
			case 57:
			case 110:
				return 8192;
			default:
				return 0;
		}
	}

	/**
	 * Presses are dropped while inputEnabled is 0; the new live mask is queued for paint.
	 */
	protected final void keyPressed(int keyCode) {
		if(inputEnabled == 0) {
			return;
		}

		int mask = keyCodeToMask(keyCode);
		queueKey(rawKeyMask |= mask);
	}

	/**
	 * Releases are always recorded, so a key pressed before input was gated still clears.
	 */
	protected final void keyReleased(int keyCode) {
		queueKey(rawKeyMask &= ~keyCodeToMask(keyCode));
	}

	/**
	 * Runs the collector, then yields up to 10 times, stopping early if free memory falls below
	 * the reading taken before collecting.
	 */
	private static void runGarbageCollect() {
		long freeMemory = Runtime.getRuntime().freeMemory();
		System.gc();

		for(int i = 0; i < 10; ++i) {
			Thread.yield();
			if(Runtime.getRuntime().freeMemory() < freeMemory) {
				break;
			}
		}
	}

	public static int absValue(int value) {
		if(value < 0) {
			return -value;
		}

		return value;
	}

	/**
	 * Throws any Throwable without declaring it: the cast to the type variable is not checked at
	 * run time, so checked exceptions pass through callers that declare none.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
