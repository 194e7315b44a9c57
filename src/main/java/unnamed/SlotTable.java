package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SlotTable {
    // Five opaque slots; null is an empty slot
    public static byte[][] slots = new byte[5][];

    // Each slot of first..last as an int length (-1 for empty) and its bytes
    public static void persist(DataOutputStream out, int first, int last) throws IOException {
        // first..last is inclusive and must lie within 0..4.
        for (int i = first; i <= last; i++) {
            byte[] b = slots[i];
            if (b == null) {
                // -1 keeps an empty slot apart from a zero-length one.
                out.writeInt(-1);
            } else {
                out.writeInt(b.length);
                out.write(b);
            }
        }
    }

    /**
     * The stream carries no count, so the range must match the one written. Empty slots are
     * restored as null.
     */
    public static void persist(DataInputStream in, int first, int last) throws IOException {
        for (int i = first; i <= last; i++) {
            int n = in.readInt();
            byte[] b = null;
            if (n >= 0) {
                b = new byte[n];
                in.readFully(b);
            }
            slots[i] = b;
        }
    }
}
