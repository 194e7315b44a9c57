/*
 * Builds and paints a layout tree for markup content. Each Widget keeps its children (raw tag byte
 * arrays for leaves, nested Widgets for containers) and four parallel arrays holding each child's
 * position and size, so a node's own box lives in its parent's arrays and the root's size lives in
 * the HtmlWriter. layout walks the children, sizes leaves through adjustRun and wraps text into
 * slices. It queues placed items in writer.lines and flushes each finished line through
 * layoutLines, which aligns the line vertically and writes the offsets back; tables go through
 * collectTableCells and layoutTable instead. Reflow is incremental: pendingMinY marks dirty nodes,
 * raiseMinY and reset dirty them, and layout clears the mark before working. paint then walks the
 * same tree, translating into each container's origin and dispatching on the tag's first byte to
 * the painters below.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A node owns its children's geometry: xs, ys, widths and heights at index i describe children[i],
 * and xOfSelf, widthOfSelf and the like find a node's own box by looking itself up in its parent's
 * arrays.
 */
public final class Widget {
    public Object[] children;  // child elements: byte[] for leaf content, Widget for containers
    public short childCount;   // number of active child elements
    /**
     * For a child whose tag byte is 32, xs and widths hold indexes into writer.shortTables and ys
     * and heights hold indexes into writer.intTables; setRunSizes writes them and the lookup
     * methods read them back.
     */
    public short[] xs;         // child X positions (or span table index for split text runs)
    public int[] ys;           // child Y positions (or span table index for split text runs)
    public short[] widths;     // child widths (or span table index for split text runs)
    public int[] heights;      // child heights (or span table index for split text runs)
    public Widget parent;      // parent element reference for tree navigation
    public byte[] data;        // raw tag bytes [type, attribute length, attrs..., args...]
    /**
     * layout tests only for 32767 (skip), -32768 (run with no children) or anything else (relayout
     * from child 0), so the stored index decides whether work happens but not where it starts.
     */
    public short pendingMinY;  // first child index that needs reflow, 32767 when clean

    /**
     * Starts with room for 16 children and fills every slot with the sentinels 4095 (X, width) and
     * 1048575 (Y, height), so a slot never written reads as unplaced to isFixedSize, hasFixedSize
     * and paint.
     */
    public Widget() {
        childCount = 0;
        children = null;
        parent = null;
        data = null;
        // 32767 marks the node clean, so a fresh node does nothing in layout until raiseMinY,
        // clearMinY or reset lowers this value.
        pendingMinY = 32767;
        children = new Object[16];
        xs = new short[16];
        ArrayUtil.fill(xs, (short) 4095);
        ys = new int[16];
        ArrayUtil.fill(ys, 1048575);
        widths = new short[16];
        ArrayUtil.fill(widths, (short) 4095);
        heights = new int[16];
        ArrayUtil.fill(heights, 1048575);
    }

    // Propagates a reflow boundary upward through the ancestors
    //   y = child index from which reflow is needed
    public final void raiseMinY(int y) {
        // Walks from this node up to the root; after each level y is replaced by the current
        // node's index in its parent, so each ancestor records the slot on the path down to here.
        // Example: this node at index 3 of its parent, raiseMinY(5) lowers this.pendingMinY to at
        // most 5 and the parent's to at most 3.
        for (Widget n = this;; n = n.parent) {
            if (y < n.pendingMinY)
                n.pendingMinY = (short) y;
            // The root has no parent index to look up, so the walk ends there.
            if (n.parent == null)
                break;
            y = n.parent.indexOfChild(n);
        }
    }

    // Marks this element and all descendant containers for reflow from their first child
    //   visitor = passed through to the descendants
    public final void clearMinY(Object visitor) {
        // Only a positive value is zeroed here, so a negative value on this node survives, while
        // each container child below is forced to 0 unconditionally before the recursion.
        if (pendingMinY > 0)
            pendingMinY = 0;
        Widget w;
        for (int i = 0; i < childCount; i++)
            if (children[i] instanceof Widget) {
                w = (Widget) children[i];
                w.pendingMinY = 0;
                // The recursion reaches every container at any depth; leaf children carry no
                // pendingMinY and are skipped.
                w.clearMinY(visitor);
            }
    }

    // Marks this element, its ancestors and its descendants for full reflow
    public final void reset() {
        // raiseMinY first dirties the path to the root so layout from the top reaches this node,
        // then clearMinY dirties the whole subtree so every descendant is laid out again.
        raiseMinY(0);
        clearMinY(null);
    }

    // Finds the index of a child within this element
    //   child = target child object
    public final int indexOfChild(Object child) {
        int i;
        // Scans backwards comparing references, so if the same object sits in two slots the higher
        // index wins; -1 means the object is not a child here.
        for (i = childCount - 1; i >= 0; i--)
            if (children[i] == child)
                return i;
        return -1;
    }

    // Lays out the children of this element into lines within the given width
    //   availWidth = width available to this element
    //   flags = layout flags bitfield
    //   writer = HTML rendering context
    public final void layout(int availWidth, int flags, HtmlWriter writer) {
        // Any exception ends the pass silently, leaving whatever slots were written before the
        // failure.
        try {
            // A clean node does no work; an empty one that was never placed still gets a zero box
            // written into its parent slot (or a zero root size) so it reads as placed.
            if (pendingMinY == 32767) {
                if (childCount <= 0 && hasFixedSize())
                    setBounds(writer, 0, 0, 0, 0);
                return;
            }
            short oldMinY = pendingMinY;
            // Cleared before the children are processed so a raiseMinY made later in this same
            // pass, such as for an image still waiting to load, leaves the node dirty for the next
            // pass.
            pendingMinY = 32767;
            int style = styleOf(data);
            int fixedWidth = 0;
            int hMargins = marginLeft(data, writer, availWidth) + marginRight(data, writer, availWidth);
            int hInsets = insetLeft(data, writer, availWidth) + insetRight(data, writer, availWidth);
            // Property 42 gives a fixed width, resolved against availWidth; flag bit 1 suppresses
            // it.
            if (style != -1 && !BitUtil.hasBit(flags, 1))
                fixedWidth = readFontPart(42, style, writer, availWidth);
            int display = resolveAlign(this, writer);
            int width;
            // By operator precedence this reads (no flag bit 1 and display 50) or display 41 or
            // display 37; such nodes shrink to the preferred width measured by measureAll, and
            // flag bit 2 is set so that adjustRun is skipped for leaf runs during this pass.
            if (!BitUtil.hasBit(flags, 1) && display == 50 || display == 41 || display == 37) {
                width = measureAll(writer, availWidth, true, false)[0];
                flags |= 2;
            } else if (fixedWidth > 0) {
                // A fixed width excludes the insets, so they are added back to get the outer box
                // width.
                width = fixedWidth + hInsets;
            } else {
                width = availWidth - hMargins;
            }
            // The box never exceeds the space left after margins and is never negative. Example:
            // availWidth 200, margins 10 and 10, fixed width 300 gives min(180, 300) = 180.
            int outerWidth = Math.max(0, Math.min(availWidth - hMargins, width));
            // The new width is stored now while the old height is kept; the final setExtent after
            // the loop replaces the height.
            setExtent(writer, outerWidth, heightOfSelf(this, writer));
            // Only -32768 skips the child loop by starting past any real child count; every other
            // dirty value restarts at child 0.
            int start = oldMinY == -32768 ? 32767 : 0;
            int lineHeight = 0;
            if (style != -1)
                lineHeight = readFontPart(12, style, writer, 0);
            if (lineHeight <= 0)
                lineHeight = (TextUtil.getFontLineHeight(defaultSize(writer, style)) * 12 + 9) / 10;
            int charPos = -1;
            int y = 0 + insetTop(data, writer);
            int left = insetLeft(data, writer, availWidth);
            int right = insetRight(data, writer, availWidth);
            int lineX = left;
            int innerWidth = outerWidth - left - right;
            char[] chars = null;
            int font = 0;
            // Entries this pass adds to writer.lines start at firstLine, and layoutLines only
            // consumes entries from there, so entries queued by an enclosing layout stay untouched
            // while nested children lay out.
            int firstLine = writer.lines.size();
            // remaining is the free width on the current line; it is reset to innerWidth each time
            // a line is flushed.
            int remaining = innerWidth;
            int index = start;
            while (index < childCount) {
                byte[] tag = HtmlWriter.childTag(this, index);
                // Non-renderable tags take no space and get no position.
                if (!HtmlWriter.isRenderable(tag[0])) {
                    index++;
                    continue;
                }
                int childStyle = styleOf(tag);
                int childDisplay = resolveAlign(children[index], writer);
                // Margins of inline-style children (display 37, 41 or 50) are taken off the
                // current line before the child is placed.
                if (childDisplay == 37 || childDisplay == 41 || childDisplay == 50)
                    remaining = remaining - marginLeft(tag, writer, innerWidth) - marginRight(tag, writer, innerWidth);
                // Leaf sizes are recomputed unless the node is being shrink-wrapped (flag bit 2).
                if (children[index] instanceof byte[] && !BitUtil.hasBit(flags, 2))
                    adjustRun(tag, index, innerWidth, writer);
                switch (tag[0]) {
                case 0:
                case 32: {
                    // Tag 0 is a plain text run and tag 32 a run already split over several lines;
                    // both are re-wrapped from scratch here.
                    int[] cell = new int[4];
                    // A run is decoded once and then consumed slice by slice over several turns of
                    // the loop; chars becomes null only when the run is finished or dropped, and
                    // charPos is where the next slice begins.
                    if (chars == null) {
                        chars = text(tag, writer).toCharArray();
                        charPos = 0;
                        font = defaultSize(writer, childStyle);
                    }
                    int runLeft = insetLeft(tag, writer, innerWidth);
                    int runRight = insetRight(tag, writer, innerWidth);
                    // If the padding leaves less room than the run's first character, the line
                    // width is widened to the full available width minus this node's insets so at
                    // least one character can fit.
                    if (innerWidth - runLeft - runRight < TextUtil.charWidth(font, chars[0]))
                        remaining = innerWidth = availWidth - left - right;
                    // No room even for the run's own padding: the current line is flushed and the
                    // slice starts on a fresh one.
                    if (remaining <= runLeft + runRight) {
                        y = layoutLines(writer, y, lineX, innerWidth, lineHeight, remaining, firstLine);
                        remaining = innerWidth;
                    }
                    // writer.pos is an in and out buffer for wrapLength; pos[2] is primed with the
                    // line width and afterwards holds the width of the slice that was taken.
                    writer.pos[2] = innerWidth;
                    // wrapLength returns the end of the slice that fits in the remaining width:
                    // greater than charPos means progress, -1 drops the run, and any other value
                    // means nothing fitted on this line.
                    int end = TextUtil.wrapLength(chars, charPos, remaining - runLeft - runRight, font, writer.pos);
                    if (end > charPos) {
                        charPos = end;
                        writer.pos[2] += runLeft + runRight;
                        cell[2] = writer.pos[2];
                        cell[3] = TextUtil.getFontLineHeight(font);
                        // Each slice is remembered with its end index so setRunSizes can later
                        // build the per-line tables from writer.cells.
                        writer.cells.addElement(new Object[] { cell, new Integer(charPos) });
                        // The run goes on: its entry points at the last slice's cell, the line is
                        // flushed with the slice width deducted from the free space, and the loop
                        // re-enters the same index to wrap the rest on the next line.
                        if (charPos < chars.length) {
                            // the run continues on the next line
                            writer.lines.addElement(new Object[] { tag,
                                    ((Object[]) writer.cells.lastElement())[0],
                                    new Integer(index), new Integer(writer.cells.size() - 1) });
                            y = layoutLines(writer, y, lineX, innerWidth, lineHeight,
                                    remaining - writer.pos[2], firstLine);
                            remaining = innerWidth;
                            continue;
                        }
                        // setRunSizes returns true when the run ended up in more than one slice;
                        // only then does the entry carry the slice number that layoutLines uses to
                        // write the position into the span tables.
                        if (setRunSizes(writer, index, tag))
                            writer.lines.addElement(new Object[] { tag, cell, new Integer(index),
                                    new Integer(writer.cells.size() - 1) });
                        else
                            writer.lines.addElement(new Object[] { tag, cell, new Integer(index) });
                        chars = null;
                        index++;
                        // Cells belong to one run only and are cleared before the next run starts
                        // collecting.
                        writer.cells.removeAllElements();
                        remaining -= writer.pos[2];
                        continue;
                    }
                    // -1 from wrapLength ends the run: nothing more is placed for it and the next
                    // child is processed.
                    if (end == -1) {
                        chars = null;
                        writer.cells.removeAllElements();
                        index++;
                        continue;
                    }
                    // Nothing fitted: zero free space makes the next turn flush the current line
                    // first and retry the same slice on a fresh line.
                    remaining = 0;
                    continue;
                }
                case 2:
                    // Tag 2 forces a line break: the pending entries are flushed and the line
                    // starts empty.
                    y = layoutLines(writer, y, lineX, innerWidth, lineHeight, remaining, firstLine);
                    remaining = innerWidth;
                    index++;
                    continue;
                default: {
                    // Tag 25 whose second id argument is 1 takes no space here; measureAll skips
                    // the same case.
                    if (tag[0] == 25 && readArg(tag, HtmlWriter.idArgs, 1) == 1) {
                        index++;
                        continue;
                    }
                    if (children[index] instanceof Widget) {
                        // A block child (display 38) ends the current line before it is laid out,
                        // so it starts on its own row.
                        if (childDisplay == 38) {
                            y = layoutLines(writer, y, lineX, innerWidth, lineHeight, remaining, firstLine);
                            remaining = innerWidth;
                        }
                        // Tag 19 uses layoutTable only when flag bit 1 is set, and falls back to
                        // plain layout when layoutTable returns false; every other container goes
                        // straight to layout.
                        if (tag[0] != 19 || !BitUtil.hasBit(flags, 1)
                                || !((Widget) children[index]).layoutTable(innerWidth, flags, writer))
                            ((Widget) children[index]).layout(innerWidth, flags, writer);
                    }
                    if (childDisplay == 38) {
                        // block child: placed on its own row
                        if (index == 0 || !(children[index - 1] instanceof Widget))
                            y += marginTop(tag, writer);
                        int offsetX = -1;
                        int tagStyle = styleOf(tag);
                        if (tagStyle != -1) {
                            int kind = writer.attrs.kind(tagStyle, 25);
                            int value = writer.attrs.value(tagStyle, 25);
                            // Kind 16 with value 1 centres the block: (innerWidth - width) >> 1,
                            // so innerWidth 200 and width 120 give 40; otherwise property 25 is
                            // used as an offset.
                            if (kind == 16 && value == 1)
                                offsetX = innerWidth - widths[index] >> 1;
                            else
                                offsetX = readFontPart(25, tagStyle, writer, innerWidth);
                        }
                        // -1 means no style, so the block sits at the line start.
                        setOffset(index, offsetX == -1 ? lineX : lineX + offsetX, y);
                        int bottom = y + heights[index];
                        int gap = marginBottom(tag, writer);
                        // Adjacent containers collapse margins: the gap is the larger of this
                        // bottom margin and the next top margin, so 10 and 16 give 16 rather than
                        // 26.
                        if (index + 1 < childCount && children[index + 1] instanceof Widget)
                            gap = Math.max(gap, marginTop(((Widget) children[index + 1]).data, writer));
                        y = bottom + gap;
                    } else {
                        // Inline children become one cell on the current line; their X and Y are
                        // set when the line is flushed.
                        int[] cell = new int[4];
                        short cellWidth = widths[index];
                        cell[2] = cellWidth;
                        cell[3] = heights[index];
                        // A child wider than the free space starts a new line; a child wider than
                        // a whole line is still placed and overflows.
                        if (cellWidth > remaining) {
                            y = layoutLines(writer, y, lineX, innerWidth, lineHeight, remaining, firstLine);
                            remaining = innerWidth;
                        }
                        writer.lines.addElement(new Object[] { tag, cell, new Integer(index) });
                        // Zero or negative widths take no room on the line.
                        if (cellWidth > 0)
                            remaining -= cellWidth;
                    }
                    index++;
                    int tagFlags;
                    // An image tag with neither flag bit 1 nor 2 set, with Config.mode nonzero and
                    // writer flag 32 set, marks this node dirty again from the next child, so the
                    // next pass lays it out again.
                    if (HtmlWriter.isImageTag(tag[0]) && Config.mode != 0
                            && !BitUtil.hasBit(tagFlags = HtmlWriter.tagFlags(tag), 1)
                            && !BitUtil.hasBit(tagFlags, 2) && BitUtil.hasBit(writer.flags, 32))
                        raiseMinY(index);
                    continue;
                }
                }
            }
            // The last, possibly partial, line is flushed; its bottom is where the content ends.
            int bottom = layoutLines(writer, y, lineX, innerWidth, lineHeight, remaining, firstLine);
            int height = bottom + insetBottom(data, writer);
            if (style != -1)
                height = Math.max(height, writer.attrs.resolve(style, 43, 0));
            setExtent(writer, outerWidth, height);
        } catch (Exception exception) {
        }
    }

