/*
 * Generates placeholder resources for the game and writes them as files into dir. main optionally
 * redirects dir, then runs six generators, each writing its own files. Images are built with the
 * shared helpers image, box, label, png and save. sprites fills the static frames table through
 * repeated sheet calls and then serializes every slot into the archive /a. levels builds an object
 * list and a tile map for each of 18 levels. Each map goes into its own pack container l<n>, and
 * all object tables are packed together into c.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder it sits in: the config /XKAbout.txt, the sprite
 * archive /a, the level tables /c, the maps /l0../l17 and placeholder images (plain colours, the
 * colour telling kinds apart). Not part of the game; run it with `java MakeResources.java` from
 * this folder after changing it. Layouts are those GameScreen, Sprite and Actor read.
 */
public class MakeResources {
   /**
    * Every save and write resolves its name against this folder, so main must replace it before
    * the first generator runs.
    */
   static File dir = new File(".");

   public static void main(String[] args) throws IOException {
      // Only the first argument is read. A relative path resolves against the working directory.
      if(args.length > 0) {
         dir = new File(args[0]);
      }
      // The generators share only dir, and frames is touched only inside sprites, so their order
      // does not change the output.
      config();
      screens();
      hud();
      tiles();
      sprites();
      levels();
   }

   // ---------------------------------------------------------------- XKAbout.txt
   /** 13 key:value lines, CR LF ends, in the order SmsSender.loadConfig takes them. */
   static void config() throws IOException {
      String[] lines = {
            "短信端口:0", "短信号码:0", "帮助:按左软键发送短信购买道具，按右软键返回。", "客服:000-00000000",
            "说明:每条短信一元，不含通信费。", "道具数量:7", "道具条数:2;1;1;1;1;1;1;", "道具资费:2;1;1;1;1;1;1;",
            "道具名称:正式版;原地复活;生命补给;武器弹药;手榴弹;军衔;大礼包;", "厂商网址:", "厂商名称:", "道具代码:0;1;2;3;4;5;6;", "版本:1"};
      StringBuffer text = new StringBuffer();
      for(String line : lines) {
         // CR LF follows every line, the last included, so the file ends with a line break. The
         // text is then encoded as UTF-8 for the Chinese values.
         text.append(line).append("\r\n");
      }
      write("XKAbout.txt", text.toString().getBytes("UTF-8"));
   }

   // ---------------------------------------------------------------- screens before play
   static void screens() throws IOException {
      png("logo.png", 120, 60, 0x3060a0, "STUDIO");
      png("biaoti.png", 176, 208, 0x203050, "TITLE");
      png("LoadingBoard.png", 176, 60, 0x304050, null);
      png("176x220.png", 176, 220, 0x102030, null);
      png("170x220.png", 170, 220, 0x102838, null);
      png("240x320.png", 240, 320, 0x102030, null);
      png("ScrollEffectImg.png", 176, 208, 0x000000, null);
      png("MenuInterfaceTop.png", 176, 40, 0x304060, null);
      png("MenuInterfaceBottom.png", 176, 40, 0x304060, null);
      png("SCInterface.png", 176, 208, 0x102030, null);
      png("SC4Chars.png", 224, 60, 0x506070, null);
      png("HEAD_BLACK.png", 224, 93, 0x202020, null);
      png("HEAD_COLOR.png", 224, 93, 0x806040, null);
      png("HEAD_SELECTED.png", 224, 93, 0xc0a060, null);
      png("Scanline.png", 54, 4, 0x80ffff, null);
      // Four identical 39x29 frames named Aim2Frame1.png to Aim2Frame4.png.
      for(int i = 1; i <= 4; i++) {
         png("Aim2Frame" + i + ".png", 39, 29, 0xff4040, null);
      }
      // an arrow pointing right; the menus mirror it for the left side
      BufferedImage arrow = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = arrow.createGraphics();
      g.setColor(new Color(0x15deee));
      // A triangle with its base on the left edge and its tip at (11, 6).
      g.fillPolygon(new int[] {0, 11, 0}, new int[] {0, 6, 11}, 3);
      save(arrow, "Arrow.png");
      // the shop: a row frame (top half selected, bottom half not), the title, four item rows,
      // and bought / not bought
      BufferedImage frame = image(40, 56, 0);
      Graphics2D f = frame.createGraphics();
      f.setColor(new Color(0x15deee));
      f.drawRect(0, 0, 39, 27);
      f.drawRect(1, 1, 37, 25);
      f.setColor(new Color(0x406070));
      f.drawRect(0, 28, 39, 27);
      save(frame, "biankuang.png");
      png("wuqiku.png", 20, 96, 0x806020, "$");
      // Four rows of 16 pixels each. The last name is empty, so the fourth row stays transparent.
      BufferedImage items = image(60, 64, 0);
      String[] names = {"LIFE", "AMMO", "GRENADE", ""};
      for(int i = 0; i < 4; i++) {
         label(items, names[i], 0, i * 16, 60, 16, 0xffffff);
      }
      save(items, "wuqiString.png");
      BufferedImage status = image(30, 32, 0);
      label(status, "OK", 0, 0, 30, 16, 0x40ff40);
      label(status, "BUY", 0, 16, 30, 16, 0xffff40);
      save(status, "buyornot.png");
   }

