package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an lcdui Graphics with a state stack, boxed text and translucent fills.
 */
public class Graphics2 {

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /**
     * Setting the font directly on gfx leaves fontSlot stale; use setFont.
     */
    public Graphics gfx;

    // Font slot of the current font, or -1 until it is needed.
    private int fontSlot = -1;

    // save()/restore(): colour, stroke, font slot and clip (in untranslated coordinates).
    private int[] states = new int[8 * 7];
    private Font[] fonts = new Font[8];
    private int depth = 0;

    // pushClip()/popClip(): the clip only.
    private int[] clips = new int[8 * 4];
    private int clipDepth = 0;

    // Reused row of ARGB pixels for drawRGB.
    private int[] rgbRow;

    public Graphics2(Graphics g) {
        gfx = g;
    }

    // State

    public void save() {
        // states and fonts double together, so depth * 7 always stays inside states.
        if (depth == fonts.length) {
            int[] s = new int[states.length * 2];
            System.arraycopy(states, 0, s, 0, states.length);
            states = s;
            Font[] f = new Font[fonts.length * 2];
            System.arraycopy(fonts, 0, f, 0, fonts.length);
            fonts = f;
        }
        int i = depth * 7;
        states[i] = gfx.getColor();
        states[i + 1] = gfx.getStrokeStyle();
        states[i + 2] = fontSlot;
        // The clip is kept with the translation added, so restore places it in the same screen
        // spot after a later translate. Clip x 10 under translate 5 is stored as 15; under
        // translate 20 it is restored as -5.
        states[i + 3] = gfx.getClipX() + gfx.getTranslateX();
        states[i + 4] = gfx.getClipY() + gfx.getTranslateY();
        states[i + 5] = gfx.getClipWidth();
        states[i + 6] = gfx.getClipHeight();
        fonts[depth++] = gfx.getFont();
    }

    // Does nothing when nothing was saved.
    public void restore() {
        if (depth == 0) {
            return;
        }
        int i = --depth * 7;
        gfx.setColor(states[i]);
        gfx.setStrokeStyle(states[i + 1]);
        fontSlot = states[i + 2];
        gfx.setClip(states[i + 3] - gfx.getTranslateX(), states[i + 4] - gfx.getTranslateY(),
                states[i + 5], states[i + 6]);
        gfx.setFont(fonts[depth]);
        // Cleared so the popped level no longer holds a Font reference.
        fonts[depth] = null;
    }

    public void pushClip() {
        // Doubles when full, like save().
        if (clipDepth * 4 == clips.length) {
            int[] c = new int[clips.length * 2];
            System.arraycopy(clips, 0, c, 0, clips.length);
            clips = c;
        }
        int i = clipDepth++ * 4;
        clips[i] = gfx.getClipX() + gfx.getTranslateX();
        clips[i + 1] = gfx.getClipY() + gfx.getTranslateY();
        clips[i + 2] = gfx.getClipWidth();
        clips[i + 3] = gfx.getClipHeight();
    }

    public void popClip() {
        // An unmatched pop is ignored, like restore().
        if (clipDepth == 0) {
            return;
        }
        int i = --clipDepth * 4;
        gfx.setClip(clips[i] - gfx.getTranslateX(), clips[i + 1] - gfx.getTranslateY(),
                clips[i + 2], clips[i + 3]);
    }

    public void setClip(int x, int y, int w, int h) {
        gfx.setClip(x, y, w, h);
    }

    public int clipX() {
        return gfx.getClipX();
    }

    public int clipY() {
        return gfx.getClipY();
    }

    public int clipWidth() {
        return gfx.getClipWidth();
    }

    public int clipHeight() {
        return gfx.getClipHeight();
    }

    public void translate(int x, int y) {
        gfx.translate(x, y);
    }

    public void setColor(int rgb) {
        gfx.setColor(rgb);
    }

    // Selects the font of a TextUtil font slot.
    public void setFont(int slot) {
        // A slot with no font leaves both the font and fontSlot unchanged.
        Font f = TextUtil.getFont(slot);
        if (f != null) {
            gfx.setFont(f);
            fontSlot = slot;
        }
    }

    public void setFont(Font f) {
        gfx.setFont(f);
        // -1 makes slot() look the font's slot up only when it is needed.
        fontSlot = -1;
    }