    // Computes the size of a leaf child from its content and style
    //   run = tag byte array for this run
    //   index = child position index
    //   availWidth = available inner width
    //   writer = HTML rendering context
    private void adjustRun(byte[] run, int index, int availWidth, HtmlWriter writer) {
        // Inline tags and line breaks keep their slot size unchanged.
        if (HtmlWriter.isInlineTag(run[0]) || run[0] == 2)
            return;
        // resize starts true only for a child that still needs sizing (see isFixedSize); the slot
        // size is written back only if it ends true.
        boolean resize = isFixedSize(writer, index);
        int width = widths[index];
        int height = heights[index];
        int style = styleOf(run);
        int cssWidth = readFontPart(42, style, writer, availWidth);
        int cssHeight = readFontPart(43, style, writer, 0);
        // Images lacking a CSS width or height are sized from the loaded image data or from a
        // placeholder.
        if (HtmlWriter.isImageTag(run[0]) && (cssWidth == 0 || cssHeight == 0)) {
            try {
                // Tag 3 and the other image tags use different argument maps; in both, argument 0
                // is the image id and argument 1 the offset of the alternative text.
                int imageId = readArg(run, run[0] == 3 ? HtmlWriter.imageArgs : HtmlWriter.imageArgsAlt, 0);
                int tagFlags = HtmlWriter.tagFlags(run);
                if (!BitUtil.hasBit(tagFlags, 1) && !BitUtil.hasBit(tagFlags, 2)) {
                    int[] size = null;
                    byte[] imageData;
                    // Real image data gives the true size and always forces a resize.
                    if ((imageData = writer.resources.get(imageId)) != null) {
                        size = TextUtil.imageSize(imageData);
                        resize = true;
                        // After the size is taken from real image data the tag is marked with
                        // HtmlWriter.markSized, and the same happens on the other path once a
                        // positive size is known.
                        HtmlWriter.markSized(run);
                    } else if (isFixedSize(writer, index)) {
                        // no image yet: size a placeholder around the alternative text
                        size = new int[2];
                        String alt;
                        if (StringUtil.isEmpty(alt = TextCodec.decode(run,
                                readArg(run, run[0] == 3 ? HtmlWriter.imageArgs : HtmlWriter.imageArgsAlt, 1)))) {
                            // With no alternative text the placeholder is 18 by 14.
                            size[0] = 18;
                            size[1] = 14;
                        } else {
                            byte font = TextUtil.getFontSlot(0, 8);
                            // Alternative text width plus 18, capped at half of writer.maxWidth;
                            // the height is at least 14. Example: text 60 wide with maxWidth 240
                            // gives min(78, 120) = 78.
                            size[0] = Math.min(TextUtil.stringWidth(font, alt) + 18, writer.maxWidth / 2);
                            size[1] = Math.max(14, TextUtil.getFontLineHeight(font));
                        }
                    }
                    // Only a positive size replaces the current slot size; otherwise the old
                    // values are kept.
                    if (size != null && size[0] > 0 && size[1] > 0) {
                        width = size[0];
                        height = size[1];
                    }
                }
            } catch (Exception exception) {
            }
        } else {
            // Width kind 1 forces the resize even for an already placed child.
            if (style != -1 && writer.attrs.kind(style, 42) == 1)
                resize = true;
            int hInsets = readFontPart(41, style, writer, availWidth) + readFontPart(39, style, writer, availWidth);
            int hMargins = readFontPart(25, style, writer, availWidth) + readFontPart(23, style, writer, availWidth);
            // Properties 41 and 39 are the horizontal padding and 25 and 23 the margins, as in
            // insetLeft and marginLeft. Example: CSS width 100, padding 5 and 5, availWidth 100,
            // no margins gives min(110, 100) = 100.
            if (resize) {
                if (cssWidth > 0)
                    width = cssWidth + hInsets;
                width = Math.min(width, availWidth - hMargins);
                if (cssHeight > 0)
                    height = cssHeight + readFontPart(38, style, writer, availWidth)
                            + readFontPart(40, style, writer, availWidth);
            }
            // Tag 13 is sized from its label: text width plus 10 and font line height plus 6, each
            // at least the CSS size, but only when property 51 (the background image id read by
            // paintImageTiles) is negative.
            if (run[0] == 13) {
                String label = Blob.valueOf(writer.pool, run);
                if (style != -1) {
                    int font = defaultSize(writer, style);
                    if (writer.attrs.value(style, 51) < 0) {
                        width = Math.max(cssWidth, TextUtil.stringWidth(font, label) + 10);
                        height = Math.max(cssHeight, TextUtil.getFontLineHeight(font) + 6);
                    }
                }
            }
            // Image tags that now have a positive size are marked as sized.
            if (HtmlWriter.isImageTag(run[0]) && width > 0 && height > 0)
                HtmlWriter.markSized(run);
        }
        if (resize)
            setSpan(index, width, height);
    }

    // Measures and positions a table layout for this node
    //   avail = available width
    //   flags = layout flags bitfield
    //   writer = HTML rendering context
    private boolean layoutTable(int avail, int flags, HtmlWriter writer) {
        // Returns false so that the caller falls back to plain layout when there are no rows or
        // columns or when the column minimums exceed the space; otherwise it sizes the columns,
        // lays out every row and cell and sets the table's extent. Column widths come from three
        // steps: totals per kind of column, the table width, then each column's share.
        int style = styleOf(data);
        Object[] tableInfo = collectTableCells(writer, avail);
        Object[][][] grid = (Object[][][]) tableInfo[0];
        int[][] colData = (int[][]) tableInfo[1];
        Widget[] rowWidgets = (Widget[]) tableInfo[2];
        int rowCount = ((int[]) tableInfo[3])[0];
        int colCount = ((int[]) tableInfo[3])[1];
        if (rowCount > 0 && colCount > 0) {
            int[] colWidths = new int[colCount];
            int left = insetLeft(data, writer, avail);
            int right = insetRight(data, writer, avail);
            int maxWidth = avail - marginLeft(data, writer, avail) - marginRight(data, writer, avail) - left - right;
            int cssWidth = Math.min(readFontPart(42, style, writer, avail), maxWidth);
            int tableWidth = 0;
            int minTotal = 0;
            int percentTotal = 0;
            int fixedTotal = 0;
            int minFree = 0;
            int prefFree = 0;
            int percentSpace = 0;
            int extra = 0;
            int usePreferred = 0;
            int useMinimum = 0;
            int prefRest = 0;
            int minRest = 0;
            // colData columns: [0] preferred, [1] minimum, [2] percent, [3] fixed width
            for (int col = 0; col < colCount; col++) {
                // Every column counts toward the minimum total, including the percent ones.
                minTotal += colData[col][1];
                // Percent columns are accepted while the running total stays at or below 100; a
                // later one that would pass 100 is zeroed and treated as an ordinary column.
                // Example: 60, 30 and 20 percent accepts the first two, and the third is dropped
                // because 90 is more than 80.
                if (colData[col][2] > 0 && percentTotal <= 100 - colData[col][2]) {
                    percentTotal += colData[col][2];
                } else {
                    if (colData[col][2] > 0)
                        colData[col][2] = 0;
                    prefRest += colData[col][0];
                    minRest += colData[col][1];
                    // Non-percent columns are fixed when they have a fixed width, otherwise free;
                    // only free columns feed minFree and prefFree.
                    if (colData[col][3] > 0) {
                        fixedTotal += colData[col][3];
                    } else {
                        minFree += colData[col][1];
                        prefFree += colData[col][0];
                    }
                }
            }
            // The minimums alone do not fit, so the table cannot be laid out this way.
            if (minTotal > maxWidth)
                return false;
            // A CSS width larger than the minimum total becomes the table width; a CSS width at or
            // below it forces every column to its minimum.
            if (minTotal < cssWidth && cssWidth > 0) {
                tableWidth = cssWidth;
            } else if (cssWidth > 0) {
                useMinimum = 1;
                tableWidth = minTotal;
            }
            if (useMinimum == 0) {
                int contentWidth;
                if (percentTotal != 0) {
                    if (tableWidth == 0) {
                        int needed;
                        // The width needed so the non-percent columns get their preferred widths
                        // from the share left over, rounded up since 99 - percentTotal is the
                        // divisor minus one. Example: prefRest 120 at 40 percent gives 12059 / 60
                        // = 200; at 100 percent, or when the result is too wide, maxWidth is used.
                        if (percentTotal != 100
                                && (needed = (prefRest * 100 + 99 - percentTotal) / (100 - percentTotal)) < maxWidth)
                            tableWidth = needed;
                        else
                            tableWidth = maxWidth;
                    }
                    // The non-percent part never drops below the sum of those columns' minimums,
                    // and the rest goes to percent columns. Example: table 200 at 40 percent gives
                    // contentWidth 120 and percentSpace 80.
                    if ((contentWidth = tableWidth * (100 - percentTotal) / 100) < minRest)
                        contentWidth = minRest;
                    percentSpace = tableWidth - contentWidth;
                } else {
                    if (tableWidth == 0) {
                        // Without percent columns the table is as wide as its free preferred
                        // widths plus fixed widths, capped at maxWidth.
                        if (prefFree + fixedTotal < maxWidth)
                            tableWidth = prefFree + fixedTotal;
                        else
                            tableWidth = maxWidth;
                    }
                    contentWidth = tableWidth;
                }
                // If preferred widths fit, the leftover is spread on top of them; if only minimums
                // fit, it is spread on top of minimums; if neither fits, fixed columns are shrunk
                // and nothing is spread.
                if (prefFree + fixedTotal <= contentWidth) {
                    usePreferred = 1;
                    extra = contentWidth - prefFree - fixedTotal;
                } else if (minFree + fixedTotal <= contentWidth) {
                    extra = contentWidth - minFree - fixedTotal;
                } else {
                    // shrink fixed columns proportionally
                    int excess = minFree + fixedTotal - contentWidth;
                    for (int col = 0; col < colCount; col++) {
                        if (colData[col][3] > 0) {
                            // Each fixed column loses a share of the excess proportional to its
                            // width among the fixed columns not yet cut, and the totals shrink as
                            // it goes, so the cuts add up to the whole excess. Example: excess 30,
                            // fixed 100 and 50 gives 30*100/150 = 20, then 10*50/50 = 10.
                            int cut = excess * colData[col][3] / fixedTotal;
                            fixedTotal -= colData[col][3];
                            colData[col][3] -= cut;
                            excess -= cut;
                        }
                    }
                    extra = 0;
                }
            }
            for (int col = 0; col < colCount; col++) {
                if (useMinimum != 0) {
                    colWidths[col] = colData[col][1];
                } else if (colData[col][2] > 0) {
                    // Percent columns split percentSpace in proportion, with running remainders so
                    // rounding loses no width, and never go below their minimum. Example:
                    // percentSpace 80, columns of 30 and 10 percent give 80*30/40 = 60, then
                    // 20*10/10 = 20.
                    colWidths[col] = percentSpace * colData[col][2] / percentTotal;
                    colWidths[col] = Math.max(colData[col][1], colWidths[col]);
                    percentSpace -= colWidths[col];
                    percentTotal -= colData[col][2];
                } else if (colData[col][3] > 0) {
                    colWidths[col] = colData[col][3];
                } else {
                    if (usePreferred != 0)
                        colWidths[col] = colData[col][0];
                    else
                        colWidths[col] = colData[col][1];
                    // The extra width is shared in proportion to each column's preferred minus
                    // minimum, again with running remainders. Example: extra 30 and gaps of 20 and
                    // 10 give 20 then 10. When the totals match, all the extra goes to the first
                    // column whose two values differ.
                    if (prefFree != minFree) {
                        int share = extra * (colData[col][0] - colData[col][1]) / (prefFree - minFree);
                        colWidths[col] += share;
                        extra -= share;
                        prefFree -= colData[col][0];
                        minFree -= colData[col][1];
                    } else if (colData[col][0] != colData[col][1] && extra > 0) {
                        colWidths[col] += extra;
                        extra = 0;
                    }
                }
            }
            // Rows are stacked from the top inset; each row's height is the tallest single-row
            // cell, adjusted by spanning cells below.
            int top = insetTop(data, writer);
            int y = top;
            int rowIndex = 0;
            for (int child = 0; child < this.childCount; child++) {
                // Tag 20 children are rows; they are counted in the same order as
                // collectTableCells filled rowWidgets, so rowIndex matches.
                if (this.children[child] instanceof Widget && ((Widget) this.children[child]).data[0] == 20) {
                    int rowHeight = 0;
                    int cellX = 0;
                    int col = 0;
                    rowWidgets[rowIndex].moveTo(left, y);
                    Widget row = (Widget) this.children[child];
                    for (int cellIndex = 0; cellIndex < row.childCount; cellIndex++) {
                        if (row.children[cellIndex] instanceof Widget
                                && ((Widget) row.children[cellIndex]).data[0] == 21) {
                            int span = 1;
                            int rowSpan = 1;
                            Widget cell;
                            // A grid slot holds the cell and {rowSpan, colSpan}, or the table
                            // itself as a covered marker, or nothing.
                            if ((cell = (Widget) grid[rowIndex][col][0]) != null) {
                                span = ((int[]) grid[rowIndex][col][1])[1];
                                rowSpan = ((int[]) grid[rowIndex][col][1])[0];
                            }
                            int cellWidth = 0;
                            for (int k = 0; k < span; k++)
                                cellWidth += colWidths[col + k];
                            if (cell != null) {
                                // Cells are positioned inside their row widget, so X is relative
                                // to the row and Y is 0.
                                cell.moveTo(cellX, 0);
                                cell.layout(cellWidth, flags, writer);
                                // Row-spanning cells are left out here; their height is reconciled
                                // in the second pass.
                                if (rowSpan == 1)
                                    rowHeight = Math.max(rowHeight, heightOfSelf(cell, writer));
                            }
                            // A row-spanning cell is stored in the last row it covers, so the slot
                            // may hold a cell belonging to another row, or a covered marker; then
                            // the same row child is tried again at the next column.
                            if (row.children[cellIndex] != cell && cell != null
                                    || cell == null && grid[rowIndex][col][1] == this)
                                cellIndex--;
                            cellX += cellWidth;
                            col += span;
                        } else {
                            // Non-cell children of the row are set to the unplaced offset.
                            row.setOffset(cellIndex, 4095, 1048575);
                        }
                    }
                    // The row ends where the last cell ended, measured from the left inset.
                    int rowRight = left + cellX;
                    // Second pass over the grid row: spanning cells make the row tall enough, and
                    // shorter cells get their content shifted for vertical alignment.
                    for (int c = 0; c < colCount; c++) {
                        Widget cell;
                        if ((cell = (Widget) grid[rowIndex][c][0]) != null) {
                            int cellStyle = styleOf(cell.data);
                            int cellHeight = heightOfSelf(cell, writer);
                            int rowSpan = ((int[]) grid[rowIndex][c][1])[0];
                            int aboveHeight = 0;
                            int savedHeight = 0;
                            // The heights of the rows above are taken from the first cell found in
                            // each; rowHeight grows so the spanning cell fits, and savedHeight
                            // keeps this row's own share. Example: cell 100 over rows of 30 and
                            // 30, rowHeight 25 gives share max(40, 25) = 40 and rowHeight 100.
                            if (rowSpan > 1) {
                                for (int r = 1; r < rowSpan; r++) {
                                    for (int k = 0; k < colCount; k++) {
                                        if (grid[rowIndex - r][k][0] != null) {
                                            aboveHeight += heightOfSelf((Widget) grid[rowIndex - r][k][0], writer);
                                            break;
                                        }
                                    }
                                }
                                int max;
                                savedHeight = max = Math.max(cellHeight - aboveHeight, rowHeight);
                                rowHeight = max + aboveHeight;
                            }
                            if (cellHeight != rowHeight) {
                                // vertical alignment of the cell content within the row
                                int valign = 115;
                                if (cellStyle != -1)
                                    valign = writer.attrs.value(cellStyle, 60);
                                int shift = 0;
                                // 115 or 111 centre the content, 58 moves it to the bottom, and
                                // any other value leaves it at the top. Example: row 40, cell 20,
                                // centred gives a shift of 10.
                                if (valign != 115 && valign != 111) {
                                    if (valign == 58)
                                        shift = rowHeight - cellHeight;
                                } else {
                                    shift = rowHeight - cellHeight >> 1;
                                }
                                for (int k = 0; k < cell.childCount; k++) {
                                    byte[] tag;
                                    if (HtmlWriter.isRenderable((tag = HtmlWriter.childTag(cell, k))[0]) && tag[0] != 2) {
                                        if (tag[0] == 32) {
                                            // Split runs keep their per-line Y values in a table,
                                            // so each entry there is shifted; other children move
                                            // through their slot.
                                            short[] lineXs = cell.lookupSpansX(k, writer);
                                            int[] lineYs = cell.lookupRunYs(k, writer);
                                            if (lineXs != null && lineXs.length > 0) {
                                                for (int m = 0; m < lineXs.length; m++)
                                                    lineYs[m] += shift;
                                            }
                                        } else {
                                            cell.setOffset(k, cell.xs[k], cell.ys[k] + shift);
                                        }
                                    }
                                }
                                // The cell is stretched to the full row height.
                                cell.setExtent(writer, widthOfSelf(cell, writer), rowHeight);
                            }
                            if (rowSpan > 1) {
                                // For a spanning cell its own row widget is stretched to the
                                // combined height, then rowHeight goes back to this row's share
                                // before it is added to y.
                                cell.parent.setExtent(writer, widthOfSelf(cell.parent, writer), rowHeight);
                                rowHeight = savedHeight;
                            }
                        }
                    }
                    y += rowHeight;
                    rowWidgets[rowIndex++].setExtent(writer, rowRight - left, rowHeight);
                } else {
                    // Non-row children are stacked vertically at their existing X; split runs keep
                    // their positions, and childHeight sums their per-line heights.
                    if (HtmlWriter.childTag(this, child)[0] != 32)
                        setOffset(child, this.xs[child], y);
                    y += childHeight(writer, this, child);
                }
            }
            // The bottom padding and border close the table.
            setExtent(writer, tableWidth + left + right, y + insetBottom(data, writer));
            return true;
        }
        return false;
    }

