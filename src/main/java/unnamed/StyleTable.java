package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The page's style table (HtmlWriter.attrs): one row of 64 property keys per style index. Values
 * and kinds come from CssStyle (numbers x 1000, kinds = unit or type codes).
 */
final class StyleTable {
    /**
     * Fixes the row width and the layout written by writeTo.
     */
    static final int KEYS = 64;
    // Kind stored for a property that was not set
    private static final byte UNSET = -128;

    private final HtmlWriter writer;
    private final Vector values = new Vector();
    private final Vector kinds = new Vector();

    StyleTable(HtmlWriter writer) {
        this.writer = writer;
    }

    void clear() {
        values.removeAllElements();
        kinds.removeAllElements();
    }

    // Value of an unset property: 0 for colours and border styles, -1 otherwise
    private static int unsetValue(int key) {
        if (key == 0 || key == 4 || (key >= 26 && key <= 29) || (key >= 34 && key <= 37))
            return 0;
        return -1;
    }

    private boolean isSet(int style, int key) {
        // An unknown style, including -1, reads as all unset, so derive(-1, ...) starts from an
        // empty row.
        return style >= 0 && style < values.size() && key >= 0 && key < KEYS
                && ((byte[]) kinds.elementAt(style))[key] != UNSET;
    }

    // Lengths and numbers (kinds 0-9, stored x 1000) read as whole units, as Widget reads a cell's
    // width or a background position; key 7 holds a font slot
    public int value(int style, int key) {
        int v = raw(style, key);
        // Example: stored 12000 of kind 0 reads as 12; key 7 is returned as stored.
        return isSet(style, key) && key != 7 && kind(style, key) <= 9 ? v / 1000 : v;
    }

    private int raw(int style, int key) {
        if (!isSet(style, key))
            return unsetValue(key);
        return ((int[]) values.elementAt(style))[key];
    }

    public int kind(int style, int key) {
        if (!isSet(style, key))
            return 0;
        return ((byte[]) kinds.elementAt(style))[key];
    }

    // Resolves a length to pixels: %, px and the physical units (96 dpi), em and ex from the
    // style's font height; a plain number is px, or a multiple of the font height for line-height
    public int resolve(int style, int key, int base) {
        if (!isSet(style, key))
            return 0;
        int v = raw(style, key);
        switch (kind(style, key)) {
        case 0:
            // For key 12, 1500 with a font height of 20 gives 30.
            return key == 12 ? v * fontHeight(style) / 1000 : v / 1000;
        case 1:
            // Percent of base, widened to long: 50% (50000) of 200 gives 100.
            return (int) ((long) v * base / 100000);
        case 2:
            // 2540 gives 96 px.
            return v * 96 / 2540;
        case 3:
            return v * fontHeight(style) / 1000;
        case 4:
            return v * fontHeight(style) / 2000;
        case 5:
            return v * 96 / 1000;
        case 6:
            return v * 96 / 25400;
        case 7:
            return v * 16 / 1000;
        case 8:
            return v * 4 / 3000;
        case 9:
            return v / 1000;
        default:
            return 0;
        }
    }

    private int fontHeight(int style) {
        // Without its own font slot, a style uses the writer's default font.
        int slot = isSet(style, 7) ? value(style, 7) : writer.defaultFont;
        Font f = slot >= 0 ? TextUtil.getFont(slot) : null;
        return (f != null ? f : Font.getDefaultFont()).getHeight();
    }

    private int addRow(int[] v, byte[] k) {
        values.addElement(v);
        kinds.addElement(k);
        return values.size() - 1;
    }

