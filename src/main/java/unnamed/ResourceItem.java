package unnamed;

/**
 * A plain holder of one item's fields. Every field is public and filled by the code that runs the
 * item.
 */
public class ResourceItem {
    public String url;
    public String referer;
    public String info;
    public String suggestedName;
    public String fileName;
    public String dirPath;
    public String contentType;

    public int id;
    // 1 resumable, 2 link, 8 POST
    public byte flags;
    // -1 waiting, 0 running, 1 paused, 2 done, 3 failed
    public byte state = -1;
    // 0 download, 1 unknown, 2 saved/uploaded, 3 silent
    public byte type;

    public int downloaded;
    // 0 or less when unknown
    public int totalSize;
    // bytes per ms
    public int speed;
    public int secondsLeft;
    public long startTime;
    public long sessionBytes;

    public byte[] postData;
    // the ProgressListener running this item
    public Object task;
    public FileHandle file;
}