    // Builds the table cell grid and per-column size data
    //   writer = HTML rendering context
    //   availWidth = available width for measuring cells
    private Object[] collectTableCells(HtmlWriter writer, int availWidth) {
        // Two passes: the first counts rows and columns, the second fills the grid and per-column
        // sizes. Returns {grid, colData, row widgets, {rowCount, colCount}}.
        int rowCount = 0;
        int colCount = 0;
        int row = 0;
        int widthKind = 0;
        int widthValue = 0;
        // A negative span argument is a row span; pendingSpans adds one column per span still open
        // to each row's count and drops by one after each row. colCount ends as the largest such
        // count.
        int pendingSpans = 0;
        for (int k = 0; k < this.childCount; k++) {
            if (this.children[k] instanceof Widget && ((Widget) this.children[k]).data[0] == 20) {
                rowCount++;
                int cols = 0;
                Widget rowWidget = (Widget) this.children[k];
                for (int c = 0; c < rowWidget.childCount; c++) {
                    if (rowWidget.children[c] instanceof Widget && ((Widget) rowWidget.children[c]).data[0] == 21) {
                        // Span argument 0 is a column span when positive and a row span when
                        // negative, with the count in the low 7 bits.
                        int span = readArg(((Widget) rowWidget.children[c]).data, HtmlWriter.spanArgs, 0);
                        int width = 1;
                        if (span > 0)
                            width = span;
                        else if (span < 0)
                            pendingSpans++;
                        cols += width;
                    }
                }
                colCount = Math.max(colCount, cols + pendingSpans);
                if (pendingSpans > 0)
                    pendingSpans--;
            }
        }
        // grid[row][col] holds the cell in slot 0 and {rowSpan, colSpan} in slot 1.
        Object[][][] grid = new Object[rowCount][colCount][2];
        int[][] colData = new int[colCount][4];
        Widget[] rows = new Widget[rowCount];
        for (int k = 0; k < this.childCount; k++) {
            if (this.children[k] instanceof Widget && ((Widget) this.children[k]).data[0] == 20) {
                Widget rowWidget = (Widget) this.children[k];
                rows[row] = rowWidget;
                int col = 0;
                // spanLeft makes a cell with column span n be visited n times, once per column,
                // with each visit giving the column a 1/n share of the measured widths. Example:
                // span 2 and a preferred width of 100 give each column at least 50.
                int spanLeft = 0;
                for (int c = 0; c < rowWidget.childCount; c++) {
                    if (rowWidget.children[c] instanceof Widget && ((Widget) rowWidget.children[c]).data[0] == 21) {
                        Widget cell;
                        int cellStyle;
                        // each cell starts with no width of its own
                        widthKind = 0;
                        if ((cellStyle = styleOf((cell = (Widget) rowWidget.children[c]).data)) != -1) {
                            widthKind = writer.attrs.kind(cellStyle, 42);
                            widthValue = writer.attrs.value(cellStyle, 42);
                        }
                        int colSpan = 1;
                        int rowSpan = 1;
                        int span;
                        if ((span = readArg(cell.data, HtmlWriter.spanArgs, 0)) > 0) {
                            colSpan = span;
                            if (spanLeft == 0)
                                spanLeft = colSpan;
                        } else if (span < 0) {
                            // Rows strictly between the first and last covered rows are marked
                            // with the table itself so later cells skip that column.
                            rowSpan = span & 0x7f;
                            for (int r = row + 1; r < row + rowSpan - 1; r++)
                                grid[r][col][1] = this;
                        }
                        // Skips columns of the target row that are already occupied or covered.
                        for (; grid[row + rowSpan - 1][col][1] != null && col < colCount; col++) {
                        }
                        // A row-spanning cell is recorded in the last row it covers, which is how
                        // layoutTable finds it once all the rows above are known.
                        grid[row + rowSpan - 1][col][0] = cell;
                        grid[row + rowSpan - 1][col][1] = new int[] { rowSpan, colSpan };
                        int[] size = cell.measureAll(writer, availWidth, true, true);
                        colData[col][0] = Math.max(colData[col][0], size[0] / colSpan);
                        colData[col][1] = Math.max(colData[col][1], size[1] / colSpan);
                        // Width kind 1 feeds the percent slot and kind 9 the fixed slot, both
                        // divided by the column span.
                        if (widthKind == 1)
                            colData[col][2] = Math.max(colData[col][2], widthValue / colSpan);
                        if (widthKind == 9) {
                            colData[col][3] = Math.max(colData[col][3], widthValue / colSpan);
                            // A fixed width below the column's preferred width is discarded.
                            if (colData[col][3] < colData[col][0])
                                colData[col][3] = 0;
                        } else if (size[2] != 0) {
                            colData[col][3] = Math.max(colData[col][3], size[2] / colSpan);
                        }
                        col++;
                        // a spanning cell is visited once per spanned column
                        if (spanLeft > 0 && --spanLeft > 0)
                            c--;
                    }
                }
                row++;
            }
        }
        return new Object[] { grid, colData, rows, new int[] { rowCount, colCount } };
    }

    // Places the pending line entries on one line and returns the Y below it
    //   writer = HTML rendering context
    //   top = Y of the line
    //   x = X where the line starts
    //   width = line width
    //   lineHeight = minimum line height
    //   remaining = free space left on the line
    //   first = index of the first pending line entry
    private int layoutLines(HtmlWriter writer, int top, int x, int width, int lineHeight, int remaining, int first) {
        // Three passes over the pending entries from first: pick the baseline entry and set each
        // X, compute vertical offsets and how far entries reach above (ascent) or below (descent)
        // the line, then write positions into the slots or span tables and drop the entries.
        // Returns the Y below the line, or 0 if anything throws.
        int ascent;
        int descent;
        try {
            int count;
            // Nothing pending for this node leaves Y unchanged.
            if ((count = writer.lines.size()) == 0 || first >= count)
                return top;
            int align = 59;
            int style;
            if ((style = styleOf(data)) != -1)
                align = writer.attrs.value(style, 16);
            // Alignment applies only when the line is neither full nor empty: value 57 shifts by
            // all the free space and 8 by half of it. Example: 40 free gives 40 or 20.
            if (remaining > 0 && remaining < width) {
                if (align == 57)
                    x += remaining;
                else if (align == 8)
                    x += remaining >> 1;
            }
            int valign = 111;
            // One offset per entry; -1 marks a text entry that shares the baseline entry's line
            // height and is later kept at offset 0.
            int[] offsets = new int[count - first];
            int n = 0;
            byte[] baselineTag = null;
            int baselineHeight = 0;
            int spanIndex = -1;
            int textHeight = 0;
            int baselineLineHeight = 0;
            for (int k = first; k < count; k++) {
                Object[] line = (Object[]) writer.lines.elementAt(k);
                byte[] tag = (byte[]) line[0];
                int[] cell = (int[]) line[1];
                // Split runs carry their slice number in the entry's fourth element.
                if (tag[0] == 32)
                    spanIndex = ((Integer) line[3]).intValue();
                int tagStyle = styleOf(tag);
                // textHeight tracks the tallest font line height on the line.
                textHeight = Math.max(textHeight, TextUtil.getFontLineHeight(defaultSize(writer, tagStyle)));
                int tagLineHeight = readFontPart(12, tagStyle, writer, 0);
                if (HtmlWriter.isTextTag(tag[0])) {
                    valign = 111;
                    if (tagStyle != -1)
                        valign = writer.attrs.value(tagStyle, 60);
                    // Among baseline-aligned text, the first entry becomes the baseline unless a
                    // later one has a larger line height, which takes over and raises lineHeight.
                    if (valign == 111) {
                        if (tagLineHeight > lineHeight) {
                            baselineTag = tag;
                            baselineHeight = cell[3];
                            lineHeight = tagLineHeight;
                            baselineLineHeight = tagLineHeight;
                        } else if (baselineTag == null) {
                            baselineTag = tag;
                            baselineHeight = cell[3];
                            baselineLineHeight = tagLineHeight;
                        } else if (tagLineHeight <= 0 || tagLineHeight == baselineLineHeight) {
                            offsets[n] = -1;
                        }
                    }
                } else if (count == 1 && (tag[0] == 12 || cell[3] <= 5)) {
                    lineHeight = cell[3];
                    textHeight = 0;
                } else if (tagLineHeight > lineHeight) {
                    lineHeight = tagLineHeight;
                }
                // Entries are laid left to right, each advanced by its margins and width; text
                // with no margin and no inset gets a margin of 1 from marginLeft and marginRight.
                int cellX = x + marginLeft(tag, writer, width);
                cell[0] = cellX;
                x = cellX + cell[2] + marginRight(tag, writer, width);
                n++;
            }
            ascent = 0;
            descent = 0;
            // With a baseline entry, text height becomes that entry's own cell height.
            if (baselineTag != null)
                textHeight = baselineHeight;
            if (lineHeight < textHeight)
                lineHeight = textHeight;
            int half;
            // The extra leading is split with the larger half above, and the baseline sits below
            // that half plus the text. Example: lineHeight 20, textHeight 14 give half (6 + 1) / 2
            // = 3 and baseline 17.
            int baseline = (half = (lineHeight - textHeight + 1) / 2) + textHeight;
            int idx = 0;
            for (int k = first; k < count; k++) {
                Object[] line = (Object[]) writer.lines.elementAt(k);
                byte[] tag = (byte[]) line[0];
                int[] cell = (int[]) line[1];
                int tagStyle = styleOf(tag);
                int h = cell[3];
                // Non-text entries count their vertical margins; text uses its own line height if
                // it sets one.
                if (!HtmlWriter.isTextTag(tag[0])) {
                    h = h + marginTop(tag, writer) + marginBottom(tag, writer);
                } else {
                    int tagLineHeight;
                    if ((tagLineHeight = readFontPart(12, tagStyle, writer, 0)) != 0)
                        h = tagLineHeight;
                }
                if (tagStyle != -1)
                    valign = writer.attrs.value(tagStyle, 60);
                // The baseline entry and entries marked -1 sit at offset 0.
                if (tag != baselineTag && offsets[idx] != -1) {
                    switch (valign) {
                    // Value 111 puts the entry's bottom on the baseline; an entry taller than the
                    // baseline gives a negative offset, which becomes the new ascent.
                    case 111:
                        offsets[idx] = baseline - h;
                        if (offsets[idx] < ascent)
                            ascent = offsets[idx];
                        break;
                    // Value 114 puts the top at the half leading; anything that reaches below the
                    // line becomes descent.
                    case 114:
                        offsets[idx] = half;
                        if (h + half > descent + lineHeight)
                            descent = h + half - lineHeight;
                        break;
                    // Value 116 puts the bottom at the line bottom less the half leading; a
                    // negative result grows the ascent.
                    case 116:
                        offsets[idx] = -(h + half - lineHeight);
                        if (offsets[idx] < ascent)
                            ascent = offsets[idx];
                        break;
                    default:
                        break;
                    }
                    // total is the full line height including the space needed above and below.
                    int total = -ascent + lineHeight + descent;
                    switch (valign) {
                    case 58:
                        if (h > total)
                            ascent += lineHeight + descent - h;
                        break;
                    case 115:
                        // Value 115 centres the entry and widens ascent or descent when it is
                        // taller than the line.
                        if (lineHeight - h < ascent << 1)
                            ascent = (lineHeight - h + 1) / 2;
                        if (h - lineHeight > descent << 1)
                            descent = h - lineHeight + ascent;
                        offsets[idx] = (lineHeight - h) / 2;
                        break;
                    default:
                        break;
                    }
                    idx++;
                } else {
                    offsets[idx++] = 0;
                }
            }
            idx = 0;
            for (int k = first; k < count; k++) {
                Object[] line = (Object[]) writer.lines.elementAt(k);
                byte[] tag = (byte[]) line[0];
                int[] cell = (int[]) line[1];
                int tagStyle = styleOf(tag);
                int h = cell[3];
                int topGap;
                int full;
                if (!HtmlWriter.isTextTag(tag[0])) {
                    topGap = marginTop(tag, writer);
                    full = h + topGap + marginBottom(tag, writer);
                } else {
                    int tagLineHeight;
                    if ((tagLineHeight = readFontPart(12, tagStyle, writer, 0)) <= 0)
                        tagLineHeight = lineHeight;
                    // Text is centred inside its own line height; other entries start below their
                    // top margin.
                    topGap = tagLineHeight - h >> 1;
                    full = tagLineHeight;
                }
                if (tagStyle != -1)
                    valign = writer.attrs.value(tagStyle, 60);
                switch (valign) {
                case 58:
                    // Value 58 pins the entry's bottom to the line bottom, descent included.
                    offsets[idx] = lineHeight + descent - full;
                    break;
                default:
                    // Any value outside 58, 111, 114, 115 and 116 aligns the entry with the top of
                    // the space above the line and grows descent if it reaches below.
                    if (valign != 114 && valign != 116 && valign != 111 && valign != 115) {
                        offsets[idx] = ascent;
                        if (full > -ascent + lineHeight + descent)
                            descent = full + ascent - lineHeight;
                    }
                    break;
                }
                offsets[idx++] += topGap;
            }
            idx = 0;
            for (int k = first; k < count; k++) {
                Object[] line = (Object[]) writer.lines.elementAt(k);
                byte[] tag = (byte[]) line[0];
                int[] cell = (int[]) line[1];
                int childIndex = ((Integer) line[2]).intValue();
                if (tag[0] == 32)
                    spanIndex = ((Integer) line[3]).intValue();
                // ascent only moves to zero or below, so subtracting it pushes every entry down by
                // the space needed above the line; negative results clamp to 0. Example: ascent
                // -4, offset 2 gives top + 6.
                cell[1] = top + Math.max(0, offsets[idx] - ascent);
                if (tag[0] == 32) {
                    // split text run: store the position in its span tables
                    if (((byte[]) this.children[childIndex])[0] == 32) {
                        short[] lineXs = (short[]) writer.shortTables.elementAt(this.xs[childIndex]);
                        if (spanIndex < lineXs.length) {
                            lineXs[spanIndex] = (short) cell[0];
                            ((int[]) writer.intTables.elementAt(this.ys[childIndex]))[spanIndex] = cell[1];
                        }
                    }
                } else {
                    setOffset(childIndex, cell[0], cell[1]);
                }
                idx++;
            }
            // Entries are removed from the end so the indexes of the ones still to be removed stay
            // valid.
            for (int k = count - 1; k >= first; k--)
                writer.lines.removeElementAt(k);
            // The node grows to reach at least this line's top.
            if (heightOfSelf(this, writer) < top)
                setExtent(writer, widthOfSelf(this, writer), top);
        } catch (Exception exception) {
            return 0;
        }
        // The line's bottom includes the space above and below. Example: top 100, lineHeight 18,
        // ascent -4, descent 2 give 124.
        return top + descent + lineHeight - ascent;
    }