   // ---------------------------------------------------------------- HUD
   static void hud() throws IOException {
      png("TOPBOARD", 100, 20, 0x304050, null);
      png("TOPBOARD1.png", 50, 20, 0x304050, null);
      png("zanting.png", 29, 20, 0x405060, "II");
      png("shoulei.png", 14, 14, 0x308030, "G");
      png("Head1.png", 28, 28, 0x2060ff, null);
      png("GUNICON1.png", 24, 14, 0xa0a0a0, "P");
      png("GUNICON2.png", 24, 14, 0xa0a0a0, "M");
      png("GUNICON3.png", 24, 14, 0xa0a0a0, "S");
      // Ten 6x9 cells, digit i starting at x = i * 6, so 7 occupies x 42 to 47.
      BufferedImage digits = image(60, 9, 0);
      for(int i = 0; i < 10; i++) {
         label(digits, "" + i, i * 6, 0, 6, 9, 0xffffff);
      }
      save(digits, "shuzi.png");
      BufferedImage shop = image(58, 20, 0);
      // Two 29-pixel halves of the same hue, the right one brighter.
      box(shop, 0, 0, 29, 20, 0xc08020);
      box(shop, 29, 0, 29, 20, 0xffc040);
      save(shop, "shop.png");
   }

   // ---------------------------------------------------------------- tiles
   /** Tile sheets of 8 tiles: 0 sky, 1 ground top, 2 platform, 3 crate, 4 earth; decor 0 bush, 1 cloud. */
   static void tiles() throws IOException {
      // One row per stage in stages order, one column per tile index 0 to 4.
      int[][] palettes = {{0x60a0e0, 0x40a040, 0x808080, 0xa06020, 0x705030}, {0xe0c080, 0xc0a060, 0x909090, 0x806040, 0xa08050},
            {0x303848, 0x606870, 0x8090a0, 0x505050, 0x404850}};
      String[] stages = {"stage1", "stage3", "stage4"};
      for(int s = 0; s < 3; s++) {
         // 128 pixels hold eight 16-pixel tiles. Only indices 0 to 4 are drawn, and the last three
         // stay transparent.
         BufferedImage sheet = image(128, 16, 0);
         for(int i = 0; i < 5; i++) {
            // sky and earth plain, the tiles that can be stood on edged
            if(i == 0 || i == 4) {
               Graphics2D g = sheet.createGraphics();
               g.setColor(new Color(palettes[s][i]));
               g.fillRect(i * 16, 0, 16, 16);
            } else {
               // box gives these tiles a darker one-pixel rim that the plain fills lack.
               box(sheet, i * 16, 0, 16, 16, palettes[s][i]);
            }
         }
         save(sheet, stages[s] + "_1");
         // The same bush (cell 0, x 1 to 14) and cloud (cell 1, x 16 to 27) are drawn for all
         // three stages.
         BufferedImage decor = image(128, 16, 0);
         Graphics2D g = decor.createGraphics();
         g.setColor(new Color(0x206020));
         g.fillOval(1, 6, 14, 10);
         g.setColor(Color.WHITE);
         g.fillOval(16, 4, 12, 8);
         save(decor, stages[s] + "_2");
      }
   }

   // ---------------------------------------------------------------- sprites (/a and sheets)
   static int spriteCount = 66;
   /**
    * Indexed by sprite slot. Each row is {x, y, width, height, offsetX, offsetY} within its sheet,
    * and slots left null get a placeholder frame when /a is written.
    */
   static short[][][] frames = new short[spriteCount][][];

