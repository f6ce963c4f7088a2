/*
 * Manages up to ten floating score numbers and a set of whole-screen drawing effects.
 * addDigitPopup puts a value and world position into the first free slot and seeds one counter per
 * digit so that the digits appear one after another. drawDigitPopups is called once per frame: it
 * draws each live slot relative to the camera, advances the counters and frees a slot once its
 * ones digit has aged past 25. applyScreenEffects reads effectFlags to reset the clip, grey the
 * pen or run a ScrollEffect overlay whose alpha rises and then falls.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.sms.ScrollEffect;

/**
 * Digit popups (shuzi.png), screen effects, scroll rendering
 */
public final class DigitPopups {

    /** Screen effect flags */
    private static int effectFlags;
    /**
     * Bits of effectFlags. Bit 2 is cleared right after its single use, bit 32 is cleared once its
     * fade ends, and applyScreenEffects leaves bit 4 set.
     */
    private static final int EFFECT_CLEAR = 2;
    private static final int EFFECT_SCROLL_OFF = 4;
    private static final int EFFECT_SCROLL_ON = 32;

    private static Random random;

    private static int[] popupX;
    private static int[] popupY;
    private static int[] popupValues;

    private static int popupCount;
    private static int activeCount;
    private static int totalCount;
    
    private static boolean scrolling;

    private static int[] neighborOffsets;
    private static int[] popupStartX;
    private static int[] popupStartY;
    private static int[] popupAge;
    private static int popupCursor;
    private static Image sheet;
    private static boolean visible;
    private static int frameIndex;
    private static int[] levelScoreTable;
    private static int scrollPhase;
    private static int scrollCounter;
    private static int scrollAlpha;
    private static Image scrollImage;

    /**digit popup state */
    private static int[][] digitState;
    /** Digit popup positions */
    private static  int[] digitPositions;
    /**
     * Vertical offset for each frame of a digit's age. The digit lifts by up to 3 pixels and
     * settles back; any later age uses the last entry, 0.
     */
    private static  final int[] digitBounce = new int[] { 0, -2, -3, -3, -2, 0 };
    private static Image digitSheet;