    // Tells whether a child still needs sizing (unplaced, or a split run with valid tables)
    private boolean isFixedSize(HtmlWriter writer, int index) {
        // For a split run this is true only when both its X and Y slots are valid table indexes;
        // for any other child it is true while its X or Y is still the unplaced sentinel.
        if (HtmlWriter.childTag(this, index)[0] == 32) {
            short xsIndex;
            if ((xsIndex = xs[index]) >= 0 && xsIndex < writer.shortTables.size()) {
                int ysIndex;
                if ((ysIndex = ys[index]) >= 0 && ysIndex < writer.intTables.size())
                    return true;
                return false;
            }
            return false;
        }
        if (xs[index] != 4095 && ys[index] != 1048575)
            return false;
        return true;
    }

    // Tells whether this element has not been placed in its parent yet
    public final boolean hasFixedSize() {
        // True while this node's X or Y in its parent is still the sentinel; the root reports 0
        // for both and so is never true.
        if (xOfSelf(this) != 4095 && yOfSelf(this) != 1048575)
            return false;
        return true;
    }

    /**
     * Writes the full box into the parent's slot for this node; the root has no slot, so its
     * position is dropped and only its size is kept in the writer, with the width narrowed to a
     * short.
     */
    public final void setBounds(HtmlWriter writer, int x, int y, int width, int height) {
        if (parent != null) {
            parent.setSlot(parent.indexOfChild(this), x, y, width, height);
            return;
        }
        writer.rootWidth = (short) width;
        writer.rootHeight = height;
    }

    /**
     * The root has nowhere to store a position, so moving it does nothing.
     */
    public final void moveTo(int x, int y) {
        if (parent != null)
            parent.setOffset(parent.indexOfChild(this), x, y);
    }

    /**
     * Like setBounds but keeps the position, so layout can resize a node without moving it.
     */
    public final void setExtent(HtmlWriter writer, int width, int height) {
        if (parent != null) {
            parent.setSpan(parent.indexOfChild(this), width, height);
            return;
        }
        writer.rootWidth = (short) width;
        writer.rootHeight = height;
    }

    /**
     * X and width are narrowed to short, so they must stay within the short range to read back
     * unchanged.
     */
    public final void setSlot(int index, int x, int y, int width, int height) {
        xs[index] = (short) x;
        ys[index] = y;
        widths[index] = (short) width;
        heights[index] = height;
    }

    public final void setOffset(int index, int x, int y) {
        xs[index] = (short) x;
        ys[index] = y;
    }

    private void setSpan(int index, int width, int height) {
        widths[index] = (short) width;
        heights[index] = height;
    }

    /**
     * Raw, unscaled values as stored; xAt and yAt apply the writer's scale.
     */
    private int getXAt(int index) {
        return xs[index];
    }

    /**
     * Returns null unless xs[index] is a valid index into writer.shortTables, which is true for
     * split runs.
     */
    public final short[] lookupSpansX(int index, HtmlWriter writer) {
        short s;
        if ((s = xs[index]) >= 0 && s < writer.shortTables.size())
            return (short[]) writer.shortTables.elementAt(s);
        return null;
    }

    /**
     * The root sits at 0; any other node reads its X from its parent's slot.
     */
    public static int xOfSelf(Widget widget) {
        if (widget.parent == null)
            return 0;
        Widget parent = widget.parent;
        int index = widget.parent.indexOfChild(widget);
        return parent.xs[index];
    }

    /**
     * The writer's scale is applied only when it reports scaled drawing.
     */
    private int xAt(HtmlWriter writer, int index) {
        short x = xs[index];
        if (writer.isScaled())
            return writer.scale(x);
        return x;
    }

    private int getYAt(int index) {
        return ys[index];
    }

    /**
     * Returns the per-line Y table of a split run, or null unless ys[index] is a valid index into
     * writer.intTables.
     */
    public final int[] lookupRunYs(int index, HtmlWriter writer) {
        int tableIndex;
        if ((tableIndex = ys[index]) >= 0 && tableIndex < writer.intTables.size())
            return (int[]) writer.intTables.elementAt(tableIndex);
        return null;
    }

    public static int yOfSelf(Widget widget) {
        if (widget.parent == null)
            return 0;
        Widget parent = widget.parent;
        int index = widget.parent.indexOfChild(widget);
        return parent.ys[index];
    }

    private int yAt(HtmlWriter writer, int index) {
        int y = ys[index];
        if (writer.isScaled())
            return writer.scale(y);
        return y;
    }

    /**
     * A split run's width slot holds a table index, so the node's own width is returned instead.
     */
    public static int childWidth(HtmlWriter writer, Widget widget, int index) {
        if (HtmlWriter.childTag(widget, index)[0] == 32)
            return widthOfSelf(widget, writer);
        return widget.widths[index];
    }

    private int getWidthAt(int index) {
        return widths[index];
    }

    /**
     * Returns the per-line width table of a split run, or null when widths[index] is not a valid
     * index.
     */
    public final short[] lookupSpansEnd(int index, HtmlWriter writer) {
        short s;
        if ((s = widths[index]) >= 0 && s < writer.shortTables.size())
            return (short[]) writer.shortTables.elementAt(s);
        return null;
    }

    /**
     * The root's width is kept in the writer; any other node's comes from its parent's slot.
     */
    public static int widthOfSelf(Widget widget, HtmlWriter writer) {
        if (widget.parent == null)
            return writer.rootWidth;
        Widget parent = widget.parent;
        int index = widget.parent.indexOfChild(widget);
        return parent.widths[index];
    }

    /**
     * Scaled widths never drop below 1, so tiny items stay visible.
     */
    public final int widthAt(HtmlWriter writer, int index) {
        int width = childWidth(writer, this, index);
        if (writer.isScaled())
            return Math.max(1, writer.scale(width));
        return width;
    }

    /**
     * A split run's height is the sum of its per-line heights. Example: three lines of 16 give 48.
     */
    public static int childHeight(HtmlWriter writer, Widget widget, int index) {
        if (HtmlWriter.childTag(widget, index)[0] == 32) {
            int[] lineHeights = widget.lookupRunEnds(index, writer);
            int total = 0;
            for (int k = 0; k < lineHeights.length; k++)
                total += lineHeights[k];
            return total;
        }
        return widget.heights[index];
    }

    private int getHeightAt(int index) {
        return heights[index];
    }

    /**
     * Returns the per-line height table of a split run, or null when heights[index] is not a valid
     * index.
     */
    public final int[] lookupRunEnds(int index, HtmlWriter writer) {
        int tableIndex;
        if ((tableIndex = heights[index]) >= 0 && tableIndex < writer.intTables.size())
            return (int[]) writer.intTables.elementAt(tableIndex);
        return null;
    }

    /**
     * The root's height is kept in the writer; any other node's comes from its parent's slot.
     */
    public static int heightOfSelf(Widget widget, HtmlWriter writer) {
        if (widget.parent == null)
            return writer.rootHeight;
        Widget parent = widget.parent;
        int index = widget.parent.indexOfChild(widget);
        return parent.heights[index];
    }

    /**
     * Scaled heights never drop below 1.
     */
    public final int heightAt(HtmlWriter writer, int index) {
        int height = childHeight(writer, this, index);
        if (writer.isScaled())
            return Math.max(1, writer.scale(height));
        return height;
    }

    /**
     * Text tags with no left margin and no left inset get 1, so adjacent text runs do not touch;
     * an unstyled tag has no margin.
     */
    private static int marginLeft(byte[] tag, HtmlWriter writer, int base) {
        int style;
        if ((style = styleOf(tag)) != -1) {
            int margin = readFontPart(25, style, writer, base);
            if (HtmlWriter.isTextTag(tag[0]) && margin == 0 && insetLeft(tag, writer, base) == 0)
                return 1;
            return margin;
        }
        return 0;
    }

    /**
     * Same rule as marginLeft, on the right side with property 23.
     */
    private static int marginRight(byte[] tag, HtmlWriter writer, int base) {
        int style;
        if ((style = styleOf(tag)) != -1) {
            int margin = readFontPart(23, style, writer, base);
            if (HtmlWriter.isTextTag(tag[0]) && margin == 0 && insetRight(tag, writer, base) == 0)
                return 1;
            return margin;
        }
        return 0;
    }

    /**
     * Vertical margins resolve against 0, so relative values give nothing here.
     */
    private static int marginTop(byte[] tag, HtmlWriter writer) {
        int style;
        if ((style = styleOf(tag)) != -1)
            return readFontPart(22, style, writer, 0);
        return 0;
    }

    private static int marginBottom(byte[] tag, HtmlWriter writer) {
        int style;
        if ((style = styleOf(tag)) != -1)
            return readFontPart(24, style, writer, 0);
        return 0;
    }

    // Left padding plus left border width
    private static int insetLeft(byte[] tag, HtmlWriter writer, int base) {
        int style;
        if ((style = styleOf(tag)) != -1)
            return readFontPart(41, style, writer, base)
                    + (writer.attrs.value(style, 37) == 0 ? 0 : readFontPart(33, style, writer, base));
        return 0;
    }

    // Right padding plus right border width
    private static int insetRight(byte[] tag, HtmlWriter writer, int base) {
        int style;
        if ((style = styleOf(tag)) != -1)
            return readFontPart(39, style, writer, base)
                    + (writer.attrs.value(style, 35) == 0 ? 0 : readFontPart(31, style, writer, base));
        return 0;
    }

    // Top padding plus top border width
    private static int insetTop(byte[] tag, HtmlWriter writer) {
        int style;
        if ((style = styleOf(tag)) != -1)
            return readFontPart(38, style, writer, 0)
                    + (writer.attrs.value(style, 34) == 0 ? 0 : readFontPart(30, style, writer, 0));
        return 0;
    }

    // Bottom padding plus bottom border width
    private static int insetBottom(byte[] tag, HtmlWriter writer) {
        int style;
        if ((style = styleOf(tag)) != -1)
            return readFontPart(40, style, writer, 0)
                    + (writer.attrs.value(style, 36) == 0 ? 0 : readFontPart(32, style, writer, 0));
        return 0;
    }

    // Reads a length property of a style, resolved against a base length
    //   key = property key
    //   style = style index, -1 for none
    //   writer = HTML rendering context
    //   base = base length for relative values
    public static int readFontPart(int key, int style, HtmlWriter writer, int base) {
        // Kind 16 values are keywords converted through Metrics.keywordSize; other values are
        // resolved against base and never negative. Unstyled tags give 0.
        if (style != -1) {
            if (writer.attrs.kind(style, key) == 16)
                return Metrics.keywordSize(writer.attrs.value(style, key));
            return Math.max(0, writer.attrs.resolve(style, key, base));
        }
        return 0;
    }

