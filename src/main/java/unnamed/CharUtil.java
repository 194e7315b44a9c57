package unnamed;

public class CharUtil {

    // ASCII letters and digits stay together on a line
    public static boolean isWordChar(char c) {
        // Any other char, including non-ASCII letters and punctuation, returns false.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    // Hook run after a download ends; its job is not in the code
    public static void onDownloadFinished(ResourceItem item, DownloadManager dm) {
    }
}