    public Font getFont() {
        return gfx.getFont();
    }

    // Border styles dotted (27) and dashed (28) draw dotted; any other value draws solid.
    public void setStroke(int style) {
        gfx.setStrokeStyle(style == 27 || style == 28 ? Graphics.DOTTED : Graphics.SOLID);
    }

    private int slot() {
        if (fontSlot < 0) {
            // Cached until the next setFont.
            fontSlot = TextUtil.fontKey(gfx.getFont());
        }
        return fontSlot;
    }

    // Shapes

    public void drawLine(int x1, int y1, int x2, int y2) {
        gfx.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int w, int h) {
        gfx.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        gfx.drawRect(x, y, w, h);
    }

    // A 1-px outline covering x..x+w and y..y+h, like drawRect.
    public void drawFrame(int x, int y, int w, int h) {
        gfx.drawRect(x, y, w, h);
    }

    // Fills the columns x..x+w-1 over the whole clip height with an ARGB colour, blending its
    // alpha. Alpha 0 means a plain RGB value and is drawn opaque.
    public void fillRow(int x, int y, int w, int argb) {
        int alpha = argb >>> 24;
        int cx = gfx.getClipX();
        int cy = gfx.getClipY();
        int ch = gfx.getClipHeight();
        // Only the horizontal span is cut to the clip; the full clip height is always filled.
        int left = Math.max(x, cx);
        int right = Math.min(x + w, cx + gfx.getClipWidth());
        if (right <= left || ch <= 0) {
            return;
        }
        // The current colour is put back after the fill.
        if (alpha == 0 || alpha == 0xFF) {
            int c = gfx.getColor();
            gfx.setColor(argb & 0xFFFFFF);
            gfx.fillRect(left, cy, right - left, ch);
            gfx.setColor(c);
            return;
        }
        // Scanlength 0 repeats the single row on every line. A width of 40 over a clip 20 high
        // takes one 40-entry array for 800 pixels.
        gfx.drawRGB(row(argb, right - left), 0, 0, left, cy, right - left, ch, true);
    }

    public void fillRounded(int x, int y, int w, int h, int arc) {
        gfx.fillRoundRect(x, y, w, h, arc, arc);
    }

    // Text

    public void drawChars(char[] c, int off, int len, int x, int y) {
        gfx.drawChars(c, off, len, x, y, TOP_LEFT);
    }

    public void drawString(String s, int x, int y) {
        gfx.drawString(s, x, y, TOP_LEFT);
    }

    // Draws s in the box: hAlign and vAlign are 1 = left/top, 2 = centre, 3 = right/bottom.
    public void drawString(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        if (s == null) {
            return;
        }
        Font f = gfx.getFont();
        int sw = f.stringWidth(s);
        int fh = f.getHeight();
        if (hAlign == 2) {
            // Text wider than the box gets a negative offset and starts left of x. With w 100 and
            // sw 60, x moves by 20.
            x += (w - sw) >> 1;
        } else if (hAlign == 3) {
            x += w - sw;
        }
        if (vAlign == 2) {
            y += (h - fh) >> 1;
        } else if (vAlign == 3) {
            y += h - fh;
        }
        gfx.drawString(s, x, y, TOP_LEFT);
    }

    // One line in the box, cut to the width with the suffix as TextUtil.ellipsize does. The last
    // two arguments keep the callers' shape and change nothing.
    public void drawEllipsis(String s, int x, int y, int w, int h, int hAlign, int vAlign, String suffix,
            boolean flag, int extra) {
        // slot() is the current font's slot, so the cut is measured with the font being drawn.
        drawString(TextUtil.ellipsize(s, w, slot(), suffix), x, y, w, h, hAlign, vAlign);
    }