   /**
    * One sheet image: frames {width, height, offsetX, offsetY} side by side, each a box of the
    * colour with a lighter strip on its front (right) side. The given slots use its frames.
    */
   static void sheet(String name, int color, int[][] f, int... slots) throws IOException {
      // The width is the sum of the frame widths and the height the tallest frame. For boss1,
      // frames 48 and 52 wide and 64 tall give a 100x64 image.
      int width = 0;
      int height = 0;
      for(int[] r : f) {
         width += r[0];
         height = Math.max(height, r[1]);
      }
      BufferedImage img = image(width, height, 0);
      short[][] table = new short[f.length][];
      int x = 0;
      for(int i = 0; i < f.length; i++) {
         box(img, x, 0, f[i][0], f[i][1], color);
         Graphics2D g = img.createGraphics();
         g.setColor(new Color(color).brighter().brighter());
         // The strip sits 3 pixels in from the right edge, is 2 wide and one third of the height,
         // at least 1. A 16x32 frame at x 0 gets columns 13 to 14, 10 rows high.
         g.fillRect(x + f[i][0] - 3, 2, 2, Math.max(1, f[i][1] / 3));
         // Frames lie in one row, so the sheet y is always 0 and x is the running sum of earlier
         // widths.
         table[i] = new short[] {(short) x, 0, (short) f[i][0], (short) f[i][1], (short) f[i][2], (short) f[i][3]};
         x += f[i][0];
      }
      // All listed slots receive the same table array. terrorist, for example, fills slots 19 to
      // 22 with one object.
      for(int slot : slots) {
         frames[slot] = table;
      }
      save(img, name);
   }

   /**
    * Anchors the frame at its bottom centre: 16x32 gives offsets -8, -32.
    */
   static int[] stand(int w, int h) {
      return new int[] {w, h, -w / 2, -h};
   }

   /**
    * Anchors the frame at its centre. Division truncates toward zero, so 6x3 gives -3, -1.
    */
   static int[] centred(int w, int h) {
      return new int[] {w, h, -w / 2, -h / 2};
   }

