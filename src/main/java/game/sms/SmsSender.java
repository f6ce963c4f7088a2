/*
 * Runs a message-count purchase flow for numbered in-game items. loadConfig reads colon-separated
 * fields from a resource into the port, address, texts, item costs and item names. loadState and
 * saveState keep per-item purchase and pending counts in record 1 of a record store. startPurchase
 * enters state 0, and after that updateSms and drawSmsScreen step and draw states 0 to 3. A thread
 * running run moves to state 2 and counts one more pending message. Once an item's pending count
 * reaches its cost, its purchase count is raised and saved, and its reward is applied on a key
 * press.
 */
package game.sms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import game.GameScreen;
import game2.Actor;

public final class SmsSender implements Runnable {

    /**
     * Set from config fields 0 and 1, and handed to onSent by run.
     */
    private static String smsPort;
    private static String smsAddress;

    public static String helpText;
    public static String footer;
    /** Address of the vendor zone; when it is not empty the main menu gets a sixth item that opens it. */
    public static String vendorUrl;
    /** Menu text of the vendor zone item. */
    public static String vendorLabel;

    /**
     * Taken from config field 5. It also fixes the length of every array that splitFields returns,
     * so it must be set before any splitFields call.
     */
    private static int itemCount;
    private static String[] itemCosts;
    private static String[] itemNames;
    /**
     * Stays -1 until startPurchase. It selects both what drawSmsScreen draws and what updateSms
     * checks.
     */
    private static byte state = -1;
    private static byte currentItem = -1;
    /**
     * Completed purchases per item, indices 0 to 6, matched to purchaseLimits. For example, item 0
     * is refused after one purchase and item 1 after 30000.
     */
    public static short[] purchaseCounts = {0, 0, 0, 0, 0, 0, 0};
    private static short[] purchaseLimits = {1, 30000, 1, 1, 1, 1, 1};
    /**
     * Messages counted toward the current purchase of each item. The count is reset to 0 when that
     * purchase completes.
     */
    private static short[] pendingCounts = {0, 0, 0, 0, 0, 0, 0};
    private static RecordStore store;
    /**
     * saveState replaces this with the 28 serialized bytes: 14 shorts of 2 bytes each.
     */
    private static byte[] recordData = new byte[101];
    /**
     * y of the first scrolling text line in state 0, set to 188 by loadImages.
     */
    private static int textY = 0;
    private static SmsSender instance;
    private static MessageConnection connection;
    private static TextMessage message;
    private static boolean sentFlag;

    static {
        // The single Runnable passed to every thread that updateSms starts.
        instance =  new SmsSender();
    }

