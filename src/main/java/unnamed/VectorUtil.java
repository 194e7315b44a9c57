package unnamed;

import java.util.Vector;

public class VectorUtil {
    // The live entry list, in order
    public static Vector entries = new Vector();
    // The focused entry of the page this object owns
    public PageEntry focused;

    public PageEntry current() {
        return focused;
    }

    // The default entries of a list are not in the code: none is added
    public static short fill(Vector v, short list) {
        return 0;
    }

    // Takes the first n entries of v into the live list
    public static void save(Vector v, int n) {
        // n must not exceed v.size(), or elementAt throws. The entries are appended after those
        // already in the live list.
        for (int i = 0; i < n; i++) {
            entries.addElement(v.elementAt(i));
        }
    }

    // The entry dir steps (-1 before, 1 after) from e in the live list, or null
    public static PageEntry neighbor(PageEntry e, int dir) {
        // indexOf matches by equals and takes the first match, so for duplicates the step starts
        // from the earliest one.
        int i = entries.indexOf(e);
        if (i < 0) {
            return null;
        }
        i += dir;
        return i >= 0 && i < entries.size() ? (PageEntry) entries.elementAt(i) : null;
    }
}
