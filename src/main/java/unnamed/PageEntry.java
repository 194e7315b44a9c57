package unnamed;

public class PageEntry {
    // Menu: label, id, kind (-126 separator, -125 tall row, -128 close only), tree links,
    // flags (1 scrolls, 16 compact tab, 18 scroll tab, 32 hit only) and bounds
    public String label;
    public int id;
    public byte kind;
    public PageEntry parent;
    public PageEntry firstChild;
    public PageEntry next;
    public PageEntry previous;
    public boolean enabled = true;
    public byte flags;
    public short x;
    public short y;
    public short width;
    /**
     * Bounds are shorts, so coordinates must stay within -32768..32767.
     */
    public short height;

    // SaveManager records: type and url (never null)
    public byte type;
    /**
     * Starts empty so it is never null.
     */
    public String url = "";

    // TextUtil: content is an Object[] of PageEntry when type is 14
    public Object content;
    public Object attachment;
}
