package unnamed;

/**
 * Every member is static, so values are shared by the whole program.
 */
public class Settings {
    public static String installTime;
    // The labels are not in the code; Menu reads [2]
    public static String[] labels = new String[3];
    // Item 63 is enabled only in mode 1
    public static int mode;

    // Settings holds nothing derived from other state, so there is nothing to recompute
    public static void apply() {
    }
}
