/*
 * Static array helpers: fill every slot with one value, copy into a new array of another length
 * padded with a fill value, and join two byte arrays; resize and concat treat a null input as
 * empty.
 */
package unnamed;

public class ArrayUtil {

    public static void fill(short[] a, short v) {
        for (int i = a.length - 1; i >= 0; i--) {
            a[i] = v;
        }
    }

    public static void fill(int[] a, int v) {
        for (int i = a.length - 1; i >= 0; i--) {
            a[i] = v;
        }
    }

    // Copies a into a new array of length len; slots past the old length get fill
    public static int[] resize(int[] a, int len, int fill) {
        int[] r = new int[len];
        // Copies at most the shorter length: a 3-slot array resized to 5 with fill 9 gives a0, a1,
        // a2, 9, 9.
        int n = a == null ? 0 : Math.min(a.length, len);
        if (n > 0) {
            System.arraycopy(a, 0, r, 0, n);
        }
        for (int i = n; i < len; i++) {
            r[i] = fill;
        }
        return r;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        int la = a == null ? 0 : a.length;
        int lb = b == null ? 0 : b.length;
        byte[] r = new byte[la + lb];
        if (la > 0) {
            System.arraycopy(a, 0, r, 0, la);
        }
        if (lb > 0) {
            System.arraycopy(b, 0, r, la, lb);
        }
        return r;
    }
}
