package unnamed;

/**
 * Highlight drawn under one marked text run (for example a found word). Widget calls paint
 * after g2.save(), so paint always ends with g2.restore().
 */
public final class Overlay {
    private HtmlWriter page;
    private byte[] marked;
    private int color;

    // Marks a text tag of a page to be highlighted in the given colour; null clears the mark
    public void mark(HtmlWriter page, byte[] run, int color) {
        // The page is kept for the span-table lookups of split runs.
        this.page = page;
        this.marked = run;
        this.color = color;
    }

    public void paint(Widget w, int index, Graphics2 g2) {
        try {
            byte[] run = HtmlWriter.childTag(w, index);
            // Identity compare: only the very array passed to mark matches, not an equal copy.
            if (run != null && run == marked) {
                g2.setColor(color);
                // Type 32 is a run split over lines; a single box would cover the wrong area.
                if (run[0] == 32) {
                    // a split run: one box per line from its span tables
                    short[] xs = w.lookupSpansX(index, page);
                    int[] ys = w.lookupRunYs(index, page);
                    short[] ws = w.lookupSpansEnd(index, page);
                    int[] hs = w.lookupRunEnds(index, page);
                    // The four tables are read in step; a shorter one throws and is caught below.
                    for (int i = 0; i < xs.length; i++)
                        g2.fillRect(xs[i], ys[i], ws[i], hs[i]);
                } else {
                    g2.fillRect(w.xs[index], w.ys[index], w.widths[index], w.heights[index]);
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs even after an exception, so the save made by Widget is always undone.
            g2.restore();
        }
    }
}