    // Text wrapped to the width, line after line from the top of the box.
    public void drawTextBox(char[] c, int x, int y, int w, int h) {
        if (c == null) {
            return;
        }
        int slot = slot();
        // Lines advance by the slot's line height, not Font.getHeight.
        int lineH = TextUtil.getFontLineHeight(slot);
        int start = 0;
        int bottom = y + h;
        // A line is drawn only if it starts above bottom, so the last line may reach past the box.
        while (start < c.length && y < bottom) {
            int end = TextUtil.nextLine(c, start, w, slot, null);
            // A negative result from nextLine ends the drawing.
            if (end < 0) {
                break;
            }
            if (end <= start) {
                // A character wider than the box still takes a line of its own.
                end = start + 1;
            }
            int stop = end;
            // Trailing CR and LF characters are not drawn.
            while (stop > start && (c[stop - 1] == '\n' || c[stop - 1] == '\r')) {
                stop--;
            }
            if (stop > start) {
                gfx.drawChars(c, start, stop - start, x, y, TOP_LEFT);
            }
            // CR LF ends one line, not two.
            if (c[end - 1] == '\r' && end < c.length && c[end] == '\n') {
                end++;
            }
            start = end;
            y += lineH;
        }
    }

    // Fills and images

    // n bands in the colours c[first..first+n-1], stacked top to bottom when vertical,
    // otherwise left to right. n = 1 is a flat fill.
    public void drawTiles(int[] c, int x, int y, int w, int h, boolean vertical, int first, int n) {
        if (n <= 0 || w <= 0 || h <= 0) {
            return;
        }
        int color = gfx.getColor();
        int size = vertical ? h : w;
        for (int i = 0; i < n; i++) {
            // Integer bounds share out the size: 10 in 3 bands gives 0-3, 3-6 and 6-10. When n
            // exceeds size, some bands are empty and skipped.
            int from = size * i / n;
            int to = size * (i + 1) / n;
            if (to <= from) {
                continue;
            }
            gfx.setColor(c[first + i]);
            if (vertical) {
                gfx.fillRect(x, y + from, w, to - from);
            } else {
                gfx.fillRect(x + from, y, to - from, h);
            }
        }
        // The caller's colour is put back.
        gfx.setColor(color);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        if (img != null) {
            gfx.drawImage(img, x, y, anchor);
        }
    }

    // The same as drawImage(img, x, y, anchor); ctx is the caller's image set.
    public void drawImage(Image img, Object ctx, int x, int y, int anchor, boolean flag) {
        drawImage(img, x, y, anchor);
    }

    // A translucent outline of the box x..x+w-1, y..y+h-1 in argb[0], with `corner` pixels
    // left out at each end of every side.
    public void drawGlow(int[] argb, int x, int y, int w, int h, int corner) {
        int hw = w - 2 * corner;
        int vh = h - 2 * corner;
        // At least one entry, so the side calls have a pixel even when hw is 0 or less.
        int[] px = row(argb[0], Math.max(hw, 1));
        if (hw > 0) {
            gfx.drawRGB(px, 0, 0, x + corner, y, hw, 1, true);
            gfx.drawRGB(px, 0, 0, x + corner, y + h - 1, hw, 1, true);
        }
        if (vh > 0) {
            // Scanlength 0 repeats the one pixel down the side.
            gfx.drawRGB(px, 0, 0, x, y + corner, 1, vh, true);
            gfx.drawRGB(px, 0, 0, x + w - 1, y + corner, 1, vh, true);
        }
    }

    // A translucent line from (x1, y1) to (x2, y2) in argb[0].
    public void drawGlowEdge(int[] argb, int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        for (int i = 0; i <= steps; i++) {
            // Rounds to the nearest pixel by adding half a step before dividing. The sign matches
            // dx because Java division truncates toward zero. From (0,0) to (3,1) it draws (0,0)
            // (1,0) (2,1) (3,1).
            int px = steps == 0 ? x1 : x1 + (2 * dx * i + (dx < 0 ? -steps : steps)) / (2 * steps);
            int py = steps == 0 ? y1 : y1 + (2 * dy * i + (dy < 0 ? -steps : steps)) / (2 * steps);
            gfx.drawRGB(argb, 0, 0, px, py, 1, 1, true);
        }
    }

    // The first n entries of the shared pixel row, all set to argb.
    private int[] row(int argb, int n) {
        // The row only grows. Its contents are overwritten on every call, so use the result before
        // the next row() call.
        if (rgbRow == null || rgbRow.length < n) {
            rgbRow = new int[n];
        }
        for (int i = 0; i < n; i++) {
            rgbRow[i] = argb;
        }
        return rgbRow;
    }
}
