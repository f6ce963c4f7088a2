/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), a device library that no
 * package registry serves. Only the call this game makes is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
   /**
    * Draws the whole image flipped and/or turned. manipulation is a sum of 0x2000 (flip left to
    * right), 0x4000 (flip top to bottom) and 90, 180 or 270 (degrees counter-clockwise).
    */
   void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
