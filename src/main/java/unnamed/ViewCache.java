package unnamed;

public class ViewCache {

    // Drops the cached icon images; Config makes them again on the next use
    public static void clear() {
        Config.clearIcons();
    }

    // Frees the memory the dropped pages and images held
    public static void release() {
        // System.gc only requests a collection; the memory may not be freed when this returns.
        System.gc();
    }
}