   static void sprites() throws IOException {
      sheet("hero_1_head_1", 0x2060ff, new int[][] {stand(10, 10)}, 1);
      sheet("hero_1_head_2", 0x2060ff, new int[][] {stand(10, 10)}, 2);
      // hero: stand, walk, walk, jump, lie, dead, aim up
      sheet("hero1_body_1", 0x2060ff, new int[][] {stand(16, 32), stand(16, 31), stand(18, 32), {16, 26, -8, -30}, stand(30, 12),
            stand(30, 10), stand(14, 36)}, 5);
      sheet("hero1_body_2", 0x2060ff, new int[][] {stand(16, 32)}, 6);
      sheet("hero1_vn", 0x2060ff, new int[][] {stand(16, 32)}, 7);
      String[] weapons = {"hero_weapon_1", "hero_weapon_2", "hero_weapon2_1", "hero_weapon2_2", "hero_weapon4_1", "hero_weapon4_2"};
      for(int i = 0; i < 6; i++) {
         // Slots 8 to 13 each get one 12x4 frame, anchored at its left edge and 20 pixels above
         // the origin.
         sheet(weapons[i], 0x606060, new int[][] {{12, 4, 0, -20}}, 8 + i);
      }
      // player bullet, enemy bullet, rocket, grenade
      sheet("bullet", 0xffff40, new int[][] {centred(6, 3), centred(5, 5), centred(10, 4), centred(6, 6)}, 14);
      sheet("effect", 0xffffa0, new int[][] {centred(6, 6), centred(10, 10), centred(8, 8), centred(4, 4)}, 15);
      // robot_h: the empty robot, then the robot with the player in it (stand, walk, walk, jump)
      BufferedImage robot = image(120, 40, 0);
      box(robot, 0, 0, 24, 40, 0x607080);
      for(int i = 0; i < 4; i++) {
         box(robot, 24 + i * 24, 0, 24, 40, 0x2080c0);
      }
      save(robot, "robot_h");
      frames[16] = new short[][] {{0, 0, 24, 40, -12, -40}};
      frames[17] = new short[7][];
      for(int i = 0; i < 7; i++) {
         // Frames 0 to 3 map to cells 1 to 4 (x 24 to 96). Frames 4 to 6 reuse cell 1, so i = 5
         // gives x 24.
         frames[17][i] = new short[] {(short) (24 + (i < 4 ? i : 0) * 24), 0, 24, 40, -12, -40};
      }
      // enemy: stand, walk, walk, shoot
      sheet("terrorist", 0xc03030, new int[][] {stand(16, 32), stand(16, 31), stand(18, 32), stand(20, 32)}, 19, 20, 21, 22);
      sheet("enemy_effect", 0xff8080, new int[][] {centred(12, 12), centred(12, 12), centred(12, 12), centred(12, 12)}, 23);
      sheet("baozha", 0xff8000, new int[][] {centred(24, 24), centred(32, 32), centred(36, 36), centred(28, 28)}, 24);
      // environment: frame 0 marks a level's end
      sheet("stage1_enviroment", 0xffffff, new int[][] {stand(16, 48)}, 25, 26, 27, 28, 29, 30, 31);
      sheet("stage3_enviroment", 0xffffff, new int[][] {stand(16, 48)}, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43);
      sheet("stage4_enviroment", 0xffffff, new int[][] {stand(16, 48)}, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54);
      sheet("stage_new_actors", 0x40a060, new int[][] {stand(16, 32)}, 55);
      sheet("boss1", 0x800080, new int[][] {stand(48, 64), stand(52, 64)}, 56, 57, 58);
      sheet("boss3", 0x806000, new int[][] {stand(56, 56), stand(60, 56)}, 59);
      sheet("boss4", 0x404040, new int[][] {stand(64, 72), stand(68, 72)}, 60);
      sheet("boss_bullet", 0xff40ff, new int[][] {centred(8, 8)}, 64);
      sheet("boss3_shazi", 0xc0a040, new int[][] {centred(8, 8)}, 65);
      // tubiao: pickups 0-3 (grenades, weapons 1-3), then the key prompts 0-9, # and *
      String[] icons = {"G", "M", "S", "R", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "#", "*"};
      // Sixteen 14-pixel cells give a 224-pixel strip. The first four are teal, the rest dark, and
      // each is anchored at its bottom centre.
      BufferedImage tubiao = image(16 * 14, 14, 0);
      frames[63] = new short[16][];
      for(int i = 0; i < 16; i++) {
         box(tubiao, i * 14, 0, 14, 14, i < 4 ? 0x20a0a0 : 0x202020);
         label(tubiao, icons[i], i * 14, 0, 14, 14, 0xffffff);
         frames[63][i] = new short[] {(short) (i * 14), 0, 14, 14, -7, -14};
      }
      save(tubiao, "tubiao");

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Header: the sprite count as a short, then for each sprite a zero byte and its index as an
      // 8-byte long.
      out.writeShort(spriteCount);
      for(int i = 0; i < spriteCount; i++) {
         out.writeByte(0);
         out.writeLong(i);
      }
      // Each sprite block starts with its byte length: one count byte plus 12 bytes (six shorts)
      // per frame. A 7-frame table gives 85.
      for(int i = 0; i < spriteCount; i++) {
         // Slots 0, 3, 4, 18, 61 and 62 are never filled above and get one 8x8 bottom-anchored
         // frame.
         short[][] table = frames[i] != null ? frames[i] : new short[][] {{0, 0, 8, 8, -4, -8}};
         out.writeShort(1 + table.length * 12);
         out.writeByte(table.length);
         for(short[] f : table) {
            for(short v : f) {
               out.writeShort(v);
            }
         }
      }
      write("a", bytes.toByteArray());
   }

   // ---------------------------------------------------------------- levels (/c and /l<n>)
   static final int PLAYER = 0, ENEMY = 1, ROBOT = 2, PICKUP = 3, END = 4, BOSS = 5, LIMIT = 6, TRIGGER = 7, EXTRA = 8;

