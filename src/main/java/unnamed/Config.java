package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static settings, the shared colour palette, a lazily built icon cache, and quiet helpers for RMS
 * record stores.
 */
public class Config {
    // The colour, icon, font and store-name tables are not in the code. Only the entries
    // the code uses are filled, with plain colours and blank images.
    public static int[] palette = new int[368];
    // Font slots; [250] is the file-row font (slot 0, small plain)
    public static byte[] fonts = new byte[251];
    // Names of the old one-blob stores SaveManager migrates from, by key. The names are not in
    // the code: markers stand in, so the stores are simply never found.
    public static String[] recordNames = new String[21];

    private static Image[] icons = new Image[37];

    static {
        // Every key from 0 to 20 gets a distinct non-null name, so a lookup by key never passes
        // null to RMS.
        for (int i = 0; i < recordNames.length; i++) {
            recordNames[i] = "#" + i;
        }
        // Menu panel, hint (26-28) and normal (30, 37, 38): ground, inner line, outer frame
        set(26, new int[] { 0xEEF3FA, 0xFFFFFF, 0x5A7AA8 });
        set(30, new int[] { 0xFFFFFF });
        set(37, new int[] { 0xE4E4E4, 0x808080 });
        // Selected row: a blue band (29, 53-56) with white text (32, 52)
        set(29, new int[] { 0x4A7CC2 });
        set(53, new int[] { 0x4477BE, 0x3D6FB6, 0x3567AE, 0x2C5DA3 });
        set(32, new int[] { 0xFFFFFF });
        set(52, new int[] { 0xFFFFFF });
        // Separators and disabled text (31, 39); normal text and arrows (33, 34)
        set(31, new int[] { 0xA0A0A0 });
        set(39, new int[] { 0xA0A0A0 });
        set(33, new int[] { 0x000000, 0x000000 });
        // Menu badges: ground, top line, text for normal (43), selected (46), disabled (49)
        set(43, new int[] { 0xE4E4E4, 0xFFFFFF, 0x333333 });
        set(46, new int[] { 0xFFFFFF, 0xDDE8F5, 0x2C5DA3 });
        set(49, new int[] { 0xF0F0F0, 0xFFFFFF, 0xA0A0A0 });
        // File field: ground, frame, button band (135-138), button frame, text
        set(133, new int[] { 0xFFFFFF, 0x7F9DB9, 0xF4F4F4, 0xE8E8E8, 0xDCDCDC, 0xD0D0D0, 0x9A9A9A,
                0x000000 });
        // Page text (141), styled text (142), unused (143-145), input text, ground and frame
        set(141, new int[] { 0x000000, 0x0033CC, 0x808080, 0x808080, 0x808080, 0x000000, 0xFFFFFF,
                0x7F9DB9 });
        // Input placeholder text
        set(367, new int[] { 0x999999 });
        // Download list header: text, top line, band (198-201), lower lines
        set(196, new int[] { 0x000000, 0xFFFFFF, 0xEEF2F8, 0xE2E9F3, 0xD6E0EE, 0xCAD7E9, 0xB0BFD4,
                0x8A9BB5 });
        // Download row: bar ground (213), row line (215), bar fill (217), text (219)
        set(213, new int[] { 0xFFFFFF, 0x808080, 0xD0D0D0, 0x808080, 0xC8E6C9, 0x808080, 0x000000 });
        // Select box: ground, frame, button band (228-231), button frame, arrow, text, arrow shade
        set(226, new int[] { 0xFFFFFF, 0x7F9DB9, 0xF4F4F4, 0xE8E8E8, 0xDCDCDC, 0xD0D0D0, 0x9A9A9A,
                0x404040, 0x000000, 0x808080 });
        // Button: band (236-239), inner frame, outer frame, label
        set(236, new int[] { 0xF4F4F4, 0xE8E8E8, 0xDCDCDC, 0xD0D0D0, 0xFFFFFF, 0x8A8A8A, 0x000000 });
        // Rules and image frames, alt text, pending-image ground
        set(299, new int[] { 0xA0A0A0, 0x404040, 0xE8E8E8 });
    }

