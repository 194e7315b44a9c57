package unnamed;

/**
 * Holds no state; finish is only a call point.
 */
public class ResourceLoader {

    // Marks the end of start-up loading; nothing is loaded lazily, so nothing is left to do
    public static void finish() {
    }
}
