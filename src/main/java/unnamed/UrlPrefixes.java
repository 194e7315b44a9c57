package unnamed;

public class UrlPrefixes {
    // Prefix of the value an upload field gets from DownloadManager.queueUpload
    public static String internal = "file|upload://";
}
