package unnamed;

public class CharCodec {

    // One byte per char: the stored POST body holds byte values as chars
    public static byte[] decode(char[] c) {
        byte[] b = new byte[c.length];
        for (int i = 0; i < c.length; i++) {
            // The cast keeps the low 8 bits, so a char above 255 loses its high byte.
            b[i] = (byte) c[i];
        }
        return b;
    }
}
