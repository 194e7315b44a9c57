package unnamed;

public class BitUtil {

    // True when any bit of mask m is set in v
    public static boolean hasBit(int v, int m) {
        return (v & m) != 0;
    }

    public static int setBit(int v, int m) {
        // Sets every bit of mask m; bits already set stay set.
        return v | m;
    }
}
