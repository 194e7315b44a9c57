package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Styles parsed (CssStyle), matched (CssRuleTree), stored by HtmlWriter and laid out and painted
// by Widget into an lcdui Image.
public class CssLayoutTest {

    static HtmlWriter page() throws Exception {
        Emulator.start();
        HtmlWriter w = HtmlWriter.create();
        w.beginDocument();
        return w;
    }

    static Widget box(HtmlWriter w, int i) {
        return (Widget) w.root.children[i];
    }

    static int[] paint(HtmlWriter w) {
        // The image is 10 rows taller than the content, so painting just past rootHeight stays
        // inside it.
        Image img = Image.createImage(App.screenWidth, w.rootHeight + 10);
        w.root.paint(new Graphics2(img.getGraphics()), w, 0, 0, img.getWidth(), img.getHeight(), 0);
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }

    static int pixel(int[] px, int x, int y) {
        // Masking drops alpha so pixels compare as 0xRRGGBB. The index assumes the image is
        // App.screenWidth wide.
        return px[y * App.screenWidth + x] & 0xFFFFFF;
    }

    static boolean hasColor(int[] px, int x, int y, int w, int h, int rgb) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if (pixel(px, i, j) == rgb)
                    return true;
        return false;
    }

    // A margin moves the block, a width narrows it, text-align:right moves the line, and the
    // colours are painted.
    @Test
    public void styledBlocksLaidOutAndPainted() throws Exception {
        HtmlWriter w = page();
        w.setStyle("margin-left:20px; width:100px; padding:3px; border:2px solid #0000ff;"
                + " background-color:#00ff00");
        w.openBlock();
        w.addText("Box");
        w.closeTag();
        w.setStyle("text-align:right");
        w.openBlock();
        w.setStyle("color:#ff0000");
        w.addText("Right");
        w.closeTag();
        w.endDocument();

        // The root is padded by the page margin (2 px)
        assertEquals(2 + 20, w.root.xs[0]);
        // The box is 100 of content, plus 3 padding and 2 border on each side: 110.
        assertEquals(100 + 2 * (3 + 2), w.root.widths[0]);
        // The child starts inside the box's 2 px border and 3 px padding.
        assertEquals(5, box(w, 0).xs[0]);
        Widget right = box(w, 1);
        // The page margin of 2 px on each side leaves screenWidth - 4.
        assertEquals(App.screenWidth - 4, w.root.widths[1]);
        // styled text keeps 1 px on each side
        assertEquals(w.root.widths[1], right.xs[0] + right.widths[0] + 1);

        int[] px = paint(w);
        int y0 = w.root.ys[0];
        // x 22 = page margin 2 + margin-left 20, which is the first border column.
        assertEquals(0x0000FF, pixel(px, 22, y0 + 8));
        // The 110-wide box covers x 22..131, so 131 is its last border column.
        assertEquals(0x0000FF, pixel(px, 22 + 109, y0 + 8));
        // 22 + 3 is past the 2 px border, inside the green padding.
        assertEquals(0x00FF00, pixel(px, 22 + 3, y0 + 8));
        // 22 + 111 is past the box, so it shows the white page.
        assertEquals(0xFFFFFF, pixel(px, 22 + 111, y0 + 8));
        int x1 = 2 + right.xs[0], y1 = w.root.ys[1] + right.ys[0];
        assertTrue(hasColor(px, x1, y1, right.widths[0], right.heights[0], 0xFF0000));
        // No red to the left of the text shows that the line was moved right, not just painted
        // there too.
        assertTrue(!hasColor(px, 0, y1, x1, right.heights[0], 0xFF0000));
    }

    // Text wraps at the width given: every line fits, and the lines hold the whole text.
    @Test
    public void textWrapsAtWidth() throws Exception {
        HtmlWriter w = page();
        w.setStyle("width:60px");
        w.openBlock();
        String text = "the quick brown fox jumps over the lazy dog";
        w.addText(text);
        w.closeTag();
        w.endDocument();
        Widget b = box(w, 0);
        assertEquals(60, w.root.widths[0]);
        byte[] run = HtmlWriter.childTag(b, 0);
        assertEquals(32, run[0]);
        short[] widths = b.lookupSpansEnd(0, w);
        int[] ys = b.lookupRunYs(0, w);
        short[] ends = Widget.lineBreaks(w, run);
        assertTrue(widths.length >= 3);
        for (int i = 0; i < widths.length; i++) {
            assertTrue(widths[i] <= 60);
            if (i > 0)
                assertTrue(ys[i] > ys[i - 1]);
            // Each line but the last ends before a space or after one
            if (i < widths.length - 1)
                assertTrue(text.charAt(ends[i]) == ' ' || text.charAt(ends[i] - 1) == ' ');
        }
        // The last break must equal the text length, so wrapping drops no characters.
        assertEquals(text.length(), ends[ends.length - 1]);
        assertTrue(w.root.heights[0] >= ys[ys.length - 1] + b.lookupRunEnds(0, w)[ys.length - 1]);
    }

    // A run with right padding in a block narrower than one character still gets its line, and a
    // block taller than a short keeps its height and the place of the block below it.
    @Test(timeout = 20000)
    public void narrowAndTallBlocks() throws Exception {
        HtmlWriter w = page();
        w.setStyle("width:4px");
        w.openBlock();
        w.setStyle("padding-right:3px");
        w.addText("narrow");
        w.closeTag();
        w.setStyle("height:40000px");
        w.openBlock();
        w.addText("tall");
        w.closeTag();
        w.openBlock();
        w.addText("end");
        w.closeTag();
        w.endDocument();
        // 40000 is above Short.MAX_VALUE (32767), so storing it in a short would wrap.
        assertEquals(40000, w.root.heights[1]);
        assertEquals(w.root.ys[1] + 40000, w.root.ys[2]);
    }

    // A table 160 px wide: a 25% column, a colspan over the first two columns, borders painted.
    @Test
    public void tableWithColspanAndPercentWidth() throws Exception {
        HtmlWriter w = page();
        w.setStyle("width:160px; border:1px solid #0000ff");
        w.openTable();
        w.openRow();
        w.setStyle("width:25%");
        w.openCell(1);
        w.addText("A");
        w.closeTag();
        String[] texts = { "B", "C", "wide", "D" };
        for (int i = 0; i < 4; i++) {
            if (i == 2) {
                // text between cells is no cell
                w.addText(" ");
                // This closes the first row, so the text before it belongs to that row and not to
                // a cell.
                w.closeTag();
                w.openRow();
            }
            if (i == 3)
                w.setStyle("background-color:#00ff00");
            w.openCell(i == 2 ? 2 : 1);
            w.addText(texts[i]);
            w.closeTag();
        }
        w.closeTag();
        w.closeTag();
        w.endDocument();

        Widget table = box(w, 0);
        Widget row1 = (Widget) table.children[0], row2 = (Widget) table.children[1];
        // 160 of content plus a 1 px border on each side.
        assertEquals(160 + 2, w.root.widths[0]);
        // 25% of 160 is 40.
        assertEquals(40, row1.widths[0]);
        assertEquals(160, row1.widths[0] + row1.widths[1] + row1.widths[2]);
        // The colspan-2 cell is as wide as the first two columns together.
        assertEquals(row1.widths[0] + row1.widths[1], row2.widths[0]);
        assertEquals(row1.xs[2], row2.xs[1]);
        assertEquals(row1.widths[2], row2.widths[1]);
        assertEquals(table.ys[0] + table.heights[0], table.ys[1]);
        // + 1 for the table's bottom border.
        assertEquals(table.ys[1] + table.heights[1] + 1, w.root.heights[0]);

        int[] px = paint(w);
        int x = w.root.xs[0], y = w.root.ys[0];
        assertEquals(0x0000FF, pixel(px, x, y + 5));
        // The table is 162 wide, so x + 161 is its right border column.
        assertEquals(0x0000FF, pixel(px, x + 161, y + 5));
        // + 1 skips the table border, so the point lies just inside cell D, which is green.
        assertEquals(0x00FF00, pixel(px, x + 1 + row2.xs[1] + 1, y + 1 + table.ys[1] + 1));
        // One column left of D lies in the colspan cell, which has no background.
        assertEquals(0xFFFFFF, pixel(px, x + 1 + row2.xs[1] - 1, y + 1 + table.ys[1] + 1));
    }

    // A leaf tag in the page format: [type][u16 attribute length][attributes][arguments]
    static int leaf(HtmlWriter w, int type, String value, int resource, byte[] args, int width, int height)
            throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(type);
        // Each attribute is 1 key byte plus a u16, which is 3 bytes.
        d.writeShort((value != null ? 3 : 0) + (resource >= 0 ? 3 : 0));
        if (value != null) {
            d.writeByte(HtmlWriter.KEY_VALUE);
            // The value goes in as an offset into the page's string pool, not as inline text.
            d.writeShort(w.pool.addOffset(w.pool.addString(value)));
        }
        if (resource >= 0) {
            d.writeByte(HtmlWriter.KEY_RESOURCE);
            d.writeShort(resource);
        }
        d.write(args);
        int i = HtmlWriter.addChild(w.nodeList, b.toByteArray());
        // The preset sizes of image leaves must be replaced by layout with the measured ones.
        w.nodeList.widths[i] = (short) width;
        w.nodeList.heights[i] = height;
        return i;
    }

    static byte[] imageArgs(int id, String alt) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(id);
        // The alt text is written as a u16 length plus modified UTF-8.
        d.writeUTF(alt);
        return b.toByteArray();
    }

    // Images take their size from the image header or from the alt text; form controls are laid
    // out on lines and painted with their frames.
    @Test
    public void imagesAndFormControls() throws Exception {
        HtmlWriter w = page();
        // a PNG header that says 30 x 20
        byte[] png = new byte[24];
        // The 8-byte PNG signature.
        byte[] sig = { -119, 80, 78, 71, 13, 10, 26, 10 };
        System.arraycopy(sig, 0, png, 0, 8);
        // Width and height are the big-endian ints at bytes 16-19 and 20-23 of the IHDR, so
        // setting the low bytes gives 30 x 20.
        png[19] = 30;
        png[23] = 20;
        int loaded = w.resources.add("http://127.0.0.1/a.png");
        w.resources.put(loaded, png);
        int pending = w.resources.add("http://127.0.0.1/b.png");
        int img1 = leaf(w, 3, null, -1, imageArgs(loaded, ""), 4095, 1048575);
        // This resource has no bytes yet, so the image is sized from its alt text.
        int img2 = leaf(w, 3, null, -1, imageArgs(pending, "Photo"), 4095, 1048575);
        w.lineBreak();
        int cb = leaf(w, 4, "1", -1, new byte[0], 12, 12);
        int radio = leaf(w, 5, "", -1, new byte[0], 12, 12);
        w.setStyle("color:#ff0000");
        w.addButton("Send it", 0);
        // This assumes addButton and addFile each add exactly one child after the previous one.
        int button = radio + 1;
        w.addFile("f", 0, 0, null, -1);
        int file = button + 1;
        int select = leaf(w, 9, "2", 5, new byte[0], 70, 18);
        w.addInput(0, "q", null, "text", null, -1, 1, 20, 8, 1, 1, false);
        w.endDocument();

        Widget r = w.root;
        assertEquals(30, r.widths[img1]);
        assertEquals(20, r.heights[img1]);
        int font = TextUtil.getFontSlot(0, 8);
        assertEquals(TextUtil.stringWidth(font, "Photo") + 18, r.widths[img2]);
        assertEquals(Math.max(14, TextUtil.getFontLineHeight(font)), r.heights[img2]);
        assertEquals(r.xs[img1] + 30, r.xs[img2]);
        int bfont = Widget.fontOf(HtmlWriter.childTag(r, button), w);
        assertEquals(TextUtil.stringWidth(bfont, "Send it") + 10, r.widths[button]);
        // checkbox, radio and button share the second line; file and select take a line each
        assertEquals(r.xs[cb] + 12, r.xs[radio]);
        assertEquals(r.xs[radio] + 12, r.xs[button]);
        assertTrue(r.ys[cb] >= r.ys[img1] + 20);
        assertTrue(r.ys[file] >= r.ys[button] + r.heights[button]);
        assertTrue(r.ys[select] >= r.ys[file] + r.heights[file]);
        int input = select + 1;
        assertEquals(r.xs[select] + 70, r.xs[input]);

        int[] px = paint(w);
        // alt placeholder frame, control frames, button label colour
        assertEquals(0xA0A0A0, pixel(px, r.xs[img2], r.ys[img2] + 5));
        assertEquals(0x7F9DB9, pixel(px, r.xs[file], r.ys[file] + 5));
        assertEquals(0x7F9DB9, pixel(px, r.xs[select], r.ys[select] + 5));
        assertEquals(0x7F9DB9, pixel(px, r.xs[input], r.ys[input] + 5));
        assertEquals(0x8A8A8A, pixel(px, r.xs[button], r.ys[button] + 5));
        assertTrue(hasColor(px, r.xs[button], r.ys[button], r.widths[button], r.heights[button], 0xFF0000));
    }

    // Cascade for one element, as a page builder would run it: the rules of the sheet plus those
    // that the parent's child selectors and the ancestors' descendant selectors hand down,
    // weakest first, merged into one style.
    static CssStyle cascade(CssRuleTree sheet, Vector[] up, Vector[] down, String name, Hashtable atts) {
        // Rules are collected weakest first, and overrideWith lets each later one win.
        Vector rules = new Vector();
        // down[0] gets the child-selector rules for this element's children and down[1] its
        // descendant-selector rules.
        down[0] = new Vector();
        down[1] = new Vector();
        sheet.collectMatches(name, null, atts, rules, down[0], down[1]);
        for (int k = 0; k < 2; k++)
            for (int i = 0; up != null && i < up[k].size(); i++)
                ((CssRuleTree) up[k].elementAt(i)).collectMatches(name, null, atts, rules, down[0], down[1]);
        // Only descendant rules are handed on from the parent, so a child selector reaches one
        // level only.
        for (int i = 0; up != null && i < up[1].size(); i++)
            down[1].addElement(up[1].elementAt(i));
        CssStyle s = new CssStyle();
        for (int i = 0; i < rules.size(); i++)
            s.overrideWith((CssStyle) rules.elementAt(i));
        return s;
    }

    static Hashtable atts(String id, String cls) {
        Hashtable h = new Hashtable();
        if (id != null)
            h.put("id", id);
        if (cls != null)
            h.put("class", cls);
        return h;
    }

    // A sheet with @-rules, comments and every selector kind, matched to div > p, div > span > p:
    // id beats class beats tag, a child selector matches only direct children.
    @Test
    public void sheetMatchedToElements() throws Exception {
        String sheet = "@import url(other.css);\n@media print { p { color: #111111 } }\n"
                + "/* a comment */ @media screen, handheld { p { color: #ff0000; } }\n"
                + "#top { color: #0000ff } .note { color: #00ff00; padding-left: 3px }\n"
                + "div > p { margin-left: 7px } div p { margin-right: 5px }\n"
                + "p[title] { margin-top: 9px } span[lang|=\"en\"] { width: 50px }";
        CssRuleTree tree = new CssRuleTree().parse("http://127.0.0.1/a.css", sheet, 0);
        Vector[] div = new Vector[2], p = new Vector[2], span = new Vector[2], deep = new Vector[2];
        // div has no parent, so there is nothing handed down to it.
        cascade(tree, null, div, "div", atts(null, null));

        CssStyle s = cascade(tree, div, p, "p", atts(null, null));
        // The screen/handheld @media rule applies and the print one does not. The colour comes
        // back with alpha FF.
        assertEquals(0xFFFF0000, s.getValue(4));
        // Lengths are stored x 1000: 7px is 7000.
        assertEquals(7000, s.getValue(25));
        assertEquals(5000, s.getValue(23));
        // The class list "x note" matches .note.
        s = cascade(tree, div, p, "p", atts(null, "x note"));
        assertEquals(0xFF00FF00, s.getValue(4));
        assertEquals(3000, s.getValue(41));
        Hashtable a = atts("top", "note");
        a.put("title", "t");
        s = cascade(tree, div, p, "p", a);
        assertEquals(0xFF0000FF, s.getValue(4));
        assertEquals(9000, s.getValue(22));

        Hashtable lang = new Hashtable();
        lang.put("lang", "en-GB");
        // |="en" matches "en-GB" by its part before the hyphen.
        assertEquals(50000, cascade(tree, div, span, "span", lang).getValue(42));
        // With span as parent, div > p no longer applies, but div p still does because span passed
        // div's descendant rules on.
        s = cascade(tree, span, deep, "p", atts(null, null));
        assertTrue(!s.hasProperty(25));
        assertEquals(5000, s.getValue(23));
    }
}