    // Returns the display type of a child; containers default to 38, leaves to 37
    private static int resolveAlign(Object child, HtmlWriter writer) {
        // Property 5 holds the display type; -1 means unset.
        int display = -1;
        boolean container;
        int style;
        if ((style = styleOf((container = child instanceof Widget) ? ((Widget) child).data : (byte[]) child)) != -1)
            display = writer.attrs.value(style, 5);
        if (display == -1) {
            if (container)
                display = 38;
            else
                display = 37;
        }
        return display;
    }

    /**
     * Property 4 is the text colour and property 0 the background colour; 0 means none for
     * unstyled tags, and paint code treats 0 as unset.
     */
    private static int fontColor(int style, HtmlWriter writer) {
        if (style != -1)
            return writer.attrs.value(style, 4);
        return 0;
    }

    private static int backgroundOf(int style, HtmlWriter writer) {
        if (style != -1)
            return writer.attrs.value(style, 0);
        return 0;
    }

    /**
     * Null input gives 0 rather than a lookup.
     */
    public static int fontOf(byte[] tag, HtmlWriter writer) {
        if (tag != null && writer != null)
            return defaultSize(writer, styleOf(tag));
        return 0;
    }

    // Font of a style, falling back to the writer's default font
    public static int defaultSize(HtmlWriter writer, int style) {
        // Property 7 selects the font; -1 in the style falls back to the writer default.
        int font;
        if ((font = style == -1 ? (int) writer.defaultFont : writer.attrs.value(style, 7)) == -1)
            return writer.defaultFont;
        return font;
    }

    /**
     * Argument 0 of the text map is a short key into writer.pool.
     */
    public static String text(byte[] tag, HtmlWriter writer) {
        return writer.pool.get((short) readArg(tag, HtmlWriter.textArgs, 0));
    }

    public static int textLength(byte[] tag, HtmlWriter writer) {
        return writer.pool.get((short) readArg(tag, HtmlWriter.textArgs, 0)).length();
    }

    /**
     * Argument 1 indexes writer.spanTables; -1 means the run was never split.
     */
    public static short[] lineBreaks(HtmlWriter writer, byte[] tag) {
        if (writer != null && tag != null) {
            int spanIndex;
            if ((spanIndex = readArg(tag, HtmlWriter.textArgs, 1)) == -1)
                return null;
            return (short[]) writer.spanTables.elementAt(spanIndex);
        }
        return null;
    }

    /**
     * Builds the string by decoding the argument's bytes through appendStringArg.
     */
    public static final String readStringArg(byte[] tag, byte[] argMap, int argIndex) {
        StringBuffer buffer = new StringBuffer();
        appendStringArg(tag, argMap, argIndex, buffer);
        return buffer.toString();
    }

    public static final void appendStringArg(byte[] tag, byte[] argMap, int argIndex, StringBuffer buffer) {
        // A string argument starts with a two-byte length followed by its encoded bytes.
        int offset = readArg(tag, argMap, argIndex);
        TextCodec.decodeInto(tag, offset + 2, HtmlWriter.readShort(tag, offset), buffer);
    }

    // Stores the line pieces of a text run; runs over several lines switch to span tables (type 32)
    //   writer = HTML rendering context
    //   index = child position index
    //   run = tag byte array for this run
    private boolean setRunSizes(HtmlWriter writer, int index, byte[] run) {
        // A run that fits on one line goes back to tag 0 if it had been split; its five table
        // entries are set to null rather than removed so the indexes other runs hold stay valid.
        int count;
        if ((count = writer.cells.size()) == 1) {
            if (run[0] == 32) {
                run[0] = 0;
                int spanIndex = readArg(run, HtmlWriter.textArgs, 1);
                short xsIndex = xs[index];
                writer.shortTables.setElementAt(null, xsIndex);
                int ysIndex = ys[index];
                writer.intTables.setElementAt(null, ysIndex);
                short widthsIndex = widths[index];
                writer.shortTables.setElementAt(null, widthsIndex);
                int heightsIndex = heights[index];
                writer.intTables.setElementAt(null, heightsIndex);
                writer.spanTables.setElementAt(null, spanIndex);
            }
            int[] cell = (int[]) ((Object[]) writer.cells.elementAt(0))[0];
            // A single slice's size goes straight into the width and height slots.
            setSpan(index, cell[2], cell[3]);
        } else {
            // Several slices: X, Y, width, height and end index of each slice are copied into
            // parallel arrays.
            short[] lineXs = new short[count];
            int[] lineYs = new int[count];
            short[] lineWidths = new short[count];
            int[] lineHeights = new int[count];
            short[] lineEnds = new short[count];
            for (int k = 0; k < count; k++) {
                Object[] entry;
                int[] cell = (int[]) (entry = (Object[]) writer.cells.elementAt(k))[0];
                Integer end = (Integer) entry[1];
                lineXs[k] = (short) cell[0];
                lineYs[k] = cell[1];
                lineWidths[k] = (short) cell[2];
                lineHeights[k] = cell[3];
                lineEnds[k] = end.shortValue();
            }
            // The first split turns the run into tag 32 and appends new tables; the slot arrays
            // then hold table indexes instead of geometry.
            if (run[0] == 0) {
                run[0] = 32;
                int shortBase = writer.shortTables.size();
                int intBase = writer.intTables.size();
                writer.shortTables.addElement(lineXs);
                writer.intTables.addElement(lineYs);
                writer.shortTables.addElement(lineWidths);
                writer.intTables.addElement(lineHeights);
                // xs gets the short base, ys the int base, widths short base + 1 and heights int
                // base + 1. Example: with both table lists empty the slots become 0, 0, 1 and 1.
                setSlot(index, shortBase, intBase, shortBase + 1, intBase + 1);
                int spanIndex = writer.spanTables.size();
                writer.spanTables.addElement(lineEnds);
                // The span table index is stored in the tag itself, where lineBreaks and
                // paintTextRun read it.
                writeArg(run, HtmlWriter.textArgs, 1, spanIndex);
            } else {
                // An already split run overwrites its existing tables in place, keeping its
                // indexes.
                short xsIndex = xs[index];
                writer.shortTables.setElementAt(lineXs, xsIndex);
                int ysIndex = ys[index];
                writer.intTables.setElementAt(lineYs, ysIndex);
                short widthsIndex = widths[index];
                writer.shortTables.setElementAt(lineWidths, widthsIndex);
                int heightsIndex = heights[index];
                writer.intTables.setElementAt(lineHeights, heightsIndex);
                int spanIndex = readArg(run, HtmlWriter.textArgs, 1);
                writer.spanTables.setElementAt(lineEnds, spanIndex);
            }
        }
        return count > 1;
    }

    // Reads a tag argument; string arguments return their byte offset
    //   run = tag byte array
    //   argMap = argument type map
    //   argIdx = argument index to read
    public static int readArg(byte[] run, byte[] argMap, int argIdx) {
        // Arguments start after the type byte, the two-byte attribute length and the attributes.
        // Type codes give 1 byte, a sign-extended short, a 4-byte int, or for 5 the offset of a
        // length-prefixed string. Example: attribute length 4 puts the arguments at 7; with map
        // {2, 1}, argument 1 is the byte at 9. An index past the map gives -1.
        int offset = HtmlWriter.readShort(run, 1) + 1 + 2;
        for (int arg = 0; arg < argMap.length; arg++) {
            switch (argMap[arg]) {
            case 1:
                if (arg == argIdx)
                    return run[offset];
                offset++;
                break;
            case 2:
                if (arg == argIdx)
                    return (short) HtmlWriter.readShort(run, offset);
                offset += 2;
                break;
            case 4:
                if (arg == argIdx)
                    return HtmlWriter.readInt(run, offset);
                offset += 4;
                break;
            case 5:
                if (arg == argIdx)
                    return offset;
                offset += 2 + HtmlWriter.readShort(run, offset);
                break;
            default:
                break;
            }
        }
        return -1;
    }

    // Writes a numeric tag argument in place
    //   run = tag byte array
    //   argMap = argument type map
    //   argIdx = argument index to set
    //   value = value to set
    public static void writeArg(byte[] run, byte[] argMap, int argIdx, int value) {
        // Same walk as readArg; string arguments can only be skipped, so asking to write one
        // changes nothing.
        int i = HtmlWriter.readShort(run, 1) + 1 + 2;
        for (int arg = 0; arg < argMap.length; arg++) {
            switch (argMap[arg]) {
            case 1:
                if (arg == argIdx) {
                    run[i] = (byte) value;
                    return;
                }
                i++;
                break;
            case 2:
                if (arg == argIdx) {
                    HtmlWriter.writeShort(run, i, (short) value);
                    return;
                }
                i += 2;
                break;
            case 4:
                if (arg == argIdx) {
                    HtmlWriter.writeInt(run, i, value);
                    return;
                }
                i += 4;
                break;
            case 5:
                i += HtmlWriter.readShort(run, i) + 2;
                break;
            default:
                break;
            }
        }
    }

    // Finds the value of an attribute in the tag's attribute block
    //   attrData = raw tag byte array
    //   wantedKey = attribute key to match
    public static int findAttr(byte[] attrData, int wantedKey) {
        // Attributes sit between byte 3 and the end given by the length at byte 1; each is a key
        // byte followed by a value whose size writer.argKinds gives for that key: 1, 2, 3
        // (unsigned), 4 bytes, or a length-prefixed string whose offset is returned. Example:
        // attribute length 2 makes end 5, so only bytes 3 and 4 are scanned.
        int end = HtmlWriter.readShort(attrData, 1) + 1 + 2;
        int value = -1;
        int pos = 3;
        while (pos < end) {
            byte key;
            switch (HtmlWriter.argKinds[key = attrData[pos]]) {
            case 1:
                if (attrData[pos] == wantedKey)
                    value = attrData[pos + 1];
                pos += 2;
                break;
            case 2:
                if (attrData[pos] == wantedKey)
                    value = HtmlWriter.readShort(attrData, pos + 1);
                pos += 3;
                break;
            case 3:
                if (attrData[pos] == wantedKey)
                    value = ((attrData[pos + 1] & 0xff) << 16) + ((attrData[pos + 2] & 0xff) << 8)
                            + (attrData[pos + 3] & 0xff);
                pos += 4;
                break;
            case 4:
                if (attrData[pos] == wantedKey)
                    value = HtmlWriter.readInt(attrData, pos + 1);
                pos += 5;
                break;
            case 5:
                if (attrData[pos] == wantedKey)
                    value = pos + 1;
                pos += HtmlWriter.readShort(attrData, pos + 1) + 3;
                break;
            default:
                break;
            }
            // The scan stops at the first matching key, so a repeated key keeps its first value.
            if (key == wantedKey)
                break;
        }
        return value;
    }

    // Returns the style index of a tag, -1 when it has none
    public static int styleOf(byte[] attrData) {
        // A tag of 3 bytes or fewer has no attribute block; attribute key 0 holds the style index.
        if (attrData != null && attrData.length > 3)
            return findAttr(attrData, 0);
        return -1;
    }

    // Measures a leaf element and returns its {preferred, minimum, fixed} widths
    //   tag = content bytes of the child
    //   index = index of the child within this widget
    //   writer = HTML rendering context
    //   availWidth = available width
    //   adjust = whether to size the run first
    private int[] measureLeaf(byte[] tag, int index, HtmlWriter writer, int availWidth, boolean adjust) {
        // Returns {preferred, minimum, 0}, each including the leaf's own margins.
        int margins;
        int preferred = margins = marginLeft(tag, writer, availWidth) + marginRight(tag, writer, availWidth);
        int minimum = margins;
        if (adjust)
            adjustRun(tag, index, availWidth, writer);
        if (HtmlWriter.isTextTag(tag[0])) {
            int extra = insetLeft(tag, writer, availWidth) + insetRight(tag, writer, availWidth);
            int font = fontOf(tag, writer);
            int textWidth = TextUtil.stringWidth(font, text(tag, writer));
            int textPreferred = margins + textWidth;
            // The minimum width is the narrower of the full text and the smallest break unit of
            // the font.
            int textMinimum = margins + Math.min(textWidth, TextUtil.cjkCharWidth(font));
            preferred = textPreferred + extra;
            minimum = textMinimum + extra;
        } else if (tag.length > 3) {
            preferred = margins + widths[index];
            minimum = margins + widths[index];
        }
        return new int[] { preferred, minimum, 0 };
    }

    // Measures all children of this container and returns {preferred, minimum, fixed} widths
    //   writer = HTML rendering context
    //   availWidth = available width for layout
    //   adjust = whether to size leaf runs
    //   table = whether tables are measured by their columns
    private int[] measureAll(HtmlWriter writer, int availWidth, boolean adjust, boolean table) {
        // The preferred width is the widest line, where inline children add up and block children
        // or line breaks end a line; the minimum is the widest child minimum. Example: inline 30
        // and 40, then a block of 50, then inline 20 give max(70, 50, 20) = 70.
        int maxWidth = 0;
        int fixedWidth = 0;
        int margins = marginLeft(data, writer, availWidth) + marginRight(data, writer, availWidth);
        int insets = insetLeft(data, writer, availWidth) + insetRight(data, writer, availWidth);
        int lineWidth = 0;
        int minWidth = 0;
        int innerWidth = availWidth - insets - margins;
        for (int i = 0; i < childCount; i++) {
            byte[] child = HtmlWriter.childTag(this, i);
            boolean isContainer = this.children[i] instanceof Widget;
            if (HtmlWriter.isRenderable(child[0])) {
                int[] dim;
                if (isContainer) {
                    // The same hidden tag 25 that layout skips takes no width here.
                    if (child[0] == 25 && readArg(child, HtmlWriter.idArgs, 1) == 1)
                        continue;
                    dim = ((Widget) this.children[i]).measureAll(writer, innerWidth, adjust, table);
                } else {
                    dim = measureLeaf((byte[]) this.children[i], i, writer, innerWidth, adjust);
                }
                // The third value ends up from the last renderable child measured, overwritten for
                // each child.
                fixedWidth = dim[2];
                int display;
                if ((display = resolveAlign(this.children[i], writer)) != 37 && display != 41 && display != 50) {
                    // A table child's fixed width is its summed preferred column widths plus its
                    // own insets and margins and this node's.
                    if (child[0] == 19 && table) {
                        Widget tableWidget = (Widget) this.children[i];
                        int[][] cols = (int[][]) tableWidget.collectTableCells(writer, innerWidth)[1];
                        int tableWidth = 0;
                        for (int c = 0; c < cols.length; c++)
                            tableWidth += cols[c][0];
                        fixedWidth = tableWidth + insetLeft(tableWidget.data, writer, innerWidth)
                                + insetRight(tableWidget.data, writer, innerWidth)
                                + marginLeft(tableWidget.data, writer, innerWidth)
                                + marginRight(tableWidget.data, writer, innerWidth) + margins + insets;
                    }
                    maxWidth = Math.max(maxWidth, Math.max(lineWidth, dim[0]));
                    lineWidth = 0;
                } else if (child[0] == 2) {
                    maxWidth = Math.max(maxWidth, lineWidth);
                    lineWidth = 0;
                } else {
                    lineWidth += dim[0];
                }
                minWidth = Math.max(minWidth, dim[1]);
            }
        }
        int max = Math.max(maxWidth, lineWidth);
        return new int[] { max + margins + insets, minWidth + margins + insets, fixedWidth };
    }

