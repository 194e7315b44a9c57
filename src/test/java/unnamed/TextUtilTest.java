/*
 * Exercises TextUtil's wrapping, ellipsizing, image header reading and GIF decoding, StringPool
 * round trips, an sms: URL through App.openUrl, Alert dismissal, and formatSize. Its inputs are
 * built on the Java SE side: encode and gif produce PNG, JPEG and GIF bytes with ImageIO. The GIF
 * tests also splice and patch those bytes. Each test except the StringPool and formatSize ones
 * starts the emulator first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

import cn.uc.application.app.WebClient;

public class TextUtilTest {

    // Image bytes in the given format, written by Java SE's ImageIO.
    static byte[] encode(BufferedImage img, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, format, out));
        return out.toByteArray();
    }

    // A GIF of w x h pixels in red, green, blue and a transparent 4th colour (index 3).
    static byte[] gif(int w, int h, byte[] pixels) throws Exception {
        byte[] c = {(byte) 255, 0, 0, 0};
        IndexColorModel cm = new IndexColorModel(2, 4, c, new byte[] {0, (byte) 255, 0, 0},
                new byte[] {0, 0, (byte) 255, 0}, 3);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
        img.getRaster().setDataElements(0, 0, w, h, pixels);
        return encode(img, "gif");
    }

    static String lineOf(char[] c) {
        return new String(c);
    }

    @Test
    public void wrappedLinesFitAndKeepWordsWhole() throws Exception {
        Emulator.start();
        int slot = TextUtil.fontSlot;
        String text = "the quick brown fox jumps over the lazy dog and runs far away";
        // The limit is the width of "the quick brown", so each line holds only a few words.
        int width = TextUtil.stringWidth(slot, "the quick brown");
        char[][] lines = TextUtil.wrapText(text, width, null, slot);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lineOf(lines[i]), TextUtil.charsWidth(slot, lines[i]) <= width);
            if (i > 0) {
                // A break never falls between two letters.
                assertFalse(all.toString() + "|" + lineOf(lines[i]),
                        CharUtil.isWordChar(all.charAt(all.length() - 1))
                                && CharUtil.isWordChar(lines[i][0]));
            }
            all.append(lines[i]);
        }
        assertTrue(lines.length > 3);
        // Joining the lines must give back the input exactly, so wrapping drops no character,
        // spaces included.
        assertEquals(text, all.toString());
        // A character wider than the line takes a line of its own, and wrapping ends.
        assertEquals(2, TextUtil.wrapText("WW", 1, null, slot).length);
    }

    @Test
    public void ellipsizeCutsToTheWidthWithTheSuffix() throws Exception {
        Emulator.start();
        int slot = TextUtil.fontSlot;
        String s = TextUtil.ellipsize("a rather long file name.txt", 60, slot, "...");
        assertTrue(s, s.endsWith("...") && TextUtil.stringWidth(slot, s) <= 60);
        // Text that already fits is returned unchanged, without the suffix.
        assertEquals("short", TextUtil.ellipsize("short", 200, slot, "..."));
    }

    @Test
    public void imageSizeReadsPngJpegAndGifHeaders() throws Exception {
        Emulator.start();
        assertArrayEquals(new int[] {7, 3},
                TextUtil.imageSize(encode(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png")));
        assertArrayEquals(new int[] {5, 9},
                TextUtil.imageSize(encode(new BufferedImage(5, 9, BufferedImage.TYPE_INT_RGB), "jpg")));
        // 44 zero bytes are the 11 * 4 pixels, all at index 0 (red).
        assertArrayEquals(new int[] {11, 4}, TextUtil.imageSize(gif(11, 4, new byte[44])));
    }

    @Test
    public void decodeImageGivesTheFirstGifFrame() throws Exception {
        Emulator.start();
        // Frame 1: red, green / blue, transparent. Frame 2 (all red) follows it.
        byte[] one = gif(2, 2, new byte[] {0, 1, 2, 3});
        byte[] two = gif(2, 2, new byte[4]);
        // The part of the second GIF to skip is the 13-byte signature and logical screen
        // descriptor. If bit 0x80 of byte 10 is set, its global colour table of 3 * 2^(N+1) bytes
        // is skipped too. For a 4-colour table N is 1, giving 13 + 12 = 25.
        int head = 13 + ((two[10] & 0x80) != 0 ? 3 * (2 << (two[10] & 7)) : 0);
        byte[] data = new byte[one.length - 1 + two.length - head];
        // The first GIF loses its last byte, the 0x3B trailer, so the second frame's blocks follow
        // it in the same stream.
        System.arraycopy(one, 0, data, 0, one.length - 1);
        System.arraycopy(two, head, data, one.length - 1, two.length - head);
        int[] argb = new int[4];
        Image img = TextUtil.decodeImage(data, data.length);
        img.getRGB(argb, 0, 2, 0, 0, 2, 2);
        // Index 3 decodes to 0, fully transparent; the other pixels are opaque.
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0}, argb);

        // A 1x1 blue frame at (1, 1) on a 2x2 screen sits at its place.
        byte[] small = gif(1, 1, new byte[] {2});
        for (int i = 0; i < small.length; i++) {
            // After the 0x2C image separator come the frame's left and top as little-endian 16-bit
            // values; setting their low bytes makes both 1.
            if (small[i] == 0x2C) { // image descriptor: left, top
                small[i + 1] = small[i + 3] = 1;
                break;
            }
        }
        // Bytes 6 and 8 are the low bytes of the logical screen width and height, making the
        // screen 2x2.
        small[6] = small[8] = 2;
        img = TextUtil.decodeImage(small, small.length);
        assertArrayEquals(new int[] {2, 2}, new int[] {img.getWidth(), img.getHeight()});
        img.getRGB(argb, 0, 2, 0, 0, 2, 2);
        // Only pixel (1, 1) gets the blue frame; the rest of the screen comes out transparent.
        assertArrayEquals(new int[] {0, 0, 0, 0xFF0000FF}, argb);
    }

    @Test
    public void stringPoolGivesBackEachStringByIndex() {
        StringPool pool = new StringPool();
        String[] s = new String[100];
        for (int i = 0; i < s.length; i++) {
            // Entry 1 mixes non-ASCII characters with a NUL, to check that both survive the pool.
            s[i] = i == 1 ? "\u4e2d\u6587\0" : "text " + i;
            // addString's result is passed to addOffset, which must hand out indices in insertion
            // order from 0.
            assertEquals(i, pool.addOffset(pool.addString(s[i])));
        }
        for (int i = 0; i < s.length; i++) {
            assertEquals(s[i], pool.get(i));
        }
        // An index past the last entry gives null, as does any index on an empty pool.
        assertNull(pool.get(100));
        assertNull(new StringPool().get(0));
    }

    /**
     * Reads the main canvas's private message field by reflection, as no accessor is used.
     */
    static Object appMessage() throws Exception {
        Field f = App.class.getDeclaredField("message");
        f.setAccessible(true);
        return f.get(WebClient.mainCanvas);
    }

    // An sms: URL, typed or followed from a link, goes through App.openUrl to the SMS service
    // with its body decoded; one without a number fails, and the canvas notes both.
    @Test
    public void smsUrlReachesTheStandIn() throws Exception {
        Emulator.start();
        App app = WebClient.mainCanvas;
        Emulator.run(() -> app.showMainView());
        // The sent vector is static and keeps messages across tests, so only the growth is
        // checked.
        int before = org.microemu.cldc.sms.Connection.sent.size();
        Emulator.run(() -> app.openUrl("sms:+15550100?body=hello%20there"));
        TextMessage m = (TextMessage) org.microemu.cldc.sms.Connection.sent.lastElement();
        assertEquals(before + 1, org.microemu.cldc.sms.Connection.sent.size());
        assertEquals("sms://+15550100", m.getAddress());
        assertEquals("hello there", m.getPayloadText());
        assertEquals(Messages.get(99), appMessage());

        Emulator.run(() -> app.openUrl("sms:?body=x"));
        assertEquals(before + 1, org.microemu.cldc.sms.Connection.sent.size());
        assertEquals(Messages.get(715), appMessage());
    }

    // A note given over an lcdui screen is an Alert, and closing it returns to that screen.
    @Test
    public void alertDismissalReturnsToTheScreenBefore() throws Exception {
        WebClient client = Emulator.start();
        final Display display = Emulator.display();
        final Form form = new Form("before");
        display.setCurrent(form);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return display.getCurrent() == form;
            }
        });
        WebClient.mainCanvas.showMessage("a note");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return display.getCurrent() instanceof Alert;
            }
        });
        Alert alert = (Alert) display.getCurrent();
        assertEquals("a note", alert.getString());
        // Calling commandAction directly with hideCommand acts as if the Alert's command had been
        // chosen.
        client.commandAction(client.hideCommand, alert);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return display.getCurrent() == form;
            }
        });
        assertTrue(client.screenStack.empty());
        // The canvas is put back, since other tests wait for it to be current.
        display.setCurrent(WebClient.mainCanvas);
    }

    @Test
    public void sizesOverAGigabyteKeepTheirDecimals() {
        // 1100 MB reads as 1100 KB does, one unit up: 1.07.
        assertEquals("1.07", TextUtil.formatSize(1100L << 10));
        // 1100 MB / 1024 = 1.074 GB, shown with two decimals as "1.07", the same as 1100 KB in MB.
        assertEquals("1.07", TextUtil.formatSize(1100L << 20));
    }
}
