package unnamed;

public class Labels {
    // The label tables are not in the code, so every lookup finds nothing.

    // Badge text for a menu item kind, or null for none
    public static String textFor(byte kind) {
        // Null for every kind, so no badge is ever drawn from here.
        return null;
    }

    // Route for a menu item id; -1 lets the item's own kind decide
    public static int iconFor(int slot) {
        // Always -1, so every item is routed by its kind.
        return -1;
    }

    public static boolean isFirstRun() {
        return false;
    }

    public static boolean isNumericLayout() {
        return false;
    }
}