    /**
     * Copies c into palette starting at index from. For example, set(53, four colours) fills 53 to
     * 56. A run past the end of palette throws during class initialisation, so every entry must
     * fit.
     */
    private static void set(int from, int[] c) {
        System.arraycopy(c, 0, palette, from, c.length);
    }

    // Settings
    public static int fontSize = 1;
    public static int levelIndex;
    public static int seedIndex;
    public static int simpleMode;
    public static int backgroundLoad;
    public static boolean fastCjkDrawing = true;
    // Image mode; 0 = images off
    public static int mode = 1;
    public static int layoutMode;
    public static int displayMode;
    public static int sortMode;
    public static int selectionMode;
    /**
     * 86400000 ms is 24 hours.
     */
    public static long updatePeriod = 86400000L;

    // Display mode 1 ignores page colours
    public static boolean isLargeScreen() {
        return displayMode == 1;
    }

    // A blank image of icon size, made once; null past the table
    public static synchronized Image getIcon(int i) {
        if (i < 0 || i >= icons.length) {
            return null;
        }
        // The image is built on first request and kept until clearIcons. The method is
        // synchronized, so two threads cannot both build slot i.
        if (icons[i] == null) {
            // Checkboxes, radios and the upload button 12, file icons 13, list arrows 7
            int size = i >= 15 && i <= 19 ? 12 : i >= 26 && i <= 28 ? 13 : i >= 34 ? 7 : 16;
            // Fully transparent, so the blank icon draws nothing on any ground
            icons[i] = Image.createRGBImage(new int[size * size], size, size, true);
        }
        return icons[i];
    }

    /**
     * Later getIcon calls build new images. Images already handed out stay with their holders.
     */
    static synchronized void clearIcons() {
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
    }

    // Other settings are read by SaveManager.readSettings and App.prefs; this applies the
    // font size to the font slots
    public static void load() {
        TextUtil.initFontMetrics();
    }

    // Records in store name; 0 or less when it is empty or missing
    public static int recordCount(String name) {
        // rs stays null when the open fails, and closeRecordStore skips null. A missing store
        // throws here, because createIfNecessary is false.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords();
        } catch (Exception e) {
            return -1;
        } finally {
            closeRecordStore(rs);
        }
    }

    // The record with the lowest id, or null when the store is empty
    public static byte[] readRecord(RecordStore rs) throws RecordStoreException {
        // Record ids start at 1, so -1 means none seen yet. The enumeration has no defined order
        // and deleted ids leave gaps, so every id is compared.
        int first = -1;
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        try {
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                if (first == -1 || id < first) {
                    first = id;
                }
            }
        } finally {
            // Releases the enumeration even when nextRecordId throws.
            e.destroy();
        }
        // A failing getRecord throws RecordStoreException to the caller.
        return first == -1 ? null : rs.getRecord(first);
    }

    /**
     * Accepts null and ignores every close failure, including a store that is already closed.
     */
    public static void closeRecordStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // Closes rs, then deletes it
    public static void discardRecordStore(RecordStore rs) {
        if (rs == null) {
            return;
        }
        // The name is read before closing, because getName needs an open store. If it cannot be
        // read, name stays null and the delete fails quietly.
        String name = null;
        try {
            name = rs.getName();
        } catch (Exception e) {
        }
        closeRecordStore(rs);
        // RMS refuses to delete a store that is still open elsewhere; that failure is swallowed
        // too.
        deleteRecordStore(name);
    }

    // Deletes the store called name, quietly
    public static void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    // The download list blob lives in SaveManager's store under key 9
    public static byte[] loadDownloadData() {
        return SaveManager.load((byte) 9);
    }

    // copy stages a copy of data, so later changes to the caller's array do not reach the store
    public static boolean saveDownloadData(byte[] data, boolean copy) {
        // With null data nothing is copied and null goes to the store as it is.
        if (copy && data != null) {
            byte[] b = new byte[data.length];
            System.arraycopy(data, 0, b, 0, b.length);
            data = b;
        }
        // The result is SaveManager.save's success flag.
        return SaveManager.save((byte) 9, data);
    }

    // The package format is not in the code, so no package can be installed: -1 (message 67)
    public static int install(byte[] data, String path) {
        return -1;
    }
}
