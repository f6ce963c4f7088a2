/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), a device library that no
 * package registry serves. It draws for real through MIDP 2 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(final Graphics graphics) {
      return new DirectGraphics() {
         public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toTransform(manipulation), x, y, anchor);
         }
      };
   }

   /**
    * The MIDP 2 transform that shows the same picture as a Nokia manipulation. Nokia turns
    * counter-clockwise and MIDP clockwise, so 90 is TRANS_ROT270 and 270 is TRANS_ROT90; a
    * vertical flip is a mirror turned 180 degrees.
    */
   static int toTransform(int manipulation) {
      switch(manipulation) {
      case 0x2000:
         return 2;
      case 0x4000:
         return 1;
      case 180:
         return 3;
      case 90:
         return 6;
      case 270:
         return 5;
      case 0x4000 + 90:
         return 4;
      case 0x4000 + 270:
         return 7;
      default:
         return 0;
      }
   }
}
