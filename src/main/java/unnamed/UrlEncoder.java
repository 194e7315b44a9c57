package unnamed;

import java.io.ByteArrayOutputStream;

public class UrlEncoder {
    private static final String HEX = "0123456789ABCDEF";

    // %-encodes the UTF-8 bytes of s, keeping letters, digits and -_.!~*'()
    public static String escapeString(String s) {
        if (s == null) {
            return "";
        }
        byte[] b;
        try {
            // %-escapes are taken from UTF-8 bytes, so a non-ASCII char gives several escapes: é
            // is C3 A9, which becomes "%C3%A9".
            b = s.getBytes("UTF-8");
        } catch (Exception e) {
            // If UTF-8 is not supported, the platform default charset is used, so the escapes
            // depend on that charset.
            b = s.getBytes();
        }
        StringBuffer sb = new StringBuffer(b.length + 16);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.!~*'()".indexOf(c) != -1) {
                sb.append((char) c);
            } else {
                // The high nibble comes first, so a space (0x20) becomes "%20".
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    // Undoes escapeString: each %XX is a byte, and the bytes are read as UTF-8
    public static String unescapeString(String s) {
        try {
            byte[] b = s.getBytes("UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
            for (int i = 0; i < b.length; i++) {
                // A '%' with fewer than two chars after it is copied as is.
                if (b[i] == '%' && i + 2 < b.length) {
                    // A non-hex pair throws here, and the catch then returns s unchanged.
                    out.write(Integer.parseInt(new String(b, i + 1, 2), 16));
                    i += 2;
                } else {
                    out.write(b[i]);
                }
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // True for the browser's own "ext:" pages, false for web URLs
    public static boolean isBrowserPage(String url) {
        return url != null && url.startsWith("ext:");
    }

    // True when s is non-empty and all digits
    public static boolean isNumeric(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    // An empty or internal URL has no address to act on
    public static boolean isHidden(String url) {
        return url == null || url.length() == 0 || isBrowserPage(url);
    }
}
