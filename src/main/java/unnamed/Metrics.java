package unnamed;

/**
 * Sizes of CSS keywords.
 */
public class Metrics {

    // Border width keywords: thin (25), medium (10), thick (26).
    public static int keywordSize(int kw) {
        switch (kw) {
        case 25:
            return 1;
        case 10:
            return 3;
        case 26:
            return 5;
        default:
            // Unknown keywords size to 0.
            return 0;
        }
    }
}
