/*
 * Closes streams and file handles, skipping null and ignoring any exception from the close, and
 * reads a stream into a byte array of either a known length or everything up to its end.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Closer {

    public static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public static void close(FileHandle fh) {
        if (fh != null) {
            fh.close();
        }
    }

    // Reads len bytes, or up to the end of the stream when len is -1, chunk bytes at a time
    public static byte[] readAll(InputStream in, int len, int chunk) throws IOException {
        if (in == null) {
            return null;
        }
        if (len >= 0) {
            byte[] b = new byte[len];
            int off = 0;
            while (off < len) {
                // A read may return fewer bytes than asked for, so the loop continues until len
                // bytes arrive or the stream ends.
                int n = in.read(b, off, Math.min(chunk, len - off));
                if (n < 0) {
                    break;
                }
                off += n;
            }
            // A stream that ends early yields a shorter array: len 10 with only 6 bytes available
            // returns those 6 bytes.
            if (off < len) {
                byte[] r = new byte[off];
                System.arraycopy(b, 0, r, 0, off);
                return r;
            }
            return b;
        }
        // Any negative len lands here and reads chunk-sized blocks until read returns -1.
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] b = new byte[chunk];
        int n;
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
