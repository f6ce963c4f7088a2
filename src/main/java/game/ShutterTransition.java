/*
 * Plays an intro sequence one step per drawTransition call, timed by frameTick. It shows shutter
 * lines opening over four quarter images, two black frames, four images sliding in along the edges
 * and a title built up frame by frame, then calls setState(3). flashTick, slideTick and dropTick
 * count frames inside their own stages. Each call also draws a fixed hint line, and a press of key
 * mask 16 jumps to state 3 from any stage. releaseImages only clears the references held in
 * images.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShutterTransition {

    /** 过场动画用图片 (22 张) */
    private static Image[] images = new Image[22];
    
    /** 过场总帧计数器 */
    private static int frameTick = 0;
    /** 快门阶段帧计数器 */
    private static int flashTick = 0;
    
    /**
     * 用于计算快门线条的位置和长度 (先递增后递减)
     */
    private static final int[] barOffsetX = new int[]{0, 24, 48, 72, 96, 120, 96, 72, 48, 24};
    /**
     * Indexed by (flashTick+1)/2, which runs from 1 to 8 while lines are drawn. Entries grow up to
     * index 5 and then shrink, so the bars first lengthen and then shorten.
     */
    private static final int[] barOffsetY = new int[]{0, 32, 64, 96, 128, 160, 128, 96, 64, 32};
    
    /** 图片滑入阶段的帧计数 (从 24 开始) */
    private static int slideTick = 24;
    
    /** 标题阶段的帧计数 (从 114 开始) */
    private static int dropTick = 114;
    
    /**
     * images[20] 的绘制坐标 (x, y) pairs
     */
    private static final int[] particlePoints = new int[]{127, 22, 108, 26, 101, 37, 79, 44, 67, 50, 34, 50, 17, 50, 5, 44, -12, 37, -36, 26, 47, 75, 99, 75};

    /**
     * Releases all images from the shutter transition cache
     */
    public static void releaseImages() {
        for (int i = 1; i <= 22; ++i) {
            images[i - 1] = null;
        }
    }

    /**
     * 绘制快门动画过场效果
     *
     * @param g Graphics to draw on
     */
    public static void drawTransition(Graphics g) {
        ++frameTick;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        
        if (frameTick <= 22) {
            // Phase 1: 快门线条动画
            ++flashTick;
            // Lines are drawn on odd ticks, on tick 9 and from tick 16 on; the other even ticks
            // show plain black, which makes the shutter flicker.
            if (flashTick % 2 != 0 || flashTick >= 16 || flashTick == 9) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(102, 68, 68);
                int index = (flashTick + 1) / 2;
                if (flashTick <= 16) {
                    // Each step moves one bar in from every edge, 24 pixels across or 32 down. The
                    // bar lengths come from the offset tables.
                    g.drawLine(index * 24, 0, index * 24, 208 - ShutterTransition.barOffsetY[index]);
                    g.drawLine(ShutterTransition.barOffsetX[index], index * 32, 176, index * 32);
                    g.drawLine(0, 208 - index * 32, 176 - ShutterTransition.barOffsetX[index], 208 - index * 32);
                    g.drawLine(176 - index * 24, ShutterTransition.barOffsetY[index], 176 - index * 24, 208);
                }
                if (flashTick >= 10) {
                    // From tick 10 on, a clip centred on (120,160) grows by 24x32 every two ticks
                    // and reveals the four quarters. For example, tick 12 gives w=48 and h=64, so
                    // the clip is 72,96 with size 96x128.
                    int w = 24 * ((flashTick - 10) / 2 + 1);
                    int h = 32 * ((flashTick - 10) / 2 + 1);
                    g.setClip(120 - w, 160 - h, w << 1, h << 1);
                    for (int i = 0; i < 4; ++i) {
                        g.drawImage(images[i], 120 * (i % 2), 160 * (i / 2), 0);
                    }
                }
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
            }
        } else if (frameTick <= 24) {
            // Phase 2: 两帧全黑帧
            g.fillRect(0, 0, 240, 320);
        } else if (frameTick <= 112) {
            // Phase 3: 图片滑入动画
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            ++slideTick;
            // Phase 3 runs slideTick 25 to 112 in 22-frame cycles. Each image slides for 20
            // frames, and the last two frames of a cycle (45-46, 67-68, 89-90, 111-112) are black.
            if ((slideTick - 25) % 22 >= 20) {
                // 每段之间的黑帧
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            } else if (slideTick <= 44) {
                // Anchor 40 is BOTTOM|RIGHT and 6 is VCENTER|LEFT. A static quarter sits in its
                // corner while another image slides down the left edge.
                g.drawImage(images[3], 240, 320, 40);
                int height = images[4].getHeight();
                // y moves linearly past the screen. With height 40 at slideTick 35 it is -20 +
                // 400*10/20 = 180.
                int y = -height / 2 + (320 + (height << 1)) * (slideTick - 25) / 20;
                g.drawImage(images[4], 0, y, 6);
            } else if (slideTick <= 66) {
                g.drawImage(images[2], 0, 320, 36);
                // Same scheme across the top edge (anchor 17, TOP|HCENTER), using the width
                // instead of the height.
                int x = -images[5].getWidth() / 2 + (240 + (images[5].getWidth() << 1)) * (slideTick - 47) / 20;
                g.drawImage(images[5], x, 0, 17);
            } else if (slideTick <= 88) {
                g.drawImage(images[0], 0, 0, 0);
                int height = images[6].getHeight();
                int y = -height / 2 + (320 + (height << 1)) * (slideTick - 69) / 20;
                g.drawImage(images[6], 240, y, 10);
            } else if (slideTick <= 110) {
                g.drawImage(images[1], 240, 0, 24);
                int x = -images[7].getWidth() / 2 + (240 + (images[7].getWidth() << 1)) * (slideTick - 91) / 20;
                g.drawImage(images[7], x, 320, 33);
            }
        } else if (frameTick <= 113) {
            // Phase 4: 画面下移
            g.drawImage(images[10], 0, 100, 36);
        } else if (frameTick <= 114) {
            // Phase 5: 画面再下移
            g.drawImage(images[10], 0, 200, 36);
        } else if (frameTick <= 135) {
            // Phase 6: 标题逐帧显示
            ++dropTick;
            // dropTick 116 to 119 adds one overlay per frame over images[10]. From 120 on,
            // images[14] is the base, with overlays 16 to 19, and then images[20] steps along
            // particlePoints.
            if (dropTick <= 119) {
                g.drawImage(images[10], 0, 0, 0);
                if (dropTick == 116) {
                    g.drawImage(images[11], 0, 21, 0);
                }
                if (dropTick == 117) {
                    g.drawImage(images[12], 0, 18, 0);
                }
                if (dropTick == 118) {
                    g.drawImage(images[13], 0, 8, 0);
                }
                if (dropTick == 119) {
                    g.drawImage(images[15], 0, 0, 0);
                }
            } else {
                g.drawImage(images[14], 0, 0, 0);
                if (dropTick == 120) {
                    g.drawImage(images[16], 0, 1, 0);
                }
                if (dropTick == 121) {
                    g.drawImage(images[17], 0, 1, 0);
                }
                if (dropTick == 122) {
                    g.drawImage(images[18], 240, 1, 24);
                }
                if (dropTick == 123) {
                    g.drawImage(images[19], 240, 1, 24);
                }
                if (dropTick >= 124) {
                    g.drawImage(images[20], ShutterTransition.particlePoints[2 * (dropTick - 124)], ShutterTransition.particlePoints[2 * (dropTick - 124) + 1], 0);
                }
            }
        } else {
            // Phase 7: 动画结束 -> 进入状态 3
            GameScreen.setState(3);
        }

        // The clip is reset because phase 1 can leave it narrowed. Anchor 33 (BOTTOM|HCENTER)
        // centres the string at x 88 near the bottom.
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        g.drawString("- \u63090\u952e\u8df3\u8fc7 -", 88, 198, 33);

        // Checked on every frame, so key mask 16 ends the sequence at any stage.
        if (GameScreen.isKeyPressed(16)) {
            GameScreen.setState(3);
        }
    }
}
