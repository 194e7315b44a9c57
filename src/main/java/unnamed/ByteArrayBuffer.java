package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayBuffer extends ByteArrayOutputStream {
    private OutputStream target;

    public ByteArrayBuffer(int cap) {
        // With no target, flushBuffer only clears the collected bytes.
        super(cap);
    }

    // Collects bytes in memory until flushBuffer passes them on to target
    public ByteArrayBuffer(OutputStream target) {
        super(1024);
        this.target = target;
    }

    // The internal array itself, not a copy; valid up to size()
    public byte[] getBuffer() {
        return buf;
    }

    public void flushBuffer() throws IOException {
        if (target != null) {
            // Only the first count bytes are valid; the rest of buf is left over from earlier
            // writes.
            target.write(buf, 0, count);
            target.flush();
        }
        // Cleared even without a target, so every flush starts the buffer empty.
        reset();
    }
}
