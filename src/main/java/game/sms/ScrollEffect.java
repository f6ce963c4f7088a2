package game.sms;

import javax.microedition.lcdui.Graphics;

/**
 * Translucent fills. MIDP 2 has no alpha fillRect, so the rectangle is drawn as an ARGB pixel
 * block with drawRGB and processAlpha set.
 */
public final class ScrollEffect {
   private static int[] pixels = new int[0];
   private static int pixelColor;

   /**
    * Fills (x, y, width, height) with argb, whose top byte is the opacity: 0x80000000 darkens the
    * area to half, 0 leaves it unchanged. The pixel block is kept for the next call of the same
    * size and colour.
    */
   public static void draw(Graphics g, int x, int y, int width, int height, int argb) {
      if(pixels.length != width * height || pixelColor != argb) {
         if(pixels.length != width * height) {
            pixels = new int[width * height];
         }
         for(int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
         }
         pixelColor = argb;
      }

      g.drawRGB(pixels, 0, width, x, y, width, height, true);
   }
}