   static void levels() throws IOException {
      List<byte[]> tables = new ArrayList<byte[]>();
      // level % 3 == 2 makes levels 2, 5, 8, 11, 14 and 17 boss levels.
      for(int level = 0; level < 18; level++) {
         boolean boss = level % 3 == 2;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         List<int[]> objects = new ArrayList<int[]>();
         // {kind, parameter, flags, x, y, extra, left, top, right, bottom}
         objects.add(new int[] {PLAYER, 0, 0x10, 40, 176, 0, 24, 144, 56, 176});
         if(boss) {
            objects.add(pickup(0, 180, 176));
            objects.add(enemy(250, 176));
            // The weapon pickup cycles 1, 2, 3 across boss levels: level 2 gives 1, 5 gives 2, 8
            // gives 3, and 11 wraps to 1.
            objects.add(pickup(1 + level / 3 % 3, 330, 176));
            objects.add(enemy(380, 176));
            // once the view's left reaches 440 it stays there for the fight
            objects.add(new int[] {LIMIT, 0, 0x20, 440, 176, 0, 615, 0, 616, 208});
            objects.add(new int[] {BOSS, 0, 0x20, 600, 176, 0, 560, 112, 640, 176});
         } else {
            objects.add(pickup(1, 240, 176));
            objects.add(new int[] {ROBOT, 0, 0x20, 460, 176, 0, 448, 136, 472, 176});
            objects.add(pickup(0, 600, 176));
            objects.add(pickup(2, 760, 144));
            objects.add(pickup(3, 1040, 176));
            // With 16-pixel tiles, row 9 starts at y 144. The enemy at 1150 therefore stands on
            // the platform of columns 70 to 74 (x 1120 to 1199), as the pickup at 760 does on
            // columns 44 to 49.
            int[] enemies = {420, 640, 840, 960, 1150, 1260};
            for(int x : enemies) {
               objects.add(enemy(x, x == 1150 ? 144 : 176));
            }
            // The end marker at x 1400 lies inside the 90-column, 1440-pixel map.
            objects.add(new int[] {END, 0, 0, 1400, 176, 0, 1392, 128, 1408, 176});
         }
         if(level == 0) {
            // the story: reaching x 200 plays cutscene 0, then dialogue lines 0-3
            objects.add(new int[] {TRIGGER, 0, 0, 200, 176, 3, 192, 0, 208, 208});
            // Its flags 0x04 differ from the 0 and 0x20 used elsewhere, and its box spans x 322 to
            // 338, y 144 to 176.
            objects.add(new int[] {EXTRA, 0, 0x04, 330, 176, 0, 322, 144, 338, 176});
         }
         // Each record is a short 16, the kind and parameter bytes, the flags as an int, then x,
         // y, extra and the four box edges as shorts.
         out.writeShort(objects.size());
         for(int[] o : objects) {
            out.writeShort(16);
            out.writeByte(o[0]);
            out.writeByte(o[1]);
            out.writeInt(o[2]);
            for(int i = 3; i < 10; i++) {
               out.writeShort(o[i]);
            }
         }
         // Only level 0 writes this section. The shorts 0 and objects.size() - 1 are object
         // indices: the player and the EXTRA object, which is added last.
         if(level == 0) {
            out.writeByte(1);
            out.writeShort(50);
            out.writeByte(2);
            out.writeShort(0);
            // The player moves to x 240 over 30 frames showing frame 1, then holds there for 20
            // frames.
            path(out, new int[][] {{30, 1, 0, 240, 176}, {20, 0, 0, 240, 176}});
            out.writeShort(objects.size() - 1);
            // The EXTRA object starts at 330 facing left, then moves to 300 over 40 frames.
            path(out, new int[][] {{1, 0, 1, 330, 176}, {40, 0, 1, 300, 176}});
         } else {
            out.writeByte(0);
         }
         tables.add(bytes.toByteArray());
         List<byte[]> map = new ArrayList<byte[]>();
         // Each l<n> pack holds one map: 40 columns for boss levels, 90 otherwise.
         map.add(map(boss ? 40 : 90, boss));
         write("l" + level, pack(map));
      }
      // c holds the 18 object tables in level order, so entry n belongs to level n.
      write("c", pack(tables));
   }

   static int[] enemy(int x, int y) {
      // A 16x32 box standing on (x, y).
      return new int[] {ENEMY, 0, 0, x, y, 0, x - 8, y - 32, x + 8, y};
   }

   static int[] pickup(int what, int x, int y) {
      // A 14x14 box standing on (x, y).
      return new int[] {PICKUP, what, 0, x, y, 0, x - 7, y - 14, x + 7, y};
   }

   /** Path points: frames to get there, frame shown, 1 facing left, x, y, one unused byte. */
   static void path(DataOutputStream out, int[][] points) throws IOException {
      out.writeByte(points.length);
      for(int[] p : points) {
         // These three values are written as bytes, so each must stay below 256. x and y get full
         // shorts.
         out.writeByte(p[0]);
         out.writeByte(p[1]);
         out.writeByte(p[2]);
         out.writeShort(p[3]);
         out.writeShort(p[4]);
         out.writeByte(0);
      }
   }

