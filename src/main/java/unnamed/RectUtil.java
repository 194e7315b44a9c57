package unnamed;

/**
 * Rectangle tests.
 */
public class RectUtil {

    // True when the two rectangles share at least one pixel.
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are half-open: rectangles that only touch along an edge, such as x 0 width 10 and
        // x 10, do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // True when the point lies inside the rectangle (right and bottom edges excluded).
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        // A width or height of 0 contains no point.
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
