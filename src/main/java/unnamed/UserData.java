package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UserData {
    public static String label = "";
    public static String note = "";
    /**
     * There are six slots: setCounters fills 0-2 and persist handles 3 and 4.
     */
    public static long[] counters = new long[6];
    public static String[] entries = new String[0];

    public static void setCounters(long a, long b, long c) {
        counters[0] = a;
        counters[1] = b;
        counters[2] = c;
    }

    // SaveManager writes label, note, entries and counters 0-2 and 5 itself; this pair keeps
    // counters 3 and 4. The two methods mirror each other.
    public static void persist(DataOutputStream out) throws IOException {
        out.writeLong(counters[3]);
        out.writeLong(counters[4]);
    }

    /**
     * This must read in the order the writer wrote: counter 3, then counter 4, as two longs (16
     * bytes).
     */
    public static void persist(DataInputStream in) throws IOException {
        counters[3] = in.readLong();
        counters[4] = in.readLong();
    }
}
