package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The page's resources (HtmlWriter.resources): one slot per id with its URL, its loaded bytes,
 * the decoded image and a load state. Select tags keep their option lists here too.
 */
final class ResourceTable {
    /**
     * The four Vectors are parallel, one element per id, so add and clear must touch every one.
     */
    private final HtmlWriter writer;
    // URL per id (String, or null); HtmlWriter.imageSlots is this same Vector
    final Vector urls = new Vector();
    private final Vector data = new Vector();
    private final Vector images = new Vector();
    // 0 idle, 1 loading, 2 failed
    private final Vector states = new Vector();
    private final Hashtable options = new Hashtable();

    ResourceTable(HtmlWriter writer) {
        this.writer = writer;
    }

    void clear() {
        urls.removeAllElements();
        data.removeAllElements();
        images.removeAllElements();
        states.removeAllElements();
        options.clear();
    }

    int size() {
        return urls.size();
    }

    // Adds a slot for a URL and returns its id
    int add(String url) {
        urls.addElement(url);
        data.addElement(null);
        images.addElement(null);
        states.addElement(new Integer(0));
        // The id is the slot's index. It stays valid until clear, since slots are never removed
        // one by one.
        return urls.size() - 1;
    }

    private boolean valid(int id) {
        return id >= 0 && id < urls.size();
    }

    // The loaded bytes, or null while not loaded
    public byte[] get(int id) {
        return valid(id) ? (byte[]) data.elementAt(id) : null;
    }

    String url(int id) {
        return valid(id) ? (String) urls.elementAt(id) : null;
    }

    void put(int id, byte[] b) {
        if (valid(id)) {
            data.setElementAt(b, id);
            images.setElementAt(null, id);
            // Null bytes mark the slot failed (2). New bytes reset it to idle and drop the decoded
            // image so it is decoded again.
            states.setElementAt(new Integer(b == null ? 2 : 0), id);
        }
    }

    Image image(int id) {
        return valid(id) ? (Image) images.elementAt(id) : null;
    }

    void setImage(int id, Image img) {
        if (valid(id))
            images.setElementAt(img, id);
    }

    int state(int id) {
        // An unknown id reads as failed, so nothing tries to load it.
        return valid(id) ? ((Integer) states.elementAt(id)).intValue() : 2;
    }

    // Marks the slot as loading; false when it is already loading or has no URL
    synchronized boolean startLoad(int id) {
        if (!valid(id) || url(id) == null || state(id) == 1)
            return false;
        states.setElementAt(new Integer(1), id);
        return true;
    }

    // The option list of a select tag: a Vector of String[] {label, value}, or null
    public Vector getOptions(byte[] selectTag) {
        int id = Widget.findAttr(selectTag, HtmlWriter.KEY_RESOURCE);
        return id < 0 ? null : (Vector) options.get(new Integer(id));
    }

    // Asks for the resource again, first storing a new URL when one is given
    public void request(int id, char[] url) {
        if (!valid(id))
            return;
        if (url != null) {
            urls.setElementAt(new String(url), id);
            put(id, null);
            // put(null) marked the slot failed; it goes back to idle so the new URL can load.
            states.setElementAt(new Integer(0), id);
        }
        // Loads only while no bytes are held; a new URL has just cleared them.
        if (get(id) == null)
            ImageLoader.load(writer, null, -1, id);
    }
}