   /**
    * Three layers, 13 rows: 0 the tile types (1 solid, 2 platform), 1 the terrain drawn, 2 the
    * decoration (127 empty; bit 7 mirrors a tile). Ground in rows 11-12, platforms in row 9,
    * two-tile crates to jump over.
    */
   static byte[] map(int width, boolean boss) throws IOException {
      int height = 13;
      byte[][] layers = new byte[3][width * height];
      for(int col = 0; col < width; col++) {
         for(int row = 0; row < height; row++) {
            // Layers are stored row by row, so cell (col, row) sits at row * width + col.
            int i = row * width + col;
            int type = row >= 11 ? 1 : 0;
            int tile = row == 11 ? 1 : row == 12 ? 4 : 0;
            // Boss maps are flat ground. Other maps get platforms on row 9 over columns 20 to 24,
            // 44 to 49 and 70 to 74.
            boolean platform = !boss && row == 9 && (col >= 20 && col <= 24 || col >= 44 && col <= 49 || col >= 70 && col <= 74);
            boolean crate = !boss && (row == 9 || row == 10) && (col == 34 || col == 35 || col == 60);
            if(platform) {
               type = 2;
               tile = 2;
            } else if(crate) {
               type = 1;
               tile = 3;
            }
            layers[0][i] = (byte) type;
            layers[1][i] = (byte) tile;
            int decor = 127;
            // Bushes sit on row 10 at columns 5, 18, 31 and every 13 after.
            if(row == 10 && col % 13 == 5 && !crate) {
               decor = 0;
            } else if(row == 2 && col % 17 == 3) {
               // Clouds sit on row 2 at columns 3, 20, 37 and so on. Columns 3, 37 and 71 stay
               // plain, while 20, 54 and 88 get bit 7 set (0x81) to be mirrored.
               decor = col % 34 == 3 ? 1 : 0x80 | 1;
            }
            layers[2][i] = (byte) decor;
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // A layer count byte, then for each layer width, height and a zero short before its width *
      // height bytes.
      out.writeByte(3);
      for(byte[] layer : layers) {
         out.writeShort(width);
         out.writeShort(height);
         out.writeShort(0);
         out.write(layer);
      }
      return bytes.toByteArray();
   }

   /** The packed container of openResource: entry count, end offsets, then the entries. */
   static byte[] pack(List<byte[]> entries) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeShort(entries.size());
      int end = 0;
      for(byte[] e : entries) {
         end += e.length;
         // Offsets are cumulative ends measured from the first entry, not from the file start.
         // Entries of 10 and 6 bytes give 10 and 16 after a 2 + 4n byte header.
         out.writeInt(end);
      }
      for(byte[] e : entries) {
         out.write(e);
      }
      return bytes.toByteArray();
   }

   // ---------------------------------------------------------------- image helpers
   static BufferedImage image(int w, int h, int rgb) {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      // An rgb of 0 leaves the image fully transparent, so a requested 0x000000 fill draws
      // nothing.
      if(rgb != 0) {
         box(img, 0, 0, w, h, rgb);
      }
      return img;
   }

   /** A filled box of the colour with a darker one-pixel edge. */
   static void box(BufferedImage img, int x, int y, int w, int h, int rgb) {
      Graphics2D g = img.createGraphics();
      // The darker fill covers the whole box and the inner fill leaves a one-pixel rim. Math.max
      // keeps the inner size non-negative for boxes under 2 pixels.
      g.setColor(new Color(rgb).darker());
      g.fillRect(x, y, w, h);
      g.setColor(new Color(rgb));
      g.fillRect(x + 1, y + 1, Math.max(0, w - 2), Math.max(0, h - 2));
   }

   static void label(BufferedImage img, String text, int x, int y, int w, int h, int rgb) {
      Graphics2D g = img.createGraphics();
      // The font size is the cell height minus 2, at least 8, so a 14-pixel cell gets 12.
      g.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.max(8, h - 2)));
      g.setColor(new Color(rgb));
      int width = g.getFontMetrics().stringWidth(text);
      // Text is centred horizontally. The baseline sits h / 8 above the cell's bottom, at least 1.
      g.drawString(text, x + (w - width) / 2, y + h - Math.max(1, h / 8));
   }

   static void png(String name, int w, int h, int rgb, String text) throws IOException {
      BufferedImage img = image(w, h, rgb);
      if(text != null) {
         // The label is capped at 20 pixels, so on tall images the text sits in the top band.
         label(img, text, 0, 0, w, Math.min(h, 20), 0xffffff);
      }
      save(img, name);
   }

   static void save(BufferedImage img, String name) throws IOException {
      ImageIO.write(img, "png", new File(dir, name));
   }

   static void write(String name, byte[] data) throws IOException {
      // An existing file of the same name is replaced.
      FileOutputStream out = new FileOutputStream(new File(dir, name));
      out.write(data);
      out.close();
   }
}
