package unnamed;

/**
 * Decodes the modified UTF-8 that DataOutputStream.writeUTF writes: 1- to 3-byte forms, C0 80 for
 * U+0000 and surrogates as two 3-byte units.
 */
public final class TextCodec {

    // Reads a u16 length at off, then that many bytes of modified UTF-8; off -1 gives ""
    public static String decode(byte[] b, int off) {
        // The u16 length needs two bytes at off, so a negative off or a too-short array gives ""
        // instead of throwing.
        if (b == null || off < 0 || off + 2 > b.length)
            return "";
        int len = HtmlWriter.readShort(b, off);
        StringBuffer sb = new StringBuffer(len);
        decodeInto(b, off + 2, len, sb);
        return sb.toString();
    }

    // Appends the characters of len bytes starting at start; a truncated sequence ends the text
    public static void decodeInto(byte[] b, int start, int len, StringBuffer sb) {
        // Clamping end means a length that runs past the array stops at the array's end.
        int end = Math.min(b.length, start + len);
        int i = start;
        while (i < end) {
            int c = b[i] & 0xff;
            if (c < 0x80) {
                sb.append((char) c);
                i++;
            } else if ((c & 0xe0) == 0xc0) {
                if (i + 1 >= end)
                    break;
                sb.append((char) (((c & 0x1f) << 6) | (b[i + 1] & 0x3f)));
                i += 2;
            } else {
                if (i + 2 >= end)
                    break;
                // For example, E2 82 AC gives (2 << 12) | (2 << 6) | 0x2C = U+20AC.
                sb.append((char) (((c & 0x0f) << 12) | ((b[i + 1] & 0x3f) << 6) | (b[i + 2] & 0x3f)));
                i += 3;
            }
        }
    }

    // Decodes a whole array that has no length prefix; null gives ""
    public String decode(byte[] b) {
        if (b == null)
            return "";
        StringBuffer sb = new StringBuffer(b.length);
        decodeInto(b, 0, b.length, sb);
        return sb.toString();
    }
}