    // Paints this widget and all its visible children
    //   g2 = graphics context
    //   writer = HTML rendering context
    //   clipX = clip X
    //   clipY = clip Y
    //   clipW = clip width
    //   clipH = clip height
    //   flags = paint flags bitfield
    public final void paint(Graphics2 g2, HtmlWriter writer, int clipX, int clipY, int clipW, int clipH, int flags) {
        // Exceptions end painting of this subtree silently; the translate at the end is then
        // skipped.
        try {
            int[] bounds = new int[4];
            bounds[0] = xOfSelf(this);
            bounds[1] = yOfSelf(this);
            bounds[2] = widthOfSelf(this, writer);
            bounds[3] = heightOfSelf(this, writer);
            int originX = bounds[0];
            int originY = bounds[1];
            // Unplaced or zero-sized nodes paint nothing, children included.
            if (bounds[0] == 4095 || bounds[1] == 1048575 || bounds[2] == 0 || bounds[3] == 0)
                return;
            // Tag 25 with bit 0 of its second id argument set is hidden.
            if (data[0] == 25 && (readArg(data, HtmlWriter.idArgs, 1) & 1) != 0)
                return;
            // The clip rectangle is in the parent's coordinates, the same space as this node's
            // bounds.
            if (RectUtil.intersects(bounds[0], bounds[1], bounds[2], bounds[3], clipX, clipY, clipW, clipH)) {
                if (data[0] == 51)
                    ComponentPainter.drawEmbedded(g2, bounds);
                else
                    paintBorderSides(g2, data, bounds, writer, flags);
                // When scaled, the root sets the writer's origin and children compute a scaled
                // origin from their position relative to it.
                if (writer.isScaled()) {
                    if (this.parent == null) {
                        writer.setOrigin(this);
                        originX = 0;
                        originY = 0;
                    } else {
                        int[] pos = HtmlWriter.positionOf(this.parent, this);
                        originX = writer.originX + writer.scale(pos[0] - writer.originX);
                        originY = writer.originY + writer.scale(pos[1] - writer.originY);
                    }
                }
                // Children are painted in this node's local coordinates; the matching translate
                // back follows the loop.
                g2.translate(originX, originY);
                // The clip is moved into local, unscaled coordinates for the child tests.
                int localX = clipX - bounds[0];
                int localY = clipY - bounds[1];
                for (int index = 0; index < childCount; index++) {
                    if (children[index] instanceof byte[]) {
                        byte[] tag = (byte[]) children[index];
                        // Tag 14 optionally loads a value from argument 3, then stores it shifted
                        // up by one with the flag bit that paintTextRun tests, which reads it back
                        // with a right shift; tag 15 clears it. This runs before the clip test, so
                        // markers off screen still affect later runs.
                        if (tag[0] == 14) {
                            byte style;
                            if ((style = (byte) readArg(tag, HtmlWriter.fontArgs, 3)) != -1)
                                writer.fontStyle = style;
                            writer.fontStyle = (byte) BitUtil.setBit(writer.fontStyle <<= 1, 1);
                        } else if (tag[0] == 15) {
                            writer.fontStyle = 0;
                        }
                        int[] rect = null;
                        // Split runs are clipped line by line inside paintTextRun; other leaves
                        // are tested here against the local clip.
                        if (tag[0] != 32) {
                            rect = new int[4];
                            rect[0] = getXAt(index);
                            rect[1] = getYAt(index);
                            rect[2] = getWidthAt(index);
                            rect[3] = getHeightAt(index);
                            if (!RectUtil.intersects(rect[0], rect[1], rect[2], rect[3], localX, localY, clipW, clipH))
                                continue;
                        }
                        if (HtmlWriter.isPaintable(tag[0])) {
                            // Borders and backgrounds of leaves are drawn only when the writer is
                            // not buffered.
                            if (!writer.isBuffered())
                                paintBorderSides(g2, tag, rect, writer, flags);
                            switch (tag[0]) {
                            case 0:
                            case 32:
                                paintTextRun(g2, tag, index, writer, localX, localY, clipW, clipH, flags);
                                break;
                            case 3:
                                paintImage(g2, tag, index, writer, flags);
                                break;
                            case 4:
                                paintCheckbox(g2, tag, index, writer);
                                break;
                            case 5:
                                paintRadio(g2, tag, index, writer);
                                break;
                            case 6:
                                paintFileInput(g2, tag, index, writer);
                                break;
                            case 7: {
                                // text input box
                                g2.save();
                                int x = xAt(writer, index);
                                int y = yAt(writer, index);
                                int w = widthAt(writer, index);
                                int h = heightAt(writer, index);
                                int style = styleOf(tag);
                                g2.pushClip();
                                g2.setClip(x, y, w, h);
                                boolean scaled = writer.isScaled();
                                int font = defaultSize(writer, style);
                                int mode = readArg(tag, HtmlWriter.inputArgs, 1);
                                int type = readArg(tag, HtmlWriter.inputArgs, 2);
                                char[] chars = Blob.charsOf(writer.pool, tag);
                                int placeholder = 0;
                                // An empty value shows the placeholder from argument 3 in its own
                                // palette colour.
                                if (chars == null || chars.length <= 0) {
                                    chars = TextCodec.decode(tag, readArg(tag, HtmlWriter.inputArgs, 3)).toCharArray();
                                    placeholder = 1;
                                }
                                g2.setColor(Config.palette[147]);
                                g2.fillRect(x + 1, y + 1, w - 2, h - 2);
                                // No text is drawn at scaled size; type 3 shows a fixed mask, mode
                                // 1 a single line with ellipsis, mode 2 a text box.
                                if (!scaled && chars != null && chars.length > 0) {
                                    g2.setColor(Config.palette[placeholder != 0 ? 367 : 146]);
                                    g2.setFont(font);
                                    int textX = x + 5;
                                    int textW = w - 10;
                                    if (type == 3 && placeholder == 0)
                                        g2.drawString("*********", textX, y, textW, h, 1, 2);
                                    else if (mode == 1)
                                        g2.drawEllipsis(new String(chars), textX, y, textW, h, 1, 2, "...", true, 0);
                                    else if (mode == 2)
                                        g2.drawTextBox(chars, textX, y + 2, textW, h);
                                }
                                g2.popClip();
                                g2.setColor(Config.palette[148]);
                                g2.drawRect(x, y, w, h);
                                g2.restore();
                                break;
                            }
                            case 9: {
                                // drop-down select box
                                g2.save();
                                g2.setColor(0);
                                boolean scaled = writer.isScaled();
                                int style = styleOf(tag);
                                int x = rect[0];
                                int y = rect[1];
                                int w = rect[2];
                                int h = rect[3];
                                int[] palette = Config.palette;
                                int pad = 5;
                                int right = x + w;
                                int bottom = y + h;
                                int buttonX;
                                int arrowBoxX = (buttonX = right - 20) + 1;
                                int arrowBoxY = y + 1;
                                int arrowBoxW = 18;
                                int arrowBoxH = h - 2;
                                int frameW = 17;
                                int frameH = h - 3;
                                // Geometry is computed in unscaled units around the button's
                                // centre and then scaled all together, so the arrow lines stay
                                // consistent.
                                int arrowX = buttonX + (right - buttonX >> 1);
                                int arrowY = y + (bottom - y >> 1);
                                arrowX--;
                                arrowY += 3;
                                if (scaled) {
                                    x = writer.scale(x);
                                    y = writer.scale(y);
                                    w = writer.scale(w);
                                    h = writer.scale(h);
                                    buttonX = writer.scale(buttonX);
                                    pad = writer.scale(5);
                                    arrowBoxX = writer.scale(arrowBoxX);
                                    arrowBoxY = writer.scale(arrowBoxY);
                                    arrowBoxW = writer.scale(18);
                                    arrowBoxH = writer.scale(arrowBoxH);
                                    frameW = writer.scale(17);
                                    frameH = writer.scale(frameH);
                                    arrowX = writer.scale(arrowX);
                                    arrowY = writer.scale(arrowY);
                                }
                                g2.setColor(palette[226]);
                                g2.fillRect(x + 1, y + 1, w - 2, h - 2);
                                g2.setColor(palette[227]);
                                g2.drawRect(x, y, w, h);
                                g2.drawLine(buttonX, y, buttonX, y + h - 1);
                                g2.drawTiles(palette, arrowBoxX, arrowBoxY, arrowBoxW, arrowBoxH, true, 228, 4);
                                g2.setColor(palette[232]);
                                g2.drawFrame(arrowBoxX, arrowBoxY, frameW, frameH);
                                // The arrow is drawn line by line only at full size.
                                if (!scaled) {
                                    g2.setColor(palette[235]);
                                    g2.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);
                                    g2.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);
                                    g2.setColor(palette[233]);
                                    g2.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);
                                    g2.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);
                                    g2.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);
                                    g2.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);
                                    g2.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);
                                    g2.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
                                }
                                // The shown text is the selected option found from the tag's
                                // option list.
                                Vector vector = writer.resources.getOptions(tag);
                                String text = Blob.selectedText(writer.pool, vector, tag);
                                if (!scaled && text != null && text.length() > 0) {
                                    int font = defaultSize(writer, style);
                                    g2.setColor(palette[234]);
                                    g2.setFont(font);
                                    g2.drawEllipsis(text, x + pad, y, buttonX - x - (pad << 1), h, 1, 2, "...", true, 0);
                                }
                                g2.restore();
                                break;
                            }
                            case 12: {
                                // horizontal rule
                                g2.save();
                                int x = rect[0];
                                int y = rect[1];
                                int w = rect[2];
                                g2.setColor(Config.palette[299]);
                                g2.setStroke(29);
                                g2.drawLine(x, y, x + w, y);
                                g2.restore();
                                break;
                            }
                            case 13:
                                paintButton(g2, tag, index, writer, flags);
                                break;
                            case 17:
                                paintImage(g2, tag, index, writer, flags);
                                break;
                            case 22:
                                paintBackground(g2, tag, index, writer);
                                break;
                            case 28:
                                paintPanel(g2, rect);
                                break;
                            case 31:
                                paintMarker(g2, rect);
                                break;
                            default:
                                ComponentPainter.drawControl(g2, tag, rect, writer);
                                break;
                            }
                        }
                    } else {
                        ((Widget) children[index]).paint(g2, writer, localX, localY, clipW, clipH, flags);
                    }
                }
                // Undoes the translate above so the caller's coordinates are restored.
                g2.translate(-originX, -originY);
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // Paints a file input: path field with a browse button
    //   g2 = graphics context
    //   run = tag byte array for this run
    //   index = element index
    //   writer = HTML rendering context
    private void paintFileInput(Graphics2 g2, byte[] run, int index, HtmlWriter writer) {
        // The field is drawn with the browse button on the right; the path text stops one pixel
        // before the button.
        int x = xAt(writer, index);
        int y = yAt(writer, index);
        int w = widthAt(writer, index);
        int h = heightAt(writer, index);
        byte font = writer.defaultFont;
        String string = new String(Blob.charsOf(writer.pool, run));
        boolean scaled = writer.isScaled();
        g2.save();
        try {
            String label = Messages.get(102);
            int buttonW = TextUtil.stringWidth(font, label) + 4;
            if (scaled)
                buttonW = writer.scale(buttonW);
            int[] palette = Config.palette;
            int buttonX;
            int textRight = (buttonX = x + w - buttonW) - 1;
            g2.setColor(palette[133]);
            g2.fillRect(x + 1, y + 1, w - 2, h - 2);
            g2.setColor(palette[134]);
            g2.drawRect(x, y, w, h);
            g2.drawLine(buttonX - 1, y, buttonX - 1, y + h - 1);
            if (!scaled) {
                // An empty value falls back to argument 2 of the path map, as does an internal
                // URL.
                if (StringUtil.isEmpty(string)) {
                    string = readStringArg(run, HtmlWriter.pathArgs, 2);
                } else if (string.startsWith("photo://UC_Photo_")) {
                    // The photo number is parsed from between the prefix and ".png"; a bad number
                    // throws, which the catch turns into an early return after finally restores
                    // the graphics state.
                    int photo = Integer.parseInt(string.substring("photo://UC_Photo_".length(), string.indexOf(".png")));
                    if (writer.photos != null && writer.photos.elementAt(photo) != null) {
                        // A known photo is shown without its 8-character scheme prefix; an unknown
                        // one is requested and no text is shown.
                        string = string.substring(8);
                    } else {
                        short imageId = (short) Blob.imageId(run);
                        writer.resources.request((int) imageId, (char[]) null);
                        string = null;
                    }
                } else if (string.startsWith(UrlPrefixes.internal)) {
                    string = readStringArg(run, HtmlWriter.pathArgs, 2);
                } else if (string.startsWith("ext:screenshot:")) {
                    string = string.substring("ext:screenshot:".length());
                }
                if (StringUtil.notEmpty(string)) {
                    g2.setColor(palette[140]);
                    g2.drawString(string, x + 1, y, textRight - x - 1, h, 1, 2);
                }
            }
            int kind = readArg(run, HtmlWriter.pathArgs, 1);
            int type = readArg(run, HtmlWriter.pathArgs, 0);
            g2.drawTiles(palette, buttonX, y + 1, buttonW - 2, h - 2, true, 135, 4);
            g2.setColor(palette[139]);
            g2.drawFrame(buttonX, y + 1, buttonW - 2, h - 3);
            // Kind 0 with type 16 shows an icon in the centre of the button; anything else shows
            // the label.
            if (kind == 0 && type == 16) {
                Image icon;
                if ((icon = Config.getIcon(19)) != null)
                    g2.drawImage(icon, buttonX + (buttonW >> 1), y + (h >> 1), 3);
            } else {
                g2.setColor(palette[140]);
                g2.drawString(label, buttonX, y, buttonW, h, 2, 2);
            }
        } catch (Exception e) {
            return;
        } finally {
            // finally pairs with the save above on every path, including the early return.
            g2.restore();
        }
    }

    // Paints an image element, its loading placeholder or its alternative text
    //   g2 = graphics context
    //   run = tag byte array for this run
    //   index = element index
    //   writer = HTML rendering context
    //   flags = paint flags bitfield
    private void paintImage(Graphics2 g2, byte[] run, int index, HtmlWriter writer, int flags) {
        int tagFlags = HtmlWriter.tagFlags(run);
        // On large compact screens a tag 3 image with flag bit 4 is not drawn at all.
        if (Config.isLargeScreen() && writer.isCompact() && run[0] == 3 && BitUtil.hasBit(tagFlags, 4))
            return;
        int imageId = readArg(run, run[0] == 3 ? HtmlWriter.imageArgs : HtmlWriter.imageArgsAlt, 0);
        // Drawn as loadable when bit 2 is set and its load has not failed, or when bit 1 is set.
        int loadable = BitUtil.hasBit(tagFlags, 2) && !writer.loadFailed(imageId) || BitUtil.hasBit(tagFlags, 1) ? 1 : 0;
        int w = widthAt(writer, index);
        int h = heightAt(writer, index);
        // A zero-sized image paints nothing, not even a placeholder.
        if (w > 0 && h > 0) {
            int x = xAt(writer, index);
            int y = yAt(writer, index);
            Image image = null;
            // Images are fetched only when paint flag bit 2 is set.
            if (BitUtil.hasBit(flags, 2) && loadable != 0) {
                image = ImageLoader.fetch(writer, this, indexOfChild(run), tagFlags, imageId, new int[] { w, h }, false);
                if (writer.hasAlt(imageId)) {
                    int start = writer.altIndex(imageId);
                    int[] cursor = { start };
                    if (image == null) {
                        // try the alternative sources until one decodes
                        int alt;
                        // Alternative sources are tried in turn: the loop stops when one decodes,
                        // when findAlt returns a negative index, or when the cursor comes back to
                        // where it started.
                        while ((alt = writer.findAlt(cursor, imageId)) >= 0
                                && (image = ImageDecoder.decode(ImageLoader.fetchAt(writer, alt,
                                        ImageLoader.resolveUrl(writer, run, alt, w, h)))) == null
                                && start != cursor[0]) {
                        }
                    }
                }
            }
            g2.save();
            // The blank image counts as no image and leads to the placeholder branch.
            if (image != null && image != TextUtil.blankImage) {
                if (writer.isBuffered()) {
                    Image tile = image;
                    g2.pushClip();
                    g2.setClip(x, y, w, h);
                    int tileW = tile.getWidth();
                    int tileH = tile.getHeight();
                    int clipX = g2.clipX();
                    int clipY = g2.clipY();
                    int clipW = g2.clipWidth();
                    int clipH = g2.clipHeight();
                    // A tile under 625 square pixels whose clip area is more than 500 times its
                    // own is first repeated four times along the wider direction. Example: a 10 by
                    // 10 tile in a 300 by 200 clip gives 600 > 500, and 30 > 20 columns gives a 40
                    // by 10 strip.
                    if (clipW * clipH / (tileW * tileH) > 500 && tileW * tileH < 625) {
                        // pre-tile small images to reduce draw calls
                        int bigW = tileW;
                        int bigH = tileH;
                        if (clipW / tileW > clipH / tileH)
                            bigW = tileW << 2;
                        else
                            bigH = tileH << 2;
                        try {
                            Image big;
                            Graphics graphics = (big = Image.createImage(bigW, bigH)).getGraphics();
                            for (int tx = 0; tx < bigW; tx += tileW) {
                                for (int ty = 0; ty < bigH; ty += tileH)
                                    graphics.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
                            }
                            tile = big;
                            tileW = bigW;
                            tileH = bigH;
                        } catch (Throwable throwable) {
                        }
                    }
                    // A tile covering the whole box is drawn once; otherwise only the tiles that
                    // meet the clip are drawn.
                    if (tileW >= w && tileH >= h) {
                        g2.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        for (int ty = y; ty < y + h; ty += tileH) {
                            for (int tx = x; tx < x + w; tx += tileW) {
                                if (RectUtil.intersects(clipX, clipY, clipW, clipH, tx, ty, tileW, tileH))
                                    g2.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    g2.popClip();
                } else {
                    g2.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                }
                if (Platform.supportsAlpha() && Config.isLargeScreen())
                    paintShade(g2, x, y, w, h);
                short action;
                // An action is dispatched only when the image has alternatives, painting is not
                // scaled, the browser is not locked, the dispatcher has not already consumed this
                // child, and the action id is positive.
                if (writer.hasAlt(imageId) && !writer.isScaled() && !App.getInstance().getBrowser().isLocked()
                        && !Dispatcher.get().consume(this, index) && (action = writer.actionOf(imageId)) > 0) {
                    Object[] event = Dispatcher.wrap(new Object[] { writer, this, new Integer(index) });
                    Dispatcher.get().dispatch(event, action);
                }
            } else if (writer.imageSlots.elementAt(imageId) != null && (run[0] != 3 || !BitUtil.hasBit(tagFlags, 4))) {
                // At full size with no load pending, a frame, icon and the alternative text are
                // drawn; otherwise the box is filled with a flat colour.
                if (!writer.isScaled() && loadable == 0) {
                    int frameColor = Config.palette[299];
                    int textColor = Config.palette[300];
                    Image icon = Config.getIcon(!BitUtil.hasBit(writer.flags, 32) && Config.mode != 0 ? 21 : 20);
                    g2.setColor(frameColor);
                    g2.drawRect(x, y, w, h);
                    g2.pushClip();
                    g2.setClip(x + 1, y + 1, w - 1, h - 1);
                    g2.drawImage(icon, App.getInstance().iconSet(), x + 1, y + 1, 20, true);
                    String alt;
                    if (StringUtil.notEmpty(alt = TextCodec.decode(run,
                            readArg(run, run[0] == 3 ? HtmlWriter.imageArgs : HtmlWriter.imageArgsAlt, 1)))) {
                        g2.setColor(textColor);
                        g2.setFont(0);
                        g2.drawString(alt, x + 2 + icon.getWidth(), y + 1, w - 3, h - 2, 1, 1);
                    }
                    g2.popClip();
                } else {
                    g2.setColor(Config.palette[301]);
                    g2.fillRect(x, y, w, h);
                }
            }
            g2.restore();
            return;
        }
    }

    // Covers a region with a translucent shade tile
    //   g2 = graphics context
    //   x = region X
    //   y = region Y
    //   width = region width
    //   height = region height
    public static void paintShade(Graphics2 g2, int x, int y, int width, int height) {
        // The shade tile is built once, 16 by 16 from a filled image, and cached in app.icons[19].
        App app;
        if ((app = App.getInstance()).icons[19] == null) {
            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            app.icons[19] = ImageFormat.make(140, image);
        }
        g2.pushClip();
        g2.setClip(x, y, width, height);
        int bottom = y + height;
        int right = x + width;
        // Tiles are drawn from the top-left corner in 16-pixel steps, clipped to the area.
        for (; y < bottom; y += 16) {
            for (int tx = x; tx < right; tx += 16)
                g2.drawImage(app.icons[19], tx, y, Graphics.TOP | Graphics.LEFT);
        }
        g2.popClip();
    }

    // Paints text runs with styling and selection highlighting
    //   g2 = graphics context
    //   run = tag byte array for this run
    //   index = element index
    //   writer = HTML rendering context
    //   clipX, clipY, clipW, clipH = clip rectangle
    //   flags = paint flags bitfield
    private void paintTextRun(Graphics2 g2, byte[] run, int index, HtmlWriter writer, int clipX, int clipY,
            int clipW, int clipH, int flags) {
        g2.save();
        Overlay overlay;
        if ((overlay = App.getInstance().overlay()) != null) {
            g2.save();
            overlay.paint(this, index, g2);
        }
        char[] charArray = text(run, writer).toCharArray();
        int attrOffset;
        int color = fontColor(attrOffset = styleOf(run), writer);
        int background = backgroundOf(attrOffset, writer);

        // With the flag bit from tag 14 set, modes 1 and 2 use fixed colours chosen by screen size
        // and other modes use palette entry 142; otherwise an unset colour or a large screen uses
        // entry 141.
        if (BitUtil.hasBit(writer.fontStyle, 1)) {
            byte mode;
            if ((mode = (byte) (writer.fontStyle >> 1)) == 1) {
                color = Config.isLargeScreen() ? 5242960 : 8388736;
            } else if (mode == 2) {
                color = Config.isLargeScreen() ? 1400599 : 46336;
            } else if (color == 0 || Config.isLargeScreen()) {
                color = Config.palette[142];
            }
        } else if (color == 0 || Config.isLargeScreen()) {
            color = Config.palette[141];
        }

        int fontSize = defaultSize(writer, attrOffset);
        g2.setFont(fontSize);
        // Property 17 is the decoration value handed to drawUnderline.
        int fontStyle = (attrOffset != -1 && writer.attrs != null)
            ? writer.attrs.value(attrOffset, 17) : 0;
        int leftPad = readFontPart(41, attrOffset, writer, 0);
        int rightPad = readFontPart(39, attrOffset, writer, 0);
        int selBackground;
        int selColor;

        if (Config.isLargeScreen()) {
            selBackground = 467001;
            selColor = 3175835;
        } else {
            selBackground = 12967415;
            selColor = 2768725;
        }

        boolean scaled = writer.isScaled();

        // A single-line run is drawn inside its left padding from its own slot.
        if (run[0] != 32) {
            int padX = xs[index] + leftPad;
            int padY = ys[index];
            int padW = widths[index] - rightPad - rightPad;
            int padH = heights[index];

            // At scaled size text is replaced by a solid bar of the text colour.
            if (scaled) {
                fillSolid(g2, writer.scale(padX), writer.scale(padY), writer.scale(padW), writer.scale(padH), color);
            } else {
                if (background != 0 && !Config.isLargeScreen()) {
                    g2.setColor(background);
                    g2.fillRect(padX - leftPad, padY, padW + rightPad + rightPad, padH);
                }
                paintImageTiles(g2, run, writer, padX - leftPad, padY, padW + rightPad + rightPad, padH, flags);

                // The selection range is a start and end character index; the text is drawn in
                // three pieces (before, selected, after) measured with the same font. Example:
                // "hello" with range {1, 3} draws "h", then "el" on the selection colour, then
                // "lo".
                if (Selections.getInstance().isSelected(run)) {
                    int[] range = Selections.getInstance().rangeOf(run);
                    int beforeW = TextUtil.charsWidth(fontSize, charArray, 0, range[0]);
                    int selW = TextUtil.charsWidth(fontSize, charArray, range[0], range[1] - range[0]);
                    int afterW = padW - beforeW - selW;
                    g2.setColor(color);
                    g2.drawChars(charArray, 0, range[0], padX, padY);
                    drawUnderline(g2, padX, padY, beforeW, padH, fontStyle);
                    int selX = padX + beforeW;
                    g2.setColor(selBackground);
                    g2.fillRect(selX, padY, selW, padH);
                    g2.setColor(selColor);
                    g2.drawChars(charArray, range[0], range[1] - range[0], selX, padY);
                    drawUnderline(g2, selX, padY, selW, padH, fontStyle);
                    int afterX = selX + selW;
                    g2.setColor(color);
                    g2.drawChars(charArray, range[1], charArray.length - range[1], afterX, padY);
                    drawUnderline(g2, afterX, padY, afterW, padH, fontStyle);
                } else {
                    g2.setColor(color);
                    g2.drawChars(charArray, 0, charArray.length, padX, padY);
                    drawUnderline(g2, padX, padY, padW, padH, fontStyle);
                }
            }
        } else {
            // run split over several lines: each line is a slice of the text
            int spanIndex = readArg(run, HtmlWriter.textArgs, 1);
            short[] lineEnds = (short[]) writer.spanTables.elementAt(spanIndex);
            short lineStart = 0;
            short[] lineXs = lookupSpansX(index, writer);
            int[] lineYs = lookupRunYs(index, writer);
            short[] lineWidths = lookupSpansEnd(index, writer);
            int[] lineHeights = lookupRunEnds(index, writer);
            for (int i = 0; i < lineXs.length; i++) {
                short lineEnd = lineEnds[i];
                int padX = lineXs[i] + (scaled ? 0 : leftPad);
                int padY = lineYs[i];
                int padW = lineWidths[i] - (scaled ? 0 : rightPad + leftPad);
                int padH = lineHeights[i];
                if (RectUtil.intersects(padX, padY, padW, padH, clipX, clipY, clipW, clipH)) {
                    if (scaled) {
                        fillSolid(g2, padX, padY, padW, padH, color);
                    } else {
                        if (background != 0 && !Config.isLargeScreen()) {
                            g2.setColor(background);
                            g2.fillRect(padX - leftPad, padY, padW + rightPad + rightPad, padH);
                        }
                        paintImageTiles(g2, run, writer, padX - leftPad, padY, padW + rightPad + rightPad, padH, flags);
                        if (Selections.getInstance().isSelected(run)) {
                            int[] range = Selections.getInstance().rangeOf(run);
                            // Selection is drawn only on lines that overlap the range.
                            if (lineStart <= range[1] && lineEnd >= range[0]) {
                                int selStart = Math.max(lineStart, range[0]);
                                int selEnd = Math.min(range[1], lineEnd);
                                int beforeW = TextUtil.charsWidth(fontSize, charArray, lineStart, selStart - lineStart);
                                int selW = TextUtil.charsWidth(fontSize, charArray, selStart, selEnd - selStart);
                                int afterW = padW - beforeW - selW;
                                g2.setColor(color);
                                g2.drawChars(charArray, lineStart, selStart - lineStart, padX, padY);
                                drawUnderline(g2, padX, padY, padW, padH, fontStyle);
                                drawUnderline(g2, padX, padY, beforeW, padH, fontStyle);
                                int selX = padX + beforeW;
                                g2.setColor(selBackground);
                                g2.fillRect(selX, padY, selW, padH);
                                g2.setColor(selColor);
                                g2.drawChars(charArray, selStart, selEnd - selStart, selX, padY);
                                drawUnderline(g2, selX, padY, selW, padH, fontStyle);
                                int afterX = selX + selW;
                                g2.setColor(color);
                                g2.drawChars(charArray, selEnd, lineEnd - selEnd, afterX, padY);
                                drawUnderline(g2, afterX, padY, afterW, padH, fontStyle);
                            } else {
                                g2.setColor(color);
                                g2.drawChars(charArray, lineStart, lineEnd - lineStart, padX, padY);
                            }
                        } else {
                            g2.setColor(color);
                            g2.drawChars(charArray, lineStart, lineEnd - lineStart, padX, padY);
                            drawUnderline(g2, padX, padY, padW, padH, fontStyle);
                        }
                    }
                }
                // lineStart advances even for lines outside the clip, so later slices stay aligned
                // with their text.
                lineStart = lineEnd;
            }
        }

        g2.restore();
    }

    // Draws the text decoration line (105 = overline, 106 = line-through)
    private static void drawUnderline(Graphics2 g2, int x, int y, int width, int height, int fontStyle) {
        // 105 draws along the top edge and 106 through the middle; any other value draws nothing.
        // Example: y 10 and height 16 give a line at 18 for 106.
        if (fontStyle == 106 || fontStyle == 105) {
            int lineY = 0;
            switch (fontStyle) {
                case 105:
                    lineY = y;
                    break;
                case 106:
                    lineY = y + (height >> 1);
                    break;
                default:
                    break;
            }
            g2.drawLine(x, lineY, x + width - 1, lineY);
        }
    }

    // Fills a clipped region with a solid color (used for scaled-down previews)
    //   g2 = graphics context
    //   x = rectangle X
    //   y = rectangle Y
    //   width = rectangle width
    //   height = rectangle height
    //   color = fill color
    private static void fillSolid(Graphics2 g2, int x, int y, int width,
                                  int height, int color) {
        // The fill is limited to the box by a temporary clip that is popped again.
        g2.pushClip();
        g2.setClip(x, y, width, height);
        g2.fillRow(x, y, width, color);
        g2.popClip();
    }

    // Draws background and border sides for a widget based on CSS properties
    //   g2 = graphics context
    //   run = tag byte array for this run
    //   rect = bounding rect
    //   writer = HTML rendering context
    //   flags = paint flags bitfield
    private void paintBorderSides(Graphics2 g2, byte[] run, int[] rect,
                                  HtmlWriter writer, int flags) {
        // Nothing is drawn on large screens, for split runs, for tag 20 rows, or for unstyled
        // tags.
        if (!Config.isLargeScreen() && run[0] != 32 && run[0] != 20) {
            int attrOffset;
            if ((attrOffset = styleOf(run)) == -1)
                return;
            g2.save();
            int rectX = rect[0];
            int rectY = rect[1];
            int rectW = rect[2];
            int rectH = rect[3];
            int bgColor;
            if ((bgColor = writer.attrs.value(attrOffset, 0)) != 0) {
                g2.setColor(bgColor);
                g2.fillRect(rectX, rectY, rectW, rectH);
            }
            paintImageTiles(g2, run, writer, rectX, rectY, rectW, rectH, flags);
            // per side: [0] style, [1] color, [2] width; order top, left, bottom, right
            int[][] sides = new int[3][4];
            boolean[] drawn = new boolean[4];
            // A side is drawn only when its style, colour and width are all nonzero; the
            // conditions stop at the first zero, so later values for that side stay 0.
            if ((sides[0][0] = writer.attrs.value(attrOffset, 34)) != 0
                    && (sides[1][0] = writer.attrs.value(attrOffset, 26)) != 0
                    && (sides[2][0] = readFontPart(30, attrOffset, writer, 0)) != 0)
                drawn[0] = true;
            if ((sides[0][1] = writer.attrs.value(attrOffset, 37)) != 0
                    && (sides[1][1] = writer.attrs.value(attrOffset, 29)) != 0
                    && (sides[2][1] = readFontPart(33, attrOffset, writer, 0)) != 0)
                drawn[1] = true;
            if ((sides[0][2] = writer.attrs.value(attrOffset, 36)) != 0
                    && (sides[1][2] = writer.attrs.value(attrOffset, 28)) != 0
                    && (sides[2][2] = readFontPart(32, attrOffset, writer, 0)) != 0)
                drawn[2] = true;
            if ((sides[0][3] = writer.attrs.value(attrOffset, 35)) != 0
                    && (sides[1][3] = writer.attrs.value(attrOffset, 27)) != 0
                    && (sides[2][3] = readFontPart(31, attrOffset, writer, 0)) != 0)
                drawn[3] = true;
            int lineX = rectX;
            int lineY = rectY;
            for (int i = 0; i < 4; i++) {
                if (drawn[i]) {
                    g2.setStroke(sides[0][i]);
                    g2.setColor(sides[1][i]);
                    // A border of width n is drawn as n one-pixel lines moving inwards: top and
                    // left step forward, bottom and right step back. Example: a top width of 2
                    // draws at rectY and rectY + 1.
                    for (int line = 0; line < sides[2][i]; line++) {
                        switch (i) {
                        case 0:
                            g2.drawLine(lineX, lineY, lineX + rectW - 1, lineY);
                            lineY++;
                            break;
                        case 1:
                            g2.drawLine(lineX, lineY, lineX, lineY + rectH - 1);
                            lineX++;
                            break;
                        case 2:
                            g2.drawLine(lineX, lineY + rectH - 1,
                                        lineX + rectW - 1, lineY + rectH - 1);
                            lineY--;
                            break;
                        case 3:
                            g2.drawLine(lineX + rectW - 1, lineY,
                                        lineX + rectW - 1, lineY + rectH - 1);
                            lineX--;
                            break;
                        default:
                            break;
                        }
                    }
                    // The start point is reset before the next side.
                    lineX = rectX;
                    lineY = rectY;
                }
            }
            g2.restore();
            return;
        }
    }

    // Paints the CSS background image of an element, tiled by its repeat mode
    //   g2 = graphics context
    //   run = tag byte array for this run
    //   writer = HTML rendering context
    //   x = area X
    //   y = area Y
    //   width = area width
    //   height = area height
    //   flags = paint flags bitfield
    private boolean paintImageTiles(Graphics2 g2, byte[] run, HtmlWriter writer,
                                    int x, int y, int width, int height,
                                    int flags) {
        // Returns true only when a background image was actually drawn, which lets paintButton
        // skip its default face.
        int attrOffset = styleOf(run);
        int imageId = -1;
        if (attrOffset != -1)
            imageId = writer.attrs.value(attrOffset, 51);
        try {
            // Property 51 holds the image id; images are drawn only when paint flag bit 2 is set.
            if (imageId != -1 && BitUtil.hasBit(flags, 2)) {
                int[] size;
                if ((size = TextUtil.imageSize(writer.resources.get(imageId)))[0] > 0 && size[0] > 0) {
                    // A zoom above 256 scales the requested size by zoom / 256, so 512 doubles it.
                    if (writer.zoom > 256) {
                        size[0] = size[0] * writer.zoom >> 8;
                        size[1] = size[1] * writer.zoom >> 8;
                    }
                    Image image;
                    if ((image = ImageLoader.fetch(writer, parent, parent.indexOfChild(this), 0, imageId, size, true))
                            == TextUtil.blankImage)
                        image = null;
                    // repeat mode: 21 = repeat-x, 22 = repeat-y, 23 = no-repeat
                    int repeat = writer.attrs.value(attrOffset, 50);
                    if (image != null) {
                        g2.pushClip();
                        g2.setClip(x, y, width, height);
                        int tileW = image.getWidth();
                        int tileH = image.getHeight();
                        int startX = x;
                        int startY = y;
                        // Small tiles (under 625 square pixels) covering at least 200 times their
                        // area are first prebuilt into a bigger strip: 8 times along the repeated
                        // direction for values 21 and 22, otherwise 4 times along the wider one.
                        if (repeat != 23 && tileW * tileH < 625 && width * height / (tileW * tileH) >= 200) {
                            int bigW = tileW;
                            int bigH = tileH;
                            if (repeat == 21)
                                bigW = tileW << 3;
                            else if (repeat == 22)
                                bigH = tileH << 3;
                            else if (width / tileW > height / tileH)
                                bigW = tileW << 2;
                            else
                                bigH = tileH << 2;
                            try {
                                Image big;
                                Graphics graphics = (big = Image.createImage(bigW, bigH)).getGraphics();
                                for (int tx = 0; tx < bigW; tx += tileW) {
                                    for (int ty = 0; ty < bigH; ty += tileH)
                                        graphics.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
                                }
                                image = big;
                                tileW = bigW;
                                tileH = bigH;
                            } catch (Throwable throwable) {
                            }
                        }
                        // Keyword positions (kind 16) use 8 to centre, 57 or 58 to push to the far
                        // edge, and leave other values at the start; kind 9 adds the value as an
                        // offset. Example: width 100 and tile 20 centred give x + 40.
                        int posXKind = writer.attrs.kind(attrOffset, 48);
                        int posYKind = writer.attrs.kind(attrOffset, 49);
                        int posX = writer.attrs.value(attrOffset, 48);
                        int posY = writer.attrs.value(attrOffset, 49);

                        if (posX != -1) {
                            if (posXKind == 16) {
                                if (posX != 59) {
                                    if (posX == 8)
                                        startX = x + (width - tileW >> 1);
                                    else if (posX == 57)
                                        startX = x + (width - tileW);
                                }
                            } else if (posXKind == 9) {
                                startX = x + posX;
                            }
                        }
                        if (posY != -1) {
                            if (posYKind == 16) {
                                if (posY != 56) {
                                    if (posY == 8)
                                        startY = y + (height - tileH >> 1);
                                    else if (posY == 58)
                                        startY = y + (height - tileH);
                                }
                            } else if (posYKind == 9) {
                                startY = y + posY;
                            }
                        }
                        // tiles right and down from the start position
                        int drawX = startX;
                        // Forward pass from the start point: 23 draws one tile and stops, 21 draws
                        // one tile per column, 22 draws one column downwards, and any other value
                        // fills the grid right and down.
                        columns:
                        while (drawX < x + width) {
                            int drawY = startY;
                            while (true) {
                                if (drawY < y + height) {
                                    g2.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                    if (repeat == 23)
                                        break;
                                    if (repeat != 21) {
                                        drawY += tileH;
                                        continue;
                                    }
                                }
                                if (repeat != 22) {
                                    drawX += tileW;
                                    continue columns;
                                }
                                break;
                            }
                            break;
                        }
                        // tiles left and up from the start position
                        if (repeat != 23) {
                            int backX = repeat == 22 ? startX : startX - tileW;
                            backColumns:
                            while (true) {
                                if (backX < x - tileW)
                                    break;
                                int backY = repeat == 21 ? startY : startY - tileH;
                                while (true) {
                                    if (backY >= y - tileH) {
                                        g2.drawImage(image, backX, backY, Graphics.TOP | Graphics.LEFT);
                                        if (repeat != 21) {
                                            backY -= tileH;
                                            continue;
                                        }
                                    }
                                    if (repeat != 22) {
                                        backX -= tileW;
                                        continue backColumns;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        if (Platform.supportsAlpha() && Config.isLargeScreen())
                            paintShade(g2, x, y, width, height);
                        g2.popClip();
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    // Paints a push button with its label
    //   g2 = graphics context
    //   run = tag byte array for this run
    //   index = element index
    //   writer = HTML rendering context
    //   flags = paint flags bitfield
    private void paintButton(Graphics2 g2, byte[] run, int index, HtmlWriter writer, int flags) {
        g2.save();
        int x = xAt(writer, index);
        int y = yAt(writer, index);
        int width = widthAt(writer, index);
        int height = heightAt(writer, index);
        boolean scaled = writer.isScaled();

        int attrOffset = styleOf(run);
        int[] palette = Config.palette;
        String text = Blob.valueOf(writer.pool, run);
        int kind = readArg(run, HtmlWriter.buttonArgs, 0);
        boolean largeScreen = Config.isLargeScreen();
        int textColor = palette[242];
        int customColor;
        // A custom text colour is used only on small screens.
        if (!largeScreen && (customColor = fontColor(attrOffset, writer)) != 0) {
            textColor = customColor;
        }

        // A background image replaces the default face and frame.
        if (!paintImageTiles(g2, run, writer, x, y, width, height, flags)) {
            int bgColor = backgroundOf(attrOffset, writer);
            if (!largeScreen && bgColor != 0) {
                // A custom background is drawn as a single flat colour; otherwise the palette
                // gradient starting at entry 236 is used.
                g2.drawTiles(new int[] { bgColor }, x + 1, y + 1, width - 3, height - 2, true, 0, 1);
            } else {
                g2.drawTiles(palette, x + 1, y + 1, width - 3, height - 2, true, 236, 4);
            }

            g2.setColor(largeScreen ? palette[240] : (bgColor == 0 ? palette[240] : 16777215));
            g2.drawFrame(x + 1, y + 1, width - 3, height - 3);

            g2.setColor(largeScreen ? palette[241] : (bgColor == 0 ? palette[241] : 11382189));

            if (!largeScreen && bgColor != 0) {
                g2.drawFrame(x, y, width - 1, height - 1);
            } else {
                g2.drawRect(x, y, width, height);
            }
        }

        // The label is skipped for kind 3 when the writer is buffered.
        if (text != null && (!writer.isBuffered() || kind != 3)) {
            if (scaled) {
                // At scaled size the label becomes a block covering the middle quarter of the
                // width and half the height. Example: 80 by 24 gives a block 20 by 12 at x + 30, y
                // + 6.
                fillSolid(g2, x + (width >> 3) * 3, y + (height >> 2), width >> 2, height >> 1, textColor);
            } else {
                int fontSize = defaultSize(writer, attrOffset);
                g2.setFont(fontSize == -1 ? (int) writer.defaultFont : fontSize);
                g2.setColor(textColor);
                g2.drawString(new String(text), x, y, width, height, 2, 2);
            }
        }

        g2.restore();
    }

    // Paints a checkbox icon, checked when the value is '1'
    //   g2 = graphics context
    //   run = tag byte array for this run
    //   index = element index
    //   writer = HTML rendering context
    private void paintCheckbox(Graphics2 g2, byte[] run, int index, HtmlWriter writer) {
        // A value starting with '1' picks the checked icon; nothing is drawn at scaled size.
        Image img = Config.getIcon(Blob.charsOf(writer.pool, run)[0] == '1' ? 18 : 17);
        int x = xAt(writer, index);
        int y = yAt(writer, index);

        if (!writer.isScaled()) {
            g2.drawImage(img, App.getInstance().iconSet(), x, y, 0, true);
        }
    }

    // Paints a radio button icon, selected when the value is '1'
    //   g2 = graphics context
    //   run = tag byte array for this run
    //   index = element index
    //   writer = HTML rendering context
    private void paintRadio(Graphics2 g2, byte[] run, int index, HtmlWriter writer) {
        // Same rule as paintCheckbox, with the radio icons.
        Image img = Config.getIcon(Blob.charsOf(writer.pool, run)[0] == '1' ? 16 : 15);
        int x = xAt(writer, index);
        int y = yAt(writer, index);
        if (!writer.isScaled()) {
            g2.drawImage(img, App.getInstance().iconSet(), x, y, 0, true);
        }
    }

    // Fills an element with its background color
    //   g2 = graphics context
    //   run = tag byte array for this run
    //   index = element index
    //   writer = HTML rendering context
    private void paintBackground(Graphics2 g2, byte[] run, int index, HtmlWriter writer) {
        // Large screens skip element backgrounds, as paintBorderSides does.
        if (Config.isLargeScreen()) return;

        g2.save();
        int x = xAt(writer, index);
        int y = yAt(writer, index);
        int width = widthAt(writer, index);
        int height = heightAt(writer, index);

        int color;
        // A background of 0 means none, so nothing is filled.
        if ((color = backgroundOf(styleOf(run), writer)) != 0) {
            g2.setColor(color);
            g2.fillRect(x, y, width, height);
        }

        g2.restore();
    }

    // Paints a framed placeholder panel with a centered icon
    //   g2 = graphics context
    //   m = bounding rect
    private static void paintPanel(Graphics2 g2, int[] m) {
        // Fixed colours: a filled box, the icon centred within it, and two frames one pixel apart.
        g2.save();

        int x = m[0];
        int y = m[1];
        int width = m[2];
        int height = m[3];

        Image icon = Config.getIcon(25);

        g2.setColor(14740470);
        g2.fillRect(x, y, width, height);
        g2.drawImage(icon, x + (width - icon.getWidth() >> 1),
                     y + (height - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

        g2.setColor(11258341);
        g2.drawFrame(x, y, width - 1, height - 1);
        g2.setColor(15791611);
        g2.drawFrame(x + 1, y + 1, width - 3, height - 3);

        g2.restore();
    }

    // Paints a small cross-shaped marker
    //   g2 = graphics context
    //   m = bounding rect
    private static void paintMarker(Graphics2 g2, int[] m) {
        // Two small rectangles cross to form a plus: 2 by 4 at (x + 6, y + 3) and 4 by 2 at (x +
        // 5, y + 4).
        g2.save();

        int x = m[0];
        int y = m[1];

        g2.setColor(Config.palette[141]);
        g2.fillRect(x + 6, y + 3, 2, 4);
        g2.fillRect(x + 5, y + 4, 4, 2);

        g2.restore();
    }
}
