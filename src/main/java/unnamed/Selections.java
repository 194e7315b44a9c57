package unnamed;

/**
 * The text selection: one text tag and a character range within it.
 */
public final class Selections {
    private static Selections instance;

    private byte[] tag;
    private int start;
    private int end;

    /**
     * One shared instance, created on first use.
     */
    public static synchronized Selections getInstance() {
        if (instance == null)
            instance = new Selections();
        return instance;
    }

    public boolean isEmpty() {
        return tag == null;
    }

    public boolean hasAny() {
        return !isEmpty();
    }

    public boolean isSelected(byte[] run) {
        // Compared by identity: an equal copy of the selected run is not selected.
        return run != null && run == tag;
    }

    // {start, end} character indexes of the selection in the run; {0, 0} for another run
    public int[] rangeOf(byte[] run) {
        if (run != tag)
            return new int[] { 0, 0 };
        return new int[] { start, end };
    }
}
