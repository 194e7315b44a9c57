package unnamed;

import javax.microedition.lcdui.Image;

/**
 * State and byte reader for the GIF decoder in TextUtil.decodeImage.
 */
public class GifDecoder {

    // Input: data is read from pos up to size.
    public byte[] data;
    public int pos;
    public int size;

    public boolean hasGlobalTable;
    public boolean hasLocalTable;
    public boolean interlaced;
    public boolean transparent;

    // The logical screen that the frame is placed on.
    public int width;
    public int height;

    public int globalTableSize;
    public int localTableSize;
    public int transparentIndex;
    public int frameX;
    public int frameY;
    public int frameWidth;
    public int frameHeight;

    public int[] globalColors;
    public int[] localColors;
    public int[] activeColors;

    // LZW work areas and the current data sub-block.
    public byte[] pixels;
    public byte[] suffix;
    public byte[] pixelStack;
    public byte[] block;
    public short[] prefix;
    public Image image;

    public GifDecoder() {
    }

    // Next unsigned byte, or -1 at the end (never 0, so the caller's skip-zero loop ends).
    public int readByte() {
        if (pos < size) {
            // The mask makes a signed byte 0..255: (byte) 0xC8 reads as 200.
            return data[pos++] & 0xFF;
        }
        return -1;
    }

    // Unsigned little-endian 16-bit value.
    public int readShort() {
        int lo = readByte();
        int hi = readByte();
        if (lo < 0 || hi < 0) {
            return -1;
        }
        // The bytes 0x2C 0x01 give 300.
        return lo | (hi << 8);
    }

    public void skip(int n) {
        pos += n;
        // Clamped, so a skip past the end leaves pos at size and the next readByte returns -1.
        if (pos > size) {
            pos = size;
        }
    }

    // Reads n RGB triples into an opaque 256-entry table; null when the data is too short.
    public int[] readColors(int n) {
        // On short data pos moves to size, so every later read sees the end.
        if (pos + 3 * n > size) {
            pos = size;
            return null;
        }
        // Always 256 entries, so any 8-bit index stays in range. Entries from n on stay 0, which
        // is fully transparent.
        int[] colors = new int[256];
        for (int i = 0; i < n; i++) {
            int r = data[pos++] & 0xFF;
            int g = data[pos++] & 0xFF;
            int b = data[pos++] & 0xFF;
            colors[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return colors;
    }

    // Reads one data sub-block into block[off..]; returns its length (0 = terminator, -1 = end).
    public int readBlock(int off) {
        int n = readByte();
        if (n > 0) {
            if (block == null) {
                // 256 bytes hold the largest sub-block of 255 bytes. The caller must keep off + n
                // within 256.
                block = new byte[256];
            }
            int count = Math.min(n, size - pos);
            System.arraycopy(data, pos, block, off, count);
            pos += count;
            if (count < n) {
                // A cut-off block returns the bytes it got, or -1 when none were left.
                return count > 0 ? count : -1;
            }
        }
        return n;
    }

    // Skips sub-blocks up to and including the zero-length terminator.
    public void skipBlocks() {
        int n;
        // -1 at the end of the data also stops this loop.
        while ((n = readByte()) > 0) {
            skip(n);
        }
    }
}