	static {
        effectFlags = 0;
		random=new Random();
		popupX=new int[100];
        popupY=new int[100];
        popupValues=new int[50];
        popupCount=0;
        activeCount=0;
        totalCount=0;
        scrolling = false;
        neighborOffsets=new int[] { 0, -2, 1, -1, 2, 0, 1, 1, 0, 2, -1, 1, -2, 0, -1, -1 };
        popupStartX=new int[100] ;
        popupStartY=new int[50] ;
        popupAge=new int[100] ;
        popupCursor=0;
        sheet=null;
        visible=false;
        frameIndex=0;
        levelScoreTable=new int[] { 0, 0, 6, 10, 15, 0, 8, 15, 30, 0, 14, 25, 50, 0, 6, 10, 60, 0, 11, 20, 75, 0, 14, 25 };
        scrollPhase=0;
        scrollCounter=0;
        scrollAlpha=0;
        scrollImage=null;

        // Row 0 holds each slot's value, with -1 meaning the slot is free. Rows 1 to 4 hold one
        // age counter per digit, ones digit in row 1, so a popup value can have at most four
        // digits.
        digitState = new int[][] { new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
        // World x and y of slot i, stored at indices 2i and 2i+1.
        digitPositions = new int[20];
        digitSheet = null;
	}

    /**
     * 屏幕效果应用函数
     *
     * 标志位:
     *   0x0002 - flags & 2: 恢复全屏裁剪区域
     *   0x0004 - flags & 4: 设置灰色 RGB(192,192,192) 并限制裁剪区域
     *   0x0020 - flags & 32: ScrollEffect 叠加效果, alpha 先升后降
     */
    public static int applyScreenEffects(Graphics g) {
        // flags & 2: 恢复全屏裁剪区域
        if ((effectFlags & EFFECT_CLEAR) != 0) {
            // Back to the full 240x320 clip. The bit is cleared so the reset happens only once per
            // request.
            g.setClip(0, 0, 240, 320);
            effectFlags &= ~EFFECT_CLEAR;
            scrolling = false;
        }
        // flags & 4: 设置灰色
        if ((effectFlags & EFFECT_SCROLL_OFF) != 0) {
            g.setColor(192, 192, 192);

            g.setClip(0, 0, 176, 208);
        }
        // flags & 32: ScrollEffect 叠加效果
        if ((effectFlags & EFFECT_SCROLL_ON) != 0) {
            // The overlay is drawn with the previous alpha before scrollPhase advances, so the
            // first frame uses whatever scrollAlpha already holds.
            g.setClip(0, 0, 176, 208);
            ScrollEffect.draw(g, 0, 0, 176, 208, scrollAlpha);
            scrollPhase++;
            // Phases 1 to 16 raise alpha by 15 each (phase 16 gives 240), and phases 17 to 19 hold
            // it. Phases 20 to 36 lower it from (37-20)*15 = 255 down to 15, and phase 37 ends the
            // effect. The value is shifted into the top 8 bits before it is passed to
            // ScrollEffect.
            if (scrollPhase < 17) {
                scrollAlpha = scrollPhase * 15;
                scrollAlpha = scrollAlpha << 24;
            } else if (scrollPhase >= 20) {
                if (scrollPhase < 37) {
                    scrollAlpha = (37 - scrollPhase) * 15;
                    scrollAlpha = scrollAlpha << 24;
                } else {
                    effectFlags &= ~EFFECT_SCROLL_ON;
                }
            }
        }
        return 0;
    }

    /**
     * 开始滚屏效果, 按需加载滚屏图片
     *
     * @param type 0=置标志 8, 非0=置标志 0x10
     */
    public static void startScroll(int type) {
        // A failed load is swallowed and leaves scrollImage null, so the next call tries again.
        if (scrollImage == null) {
            try {
                scrollImage = Image.createImage("/ScrollEffectImg.png");
            } catch (Exception e) {
            }
        }
        if (type == 0) {
            effectFlags |= 8;
        } else {
            effectFlags |= 16;
        }
    }

    /**
     * 添加数字飞入动画到空闲槽位
     *
     * @param value 分数值
     * @param x 动画起始X
     * @param y 动画起始Y
     */
    public static void addDigitPopup(int value, int x, int y) {
        // Only the first free slot is taken; when all ten are busy, the popup is dropped without
        // notice.
        for (int i = 0; i < 10; i++) {
            if (digitState[0][i] == -1) {
                digitState[0][i] = value;
                int digits = 0;
                int v = value;
                // 0 still has one digit, which ages the slot until it expires
                do {
                    digits++;
                    v /= 10;
                } while (v > 0);
                // Example: 305 has 3 digits, so rows 1, 2 and 3 get -2, -1 and 0. The hundreds
                // digit shows at once, the tens one draw later and the ones two draws later.
                for (int d = 0; d < digits; d++) {
                    digitState[d + 1][i] = -(digits - (d + 1));
                }
                digitPositions[i << 1] = x;
                digitPositions[(i << 1) + 1] = y;
                return;
            }
        }
    }

    /**
     * 绘制数字飞入+弹跳动画
     *
     * @param g Graphics context
     */
    public static void drawDigitPopups(Graphics g) {
        g.setClip(0, 0, 176, 208);
        try {
            // The sheet is loaded on first draw; if the load fails, drawNumber receives null.
            if (digitSheet == null)
                digitSheet = Image.createImage("/shuzi.png");
        } catch (Exception e) {
        }
        for (int i = 0; i < 10; i++) {
            if (digitState[0][i] != -1) {
                // The ones digit's counter passing 25 means the whole number has run its course.
                // Setting all five rows to -1 frees the slot.
                if (digitState[1][i] > 25) {
                    for (int r = 0; r < 5; r++)
                        digitState[r][i] = -1;
                } else {
                    int v = digitState[0][i];
                    int dx = digitPositions[i << 1] - GameScreen.cameraX;
                    int dy = digitPositions[(i << 1) + 1] - GameScreen.cameraY;
                    int r = 1;
                    // Digits are drawn right to left from the stored x, 8 pixels apart, ones
                    // first. A digit whose counter is still negative is not drawn, but it still
                    // shifts dx and counts up, which gives the staggered entry.
                    do {
                        int digit = v % 10;
                        v /= 10;
                        if (digitState[r][i] >= 0) {
                            // Counters past the table end use its last offset, 0, so settled
                            // digits stay still until the slot is freed.
                            int offY = digitBounce[digitState[r][i] >= digitBounce.length ? digitBounce.length - 1
                                    : digitState[r][i]];
                            GameScreen.drawNumber(digit, g, dx, dy + offY, digitSheet);
                        }
                        dx -= 8;
                        digitState[r][i]++;
                        r++;
                    } while (v > 0);
                }
            }
        }
    }

    
}