    public static void loadConfig(String filename) {
        try {
            String[] fields = new String[13];
            StringBuffer sb = new StringBuffer();
            // The absolute name is resolved from the jar root. A missing resource, a non-numeric
            // field 5 or 12, or more than 13 fields throws an unchecked exception out of this
            // method, because only IOException is caught.
            InputStream is = "".getClass().getResourceAsStream(filename);
            DataInputStream dis = new DataInputStream(is);
            int length;
            dis.mark(dis.available() + 1);
            int i = 0;
            byte[] buf = new byte[length = dis.available()];
            for (int j = 0; j < length; ++j) {
                buf[j] = dis.readByte();
            }
            final String text = new String(buf, 0, length, "utf-8");
            // 每个 ':' 之后到 '\r' 之前的文本为一个字段
            for (int k = 1; text.length() > k; ++k) {
                if (text.charAt(k) == ':') {
                    ++k;
                    if (k >= text.length()) {
                        break;
                    }
                    char ch;
                    while ((ch = text.charAt(k)) != '\r') {
                        sb.append(ch);
                        ++k;
                        if (k >= text.length()) {
                            break;
                        }
                    }
                    fields[i] = sb.toString();
                    ++i;
                    sb = new StringBuffer();
                }
            }
            dis.close();
            // Fields are taken by position: 0 port, 1 address, 2 help text, 4 footer, 5 item
            // count, 6 costs, 8 names, 9 and 10 vendor. Field 5 is parsed before any split because
            // splitFields sizes its result from itemCount.
            smsPort = fields[0];
            smsAddress = fields[1];
            helpText = fields[2];
            footer = fields[4];
            itemCount = Integer.parseInt(fields[5]);
            itemCosts = splitFields(fields[6]);
            splitFields(fields[7]);
            itemNames = splitFields(fields[8]);
            vendorUrl = fields[9];
            vendorLabel = fields[10];
            splitFields(fields[11]);
            Integer.parseInt(fields[12]);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits on ';' into itemCount entries, and every entry must end with ';'. With itemCount 2,
     * "2;5;" gives {"2","5"}, while "2;5" gives {"2", null}. More parts than itemCount overflow
     * the array.
     */
    private static String[] splitFields(final String s) {
        StringBuffer sb = new StringBuffer();
        String[] parts = new String[itemCount];
        int i=0;
        for (int j = 0; j < s.length(); ++j) {
            final char c = s.charAt(j);
            if (c == ';') {
                parts[i]=sb.toString();
                i++;
                sb = new StringBuffer();
            } else {
                sb.append(c);
            }

        }
        return parts;
    }

    public static void loadState() {
        try {
            // In a new, empty store getRecord(1) throws, so the counts keep their initial values
            // and the exception is only printed. Reads 7 purchase counts and then 7 pending
            // counts, the order saveState writes them in.
            SmsSender.store = RecordStore.openRecordStore("SMSSav_FL", true);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    SmsSender.store.getRecord(1));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < 7; ++i) {
                SmsSender.purchaseCounts[i] = dataInputStream.readShort();
            }
            for (int j = 0; j < 7; ++j) {
                SmsSender.pendingCounts[j] = dataInputStream.readShort();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            SmsSender.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveState() {
        try {
            SmsSender.store = RecordStore.openRecordStore("SMSSav_FL", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < 7; ++i) {
                dataOutputStream.writeShort(SmsSender.purchaseCounts[i]);
            }
            for (int j = 0; j < 7; ++j) {
                dataOutputStream.writeShort(SmsSender.pendingCounts[j]);
            }
            SmsSender.recordData = byteArrayOutputStream.toByteArray();
            // The first save adds the record, which gets id 1 in a fresh store. Later saves
            // overwrite record 1, the id that loadState reads.
            if (SmsSender.store.getNumRecords() == 0) {
                SmsSender.store.addRecord(SmsSender.recordData, 0, SmsSender.recordData.length);
            } else {
                SmsSender.store.setRecord(1, SmsSender.recordData, 0, SmsSender.recordData.length);
            }
            SmsSender.store.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean startPurchase(final byte item) {
        // Returns false without touching state when the item has reached its limit.
        if (SmsSender.purchaseCounts[item] >= SmsSender.purchaseLimits[item]) {
            return false;
        }
        SmsSender.currentItem = item;
        SmsSender.state = 0;
        SmsSender.sentFlag = false;
        // Shop images are made ready, and the item's text, with its pending count and cost, is
        // split into GameScreen lines for state 0 to scroll. item must be below itemCount to index
        // itemNames and itemCosts.
        loadImages();
        GameScreen.splitLines(new StringBuffer().append(SmsSender.itemNames[SmsSender.currentItem]).append("\u5df2\u53d1\u9001")
                .append(SmsSender.pendingCounts[SmsSender.currentItem]).append("\u6761\uff0c\u5171\u9700\u53d1\u9001").append(SmsSender.itemCosts[SmsSender.currentItem])
                .append("\u6761|").toString());
        return true;
    }

    public static void loadImages() {
        // Each image loads only while its field is null. All loads share one catch, so the first
        // failure skips the rest and leaves textY unchanged.
        try {
            if (GameScreen.arrowImage == null) {
                GameScreen.arrowImage = Image.createImage("/Arrow.png");
            }
            if (GameScreen.shopFrame == null) {
                GameScreen.shopFrame = Image.createImage("/biankuang.png");
            }
            if (GameScreen.shopTitle == null) {
                GameScreen.shopTitle = Image.createImage("/wuqiku.png");
            }
            if (GameScreen.shopItems == null) {
                GameScreen.shopItems = Image.createImage("/wuqiString.png");
            }
            if (GameScreen.shopStatus == null) {
                GameScreen.shopStatus = Image.createImage("/buyornot.png");
            }
            if (GameScreen.backgroundImage  == null) {
                GameScreen.backgroundImage = Image.createImage("/176x220.png");
            }
            SmsSender.textY = 188;
        } catch (Exception ex) {
        }
    }

    /**
     * Runs whenever the main menu opens: the shop (state 109) draws the images that loadImages
     * loads, so they are made ready before the shop is first shown.
     */
    public static void refresh() {
        loadImages();
    }

    public static void drawSmsScreen(final Graphics graphics) {
        switch (SmsSender.state) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(GameScreen.backgroundImage, 0, 0, 0);
                graphics.setColor(21, 222, 238);
                graphics.setClip(0, 28, 176, 156);
                // Lines start at textY and are spaced by font height plus 5, clipped to the band
                // from y 28 to 184.
                for (int i = 0; i < GameScreen.lineCount; ++i) {
                    graphics.drawString(GameScreen.lines[i], 88, SmsSender.textY + i * (GameScreen.font.getHeight() + 5), 17);
                }
                // The text rises 3 pixels per frame. Once textY drops below -300 it restarts at
                // 148, inside the band, instead of at 188.
                SmsSender.textY -= 3;
                if (SmsSender.textY < -300) {
                    SmsSender.textY = 148;
                }
                graphics.setClip(0, 0, 176, 208);
                break;
            }
            case 1: {
                // States 1 to 3 draw through GameScreen.gameGraphics, not the graphics argument.
                GameScreen.gameGraphics.setColor(0);
                GameScreen.gameGraphics.fillRect(0, 0, 240, 320);
                GameScreen.gameGraphics.setColor(21, 222, 238);
                GameScreen.gameGraphics.drawString("\u53d1\u9001\u4fe1\u606f", 88, 5, 17);
                GameScreen.gameGraphics.drawString("\u6b63\u5728\u53d1\u9001\u4e2d\uff0c\u8bf7\u7a0d\u5019...", 88, 188, 33);
                break;
            }
            case 2: {
                GameScreen.gameGraphics.setColor(0);
                GameScreen.gameGraphics.fillRect(0, 0, 176, 208);
                GameScreen.gameGraphics.setColor(21, 222, 238);
                GameScreen.gameGraphics.drawString("\u53d1\u9001\u6210\u529f,\u611f\u8c22\u60a8\u7684\u4f7f\u7528", 88, 104, 17);
                GameScreen.gameGraphics.drawString("\u786e\u5b9a", 0, 208, 36);
                break;
            }
            case 3: {
                GameScreen.gameGraphics.setColor(0);
                GameScreen.gameGraphics.fillRect(0, 0, 176, 208);
                GameScreen.gameGraphics.setColor(21, 222, 238);
                GameScreen.gameGraphics.drawString("\u53d1\u9001\u5931\u8d25,\u8bf7\u6ce8\u610f\u662f\u5426\u6709\u4fe1\u53f7", 88, 104, 17);
                break;
            }
            default: {
            }
        }
    }

    public static void updateSms() {
        if (SmsSender.state == 0) {
            // State 1 is set before the thread starts, so frames drawn while run works show state
            // 1. Key mask 131072 leaves through goBack instead.
            if (GameScreen.isKeyPressed(65536)) {
                SmsSender.state = 1;
                new Thread(instance).start();
            }
            if (GameScreen.isKeyPressed(131072)) {
                goBack();
                return;
            }
        } else if (SmsSender.state != 1) {
            if (SmsSender.state == 2) {
                // While fewer messages than the item's cost have been counted and sentFlag is
                // unset, any key returns to state 0 with the text rebuilt. For example, cost "3"
                // with pending 1 goes back for another message. itemCosts must hold a number for
                // the current item.
                if (SmsSender.pendingCounts[SmsSender.currentItem] < Integer.parseInt(itemCosts[currentItem]) && !sentFlag) {
                    if (GameScreen.isAnyKeyPressed()) {
                        SmsSender.state = 0;
                        GameScreen.splitLines(new StringBuffer().append(SmsSender.itemNames[SmsSender.currentItem]).append("  |\u5df2\u53d1\u9001")
                                .append(SmsSender.pendingCounts[SmsSender.currentItem]).append("\u6761\uff0c\u5171\u9700\u53d1\u9001").append(SmsSender.itemCosts[SmsSender.currentItem])
                                .append("\u6761|").toString());
                        return;
                    }
                    return;
                } else {
                    // On completion the pending count is reset, the purchase count is raised and
                    // saved, and sentFlag is set. The item's reward is applied only when its key
                    // is pressed: items 0 to 2 accept mask 1048576 or 65536, and items 3 to 5
                    // accept only 65536.
                    SmsSender.pendingCounts[SmsSender.currentItem] = 0;
                    ++SmsSender.purchaseCounts[SmsSender.currentItem];
                    saveState();
                    sentFlag = true;
                    switch (SmsSender.currentItem) {
                        case 0: {
                            if (GameScreen.isKeyPressed(1048576) || GameScreen.isKeyPressed(65536)) {
                                GameScreen.setState(12);
                                return;
                            }
                            break;
                        }
                        case 1: {
                            if (GameScreen.isKeyPressed(1048576) || GameScreen.isKeyPressed(65536)) {
                                GameScreen.setState(15);
                                Actor.player.setAction(0);
                                Actor.player.state = 0;
                                // Lives become 3 if item 2 has ever been bought, otherwise 1, and
                                // vitals[0] is set to vitals[1].
                                Actor.lives = ((SmsSender.purchaseCounts[2] > 0) ? 3 : 1);
                                Actor.player.vitals[0] = Actor.player.vitals[1];
                                return;
                            }
                            break;
                        }
                        case 2: {
                            if (GameScreen.isKeyPressed(1048576) || GameScreen.isKeyPressed(65536)) {
                                Actor.lives = ((SmsSender.purchaseCounts[2] > 0) ? 3 : 1);
                                Actor.player.vitals[0] = Actor.player.vitals[1];
                                GameScreen.setState(109);
                                return;
                            }
                            break;
                        }
                        case 3: {
                            if (GameScreen.isKeyPressed(65536)) {
                                GameScreen.setState(15);
                                Actor.weaponAmmo[4] = 9999;
                                Actor.weaponAmmo[2] = 9999;
                                Actor.weaponAmmo[6] = 9999;
                                return;
                            }
                            break;
                        }
                        case 4: {
                            if (GameScreen.isKeyPressed(65536)) {
                                Actor.ammo = 99;
                                GameScreen.setState(109);
                                return;
                            }
                            break;
                        }
                        case 5: {
                            if (GameScreen.isKeyPressed(65536)) {
                                Actor.rank = 99;
                                GameScreen.setState(109);
                                return;
                            }
                            break;
                        }
                    }
                }
            } else if (SmsSender.state == 3) {
                goBack();
            }
        }
    }

    /**
     * Body of the thread started in state 0. It passes the configured port and address to onSent.
     */
    @Override
    public final void run() {
        onSent(smsPort, smsAddress);
    }

    /**
     * Moves to state 2 and counts one pending message for the current item, saving straight away
     * so loadState restores the count later. Always returns true.
     */
    private static boolean onSent(final String port, final String address) {
        SmsSender.state = 2;
        ++SmsSender.pendingCounts[SmsSender.currentItem];
        saveState();
        return true;
    }

    private static void goBack() {
        // The exit depends on the item. Items 0 and 1 go to state 3 and item 6 to state 15; items
        // 2 to 5 go to state 109 only if a key is pressed in the same frame, otherwise nothing
        // changes.
        switch (SmsSender.currentItem) {
            case 0: {
                GameScreen.setState(3);
                break;
            }
            case 1: {
                GameScreen.setState(3);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                if (GameScreen.isAnyKeyPressed()) {
                    GameScreen.setState(109);
                    break;
                }
                break;
            }
            case 6: {
                GameScreen.setState(15);
                break;
            }
        }
    }
}
