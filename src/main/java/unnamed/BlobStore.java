package unnamed;

public class BlobStore {
    public static byte[] data;

    // The stored blob, or null when empty
    public static byte[] snapshot() {
        // A zero-length blob reads as null, the same as nothing stored.
        return data == null || data.length == 0 ? null : data;
    }

    public static void restore(byte[] b) {
        data = b;
    }
}
