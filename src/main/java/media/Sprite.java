package media;

import game.GameScreen;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite of the archive /a: a table of frames cut from one sheet image. A frame is a source
 * rectangle of the sheet plus the offset of its top-left corner from the point an actor stands on
 * (the middle of its feet), so frames of any size line up on that point. The sheet image itself
 * comes from GameScreen.spriteImages, loaded per level.
 */
public final class Sprite {
   /** The 64-bit value /a stores ahead of each sprite, by sprite index. */
   public static long[] resourceIds;
   /** frameCount of each sprite of /a, by sprite index. */
   public static int[] frameCounts;
   public Image image;
   /** image mirrored left to right, made from image the first time a frame faces left */
   public Image flippedImage;
   public int frameCount;
   /** Six shorts per frame: source x, y, width, height, then the offset x, y of the top-left. */
   private short[] frames;

   /**
    * Record layout: an unsigned byte frame count, then six big-endian shorts per frame. Exactly
    * the record is read, so the next sprite's data follows in the stream.
    */
   public void load(DataInputStream stream) {
      frameCount = GameScreen.readUnsignedByte(stream);
      frames = new short[frameCount * 6];
      for(int i = 0; i < frames.length; i++) {
         frames[i] = GameScreen.readShort(stream);
      }
   }

   /**
    * Draws frame (wrapped into the table) standing on screen point (x, y). A mirrored frame is
    * cut from flippedImage, where it lies at sheet width - x - width, and its offset is mirrored
    * too. Nothing is drawn while the sheet image is not loaded.
    */
   public void draw(Graphics g, int frame, int x, int y, boolean mirrored) {
      if(image == null || frameCount == 0) {
         return;
      }

      int f = frame % frameCount * 6;
      int width = frames[f + 2];
      int height = frames[f + 3];
      if(mirrored) {
         if(flippedImage == null) {
            flippedImage = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), 2);
         }
         g.drawRegion(flippedImage, image.getWidth() - frames[f] - width, frames[f + 1], width, height, 0, x - frames[f + 4] - width, y + frames[f + 5], 20);
      } else {
         g.drawRegion(image, frames[f], frames[f + 1], width, height, 0, x + frames[f + 4], y + frames[f + 5], 20);
      }
   }

   /**
    * The box {left, top, right, bottom} that frame covers when it stands on (x, y).
    */
   public void getBox(int frame, int x, int y, boolean mirrored, short[] box) {
      int f = frame % frameCount * 6;
      int left = mirrored ? x - frames[f + 4] - frames[f + 2] : x + frames[f + 4];
      box[0] = (short) left;
      box[1] = (short) (y + frames[f + 5]);
      box[2] = (short) (left + frames[f + 2]);
      box[3] = (short) (box[1] + frames[f + 3]);
   }
}
