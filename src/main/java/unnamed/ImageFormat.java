package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image format checks and alpha copies.
 */
public class ImageFormat {

    // GIF data starts with "GIF8" (GIF87a or GIF89a).
    public static boolean isGif(byte[] data) {
        // Six bytes are required, the full signature length, but only the first four are compared.
        return data != null && data.length >= 6
                && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8';
    }

    // Returns a copy of the image whose pixels are scaled to the given alpha (0-255).
    public static Image make(int alpha, Image src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] argb = new int[w * h];
        src.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            // Scales the pixel's own alpha (0-255 after >>> 24). At alpha 128, a pixel with 255
            // becomes 255*128/255 = 128. At alpha 255, alpha stays as it was. Division rounds
            // down.
            int a = ((argb[i] >>> 24) * alpha) / 255;
            argb[i] = (a << 24) | (argb[i] & 0xFFFFFF);
        }
        // true keeps the computed alpha channel in the new image.
        return Image.createRGBImage(argb, w, h, true);
    }
}
