package unnamed;

import javax.microedition.lcdui.Image;

public class ImageDecoder {

    // Decodes fetched image bytes; null when nothing was fetched.
    public static Image decode(byte[] b) {
        // Decodes all b.length bytes, from offset 0.
        return b == null ? null : TextUtil.decodeImage(b, b.length);
    }
}