    // Stores the set properties of a CssStyle and returns the new style index
    int add(CssStyle c) {
        int[] v = new int[KEYS];
        byte[] k = new byte[KEYS];
        for (int key = 0; key < KEYS; key++) {
            if (c.hasProperty(key)) {
                v[key] = c.getValue(key);
                k[key] = (byte) c.getType(key);
            } else {
                v[key] = unsetValue(key);
                k[key] = UNSET;
            }
        }
        // Border colours default to the text colour, as CssStyle.getValue does
        for (int key = 26; key <= 29; key++) {
            if (!c.hasProperty(key) && c.hasProperty(4)) {
                // These keys get kind 17 and whatever getValue returns for them.
                v[key] = c.getValue(key);
                k[key] = 17;
            }
        }
        // Key 7 holds a font slot made from font-size and font-weight
        if (c.hasProperty(10) || c.hasProperty(11)) {
            v[7] = fontSlot(c);
            // Kind 0 here, but value() never divides key 7 by 1000.
            k[7] = 0;
        } else {
            v[7] = -1;
            k[7] = UNSET;
        }
        // Key 51 holds the resource index of the background-image URL
        String url = c.getBackgroundImage();
        if (c.hasProperty(51) && url != null) {
            // Each call adds a new resource slot, even for a URL already present.
            v[51] = writer.resources.add(url);
            k[51] = 18;
        } else {
            v[51] = -1;
            k[51] = UNSET;
        }
        return addRow(v, k);
    }

    // Copy of a style (or of an empty one for -1) with one property replaced
    int derive(int style, int key, int value, int kind) {
        int[] v = new int[KEYS];
        byte[] k = new byte[KEYS];
        for (int i = 0; i < KEYS; i++) {
            v[i] = raw(style, i);
            k[i] = isSet(style, i) ? (byte) kind(style, i) : UNSET;
        }
        // key must be 0..63, or the array store throws.
        v[key] = value;
        k[key] = (byte) kind;
        return addRow(v, k);
    }

    // Size index 0-2 (small, medium, large) and weight, as TextUtil.fontSlotFor takes them
    private static byte fontSlot(CssStyle c) {
        // Keyword steps and relative sizes move from the configured size; the result is clamped to
        // 0..2 at the end.
        int size = Config.fontSize;
        if (c.hasProperty(11)) {
            int v = c.getValue(11);
            switch (c.getType(11)) {
            case 16:
                if (v == 60 || v == 61 || v == 62)
                    size = 0;
                else if (v == 10)
                    size = 1;
                else if (v == 63 || v == 64 || v == 65)
                    size = 2;
                else if (v == 67)
                    size--;
                else if (v == 66)
                    size++;
                break;
            case 1:
            case 3:
                // relative sizes: % is x 100000, em x 1000
                int f = c.getType(11) == 1 ? v / 100 : v;
                if (f < 900)
                    size--;
                else if (f > 1150)
                    size++;
                break;
            default: {
                // Example: type 8 with 12000 gives 16 px, which is medium.
                int px = c.getType(11) == 8 ? v * 4 / 3000 : v / 1000;
                size = px < 14 ? 0 : px < 18 ? 1 : 2;
            }
            }
        }
        boolean bold = false;
        if (c.hasProperty(10)) {
            int v = c.getValue(10);
            if (c.getType(10) == 16)
                bold = v == 71 || v == 72;
            else
                bold = (v >= 1000 ? v / 1000 : v) >= 600;
        }
        return TextUtil.fontSlotFor(Math.max(0, Math.min(2, size)), bold ? 1 : 0);
    }

    void writeTo(DataOutputStream out) throws IOException {
        // The row count is 16 bits, read back unsigned. Each row is 64 times (4 + 1) bytes.
        out.writeShort(values.size());
        for (int s = 0; s < values.size(); s++) {
            int[] v = (int[]) values.elementAt(s);
            byte[] k = (byte[]) kinds.elementAt(s);
            for (int i = 0; i < KEYS; i++) {
                out.writeInt(v[i]);
                out.writeByte(k[i]);
            }
        }
    }

    void readFrom(DataInputStream in) throws IOException {
        // Replaces every row. The layout must match writeTo.
        clear();
        int n = in.readUnsignedShort();
        for (int s = 0; s < n; s++) {
            int[] v = new int[KEYS];
            byte[] k = new byte[KEYS];
            for (int i = 0; i < KEYS; i++) {
                v[i] = in.readInt();
                k[i] = in.readByte();
            }
            addRow(v, k);
        }
    }
}
